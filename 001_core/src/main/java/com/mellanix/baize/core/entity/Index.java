package com.mellanix.baize.core.entity;

import lombok.Data;

import java.util.List;

/**
 * An index of a table.
 */
@Data
public class Index {

    private String name;

    private String indexType;

    private String indexMethod;

    private String comment;

    private List<IndexField> fields;

    private List<OptionSpec> options;
}
