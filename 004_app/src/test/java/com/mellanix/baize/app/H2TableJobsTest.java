/*
 * Drives Main with JSON request strings against an H2 database kept in memory, covering the
 * tableDetail, tableEdit and tableView templates and the queryTable request. All tests share one
 * Main, built in start and connected as datasource 5. The database outlives single connections, so
 * whatever one test creates stays for the rest, and each test therefore makes tables under its own
 * names. The helpers build on each other: invoke calls a template method, run executes SQL in one
 * schema and requires every statement to succeed, and rows and table read back through them.
 * Schemas S1 and S2 both hold an ITEM table so the tests can check that a lookup answers the
 * schema it named.
 */
package com.mellanix.baize.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Table detail, table designer, row edits and table data through the start, on an H2 database
 * with two schemas that hold tables of the same name.
 */
class H2TableJobsTest {
    /**
     * Set in start and closed in stop; every test sends its requests through it.
     */
    static Main main;

    @BeforeAll
    static void start() {
        main = new Main("../plugins");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database open after its last connection closes, so
        // the schemas made here stay for every test; datasourceId 5 is the id all later requests
        // name.
        ok("{op:'connect',type:'H2',datasourceId:5,name:'h2',conf:{url:'jdbc:h2:mem:tablejobs;DB_CLOSE_DELAY=-1',user:'sa'}}");
        // Both schemas must exist before the loop creates tables in them.
        run("PUBLIC", "CREATE SCHEMA S1; CREATE SCHEMA S2");
        for (String schema : List.of("S1", "S2")) {
            // The index name ends in the schema, so an answer shows which schema's index it came
            // from, for example ITEM_NAME_S1 for S1.
            run(schema, "CREATE TABLE ITEM(ID INT PRIMARY KEY, NAME VARCHAR(20));"
                    + " CREATE INDEX ITEM_NAME_" + schema + " ON ITEM(NAME)");
        }
    }

    @AfterAll
    static void stop() {
        main.close();
    }

    static Object ok(String request) {
        return MainTest.ok(main, request);
    }

    static JSONObject invoke(String template, String method, Object param) {
        // The param is written as JSON into the request, and the answer's data is cast to
        // JSONObject, so a method answering anything but an object fails here.
        return (JSONObject) ok("{op:'invoke',datasourceId:5,template:'" + template + "',method:'" + method
                + "',param:" + JSON.toJSONString(param) + "}");
    }

    /** Runs the statements in the schema, each of which must succeed, and answers their results. */
    static JSONArray run(String schema, String sql, Object params) {
        // The request is built as an object and not by joining strings, so SQL holding quotes and
        // the params array go in as proper JSON values.
        JSONObject req = JSON.parseObject("{op:'execute',datasourceId:5}");
        req.put("schemas", List.of(schema));
        req.put("sql", sql);
        req.put("params", params);
        JSONArray results = (JSONArray) ok(req.toJSONString());
        // Each result must report SUCCESS; the result itself is the failure message, so a failed
        // statement shows its own error text.
        results.forEach(r -> assertEquals("SUCCESS", ((JSONObject) r).getString("state"), r.toString()));
        return results;
    }

    static JSONArray run(String schema, String sql) {
        return run(schema, sql, null);
    }

    static JSONArray rows(String schema, String select) {
        // Only the first result's data is read, so the SELECT must be the first statement.
        return run(schema, select).getJSONObject(0).getJSONArray("data");
    }

    static JSONObject table(String schema, String name) {
        // The node id is table#, the datasource id 5, #, then schema.name, which is how the S1
        // table is picked rather than the S2 one of the same name.
        return invoke("tableDetail", "getTable", JSON.parseObject("{tableNodeId:'table#5#" + schema + "." + name + "'}"));
    }

    /**
     * A set, so order and duplicates in the answer are ignored.
     */
    static Set<String> names(JSONArray items) {
        return items.stream().map(i -> ((JSONObject) i).getString("name")).collect(Collectors.toSet());
    }

    @Test
    void tableDetailAnswersColumnsKeyIndexesAndDdlWhenBothSchemasHaveTheTable() {
        JSONObject item = table("S1", "ITEM");
        assertEquals(List.of("ID", "NAME"), item.getJSONArray("columns").stream()
                .map(c -> ((JSONObject) c).getString("name")).collect(Collectors.toList()));
        // isPrimaryKey is an object, and its value flag is what gets checked.
        assertEquals(true, item.getJSONArray("columns").getJSONObject(0).getJSONObject("isPrimaryKey").getBoolean("value"));
        JSONObject index = item.getJSONArray("indexes").getJSONObject(0);
        // Exactly one index, the one in S1; an answer that also held ITEM_NAME_S2 from the other
        // schema would fail here.
        assertEquals(1, item.getJSONArray("indexes").size());
        assertEquals("ITEM_NAME_S1", index.getString("name"));
        assertEquals(Set.of("NAME"), names(index.getJSONArray("fields")));
        // Running the answered createSql proves it is valid DDL; only the quoted token "ITEM" is
        // renamed, so the copy does not clash with the existing table.
        run("S1", item.getString("createSql").replace("\"ITEM\"", "\"ITEM_COPY\""));
    }

    @Test
    void designerDdlCreatesAndAltersTheTableOnH2() {
        // Only the presence of columnDef in the editor's definition is checked.
        assertEquals(true, invoke("tableEdit", "rdsDefinition", new JSONObject()).containsKey("columnDef"));
        JSONObject definition = JSON.parseObject("{name:'DESIGNED',schemas:['S2'],type:'table',columns:["
                + "{name:'ID',type:'INTEGER',notNull:true,isKey:{value:true,sort:1}},"
                + "{name:'NAME',type:'CHARACTER VARYING',length:30,notNull:true},{name:'QTY',type:'INTEGER'}],"
                + "indexes:[{name:'DESIGNED_NAME',indexType:'UNIQUE',fields:[{name:'NAME'}]}]}");
        // The generated CREATE runs in S2, the schema named in the definition.
        run("S2", invoke("tableEdit", "createTableDDL", new JSONObject(Map.of("tableDefinition", definition))).getString("sql"));
        // A row is put in before the alter, so the later AMOUNT value of 5 shows that the rename
        // kept the column's data.
        run("S2", "INSERT INTO DESIGNED VALUES(1, 'n', 5)");

        // The old definition is read back from the database rather than taken from the
        // hand-written one, so the diff starts from what the template reports.
        JSONObject old = invoke("tableEdit", "tableDefinition", JSON.parseObject("{tableNodeId:'table#5#S2.DESIGNED'}"));
        // A JSON round trip makes a deep copy, so the edits below leave old untouched.
        JSONObject edited = JSON.parseObject(old.toJSONString());
        edited.getJSONArray("columns").getJSONObject(1).put("notNull", false);
        // Column 2 is QTY; it can become NOT NULL because its one row holds 5.
        edited.getJSONArray("columns").getJSONObject(2).put("notNull", true);
        edited.getJSONArray("columns").getJSONObject(2).put("name", "AMOUNT");
        // CODE joins the key as its second part and needs a default, because the existing row must
        // get a value for a NOT NULL column.
        edited.getJSONArray("columns").add(JSON.parseObject("{name:'CODE',type:'INTEGER',notNull:true,defaultValue:'0',isKey:{value:true,sort:2}}"));
        edited.getJSONArray("indexes").add(JSON.parseObject("{name:'DESIGNED_CODE',indexType:'NORMAL',fields:[{name:'CODE'}]}"));
        JSONObject param = new JSONObject();
        param.put("tableDefinition", edited);
        param.put("oldTableDefinition", old);
        // alterTableDDL gets the new and the old definition and answers the SQL for their
        // difference.
        run("S2", invoke("tableEdit", "alterTableDDL", param).getString("sql"));

        JSONObject table = table("S2", "DESIGNED");
        JSONArray columns = table.getJSONArray("columns");
        assertEquals(List.of("ID", "NAME", "AMOUNT", "CODE"), columns.stream().map(c -> ((JSONObject) c).getString("name")).collect(Collectors.toList()));
        assertEquals(true, columns.getJSONObject(2).getBoolean("notNull"));
        assertEquals(false, columns.getJSONObject(1).getBoolean("notNull"));
        assertEquals(JSON.parseArray("[[5]]"), rows("S2", "SELECT AMOUNT FROM DESIGNED"));
        // Any column with an isPrimaryKey entry counts as a key, so the key must now be ID and
        // CODE.
        assertEquals(Set.of("ID", "CODE"), columns.stream().map(JSONObject.class::cast)
                .filter(c -> c.get("isPrimaryKey") != null).map(c -> c.getString("name")).collect(Collectors.toSet()));
        assertEquals(Set.of("DESIGNED_NAME", "DESIGNED_CODE"), names(table.getJSONArray("indexes")));

        // an old definition that sends no indexes, and a key that only becomes auto-increment
        run("S2", "CREATE TABLE PLAIN(ID INT NOT NULL, N INT)");
        // The first %s fills ID's options and the second adds text after the columns, so the old
        // form sends no indexes key at all.
        String plain = "{name:'PLAIN',schemas:['S2'],type:'table',columns:[{name:'ID',type:'INTEGER',notNull:true,options:{%s}},{name:'N',type:'INTEGER'}]%s}";
        param.put("oldTableDefinition", JSON.parseObject(String.format(plain, "", "")));
        param.put("tableDefinition", JSON.parseObject(String.format(plain, "autoIncrement:true", ",indexes:[{name:'PLAIN_N',fields:[{name:'N'}]}]")));
        // The INSERT runs after the generated statements in the same request and leaves ID out, so
        // it succeeds only if ID now generates its own values.
        run("S2", invoke("tableEdit", "alterTableDDL", param).getString("sql") + " INSERT INTO PLAIN(N) VALUES(7)");
        assertEquals(Set.of("PLAIN_N"), names(table("S2", "PLAIN").getJSONArray("indexes")));
    }

    @Test
    void generatedRowStatementsChangeExactlyThoseRows() {
        // NAME comes before ID, so the row arrays below follow the column order and not the key.
        run("S1", "CREATE TABLE EDITS(NAME VARCHAR(10), ID INT PRIMARY KEY); INSERT INTO EDITS VALUES('a', 1), ('b', 2), ('c', 3)");
        // Rows are arrays in columns order, and updateRows pairs with oldUpdateRows by position:
        // ('a',1) becomes (null,1).
        JSONObject sqls = invoke("tableView", "generateDataUpdateSqls", JSON.parseObject("{tableId:'table#5#S1.EDITS',"
                + "columns:[{name:'NAME'},{name:'ID'}],deleteRows:[['b',2]],insertRows:[['d',4]],"
                + "updateRows:[[null,1]],oldUpdateRows:[['a',1]]}"));
        for (Object sql : sqls.getJSONArray("sqlResults")) {
            JSONObject result = run("S1", ((JSONObject) sql).getString("sql"), ((JSONObject) sql).get("params")).getJSONObject(0);
            // Each generated statement runs with its own params and must touch exactly one row.
            assertEquals(1, result.getIntValue("affectedRows"));
        }
        // Row 2 is gone, row 1's NAME is null, row 4 is new and row 3 is unchanged.
        assertEquals(JSON.parseArray("[[1,null],[3,'c'],[4,'d']]"), rows("S1", "SELECT ID, NAME FROM EDITS ORDER BY ID"));
    }

    @Test
    void queryTableAnswersTheOrderedPageAndTheCount() {
        run("S2", "CREATE TABLE NUMS(ID INT PRIMARY KEY); INSERT INTO NUMS SELECT X FROM SYSTEM_RANGE(1, 25)");
        // ID > 5 leaves 6 to 25, that is 20 rows; in descending order page 1 is 25 to 21 and page
        // 2 is 20 to 16. The string leaves the query object open so each request can add its own
        // tail.
        String query = "{tableName:'NUMS',condition:'ID > 5',orders:[{fieldName:'ID',direction:'DESC'}],page:{pageNum:2,pageSize:5}";
        JSONArray page = (JSONArray) ok("{op:'queryTable',datasourceId:5,schemas:['S2'],query:" + query + "}}");
        assertEquals(JSON.parseArray("[[20],[19],[18],[17],[16]]"), page.getJSONObject(0).getJSONArray("data"));
        // isCount answers the count of rows matching the condition, 20, with the page ignored.
        JSONArray count = (JSONArray) ok("{op:'queryTable',datasourceId:5,schemas:['S2'],query:" + query + ",isCount:true}}");
        assertEquals(JSON.parseArray("[[20]]"), count.getJSONObject(0).getJSONArray("data"));
    }
}
