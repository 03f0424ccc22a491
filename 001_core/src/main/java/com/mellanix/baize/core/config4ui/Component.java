package com.mellanix.baize.core.config4ui;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of every UI form component. Children are created on the first addComponent call.
 */
@Data
public class Component implements Serializable {

    private static final long serialVersionUID = 3427617024869184530L;

    private String name;
    private ComponentType type;
    private String label;
    private boolean showLabel = true;
    private boolean require;
    private Integer width;
    private List<Component> children;

    public Component() {
    }

    public Component(String name, ComponentType type) {
        this.name = name;
        this.type = type;
    }

    public void addComponent(Component component) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(component);
    }

    /**
     * Adds each component through addComponent(Component), so subclasses that forbid children
     * also forbid them here.
     */
    public void addComponent(Component... components) {
        for (Component component : components) {
            addComponent(component);
        }
    }
}
