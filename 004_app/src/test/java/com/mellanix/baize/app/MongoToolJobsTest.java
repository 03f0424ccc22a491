/*
 * Tests drive Main with JSON requests against an in-process MongoDB server started on a free port,
 * and data source 1 is connected once before any test runs. Each test seeds a database of its own
 * through execute and then asks a plugin job (invoke, event, queryTable, language or format) for
 * data or for generated shell commands. runAll feeds those commands back through execute, and the
 * test checks what changed. All helpers share the static server and main, so start must run before
 * any of them.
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

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MongoDB plugin's table data, row edits, designer, detail pages, tree actions, autocomplete
 * and format through the start, against the in-process stand-in, each test on its own database.
 * Every shell command a job answers is run through execute.
 */
class MongoToolJobsTest {
    static MongoServer server;
    static Main main;

    @BeforeAll
    static void start() {
        // Port 0 lets the system pick a free port, and the connect request below reads the real
        // one back from getLocalAddress.
        server = MongoStandIn.start("127.0.0.1", 0);
        main = new Main("../plugins");
        // Every later request names datasourceId 1, so this connect must succeed before any test
        // runs.
        ok("{op:'connect',type:'MongoDB',datasourceId:1,name:'mongo',conf:{host:'127.0.0.1',port:"
                + server.getLocalAddress().getPort() + "}}");
    }

    @AfterAll
    static void stop() {
        main.close();
        server.shutdownNow();
    }

    static Object ok(String request) {
        // Every helper goes through this call with the shared main, so all requests reach the one
        // started instance.
        return MainTest.ok(main, request);
    }

    /** Runs one statement on a database (none if null) and answers its result, which must succeed. */
    static JSONObject one(String database, String shell) {
        JSONObject request = new JSONObject();
        request.put("op", "execute");
        request.put("datasourceId", 1);
        // An empty schemas list runs the statement with no database chosen; runAll relies on this
        // when it has neither a session nor a database.
        request.put("schemas", database == null ? List.of() : List.of(database));
        request.put("sql", shell);
        // Execute answers one result per statement, and only the first is read, so callers pass a
        // single statement.
        JSONObject result = ((JSONArray) ok(request.toJSONString())).getJSONObject(0);
        assertEquals("SUCCESS", result.getString("state"), result.toJSONString());
        return result;
    }

    /** The result's rows, each as a list of its values. */
    static List<List<Object>> rows(JSONObject result) {
        // fastjson's JSONArray implements List, so each row only needs a cast.
        return result.getJSONArray("data").stream().map(r -> (List<Object>) (JSONArray) r).collect(Collectors.toList());
    }

    static Set<String> collections(String database) {
        return rows(one(database, "db.getCollectionNames()")).stream().map(r -> (String) r.get(0)).collect(Collectors.toSet());
    }

    static Set<String> databases() {
        // Catalog with no node answers the top-level nodes, one per database, and only their names
        // are kept.
        return ((JSONArray) ok("{op:'catalog',datasourceId:1}")).stream()
                .map(n -> ((JSONObject) n).getString("name")).collect(Collectors.toSet());
    }

    static Object invoke(String template, String method, String param) {
        // The param is spliced into the request as raw text, so it must already be JSON.
        // JSON.toJSON makes the answer castable to JSONObject or JSONArray.
        return JSON.toJSON(ok("{op:'invoke',datasourceId:1,template:'" + template + "',method:'" + method + "',param:" + param + "}"));
    }

    /** Runs every statement of generated sqlResults on its session's database, or the given one. */
    static int runAll(JSONObject generated, String database) {
        JSONObject session = generated.getJSONObject("session");
        // The session's first schema overrides the given database; a session with no schemas
        // yields null, which runs with no database.
        String schema = session == null ? database : session.getJSONArray("schemas").stream().findFirst().map(String.class::cast).orElse(null);
        JSONArray sqlResults = generated.getJSONArray("sqlResults");
        sqlResults.forEach(r -> one(schema, ((JSONObject) r).getString("sql")));
        // The count lets tests check how many statements the job generated.
        return sqlResults.size();
    }

    static JSONObject event(String event, String database, String collection) {
        // Node ids follow the forms database#1#name and table#1#database.collection, and both
        // kinds carry the database in props.
        String node = collection == null
                ? "{id:'database#1#" + database + "',name:'" + database + "',type:'database',props:{database:'" + database + "'}}"
                : "{id:'table#1#" + database + "." + collection + "',name:'" + collection + "',type:'table',props:{database:'" + database + "'}}";
        return (JSONObject) JSON.toJSON(ok("{op:'event',datasourceId:1,event:'" + event + "',node:" + node + "}"));
    }

    static void users(String database) {
        // The four documents are two with ObjectId ids, one with the string id s1, and one with no
        // _id, so the server assigns its id.
        one(database, "db.users.insertMany([{_id: ObjectId(\"65a000000000000000000001\"), name: \"Ann\", age: 30},"
                + " {_id: ObjectId(\"65a000000000000000000002\"), name: \"Bob\", age: 25}, {_id: \"s1\", name: \"Dan\", age: 40},"
                + " {name: \"Cid\", age: 35}])");
    }

    /** Runs a table query on database qt and answers its result, which must succeed. */
    static JSONObject queryTable(String query) {
        JSONObject result = ((JSONArray) ok("{op:'queryTable',datasourceId:1,schemas:['qt'],query:" + query + "}")).getJSONObject(0);
        assertEquals("SUCCESS", result.getString("state"), result.toJSONString());
        return result;
    }

    @Test
    void queryTableAnswersTheSortedPageAndTheCount() {
        users("qt");
        // Ages of at least 20, sorted by age descending, give Dan 40, Cid 35, Ann 30, Bob 25. Page
        // 2 of size 2 is Ann then Bob. Each row leads with _id as a hex string even though only
        // name and age were asked for.
        JSONObject page = queryTable("{tableName:'users',condition:'{age: {$gte: 20}}',"
                + "orders:[{fieldName:'age',direction:'DESC'},{fieldName:'name',direction:'ASC'}],"
                + "fields:['name','age'],page:{pageNum:2,pageSize:2}}");
        assertEquals(List.of(List.of("65a000000000000000000001", "Ann", 30), List.of("65a000000000000000000002", "Bob", 25)), rows(page));
        // Ages of at least 30 match Ann, Dan and Cid, so the count row holds 3.
        JSONObject count = queryTable("{tableName:'users',condition:'{age: {$gte: 30}}',isCount:true}");
        assertEquals(3, ((Number) rows(count).get(0).get(0)).intValue());
    }

    @Test
    void rowEditsChangeExactlyThoseDocuments() {
        users("re");
        // Two deletes, two inserts (one with a null _id, one with an empty _id) and one update
        // make the 5 statements. The quotes in Yan's name check escaping.
        JSONObject generated = (JSONObject) invoke("tableView", "generateDataUpdateSqls", "{tableId:'table#1#re.users',"
                + "columns:[{name:'_id'},{name:'name'},{name:'age'},{name:'tags'}],"
                + "deleteRows:[['65a000000000000000000002','Bob',25,null],['s1','Dan',40,null]],"
                + "insertRows:[[null,'Zed',20,null],['','Yan\\'s \"q\"',21,null]],"
                + "updateRows:[['65a000000000000000000001','Ann B',33,null]],oldUpdateRows:[['65a000000000000000000001','Ann',30,null]]}");
        assertEquals(5, runAll(generated, "re"));
        List<List<Object>> left = rows(one("re", "db.users.find().sort({age: 1})"));
        // Bob and Dan are gone, Ann is renamed and aged, and Cid is untouched; sorting by age
        // gives Zed 20, Yan 21, Ann B 33, Cid 35.
        assertEquals(List.of(List.of("Zed", 20), List.of("Yan's \"q\"", 21), List.of("Ann B", 33), List.of("Cid", 35)),
                left.stream().map(r -> r.subList(1, 3)).collect(Collectors.toList()));
        // The updated document keeps its ObjectId, so the update changed fields in place rather
        // than replacing the document.
        assertEquals(List.of("65a000000000000000000001", "Ann B", 33), left.get(2));
        // Without an _id column the rows can only be found by their name and age values. This
        // removes Cid and moves Yan from 21 to 22.
        runAll((JSONObject) invoke("tableView", "generateDataUpdateSqls", "{tableId:'table#1#re.users',columns:[{name:'name'},{name:'age'}],"
                + "deleteRows:[['Cid',35]],updateRows:[['Yan\\'s \"q\"',22]],oldUpdateRows:[['Yan\\'s \"q\"',21]]}"), "re");
        assertEquals(List.of(List.of("Zed", 20), List.of("Yan's \"q\"", 22), List.of("Ann B", 33)),
                rows(one("re", "db.users.find().sort({age: 1}).projection({_id: 0})")));
    }

    @Test
    void collectionDetailDesignerAndItsCreateCommand() {
        users("cd");
        JSONObject table = (JSONObject) invoke("tableDetail", "getTable", "{tableNodeId:'table#1#cd.users'}");
        assertEquals("users", table.getString("name"));
        assertEquals(List.of("_id", "name", "age"), table.getJSONArray("columns").stream()
                .map(c -> ((JSONObject) c).getString("name")).collect(Collectors.toList()));
        JSONObject rds = (JSONObject) invoke("tableEdit", "rdsDefinition", "{}");
        assertEquals(List.of("name", "type"), rds.getJSONArray("columnDef").stream()
                .map(c -> ((JSONObject) c).getString("name")).collect(Collectors.toList()));
        JSONObject definition = (JSONObject) invoke("tableEdit", "tableDefinition", "{tableNodeId:'table#1#cd.users'}");
        // The third column is age, and its type is taken from the stored values as int32.
        assertEquals("int32", definition.getJSONArray("columns").getJSONObject(2).getString("type"));
        // The options arrive as strings, and the empty ones stand for values not set.
        JSONObject ddl = (JSONObject) invoke("tableEdit", "createTableDDL", "{tableDefinition:{name:'made',schemas:['cd'],"
                + "options:{autoIndex:'true',sizeInBytes:'',maxDocuments:'',capped:'false',storageEngineOptions:'',indexStorageEngine:''}}}");
        one("cd", ddl.getString("sql"));
        assertEquals(Set.of("users", "made"), collections("cd"));
    }

    @Test
    void databaseDetailAndItsDeleteCommands() {
        one("dd", "db.createCollection(\"keep\")");
        one("dd", "db.createCollection(\"made\")");
        one("dd", "db.createCollection(\"made2\")");
        JSONObject detail = (JSONObject) invoke("databaseDetail", "getDatabaseDetail", "{id:'database#1#dd'}");
        assertEquals("dd", detail.getJSONObject("database").getString("name"));
        assertEquals(Set.of("keep", "made", "made2"), detail.getJSONArray("tables").stream()
                .map(t -> ((JSONObject) t).getString("name")).collect(Collectors.toSet()));
        JSONObject generated = (JSONObject) invoke("databaseDetail", "generateDeleteSql",
                "{databaseId:'database#1#dd',deleteData:{type:'tables',items:['made','made2']}}");
        // The two named collections give two drop commands; null leaves the database to the job's
        // session.
        assertEquals(2, runAll(generated, null));
        assertEquals(Set.of("keep"), collections("dd"));
    }

    @Test
    void datasourceDetailCreatesListsAndDeletesDatabases() {
        // createDatabase answers true itself rather than commands to run.
        assertEquals(true, invoke("databaseEdit", "createDatabase", "{database:{name:'made_db'}}"));
        assertTrue(databases().contains("made_db"));
        assertTrue(((JSONArray) invoke("datasourceDetail", "listDatabases", "{}")).stream()
                .anyMatch(d -> "made_db".equals(((JSONObject) d).getString("name"))));
        JSONObject generated = (JSONObject) invoke("datasourceDetail", "deleteDatabases", "{names:['made_db']}");
        assertEquals(1, runAll(generated, null));
        assertFalse(databases().contains("made_db"));
    }

    @Test
    void treeDeleteCommandsRun() {
        one("ta", "db.createCollection('gone')");
        one("ta", "db.createCollection('kept')");
        // A delete event answers its commands under data.sqlContent. The table node drops one
        // collection, and the database node below drops the whole database.
        assertEquals(1, runAll(event("delete", "ta", "gone").getJSONObject("data").getJSONObject("sqlContent"), null));
        assertEquals(Set.of("kept"), collections("ta"));
        assertEquals(1, runAll(event("delete", "ta", null).getJSONObject("data").getJSONObject("sqlContent"), null));
        assertFalse(databases().contains("ta"));
    }

    @Test
    void languageAnswersTheCollections() {
        one("lg", "db.users.insertOne({a: 1})");
        JSONObject language = (JSONObject) ok("{op:'language',datasourceId:1,schemas:['lg']}");
        // The database's collections appear both as builtin words of the dialect and under the db
        // entry of schema completion.
        assertTrue(language.getJSONObject("dialectSpec").getJSONArray("builtin").contains("users"));
        assertEquals("users", language.getJSONObject("schemaAutoCompletion").getJSONObject("schemas")
                .getJSONArray("db").getJSONObject(0).getString("name"));
    }

    @Test
    void formatLaysOutOneCallALine() {
        JSONObject formatted = (JSONObject) ok("{op:'format',datasourceId:1,schemas:['fm'],"
                + "sql:\"db.users.find({a: 1.5, 'b.c': 'x).y; z'}).sort({a:-1}) .limit(2);\"}");
        // Each chained call starts a new line, and the space before .limit is dropped. The
        // parenthesis and semicolon inside the quoted string 'x).y; z' do not split it.
        assertEquals("db.users.find({a: 1.5, 'b.c': 'x).y; z'})\n.sort({a:-1})\n.limit(2);", formatted.getString("sql"));
    }
}
