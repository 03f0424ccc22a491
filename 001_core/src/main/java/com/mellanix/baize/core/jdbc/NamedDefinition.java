/*
 * Wraps a fastjson JSON object so that a definition's current name, its earlier name and a
 * position-changed flag are read and written under fixed keys; getBooleanValue gives false for an
 * absent flag.
 */
package com.mellanix.baize.core.jdbc;

import com.alibaba.fastjson.JSONObject;

public class NamedDefinition extends JSONObject {
    private static final long serialVersionUID = 6175672038216972910L;

    public String getName() {
        return getString("name");
    }

    public String getOriginalName() {
        return getString("originalName");
    }

    public boolean getPositionChanged() {
        return getBooleanValue("positionChanged");
    }

    public void setName(String name) {
        this.put("name", name);
    }

    public void setOriginalName(String originalName) {
        this.put("originalName", originalName);
    }
}
