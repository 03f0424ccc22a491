/*
 * Static factories that create UI form components and copy the given label, name, defaults,
 * validators and other settings into them through setters. The shorter overloads of
 * buildInputComponent and buildDropDownComponent delegate to fuller ones with a null current
 * value, so those components start with no value until something fills them. No argument is
 * checked here.
 */
package com.mellanix.baize.core.config4ui;

import java.util.List;

public class ComponentBuilder {

    public static InputComponent buildInputComponent(InputType type, String label, String name, String remark, String defaultValue,
                                                     String placeholder, List<Validator> validators) {
        // Delegates with value null and require false, so the component starts without a value and
        // is not marked required.
        return buildInputComponent(type, label, name, remark, defaultValue, placeholder, null, validators, false);
    }

    public static InputComponent buildInputComponent(InputType type, String label, String name, String remark, String defaultValue,
                                                     String placeholder, List<Validator> validators, boolean require) {
        // Same as the overload above, except that the require flag is passed through.
        return buildInputComponent(type, label, name, remark, defaultValue, placeholder, null, validators, require);
    }

    /**
     * Builds a CheckboxComponent whose input type is always set to Number, whatever the caller
     * wants; width is left unset.
     */
    public static InputComponent buildCheckBoxComponent(String label, String name, String remark, String defaultValue,
                                                        String placeholder, String value, List<Validator> validators, boolean require) {
        CheckboxComponent inputComponent = new CheckboxComponent();
        inputComponent.setInputType(InputType.Number);
        inputComponent.setLabel(label);
        inputComponent.setDefaultValue(defaultValue);
        inputComponent.setPlaceholder(placeholder);
        inputComponent.setRemark(remark);
        inputComponent.setValidators(validators);
        inputComponent.setValue(value);
        inputComponent.setName(name);
        inputComponent.setRequire(require);
        return inputComponent;
    }

    /**
     * Builds a container or layout component with no children; unlike the input builders it sets
     * width and showLabel but no value or validators.
     */
    public static Component buildComponent(ComponentType componentType, String label, String name, Integer width, boolean showLabel, boolean require) {
        Component component = new Component();
        component.setType(componentType);
        component.setLabel(label);
        component.setName(name);
        component.setRequire(require);
        component.setWidth(width);
        component.setShowLabel(showLabel);
        return component;
    }

    /**
     * A call with exactly six arguments resolves to the fixed-arity overload above, not this one.
     * Children are added only when the array is non-null, and an empty varargs array still reaches
     * addComponent.
     */
    public static Component buildComponent(ComponentType componentType, String label, String name, Integer width, boolean showLabel, boolean require, Component... children) {
        Component component = new Component();
        component.setType(componentType);
        component.setLabel(label);
        component.setName(name);
        component.setRequire(require);
        component.setWidth(width);
        component.setShowLabel(showLabel);
        if (children != null) {
            component.addComponent(children);
        }
        return component;
    }


    /**
     * Sets width but no validators and no require flag, so the component keeps whatever defaults
     * InputComponent has for those.
     */
    public static InputComponent buildInputComponent(InputType type, String label, String name, String remark, String defaultValue, String placeholder, String value, Integer width) {
        InputComponent inputComponent = new InputComponent();
        inputComponent.setInputType(type);
        inputComponent.setLabel(label);
        inputComponent.setDefaultValue(defaultValue);
        inputComponent.setPlaceholder(placeholder);
        inputComponent.setRemark(remark);
        inputComponent.setValue(value);
        inputComponent.setName(name);
        inputComponent.setWidth(width);
        return inputComponent;
    }


    /**
     * The two validator-taking overloads above delegate here; width is not set.
     */
    public static InputComponent buildInputComponent(InputType type, String label, String name, String remark, String defaultValue,
                                                     String placeholder, String value,
                                                     List<Validator> validators, boolean require) {
        InputComponent inputComponent = new InputComponent();
        inputComponent.setInputType(type);
        inputComponent.setLabel(label);
        inputComponent.setDefaultValue(defaultValue);
        inputComponent.setPlaceholder(placeholder);
        inputComponent.setRemark(remark);
        inputComponent.setValidators(validators);
        inputComponent.setValue(value);
        inputComponent.setName(name);
        inputComponent.setRequire(require);
        return inputComponent;
    }


    /**
     * Delegates with a null current value.
     */
    public static DropDownComponent buildDropDownComponent(String label, String name, String remark, String defaultValue,
                                                           String placeholder, List<Validator> validators,
                                                           List<DropDownComponent.Item> itemList) {
        return buildDropDownComponent(label, name, remark, defaultValue, placeholder, null, validators, itemList);
    }


    /**
     * Sets neither width nor require, so this builder never marks a drop-down as required.
     */
    public static DropDownComponent buildDropDownComponent(String label, String name, String remark, String defaultValue,
                                                           String placeholder, String value,
                                                           List<Validator> validators,
                                                           List<DropDownComponent.Item> itemList) {
        DropDownComponent dropDownComponent = new DropDownComponent();
        dropDownComponent.setLabel(label);
        dropDownComponent.setDefaultValue(defaultValue);
        dropDownComponent.setPlaceholder(placeholder);
        dropDownComponent.setRemark(remark);
        dropDownComponent.setValidators(validators);
        dropDownComponent.setValue(value);
        dropDownComponent.setName(name);
        dropDownComponent.setItemList(itemList);
        return dropDownComponent;
    }
}
