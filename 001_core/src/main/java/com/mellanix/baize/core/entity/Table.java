package com.mellanix.baize.core.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A table, view or event of a database, with its columns, indexes and options.
 */
@Data
@NoArgsConstructor
public class Table {

    /**
     * Catalog node id (a NodePath string).
     */
    private String id;

    private String name;

    private TableType type;

    /**
     * Path of the database the table belongs to.
     */
    private List<String> schemas;

    private String comment;

    private String createSql;

    /**
     * Columns in table order; null when none were loaded.
     */
    private List<Column> columns;

    private List<Index> indexes;

    /**
     * Starts as an empty list, so readers can walk it without a null check.
     */
    private List<OptionSpec> options = new ArrayList<>();

    private Long tableRows;

    private Long dataLength;

    private Date createTime;

    private Date updateTime;

    public Table(TableType type) {
        this.type = type;
    }
}
