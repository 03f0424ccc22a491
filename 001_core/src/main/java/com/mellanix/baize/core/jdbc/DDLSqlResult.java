package com.mellanix.baize.core.jdbc;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A DDL statement together with the catalog node id of the object it creates or changes.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class DDLSqlResult extends SqlResult {
    private String nodeId;

    public DDLSqlResult(String sql) {
        super(sql);
    }
}
