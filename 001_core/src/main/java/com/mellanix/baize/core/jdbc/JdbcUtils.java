package com.mellanix.baize.core.jdbc;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * JDBC helpers. Rows are keyed by column label, so aliases in the SQL become the keys. Result
 * sets passed in are never closed here.
 */
public class JdbcUtils {

    private JdbcUtils() {
    }

    /**
     * The message of the exception, or its class name when it has none.
     */
    public static String getErrorMsg(SQLException e) {
        String message = e.getMessage();
        return message != null ? message : e.getClass().getName();
    }

    /**
     * Runs the SQL on the connection and returns its rows, or an empty list when it gives no
     * result set. The statement is closed; the connection stays open.
     */
    public static List<Map<String, Object>> execute(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            if (!statement.execute(sql)) {
                return new ArrayList<>();
            }
            try (ResultSet resultSet = statement.getResultSet()) {
                return parseResultSet(resultSet);
            }
        }
    }

    /**
     * One map per remaining row, in column order, with the values from getObject.
     */
    public static List<Map<String, Object>> parseResultSet(ResultSet resultSet) throws SQLException {
        List<String> labels = parseResultSetColumnNames(resultSet);
        List<Map<String, Object>> rows = new ArrayList<>();
        while (resultSet.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < labels.size(); i++) {
                row.put(labels.get(i), resultSet.getObject(i + 1));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Same as parseResultSet, with each value as its string form; SQL NULL stays null.
     */
    public static List<Map<String, String>> parseStringValueResultSet(ResultSet resultSet) throws SQLException {
        List<String> labels = parseResultSetColumnNames(resultSet);
        List<Map<String, String>> rows = new ArrayList<>();
        while (resultSet.next()) {
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < labels.size(); i++) {
                Object value = resultSet.getObject(i + 1);
                row.put(labels.get(i), value == null ? null : String.valueOf(value));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The column labels of the result set, in order.
     */
    public static List<String> parseResultSetColumnNames(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        List<String> labels = new ArrayList<>(metaData.getColumnCount());
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            labels.add(metaData.getColumnLabel(i));
        }
        return labels;
    }

    /**
     * Compares the two objects on the union of their keys, skipping the ignored keys. A missing
     * key counts as null, and values that differ only in type (10 and "10") are equal. Two nulls
     * are equal; one null is not.
     */
    public static boolean equals(JSONObject a, JSONObject b, String[] ignoredKeys) {
        if (a == null || b == null) {
            return a == b;
        }
        Set<String> ignored = ignoredKeys == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(ignoredKeys));
        Set<String> keys = new HashSet<>(a.keySet());
        keys.addAll(b.keySet());
        for (String key : keys) {
            if (ignored.contains(key)) {
                continue;
            }
            Object va = a.get(key);
            Object vb = b.get(key);
            if (Objects.equals(va, vb)) {
                continue;
            }
            if (va == null || vb == null || !String.valueOf(va).equals(String.valueOf(vb))) {
                return false;
            }
        }
        return true;
    }
}
