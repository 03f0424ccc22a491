/*
 * Streams the rows of an open JDBC query result in batches. Each call to an iterator's next reads
 * up to the batch size rows, copying every column by position into an array. When the result set
 * runs out, the result set and statement are closed, and a flag shared by all iterators of this
 * result goes false. close() releases both early when the rows are not read to the end.
 */
package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.common.exception.ServiceException;
import com.mellanix.baize.common.util.ObjectUtils;
import com.mellanix.baize.core.entity.ExecuteResult;
import com.mellanix.baize.core.entity.IterableTableExecuteResult;
import com.mellanix.baize.core.entity.ResultColumn;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JdbcIterableTableExecuteResult extends IterableTableExecuteResult {

    private final ResultSet resultSet;
    private final Statement statement;

    /**
     * Starts true, so the first next call always runs, even for a query with no rows; that call
     * returns an empty list. The flag belongs to the outer result, so every iterator created from
     * it sees the same end state.
     */
    private volatile boolean hasNext = true;


    public JdbcIterableTableExecuteResult(String sql, ExecuteResult.ExecuteState state, long durationMs,
                                          List<ResultColumn> columns,int batchSize,Statement statement, ResultSet resultSet){
        super(sql, state, durationMs,batchSize,columns);
        this.resultSet = resultSet;
        this.statement = statement;
    }

    @Override
    public Iterator<List<Object[]>> iterator() {
        return new ListResultIterator();
    }

    public class ListResultIterator implements Iterator<List<Object[]>>{

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public List<Object[]> next() {
            List<Object[]> data = new ArrayList<>();
            try {
                // Example: with a batch size of 100 and 250 rows, the calls return 100, 100, then
                // 50 rows, and the third call closes the result; with exactly 200 rows, a third
                // call is needed to find the end, and it returns an empty list.
                while (data.size() < getBatchSize()){
                    if(!resultSet.next()){
                        ObjectUtils.close(resultSet,statement);
                        hasNext = false;
                        return data;
                    }

                    // Each row array is as wide as the column list built when the statement ran.
                    Object[] row = new Object[getColumns().size()];
                    for (int i = 0; i < getColumns().size(); i++) {
                        // Values are read by position, so aliases and duplicate names keep their own
                        // column.
                        row[i] = resultSet.getObject(i + 1);
                    }
                    data.add(row);
                }
                return data;
            }catch (SQLException e){
                // A read error is rethrown as a ServiceException carrying
                // READ_DATA_FROM_RESULT_SET_ERROR, with the SQL exception kept as its cause.
                throw new ServiceException(JdbcErrorCode.READ_DATA_FROM_RESULT_SET_ERROR,e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        ObjectUtils.close(resultSet,statement);
    }
}
