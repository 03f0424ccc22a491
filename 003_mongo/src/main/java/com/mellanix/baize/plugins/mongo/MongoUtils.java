/*
 * Converts MongoDB driver results into the core ExecuteResult tables the UI shows, and turns JSON
 * text into driver objects. A query's MongoIterable is wrapped in a
 * MongoIterableTableExecuteResult that reads it lazily in batches of the session's fetch size. A
 * single Document or an UpdateResult is instead turned at once into a one-row list result. Column
 * types come from MongoBsonType.recognizeValue, and cell values pass through toRowValue.
 * parseBsonObject and parseCollation build driver objects from user JSON, the former through the
 * static codec registry shared by every call.
 */
package com.mellanix.baize.plugins.mongo;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.config4ui.DisplayDataType;
import com.mellanix.baize.core.entity.ColumnBasedExecuteResult;
import com.mellanix.baize.core.entity.ExecuteResult;
import com.mellanix.baize.core.entity.ExecuteResultUtils;
import com.mellanix.baize.core.entity.ResultColumn;
import com.mellanix.baize.plugins.mongo.entity.MongoBsonType;
import com.mellanix.baize.plugins.mongo.entity.MongoIterableTableExecuteResult;
import com.mellanix.baize.plugins.mongo.syntax.MongoContext;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationAlternate;
import com.mongodb.client.model.CollationCaseFirst;
import com.mongodb.client.model.CollationMaxVariable;
import com.mongodb.client.model.CollationStrength;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.bson.BsonDocument;
import org.bson.BsonReader;
import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.types.ObjectId;

public class MongoUtils {

    /**
     * Field name MongoDB uses for a document's primary key.
     */
    public static final String ID = "_id";
    /**
     * Adds a double quote at each end and leaves the inside as it is, so abc becomes "abc"; a null
     * value becomes "null" through String.format.
     */
    public static String wrapStringValue(String value) {
        return String.format("\"%s\"", value);
    }

    /**
     * Used twice per parseBsonObject call: to encode the parsed JSON as the target type and to
     * look up that type's decoder.
     */
    private static CodecRegistry codecRegistry = CodecRegistryProvider.get();

    /**
     * No documents are read here: the wrapper's constructor opens the cursor, and rows come out
     * later in batches of the session's fetch size; the context content is passed as the statement
     * text, with state SUCCESS and duration 0.
     */
    public static ColumnBasedExecuteResult buildColumnBasedResult(MongoContext context, MongoIterable<Document> documents) {
        return new MongoIterableTableExecuteResult(
                documents, context.getContent(), ExecuteResult.ExecuteState.SUCCESS, 0, context.getSession().getFetchDataBatchSize());
    }

    /**
     * Builds a one-row result whose columns follow the document's key order; each column index
     * equals its position in the row array. A null document gives an empty result.
     */
    public static ExecuteResult buildColumnBasedResult(String content, Document document) {
        if (document == null) {
            return ExecuteResultUtils.buildListResult(content, ExecuteResult.ExecuteState.SUCCESS, 0, new ArrayList<>(), new ArrayList<>());
        }
        List<ResultColumn> tableColumns = new ArrayList<>();
        Map<String, ResultColumn> columnsMap = new HashMap<>();
        List<Object[]> dataList = new ArrayList<>(1);
        // One slot per key, because each new column takes the current column count as its index,
        // giving indexes 0 to size-1.
        Object[] dataItem = new Object[document.size()];
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            if (!columnsMap.containsKey(entry.getKey())) {
                MongoBsonType mongoBsonType = MongoBsonType.recognizeValue(entry.getValue());
                ResultColumn column = new ResultColumn(entry.getKey(), mongoBsonType.getName(), mongoBsonType.getDisplayDataType(), tableColumns.size());
                columnsMap.put(entry.getKey(), column);
                tableColumns.add(column);
            }

            ResultColumn column = columnsMap.get(entry.getKey());
            dataItem[column.getIndex()] = toRowValue(entry.getValue());

            // Overrides the recognized type so nested values display as JSON; the type name also
            // changes from the Bson name to the enum name, e.g. a List column starts as "array"
            // and ends as "jsonArray".
            if (entry.getValue() instanceof List) {
                column.setType(DisplayDataType.jsonArray.name());
                column.setDisplayType(DisplayDataType.jsonArray);
            } else if (entry.getValue() instanceof Map) {
                column.setType(DisplayDataType.json.name());
                column.setDisplayType(DisplayDataType.json);
            }
        }

        dataList.add(dataItem);

        return ExecuteResultUtils.buildListResult(content, ExecuteResult.ExecuteState.SUCCESS, 0, tableColumns, dataList);
    }

    /**
     * An ObjectId, also one inside a sub-document or an array, is given as its hex text, so a row
     * keeps the id the grid edits match on.
     */
    public static Object toRowValue(Object value) {
        // Maps, a Document included, become LinkedHashMap copies with the same key order and
        // recursively converted values, so the caller's document is not changed.
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> row = new LinkedHashMap<>();
            map.forEach((k, v) -> row.put(k, toRowValue(v)));
            return row;
        }
        if (value instanceof List<?> list) {
            // Stream.toList gives an unmodifiable list with each element converted the same way.
            return list.stream().map(MongoUtils::toRowValue).toList();
        }
        // Every other value, null included, is returned as it is.
        return value instanceof ObjectId ? value.toString() : value;
    }

    public static <T> T parseBsonObject(String json, Class<T> type, Supplier<T> supplier) {
        // A blank argument skips parsing and returns the supplier's default, e.g. an absent
        // filter.
        if (StringUtils.isNotBlank(json)) {
            // Parses the JSON into a BsonDocument, re-encodes it as the target type through the
            // registry, then reads it back with that type's codec; malformed JSON makes
            // BsonDocument.parse throw instead of reaching the supplier.
            BsonReader bsonReader = BsonDocument.parse(json).toBsonDocument(type, codecRegistry).asBsonReader();
            return codecRegistry.get(type).decode(bsonReader, DecoderContext.builder().build());
        } else {
            return supplier.get();
        }
    }

    /**
     * Each key is optional; a key missing from the JSON leaves that builder option unset rather
     * than sending a default.
     */
    public static Collation parseCollation(JSONObject collation) {
        Collation.Builder builder = Collation.builder();
        String locale = collation.getString("locale");
        if (Objects.nonNull(locale)) {
            builder.locale(locale);
        }

        Boolean caseLevel = collation.getBoolean("caseLevel");
        if (Objects.nonNull(caseLevel)) {
            builder.caseLevel(caseLevel);
        }

        String caseFirst = collation.getString("caseFirst");
        if (Objects.nonNull(caseFirst)) {
            // The driver's fromString accepts only its known option words and throws on any other
            // text; the same holds for alternate and maxVariable below.
            builder.collationCaseFirst(CollationCaseFirst.fromString(caseFirst));
        }

        Integer strength = collation.getInteger("strength");
        if (Objects.nonNull(strength)) {
            // Strength is given as a number, e.g. 2 maps to CollationStrength.SECONDARY.
            builder.collationStrength(CollationStrength.fromInt(strength));
        }

        Boolean numericOrdering = collation.getBoolean("numericOrdering");
        if (Objects.nonNull(numericOrdering)) {
            builder.numericOrdering(numericOrdering);
        }

        String alternate = collation.getString("alternate");
        if (Objects.nonNull(alternate)) {
            builder.collationAlternate(CollationAlternate.fromString(alternate));
        }

        String maxVariable = collation.getString("maxVariable");
        if (Objects.nonNull(maxVariable)) {
            builder.collationMaxVariable(CollationMaxVariable.fromString(maxVariable));
        }

        Boolean backwards = collation.getBoolean("backwards");
        if (Objects.nonNull(backwards)) {
            builder.backwards(backwards);
        }

        return builder.build();
    }

    /**
     * Always one row of four fixed columns whose indexes 0 to 3 match their positions in the row
     * array.
     */
    public static ExecuteResult buildUpdateResult(String content, UpdateResult updateResult) {
        List<ResultColumn> columns = List.of(
                new ResultColumn("matchedCount", "number", DisplayDataType.number, 0),
                new ResultColumn("modifiedCount", "number", DisplayDataType.number, 1),
                new ResultColumn("acknowledged", "boolean", DisplayDataType.text, 2),
                new ResultColumn("upsertedId", "string", DisplayDataType.text, 3)
        );

        List<Object[]> data = new ArrayList<>();
        data.add(new Object[]{
                updateResult.getMatchedCount(),
                updateResult.getModifiedCount(),
                updateResult.wasAcknowledged(),
                Optional.ofNullable(updateResult.getUpsertedId()).map(id -> id.toString()).orElse("")
        });

        return ExecuteResultUtils.buildListResult(content, ExecuteResult.ExecuteState.SUCCESS, 0, columns, data);
    }
}
