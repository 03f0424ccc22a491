/*
 * Exercises the JSON front end end to end against an in-memory H2 database. One Main is created
 * and connected as datasourceId 1 before all tests and closed after them. Each test makes its own
 * schema through execute, then drives invoke, event, catalog, language and format requests and
 * checks the answers. runAll sends generated SQL back through execute. ok delegates to
 * MainTest.ok, while error asserts a failure answer and returns its message.
 */
package com.mellanix.baize.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The H2 detail pages, tree actions, DDL export, autocomplete, format and query results through
 * the start, each on its own schema of one in-memory database.
 */
class H2DetailJobsTest {
    static Main main;

    @BeforeAll
    static void start() {
        // Plugins are looked up one directory up from the test's working directory; Main adds the
        // H2 plugin regardless.
        main = new Main("../plugins");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so a schema
        // made by one request stays visible to the next.
        ok("{op:'connect',type:'H2',datasourceId:1,name:'h2',conf:{url:'jdbc:h2:mem:h2detail;DB_CLOSE_DELAY=-1',user:'sa'}}");
    }

    @AfterAll
    static void stop() {
        main.close();
    }

    static Object ok(String request) {
        return MainTest.ok(main, request);
    }

    static String error(String request) {
        JSONObject answer = JSON.parseObject(main.handle(request));
        assertFalse(answer.getBooleanValue("ok"), answer.toJSONString());
        return answer.getString("error");
    }

    static JSONObject invoke(String template, String method, String param) {
        return (JSONObject) JSON.toJSON(ok("{op:'invoke',datasourceId:1,template:'" + template + "',method:'" + method + "',param:" + param + "}"));
    }

    /** Runs every statement of a generated result through execute in its session, each succeeding. */
    static void runAll(JSONObject generated) {
        // A generated result without a session runs with no schemas, under the session key 1:[].
        JSONArray schemas = generated.getJSONObject("session") == null ? new JSONArray()
                : generated.getJSONObject("session").getJSONArray("schemas");
        for (Object sqlResult : generated.getJSONArray("sqlResults")) {
            JSONObject request = new JSONObject();
            request.put("op", "execute");
            request.put("datasourceId", 1);
            request.put("schemas", schemas);
            request.put("sql", ((JSONObject) sqlResult).getString("sql"));
            JSONArray results = (JSONArray) ok(request.toJSONString());
            // Every statement must answer state SUCCESS; the result's own text is the failure
            // message.
            results.forEach(r -> assertEquals("SUCCESS", ((JSONObject) r).getString("state"), r.toString()));
        }
    }

    static List<String> names(Object list) {
        // Collects the name field of each element, in order; the input must be a JSONArray of
        // objects.
        return ((JSONArray) list).stream().map(o -> ((JSONObject) o).getString("name")).collect(Collectors.toList());
    }

    @Test
    void datasourceDetailListsAndDeletesSchemas() {
        ok("{op:'execute',datasourceId:1,sql:'CREATE SCHEMA DROPME'}");
        assertEquals(List.of("deleteDatabase", "createDatabase"), ok("{op:'invoke',datasourceId:1,template:'datasourceDetail',method:'operations',param:{}}"));
        assertTrue(names(ok("{op:'invoke',datasourceId:1,template:'datasourceDetail',method:'listDatabases',param:{}}")).contains("DROPME"));
        // deleteDatabases only generates SQL; the schema is gone only after runAll executes it,
        // which the final check shows.
        JSONObject generated = invoke("datasourceDetail", "deleteDatabases", "{names:['DROPME']}");
        assertEquals(1, generated.getJSONArray("sqlResults").size());
        runAll(generated);
        assertFalse(names(ok("{op:'invoke',datasourceId:1,template:'datasourceDetail',method:'listDatabases',param:{}}")).contains("DROPME"));
    }

    @Test
    void databaseDetailHasTablesAndViews() {
        ok("{op:'execute',datasourceId:1,sql:'CREATE SCHEMA DETAIL; CREATE TABLE DETAIL.T(ID INT); CREATE VIEW DETAIL.V AS SELECT ID FROM DETAIL.T'}");
        // Database node ids here are written as database#, the datasourceId, #, then the schema
        // name.
        JSONObject detail = invoke("databaseDetail", "getDatabaseDetail", "{id:'database#1#DETAIL'}");
        assertEquals("DETAIL", detail.getJSONObject("database").getString("name"));
        assertEquals(List.of("T"), names(detail.get("tables")));
        assertEquals(List.of("V"), names(detail.get("views")));
    }

    @Test
    void exportedDdlRecreatesTablesAndViews() {
        ok("{op:'execute',datasourceId:1,sql:'CREATE SCHEMA DDL; CREATE TABLE DDL.T(ID INT PRIMARY KEY, NAME VARCHAR(20)); CREATE VIEW DDL.V AS SELECT NAME FROM DDL.T'}");
        JSONObject tables = invoke("databaseDetail", "generateTableDDLSql", "{databaseId:'database#1#DDL',names:['T']}");
        JSONObject views = invoke("databaseDetail", "generateViewDDLSql", "{databaseId:'database#1#DDL',containsAllTables:true}");
        // The view is dropped before its table; tables are then replayed before views, so each
        // view's table exists when the view is recreated.
        ok("{op:'execute',datasourceId:1,sql:'DROP VIEW DDL.V; DROP TABLE DDL.T'}");
        runAll(tables);
        runAll(views);
        ok("{op:'execute',datasourceId:1,sql:\"INSERT INTO DDL.T VALUES(1, 'a')\"}");
        // Reading the inserted row through the recreated view shows it is bound to the recreated
        // table.
        JSONArray rows = ((JSONArray) ok("{op:'execute',datasourceId:1,sql:'SELECT NAME FROM DDL.V'}")).getJSONObject(0).getJSONArray("data");
        assertEquals("[[\"a\"]]", rows.toJSONString());
    }

    @Test
    void databaseEditCreatesASchemaShownInTheCatalog() {
        // Only required to succeed; its answer is not inspected.
        invoke("databaseEdit", "getDatabaseOptions", "{nodeId:'database#1#PUBLIC'}");
        assertEquals("PUBLIC", invoke("databaseEdit", "getDatabaseDefinition", "{nodeId:'database#1#PUBLIC'}").getString("name"));
        assertEquals(true, ok("{op:'invoke',datasourceId:1,template:'databaseEdit',method:'createDatabase',param:{database:{name:'MADE'}}}"));
        assertEquals(true, ok("{op:'invoke',datasourceId:1,template:'databaseEdit',method:'editDatabase',param:{nodeId:'database#1#MADE',database:{name:'MADE'}}}"));
        // A catalog request without a node answers a list whose names include the new schema.
        assertTrue(names(ok("{op:'catalog',datasourceId:1}")).contains("MADE"));
    }

    @Test
    void treeActionsAnswerDescriptorsAndDeleteRuns() {
        ok("{op:'execute',datasourceId:1,sql:'CREATE SCHEMA TREE; CREATE TABLE TREE.T(ID INT)'}");
        String source = "{id:'datasource#1',name:'h2',type:'datasource'}";
        String database = "{id:'database#1#TREE',name:'TREE',type:'database',props:{database:'TREE'}}";
        String table = "{id:'table#1#TREE.T',name:'T',type:'table',props:{database:'TREE'}}";
        // Each row holds the event, the node, the expected actionName and the expected data type;
        // null means the data has no type.
        String[][] cases = {
                {"click", source, "openTab", "datasourceDetail"},
                {"click", database, "openTab", "databaseDetail"},
                {"click", table, "openTab", "tableDetail"},
                {"open", table, "openTab", "tableView"},
                {"openInNewTab", table, "openTab", "tableView"},
                {"edit", table, "openTab", "tableEdit"},
                {"edit", database, "openModal", "databaseEdit"},
                {"create", database, "openTab", "tableEdit"},
                {"createTable", database, "openTab", "tableEdit"},
                {"createDatabase", source, "openModal", "databaseEdit"},
                {"createQuery", database, "createQuery", null},
                {"delete", database, "openModal", "sqlBaseDeleteModal"},
        };
        for (String[] c : cases) {
            JSONObject answer = (JSONObject) ok("{op:'event',datasourceId:1,event:'" + c[0] + "',node:" + c[1] + "}");
            assertEquals(c[2], answer.getString("actionName"), c[0]);
            assertEquals(c[3], answer.getJSONObject("data").getString("type"), c[0]);
        }
        // Deleting a table answers SQL instead of running it; after runAll executes it, the
        // schema's catalog entry has no children.
        JSONObject delete = (JSONObject) ok("{op:'event',datasourceId:1,event:'delete',node:" + table + "}");
        runAll(delete.getJSONObject("data").getJSONObject("sqlContent"));
        assertEquals("[]", ((JSONArray) ok("{op:'catalog',datasourceId:1,node:" + database + "}")).getJSONObject(0).getString("children"));
    }

    @Test
    void languageAnswersSchemasWithTablesAndColumns() {
        ok("{op:'execute',datasourceId:1,sql:'CREATE SCHEMA LANG; CREATE TABLE LANG.ITEM(ID INT, NAME VARCHAR(9))'}");
        // Asking with schemas ['LANG'] makes LANG the default schema of the completion answer.
        JSONObject completion = ((JSONObject) ok("{op:'language',datasourceId:1,schemas:['LANG']}")).getJSONObject("schemaAutoCompletion");
        assertEquals("LANG", completion.getString("defaultSchema"));
        JSONObject item = completion.getJSONObject("schemas").getJSONArray("LANG").getJSONObject(0);
        assertEquals("ITEM", item.getString("name"));
        assertEquals(List.of("ID", "NAME"), names(item.getJSONArray("columns")));
    }

    @Test
    void formatKeepsEachCommentOnce() {
        // The Java text \\n becomes \n in the request, which JSON parsing turns into a real
        // newline.
        String sql = ((JSONObject) ok("{op:'format',datasourceId:1,sql:'/* head\\n  body\\n*/\\nselect a,b from t where x=1;\\n-- tail\\nselect 1'}")).getString("sql");
        // The comment's inner line is re-indented to four spaces, and keywords come back
        // upper-case.
        assertTrue(sql.startsWith("/* head\n    body\n*/\nSELECT"), sql);
        // Splitting with limit -1 counts occurrences: one body gives two pieces, so a repeated
        // comment would count 2.
        assertEquals(1, sql.split("body", -1).length - 1, sql);
        assertEquals(1, sql.split("-- tail", -1).length - 1, sql);
        assertTrue(sql.contains("WHERE\n    x = 1;"), sql);
    }

    @Test
    void queryResultsKeepAliases() {
        ok("{op:'execute',datasourceId:1,sql:'CREATE SCHEMA ALIAS; CREATE TABLE ALIAS.T(ID INT, NAME VARCHAR(9)); INSERT INTO ALIAS.T VALUES(7, \\'seven\\')'}");
        // The alias ID on NAME must stay apart from the real column ID: the columns are X then ID
        // in select order, and the row is 7 then seven.
        JSONObject result = ((JSONArray) ok("{op:'execute',datasourceId:1,sql:'SELECT ID AS X, NAME AS ID FROM ALIAS.T'}")).getJSONObject(0);
        assertEquals(List.of("X", "ID"), names(result.getJSONArray("columns")));
        assertEquals("[[7,\"seven\"]]", result.getJSONArray("data").toJSONString());
    }

    @Test
    void invokerAnswersErrors() {
        // The invoker's messages reach the answer unchanged through handle.
        assertEquals("component not found", error("{op:'invoke',datasourceId:1,template:'kvDatabaseDetail',method:'x',param:{}}"));
        assertTrue(error("{op:'invoke',datasourceId:1,template:'databaseDetail',method:'nosuch',param:{}}").contains("has no methods named nosuch"));
        // An empty columns array still answers 'columns is null'.
        assertEquals("columns is null", error("{op:'invoke',datasourceId:1,template:'tableView',method:'generateDataUpdateSqls',param:{tableId:'table#1#PUBLIC.T',columns:[]}}"));
        // a method without parameters is called; its answer, which cannot be written, is an error answer
        assertTrue(error("{op:'invoke',datasourceId:1,template:'datasourceDetail',method:'getConnectExecutor'}").contains("write javaBean error"));
    }
}
