/*
 * Supplies UI component sets and node-id-based definitions for tables and databases; implementers
 * must provide the table methods, while database defaults return freshly constructed objects.
 */
package com.mellanix.baize.core.jdbc;

public interface RDSDefinitionBuilder {

    TableDefinitionComponent tableDefinitionComponent();

    TableDefinition buildTableDefinition(String tableNodeId);

    default DatabaseDefinitionComponent databaseDefinitionComponent() {
        return new DatabaseDefinitionComponent();
    }

    default DatabaseDefinition buildDatabaseDefinition(String databaseNodeId) {
        return new DatabaseDefinition();
    }

}
