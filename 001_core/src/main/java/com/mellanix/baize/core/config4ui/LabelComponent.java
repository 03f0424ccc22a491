/*
 * Component subclass that adds only constructors; ComponentVisitor sends it to its own callback,
 * which does nothing by default.
 */
package com.mellanix.baize.core.config4ui;

import java.io.Serializable;

public class LabelComponent extends Component implements Serializable {


    private static final long serialVersionUID = -1289375505235177540L;

    public LabelComponent() {
    }

    public LabelComponent(String name, ComponentType type) {
        super(name, type);
    }
}
