package com.mellanix.baize.core.config4ui;

import lombok.Data;

/**
 * One field of an index: the column name and an optional prefix length.
 */
@Data
public class FieldsComponentEntity {
    private String name;
    private Integer length;
}
