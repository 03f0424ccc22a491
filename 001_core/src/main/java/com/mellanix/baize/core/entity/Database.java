package com.mellanix.baize.core.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * A database (or schema) of a data source. Its path is the schemas followed by the name.
 */
@Data
@NoArgsConstructor
public class Database {

    /**
     * Catalog node id, as NodeIdUtil builds it for a database.
     */
    private String id;

    private String name;

    /**
     * Path of parent schemas before the name; empty for a top-level database.
     */
    private List<String> schemas = new ArrayList<>();

    private List<OptionSpec> options = new ArrayList<>();

    private Long dataLength;

    private Long indexLength;

    public Database(String name) {
        this.name = name;
    }

    /**
     * The last element is the name; the elements before it are copied as the schemas.
     */
    public Database(List<String> paths) {
        if (paths != null && !paths.isEmpty()) {
            this.name = paths.get(paths.size() - 1);
            this.schemas = new ArrayList<>(paths.subList(0, paths.size() - 1));
        }
    }

    /**
     * The dotted path: schemas then name, e.g. "s1.db", or just "db".
     */
    @Override
    public String toString() {
        List<String> path = new ArrayList<>();
        if (schemas != null) {
            path.addAll(schemas);
        }
        path.add(name);
        return String.join(".", path);
    }
}
