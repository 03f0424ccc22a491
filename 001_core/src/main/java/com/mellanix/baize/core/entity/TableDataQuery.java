package com.mellanix.baize.core.entity;

import lombok.Data;

import java.util.List;

/**
 * A request for the rows of a table: fields, condition, orders and page, or a count.
 */
@Data
public class TableDataQuery {

    private String tableName;

    private List<String> fields;

    private String condition;

    private List<OrderCondition> orders;

    /**
     * True asks for the row count instead of the rows.
     */
    private Boolean isCount;

    private Page page;

    @Data
    public static class Page {

        /**
         * Page number, from 1.
         */
        private int pageNum;

        private int pageSize;

        /**
         * Rows before this page: (pageNum - 1) * pageSize.
         */
        public int offset() {
            return (pageNum - 1) * pageSize;
        }
    }
}
