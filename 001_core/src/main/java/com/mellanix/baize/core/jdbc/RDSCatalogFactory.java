/*
 * Builds the CatalogNode objects that make up a relational data source's browsing tree. It creates
 * database and catalog nodes, leaf nodes for tables, views and events, and openable folder nodes
 * for tables, views, functions and events under a database. Every method is static and keeps no
 * state. Folder builders parse the parent node's id back into a NodePath and extend it, so their
 * parent's id must be a NodePath string, such as one from createCatalog. Leaf and database nodes
 * keep the entity's own id and record a database path in the "database" prop.
 */
package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.config4ui.CatalogConstants;
import com.mellanix.baize.core.config4ui.CatalogNode;
import com.mellanix.baize.core.config4ui.NodePath;
import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RDSCatalogFactory {

    public static CatalogNode createDatabase(DataSource dataSource, Database database) {
        // Delegates with openable set to true.
        return createDatabase(dataSource, database, true);
    }

    public static CatalogNode createDatabase(DataSource dataSource, Database database, boolean openable) {
        CatalogNode catalogNode = new CatalogNode(database.getId(), database.getName(), "database", CatalogConstants.CatalogIcon.DATABASE.getIcon(), openable);
        catalogNode.getProps().put("database", database.toString());
        return catalogNode;
    }

    public static CatalogNode createCatalog(DataSource dataSource, String name, boolean openable) {
        // The id is a NodePath of type "database" with one segment, the catalog name; the node's
        // type string is "catalog" while its icon is the schema icon.
        NodePath path = new NodePath();
        path.setType("database");
        path.setDatasourceId(dataSource.getId());
        path.setPaths(CollectionUtils.singletonList(name));
        return new CatalogNode(path.toString(), name, "", "catalog", CatalogConstants.CatalogIcon.SCHEMA.getIcon(), openable);
    }


    /**
     * Returns a mixed top-level list: databases with no schemas appear directly, and databases
     * with schemas appear only as children of a schema node. That schema node sits where the first
     * database of its schema occurred. For example A(schemas [x, y]), B(no schemas), C([x, y])
     * gives [schema node "x.y" with children A and C, B].
     */
    public static List<CatalogNode> createDatabases(List<Database> databases) {
        List<CatalogNode> catalogNodes = new ArrayList<>();
        // databases sharing the same schema path are grouped under one schema node
        Map<String, CatalogNode> catalogNodeMap = new HashMap<>();
        for (Database database : databases) {
            String name = database.getName();

            List<String> schemas = database.getSchemas();
            CatalogNode catalogNode = new CatalogNode();
            catalogNode.setId(database.getId());
            catalogNode.setType("database");
            catalogNode.setName(name);
            // Database nodes built here are never openable, unlike the createDatabase default.
            catalogNode.setOpenable(false);
            // This value stays only when schemas is null or empty; otherwise it is overwritten
            // below with the joined schema id.
            catalogNode.getProps().put("schemas", database.toString());
            // The tree actions read the database path under "database", as createDatabase sets it.
            catalogNode.getProps().put("database", database.toString());
            if (CollectionUtils.isNotEmpty(schemas)) {
                // The joined path is the schema node id, the parent id and the map key, e.g.
                // [sales, public] gives "sales.public"; lists that join the same, such as [a.b]
                // and [a, b], share one node.
                String schemasId = String.join(".", schemas);
                catalogNode.getProps().put("schemas", schemasId);
                catalogNode.setParentId(schemasId);
                if (catalogNodeMap.containsKey(schemasId)) {
                    catalogNodeMap.get(schemasId).getChildren().add(catalogNode);
                } else {
                    // No props or openable flag are set on the schema node.
                    CatalogNode schemaNode = new CatalogNode();
                    schemaNode.setId(schemasId);
                    schemaNode.setName(String.join(".", schemas));
                    schemaNode.setType("schema");
                    schemaNode.getChildren().add(catalogNode);
                    catalogNodeMap.put(schemasId, schemaNode);
                    catalogNodes.add(schemaNode);
                }
            } else {
                catalogNodes.add(catalogNode);
            }
        }
        return catalogNodes;
    }

    public static CatalogNode createTable(DataSource dataSource, Table table) {
        CatalogNode catalogNode = new CatalogNode(table.getId(), table.getName(), "table", CatalogConstants.CatalogIcon.TABLE.getIcon(), false);
        // getSchemas must not be null, as String.join throws NullPointerException on a null list;
        // an empty list yields an empty prop.
        catalogNode.getProps().put("database", String.join(".", table.getSchemas()));
        return catalogNode;
    }

    public static CatalogNode createEvent(DataSource dataSource, Table table) {
        // Same as createTable but typed "event" with the event icon.
        CatalogNode catalogNode = new CatalogNode(table.getId(), table.getName(), "event", CatalogConstants.CatalogIcon.EVENT.getIcon(), false);
        catalogNode.getProps().put("database", String.join(".", table.getSchemas()));
        return catalogNode;
    }

    public static CatalogNode createView(DataSource dataSource, Table table) {
        // Same as createTable but typed "view" with the view icon.
        CatalogNode catalogNode = new CatalogNode(table.getId(), table.getName(), "view", CatalogConstants.CatalogIcon.VIEW.getIcon(), false);
        catalogNode.getProps().put("database", String.join(".", table.getSchemas()));
        return catalogNode;
    }


    /**
     * Example: a database id whose paths are [shop] gives a node with type "schema", path [shop,
     * tables] and prop "database" = "shop"; paths [cat, sch] give "cat.sch".
     */
    public static CatalogNode createTables(CatalogNode database) {
        NodePath path = NodePath.fromString(database.getId());
        path.setType("schema");
        // Appending changes path's segment list, so the prop below parses the id again to get the
        // database's own segments.
        path.getPaths().add("tables");
        CatalogNode catalogNode = new CatalogNode(path.toString(), "tables", "tables", "schema", CatalogConstants.CatalogIcon.TABLE.getIcon(), true);
        // The props store the parent database's dotted path, as createDatabase sets it.
        catalogNode.getProps().put("database", String.join(".", NodePath.fromString(database.getId()).getPaths()));
        return catalogNode;
    }

    /**
     * Same pattern as createTables with the "views" segment and view icon.
     */
    public static CatalogNode createViews(CatalogNode database) {
        NodePath path = NodePath.fromString(database.getId());
        path.setType("schema");
        path.getPaths().add("views");
        CatalogNode catalogNode = new CatalogNode(path.toString(), "views", "views", "schema", CatalogConstants.CatalogIcon.VIEW.getIcon(), true);
        catalogNode.getProps().put("database", String.join(".", NodePath.fromString(database.getId()).getPaths()));
        return catalogNode;

    }

    /**
     * Same pattern with the "functions" segment and function icon.
     */
    public static CatalogNode createFunctions(CatalogNode database) {
        NodePath path = NodePath.fromString(database.getId());
        path.setType("schema");
        path.getPaths().add("functions");
        CatalogNode catalogNode = new CatalogNode(path.toString(), "functions", "functions", "schema", CatalogConstants.CatalogIcon.FUNCTION.getIcon(), true);
        catalogNode.getProps().put("database", String.join(".", NodePath.fromString(database.getId()).getPaths()));
        return catalogNode;

    }

    /**
     * Same pattern with the "events" segment and event icon.
     */
    public static CatalogNode createEvents(CatalogNode database) {
        NodePath path = NodePath.fromString(database.getId());
        path.setType("schema");
        path.getPaths().add("events");
        CatalogNode catalogNode = new CatalogNode(path.toString(), "events", "events", "schema", CatalogConstants.CatalogIcon.EVENT.getIcon(), true);
        catalogNode.getProps().put("database", String.join(".", NodePath.fromString(database.getId()).getPaths()));
        return catalogNode;

    }

}
