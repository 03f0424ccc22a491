/*
 * Holds the outcome of executing one piece of content: the content itself, a state, elapsed
 * milliseconds, named profile tables, a status message, pop-up alerts and whether it was a query
 * or an update. Lombok supplies accessors, a builder and an all-arguments constructor beside the
 * hand-written no-argument one.
 */
package com.mellanix.baize.core.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Data
@Builder
@AllArgsConstructor
public class ExecuteResult {

    /**
     * 执行内容
     */
    private String content;
    /**
     * 执行状态
     */
    private ExecuteState state;
    /**
     * 执行时长数
     */
    private long durationMs;
    /**
     * 命令行描述
     */
    private Map<String, QueryProfileTable> profiles;
    /**
     * 状态消息，一般用于提示消息
     */
    private String stateMsg;

    /**
     * 报错消息
     */
    private List<PopAlert> popAlerts;

    private ExecuteType executeType;

    /**
     * Pre-creates an empty profile map and alert list so callers can add to them at once. The
     * builder goes through the all-arguments constructor instead, so any field it is not given
     * stays null.
     */
    public ExecuteResult() {
        profiles = new HashMap<>();
        popAlerts = new ArrayList<>(1);
    }

    public  enum ExecuteState{
        SUCCESS,
        FAILED,
        CANCELLED,
        TIMEOUT,
        UNKNOWN,
    }

    @Data
    public static class QueryProfileTable {
        private List<String> titles = new LinkedList<>();
        private List<java.util.Map<String, String>> data = new ArrayList<>();

        public void addData(java.util.Map<String, String> item) {
            data.add(item);
        }
    }

    public enum ExecuteType {
        QUERY_MANY,
        UPDATE
    }
}
