/*
 * A MULTI_INPUT component that holds PropEntry lists instead of child components, so addComponent
 * always throws. The flag constructor sets the fixed type, name and hidden label, and starts both
 * lists empty. The no-argument constructor sets none of these, so both lists stay null.
 */
package com.mellanix.baize.core.config4ui;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;

/**
 * With callSuper = false, equals and hashCode compare only this class's fields and ignore
 * Component's.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class PropertiesComponent extends Component {

    private static final long serialVersionUID = -5698832352728170647L;

    private boolean appendable;
    private List<PropEntry> templateProperties;
    private List<PropEntry> properties;

    public PropertiesComponent(boolean appendable) {
        this.appendable = appendable;
        this.setType(ComponentType.MULTI_INPUT);
        this.setName("properties");
        this.setShowLabel(false);
        this.templateProperties = new ArrayList<>();
        this.properties = new ArrayList<>();
    }

    public PropertiesComponent() {
    }

    @Override
    public void addComponent(Component component) {
        throw new UnsupportedOperationException("Children component not allowed here");
    }
}
