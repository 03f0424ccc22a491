/*
 * A Component fixed to the TAB type and named by its constructor argument.
 */
package com.mellanix.baize.core.config4ui;

public class TabComponent extends Component {

    private static final long serialVersionUID = -7357096264800555565L;

    public TabComponent(String name) {
        this.setType(ComponentType.TAB);
        this.setName(name);
    }
}
