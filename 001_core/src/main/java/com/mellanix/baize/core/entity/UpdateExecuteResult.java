/*
 * Result of an update execution: fixes its type to UPDATE and counts affected rows.
 */
package com.mellanix.baize.core.entity;

import lombok.Data;

/**
 * @Description 执行后更新结果
 */
@Data
public class UpdateExecuteResult extends ExecuteResult {
    private long affectedRows;

    public UpdateExecuteResult() {
        this.setExecuteType(ExecuteType.UPDATE);
    }
}
