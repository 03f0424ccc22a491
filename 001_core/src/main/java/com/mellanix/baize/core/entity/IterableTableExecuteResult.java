/*
 * Column-based query result whose rows are served lazily in batches. Subclasses supply iterator(),
 * and each nextResult call turns the next batch into a standalone BatchedColumnBasedExecuteResult.
 * That batch copies this result's content, state, duration, columns, profiles, alerts and execute
 * type, and adds the id and a hasNext flag. forEach and spliterator are disabled, so batches are
 * read only through iterator or nextResult.
 */
package com.mellanix.baize.core.entity;

import com.mellanix.baize.common.util.IdUtils;
import lombok.Data;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;

/**
 * 允许迭代的表格执行结果
 * 懒加载数据
 */
@Data
public abstract class IterableTableExecuteResult extends ColumnBasedExecuteResult implements Iterable<List<Object[]>>, Closeable {
    /**
     * 数据ID，用于获取数据
     */
    private String id;
    /**
     * 结果列
     */
    private List<ResultColumn> columns;

    /**
     * 批次大小
     */
    private int batchSize;

    /**
     * Leaves id null and batchSize zero.
     */
    public IterableTableExecuteResult() {
        super();
    }

    public IterableTableExecuteResult(String sql, ExecuteState state, long executeMs, int batchSize, List<ResultColumn> columns) {
        super(sql, state, executeMs, new HashMap<>(), "", new ArrayList<>(1), ExecuteType.QUERY_MANY);
        this.setColumns(columns);
        // Each instance gets a new UUID, which every batch carries as its dataId.
        this.id = IdUtils.generateUuid();
        this.batchSize = batchSize;
        this.columns = columns;
    }

    @Override
    public void forEach(Consumer<? super List<Object[]>> action) {
        throw new UnsupportedOperationException("un support for JdbcIterableTableExecuteResult ");
    }

    @Override
    public Spliterator<List<Object[]>> spliterator() {
        throw new UnsupportedOperationException("un support for JdbcIterableTableExecuteResult ");
    }
    /**
     * iterator() is called again on every call, so successive calls only advance if subclasses
     * return an iterator that continues where the last one stopped. Callers should stop once a
     * batch reports hasNext false.
     */
    public BatchedColumnBasedExecuteResult nextResult() {
        Iterator<List<Object[]>> iterator = this.iterator();
        BatchedColumnBasedExecuteResult listQueryExecuteResult = new BatchedColumnBasedExecuteResult();
        listQueryExecuteResult.setContent(this.getContent());
        listQueryExecuteResult.setStateMsg(this.getStateMsg());
        listQueryExecuteResult.setState(this.getState());
        listQueryExecuteResult.setDurationMs(this.getDurationMs());
        listQueryExecuteResult.setColumns(this.columns);
        listQueryExecuteResult.setData(iterator.next());
        listQueryExecuteResult.setDataId(this.getId());
        // Read after next(), so it tells whether any batch remains beyond the one just taken. With
        // three batches, the third call reports false.
        listQueryExecuteResult.setHasNext(iterator.hasNext());
        listQueryExecuteResult.setProfiles(this.getProfiles());
        listQueryExecuteResult.setExecuteType(this.getExecuteType());
        listQueryExecuteResult.setPopAlerts(this.getPopAlerts());
        return listQueryExecuteResult;
    }

    /**
     * 表格执行结果
     */
    @Data
    public static class BatchedColumnBasedExecuteResult extends ColumnBasedExecuteResult {
        /**
         * Id of the iterable result that produced this batch.
         */
        private String dataId;

        private boolean hasNext;
    }
}
