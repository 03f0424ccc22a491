/*
 * Drives the MongoDB plugin through Main's JSON requests against a server that MongoStandIn starts
 * in-process on a free port. A Main shared by the class is connected as datasource 1, and each
 * test writes to its own database (cat, q, w, ix, cd, f), so tests do not see each other's
 * documents. The helpers build on each other: run wraps shell text in an execute request, one
 * requires its first result to succeed, docs rebuilds documents from the column and row answer,
 * and field, value and names pick parts out of it. The tests cover the plugin list, form, test,
 * connect and close, the catalog, queries, writes, indexes, collections and databases, paging with
 * fetch, and syntax errors.
 */
package com.mellanix.baize.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.stubs.MongoStandIn;
import de.bwaldvogel.mongo.MongoServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MongoDB plugin (loaded by PF4J from ../plugins) through the start, against the in-process
 * stand-in server: connect, browse and the shell statements, each test on its own database.
 */
class MongoJobsTest {
    /**
     * Started before Main in start and shut down after it in stop.
     */
    static MongoServer server;
    static int port;
    static Main main;

    @BeforeAll
    static void start() {
        // Port 0 lets the system choose; the real port is read back and used for connect and the
        // form.
        server = MongoStandIn.start("127.0.0.1", 0);
        port = server.getLocalAddress().getPort();
        main = new Main("../plugins");
        ok("{op:'connect',type:'MongoDB',datasourceId:1,name:'mongo',conf:{host:'127.0.0.1',port:" + port + "}}");
    }

    @AfterAll
    static void stop() {
        // Main is closed first, so the plugin's connections are closed while the server still
        // runs.
        main.close();
        server.shutdownNow();
    }

    static Object ok(String request) {
        return MainTest.ok(main, request);
    }

    /** Runs shell text on a database (none if null) and answers its results. */
    static JSONArray run(String database, String shell) {
        JSONObject request = new JSONObject();
        request.put("op", "execute");
        request.put("datasourceId", 1);
        // A null database sends an empty schemas list, which the mongo.* statements use.
        request.put("schemas", database == null ? List.of() : List.of(database));
        request.put("sql", shell);
        return (JSONArray) ok(request.toJSONString());
    }

    /** Runs one statement and answers its result, failing unless it succeeded. */
    static JSONObject one(String database, String shell) {
        JSONObject result = run(database, shell).getJSONObject(0);
        // The whole result is the failure message, so a failed statement shows its stateMsg.
        assertEquals("SUCCESS", result.getString("state"), result.toJSONString());
        return result;
    }

    /** The result's rows as documents, column name to the value at the column's index, nulls left out. */
    static List<JSONObject> docs(JSONObject result) {
        // Each column names its cell's position in the row, so values are looked up through index
        // and not by the column's place in the list.
        JSONArray columns = result.getJSONArray("columns");
        List<JSONObject> docs = new ArrayList<>();
        for (Object row : result.getJSONArray("data")) {
            // An ordered object, so keys follow the column order.
            JSONObject doc = new JSONObject(true);
            for (int i = 0; i < columns.size(); i++) {
                Object value = ((JSONArray) row).get(columns.getJSONObject(i).getIntValue("index"));
                // A cell is null where a document lacks that field, for example Ann has no tags;
                // skipping nulls lets a rebuilt document equal one written without the field.
                if (value != null) {
                    doc.put(columns.getJSONObject(i).getString("name"), value);
                }
            }
            docs.add(doc);
        }
        return docs;
    }

    static List<Object> field(String database, String shell, String name) {
        // One value per document, null where the document lacks the field.
        return docs(one(database, shell)).stream().map(d -> d.get(name)).collect(Collectors.toList());
    }

    /** The first value of a one-row answer. */
    static Object value(String database, String shell) {
        return one(database, shell).getJSONArray("data").getJSONArray(0).get(0);
    }

    static Set<String> names(String database, String shell) {
        // The first cell of each row, as a set, so order is ignored.
        return one(database, shell).getJSONArray("data").stream()
                .map(r -> ((JSONArray) r).getString(0)).collect(Collectors.toSet());
    }

    static void users(String database) {
        // Four users with both quote styles: Ann 30, Bob 25, Cid 35 with tags and Dan 40 with the
        // string _id s1; later counts and sums depend on these ages.
        one(database, "db.users.insertMany([{name: \"Ann\", age: 30}, {name: 'Bob', age: 25},"
                + " {name: \"Cid\", age: 35, tags: [\"a\", \"b\"]}, {_id: \"s1\", name: \"Dan\", age: 40}])");
    }

    @Test
    void pluginsListMongoDBWithTheShellLanguage() {
        JSONObject mongo = ((JSONArray) ok("{op:'plugins'}")).stream().map(JSONObject.class::cast)
                .map(p -> p.getJSONObject("sourceType")).filter(t -> "MongoDB".equals(t.getString("name")))
                .findFirst().orElseThrow();
        // The query language is listed as mongoShell.
        assertEquals("mongoShell", mongo.getJSONObject("queryLanguage").getString("name"));
    }

    @Test
    void formTestConnectAndClose() {
        JSONObject template = (JSONObject) ok("{op:'form',type:'MongoDB'}");
        JSONArray tabs = template.getJSONArray("tabs");
        // The general tab must list these fields in this order.
        assertEquals(List.of("host", "port", "user", "password", "urlParams"), tabs.getJSONObject(0).getJSONArray("children")
                .stream().map(c -> ((JSONObject) c).getString("name")).collect(Collectors.toList()));
        assertEquals("advanced", tabs.getJSONObject(1).getString("name"));
        // The port goes into the form as a string.
        String form = "form:{general:{host:'127.0.0.1',port:'" + port + "'}}";
        assertEquals(true, ok("{op:'test',type:'MongoDB'," + form + "}"));
        JSONObject connected = (JSONObject) ok("{op:'connect',type:'MongoDB',datasourceId:2,name:'again'," + form + "}");
        assertEquals("SUCCESS", connected.getString("state"));
        assertEquals(true, ok("{op:'close',datasourceId:2}"));
        // After close the id is unknown, so handle is called directly to read the error.
        JSONObject closed = JSON.parseObject(main.handle("{op:'catalog',datasourceId:2}"));
        assertEquals("unknown datasourceId: 2", closed.getString("error"));
    }

    @Test
    void catalogListsDatabasesThenCollections() {
        // insertOne creates the database, and createCollection adds an empty collection, so both
        // names appear.
        one("cat", "db.items.insertOne({a: 1})");
        one("cat", "db.createCollection(\"more\")");
        JSONObject database = ((JSONArray) ok("{op:'catalog',datasourceId:1}")).stream().map(JSONObject.class::cast)
                .filter(n -> "cat".equals(n.getString("name"))).findFirst().orElseThrow();
        assertEquals("database", database.getString("type"));
        JSONArray collections = (JSONArray) ok("{op:'catalog',datasourceId:1,node:" + database + "}");
        assertEquals(Set.of("items", "more"), collections.stream()
                .map(n -> ((JSONObject) n).getString("name")).collect(Collectors.toSet()));
        // Collections are listed with the type table.
        assertEquals("table", collections.getJSONObject(0).getString("type"));
    }

    @Test
    void queriesAnswerTheDocumentsAndCountsComputed() {
        users("q");
        // Ages 30 or more are Ann 30, Cid 35 and Dan 40; sorted down and limited to 2 that is Dan,
        // Cid.
        assertEquals(List.of("Dan", "Cid"), field("q", "db.users.find({age: {$gte: 30}}).sort({age: -1}).limit(2)", "name"));
        // By age: Bob, Ann, Cid, Dan; skip 1 and limit 2 gives Ann and Cid, and the projection
        // drops _id. batchSize, maxTimeMs and comment must be accepted and leave the result as it
        // is.
        List<JSONObject> projected = docs(one("q", "db.users.find().sort({age: 1}).skip(1).limit(2)"
                + ".projection({name: 1, _id: 0}).batchSize(2).maxTimeMs(1000).comment(\"hi\")"));
        assertEquals(List.of(JSONObject.parseObject("{name:'Ann'}"), JSONObject.parseObject("{name:'Cid'}")), projected);
        // The i flag makes the pattern match Ann despite the lower-case a.
        assertEquals(List.of("Ann"), field("q", "db.users.find({name: /^a/i})", "name"));
        // A trailing semicolon is accepted.
        assertEquals(List.of(25), field("q", "db.users.findOne({name: 'Bob'});", "age"));
        // Over 26 are Ann, Cid and Dan, 3; the second argument carries options.
        assertEquals(3, ((Number) value("q", "db.users.count({age: {$gt: 26}}, {maxTimeMS: 1000})")).intValue());
        // Ann, Cid and Dan match: total 30 + 35 + 40 = 105, n = 3.
        JSONObject sum = docs(one("q", "db.users.aggregate([{$match: {age: {$gte: 30}}},"
                + " {$group: {_id: null, total: {$sum: \"$age\"}, n: {$sum: 1}}}])")).get(0);
        assertEquals(105, sum.getIntValue("total"));
        assertEquals(3, sum.getIntValue("n"));
        // distinct answers one row per value, under the field's name.
        assertEquals(List.of("Ann", "Bob", "Cid", "Dan"), field("q", "db.users.distinct(\"name\")", "name"));
        assertEquals(List.of("Ann", "Bob", "Cid", "Dan"), field("q", "db.getCollection('users').find({}).sort({name: 1})", "name"));
        // Bracket access reaches the same collection; Dan's _id comes back as s1.
        assertEquals(List.of("s1"), field("q", "db[\"users\"].find({name: \"Dan\"})", "_id"));
        // ObjectId values sit in a subdocument and in an array; the answer below gives each as its
        // hex string.
        one("q", "db.refs.insertOne({_id: 1, r: {o: ObjectId(\"65a000000000000000000001\")}, l: [ObjectId(\"65a000000000000000000001\")]})");
        assertEquals(JSONObject.parseObject("{_id: 1, r: {o: '65a000000000000000000001'}, l: ['65a000000000000000000001']}"),
                docs(one("q", "db.refs.find()")).get(0));
    }

    @Test
    void writesChangeTheDocuments() {
        users("w");
        // Ann goes from 30 to 31, one document modified; the same update again matches but changes
        // nothing, 0.
        assertEquals(List.of(1), field("w", "db.users.updateOne({name: \"Ann\"}, {$set: {age: 31}})", "modifiedCount"));
        assertEquals(List.of(0), field("w", "db.users.updateOne({name: \"Ann\"}, {$set: {age: 31}})", "modifiedCount"));
        // Cid 35 and Dan 40 match and become 36 and 41.
        assertEquals(List.of(2), field("w", "db.users.updateMany({age: {$gte: 35}}, {$inc: {age: 1}})", "modifiedCount"));
        // No Eve exists, so the upsert inserts her with age 22.
        one("w", "db.users.updateOne({name: \"Eve\"}, {$set: {age: 22}}, {upsert: true})");
        one("w", "db.users.replaceOne({name: \"Bob\"}, {name: \"Bob\", age: 26, city: \"Oslo\"})");
        assertEquals(List.of(50), field("w", "db.users.findOneAndUpdate({name: \"Cid\"}, {$set: {age: 50}}, {returnDocument: \"after\"})", "age"));
        // A findOneAndUpdate that matches nothing still succeeds, with no rows.
        assertTrue(one("w", "db.users.findOneAndUpdate({name: \"Nobody\"}, {$set: {age: 1}})").getJSONArray("data").isEmpty());
        assertEquals(List.of(42), field("w", "db.users.findOneAndReplace({name: \"Dan\"}, {name: \"Dan\", age: 42}, {returnNewDocument: true})", "age"));
        // insertOne answers the inserted _id as its one value.
        assertEquals("s2", value("w", "db.users.insertOne({_id: \"s2\", name: \"Fay\", age: 60})"));
        // insertMany answers one row per document, with its position as index.
        assertEquals(List.of(0, 1), field("w", "db.users.insertMany([{name: \"Gus\", age: 70}, {name: \"Hal\", age: 80}])", "index"));
        assertEquals(1, one("w", "db.users.deleteOne({name: \"Eve\"})").getIntValue("affectedRows"));
        // Gus 70 and Hal 80 are removed.
        assertEquals(2, one("w", "db.users.deleteMany({age: {$gte: 70}})").getIntValue("affectedRows"));
        List<JSONObject> left = docs(one("w", "db.users.find().projection({_id: 0}).sort({age: 1})"));
        // What remains, by age: Bob 26, Ann 31, Dan 42, Cid 50, Fay 60; Bob's replacement also
        // added city.
        assertEquals(List.of("Bob", "Ann", "Dan", "Cid", "Fay"), left.stream().map(d -> d.get("name")).collect(Collectors.toList()));
        assertEquals(List.of(26, 31, 42, 50, 60), left.stream().map(d -> d.get("age")).collect(Collectors.toList()));
        assertEquals("Oslo", left.get(0).getString("city"));
    }

    @Test
    void indexesAreCreatedListedAndDropped() {
        users("ix");
        one("ix", "db.users.createIndex({name: 1}, {unique: true, name: \"name_1\"})");
        // run is used rather than one, because this insert must fail on the unique index over
        // name.
        JSONObject duplicate = run("ix", "db.users.insertOne({name: \"Ann\"})").getJSONObject(0);
        assertEquals("FAILED", duplicate.getString("state"));
        assertTrue(duplicate.getString("stateMsg").contains("duplicate key"), duplicate.getString("stateMsg"));
        // createIndexes takes keys and options as JSON strings.
        one("ix", "db.users.createIndexes([{keys: '{\"age\": 1}', options: '{\"name\": \"age_1\", \"expireAfterSeconds\": 60}'}])");
        // Indexes are listed with _id_ first and then in creation order.
        assertEquals(List.of("_id_", "name_1", "age_1"), field("ix", "db.users.listIndexes()", "name"));
        // The third index, age_1, keeps its expireAfterSeconds of 60.
        assertEquals(60, docs(one("ix", "db.users.listIndexes()")).get(2).getIntValue("expireAfterSeconds"));
        one("ix", "db.users.dropIndex(\"age_1\")");
        assertEquals(List.of("_id_", "name_1"), field("ix", "db.users.listIndexes()", "name"));
        // dropIndexes removes every index but _id_.
        one("ix", "db.users.dropIndexes()");
        assertEquals(List.of("_id_"), field("ix", "db.users.listIndexes()", "name"));
    }

    @Test
    void collectionsAndDatabasesAreCreatedCountedAndDropped() {
        users("cd");
        one("cd", "db.createCollection(\"logs\")");
        // The options must be accepted; only the collection's existence is checked.
        one("cd", "db.createCollection(\"events\", {capped: false, size: 4096, max: 10})");
        assertEquals(Set.of("users", "logs", "events"), names("cd", "db.getCollectionNames()"));
        one("cd", "db.logs.drop()");
        one("cd", "db.dropCollection(\"events\");");
        assertEquals(Set.of("users"), names("cd", "db.getCollectionNames()"));
        // stats counts the four users.
        assertEquals(4, docs(one("cd", "db.users.stats()")).get(0).getIntValue("count"));
        // The three size commands only have to succeed.
        List.of("storageSize", "totalIndexSize", "totalSize").forEach(size -> one("cd", "db.users." + size + "()"));
        JSONObject stats = docs(one("cd", "db.stats()")).get(0);
        // Only users is left, holding 4 documents.
        assertEquals(1, stats.getIntValue("collections"));
        assertEquals(4, stats.getIntValue("objects"));
        // The ping answer's first value is 1.0.
        assertEquals(1.0, ((Number) value("cd", "db.runCommand({ping: 1})")).doubleValue());
        // mongo.* statements need no database, so null is passed.
        one(null, "mongo.createDatabase(\"made\")");
        // containsAll, because databases from the other tests exist as well.
        assertTrue(names(null, "mongo.getDatabaseNames()").containsAll(Set.of("cd", "made")));
        one(null, "mongo.dropDatabase(\"made\");");
        assertFalse(names(null, "mongo.getDatabaseNames()").contains("made"));
    }

    @Test
    void fetchAnswersTheDocumentsAfterTheFirstPage() {
        StringBuilder many = new StringBuilder("db.big.insertMany([");
        // One insertMany with i from 0 to 1499.
        for (int i = 0; i < 1500; i++) {
            many.append(i == 0 ? "" : ", ").append("{i: ").append(i).append('}');
        }
        one("f", many.append("])").toString());
        JSONObject first = one("f", "db.big.find().projection({_id: 0}).sort({i: 1})");
        // The first answer holds i 0 to 999 and sets hasNext; fetch answers the 500 that follow.
        assertEquals(1000, first.getJSONArray("data").size());
        assertTrue(first.getBooleanValue("hasNext"));
        JSONObject second = (JSONObject) ok("{op:'fetch',datasourceId:1,dataId:'" + first.getString("dataId") + "'}");
        List<JSONObject> rest = docs(second);
        assertEquals(500, rest.size());
        assertEquals(1000, rest.get(0).getIntValue("i"));
        assertEquals(1499, rest.get(499).getIntValue("i"));
        assertFalse(second.getBooleanValue("hasNext"));
    }

    @Test
    void aSyntaxErrorAnswersItsOffset() {
        // run, because the statement is expected to fail; the text is 20 characters long, so the
        // offset 20 is its end, where ')' was expected.
        JSONObject result = run("q", "db.users.find({a: 1}").getJSONObject(0);
        assertEquals("FAILED", result.getString("state"));
        assertEquals("Syntax error at: 20, expected ')'", result.getString("stateMsg"));
    }
}
