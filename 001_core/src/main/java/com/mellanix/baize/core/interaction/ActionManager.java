/*
 * Holds the UI component factory and the ActionHandler that serves catalog actions; component
 * lookups by UITemplate go straight to the factory.
 */
package com.mellanix.baize.core.interaction;

import com.mellanix.baize.core.interaction.ui.UIActionComponent;

/**
 * 动作管理器
 *
 * */
public class ActionManager {

    /**
     * Each manager makes its own factory, and the field is protected so that a subclass can swap
     * it.
     */
    protected UiActionComponentFactory componentFactory = new UiActionComponentFactory();

    /**
     * Stays null after the no-argument constructor until setActionHandler is called.
     */
    private ActionHandler actionHandler;


    public ActionManager() {
    }

    public ActionManager(ActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    public UIActionComponent getUIActionComponent(UITemplate uiTemplate) {
        return this.componentFactory.getUIActionComponent(uiTemplate);
    }


    // ==================================== setter ===================


    public void setActionHandler(ActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    // ==================================== getter ===================

    public UiActionComponentFactory getComponentFactory() {
        return componentFactory;
    }

    public ActionHandler getActionHandler() {
        return actionHandler;
    }
}
