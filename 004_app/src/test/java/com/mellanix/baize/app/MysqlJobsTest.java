/*
 * Tests drive Main with JSON requests against a running MariaDB server found through MYSQL_HOST,
 * MYSQL_PORT, MYSQL_USER and MYSQL_PASSWORD. Each setting is read from a system property, then an
 * environment variable, then a default. Data source 1 (Mysql) and data source 2 (MariaDB) are
 * connected before all tests, and some tests open data source 3 and close it again. Each test gets
 * its databases from database(), which drops leftovers, creates the database when asked and
 * records its name so dropDatabases removes it afterwards. runAll runs the statements a job
 * generates through execute, and the tests then check the results, mostly through
 * information_schema.
 */
package com.mellanix.baize.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MySQL/MariaDB plugin's jobs through the start with the built plugin jar, against this
 * machine's MariaDB: data source 1 is of type Mysql, data source 2 of type MariaDB, and each test
 * works in a database of its own that is dropped after it.
 */
class MysqlJobsTest {
    static final String HOST = setting("MYSQL_HOST", "127.0.0.1");
    static final String PORT = setting("MYSQL_PORT", "3306");
    static final String USER = setting("MYSQL_USER", "root");
    static final String PASSWORD = setting("MYSQL_PASSWORD", "");
    static Main main;
    /**
     * JUnit makes a new instance for each test by default, so this list holds only the current
     * test's databases.
     */
    final List<String> databases = new ArrayList<>();

    static String setting(String name, String fallback) {
        // A system property wins over the environment variable; when both are absent, getenv gives
        // null and the fallback is used.
        String value = System.getProperty(name, System.getenv(name));
        return value == null ? fallback : value;
    }

    @BeforeAll
    static void start() {
        main = new Main("../plugins");
        // form places the connection settings under general, the shape the connect request reads.
        ok(request("connect", 1, "type", "Mysql", "name", "mysql", "form", form(PASSWORD)));
        ok(request("connect", 2, "type", "MariaDB", "name", "maria", "form", form(PASSWORD)));
    }

    @AfterAll
    static void stop() {
        main.close();
    }

    @AfterEach
    void dropDatabases() {
        // Drops run on data source 1 with no database chosen. IF EXISTS keeps tests that drop
        // their own database, such as the tree and datasource ones, from failing here.
        databases.forEach(db -> run(1, "", "DROP DATABASE IF EXISTS `" + db + "`"));
    }

    static JSONObject form(String password) {
        return JSON.parseObject(JSON.toJSONString(Map.of("general",
                Map.of("host", HOST, "port", PORT, "user", USER, "password", password))));
    }

    /** A request of the op on the data source with the given keys and values. */
    static String request(String op, int datasourceId, Object... keyValues) {
        JSONObject request = new JSONObject();
        request.put("op", op);
        request.put("datasourceId", datasourceId);
        // Keys and values come in pairs, so keyValues must have an even length or the last read
        // runs past the end.
        for (int i = 0; i < keyValues.length; i += 2) {
            request.put((String) keyValues[i], keyValues[i + 1]);
        }
        return request.toJSONString();
    }

    static Object ok(String request) {
        return MainTest.ok(main, request);
    }

    static JSONObject invoke(int datasourceId, String template, String method, String param) {
        // The param is parsed first so that it is embedded as a JSON object rather than as a
        // quoted string.
        return (JSONObject) JSON.toJSON(ok(request("invoke", datasourceId, "template", template, "method", method,
                "param", JSON.parseObject(param))));
    }

    /** Runs the statements in the database with the params, each of which must succeed. */
    static JSONArray run(int datasourceId, String db, String sql, Object params) {
        JSONArray results = (JSONArray) ok(request("execute", datasourceId, "schemas",
                db.isEmpty() ? List.of() : List.of(db), "sql", sql, "params", params));
        // The sql may hold several statements separated by semicolons, and every one of their
        // results must be SUCCESS.
        results.forEach(r -> assertEquals("SUCCESS", ((JSONObject) r).getString("state"), r.toString()));
        return results;
    }

    static JSONArray run(int datasourceId, String db, String sql) {
        return run(datasourceId, db, sql, null);
    }

    static JSONArray rows(String db, String select) {
        return run(1, db, select).getJSONObject(0).getJSONArray("data");
    }

    /** Runs every statement a job answered through execute, in its session's database or else in db. */
    static void runAll(int datasourceId, String db, JSONObject generated) {
        JSONObject session = generated.getJSONObject("session");
        if (session != null) {
            // A session in the answer overrides db: its first schema is used, or "" when its
            // schema list is empty.
            db = session.getJSONArray("schemas").isEmpty() ? "" : session.getJSONArray("schemas").getString(0);
        }
        // An empty statement list fails the test, so a job that generates nothing cannot pass
        // unnoticed.
        assertFalse(generated.getJSONArray("sqlResults").isEmpty(), generated.toJSONString());
        for (Object sqlResult : generated.getJSONArray("sqlResults")) {
            // Each statement's own params, which may be absent, are sent with it.
            run(datasourceId, db, ((JSONObject) sqlResult).getString("sql"), ((JSONObject) sqlResult).get("params"));
        }
    }

    static List<String> names(Object list) {
        return ((JSONArray) list).stream().map(o -> ((JSONObject) o).getString("name")).collect(Collectors.toList());
    }

    /** A database name of this test, dropped after it; made empty when make is set. */
    String database(String name, boolean make) {
        // The mysqljobs_ prefix keeps test databases apart. Names such as edit-x contain a hyphen,
        // so every use is backquoted.
        String db = "mysqljobs_" + name;
        databases.add(db);
        // The name is recorded before anything runs so the database is dropped even if a later
        // step fails. Dropping it first clears leftovers from an earlier interrupted run.
        run(1, "", "DROP DATABASE IF EXISTS `" + db + "`");
        if (make) {
            run(1, "", "CREATE DATABASE `" + db + "`");
        }
        return db;
    }

    @Test
    void formShipsTheAdvancedTemplateAndTestConnectsWithAFilledForm() {
        List<String> types = ((JSONArray) ok("{op:'plugins'}")).stream()
                .map(p -> ((JSONObject) p).getJSONObject("sourceType").getString("name")).collect(Collectors.toList());
        // Each of the two types must be registered by exactly one plugin.
        assertEquals(1, types.stream().filter("Mysql"::equals).count());
        assertEquals(1, types.stream().filter("MariaDB"::equals).count());
        for (String type : List.of("Mysql", "MariaDB")) {
            JSONObject template = (JSONObject) ok("{op:'form',type:'" + type + "'}");
            JSONObject advanced = template.getJSONArray("tabs").stream().map(JSONObject.class::cast)
                    .filter(t -> "advanced".equals(t.getString("name"))).findFirst().orElseThrow();
            assertTrue(names(advanced.getJSONArray("children").getJSONObject(0).getJSONArray("templateProperties")).contains("connectTimeout"));
            // A form request with conf answers the template filled in, and the first child of the
            // first tab holds the host.
            JSONObject filled = (JSONObject) ok(request("form", 0, "type", type, "conf", Map.of("host", HOST, "port", PORT)));
            assertEquals(HOST, filled.getJSONArray("tabs").getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("value"));
            assertEquals(true, ok(request("test", 0, "type", type, "form", form(PASSWORD))));
            // The request is expected to fail, so main.handle is called directly and its raw ok
            // flag is read instead of going through ok.
            assertFalse(JSON.parseObject(main.handle(request("test", 0, "type", type, "form", form(PASSWORD + "x")))).getBooleanValue("ok"));
        }
        // A given CA certificate is checked even when SSL is not required: a server that shows no certificate it signed is refused.
        Map<String, Object> ssl = Map.of("host", HOST, "port", PORT, "user", USER, "password", PASSWORD,
                "sslConf", Map.of("useSsl", true, "caCert", "ca.jks"));
        assertFalse(JSON.parseObject(main.handle(request("test", 0, "type", "Mysql", "conf", ssl))).getBooleanValue("ok"));
    }

    @Test
    void connectAndCatalogOnMariaDBListDatabasesTablesViewsAndEventsThenClose() {
        String db = database("catalog", true);
        // The three statements go in one execute; the event never deletes anything because its
        // condition 1 = 0 is always false.
        run(1, db, "CREATE TABLE t(id INT); CREATE VIEW v AS SELECT id FROM t;"
                + " CREATE EVENT e ON SCHEDULE EVERY 1 DAY DO DELETE FROM t WHERE 1 = 0");
        // Data source 3 is a fresh MariaDB connection, and its connect answer already carries the
        // catalog nodes.
        JSONObject connected = (JSONObject) ok(request("connect", 3, "type", "MariaDB", "name", "again", "form", form(PASSWORD)));
        assertEquals("SUCCESS", connected.getString("state"));
        JSONObject node = connected.getJSONArray("catalogNodes").stream().map(JSONObject.class::cast)
                .filter(n -> db.equals(n.getString("name"))).findFirst().orElseThrow();
        // Catalog of a database node answers its groups in the order tables, views, events.
        JSONArray groups = (JSONArray) ok(request("catalog", 3, "node", node));
        assertEquals(List.of("tables", "views", "events"), names(groups));
        assertTrue(names(groups.getJSONObject(0).get("children")).contains("t"));
        assertEquals(List.of("v"), names(groups.getJSONObject(1).get("children")));
        assertEquals(List.of("e"), names(groups.getJSONObject(2).get("children")));
        assertEquals(true, ok(request("close", 3)));
    }

    @Test
    void executeRunsInTheChosenDatabase() {
        String db = database("execute", true);
        // The single row names the database given in schemas, showing that execute switched to it.
        assertEquals(JSON.parseArray("[['" + db + "']]"), rows(db, "SELECT DATABASE()"));
    }

    @Test
    void queryTableAnswersTheOrderedPageAndTheCount() {
        String db = database("query", true);
        // seq_1_to_25 is MariaDB's sequence engine table of 1 to 25, so this test needs MariaDB
        // even on data source 1.
        run(1, db, "CREATE TABLE nums(id INT PRIMARY KEY); INSERT INTO nums SELECT seq FROM seq_1_to_25");
        JSONObject query = JSON.parseObject("{tableName:'nums',condition:'id > 5',orders:[{fieldName:'id',direction:'DESC'}],page:{pageNum:2,pageSize:5}}");
        JSONArray page = (JSONArray) ok(request("queryTable", 1, "schemas", List.of(db), "query", query));
        // The condition id > 5 leaves 6 to 25. Sorted descending, page 1 is 25 to 21 and page 2 is
        // 20 to 16.
        assertEquals(JSON.parseArray("[[20],[19],[18],[17],[16]]"), page.getJSONObject(0).getJSONArray("data"));
        // The same query with isCount counts all 20 matching rows and ignores the page.
        query.put("isCount", true);
        JSONArray count = (JSONArray) ok(request("queryTable", 1, "schemas", List.of(db), "query", query));
        assertEquals(20, count.getJSONObject(0).getJSONArray("data").getJSONArray(0).getIntValue(0));
    }

    @Test
    void tableDetailAnswersLengthsKeyIndexCommentTimesAndRunnableDdl() {
        String db = database("detail", true);
        // The ENUM value 'it''s' uses a doubled quote. The insert gives the table an UPDATE_TIME
        // to compare against.
        run(1, db, "CREATE TABLE t1(id INT NOT NULL AUTO_INCREMENT, name VARCHAR(64), price DOUBLE, note TEXT, answer ENUM('Yes','it''s'),"
                + " PRIMARY KEY (id), KEY idx_name (name) COMMENT 'by name') COMMENT='first'; INSERT INTO t1(name) VALUES('a')");
        JSONObject table = invoke(1, "tableDetail", "getTable", "{tableNodeId:'table#1#" + db + ".t1'}");
        assertEquals("first", table.getString("comment"));
        // The times come back as epoch milliseconds. Timestamp.toString ends in .0 when there is
        // no fraction, so '.0' is appended to the server's times to compare them as text in the
        // same time zone.
        assertEquals(rows(db, "SELECT CONCAT(CREATE_TIME, '.0'), CONCAT(UPDATE_TIME, '.0') FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 't1'"),
                JSON.toJSON(List.of(List.of(new Timestamp(table.getLongValue("createTime")).toString(), new Timestamp(table.getLongValue("updateTime")).toString()))));
        JSONArray columns = table.getJSONArray("columns");
        assertEquals(List.of("id", "name", "price", "note", "answer"), names(columns));
        // valueList joins the enum values with a comma and shows the quote unescaped.
        assertTrue(columns.getJSONObject(4).getJSONArray("options").contains(JSON.parseObject("{name:'valueList',value:\"Yes,it's\"}")), columns.toJSONString());
        assertEquals(true, columns.getJSONObject(0).getJSONObject("isPrimaryKey").getBoolean("value"));
        // Only the VARCHAR column has a length; DOUBLE and TEXT answer none.
        assertEquals(64, columns.getJSONObject(1).getIntValue("length"));
        assertNull(columns.getJSONObject(2).get("length"));
        assertNull(columns.getJSONObject(3).get("length"));
        JSONObject index = table.getJSONArray("indexes").stream().map(JSONObject.class::cast)
                .filter(i -> "idx_name".equals(i.getString("name"))).findFirst().orElseThrow();
        assertEquals("by name", index.getString("comment"));
        // The answered createSql must run as it is once the backquoted table name is swapped, and
        // the copy must keep the table comment.
        run(1, db, table.getString("createSql").replace("`t1`", "`t1_copy`"));
        assertEquals(JSON.parseArray("[['t1_copy','first']]"), rows(db,
                "SELECT TABLE_NAME, TABLE_COMMENT FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 't1_copy'"));
    }

    @Test
    void designerDdlCreatesAndAltersATableOnMariaDB() {
        String db = database("designer", true);
        assertTrue(invoke(2, "tableEdit", "rdsDefinition", "{}").containsKey("columnAdditionByType"));
        // The column named order is a reserved word, so the generated DDL must quote it. The
        // comment carries an escaped quote.
        JSONObject definition = JSON.parseObject("{name:'made',schemas:['" + db + "'],type:'table',comment:'it\\'s mine',"
                + "options:{ENGINE:'InnoDB'},columns:[{name:'id',type:'int',notNull:true,isKey:{value:true,sort:1},options:{autoIncrement:'true'}},"
                + "{name:'name',type:'varchar',length:30},{name:'price',type:'double'},{name:'note',type:'text'},{name:'big',type:'longtext'},{name:'order',type:'int'}],"
                + "indexes:[{name:'idx_name',indexType:'NORMAL',indexMethod:'BTREE',fields:[{name:'name'}],comment:'n'}]}");
        run(2, db, invoke(2, "tableEdit", "createTableDDL", JSON.toJSONString(Map.of("tableDefinition", definition))).getString("sql"));

        JSONObject old = invoke(2, "tableEdit", "tableDefinition", "{tableNodeId:'table#2#" + db + ".made'}");
        // The copy is deep, through JSON text, so old stays the untouched baseline for the alter
        // diff.
        JSONObject edited = JSON.parseObject(old.toJSONString());
        // Index 5 is the column named order, so the alter must drop it.
        edited.getJSONArray("columns").remove(5);
        for (Object column : edited.getJSONArray("columns")) {
            ((JSONObject) column).put("comment", "edited");
        }
        // code joins the primary key as its second column (sort 2), which makes the key (id,
        // code).
        edited.getJSONArray("columns").add(JSON.parseObject("{name:'code',type:'varchar',length:20,notNull:true,isKey:{value:true,sort:2}}"));
        edited.getJSONArray("indexes").add(JSON.parseObject("{name:'idx_price',indexType:'NORMAL',fields:[{name:'price'}]}"));
        String alter = invoke(2, "tableEdit", "alterTableDDL", JSON.toJSONString(Map.of("tableDefinition", edited, "oldTableDefinition", old))).getString("sql");
        run(2, db, alter);
        // order is gone, code comes last with no comment, and every other column carries the
        // edited comment. name and price show MUL from idx_name and the new idx_price.
        assertEquals(JSON.parseArray("[['id','int(11)','PRI','edited'],['name','varchar(30)','MUL','edited'],['price','double','MUL','edited'],"
                + "['note','text','','edited'],['big','longtext','','edited'],['code','varchar(20)','PRI','']]"), rows(db,
                "SELECT COLUMN_NAME, COLUMN_TYPE, COLUMN_KEY, COLUMN_COMMENT FROM information_schema.COLUMNS"
                        + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'made' ORDER BY ORDINAL_POSITION"));

        run(2, db, "CREATE TABLE nokey(a INT, b VARCHAR(10))");
        JSONObject oldNokey = invoke(2, "tableEdit", "tableDefinition", "{tableNodeId:'table#2#" + db + ".nokey'}");
        JSONObject keyed = JSON.parseObject(oldNokey.toJSONString());
        // Making column a NOT NULL and a key on a table with no primary key must produce an ADD
        // PRIMARY KEY that runs.
        keyed.getJSONArray("columns").getJSONObject(0).fluentPut("notNull", true).put("isKey", JSON.parseObject("{value:true,sort:1}"));
        run(2, db, invoke(2, "tableEdit", "alterTableDDL", JSON.toJSONString(Map.of("tableDefinition", keyed, "oldTableDefinition", oldNokey))).getString("sql"));
        assertEquals(JSON.parseArray("[['a']]"), rows(db, "SELECT COLUMN_NAME FROM information_schema.KEY_COLUMN_USAGE"
                + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'nokey' AND CONSTRAINT_NAME = 'PRIMARY'"));
    }

    @Test
    void generatedRowStatementsChangeExactlyThoseRows() {
        String db = database("rows", true);
        run(1, db, "CREATE TABLE edits(id INT PRIMARY KEY, name VARCHAR(10), price DOUBLE); INSERT INTO edits VALUES(1, 'a', 1.5), (2, 'b', 2.5), (3, 'c', 3.5)");
        JSONObject select = run(1, db, "SELECT id, name, price FROM edits ORDER BY id").getJSONObject(0);
        JSONObject request = new JSONObject();
        request.put("tableId", "table#1#" + db + ".edits");
        request.put("columns", select.getJSONArray("columns"));
        request.put("deleteRows", JSON.parseArray("[[2,'b',2.5]]"));
        // The Java text becomes the JSON text 'c:\\tmp', so the stored value is c:\tmp with a
        // single backslash.
        request.put("insertRows", JSON.parseArray("[[4,'c:\\\\tmp',4.5]]"));
        request.put("updateRows", JSON.parseArray("[[1,'O\\'Brien',1.5]]"));
        request.put("oldUpdateRows", JSON.parseArray("[[1,'a',1.5]]"));
        JSONObject sqls = invoke(1, "tableView", "generateDataUpdateSqls", request.toJSONString());
        // One delete, one insert and one update give 3 statements.
        assertEquals(3, sqls.getJSONArray("sqlResults").size());
        runAll(1, db, sqls);
        assertEquals(JSON.parseArray("[[1,'O\\'Brien'],[3,'c'],[4,'c:\\\\tmp']]"), rows(db, "SELECT id, name FROM edits ORDER BY id"));
        // With NO_BACKSLASH_ESCAPES the server reads backslashes literally. Running the same edits
        // on data source 3 checks that the generated literals work in both modes.
        JSONObject conf = form(PASSWORD).getJSONObject("general").fluentPut("urlParams", "sessionVariables=sql_mode='NO_BACKSLASH_ESCAPES'");
        ok(request("connect", 3, "type", "Mysql", "name", "plain", "conf", conf));
        request.put("tableId", "table#3#" + db + ".edits");
        // oldUpdateRows still names 'a', which row 1 no longer holds, yet the update below lands,
        // so the name is not part of the match on this keyed table.
        request.remove("deleteRows");
        request.put("insertRows", JSON.parseArray("[[5,'d:\\\\x',5.5]]"));
        request.put("updateRows", JSON.parseArray("[[1,'D\\'Arcy',1.5]]"));
        runAll(3, db, invoke(3, "tableView", "generateDataUpdateSqls", request.toJSONString()));
        ok(request("close", 3));
        assertEquals(JSON.parseArray("[[1,'D\\'Arcy'],[3,'c'],[4,'c:\\\\tmp'],[5,'d:\\\\x']]"), rows(db, "SELECT id, name FROM edits ORDER BY id"));

        // nokey has no key and NULLs in b, so both the delete and the update must find their rows
        // by a NULL value.
        run(1, db, "CREATE TABLE nokey(a INT, b VARCHAR(10)); INSERT INTO nokey VALUES(1, NULL), (2, NULL)");
        request.put("tableId", "table#1#" + db + ".nokey");
        // The columns come from the select's own result metadata, just as for the edits table.
        request.put("columns", run(1, db, "SELECT a, b FROM nokey").getJSONObject(0).getJSONArray("columns"));
        request.put("deleteRows", JSON.parseArray("[[1,null]]"));
        request.remove("insertRows");
        request.put("updateRows", JSON.parseArray("[[2,'x']]"));
        request.put("oldUpdateRows", JSON.parseArray("[[2,null]]"));
        runAll(1, db, invoke(1, "tableView", "generateDataUpdateSqls", request.toJSONString()));
        assertEquals(JSON.parseArray("[[2,'x']]"), rows(db, "SELECT a, b FROM nokey"));
    }

    @Test
    void databaseDetailListsAndDeletesTablesViewsAndEvents() {
        String db = database("dbdetail", true);
        run(1, db, "CREATE TABLE t(id INT); CREATE VIEW v AS SELECT id FROM t;"
                + " CREATE EVENT e ON SCHEDULE EVERY 1 DAY DO DELETE FROM t WHERE 1 = 0");
        JSONObject detail = invoke(1, "databaseDetail", "getDatabaseDetail", "{id:'database#1#" + db + "'}");
        assertEquals(db, detail.getJSONObject("database").getString("name"));
        assertTrue(names(detail.get("tables")).contains("t"));
        assertEquals(List.of("v"), names(detail.get("views")));
        assertEquals(List.of("e"), names(detail.get("events")));
        // Each kind is deleted through its own generateDeleteSql call, in the order events, views,
        // tables.
        for (String[] item : new String[][] {{"events", "e"}, {"views", "v"}, {"tables", "t"}}) {
            runAll(1, "", invoke(1, "databaseDetail", "generateDeleteSql", "{databaseId:'database#1#" + db + "',deleteData:{type:'"
                    + item[0] + "',items:['" + item[1] + "']}}"));
        }
        // information_schema.TABLES lists views too, so the first count of zero covers both tables
        // and views.
        assertEquals(JSON.parseArray("[[0,0]]"), rows(db, "SELECT (SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE()),"
                + " (SELECT COUNT(*) FROM information_schema.EVENTS WHERE EVENT_SCHEMA = DATABASE())"));
    }

    @Test
    void exportedDdlRecreatesTablesAndViews() {
        String db = database("export", true);
        run(1, db, "CREATE TABLE t(id INT PRIMARY KEY, name VARCHAR(20)); CREATE VIEW v AS SELECT name FROM t");
        // Table DDL is asked for t by name, while containsAllTables asks for the DDL of every
        // view.
        JSONObject tables = invoke(1, "databaseDetail", "generateTableDDLSql", "{databaseId:'database#1#" + db + "',names:['t']}");
        JSONObject views = invoke(1, "databaseDetail", "generateViewDDLSql", "{databaseId:'database#1#" + db + "',containsAllTables:true}");
        run(1, db, "DROP VIEW v; DROP TABLE t");
        // The tables are recreated before the views because v selects from t.
        runAll(1, "", tables);
        runAll(1, "", views);
        run(1, db, "INSERT INTO t VALUES(1, 'a')");
        assertEquals(JSON.parseArray("[['a']]"), rows(db, "SELECT name FROM v"));
    }

    @Test
    void datasourceDetailListsAndDeletesDatabases() {
        String db = database("dsdetail", true);
        // The same listDatabases request is reused before and after the delete.
        String list = request("invoke", 1, "template", "datasourceDetail", "method", "listDatabases", "param", Map.of());
        assertTrue(names(ok(list)).contains(db));
        JSONObject generated = invoke(1, "datasourceDetail", "deleteDatabases", "{names:['" + db + "']}");
        assertEquals(1, generated.getJSONArray("sqlResults").size());
        runAll(1, "", generated);
        assertFalse(names(ok(list)).contains(db));
    }

    @Test
    void databaseEditCreatesAndEditsADatabase() {
        // The database is not made here, because createDatabase is the job under test.
        String db = database("edit-x", false);
        assertFalse(invoke(1, "databaseEdit", "getDatabaseOptions", "{}").getJSONArray("optionsDef").isEmpty());
        // %s takes the collation: the database is created with utf8mb4_general_ci, then edited to
        // utf8mb4_unicode_ci.
        String options = "[{name:'defaultCharacterSetName',value:'utf8mb4'},{name:'defaultCollationName',value:'%s'}]";
        assertEquals(true, ok(request("invoke", 1, "template", "databaseEdit", "method", "createDatabase",
                "param", JSON.parseObject("{database:{name:'" + db + "',options:" + String.format(options, "utf8mb4_general_ci") + "}}"))));
        assertTrue(names(ok(request("catalog", 1))).contains(db));
        String definition = "{nodeId:'database#1#" + db + "'}";
        assertEquals(db, invoke(1, "databaseEdit", "getDatabaseDefinition", definition).getString("name"));
        assertEquals(true, ok(request("invoke", 1, "template", "databaseEdit", "method", "editDatabase", "param",
                JSON.parseObject("{nodeId:'database#1#" + db + "',database:{name:'" + db + "',options:" + String.format(options, "utf8mb4_unicode_ci") + "}}"))));
        assertTrue(invoke(1, "databaseEdit", "getDatabaseDefinition", definition).getJSONArray("options").toJSONString().contains("utf8mb4_unicode_ci"));
        assertEquals(JSON.parseArray("[['utf8mb4_unicode_ci']]"), rows(db, "SELECT DEFAULT_COLLATION_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = DATABASE()"));
    }

    @Test
    void treeDeleteActionsDropTheTableAndTheDatabase() {
        String db = database("tree", true);
        run(1, db, "CREATE TABLE t(id INT)");
        // The top-level catalog lists the databases, and JSON.toJSON makes the nodes castable to
        // JSONObject.
        JSONObject database = ((JSONArray) JSON.toJSON(ok(request("catalog", 1)))).stream().map(JSONObject.class::cast)
                .filter(n -> db.equals(n.getString("name"))).findFirst().orElseThrow();
        // The first group is tables, and its first child is t.
        JSONObject table = ((JSONArray) ok(request("catalog", 1, "node", database))).getJSONObject(0).getJSONArray("children").getJSONObject(0);
        JSONObject deleteTable = (JSONObject) JSON.toJSON(ok(request("event", 1, "event", "delete", "node", table)));
        runAll(1, "", deleteTable.getJSONObject("data").getJSONObject("sqlContent"));
        // After the drop, the tables group has no children.
        assertEquals(List.of(), names(((JSONArray) ok(request("catalog", 1, "node", database))).getJSONObject(0).get("children")));
        JSONObject deleteDatabase = (JSONObject) JSON.toJSON(ok(request("event", 1, "event", "delete", "node", database)));
        runAll(1, "", deleteDatabase.getJSONObject("data").getJSONObject("sqlContent"));
        assertFalse(names(ok(request("catalog", 1))).contains(db));
    }

    @Test
    void languageAnswersTheDatabaseWithItsTablesAndColumns() {
        String db = database("language", true);
        run(1, db, "CREATE TABLE item(id INT, name VARCHAR(9))");
        JSONObject completion = ((JSONObject) ok(request("language", 1, "schemas", List.of(db)))).getJSONObject("schemaAutoCompletion");
        assertEquals(db, completion.getString("defaultSchema"));
        JSONObject item = completion.getJSONObject("schemas").getJSONArray(db).getJSONObject(0);
        assertEquals("item", item.getString("name"));
        assertEquals(List.of("id", "name"), names(item.getJSONArray("columns")));
    }

    @Test
    void formatWritesKeywordsUpperCaseAndKeepsComments() {
        String sql = ((JSONObject) ok(request("format", 1, "sql", "/* c */ select a,b from t1 where a=1; -- x\nselect 2"))).getString("sql");
        // Keywords are upper case, each select item sits indented on its own line, and the leading
        // block comment is kept.
        assertTrue(sql.startsWith("/* c */\nSELECT\n    a,\n    b\nFROM\n    t1\nWHERE\n    a = 1;"), sql);
        // Split with -1 keeps trailing empty parts, so the part count minus one is how often -- x
        // appears, and it must appear exactly once.
        assertEquals(1, sql.split("-- x", -1).length - 1, sql);
    }
}
