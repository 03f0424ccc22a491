package com.mellanix.baize.core.config4ui;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the catalog tree. children and props are never null; sortNo defaults to 0.
 */
@Data
public class CatalogNode implements Serializable {

    private static final long serialVersionUID = -4863240373372167207L;

    private String id;
    private String parentId;
    private String name;
    private String label;
    private String type;
    private String icon;
    private boolean openable;
    private boolean opened;
    private Integer sortNo = 0;
    private List<CatalogNode> children = new ArrayList<>();
    private Map<String, Object> props = new HashMap<>();

    public CatalogNode() {
    }

    public CatalogNode(String id, String name, String type, String icon, boolean openable) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.icon = icon;
        this.openable = openable;
    }

    public CatalogNode(String id, String name, String label, String type, String icon, boolean openable) {
        this(id, name, type, icon, openable);
        this.label = label;
    }

    /**
     * A null sort number is stored as 0, so sorting on it never meets null.
     */
    public void setSortNo(Integer sortNo) {
        this.sortNo = sortNo == null ? 0 : sortNo;
    }
}
