/*
 * Names of catalog actions, looked up from strings by exact match.
 */
package com.mellanix.baize.core.interaction;

public enum ActionEventName {

    click,
    open,
    openInNewTab,
    refresh,
    create,
    edit,
    delete,
    close,
    rename,
    duplicate,
    editConnection,
    createQuery;


    /**
     * Returns null rather than throwing for an unknown, differently cased or null name; "Open",
     * for example, finds nothing.
     */
    public static ActionEventName getByName(String event) {
        for (ActionEventName value : ActionEventName.values()) {
            if (value.name().equals(event)) {
                return value;
            }
        }
        return null;
    }
}
