/*
 * Base class for a walk over a MainComponentContainer's tabs that hands each direct child of a tab
 * to a visit callback chosen by its type. Subclasses override the callbacks they need, and all
 * callbacks do nothing by default. visit() drives the walk. While a tab's children are handled,
 * getVisitPath() returns a list that holds that tab, which callbacks use to place their values.
 * The path list is one mutable field of the instance and is reused across tabs.
 */
package com.mellanix.baize.core.config4ui;

import com.mellanix.baize.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class ComponentVisitor {

    private final MainComponentContainer component;

    private List<Component> visitPath;

    public ComponentVisitor(MainComponentContainer component) {
        this.component = component;
        this.visitPath = new ArrayList<>();
    }

    public void visit() {
        if (CollectionUtils.isNotEmpty(component.getTabs())) {
            for (TabComponent tab : component.getTabs()) {
                visitBase(tab);
            }
        }
    }


    private void visitBase(Component component) {
        visitPath.add(component);
        // A null tab or a tab without children is skipped after undoing the add, so the path stays
        // balanced.
        if (Objects.isNull(component) || CollectionUtils.isEmpty(component.getChildren())) {
            visitPath.remove(component);
            return;
        }
        for (Component child : component.getChildren()) {
            // Matches exact classes, not instanceof, so a subclass such as CheckboxComponent
            // matches no branch and gets no callback. Grid children are handed to
            // visit(GridComponent) and are not descended into here.
            Class<? extends Component> cClass = child.getClass();
            if (InputComponent.class.equals(cClass)) {
                visit((InputComponent) child);
            } else if (DropDownComponent.class.equals(cClass)) {
                visit((DropDownComponent) child);
            } else if (SshComponent.class.equals(cClass)) {
                visit((SshComponent) child);
            } else if (SslComponent.class.equals(cClass)) {
                visit((SslComponent) child);
            } else if (LabelComponent.class.equals(cClass)) {
                visit((LabelComponent) child);
            } else if (GridComponent.class.equals(cClass)) {
                visit((GridComponent) child);
            } else if (PropertiesComponent.class.equals(cClass)) {
                visit((PropertiesComponent) child);
            } else if (DriverDownComponent.class.equals(cClass)) {
                visit((DriverDownComponent) child);
            }
            visitPath.remove(child);

        }
        // Removes the tab, by equals, so the path is empty again before the next tab.
        visitPath.remove(component);
    }

    /**
     * Returns the live list rather than a copy, so callers see it change as the walk goes on.
     */
    public List<Component> getVisitPath() {
        return visitPath;
    }

    protected void visit(DriverDownComponent child) {
        ;
    }

    protected void visit(PropertiesComponent child) {
        ;
    }

    protected void visit(GridComponent child) {
        ;
    }


    protected void visit(LabelComponent label) {
        ;
    }

    protected void visit(SslComponent child) {
        ;
    }

    protected void visit(SshComponent child) {
        ;
    }


    protected void visit(InputComponent component) {
        ;
    }

    protected void visit(DropDownComponent component) {
        ;
    }


}
