/*
 * Wraps a MongoClient and a ClientSession in nested handles: Mongo works across the whole server,
 * Db works on one database, and Collection works on one collection. Their methods run driver
 * operations and turn the replies into ExecuteResult tables. All of them are inner classes, so
 * they share the enclosing instance's client, session and content string. Reads return chainable
 * wrappers around lazy find, aggregate or distinct iterables, which callers configure and then
 * iterate through getResult or run through explain. Collection.explain yields a copy that carries
 * a verbosity, and the wrappers report that copy through isExplain.
 */
package com.mellanix.baize.plugins.mongo.syntax;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.util.ObjectUtils;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.config4ui.DisplayDataType;
import com.mellanix.baize.core.entity.ColumnBasedExecuteResult;
import com.mellanix.baize.core.entity.ExecuteResult;
import com.mellanix.baize.core.entity.ExecuteResultUtils;
import com.mellanix.baize.core.entity.ResultColumn;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.plugins.mongo.MongoUtils;
import com.mongodb.ExplainVerbosity;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.ClientSession;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.ListDatabasesIterable;
import com.mongodb.client.ListIndexesIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.CountOptions;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.CreateIndexOptions;
import com.mongodb.client.model.DropIndexOptions;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexModel;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.model.InsertOneOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.InsertManyResult;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.DocumentCodec;
import org.bson.conversions.Bson;

@Data
public class MongoContext {
    /**
     * Entry point for server-wide calls, created in the full constructor.
     */
    private Mongo mongo;
    /**
     * Default database handle, chosen in the full constructor from the session's schemas.
     * getCollection on it binds collections to that database name.
     */
    private Db db;
    private ConnectionSession session;
    /**
     * Handed to the driver's read, write and drop calls so they run inside this session.
     */
    private ClientSession clientSession;
    private MongoClient mongoClient;
    /**
     * Text supplied by the caller. Each result built here receives it first, either through
     * getContent() or, for listIndexes and getDatabases, through the whole context.
     */
    private String content;

    /**
     * Leaves every field null. mongoClient must be set through its setter before any inner handle
     * reaches the server.
     */
    public MongoContext() {
    }

    /**
     * Reads session.getSchemas() before storing anything, so the session and its schema list must
     * be non-null.
     */
    public MongoContext(ConnectionSession session, String content, MongoClient mongoClient, ClientSession clientSession) {
        this.mongo = new Mongo();
        this.content = content;
        // The first schema becomes the default database; without one it is the shell's "test".
        this.db = new Db(session.getSchemas().isEmpty() ? "test" : session.getSchemas().get(0));
        this.session = session;
        this.mongoClient = mongoClient;
        this.clientSession = clientSession;
    }

    /**
     * Matches the three level names exactly and case-sensitively. Null or any other text, such as
     * "ExecutionStats" or "full", falls back to QUERY_PLANNER; for example "executionStats" maps
     * to EXECUTION_STATS.
     */
    private ExplainVerbosity getVerbosity(String verbosity) {
        if (Objects.equals(verbosity, "queryPlanner")) {
            return ExplainVerbosity.QUERY_PLANNER;
        }
        if (Objects.equals(verbosity, "executionStats")) {
            return ExplainVerbosity.EXECUTION_STATS;
        }
        if (Objects.equals(verbosity, "allPlansExecution")) {
            return ExplainVerbosity.ALL_PLANS_EXECUTIONS;
        }
        return ExplainVerbosity.QUERY_PLANNER;
    }


    /**
     * Identifies one collection by database name and collection name. Each call looks the
     * collection up again through mongoClient, so a handle holds no driver objects and stays valid
     * while the client does.
     */
    public class Collection {

        private String db;
        private String name;

        /**
         * Null for handles made by Db.getCollection and set only through explain. The find and
         * aggregate wrappers read it for isExplain and for their no-argument explain.
         */
        private ExplainVerbosity explainVerbosity;

        public Collection(String db, String name) {
            this.db = db;
            this.name = StringUtils.trimString(name, "\"");
        }

        public Collection(String db, String name, ExplainVerbosity explainVerbosity) {
            this.db = db;
            this.name = StringUtils.trimString(name, "\"");
            this.explainVerbosity = explainVerbosity;
        }

        /**
         * The pipeline does not run here. It is sent when the wrapper's result is first iterated
         * or explained, so options chained on the wrapper in between still take effect.
         */
        public CollectionAggregateFindResult aggregate(List<Bson> pipeline) {
            AggregateIterable<Document> aggregate = mongoClient.getDatabase(db).getCollection(name).aggregate(clientSession, pipeline);
            return new CollectionAggregateFindResult(this, aggregate);
        }


        /**
         * Uses countDocuments and returns a single-row table with one "Count" column; for example,
         * three matches give the row [3].
         */
        public ExecuteResult count(Bson filter, CountOptions options) {
            options = ObjectUtils.requireObj(options, CountOptions::new);
            long count = mongoClient.getDatabase(db).getCollection(name).countDocuments(clientSession, filter, options);
            List<Object[]> data = new ArrayList<>();
            data.add(new Object[]{count});
            return ExecuteResultUtils.buildSuccessListResult(
                    getContent(),
                    ExecuteResultUtils.singleSingeColumn("Count", 0),
                    data);
        }

        /**
         * Returns the index name that the driver reports for the new index.
         */
        public String createIndex(Bson index, IndexOptions options) {
            options = ObjectUtils.requireObj(options, IndexOptions::new);
            return mongoClient.getDatabase(db).getCollection(name).createIndex(clientSession, index, options);
        }

        /**
         * Each entry must be a document with two string fields, "keys" and "options", both holding
         * JSON text, for example {keys: "{\"a\": 1}", options: "{\"unique\": true}"}. getString
         * throws if either field is missing or not a string. All models are built before the
         * single createIndexes call, so a bad entry means nothing is created. The call returns the
         * created index names.
         */
        public List<String> createIndexes(List<Bson> indexes, CreateIndexOptions options) {
            options = ObjectUtils.requireObj(options, CreateIndexOptions::new);
            List<IndexModel> indexModels = new ArrayList<>();
            for (Bson index : indexes) {
                BsonDocument bsonDocument = index.toBsonDocument(BsonDocument.class, mongoClient.getDatabase(db).getCodecRegistry());
                BsonString keys = bsonDocument.getString("keys");
                BsonString op = bsonDocument.getString("options");
                indexModels.add(new IndexModel(BsonDocument.parse(keys.getValue()), MongoUtils.parseBsonObject(op.getValue(), IndexOptions.class, () -> new IndexOptions())));
            }
            return mongoClient.getDatabase(db).getCollection(name).createIndexes(clientSession, indexModels, options);
        }

        /**
         * Starts from a copy of the caller's options and then writes the collection name under
         * "dataSize", so any dataSize key in options is overwritten. The reply becomes a
         * column-based result.
         */
        public ExecuteResult dataSize(Bson options) {
            options = ObjectUtils.requireObj(options, BsonDocument::new);
            BsonDocument bsonDocument = new BsonDocument();
            bsonDocument.putAll(options.toBsonDocument(BsonDocument.class, mongoClient.getDatabase(db).getCodecRegistry()));
            bsonDocument.put("dataSize", new BsonString(name));
            Document document = mongoClient.getDatabase(db).runCommand(bsonDocument);
            return MongoUtils.buildColumnBasedResult(
                    getContent(),
                    document);
        }

        /**
         * Removes at most the first matching document and reports the deleted count (0 or 1) as
         * the affected figure.
         */
        public ExecuteResult deleteOne(Bson filter) {
            DeleteResult deleteResult = mongoClient.getDatabase(db).getCollection(name).deleteOne(clientSession, filter);
            return ExecuteResultUtils.buildUpdate(
                    getContent(),
                    ExecuteResult.ExecuteState.SUCCESS,
                    0, deleteResult.getDeletedCount());
        }

        /**
         * Removes every matching document; the deleted count becomes the affected figure.
         */
        public ExecuteResult deleteMany(Bson filter) {
            DeleteResult deleteResult = mongoClient.getDatabase(db).getCollection(name).deleteMany(clientSession, filter);
            return ExecuteResultUtils.buildUpdate(
                    getContent(),
                    ExecuteResult.ExecuteState.SUCCESS,
                    0, deleteResult.getDeletedCount());
        }

        /**
         * Values are fetched as raw BsonValue, so fields holding mixed types still come back. The
         * wrapper converts them into documents only when its result is read.
         */
        public CollectionDistinctResult distinct(String fieldName, Bson filter) {
            filter = ObjectUtils.requireObj(filter, BsonDocument::new);
            DistinctIterable<BsonValue> distinct = mongoClient.getDatabase(db).getCollection(name).distinct(clientSession, fieldName, filter, BsonValue.class);
            return new CollectionDistinctResult(fieldName, distinct);
        }

        /**
         * The driver's drop returns nothing, so a fixed message is returned instead.
         */
        public String drop() {
            mongoClient.getDatabase(db).getCollection(name).drop(clientSession);
            return "drop collection success";
        }

        public String dropIndex(String indexName, DropIndexOptions options) {
            options = ObjectUtils.requireObj(options, DropIndexOptions::new);
            mongoClient.getDatabase(db).getCollection(name).dropIndex(clientSession, indexName, options);
            return "drop index success";
        }

        public String dropIndexes(DropIndexOptions options) {
            options = ObjectUtils.requireObj(options, DropIndexOptions::new);
            mongoClient.getDatabase(db).getCollection(name).dropIndexes(clientSession, options);
            return "drop index success";
        }

        /**
         * Runs nothing. It returns a new handle on the same collection carrying the resolved
         * verbosity, so for example explain("executionStats").find(f) gives a wrapper whose
         * isExplain is true and whose explain() returns execution statistics.
         */
        public Collection explain(String verbosity) {
            return new Collection(db, name, getVerbosity(verbosity));
        }

        /**
         * The wrapper holds an unexecuted FindIterable, and every option chained on it changes
         * that same iterable.
         */
        public CollectionFindResult find(Bson filter) {
            filter = ObjectUtils.requireObj(filter, BsonDocument::new);
            return new CollectionFindResult(this, mongoClient.getDatabase(db).getCollection(name).find(clientSession, filter));
        }

        public CollectionFindResult findOne(Bson filter) {
            filter = ObjectUtils.requireObj(filter, BsonDocument::new);
            // limit(1) caps the cursor, so the caller still gets an iterable with zero or one
            // document rather than a single document.
            return new CollectionFindResult(this, mongoClient.getDatabase(db).getCollection(name).find(clientSession, filter).limit(1));
        }

        /**
         * By default the driver returns the document as it was before the replacement, or null
         * when nothing matched. Whichever it returns goes straight to buildColumnBasedResult.
         */
        public ExecuteResult findOneAndReplace(Bson filter, Document doc, FindOneAndReplaceOptions options) {
            options = ObjectUtils.requireObj(options, FindOneAndReplaceOptions::new);
            Document oneAndReplace = mongoClient.getDatabase(db).getCollection(name).findOneAndReplace(clientSession, filter, doc, options);
            return MongoUtils.buildColumnBasedResult(
                    getContent(),
                    oneAndReplace);
        }

        /**
         * Unless options ask for the updated version, the driver returns the pre-update document,
         * or null when nothing matched.
         */
        public ExecuteResult findOneAndUpdate(Bson filter, Document doc, FindOneAndUpdateOptions options) {
            options = ObjectUtils.requireObj(options, FindOneAndUpdateOptions::new);
            Document oneAndUpdate = mongoClient.getDatabase(db).getCollection(name).findOneAndUpdate(clientSession, filter, doc, options);
            return MongoUtils.buildColumnBasedResult(
                    getContent(),
                    oneAndUpdate);
        }

        /**
         * This buildColumnBasedResult overload receives the whole context together with the lazy
         * iterable of index documents.
         */
        public ExecuteResult listIndexes() {
            ListIndexesIterable<Document> documents = mongoClient.getDatabase(db).getCollection(name).listIndexes();
            return MongoUtils.buildColumnBasedResult(
                    MongoContext.this, documents);
        }

        /**
         * Before sending a Document that lacks _id, the driver writes a generated ObjectId into
         * it. Reading _id afterwards therefore yields the stored id, which String.valueOf renders
         * as text.
         */
        public ExecuteResult insertOne(Document doc, InsertOneOptions options) {
            options = ObjectUtils.requireObj(options, InsertOneOptions::new);
            mongoClient.getDatabase(db).getCollection(name).insertOne(clientSession, doc, options);
            List<Object[]> data = new ArrayList<>();
            data.add(new Object[]{String.valueOf(doc.get("_id"))});
            return ExecuteResultUtils.buildSuccessListResult(
                    getContent(),
                    ExecuteResultUtils.singleSingeColumn("_id", 0),
                    data);
        }

        /**
         * Inserts every document in one call and lists each document's position and _id as a
         * two-column table.
         */
        public ExecuteResult insertMany(List<Document> docs, InsertManyOptions options) {
            options = ObjectUtils.requireObj(options, InsertManyOptions::new);
            InsertManyResult result = mongoClient.getDatabase(db).getCollection(name).insertMany(clientSession, docs, options);
            List<ResultColumn> columns = List.of(ExecuteResultUtils.buildColumn("index", "number", DisplayDataType.number, 0),
                    ExecuteResultUtils.buildColumn("_id", "string", DisplayDataType.text, 1));
            List<Object[]> data = new ArrayList<>();
            Map<Integer, BsonValue> insertedIds = result.getInsertedIds();
            // insertedIds is keyed by position in docs, and the keys are sorted so rows follow
            // input order: three docs give [0, id0], [1, id1], [2, id2]. Ids are read back from
            // docs, where the driver has written any generated _id.
            List<Integer> idIndex = insertedIds.keySet().stream().sorted(Integer::compareTo).collect(Collectors.toList());
            for (Integer index : idIndex) {
                data.add(new Object[]{index, String.valueOf(docs.get(index).get("_id"))});
            }
            return ExecuteResultUtils.buildListResult(
                    getContent(),
                    ExecuteResult.ExecuteState.SUCCESS,
                    0,
                    columns, data);
        }


        /**
         * Sends replaceOne with no options. The UpdateResult, with its matched and modified
         * counts, goes to MongoUtils.buildUpdateResult.
         */
        public ExecuteResult replaceOne(Bson filter, Document doc) {
            doc = ObjectUtils.requireObj(doc, Document::new);
            UpdateResult updateResult = mongoClient.getDatabase(db).getCollection(name).replaceOne(clientSession, filter, doc);
            return MongoUtils.buildUpdateResult(getContent(), updateResult);
        }

        /**
         * Reads the capped flag from a collStats reply. getBoolean yields null when the reply
         * lacks the field, and that null fills the single cell.
         */
        public ExecuteResult isCapped() {
            Document command = new Document("collStats", name);
            Document document = mongoClient.getDatabase(db).runCommand(command);
            List<Object[]> data = new ArrayList<>();
            data.add(new Object[]{document.getBoolean("capped")});
            return ExecuteResultUtils.buildSuccessListResult(
                    getContent(),
                    ExecuteResultUtils.singleSingeColumn("capped", 0),
                    data);
        }

        /**
         * collStats is inserted first and the caller's fields are appended after it, so the
         * command name stays the first key. A caller field named collStats would replace the
         * collection name in place.
         */
        public ExecuteResult stats(Document doc) {
            Document command = new Document("collStats", name);
            if (doc != null) {
                command.putAll(doc);
            }
            Document document = mongoClient.getDatabase(db).runCommand(command);
            return MongoUtils.buildColumnBasedResult(
                    getContent(),
                    document);
        }

        /**
         * collStats numbers can arrive as Integer, Long or Double, so the value is read as Number
         * and narrowed with longValue; for example 8192.0 becomes 8192. A missing field gives a
         * null cell instead of an exception.
         */
        public ExecuteResult storageSize() {
            Document command = new Document("collStats", name);
            Document document = mongoClient.getDatabase(db).runCommand(command);
            List<Object[]> data = new ArrayList<>();
            data.add(new Object[]{Optional.ofNullable(document.get("storageSize", Number.class)).map(Number::longValue).orElse(null)});
            return ExecuteResultUtils.buildSuccessListResult(
                    getContent(),
                    ExecuteResultUtils.singleSingeColumn("storageSize", 0),
                    data);
        }

        /**
         * Same collStats read as storageSize, applied to the totalIndexSize field.
         */
        public ExecuteResult totalIndexSize() {
            Document command = new Document("collStats", name);
            Document document = mongoClient.getDatabase(db).runCommand(command);
            List<Object[]> data = new ArrayList<>();
            data.add(new Object[]{Optional.ofNullable(document.get("totalIndexSize", Number.class)).map(Number::longValue).orElse(null)});
            return ExecuteResultUtils.buildSuccessListResult(
                    getContent(),
                    ExecuteResultUtils.singleSingeColumn("totalIndexSize", 0),
                    data);
        }

        /**
         * Same collStats read as storageSize, applied to the totalSize field. A reply without that
         * field gives a null cell.
         */
        public ExecuteResult totalSize() {
            Document command = new Document("collStats", name);
            Document document = mongoClient.getDatabase(db).runCommand(command);
            List<Object[]> data = new ArrayList<>();
            data.add(new Object[]{Optional.ofNullable(document.get("totalSize", Number.class)).map(Number::longValue).orElse(null)});
            return ExecuteResultUtils.buildSuccessListResult(
                    getContent(),
                    ExecuteResultUtils.singleSingeColumn("totalSize", 0),
                    data);
        }

        /**
         * Applies doc to the first matching document only. The matched count, the modified count
         * and any upserted id go to buildUpdateResult.
         */
        public ExecuteResult updateOne(Bson filter, Bson doc, UpdateOptions updateOptions) {
            updateOptions = ObjectUtils.requireObj(updateOptions, UpdateOptions::new);
            UpdateResult updateResult = mongoClient.getDatabase(db).getCollection(name).updateOne(clientSession, filter, doc, updateOptions);
            return MongoUtils.buildUpdateResult(getContent(), updateResult);
        }

        /**
         * Same as updateOne, except that every matching document is updated.
         */
        public ExecuteResult updateMany(Bson filter, Bson doc, UpdateOptions updateOptions) {
            updateOptions = ObjectUtils.requireObj(updateOptions, UpdateOptions::new);
            UpdateResult updateResult = mongoClient.getDatabase(db).getCollection(name).updateMany(clientSession, filter, doc, updateOptions);
            return MongoUtils.buildUpdateResult(getContent(), updateResult);
        }

        @Override
        public String toString() {
            // Returns the name as stored after trimString, so printing a handle shows only that
            // name.
            return name;
        }
    }

    /**
     * Operations across the whole server that do not depend on the default database.
     */
    public class Mongo {
        public ColumnBasedExecuteResult getDatabases() {
            // Lazy listing of one document per database, passed together with the whole context to
            // the column-based builder.
            ListDatabasesIterable<Document> documents = mongoClient.listDatabases();
            return MongoUtils.buildColumnBasedResult(
                    MongoContext.this, documents);
        }

        /**
         * Builds a one-column "Name" table with one row per database name returned by the server.
         */
        public ColumnBasedExecuteResult getDatabaseNames() {
            MongoIterable<String> names = mongoClient.listDatabaseNames();
            List<Object[]> data = new ArrayList<>();
            for (String name : names) {
                data.add(new Object[]{name});
            }
            return ExecuteResultUtils.buildSuccessListResult(
                    getContent(),
                    ExecuteResultUtils.singleSingeColumn("Name", 0),
                    data);
        }

        public ExecuteResult createDatabase(String name) {
            // Loads every existing name into a set first. A duplicate name returns a FAILED result
            // with a message rather than throwing. getDatabase alone does not contact the server,
            // so the collection creation below is the step that makes the database appear.
            Set<String> existingDatabaseNames = StreamSupport.stream(mongoClient.listDatabaseNames().spliterator(), false).collect(Collectors.toSet());
            if (existingDatabaseNames.contains(name)) {
                return ExecuteResultUtils.build(getContent(),
                        ExecuteResult.ExecuteState.FAILED, 0, String.format("database :%s is existed", name));
            }
            MongoDatabase database = mongoClient.getDatabase(name);
            // 创建新的集合
            String tempCollectionName = "temp_collection";
            // Because the database was not listed, the temporary collection cannot already exist
            // in it. It is kept: a database without collections does not exist on the server.
            database.createCollection(tempCollectionName);
            // Reports one affected item for the new database.
            return ExecuteResultUtils.buildUpdate(getContent(), ExecuteResult.ExecuteState.SUCCESS, 0, 1);
        }

        /**
         * Drops the named database inside the session and returns nothing, so the caller gets no
         * result object.
         */
        public void dropDatabase(String name) {
            mongoClient.getDatabase(name).drop(clientSession);
        }

        @Override
        public String toString() {
            return "Mongo";
        }
    }

    /**
     * Every option method applies its setting to the shared FindIterable and returns this for
     * chaining, and nothing reaches the server until getResult is iterated or explain runs.
     * Boolean options treat null as true; for example, noCursorTimeout(null) turns the flag on.
     */
    @AllArgsConstructor
    public class CollectionFindResult {
        /**
         * Source handle, read only for its explain verbosity.
         */
        private Collection collection;
        private FindIterable<Document> result;

        public MongoIterable<Document> getResult() {
            return result;
        }

        public CollectionFindResult filter(Bson filter) {
            // Sets the query filter of the iterable, replacing the one given to find rather than
            // combining with it.
            result.filter(filter);
            return this;
        }

        public CollectionFindResult limit(Integer limit) {
            result.limit(limit);
            return this;
        }

        public CollectionFindResult skip(Integer skip) {
            result.skip(skip);
            return this;
        }

        public CollectionFindResult maxTimeMs(Long maxTimeMs) {
            // The value is taken as milliseconds; for example, 500 caps the server-side run time
            // at half a second.
            result.maxTime(maxTimeMs, TimeUnit.MILLISECONDS);
            return this;
        }

        public CollectionFindResult projection(Bson projection) {
            result.projection(projection);
            return this;
        }

        public CollectionFindResult sort(Bson sort) {
            result.sort(sort);
            return this;
        }

        public CollectionFindResult noCursorTimeout(Boolean noCursorTimeout) {
            result.noCursorTimeout(Optional.ofNullable(noCursorTimeout).orElse(true));
            return this;
        }

        public CollectionFindResult allowPartialResults(Boolean allowPartialResults) {
            result.partial(Optional.ofNullable(allowPartialResults).orElse(true));
            return this;
        }

        public CollectionFindResult batchSize(Integer batchSize) {
            result.batchSize(batchSize);
            return this;
        }

        public CollectionFindResult collation(JSONObject collation) {
            result.collation(MongoUtils.parseCollation(collation));
            return this;
        }

        public CollectionFindResult comment(String comment) {
            result.comment(comment);
            return this;
        }

        public CollectionFindResult hint(Bson bson) {
            result.hint(bson);
            return this;
        }

        public CollectionFindResult hintString(String indexName) {
            // Chooses the index by its name, whereas hint takes a key-pattern document.
            result.hintString(indexName);
            return this;
        }

        public CollectionFindResult let(Bson bson) {
            result.let(bson);
            return this;
        }


        public CollectionFindResult max(Bson bson) {
            result.max(bson);
            return this;
        }

        public CollectionFindResult min(Bson bson) {
            result.min(bson);
            return this;
        }

        public CollectionFindResult returnKey(Boolean returnKey) {
            result.returnKey(Optional.ofNullable(returnKey).orElse(true));
            return this;
        }

        public CollectionFindResult showRecordId(Boolean showRecordId) {
            result.showRecordId(Optional.ofNullable(showRecordId).orElse(true));
            return this;
        }

        public CollectionFindResult allowDiskUse(Boolean allowDiskUse) {
            result.allowDiskUse(Optional.ofNullable(allowDiskUse).orElse(true));
            return this;
        }

        /**
         * Explains at the level that getVerbosity resolves from the argument, ignoring the
         * verbosity stored on the source handle.
         */
        public Document explain(String verbosity) {
            return result.explain(getVerbosity(verbosity));
        }

        /**
         * Uses the source collection's verbosity, which is set only when that handle came from
         * Collection.explain. isExplain tells callers whether that is the case.
         */
        public Document explain() {
            return result.explain(collection.explainVerbosity);
        }

        public boolean isExplain() {
            return Objects.nonNull(collection.explainVerbosity);
        }
    }

    /**
     * Uses the same chaining pattern as CollectionFindResult, but for an aggregation pipeline. The
     * options set here are sent with the aggregate command when the result is first iterated or
     * explained.
     */
    @AllArgsConstructor
    public class CollectionAggregateFindResult {

        private Collection collection;

        private AggregateIterable<Document> result;

        public CollectionAggregateFindResult allowDiskUse(Boolean allowDiskUse) {
            result.allowDiskUse(Optional.ofNullable(allowDiskUse).orElse(true));
            return this;
        }

        public CollectionAggregateFindResult batchSize(Integer batchSize) {
            result.batchSize(batchSize);
            return this;
        }

        public CollectionAggregateFindResult maxTimeMs(Long maxTimeMs) {
            result.maxTime(maxTimeMs, TimeUnit.MILLISECONDS);
            return this;
        }

        public CollectionAggregateFindResult bypassDocumentValidation(Boolean bypassDocumentValidation) {
            // Matters only for pipelines that write documents. A null argument turns the setting
            // on.
            result.bypassDocumentValidation(Optional.ofNullable(bypassDocumentValidation).orElse(true));
            return this;
        }

        public CollectionAggregateFindResult collation(JSONObject collation) {
            result.collation(MongoUtils.parseCollation(collation));
            return this;
        }

        public CollectionAggregateFindResult comment(String comment) {
            result.comment(comment);
            return this;
        }

        public CollectionAggregateFindResult hint(Bson bson) {
            result.hint(bson);
            return this;
        }

        public CollectionAggregateFindResult hintString(String indexName) {
            result.hintString(indexName);
            return this;
        }

        public CollectionAggregateFindResult let(Bson bson) {
            result.let(bson);
            return this;
        }

        public Document explain(String verbosity) {
            return result.explain(getVerbosity(verbosity));
        }


        public MongoIterable<Document> getResult() {
            return result;
        }


        public Document explain() {
            return result.explain(collection.explainVerbosity);
        }

        public boolean isExplain() {
            return Objects.nonNull(collection.explainVerbosity);
        }
    }

    /**
     * Chaining wrapper for distinct. It keeps the field name so getResult can label each value.
     */
    @AllArgsConstructor
    public class CollectionDistinctResult {

        private String fieldName;

        private DistinctIterable<BsonValue> result;

        public CollectionDistinctResult filter(Bson filter) {
            // Replaces the filter that distinct was called with.
            result.filter(filter);
            return this;
        }

        public CollectionDistinctResult maxTimeMs(Long maxTimeMs) {
            result.maxTime(maxTimeMs, TimeUnit.MILLISECONDS);
            return this;
        }

        public CollectionDistinctResult batchSize(Integer batchSize) {
            result.batchSize(batchSize);
            return this;
        }

        public CollectionDistinctResult collation(JSONObject collation) {
            result.collation(MongoUtils.parseCollation(collation));
            return this;
        }


        public CollectionDistinctResult comment(String comment) {
            result.comment(comment);
            return this;
        }

        /**
         * Each distinct value becomes a one-field document named after the field.
         */
        public MongoIterable<Document> getResult() {
            // A value such as "Paris" for field city is wrapped as {city: "Paris"}, and a fresh
            // DocumentCodec decodes it into a Document with Java-typed values. The mapping is lazy
            // and runs as each value is read.
            return result.map(value -> new DocumentCodec().decode(new BsonDocument(fieldName, value).asBsonReader(), DecoderContext.builder().build()));
        }
    }

    /**
     * Identifies one database by name. Like Collection, it resolves the database again from
     * mongoClient on every call.
     */
    public class Db {
        private String db;

        public Db(String db) {
            this.db = StringUtils.trimString(db, "\"");
        }

        /**
         * Runs any command document inside the session and returns the reply as a column-based
         * table.
         */
        public ExecuteResult runCommand(Bson command) {
            Document document = mongoClient.getDatabase(db).runCommand(clientSession, command);
            return MongoUtils.buildColumnBasedResult(
                    getContent(),
                    document);
        }

        public ExecuteResult stats() {
            Bson command = new Document("dbStats", 1);
            Document document = mongoClient.getDatabase(db).runCommand(command);
            return MongoUtils.buildColumnBasedResult(
                    getContent(),
                    document);
        }

        /**
         * Keeps only the version string from the buildInfo reply, giving a one-row "Version"
         * table. getString yields null when the field is absent.
         */
        public ExecuteResult version() {
            Bson command = new Document("buildInfo", 1);
            Document document = mongoClient.getDatabase(db).runCommand(command);
            String version = document.getString("version");
            List<Object[]> data = new ArrayList<>();
            data.add(new Object[]{version});
            return ExecuteResultUtils.buildSuccessListResult(
                    getContent(),
                    ExecuteResultUtils.singleSingeColumn("Version", 0),
                    data);
        }

        /**
         * Same buildInfo command as version, but the whole reply is returned.
         */
        public ExecuteResult buildInfo() {
            Bson command = new Document("buildInfo", 1);
            Document document = mongoClient.getDatabase(db).runCommand(command);
            return MongoUtils.buildColumnBasedResult(
                    getContent(),
                    document);
        }

        public ExecuteResult createCollection(String collectionName, CreateCollectionOptions options) {
            options = ObjectUtils.requireObj(options, CreateCollectionOptions::new);
            mongoClient.getDatabase(db).createCollection(clientSession, collectionName, options);
            // Reports one affected item once the driver call returns without throwing.
            return ExecuteResultUtils.buildUpdate(getContent(), ExecuteResult.ExecuteState.SUCCESS, 0, 1);
        }


        public ExecuteResult dropCollection(String name) {
            // The driver's drop ignores a missing collection, so this reports one affected item
            // whether or not the collection existed.
            mongoClient.getDatabase(db).getCollection(name).drop(clientSession);
            return ExecuteResultUtils.buildUpdate(getContent(), ExecuteResult.ExecuteState.SUCCESS, 0, 1);
        }

        /**
         * Only builds a handle and checks nothing on the server, so a missing collection is
         * noticed on first use or created by the first write.
         */
        public Collection getCollection(String name) {
            return new Collection(this.db, name);
        }

        /**
         * Builds a one-column "Name" table with one row per collection in this database.
         */
        public ExecuteResult getCollectionNames() {
            MongoIterable<String> names = mongoClient.getDatabase(db).listCollectionNames();
            List<Object[]> data = new ArrayList<>();
            for (String name : names) {
                data.add(new Object[]{name});
            }
            return ExecuteResultUtils.buildSuccessListResult(
                    getContent(),
                    ExecuteResultUtils.singleSingeColumn("Name", 0),
                    data);
        }

        @Override
        public String toString() {
            return this.db;
        }
    }
}
