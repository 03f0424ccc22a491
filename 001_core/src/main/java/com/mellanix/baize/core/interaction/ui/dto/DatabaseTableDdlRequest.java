/*
 * Holds a database id, a list of table names and an all-tables flag, with accessors supplied by
 * Lombok @Data.
 */
package com.mellanix.baize.core.interaction.ui.dto;

import lombok.Data;

import java.util.List;

@Data
public class DatabaseTableDdlRequest {
    private String databaseId;
    private List<String> names;
    private Boolean containsAllTables;
}
