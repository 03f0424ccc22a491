package com.mellanix.baize.core.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;
import java.util.Map;

/**
 * Execute result holding rows of data and the columns that describe them.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ColumnBasedExecuteResult extends ExecuteResult {

    private List<ResultColumn> columns;

    private List<Object[]> data;

    /**
     * Every instance reports QUERY_MANY as its execute type from construction.
     */
    public ColumnBasedExecuteResult() {
        super();
        this.setExecuteType(ExecuteType.QUERY_MANY);
    }

    public ColumnBasedExecuteResult(String content, ExecuteState state, long durationMs, Map<String, QueryProfileTable> profiles,
                                    String stateMsg, List<PopAlert> popAlerts, ExecuteType executeType) {
        super(content, state, durationMs, profiles, stateMsg, popAlerts, executeType);
    }
}
