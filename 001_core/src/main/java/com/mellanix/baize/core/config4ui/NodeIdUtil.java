/*
 * Builds and takes apart string node ids of the form type#datasourceId#seg1.seg2, always through
 * NodePath. Each generator starts a NodePath from the data source id and a type tag: the table
 * type's name(), "kv" or "database". It then appends the optional prefix segments, then the final
 * name, and renders the result with toString. parseId reverses this. The two parse helpers split a
 * parsed path into its last segment and the segments before it.
 */
package com.mellanix.baize.core.config4ui;

import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.entity.TableType;

import java.util.List;

public class NodeIdUtil {

    /**
     * Takes the last segment as the table name; a path with no segments throws
     * IndexOutOfBoundsException.
     */
    public static String parseTableNameFromTablePath(NodePath path) {
        return path.getPaths().get(path.getPaths().size() - 1);
    }

    /**
     * Returns a subList view over the path's own list, so a change to either shows in the other;
     * it is empty when the path has one segment.
     */
    public static List<String> parseSchemasFromTablePath(NodePath path) {
        return path.getPaths().subList(0, path.getPaths().size() - 1);
    }

    public static String generatePath(DataSource dataSource, TableType type, String tableName, List<String> schemas) {
        NodePath path = new NodePath(dataSource.getId(), type.name());

        // Schemas are added only when isNotEmpty holds, so with no schemas the id is just the
        // prefix plus the table name.
        if (CollectionUtils.isNotEmpty(schemas)) {
            path.getPaths().addAll(schemas);
        }

        path.getPaths().add(tableName);

        return path.toString();
    }

    /**
     * For example, data source id 7, locations [a, b] and key k give "kv#7#a.b.k".
     */
    public static String generateKeyPath(DataSource dataSource, List<String> locations, String key) {
        NodePath path = new NodePath(dataSource.getId(), "kv");

        if (CollectionUtils.isNotEmpty(locations)) {
            path.getPaths().addAll(locations);
        }

        path.getPaths().add(key);

        return path.toString();
    }

    public static String generateDatabasePath(DataSource dataSource, String name, List<String> schemas) {
        NodePath path = new NodePath(dataSource.getId(), "database");

        if (CollectionUtils.isNotEmpty(schemas)) {
            path.getPaths().addAll(schemas);
        }

        path.getPaths().add(name);

        return path.toString();
    }

    /**
     * Gives the same id as the three-argument overload with no schemas; for example, id 7 and name
     * sales give "database#7#sales".
     */
    public static String generateDatabasePath(DataSource dataSource, String name) {
        NodePath path = new NodePath(dataSource.getId(), "database");
        path.getPaths().add(name);

        return path.toString();
    }

    public static NodePath parseId(String id) {
        return NodePath.fromString(id);
    }
}
