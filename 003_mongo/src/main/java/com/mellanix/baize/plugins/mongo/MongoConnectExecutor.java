/*
 * Connects the plugin to a MongoDB server and presents its data through the relational catalog
 * interfaces: databases appear as databases or schemas, and collections appear as tables.
 * createMongoClient builds every client from a MongoConf, both the one-off client of
 * testConnection and the pooled connections that connect installs. connect must run before the
 * listing and lookup methods, because they read the main connection from the pool it sets. MongoDB
 * stores no column definitions, so getTable infers them by sampling documents. SQL, definition,
 * language and UI actions are delegated to Mongo-specific or generic RDS helpers.
 */
package com.mellanix.baize.plugins.mongo;

import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.config4ui.CatalogNode;
import com.mellanix.baize.core.config4ui.NodeIdUtil;
import com.mellanix.baize.core.config4ui.NodePath;
import com.mellanix.baize.core.entity.Column;
import com.mellanix.baize.core.entity.ConnectResult;
import com.mellanix.baize.core.entity.ConnectorConf;
import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.entity.TableType;
import com.mellanix.baize.core.interaction.ActionManager;
import com.mellanix.baize.core.interaction.ui.RDSDatabaseEditModal;
import com.mellanix.baize.core.interaction.ui.RDSTableDetailActionComponent;
import com.mellanix.baize.core.interaction.ui.RDSTableEditActionComponent;
import com.mellanix.baize.core.interaction.ui.RDSTableViewActionComponent;
import com.mellanix.baize.core.jdbc.ConnectionException;
import com.mellanix.baize.core.jdbc.RDSActionHandler;
import com.mellanix.baize.core.jdbc.RDSCatalogFactory;
import com.mellanix.baize.core.jdbc.RDSDefinitionBuilder;
import com.mellanix.baize.core.jdbc.SqlHandler;
import com.mellanix.baize.core.plugin.ConnectionPool;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.core.plugin.RDSConnectExecutor;
import com.mellanix.baize.core.plugin.language.LanguageHandler;
import com.mellanix.baize.plugins.mongo.entity.MongoBsonType;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.ListCollectionsIterable;
import com.mongodb.client.ListDatabasesIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoConnectExecutor implements RDSConnectExecutor {

    private static final Logger log = LoggerFactory.getLogger(MongoConnectExecutor.class);

    private final MongoLanguageHandler mongoLanguageHandler = new MongoLanguageHandler(this);
    private final DataSource dataSource;

    private final MongoConf mongoConf;

    /**
     * Null until connect or setConnectionPool runs; every method that reads the main connection
     * depends on it.
     */
    private ConnectionPool connectionPool;

    private MongoSqlHandler mongoSqlHandler;

    public MongoConnectExecutor(DataSource dataSource, MongoConf mongoConf) {
        this.dataSource = dataSource;
        this.mongoConf = mongoConf;
        this.mongoSqlHandler = new MongoSqlHandler();
    }

    public void setConnectionPool(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    @Override
    public boolean testConnection(ConnectorConf connectorConf) throws ConnectionException {
        // The argument must be a MongoConf; the client built from it is separate from the pool and
        // is closed when the block ends.
        MongoConf mongoConf = (MongoConf) connectorConf;
        try (MongoClient mongoClient = createMongoClient(mongoConf);) {
            // Listing database names forces a round trip to the server, so reaching the return
            // means the server was reachable and the listing succeeded.
            List<String> dbNames = StreamSupport.stream(mongoClient
                    .listDatabaseNames().spliterator(), false)
                    .collect(Collectors.toList());
            log.info("connection success , dbs :{}", dbNames);
            return true;
        }
    }

    /**
     * Credentials go into the URI only when a user is given; urlParams and the advanced
     * properties become connection-string options.
     */
    private MongoClient createMongoClient(MongoConf mongoConf) {
        // User and password are URL-encoded, so user "a b" with password "p@ss" becomes
        // "a+b:p%40ss@"; a null password gives just "a+b@", and a password given without a user is
        // left out entirely.
        String credentials = StringUtils.hasText(mongoConf.getUser()) ? URLEncoder.encode(mongoConf.getUser(), StandardCharsets.UTF_8)
                + (mongoConf.getPassword() == null ? "" : ":" + URLEncoder.encode(mongoConf.getPassword(), StandardCharsets.UTF_8)) + "@" : "";
        // urlParams come first, followed by each advanced property with a non-blank value as
        // key=value; advanced properties with blank values are left out.
        List<String> options = new ArrayList<>();
        if (StringUtils.hasText(mongoConf.getUrlParams())) {
            options.add(mongoConf.getUrlParams());
        }
        mongoConf.getAdvanced().stringPropertyNames().stream().filter(k -> StringUtils.hasText(mongoConf.getAdvanced().getProperty(k)))
                .forEach(k -> options.add(k + "=" + mongoConf.getAdvanced().getProperty(k)));
        String mongoUri = String.format("mongodb://%s%s:%s/%s", credentials, mongoConf.getHost(), mongoConf.getPort(),
                options.isEmpty() ? "" : "?" + String.join("&", options));
        // Documents are encoded and decoded with the registry from CodecRegistryProvider; all
        // other settings come from the connection string.
        MongoClientSettings settings = MongoClientSettings.builder()
                .codecRegistry(CodecRegistryProvider.get())
                .applyConnectionString(new ConnectionString(mongoUri))
                .build();
        return MongoClients.create(settings);
    }

    @Override
    public List<CatalogNode> getSchemaCatalog(CatalogNode parent) {
        // A null parent means the datasource root and yields database nodes; any other node is
        // taken as a database by its name, and its collections become table nodes.
        if (parent == null) {
            return listDatabase().stream().map(db -> RDSCatalogFactory.createDatabase(dataSource, db)).collect(Collectors.toList());
        }
        List<Table> tables = listTableByDatabase(new Database(parent.getName()));
        return tables.stream().map(table -> RDSCatalogFactory.createTable(dataSource, table)).collect(Collectors.toList());
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public ConnectResult connect() {
        // Each pooled connection gets its own MongoClient built from this executor's MongoConf,
        // and the factory ignores the session argument. The pool must be set before listDatabase
        // below reads its main connection.
        setConnectionPool(new ConnectionPool(session -> new MongoConnection(createMongoClient(mongoConf))));
        ConnectResult connectResult = new ConnectResult();
        connectResult.setCatalogNodes(listDatabase()
                .stream().map(db -> RDSCatalogFactory.createDatabase(dataSource, db))
                .collect(Collectors.toList()));
        // SUCCESS is set only after the listing worked; if the listing fails, this method ends
        // with an exception rather than a failed state.
        connectResult.setState(ConnectResult.ConnectState.SUCCESS);
        return connectResult;
    }

    @Override
    public ActionManager actionManager() {
        // A new manager is built on each call; database and datasource details use the Mongo
        // components in this package, and the other actions use the generic RDS ones.
        ActionManager actionManager = new ActionManager(new RDSActionHandler(this));
        actionManager.getComponentFactory().setTableDetail(new RDSTableDetailActionComponent(this));
        actionManager.getComponentFactory().setTableEdit(new RDSTableEditActionComponent(this));
        actionManager.getComponentFactory().setTableView(new RDSTableViewActionComponent(this));
        actionManager.getComponentFactory().setDatabaseDetail(new MongoDatabaseDetailActionComponent(this));
        actionManager.getComponentFactory().setDatasourceDetail(new MongoDatasourceDetailActionComponent(this));
        actionManager.getComponentFactory().setDatabaseEditModal(new RDSDatabaseEditModal(this));
        return actionManager;
    }

    @Override
    public ConnectionPool getConnectionPool() throws ConnectionException {
        // Returns null until connect has installed a pool.
        return connectionPool;
    }

    @Override
    public ConnectionSession createSession(ConnectionSession session) {
        // Sessions need no per-connection setup, so the given session is returned unchanged.
        return session;
    }

    @Override
    public LanguageHandler getLanguageHandler() {
        return mongoLanguageHandler;
    }

    @Override
    public List<Database> listDatabase() {
        MongoConnection mainConnection = (MongoConnection) connectionPool.getMainConnection();
        MongoClient mongoClient = mainConnection.getMongoClient();
        // Each document from listDatabases carries the database name in "name"; the id is the
        // catalog path of that name under this datasource.
        ListDatabasesIterable<Document> documents = mongoClient.listDatabases();
        return StreamSupport.stream(documents.spliterator(), false).map(document -> {
            Database database = new Database();
            database.setName(document.getString("name"));
            database.setId(NodeIdUtil.generateDatabasePath(dataSource, database.getName()));
            return database;
        }).collect(Collectors.toList());
    }

    @Override
    public List<Database> listSchemas(CatalogNode catalogNode) {
        // MongoDB has no separate schema level, so the node is ignored and every database is
        // returned; the detail action components rely on this to look databases up by name.
        return listDatabase();
    }

    @Override
    public List<Table> listTableByDatabase(CatalogNode catalogNode) {
        // Only the node's name is used, as the database name.
        return listTableByDatabase(new Database(catalogNode.getName()));
    }

    @Override
    public List<Table> listTableByDatabase(Database database) {
        MongoConnection mainConnection = (MongoConnection) connectionPool.getMainConnection();
        MongoClient mongoClient = mainConnection.getMongoClient();
        MongoDatabase mongoDatabase = mongoClient.getDatabase(database.getName());
        ListCollectionsIterable<Document> documents = mongoDatabase.listCollections();
        // Each collection comes back as a document whose "name" field convertTable turns into the
        // table name.
        return StreamSupport.stream(documents.spliterator(), false).map(document -> convertTable(database.getName(), document)).collect(Collectors.toList());
    }

    @Override
    public Table getTable(String tableCatalogId) {
        MongoConnection mainConnection = (MongoConnection) connectionPool.getMainConnection();
        MongoClient mongoClient = mainConnection.getMongoClient();
        // The id is parsed as a table path into its database (schema) name and collection name.
        NodePath path = NodePath.fromString(tableCatalogId);
        Database database = new Database(NodeIdUtil.parseSchemasFromTablePath(path));
        String tableName = NodeIdUtil.parseTableNameFromTablePath(path);
        MongoDatabase mongoDatabase = mongoClient.getDatabase(database.getName());
        MongoCollection<Document> collection = mongoDatabase.getCollection(tableName);
        Table table = new Table();
        table.setId(tableCatalogId);
        table.setName(tableName);
        table.setType(TableType.table);
        table.setSchemas(Collections.singletonList(database.getName()));
        // Columns are inferred from sampled documents on every call, so an empty collection yields
        // a table with no columns.
        table.setColumns(getCollectionFields(collection));
        return table;
    }

    // Infers the columns from a sample of up to 50 documents of the collection.
    public List<Column> getCollectionFields(MongoCollection<Document> collection) {
        List<Column> columns = new ArrayList<>();
        // Only the first 50 documents of an unsorted find are read, so fields that appear only in
        // later documents are missed.
        MongoCursor<Document> cursor = collection.find().limit(50).iterator();
        Map<String, Column> fieldMap = new HashMap<>();
        try {
            while (cursor.hasNext()) {
                Document doc = cursor.next();
                Object id = doc.get("_id");
                // _id becomes a column only when its value is an ObjectId, and only once; an _id
                // of any other type gets no column, because the key loop below always skips _id.
                if (id instanceof ObjectId && !fieldMap.containsKey("_id")) {
                    Column column = new Column();
                    column.setName("_id");
                    column.setType(MongoBsonType.recognizeValue(id).getName());
                    fieldMap.put("_id", column);
                    columns.add(column);
                }
                // Only top-level keys are read, so a nested document yields one column for its
                // key, not one per inner field.
                for (String key : doc.keySet()) {
                    if ("_id".equals(key)) {
                        continue;
                    }
                    Object value = doc.get(key);
                    // The first non-null value seen for a key fixes its column type, and a key
                    // that is null in every sampled document gets no column. Example: documents
                    // {a: null} then {a: 5, b: "x"} give columns a and b, with a typed from 5.
                    if (Objects.isNull(value) || fieldMap.containsKey(key)) {
                        continue;
                    }


                    Column column = new Column();
                    column.setName(key);
                    column.setType(MongoBsonType.recognizeValue(value).getName());
                    fieldMap.put(key, column);
                    columns.add(column);
                }
            }
        } finally {
            // Closing in finally releases the server cursor even when reading or type recognition
            // throws.
            cursor.close();
        }
        return columns;
    }

    private Table convertTable(String db, Document document) {
        Table table = new Table();
        // The id combines this datasource, the table type, the collection name and the database as
        // its single schema.
        table.setId(NodeIdUtil.generatePath(dataSource, TableType.table, document.getString("name"),
                CollectionUtils.singletonList(db)));
        table.setType(TableType.table);
        table.setName(document.getString("name"));
        table.setSchemas(Collections.singletonList(db));
        return table;
    }

    @Override
    public SqlHandler getSqlHandler() {
        return mongoSqlHandler;
    }

    @Override
    public RDSDefinitionBuilder getDefinitionBuilder() {
        // A new builder is created on each call.
        return new MongoDefinitionBuilder(this);
    }

    @Override
    public void close() throws IOException {
        try {
            connectionPool.close();
        } catch (Exception e) {
            // Any exception from closing the pool is wrapped to fit the IOException signature of
            // close.
            throw new IOException(e);
        }
    }
}
