/*
 * Reads and describes one MySQL data source over JDBC. connect() installs a connection pool whose
 * factory opens a MySQL Connector/J connection per session, and then lists the schemas. The
 * listing, table, column, index and size methods use the pool's main connection, so they need
 * connect() to have run first. They query information_schema views and turn each row into
 * Database, Table, Column or Index entities, or into catalog nodes for a tree. A
 * collation-to-charset map is loaded once on first use and cached in a field. Table options and
 * the definition builder both use that map.
 */
package com.mellanix.baize.plugins;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.exception.ServiceException;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.common.util.ObjectUtils;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.config4ui.CatalogNode;
import com.mellanix.baize.core.config4ui.NodeIdUtil;
import com.mellanix.baize.core.config4ui.NodePath;
import com.mellanix.baize.core.entity.Column;
import com.mellanix.baize.core.entity.ConnectResult;
import com.mellanix.baize.core.entity.ConnectorConf;
import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.Index;
import com.mellanix.baize.core.entity.IndexField;
import com.mellanix.baize.core.entity.IsPrimaryKey;
import com.mellanix.baize.core.entity.OptionSpec;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.entity.TableType;
import com.mellanix.baize.core.interaction.ActionManager;
import com.mellanix.baize.core.interaction.ui.RDSDatabaseEditModal;
import com.mellanix.baize.core.interaction.ui.RDSTableDetailActionComponent;
import com.mellanix.baize.core.interaction.ui.RDSTableEditActionComponent;
import com.mellanix.baize.core.interaction.ui.RDSTableViewActionComponent;
import com.mellanix.baize.core.jdbc.ConnectionException;
import com.mellanix.baize.core.jdbc.JdbcConnectExecutor;
import com.mellanix.baize.core.jdbc.JdbcConnection;
import com.mellanix.baize.core.jdbc.JdbcConnectionProcessor;
import com.mellanix.baize.core.jdbc.JdbcErrorCode;
import com.mellanix.baize.core.jdbc.JdbcSslPropertiesProcessor;
import com.mellanix.baize.core.jdbc.JdbcUtils;
import com.mellanix.baize.core.jdbc.RDSActionHandler;
import com.mellanix.baize.core.jdbc.RDSCatalogFactory;
import com.mellanix.baize.core.jdbc.RDSDefinitionBuilder;
import com.mellanix.baize.core.jdbc.SqlHandler;
import com.mellanix.baize.core.plugin.ConnectionPool;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.core.plugin.ConnectionSessionContext;
import com.mellanix.baize.core.plugin.language.LanguageHandler;
import com.google.common.collect.Lists;
import com.mysql.cj.jdbc.Driver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance serves one data source and one configuration, and keeps the SQL and language
 * handlers it builds for its whole life.
 */
public class MysqlConnectExecutor extends JdbcConnectExecutor {

    private static final Logger log = LoggerFactory.getLogger(MysqlConnectExecutor.class);

    private final MysqlConf mysqlConf;

    private final DataSource dataSource;

    /**
     * Stays null until getCollationCharsetMap first reads the collation table, and is only read or
     * written inside that synchronized method.
     */
    private Map<String, String> collationCharsetMap = null;

    private MysqlSqlHandler mysqlSqlHandler;
    
    private MysqlLanguageHandler mysqlLanguageHandler;



    /**
     * mysqlConf is assigned before the handlers are built, but dataSource is assigned after the
     * SQL handler receives this executor, so that handler sees a null dataSource during its own
     * construction.
     */
    public MysqlConnectExecutor(DataSource dataSource, MysqlConf mysqlConf) {

        this.mysqlConf = mysqlConf;
        this.mysqlSqlHandler = new MysqlSqlHandler(this);
        this.dataSource = dataSource;
        this.mysqlLanguageHandler = new MysqlLanguageHandler(this);
    }

    @Override
    public RDSDefinitionBuilder getDefinitionBuilder() {
        // A new builder is made on each call. It gets the cached collation map, which may run a
        // query on the main connection the first time, and the storage engines it can offer.
        return new MysqlRDSDefinitionBuilder(getCollationCharsetMap(), this, Arrays.asList("Innodb", "Memory", "MyISAM"));
    }

    @Override
    public SqlHandler getSqlHandler() {
        return mysqlSqlHandler;
    }

    @Override
    public ActionManager actionManager() {
        // A new manager is built on each call. The generic RDS components handle table detail,
        // edit and view and the database edit modal, while the database and data-source detail
        // components are MySQL specific.
        ActionManager actionManager =  new ActionManager(new RDSActionHandler(this));
        actionManager.getComponentFactory().setTableDetail(new RDSTableDetailActionComponent(this));
        actionManager.getComponentFactory().setTableEdit(new RDSTableEditActionComponent(this));
        actionManager.getComponentFactory().setTableView(new RDSTableViewActionComponent(this));
        actionManager.getComponentFactory().setDatabaseDetail(new MysqlDatabaseDetailActionComponent(this));
        actionManager.getComponentFactory().setDatasourceDetail(new MysqlDatasourceDetailActionComponent(this));
        actionManager.getComponentFactory().setDatabaseEditModal(new RDSDatabaseEditModal(this));
        return actionManager;
    }

    @Override
    public void assembleDatabaseSize(List<Database> databases) {
        // Duplicate names stay in this list and only repeat inside the IN clause. The map below
        // keeps the first Database for each name, so only that one receives sizes.
        List<String> dbNames = databases.stream().map(Database::getName).toList();
        Map<String, Database> databaseMap = databases.stream().collect(Collectors.toMap(Database::getName, database -> database, (database1, database2) -> database1));
        JdbcConnection mainConnection = (JdbcConnection) getConnectionPool().getMainConnection();
        try {
            // One grouped query returns data and index bytes summed per schema for every requested
            // schema, so sizes cost a single round trip.
            List<Map<String, Object>> results = JdbcUtils.execute(mainConnection.getConnection(),
                    String.format("""
                            SELECT 
                                TABLE_SCHEMA , 
                                SUM(DATA_LENGTH) DATA_LENGTH , 
                                SUM(INDEX_LENGTH) INDEX_LENGTH 
                            FROM 
                                information_schema.TABLES
                            WHERE TABLE_SCHEMA IN (%s)
                            GROUP BY 
                                TABLE_SCHEMA;
                            
                            """,
                            dbNames.stream().map(MysqlConstant::wrapString).collect(Collectors.joining(","))));

            // A schema with no tables yields no row from the grouped query, so its Database keeps
            // whatever sizes it already had.
            if (CollectionUtils.isNotEmpty(results)) {
                for (Map<String, Object> line : results) {
                    JSONObject result = new JSONObject(line);
                    String name = (String) result.get("TABLE_SCHEMA");
                    Database database = databaseMap.get(name);
                    if (Objects.nonNull(database)) {
                        // fastjson's getLongValue returns 0 when the sum is null, so a schema
                        // whose lengths are all null is given 0 rather than left unset.
                        database.setDataLength(result.getLongValue("DATA_LENGTH"));
                        database.setIndexLength(result.getLongValue("INDEX_LENGTH"));
                    }
                }
            }
        } catch (SQLException e) {
           // The failure is only logged and not rethrown, so callers get back the same list with
           // sizes possibly unset.
           log.error("count database size error", e);
        }
    }

    @Override
    public boolean testConnection(ConnectorConf connectionConf) throws ConnectionException {
        // Opens a separate connection outside the pool, using the session bound to the current
        // thread, and try-with-resources closes it whether the probe succeeds or fails.
        try (Connection jdbcConnection = createSqlConnection((MysqlConf)connectionConf, ConnectionSessionContext.getSession())) {
            PreparedStatement preparedStatement = jdbcConnection.prepareStatement("SELECT 1");
            boolean hasResultSet = preparedStatement.execute();
            ObjectUtils.close(preparedStatement);
            // execute() returns true when the first result is a result set, which SELECT 1
            // produces. Any SQLException is rethrown as a ConnectionException with the driver's
            // message.
            return hasResultSet;
        } catch (SQLException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    /**
     * Each later putAll overrides earlier keys, so precedence is: databaseTerm and credentials
     * first, then the advanced settings, then the session properties, then SSL. For example, an
     * advanced user=report replaces the configured user, and a session user would replace both.
     * Any exception, including one from the driver, is wrapped in a ConnectionException.
     */
    private Connection createSqlConnection(MysqlConf mysqlConf, ConnectionSession session) throws ConnectionException {
        String url = null;
        try {
            Driver driver = new Driver();
            Properties properties = new Properties();
            // Lets setSchema select the session's database.
            properties.put("databaseTerm", "SCHEMA");
            url = getUrl(session);

            if (Objects.nonNull(mysqlConf.getUser())) {
                properties.put("user", mysqlConf.getUser());
            }
            if (Objects.nonNull(mysqlConf.getPassword())) {
                properties.put("password", mysqlConf.getPassword());
            }
            Properties advanced = mysqlConf.getAdvanced();
            if (CollectionUtils.isNotEmpty(advanced)) {
                properties.putAll(advanced);
            }
            if (CollectionUtils.isNotEmpty(session.getProperties())) {
                properties.putAll(session.getProperties());
            }
            // SSL properties are applied only when useSsl is exactly Boolean true, so a null flag
            // counts as off.
            if (Objects.nonNull(mysqlConf.getSslConf()) && Objects.equals(mysqlConf.getSslConf().getUseSsl(), true)) {
                JdbcSslPropertiesProcessor.processMysqlSsl(mysqlConf.getSslConf(), properties);
            }
            return JdbcConnectionProcessor.createConnection(url, properties, mysqlConf, driver);
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Needs connect() to have set the pool, and assumes the pool's main connection is a
     * JdbcConnection. The raw JDBC connection returned stays owned by the pool and is not closed
     * by callers.
     */
    private Connection getMainConnection() {
        JdbcConnection mainConnection = (JdbcConnection) getConnectionPool().getMainConnection();
        return mainConnection.getConnection();
    }

    private String getUrl(ConnectionSession session) {
        StringBuilder mysqlUrl = new StringBuilder("jdbc:mysql://")
                .append(mysqlConf.getHost())
                .append(":")
                .append(mysqlConf.getPort());

        if (CollectionUtils.isNotEmpty(session.getSchemas())) {
            mysqlUrl.append("/").append(session.getSchemas().get(0));
        }

        // The parameters are appended as they are after a single "?", so they must be given
        // without a leading "?".
        if (StringUtils.hasLength(mysqlConf.getUrlParams())) {
            mysqlUrl.append("?")
                    .append(mysqlConf.getUrlParams());
        }
        return mysqlUrl.toString();
    }

    @Override
    public List<Database> listDatabase() {
        try {
            Connection connection = getMainConnection();
            List<Database> databases = Lists.newArrayList();
            PreparedStatement preparedStatement = connection.prepareStatement("""
                    SELECT *
                    FROM information_schema.`SCHEMATA`
                    """);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                Database database = new Database();
                database.setName(resultSet.getString("SCHEMA_NAME"));
                database.setOptions(Lists.newArrayList(
                        new OptionSpec(
                                "defaultCollationName",
                                resultSet.getString("DEFAULT_COLLATION_NAME")
                        ),
                        new OptionSpec(
                                "defaultCharacterSetName",
                                resultSet.getString("DEFAULT_CHARACTER_SET_NAME")
                        )
                ));
                database.setId(NodeIdUtil.generateDatabasePath(getDataSource(), database.getName()));
                databases.add(database);
            }
            ObjectUtils.close(resultSet, preparedStatement);
            return databases;
        } catch (SQLException e) {
            // Driver failures surface as a ServiceException with CONNECTION_ERROR, so callers
            // never see a checked SQLException.
            throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, e);
        }
    }

    /**
     * Only a node of type "datasource" has schemas beneath it here. Any other node type gets an
     * empty list.
     */
    public List<Database> listSchemas(CatalogNode catalogNode) {
        if (Objects.equals(catalogNode.getType(), "datasource")) {
          return  listDatabase();
        }
        return CollectionUtils.emptyList();
    }

    @Override
    public List<Table> listTableByDatabase(CatalogNode catalogNode) {
        // Only the node's name is used. It becomes the schema name for the table and column
        // queries.
        return listTableByDatabase(new Database(catalogNode.getName()));
    }

    /**
     * Runs two queries in all: one for the schema's tables and one for all columns of the schema.
     * It then groups the columns by table name, so it avoids a column query per table.
     */
    public List<Table> listTableByDatabase(Database database) {
        try {
            Connection connection = getMainConnection();
            List<Table> tables = listTables(database);
            List<Column> columns = listColumnsByDbs(connection, database);
            Map<String, List<Column>> tableColumns = columns.stream().collect(Collectors.groupingBy(Column::getTableName));
            for (Table table : tables) {
                // A table with no matching column rows gets null columns rather than an empty
                // list, because Map.get returns null.
                table.setColumns(tableColumns.get(table.getName()));
            }
            return tables;
        } catch (SQLException e) {
            throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, e);
        }
    }

    @Override
    public Table getTable(String tableCatalogNodeId) {
        try {
            NodePath path = NodePath.fromString(tableCatalogNodeId);
            Database database = new Database(NodeIdUtil.parseSchemasFromTablePath(path));
            String tableName = NodeIdUtil.parseTableNameFromTablePath(path);
            Connection connection = getMainConnection();
            Table table = null;
            PreparedStatement queryTablePS = connection.prepareStatement("""                            
                    SELECT *
                    FROM information_schema.`TABLES`
                    WHERE TABLE_SCHEMA =  ?
                    AND TABLE_NAME = ?""");
            queryTablePS.setString(1, database.getName());
            queryTablePS.setString(2, tableName);
            ResultSet resultSet = queryTablePS.executeQuery();
            while (resultSet.next()) {
                table = new Table(TableType.table);
                // The caller's node id is kept as the table id instead of being rebuilt from the
                // row, so the returned table matches the node that was asked for.
                table.setId(tableCatalogNodeId);
                parseTable(table, resultSet);
            }
            ObjectUtils.close(resultSet, queryTablePS);
            if (table == null) {
                return null;
            }
            table.setColumns(listColumnsByTable(connection, database, tableName));
            List<Index> indices = listIndexByTable(connection, database, tableName);

            // 从索引中获取主键
            Optional<Index> primary = indices.stream().filter(index -> "PRIMARY".equals(index.getName())).findFirst();
            if (primary.isPresent()) {
                // This replaces the placeholder position 1 that parseColumn gives every key column
                // with the real key order. For PRIMARY KEY (tenant_id, id), tenant_id gets
                // position 1 and id gets position 2.
                Map<String, IndexField> keyFieldsByName = primary.get().getFields().stream().collect(Collectors.toMap(IndexField::getName, Function.identity()));
                for (Column column : table.getColumns()) {
                    IndexField indexField = keyFieldsByName.get(column.getName());
                    if (indexField != null) {
                        column.setIsPrimaryKey(new IsPrimaryKey(true, indexField.getPosition()));
                    }
                }
            }
            // PRIMARY is dropped from the index list, because the key is already expressed through
            // the columns' primary-key flags.
            table.setIndexes(indices.stream().filter(index -> !"PRIMARY".equals(index.getName())).collect(Collectors.toList()));

            table.setCreateSql(showCreateTable(database, tableName));

            return table;
        } catch (SQLException e) {
            throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, e);
        }
    }

    /**
     * Identifiers cannot be bound as statement parameters, so both names are quoted into the SQL
     * text. The second column of the result holds the DDL, and if no row comes back the method
     * returns null.
     */
    private String showCreateTable(Database database, String tableName) {
        try {
            Connection connection = getMainConnection();
            PreparedStatement queryTablePS =  connection.prepareStatement(String.format("SHOW CREATE TABLE %s.%s;", quoteIdentifier(database.getName()), quoteIdentifier(tableName)));
            ResultSet resultSet = queryTablePS.executeQuery();
            String createTable = null;
            if (resultSet.next()) {
                createTable = resultSet.getString(2);
            }
            ObjectUtils.close(resultSet, queryTablePS);
            return createTable;
        } catch (SQLException e) {
            throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, e);
        }
    }

    // Wraps an identifier in backticks, doubling any backtick inside it
    private static String quoteIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        return "`" + identifier.replace("`", "``") + "`";
    }

    /**
     * Reads the schema's rows from VIEWS, one per view. Each row is typed as a view, and its id is
     * built with the view type so it differs from a table of the same name.
     */
    public List<Table> listViews(Database database) {
        try {
            Connection connection = getMainConnection();
            List<Table> tables = Lists.newArrayList();
            PreparedStatement queryTablePS = connection.prepareStatement("""
                    SELECT *
                    FROM information_schema.`VIEWS`
                    WHERE TABLE_SCHEMA =  ?
                    """
            );
            queryTablePS.setString(1, database.getName());
            ResultSet resultSet = queryTablePS.executeQuery();
            while (resultSet.next()) {
                Table table = new Table(TableType.view);
                parseView(table, resultSet);
                table.setId(NodeIdUtil.generatePath(dataSource, TableType.view, table.getName(), table.getSchemas()));
                tables.add(table);
            }
            ObjectUtils.close(resultSet, queryTablePS);
            return tables;
        } catch (SQLException e) {
            throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, e);
        }
    }


    public List<Table> listTables(Database database) {
        try {
            Connection connection = getMainConnection();
            List<Table> tables = Lists.newArrayList();
            PreparedStatement queryTablePS = connection.prepareStatement("""
                    SELECT *
                    FROM information_schema.`TABLES`
                    WHERE TABLE_SCHEMA =  ?
                    """
            );
            queryTablePS.setString(1, database.getName());
            ResultSet resultSet = queryTablePS.executeQuery();
            while (resultSet.next()) {
                Table table = new Table(TableType.table);
                parseTable(table, resultSet);
                table.setId(NodeIdUtil.generatePath(dataSource, TableType.table, table.getName(), table.getSchemas()));
                tables.add(table);
            }
            ObjectUtils.close(resultSet, queryTablePS);
            return tables;
        } catch (SQLException e) {
            throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, e);
        }
    }

    /**
     * Fills a table from a TABLES row. JDBC getLong turns a null TABLE_ROWS or DATA_LENGTH into 0,
     * and AUTO_INCREMENT is read as text, so it is null when the table has no counter.
     */
    private void parseTable(Table table, ResultSet resultSet) throws SQLException {
        table.setName(resultSet.getString("TABLE_NAME"));
        table.setSchemas(CollectionUtils.singletonList(resultSet.getString("TABLE_SCHEMA")));
        table.setTableRows(resultSet.getLong("TABLE_ROWS"));
        table.setDataLength(resultSet.getLong("DATA_LENGTH"));
        table.setComment(resultSet.getString("TABLE_COMMENT"));
        table.setCreateTime(resultSet.getTimestamp("CREATE_TIME"));
        table.setUpdateTime(resultSet.getTimestamp("UPDATE_TIME"));
        List<OptionSpec> optionSpecs = new ArrayList<>();
        optionSpecs.add(new OptionSpec("ENGINE", resultSet.getString("ENGINE")));
        optionSpecs.add(new OptionSpec("AUTO_INCREMENT", resultSet.getString("AUTO_INCREMENT")));
        String collation = resultSet.getString("TABLE_COLLATION");
        optionSpecs.add(new OptionSpec("COLLATION", collation));
        // The charset is looked up from the table's collation, so utf8mb4_general_ci gives
        // utf8mb4. A collation that is null or missing from the map gives a null charset.
        optionSpecs.add(new OptionSpec("DEFAULT_CHARSET",  getCollationCharsetMap().get(collation)));
        table.setOptions(optionSpecs);
    }

    private void parseView(Table table, ResultSet resultSet) throws SQLException {
        table.setName(resultSet.getString("TABLE_NAME"));
        table.setSchemas(CollectionUtils.singletonList(resultSet.getString("TABLE_SCHEMA")));
        String viewDefinition = resultSet.getString("VIEW_DEFINITION");
        // The CREATE statement is rebuilt from schema, name and VIEW_DEFINITION alone. For schema
        // shop, view v and definition select 1 it gives CREATE VIEW `shop`.`v` AS select 1, with
        // no definer, algorithm or security clause.
        String createViewSql = String.format("CREATE VIEW `%s`.`%s` AS %s", table.getSchemas().get(0), table.getName(), viewDefinition);
        table.setCreateSql(createViewSql);
        List<OptionSpec> optionSpecs = new ArrayList<>();
        String characterSetClient = resultSet.getString("CHARACTER_SET_CLIENT");
        optionSpecs.add(new OptionSpec("CHARACTER_SET_CLIENT", characterSetClient));
        optionSpecs.add(new OptionSpec("COLLATION_CONNECTION", resultSet.getString("COLLATION_CONNECTION")));
        table.setOptions(optionSpecs);
    }

    /**
     * Reads the schema's rows from EVENTS, one per event, keeping only the name, schema and an id
     * built with the event type. No definition or schedule is read.
     */
    public List<Table> listEvents(Database database) {
        try {
            Connection connection = getMainConnection();
            List<Table> tables = Lists.newArrayList();
            PreparedStatement queryTablePS = connection.prepareStatement("""
                    SELECT *
                    FROM information_schema.`EVENTS`
                    WHERE EVENT_SCHEMA =  ?
                    """
            );
            queryTablePS.setString(1, database.getName());
            ResultSet resultSet = queryTablePS.executeQuery();
            while (resultSet.next()) {
                Table table = new Table(TableType.event);
                table.setName(resultSet.getString("EVENT_NAME"));
                table.setSchemas(CollectionUtils.singletonList(resultSet.getString("EVENT_SCHEMA")));
                table.setId(NodeIdUtil.generatePath(dataSource, TableType.event, table.getName(), table.getSchemas()));
                tables.add(table);
            }
            ObjectUtils.close(resultSet, queryTablePS);
            return tables;
        } catch (SQLException e) {
            throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, e);
        }
    }


    @Override
    public List<Column> listColumnsByDbs(Connection connection, Database database) throws SQLException {
        PreparedStatement queryColumnPS = connection.prepareStatement("""
                SELECT *
                FROM information_schema.`COLUMNS`
                WHERE TABLE_SCHEMA = ?
                """);
        queryColumnPS.setString(1, database.getName());
        ResultSet resultSet = queryColumnPS.executeQuery();
        List<Column> columns = parseColumn(resultSet);
        ObjectUtils.close(resultSet, queryColumnPS);
        return columns;
    }

    /**
     * STATISTICS returns one row per column of each index. The rows are grouped by INDEX_NAME, and
     * the names are de-duplicated in first-seen order, so indexes come out in the order the server
     * returns them.
     */
    private List<Index> listIndexByTable(Connection connection, Database database, String tableName) throws SQLException {
        List<Index> indexes = Lists.newArrayList();
        PreparedStatement queryIndexPS = connection.prepareStatement("""
                SELECT *
                FROM information_schema.`STATISTICS`
                WHERE `TABLE_SCHEMA` = ? AND `TABLE_NAME` = ?
                """);
        queryIndexPS.setString(1, database.getName());
        queryIndexPS.setString(2, tableName);
        ResultSet resultSet = queryIndexPS.executeQuery();
        List<Map<String, Object>> indexList = JdbcUtils.parseResultSet(resultSet);
        ObjectUtils.close(resultSet, queryIndexPS);
        Map<Object, List<Map<String, Object>>> indexMap = indexList.stream().collect(Collectors.groupingBy(map -> map.get("INDEX_NAME")));
        List<String> indexNames = indexList.stream().map(item -> String.valueOf(item.get("INDEX_NAME"))).distinct().collect(Collectors.toList());
        for (String indexName : indexNames) {
            // The grouping key is the raw INDEX_NAME object, so this String lookup finds the group
            // only because the parsed names are Strings.
            List<Map<String, Object>> indexColumns = indexMap.get(indexName);
            // The first row's type, uniqueness and comment describe the whole index. These three
            // values are read with toString, so each of them must be non-null.
            String indexType = indexColumns.get(0).get("INDEX_TYPE").toString();
            String nonUnique = indexColumns.get(0).get("NON_UNIQUE").toString();
            String comment = indexColumns.get(0).get("INDEX_COMMENT").toString();
            Index index = new Index();
            index.setName(indexName);
            // For PRIMARY the type is fixed and INDEX_TYPE becomes the method, and FULLTEXT and
            // SPATIAL keep only their type. Any other index is NORMAL when NON_UNIQUE is "1" and
            // UNIQUE otherwise, with INDEX_TYPE as its method, so a plain BTREE key gives NORMAL
            // and BTREE.
            if ("PRIMARY".equals(indexName)) {
                index.setIndexType("PRIMARY");
                index.setIndexMethod(indexType);
            } else if ("FULLTEXT".equals(indexType)) {
                index.setIndexType(indexType);
            } else if ("SPATIAL".equals(indexType)) {
                index.setIndexType(indexType);
            } else {
                if ("1".equals(nonUnique)) {
                    index.setIndexType("NORMAL");
                } else {
                    index.setIndexType("UNIQUE");
                }
                index.setIndexMethod(indexType);
            }
            index.setComment(comment);
            // Columns are ordered by SEQ_IN_INDEX, parsed from its text, and then renumbered from
            // 1. Rows that arrive with sequences 2 and 1 still give the sequence-1 column position
            // 1.
            List<Map<String, Object>> sortedColumns = indexColumns.stream().sorted(Comparator.comparing(c -> Integer.valueOf(c.get("SEQ_IN_INDEX").toString()))).collect(Collectors.toList());
            List<IndexField> indexFields = new ArrayList<>();
            int i = 0;
            for (Map<String, Object> sortedColumn : sortedColumns) {
                IndexField indexField = new IndexField();
                i++;
                indexField.setPosition(i);
                String columnName = String.valueOf(sortedColumn.get("COLUMN_NAME"));
                indexField.setName(columnName);
                Object subPart = sortedColumn.get("SUB_PART");
                // SUB_PART is the prefix length, so KEY (name(10)) gives a field length of 10,
                // while a full-column key leaves the length unset.
                if (subPart != null) {
                    indexField.setLength(ObjectUtils.convertToInteger(subPart));
                }
                indexFields.add(indexField);
            }
            index.setFields(indexFields);
            indexes.add(index);
        }
        return indexes;
    }

    /**
     * The result is the same as listColumnsByDbs but narrowed to one table, and the caller again
     * owns the connection.
     */
    public List<Column> listColumnsByTable(Connection connection, Database database, String tableName) throws SQLException {
        PreparedStatement queryColumnPS = connection.prepareStatement("""
                SELECT *
                FROM information_schema.`COLUMNS`
                WHERE TABLE_SCHEMA = ? AND  TABLE_NAME = ?
                """);
        queryColumnPS.setString(1, database.getName());
        queryColumnPS.setString(2, tableName);
        ResultSet resultSet = queryColumnPS.executeQuery();
        List<Column> columns = parseColumn(resultSet);
        ObjectUtils.close(resultSet, queryColumnPS);
        return columns;
    }

    /**
     * Builds one Column per row and then sorts by ORDINAL_POSITION, so the order does not depend
     * on the server's row order. For a schema-wide read, columns of different tables interleave by
     * position until they are grouped by table.
     */
    private List<Column> parseColumn(ResultSet resultSet) throws SQLException {
        List<Column> columns = new ArrayList<>();
        while (resultSet.next()) {
            Column column =  new Column();
            column.setName(resultSet.getString("COLUMN_NAME"));
            column.setTableName(resultSet.getString("TABLE_NAME"));
            // getInt returns 0 when ORDINAL_POSITION is null.
            column.setSort(resultSet.getInt("ORDINAL_POSITION"));
            // MariaDB reports a missing default as the text NULL; it is kept as no default, so a
            // column made NOT NULL gets no DEFAULT NULL.
            column.setDefaultValue("NULL".equals(resultSet.getString("COLUMN_DEFAULT")) ? null : resultSet.getString("COLUMN_DEFAULT"));
            // Only the exact text "NO" marks a column NOT NULL, and any other value counts as
            // nullable.
            column.setNotNull("NO".equals(resultSet.getString("IS_NULLABLE")));
            column.setType(resultSet.getString("DATA_TYPE"));
            column.setComment(resultSet.getString("COLUMN_COMMENT"));
            column.setOptions(parseColumnOptions(resultSet));
            // Length is the first number in COLUMN_TYPE's parentheses, and 0 becomes null, so only
            // types declared with a length get one. Examples: varchar(64) gives 64; decimal(10,2)
            // gives length 10 and decimals 2; text, double and datetime give null.
            String columnType = resultSet.getString("COLUMN_TYPE");
            // The match must cover the whole type, so int(11) unsigned matches and gives 11, while
            // a type with no parentheses gives null.
            Long length = columnType.matches("\\w+\\(\\d+.*") ? Long.valueOf(columnType.replaceAll("^\\w+\\((\\d+).*$", "$1")) : null;
            column.setLength(Objects.equals(length, 0L) ?  null :length);
            // getObject with Integer.class keeps SQL NULL as null, so non-numeric types have no
            // decimals. A scale of 0 also becomes null, so decimal(10,0) has none.
            Integer numericScale = resultSet.getObject("NUMERIC_SCALE", Integer.class);
            column.setDecimals(Objects.equals(numericScale, 0) ?  null :numericScale);
            String columnKey = resultSet.getString("COLUMN_KEY");
            // Every key column gets position 1 here. getTable replaces this with the real order,
            // while the schema-wide listing keeps it as is.
            if ("PRI".equals(columnKey)) {
                column.setIsPrimaryKey(new IsPrimaryKey(true, 1));
            }
            columns.add(column);
        }

        return columns.stream().sorted(Comparator.comparing(Column::getSort)).collect(Collectors.toList());

    }

    /**
     * Options are added only when their source is present. EXTRA is checked case-insensitively by
     * substring, so DEFAULT_GENERATED on update CURRENT_TIMESTAMP yields onUpdateCurrentTimestamp.
     * An auto-increment column yields autoIncrement as well.
     */
    private List<OptionSpec> parseColumnOptions(ResultSet resultSet) throws SQLException {
        String columnType = resultSet.getString("COLUMN_TYPE");
        String characterSetName = resultSet.getString("CHARACTER_SET_NAME");
        String collationName = resultSet.getString("COLLATION_NAME");
        String extra = resultSet.getString("EXTRA");
        List<OptionSpec> optionSpecs = new ArrayList<>();
        if (StringUtils.isNotBlank(extra)) {
            extra = extra.toLowerCase();
            if (extra.contains("on update current_timestamp")) {
                optionSpecs.add(new OptionSpec("onUpdateCurrentTimestamp", "true"));
            }
            if (extra.contains("auto_increment")) {
                optionSpecs.add(new OptionSpec("autoIncrement", "true"));
            }
        }

        // The server reports a charset and collation only for character-typed columns, so numeric
        // and date columns get neither option.
        if (StringUtils.isNotBlank(characterSetName)) {
            optionSpecs.add(new OptionSpec("characterSet", characterSetName));
        }

        if (StringUtils.isNotBlank(collationName)) {
            optionSpecs.add(new OptionSpec("collation", collationName));
        }

        if (StringUtils.isNotBlank(columnType)) {
            String lowerType = columnType.toLowerCase();
            // Both flags are found by substring in the lowercased type, so int(10) unsigned
            // zerofill gives both unsigned and zerofill.
            if (lowerType.contains("unsigned")) {
                optionSpecs.add(new OptionSpec("unsigned", "true"));
            }
            if (lowerType.contains("zerofill")) {
                optionSpecs.add(new OptionSpec("zerofill", "true"));
            }
            // Values are cut from between the first "(" and the last character, then split on
            // commas and unwrapped one by one, keeping the case they were declared in, with a
            // doubled quote made single. Example: enum('A','it''s') gives the valueList "A,it's".
            if (lowerType.startsWith("set") || lowerType.startsWith("enum")) {
                int openIndex = columnType.indexOf("(");
                if (openIndex >=0) {
                    List<String> values =  Stream.of(columnType.substring(openIndex + 1, columnType.length() - 1).split(","))
                            .map(s -> MysqlConstant.unwrapString(s.trim()).replace("''", "'"))
                            .collect(Collectors.toList());
                    optionSpecs.add(new OptionSpec("valueList", String.join(",", values)));
                }
            }
        }
        return optionSpecs;
    }

    /**
     * With no parent it returns one node per database. With a database parent it returns three
     * opened folders, tables, views and events, each filled by its own query on the main
     * connection using only the parent's name.
     */
    public List<CatalogNode> getSchemaCatalog(CatalogNode parent) {
        if (parent == null) {
            List<Database> databases = listDatabase();
            return RDSCatalogFactory.createDatabases(databases);
        } else {
            List<CatalogNode> catalogNodes = new ArrayList<>();
            CatalogNode tables = RDSCatalogFactory.createTables(parent);
            Database db = new Database();
            db.setName(parent.getName());
            db.setId(NodeIdUtil.generateDatabasePath(getDataSource(), parent.getName()));
            tables.getChildren().addAll(listTables(db).stream().map(table -> RDSCatalogFactory.createTable(dataSource, table)).collect(Collectors.toList()));
            tables.setOpened(true);
            catalogNodes.add(tables);
            CatalogNode views = RDSCatalogFactory.createViews(parent);
            views.getChildren().addAll(listViews(db).stream().map(view -> RDSCatalogFactory.createView(dataSource,view)).collect(Collectors.toList()));
            views.setOpened(true);
            catalogNodes.add(views);
            CatalogNode events = RDSCatalogFactory.createEvents(parent);
            events.getChildren().addAll(listEvents(db).stream().map(event -> RDSCatalogFactory.createEvent(dataSource,event)).collect(Collectors.toList()));
            events.setOpened(true);
            catalogNodes.add(events);
            return catalogNodes;
        }
    }

    @Override
    public ConnectResult connect() {
        // The pool factory opens a MysqlJdbcConnection with each session's own schema and
        // properties. The schema listing that follows is the first use of the main connection, so
        // a failure there is thrown as a ServiceException and the SUCCESS state is never set.
        setConnectionPool(new ConnectionPool(session -> new MysqlJdbcConnection(createSqlConnection(mysqlConf, session))));
        ConnectResult connectResult =  new ConnectResult();
        connectResult.setCatalogNodes(listDatabase().stream().map(db -> RDSCatalogFactory.createDatabase(dataSource, db)).collect(Collectors.toList()));
        connectResult.setState(ConnectResult.ConnectState.SUCCESS);
        return connectResult;
    }

    /**
     * Synchronized so that concurrent first calls load the map once, and later calls return the
     * cached map without a query.
     */
    public synchronized  Map<String, String> getCollationCharsetMap() {
        if (collationCharsetMap != null) {
            return  collationCharsetMap;
        }

        // If preparing or running the query fails, the field stays null, so the next call tries
        // again, and this caller gets an empty map, so every charset lookup gives null.
        try {
            Connection connection = getMainConnection();
            PreparedStatement queryCollationPS = connection.prepareStatement("""                            
                    SELECT *
                    FROM information_schema.`COLLATION_CHARACTER_SET_APPLICABILITY`
                    """);
            ResultSet resultSet = queryCollationPS.executeQuery();
            collationCharsetMap = new HashMap<>();
            while (resultSet.next()) {
                // The map goes from each collation name to the charset it belongs to, for example
                // utf8mb4_0900_ai_ci to utf8mb4.
                collationCharsetMap.put(resultSet.getString("COLLATION_NAME"), resultSet.getString("CHARACTER_SET_NAME"));
            }
            ObjectUtils.close(resultSet, queryCollationPS);
        } catch (SQLException e) {
           return new HashMap<>();
        }
        return collationCharsetMap;
    }



    @Override
    public LanguageHandler getLanguageHandler() {
        return mysqlLanguageHandler;
    }


    public DataSource getDataSource() {
        return dataSource;
    }
}
