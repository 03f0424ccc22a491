package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.OptionSpec;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Editable description of a database, used to generate its DDL.
 */
@Data
@NoArgsConstructor
public class DatabaseDefinition {
    private String name;
    private List<String> schemas;
    private List<OptionSpec> options;

    /**
     * Copies the name, schemas and options of the database; the lists are copied too.
     */
    public DatabaseDefinition(Database database) {
        this.name = database.getName();
        this.schemas = database.getSchemas() == null ? null : new ArrayList<>(database.getSchemas());
        this.options = database.getOptions() == null ? null : new ArrayList<>(database.getOptions());
    }
}
