/*
 * Tests Main.handle, which takes one JSON request string and answers a JSON envelope with ok, data
 * and error fields. One Main, shared by the class, is connected as datasource 1 to an in-memory H2
 * database named main. The static ok(Main, String) helper is also used by the other test classes
 * to send requests and unwrap answers. The tests cover the plugin list, connection forms, catalog
 * browsing, paged execution with fetch, and the error answer for an unknown datasource.
 */
package com.mellanix.baize.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start's own request handling on an in-memory H2 database.
 */
class MainTest {
    /**
     * Set in start and closed in stop, shared by every test.
     */
    static Main main;

    @BeforeAll
    static void start() {
        main = new Main("../plugins");
        ok("{op:'connect',type:'H2',datasourceId:1,name:'h2',conf:{url:'jdbc:h2:mem:main;DB_CLOSE_DELAY=-1',user:'sa'}}");
    }

    @AfterAll
    static void stop() {
        main.close();
    }

    static Object ok(String request) {
        return ok(main, request);
    }

    /** Sends one request line to the given start and answers its data, failing on an error answer. */
    static Object ok(Main main, String request) {
        // data can be any JSON type, so each caller casts it to what it expects; the whole answer
        // is the failure message, so an error shows its text.
        JSONObject answer = JSON.parseObject(main.handle(request));
        assertTrue(answer.getBooleanValue("ok"), answer.toJSONString());
        return answer.get("data");
    }

    @Test
    void pluginsListH2WithItsPromptDoc() {
        // language picks the language of the prompt doc; the H2 entry is found by sourceType.name.
        JSONArray plugins = (JSONArray) ok("{op:'plugins',language:'EN_US'}");
        JSONObject h2 = plugins.stream().map(JSONObject.class::cast)
                .filter(p -> "H2".equals(p.getJSONObject("sourceType").getString("name"))).findFirst().orElseThrow();
        assertEquals("sql", h2.getJSONObject("sourceType").getJSONObject("queryLanguage").getString("name"));
        assertEquals("id = 1 and name = 'abc'", h2.getJSONObject("promptDoc").getString("table.query.example"));
    }

    @Test
    void formIsTheTemplateOrTheConfWrittenIntoIt() {
        // Without conf the form is the empty template; with conf the values are written into its
        // fields, the url being the first child of the first tab.
        JSONObject template = (JSONObject) ok("{op:'form',type:'H2'}");
        assertEquals("general", template.getJSONArray("tabs").getJSONObject(0).getString("name"));
        JSONObject filled = (JSONObject) ok("{op:'form',type:'H2',conf:{url:'jdbc:h2:mem:x',user:'sa'}}");
        JSONObject url = filled.getJSONArray("tabs").getJSONObject(0).getJSONArray("children").getJSONObject(0);
        assertEquals("jdbc:h2:mem:x", url.getString("value"));
        // test takes its values grouped by tab name, under general, not as a flat conf.
        assertEquals(true, ok("{op:'test',type:'H2',form:{general:{url:'jdbc:h2:mem:x',user:'sa'}}}"));
    }

    @Test
    void connectThenBrowseTheCatalog() {
        // IF NOT EXISTS keeps the statement repeatable, because the database outlives its
        // connections.
        ok("{op:'execute',datasourceId:1,sql:'CREATE SCHEMA IF NOT EXISTS SHOP; CREATE TABLE IF NOT EXISTS SHOP.ITEM(ID INT)'}");
        // A second datasource on the same database; its connect answer already holds the root
        // catalog nodes, so SHOP is visible there.
        JSONObject connected = (JSONObject) ok("{op:'connect',type:'H2',datasourceId:2,name:'again',conf:{url:'jdbc:h2:mem:main;DB_CLOSE_DELAY=-1',user:'sa'}}");
        assertEquals("SUCCESS", connected.getString("state"));
        JSONObject shop = connected.getJSONArray("catalogNodes").stream().map(JSONObject.class::cast)
                .filter(n -> "SHOP".equals(n.getString("name"))).findFirst().orElseThrow();
        JSONObject root = ((JSONArray) ok("{op:'catalog',datasourceId:2}")).stream().map(JSONObject.class::cast)
                .filter(n -> "SHOP".equals(n.getString("name"))).findFirst().orElseThrow();
        // The node id from connect and the one from a later catalog request must match, so nodes
        // can be passed back.
        assertEquals(shop.getString("id"), root.getString("id"));
        // Passing a node answers its children, here groups with tables first.
        JSONArray groups = (JSONArray) ok("{op:'catalog',datasourceId:2,node:" + shop + "}");
        JSONObject tables = groups.getJSONObject(0);
        assertEquals("tables", tables.getString("name"));
        assertEquals("ITEM", tables.getJSONArray("children").getJSONObject(0).getString("name"));
        JSONObject query = (JSONObject) ok("{op:'event',datasourceId:2,event:'createQuery',node:" + tables + "}");
        // The schemas value in the config is itself a JSON string, not an array.
        assertEquals("[\"SHOP\"]", query.getJSONObject("data").getJSONObject("config").getString("schemas"));
        // Only datasource 2 is closed; datasource 1 stays open for the other tests.
        ok("{op:'close',datasourceId:2}");
    }

    @Test
    void executeAnswersTheFirstPageAndFetchTheRest() {
        // 1500 rows: the first answer holds the first 1000 and sets hasNext, and fetch with its
        // dataId answers the other 500, ending at 1500.
        JSONArray results = (JSONArray) ok("{op:'execute',datasourceId:1,schemas:['PUBLIC'],sql:'SELECT X FROM SYSTEM_RANGE(1, 1500);'}");
        JSONObject first = results.getJSONObject(0);
        assertEquals(1000, first.getJSONArray("data").size());
        assertTrue(first.getBooleanValue("hasNext"));
        JSONObject second = (JSONObject) ok("{op:'fetch',datasourceId:1,dataId:'" + first.getString("dataId") + "'}");
        assertEquals(500, second.getJSONArray("data").size());
        assertEquals(1500, second.getJSONArray("data").getJSONArray(499).getIntValue(0));
        assertFalse(second.getBooleanValue("hasNext"));
        // The two statements are split at the semicolon even with a comment before it, giving two
        // results.
        assertEquals(2, ((JSONArray) ok("{op:'execute',datasourceId:1,sql:'SELECT 2 /* note */; SELECT 3'}")).size());
        // Comment markers and # inside a string literal do not start comments, so the literal
        // comes back whole.
        assertEquals("[[\"/* a */ http://b#c--d\"]]", ((JSONArray) ok("{op:'execute',datasourceId:1,sql:'SELECT \\'/* a */ http://b#c--d\\''}")).getJSONObject(0).getJSONArray("data").toJSONString());
    }

    @Test
    void unknownDatasourceAnswersAnErrorAndTheNextRequestStillRuns() {
        // Sent straight to handle because an error answer is expected here and ok would fail on
        // it.
        JSONObject answer = JSON.parseObject(main.handle("{op:'catalog',datasourceId:99}"));
        assertFalse(answer.getBooleanValue("ok"));
        assertEquals("unknown datasourceId: 99", answer.getString("error"));
        // Main keeps serving after answering an error.
        ok("{op:'plugins'}");
    }
}
