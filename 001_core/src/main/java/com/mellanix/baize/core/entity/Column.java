package com.mellanix.baize.core.entity;

import lombok.Data;

import java.util.List;

/**
 * A column of a table.
 */
@Data
public class Column {

    private String name;

    private String tableName;

    /**
     * Position of the column in its table.
     */
    private Integer sort;

    private String defaultValue;

    private Boolean notNull;

    private String type;

    private String comment;

    private Long length;

    private Integer decimals;

    private List<OptionSpec> options;

    private IsPrimaryKey isPrimaryKey;
}
