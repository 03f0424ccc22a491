/*
 * Streams a MongoDB query result to the UI in batches, widening the column list as new field names
 * appear. The constructor opens the cursor at once. Each next() of the iterator pulls up to
 * batchSize documents, extends the shared column list through parseColumns, then builds rows
 * aligned to those columns. The cursor and columns persist across batches, so rows from earlier
 * batches can be shorter than the final column list. close() closes the cursor.
 */
package com.mellanix.baize.plugins.mongo.entity;

import com.mellanix.baize.core.entity.ExecuteResult;
import com.mellanix.baize.core.entity.IterableTableExecuteResult;
import com.mellanix.baize.core.entity.ResultColumn;
import com.mellanix.baize.plugins.mongo.MongoUtils;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoIterable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.Document;

public class MongoIterableTableExecuteResult extends IterableTableExecuteResult {

    private MongoIterable<Document> mongoIterable;

    private MongoCursor<Document> mongoCursor;

    public MongoIterableTableExecuteResult(MongoIterable<Document> mongoIterable, String sql, ExecuteResult.ExecuteState state, long durationMs, int batchSize) {
        super(sql, state, durationMs, batchSize, new ArrayList<>());

        this.mongoIterable = mongoIterable;
        // Opening the cursor here runs the query before any iteration; every iterator() result
        // shares this one cursor, so a second iterator continues where the first stopped.
        this.mongoCursor = mongoIterable.iterator();
    }

    @Override
    public void close() throws IOException {
        mongoCursor.close();
    }

    /**
     * Appends only names not seen before, with the next free index, and never retypes an existing
     * column; e.g. a batch with {a,b} then one with {a,c} gives a=0, b=1, c=2, and c's type comes
     * from its first value seen.
     */
    public List<ResultColumn> parseColumns(List<Document> documents) {
        List<ResultColumn> tableColumns = getColumns();
        Map<String, ResultColumn> columnsMap = tableColumns.stream().collect(Collectors.toMap(ResultColumn::getName, Function.identity()));

        for (Document item : documents) {
            for (Map.Entry<String, Object> entry : item.entrySet()) {
                if (columnsMap.containsKey(entry.getKey())) {
                    continue;
                }

                Object value = entry.getValue();
                MongoBsonType mongoBsonType = MongoBsonType.recognizeValue(value);
                ResultColumn column = new ResultColumn(entry.getKey(), mongoBsonType.getName(), mongoBsonType.getDisplayDataType(), tableColumns.size());
                columnsMap.put(entry.getKey(), column);
                tableColumns.add(column);
            }
        }

        setColumns(tableColumns);

        return tableColumns;
    }

    @Override
    public Iterator<List<Object[]>> iterator() {
        return new ListResultIterator();
    }

    public class ListResultIterator implements Iterator<List<Object[]>> {

        @Override
        public boolean hasNext() {
            return mongoCursor.hasNext();
        }

        @Override
        public List<Object[]> next() {
            List<Object[]> data = new ArrayList<>();
            List<Document> documents = new ArrayList<>();

            // Stops at batchSize documents or at the end of the cursor, so the last batch may be
            // smaller.
            while (documents.size() < getBatchSize() && mongoCursor.hasNext()) {
                documents.add(mongoCursor.next());
            }

            List<ResultColumn> columns = parseColumns(documents);
            for (Document document : documents) {
                // Sized to all columns known so far, this batch included.
                Object[] values = new Object[columns.size()];

                for (int i = 0; i < columns.size(); i++) {
                    // A field missing from this document reads as null, leaving an empty cell.
                    values[i] = MongoUtils.toRowValue(document.get(columns.get(i).getName()));
                }

                data.add(values);
            }

            return data;
        }
    }
}
