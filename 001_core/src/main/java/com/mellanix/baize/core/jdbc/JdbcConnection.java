/*
 * Wraps a plain JDBC connection to run one SQL statement per call and report the outcome as an
 * ExecuteResult. Before each statement, the session's first schema is applied. Parameters are
 * bound by position from string keys. A query hands its open statement and result set to a
 * JdbcIterableTableExecuteResult, which streams rows in batches and closes both once they run out.
 * For updates and failures, the statement is closed here before returning.
 */
package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.common.util.ObjectUtils;
import com.mellanix.baize.core.entity.ColumnTypeDef;
import com.mellanix.baize.core.entity.Connection;
import com.mellanix.baize.core.entity.ExecuteResult;
import com.mellanix.baize.core.entity.ExecuteResultUtils;
import com.mellanix.baize.core.entity.ResultColumn;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.google.common.base.Stopwatch;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcConnection implements Connection {
    private static final Logger log = LoggerFactory.getLogger(JdbcConnection.class);

    /**
     * The wrapped connection; close() closes it, and isClosed() reports on it.
     */
    private java.sql.Connection connection;

    public JdbcConnection(java.sql.Connection connection) {
        this.connection = connection;
    }

    public java.sql.Connection getConnection() {
        return connection;
    }

    public void setConnection(java.sql.Connection connection) {
        this.connection = connection;
    }

    @Override
    public void close() throws Exception {
        connection.close();
    }

    /**
     * Returns no type definitions by default. A subclass can supply them, and they are then used
     * to fill the display type of each result column in a query result.
     */
    protected List<ColumnTypeDef> getColumnTypeDefs(){
        return CollectionUtils.emptyList();
    }

    /**
     * prepare schema for connection
     */
    protected void prepareConnection(ConnectionSession session, String sql) throws SQLException {
        // Only the first schema in the session is used; nothing changes when the list is empty or
        // the connection is already on that schema.
        String schema = getConnection().getSchema();
        if(CollectionUtils.isNotEmpty(session.getSchemas()) && !Objects.equals(schema, session.getSchemas().get(0))){
            getConnection().setSchema(session.getSchemas().get(0));
        }
    }

    @Override
    public ExecuteResult execute(ConnectionSession session, String sql) {
        // A null parameter map means no placeholders are bound.
        return execute(session, sql, null);
    }

    /**
     * Runs the statement with its parameters bound first; each key is a parameter index from 1.
     */
    public ExecuteResult execute(ConnectionSession session, String sql, Map<String, Object> params) {
        try {
            // If setting the schema fails, a FAILED result with the error text is returned and the
            // statement is never run.
            prepareConnection(session, sql);
        } catch (SQLException e) {
            return ExecuteResult.builder()
                    .state(ExecuteResult.ExecuteState.FAILED)
                    .stateMsg(JdbcUtils.getErrorMsg(e))
                    .build();
        }
        // The stopwatch starts after the schema switch, so the reported duration leaves that step
        // out.
        Stopwatch stopwatch = Stopwatch.createStarted();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement(sql);
            // For example, with three placeholders and params {"1": 5, "3": "x"}, the values bound
            // are 5, NULL and "x".
            if (params != null) {
                // Every placeholder is bound; a missing key, as JSON drops null values, binds NULL.
                int count = preparedStatement.getParameterMetaData().getParameterCount();
                for (int i = 1; i <= count; i++) {
                    preparedStatement.setObject(i, params.get(String.valueOf(i)));
                }
            }
            preparedStatement.execute();
            // The duration is taken before any rows are fetched, so for a query it counts only
            // execution, not reading the rows.
            long duration = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            // A null result set means the statement produced an update count instead of rows.
            ResultSet resultSet = preparedStatement.getResultSet();
            if (resultSet != null) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                int columnCount = metaData.getColumnCount();
                List<ResultColumn> columnList = new ArrayList<>();
                // JDBC column indexes start at 1
                for (int i = 1; i <= columnCount; i++) {
                    // The label is read rather than the name, so a column alias shows as the
                    // header.
                    String columnName = metaData.getColumnLabel(i);
                    String columnType = metaData.getColumnTypeName(i);
                    columnList.add(new ResultColumn(columnName, columnType, i));
                }
                JdbcIterableTableExecuteResult jdbcResult;
                // The statement and result set stay open here, and the returned result takes over
                // closing them; the session's batch size sets how many rows each iteration step
                // reads.
                jdbcResult = new JdbcIterableTableExecuteResult(sql, ExecuteResult.ExecuteState.SUCCESS, duration, columnList, session.getFetchDataBatchSize(), preparedStatement, resultSet);
                ExecuteResultUtils.fillResultColumnDisplayType(jdbcResult, getColumnTypeDefs());
                return jdbcResult;
            } else {
                // The update count is passed as reported, which can be -1 when the driver gives
                // none.
                ExecuteResult updateResult = ExecuteResultUtils.buildUpdate(sql, ExecuteResult.ExecuteState.SUCCESS, duration, preparedStatement.getUpdateCount());
                // No rows follow an update count, so the statement is released here.
                ObjectUtils.close(preparedStatement);
                return updateResult;
            }

        } catch (SQLException e) {
            //fail
            ObjectUtils.close(preparedStatement);
            // The failure result still records the time spent up to the error.
            return ExecuteResultUtils.build(sql, ExecuteResult.ExecuteState.FAILED, stopwatch.elapsed(TimeUnit.MILLISECONDS), JdbcUtils.getErrorMsg(e));
        }
    }

    @Override
    public boolean isClosed() {
        try {
            // A connection that does not answer the validity check within one second is treated as
            // closed.
            return connection.isClosed() || !connection.isValid(1);
        } catch (SQLException e) {
            log.info("connection get close state error", e);
            // If the state cannot be read, the connection is reported as closed.
            return true;
        }
    }
}
