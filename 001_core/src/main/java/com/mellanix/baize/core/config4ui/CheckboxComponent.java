/*
 * Input component whose type is set to CHECKBOX when it is constructed.
 */
package com.mellanix.baize.core.config4ui;

public class CheckboxComponent extends InputComponent {


    private static final long serialVersionUID = -6194906698707149816L;

    public CheckboxComponent() {
        setType(ComponentType.CHECKBOX);
    }

}
