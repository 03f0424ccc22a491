/*
 * Runs a line-oriented JSON server over the plugin core. main reads requests from standard input,
 * handle turns each request into one JSON answer line, and dispatch routes the op field to the
 * helpers. Connected executors are kept by datasourceId, sessions by data source and schema list,
 * and iterable query results by their id until their last page is fetched. A connect must come
 * before any op that looks up an executor. All state lives in plain hash maps used from the single
 * reading loop, and close releases results and executors when input ends.
 */
package com.mellanix.baize.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.mellanix.baize.common.util.Language;
import com.mellanix.baize.common.util.ObjectUtils;
import com.mellanix.baize.core.config4ui.ComponentUtils;
import com.mellanix.baize.core.config4ui.MainComponentContainer;
import com.mellanix.baize.core.entity.Connection;
import com.mellanix.baize.core.entity.ConnectorConf;
import com.mellanix.baize.core.entity.ConnectorConfDescriber;
import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.entity.ExecuteResult;
import com.mellanix.baize.core.entity.IterableTableExecuteResult;
import com.mellanix.baize.core.entity.TableDataQuery;
import com.mellanix.baize.core.config4ui.CatalogNode;
import com.mellanix.baize.core.interaction.ActionEvent;
import com.mellanix.baize.core.interaction.ActionEventName;
import com.mellanix.baize.core.interaction.ActionHandler;
import com.mellanix.baize.core.interaction.UITemplate;
import com.mellanix.baize.core.interaction.ui.ActionComponentInvoker;
import com.mellanix.baize.core.jdbc.JdbcConnection;
import com.mellanix.baize.core.jdbc.SqlResult;
import com.mellanix.baize.core.plugin.ConnectExecutor;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.core.plugin.DataSourcePlugin;
import com.mellanix.baize.core.plugin.PluginManagerWrapper;
import com.mellanix.baize.core.plugin.RDSConnectExecutor;
import com.mellanix.baize.core.plugin.h2.H2Plugin;
import com.mellanix.baize.core.sql.FormatOption;
import com.mellanix.baize.core.sql.Paragraph;
import com.mellanix.baize.core.sql.ParagraphUtils;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start: loads the data-source plugins and serves the core's jobs as JSON commands, one
 * request per line on standard input and one answer per line on standard output.
 */
public class Main {
    private static final Logger log = LoggerFactory.getLogger(Main.class);

    /**
     * Keyed by the source type name that requests pass as type; a later plugin with the same name
     * replaces an earlier one, so the built-in H2 plugin, added last, wins over a loaded plugin of
     * that name.
     */
    private final Map<String, DataSourcePlugin> plugins = new LinkedHashMap<>();
    /**
     * Live executors by datasourceId, filled by connect and emptied by the close op, forget and
     * close.
     */
    private final Map<Long, ConnectExecutor> executors = new HashMap<>();
    /**
     * Iterable results that still hold unread pages, keyed by result id; fetch removes each one
     * once its last page is served.
     */
    private final Map<String, IterableTableExecuteResult> results = new HashMap<>();
    /**
     * Sessions keyed as datasourceId:schemas, e.g. 1:[] or 1:[LANG]; forget drops those of one
     * data source by matching the id prefix.
     */
    private final Map<String, ConnectionSession> sessions = new HashMap<>();
    private final ActionComponentInvoker invoker = new ActionComponentInvoker();

    public Main(String pluginsDir) {
        PluginManagerWrapper pluginManager = new PluginManagerWrapper(pluginsDir);
        // The plugins are read only after the manager is started.
        pluginManager.start();
        List<DataSourcePlugin> found = new ArrayList<>(pluginManager.getDataSourcePlugins());
        found.add(new H2Plugin());
        for (DataSourcePlugin plugin : found) {
            plugins.put(plugin.sourceType().getName(), plugin);
        }
    }

    public static void main(String[] args) throws Exception {
        // Without an argument the plugins directory is plugins, relative to the working directory.
        Main main = new Main(args.length > 0 ? args[0] : "plugins");
        // Autoflush writes each answer out as soon as it is printed, so a client reading line by
        // line gets it at once; both streams use UTF-8.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // Blank lines get no answer at all, not even an error answer.
            if (!line.isBlank()) {
                out.println(main.handle(line));
            }
        }
        // Reached when standard input closes; it releases kept results and executors.
        main.close();
    }

    /**
     * Answers one request: {"ok":true,"data":...} or {"ok":false,"error":"..."}.
     */
    public String handle(String line) {
        // An ordered JSON object, so ok is written before data or error.
        JSONObject answer = new JSONObject(true);
        try {
            Object data = dispatch(JSON.parseObject(line));
            answer.put("ok", true);
            answer.put("data", data);
            // Written inside the try, so that an answer that cannot be written becomes an error answer.
            return JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect);
        } catch (Throwable e) {
            log.warn("request failed: {}", line, e);
            Throwable cause = e;
            // Walks down to the first cause that has a message, so a wrapper with a null message
            // reports its cause's text; if no cause has one, the error is the string null.
            while (cause.getMessage() == null && cause.getCause() != null) {
                cause = cause.getCause();
            }
            // Clearing drops the ok and data already set when the failure came from writing the
            // answer.
            answer.clear();
            answer.put("ok", false);
            answer.put("error", String.valueOf(cause.getMessage()));
        }
        return JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect);
    }

    private Object dispatch(JSONObject req) throws Exception {
        String op = req.getString("op");
        switch (op) {
            case "plugins":
                return listPlugins(req.getString("language"));
            case "form":
                return form(req);
            case "test":
                DataSourcePlugin plugin = plugin(req);
                ConnectorConf conf = readConf(plugin, req);
                // test builds a throwaway executor on an empty DataSource and does not keep it, so
                // it needs no prior connect.
                return plugin.getConnectExecutor(new DataSource(), conf).testConnection(conf);
            case "connect":
                return connect(req);
            case "catalog":
                return executor(req).getSchemaCatalog(req.getObject("node", CatalogNode.class));
            case "execute":
                // params is null when the request has none, which selects the plain execute path.
                return execute(req, req.getString("sql"), req.getJSONObject("params"));
            case "fetch":
                return fetch(req.getString("dataId"));
            case "queryTable":
                // The cast limits queryTable to RDSConnectExecutor; for any other executor the
                // ClassCastException comes back as an error answer. The generated SQL and its
                // params then go through execute like user text.
                SqlResult query = ((RDSConnectExecutor) executor(req)).getSqlHandler()
                        .queryTable(req.getObject("query", TableDataQuery.class));
                return execute(req, query.getSql(), query.getParams());
            case "event":
                return event(req);
            case "invoke":
                return invoker.invoke(executor(req).actionManager()
                        .getUIActionComponent(UITemplate.valueOf(req.getString("template"))),
                        req.getString("method"), req.getJSONObject("param"));
            case "language":
                return executor(req).getLanguageHandler().getLanguageConfig(session(req));
            case "format":
                FormatOption option = new FormatOption();
                // Without foldType, the FormatOption keeps its defaults.
                if (req.containsKey("foldType")) {
                    option.setFoldType(FormatOption.FoldType.valueOf(req.getString("foldType")));
                }
                return executor(req).getLanguageHandler().formatParagraph(session(req), req.getString("sql"), option);
            case "close":
                // The executor is closed first; forget then drops its map entry and its sessions.
                executor(req).close();
                forget(req.getLong("datasourceId"));
                return true;
            default:
                throw new IllegalArgumentException("unknown op: " + op);
        }
    }

    private List<Map<String, Object>> listPlugins(String language) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DataSourcePlugin plugin : plugins.values()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("sourceType", plugin.sourceType());
            if (plugin.getPromptDoc() != null) {
                // A language must match an enum constant name exactly; a missing language passes
                // null through.
                item.put("promptDoc", plugin.getPromptDoc().getPromptDoc(language == null ? null : Language.valueOf(language)));
            }
            list.add(item);
        }
        return list;
    }

    private MainComponentContainer form(JSONObject req) {
        ConnectorConfDescriber describer = plugin(req).getConnectorConfDescriber();
        // With a conf, the form comes back filled with its values; otherwise it is the empty
        // template.
        if (req.containsKey("conf")) {
            return describer.writeComponent(describer.readJson(req.getString("conf")));
        }
        return describer.getTemplateComponent();
    }

    /**
     * A filled form (values by tab, then by component name) goes through the describer's
     * readComponent, a conf through readJson.
     */
    private ConnectorConf readConf(DataSourcePlugin plugin, JSONObject req) {
        ConnectorConfDescriber describer = plugin.getConnectorConfDescriber();
        // form wins when a request sends both form and conf.
        if (req.containsKey("form")) {
            MainComponentContainer component = describer.getTemplateComponent();
            ComponentUtils.fillComponent(component, req.getJSONObject("form"));
            return describer.readComponent(component);
        }
        return describer.readJson(req.getString("conf"));
    }

    private Object connect(JSONObject req) throws Exception {
        DataSourcePlugin plugin = plugin(req);
        DataSource dataSource = new DataSource();
        dataSource.setId(req.getLong("datasourceId"));
        dataSource.setName(req.getString("name"));
        ConnectExecutor executor = plugin.getConnectExecutor(dataSource, readConf(plugin, req));
        // The new executor connects before the old one is closed, so a failed connect leaves the
        // existing executor of that id in place.
        Object result = executor.connect();
        ConnectExecutor old = executors.get(dataSource.getId());
        if (old != null) {
            old.close();
            // Forgetting also drops that source's sessions, which belong to the closed executor.
            forget(dataSource.getId());
        }
        executors.put(dataSource.getId(), executor);
        return result;
    }

    private void forget(Long datasourceId) {
        executors.remove(datasourceId);
        // The trailing colon keeps id 1 from matching the sessions of id 12.
        sessions.keySet().removeIf(key -> key.startsWith(datasourceId + ":"));
    }

    /**
     * Splits the text into statements and runs each in one session, with the params (keyed by
     * parameter index from 1) bound when given; a result with rows answers its first page and is
     * kept for fetch.
     */
    private List<Object> execute(JSONObject req, String sql, Map<String, Object> params) {
        ConnectExecutor executor = executor(req);
        ConnectionSession session = session(req);
        Connection connection;
        try {
            // A checked failure from the pool is rethrown unchecked with the same message, so
            // handle reports that text.
            connection = executor.getConnectionPool().getConnection(session);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        List<Object> answers = new ArrayList<>();
        // Only Sql paragraphs run; any other paragraph type is skipped and adds no entry, so there
        // can be fewer answers than pieces of text.
        for (Paragraph paragraph : ParagraphUtils.parseAndSplitContent(sql, ';')) {
            if (paragraph.getType() != Paragraph.ParagraphType.Sql) {
                continue;
            }
            ExecuteResult result = params == null ? connection.execute(session, paragraph.getContent())
                    : ((JdbcConnection) connection).execute(session, paragraph.getContent(), params);
            if (result instanceof IterableTableExecuteResult) {
                IterableTableExecuteResult iterable = (IterableTableExecuteResult) result;
                results.put(iterable.getId(), iterable);
                // The first page is fetched at once, so a result that fits in one page is closed
                // and dropped before execute returns.
                answers.add(fetch(iterable.getId()));
            } else {
                answers.add(result);
            }
        }
        return answers;
    }

    private Object fetch(String dataId) {
        IterableTableExecuteResult result = results.get(dataId);
        if (result == null) {
            throw new IllegalArgumentException("no result: " + dataId);
        }
        IterableTableExecuteResult.BatchedColumnBasedExecuteResult page = result.nextResult();
        // Once a page reports no next page, the result is removed and closed, so a later fetch of
        // that id answers "no result".
        if (!page.isHasNext()) {
            results.remove(dataId);
            ObjectUtils.close(result);
        }
        return page;
    }

    private Object event(JSONObject req) {
        ActionEvent<CatalogNode> event = new ActionEvent<>();
        event.setEvent(req.getString("event"));
        event.setData(req.getObject("node", CatalogNode.class));
        ActionHandler handler = executor(req).actionManager().getActionHandler();
        ActionEventName name = ActionEventName.getByName(event.getEvent());
        // An event name without an ActionEventName constant goes to the generic handle.
        if (name == null) {
            return handler.handle(event);
        }
        switch (name) {
            case click: return handler.handleClick(event);
            case open: return handler.handleOpen(event);
            case openInNewTab: return handler.handleOpenNewTab(event);
            case refresh: return handler.handleRefresh(event);
            case create: return handler.handleCreate(event);
            case edit: return handler.handleEdit(event);
            case delete: return handler.handleDelete(event);
            case close: return handler.handleClose(event);
            case rename: return handler.handleRename(event);
            case duplicate: return handler.handleDuplicate(event);
            case editConnection: return handler.handleEditConnection(event);
            // Any named event not listed above goes to handleCreateQuery.
            default: return handler.handleCreateQuery(event);
        }
    }

    /**
     * One session, and so one pooled connection, per data source and schemas.
     */
    private ConnectionSession session(JSONObject req) {
        // Schema order is part of the key, so [A, B] and [B, A] get separate sessions.
        List<String> schemas = req.containsKey("schemas") ? req.getJSONArray("schemas").toJavaList(String.class) : new ArrayList<>();
        ConnectExecutor executor = executor(req);
        // The session is created on first use and reused afterwards, so statements in separate
        // requests share the same session.
        return sessions.computeIfAbsent(req.getLong("datasourceId") + ":" + schemas,
                key -> executor.createSession(ConnectionSession.create(schemas)));
    }

    private DataSourcePlugin plugin(JSONObject req) {
        DataSourcePlugin plugin = plugins.get(req.getString("type"));
        if (plugin == null) {
            throw new IllegalArgumentException("unknown type: " + req.getString("type"));
        }
        return plugin;
    }

    private ConnectExecutor executor(JSONObject req) {
        ConnectExecutor executor = executors.get(req.getLong("datasourceId"));
        if (executor == null) {
            // The message shows the raw field, e.g. null when datasourceId is missing.
            throw new IllegalArgumentException("unknown datasourceId: " + req.getString("datasourceId"));
        }
        return executor;
    }

    /**
     * Closes every executor and every kept result.
     */
    public void close() {
        // Results are closed before the executors that produced them; both maps are then emptied.
        ObjectUtils.close(results.values().toArray(new AutoCloseable[0]));
        ObjectUtils.close(executors.values().toArray(new AutoCloseable[0]));
        results.clear();
        executors.clear();
    }
}
