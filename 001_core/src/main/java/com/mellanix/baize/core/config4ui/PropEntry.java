package com.mellanix.baize.core.config4ui;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * One name/value pair of a properties component.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class PropEntry implements Serializable {

    private static final long serialVersionUID = 8207745561924861383L;

    private String name;
    private String value;
}
