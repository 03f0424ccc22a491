/*
 * Kinds of UI component that a Component can declare as its type.
 */
package com.mellanix.baize.core.config4ui;

public enum ComponentType {
    MAIN,
    TAB,
    GRID,
    INPUT,
    FIELDS,
    DROPDOWN,
    CHECKBOX,
    KEY,
    MULTI_INPUT,
    SSL,
    SSH,
    DRIVER_DOWNLOAD,

}
