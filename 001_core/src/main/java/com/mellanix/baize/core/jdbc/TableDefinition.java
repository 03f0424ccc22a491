package com.mellanix.baize.core.jdbc;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.core.entity.TableType;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Editable description of a table, used to generate its DDL. The getters return the stored
 * lists, so callers may change their elements in place.
 */
@Data
public class TableDefinition {
    private String name;
    private String comment;
    private List<String> schemas;
    private TableType type;
    private JSONObject options;
    private List<IndexDefinition> indexes;
    private List<ColumnDefinition> columns;

    /**
     * Takes a raw list so fastjson can pass the parsed JSON objects; each element that is not
     * already a ColumnDefinition is copied into one.
     */
    @SuppressWarnings("rawtypes")
    public void setColumns(List columns) {
        this.columns = wrap(columns, ColumnDefinition.class, ColumnDefinition::new);
    }

    /**
     * Same as setColumns, for IndexDefinition.
     */
    @SuppressWarnings("rawtypes")
    public void setIndexes(List indexes) {
        this.indexes = wrap(indexes, IndexDefinition.class, IndexDefinition::new);
    }

    /**
     * A list whose elements all have the type already is kept as it is; otherwise every map
     * element is copied into a new definition.
     */
    @SuppressWarnings("unchecked")
    private static <T extends JSONObject> List<T> wrap(List<?> raw, Class<T> type, Supplier<T> factory) {
        if (raw == null || raw.stream().allMatch(e -> e == null || type.isInstance(e))) {
            return (List<T>) raw;
        }
        List<T> list = new ArrayList<>(raw.size());
        for (Object element : raw) {
            if (element == null || type.isInstance(element)) {
                list.add((T) element);
            } else {
                T definition = factory.get();
                definition.putAll((Map<String, Object>) element);
                list.add(definition);
            }
        }
        return list;
    }
}
