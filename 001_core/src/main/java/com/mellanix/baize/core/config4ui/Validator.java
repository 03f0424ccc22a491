/*
 * Base class for value checks: subclasses implement valid, and require is a nullable Boolean flag.
 */
package com.mellanix.baize.core.config4ui;

import lombok.Data;

import java.io.Serializable;

@Data
public abstract class Validator implements Serializable {

    private static final long serialVersionUID = -322797978833630458L;

    private String hint; //验证失败提示
    private Boolean require;

    /**
     * Returns true when the value passes; each subclass decides how a null value is treated.
     */
    public abstract boolean valid(Object value);

    public String getHint() {
        return hint;
    }

    public Boolean getRequire() {
        return require;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setRequire(Boolean require) {
        this.require = require;
    }


}
