package com.mellanix.baize.core.config4ui;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * Text-like input. The type is INPUT unless a subclass changes it.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class InputComponent extends Component {

    private static final long serialVersionUID = -2794415216436180364L;

    private InputType inputType;
    private String value;
    private String defaultValue;
    private String placeholder;
    private String remark;
    private List<Validator> validators;

    public InputComponent() {
        setType(ComponentType.INPUT);
    }
}
