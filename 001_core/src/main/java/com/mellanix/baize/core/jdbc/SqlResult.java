package com.mellanix.baize.core.jdbc;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * A generated statement: an optional display name, the SQL text and its parameters.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlResult {
    private String name;
    private String sql;
    private Map<String, Object> params;

    public SqlResult(String sql) {
        this.sql = sql;
    }
}
