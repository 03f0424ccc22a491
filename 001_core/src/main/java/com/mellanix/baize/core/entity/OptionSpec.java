package com.mellanix.baize.core.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named option with a string value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OptionSpec {

    private String name;

    private String value;
}
