/*
 * Connects to an H2 database over JDBC and reads its metadata from INFORMATION_SCHEMA to build the
 * catalog tree, table details and CREATE scripts. connect installs a connection pool whose
 * connections come from createSqlConnection, and the metadata readers (listDatabase, listTables,
 * listViews, listTableByDatabase, getTable) all run on that pool's main connection, so connect has
 * to run before any of them. Schemas are presented as databases, and tables and views are listed
 * under each schema in separate folders. getTable merges columns, indexes and primary-key
 * positions into one Table and renders DDL from it. actionManager wires UI components that call
 * back into this executor.
 */
package com.mellanix.baize.core.plugin.h2;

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
import com.mellanix.baize.core.interaction.ui.DatasourceDetailActionComponent;
import com.mellanix.baize.core.interaction.ui.RDSDatabaseDetailActionComponent;
import com.mellanix.baize.core.interaction.ui.RDSDatabaseEditModal;
import com.mellanix.baize.core.interaction.ui.RDSTableDetailActionComponent;
import com.mellanix.baize.core.interaction.ui.RDSTableEditActionComponent;
import com.mellanix.baize.core.interaction.ui.RDSTableViewActionComponent;
import com.mellanix.baize.core.interaction.ui.dto.SqlGenerateResult;
import com.mellanix.baize.core.jdbc.CommonJdbcConnectorConf;
import com.mellanix.baize.core.jdbc.ConnectionException;
import com.mellanix.baize.core.jdbc.DDLSqlResult;
import com.mellanix.baize.core.jdbc.DatabaseDefinition;
import com.mellanix.baize.core.jdbc.JdbcConnectExecutor;
import com.mellanix.baize.core.jdbc.JdbcConnection;
import com.mellanix.baize.core.jdbc.JdbcConnectionProcessor;
import com.mellanix.baize.core.jdbc.JdbcErrorCode;
import com.mellanix.baize.core.jdbc.RDSActionHandler;
import com.mellanix.baize.core.jdbc.RDSCatalogFactory;
import com.mellanix.baize.core.jdbc.RDSDefinitionBuilder;
import com.mellanix.baize.core.jdbc.SqlHandler;
import com.mellanix.baize.core.plugin.ConnectionPool;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.core.plugin.ConnectionSessionContext;
import com.mellanix.baize.core.plugin.language.LanguageHandler;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.h2.Driver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2ConnectExecutor extends JdbcConnectExecutor {

    private static final Logger log = LoggerFactory.getLogger(H2ConnectExecutor.class);

    /**
     * Supplied by the two-argument constructor or by setDataSource. It is used to build node ids
     * and catalog nodes, so it must be set before listing.
     */
    private DataSource dataSource;
    /**
     * Read by getUrl and by connect. The no-arg constructor leaves it unset, and no method shown
     * here assigns it afterwards.
     */
    private CommonJdbcConnectorConf connectorConf;
    private H2SqlHandler h2SqlHandler;
    private H2LanguageHandler h2LanguageHandler;

    /**
     * Both handlers receive this executor while it is still being constructed, and each instance
     * keeps exactly one of each, which the getters return.
     */
    public H2ConnectExecutor(DataSource dataSource, CommonJdbcConnectorConf connectorConf) {
        this.dataSource = dataSource;
        this.connectorConf = connectorConf;
        this.h2SqlHandler = new H2SqlHandler(this);
        this.h2LanguageHandler = new H2LanguageHandler(this);
    }

    /**
     * Leaves dataSource and connectorConf unset. setDataSource can fill in the first one later.
     */
    public H2ConnectExecutor() {
        this.h2SqlHandler = new H2SqlHandler(this);
        this.h2LanguageHandler = new H2LanguageHandler(this);
    }


    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * A new ActionManager and new components are built on every call, and each component holds a
     * reference back to this executor.
     */
    @Override
    public ActionManager actionManager() {
        ActionManager actionManager = new ActionManager(
                new RDSActionHandler(this)
        );
        actionManager.getComponentFactory().setTableDetail(new RDSTableDetailActionComponent(this));
        actionManager.getComponentFactory().setTableEdit(new RDSTableEditActionComponent(this));
        actionManager.getComponentFactory().setTableView(new RDSTableViewActionComponent(this));
        // getDatabase here builds the Database from the given name and schemas without querying
        // H2. listViews delegates to the outer executor, so views come from
        // INFORMATION_SCHEMA.VIEWS.
        actionManager.getComponentFactory().setDatabaseDetail(new RDSDatabaseDetailActionComponent(this) {
            @Override
            protected Database getDatabase(List<String> schemas, String name) {
                Database database = new Database();
                database.setName(name);
                database.setSchemas(schemas);
                return database;
            }

            @Override
            protected List<Table> listViews(Database database) {
                return H2ConnectExecutor.this.listViews(database);
            }
        });
        // The DDL is produced by the shared h2SqlHandler and is not executed here; the caller
        // receives the statements.
        actionManager.getComponentFactory().setDatasourceDetail(new DatasourceDetailActionComponent(this) {

            // One drop statement per named schema, in the request's order.
            @Override
            public SqlGenerateResult deleteDatabases(JSONObject data) throws ConnectionException {
                SqlGenerateResult result = new SqlGenerateResult();
                result.setSqlResults(new ArrayList<>());
                for (String name : data.getJSONArray("names").toJavaList(String.class)) {
                    DDLSqlResult sqlResult = h2SqlHandler.deleteDatabaseSql(new DatabaseDefinition(new Database(name)));
                    // Each result is tagged with its schema name so the caller can match
                    // statements back to the selected names.
                    sqlResult.setName(name);
                    result.getSqlResults().add(sqlResult);
                }
                return result;
            }
        });
        actionManager.getComponentFactory().setDatabaseEditModal(new RDSDatabaseEditModal(this));
        return actionManager;
    }


    /**
     * User, password and advanced properties come from the conf passed in, but the URL comes from
     * getUrl, which reads this executor's connectorConf. The result is whether SELECT 1 produced a
     * result set. The connection is closed by try-with-resources, and SQL failures are rethrown as
     * ConnectionException.
     */
    @Override
    public boolean testConnection(ConnectorConf connectionConf) throws ConnectionException {
        try {
            try (Connection jdbcConnection = createSqlConnection((CommonJdbcConnectorConf) connectionConf, ConnectionSessionContext.getSession());) {
                PreparedStatement preparedStatement = jdbcConnection.prepareStatement("SELECT 1");
                boolean hasResultSet = preparedStatement.execute();
                ObjectUtils.close(preparedStatement);
                return hasResultSet;
            }
        } catch (SQLException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    /**
     * Property precedence follows the order of the puts below: user and password first, then
     * advanced settings, then session properties. A later put replaces an earlier one with the
     * same key. For example, an advanced "user" entry overrides conf.getUser(), and a session
     * "user" overrides both.
     */
    private Connection createSqlConnection(CommonJdbcConnectorConf conf, ConnectionSession session) throws ConnectionException {
        try {
            Driver driver = new Driver();
            Properties properties = new Properties();
            String url = getUrl(session);

            // A null user or password is simply left out; Properties itself rejects null values.
            if (Objects.nonNull(conf.getUser())) {
                properties.put("user", conf.getUser());
            }
            if (Objects.nonNull(conf.getPassword())) {
                properties.put("password", conf.getPassword());
            }
            Properties advanced = conf.getAdvanced();
            if (CollectionUtils.isNotEmpty(advanced)) {
                properties.putAll(advanced);
            }
            if (CollectionUtils.isNotEmpty(session.getProperties())) {
                properties.putAll(session.getProperties());
            }
            // Any exception from building the properties or opening the connection, runtime ones
            // included, is wrapped as a ConnectionException.
            return JdbcConnectionProcessor.createConnection(url, properties, conf, driver);
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * The session argument is not consulted, so every connection opens the URL configured in
     * connectorConf.
     */
    private String getUrl(ConnectionSession session) {
        return connectorConf.getUrl();
    }

    /**
     * Needs the pool that connect installs; in this class connect is the only method that sets it.
     * The returned connection is shared, so callers close only their statements and result sets
     * and never the connection.
     */
    private Connection getMainConnection() {
        JdbcConnection mainConnection = (JdbcConnection) getConnectionPool().getMainConnection();
        return mainConnection.getConnection();
    }

    /**
     * Only the root datasource node has child schemas. Every other node type yields an empty list.
     */
    @Override
    public List<Database> listSchemas(CatalogNode catalogNode) {
        // 检查catalog类型，如果是根节点，则只返回数据库
        if (Objects.equals(catalogNode.getType(), "datasource")) {
            return listDatabase();
        }
        return CollectionUtils.emptyList();

    }

    /**
     * Every schema except INFORMATION_SCHEMA is returned. Each entry gets a path id built from the
     * data source and the schema name, plus an empty options list.
     */
    public List<Database> listDatabase() {
        try {
            Connection connection = getMainConnection();
            List<Database> databases = Lists.newArrayList();

            // H2数据库查询所有用户schema，排除系统schema
            String sql = "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA " +
                    "WHERE SCHEMA_NAME NOT IN ('INFORMATION_SCHEMA')";

            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                String schemaName = resultSet.getString("SCHEMA_NAME");
                Database database = new Database();
                database.setName(schemaName);
                database.setOptions(Lists.newArrayList());
                database.setId(NodeIdUtil.generateDatabasePath(getDataSource(), database.getName()));
                databases.add(database);
            }
            // Statements and result sets are closed only on the normal path; a SQLException skips
            // this line and is rethrown as ServiceException.
            ObjectUtils.close(resultSet, preparedStatement);
            return databases;
        } catch (SQLException e) {
            throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, e);
        }
    }

    /**
     * A null parent means the root, which lists schemas as database nodes. For a schema node, two
     * opened folders are returned, tables first and then views, each filled from a fresh query.
     */
    @Override
    public List<CatalogNode> getSchemaCatalog(CatalogNode parent) {
        if (parent == null) {
            return RDSCatalogFactory.createDatabases(listDatabase());
        } else {
            List<CatalogNode> catalogNodes = new ArrayList<>();
            Database db = new Database();
            db.setName(parent.getName());
            // listTables and listViews read only the name, so the id set here does not affect
            // which rows are returned.
            db.setId(NodeIdUtil.generateDatabasePath(getDataSource(), parent.getName()));
            CatalogNode tables = RDSCatalogFactory.createTables(parent);
            tables.getChildren().addAll(this.listTables(db).stream().map(table -> RDSCatalogFactory.createTable(dataSource, table)).collect(Collectors.toList()));
            tables.setOpened(true);
            catalogNodes.add(tables);
            CatalogNode views = RDSCatalogFactory.createViews(parent);
            views.getChildren().addAll(this.listViews(db).stream().map(view -> RDSCatalogFactory.createView(dataSource, view)).collect(Collectors.toList()));
            views.setOpened(true);
            catalogNodes.add(views);
            return catalogNodes;
        }
    }

    @Override
    public List<Table> listTableByDatabase(CatalogNode catalogNode) {
        return listTableByDatabase(new Database(catalogNode.getName()));
    }

    /**
     * Fetches the tables and the columns of the whole schema in two queries, then attaches columns
     * by table name. A table with no column rows ends up with null columns rather than an empty
     * list.
     */
    public List<Table> listTableByDatabase(Database database) {
        try {
            Connection connection = getMainConnection();
            List<Table> tables = this.listTables(database);
            List<Column> columns = listColumnsByDbs(connection, database);
            // groupingBy keeps the list order within each group. Because parseColumn sorts by
            // ordinal position, each table's columns stay in position order even after
            // interleaving; for example, A1, B1, A2 groups into A: [A1, A2] and B: [B1].
            Map<String, List<Column>> tableColumns = columns.stream().collect(Collectors.groupingBy(Column::getTableName));
            for (Table table : tables) {
                table.setColumns(tableColumns.get(table.getName()));
            }
            return tables;
        } catch (SQLException e) {
            throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, e);
        }

    }

    /**
     * Views are excluded through TABLE_TYPE, so they appear only under the views folder built from
     * listViews. REMARKS becomes the table comment.
     */
    public List<Table> listTables(Database database) {
        try {
            Connection connection = getMainConnection();
            List<Table> tables = Lists.newArrayList();
            String sql = "SELECT TABLE_NAME, REMARKS FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_TYPE <> 'VIEW'";
            PreparedStatement queryTablePS = connection.prepareStatement(sql);
            queryTablePS.setString(1, database.getName());
            ResultSet resultSet = queryTablePS.executeQuery();
            while (resultSet.next()) {
                Table table = new Table(TableType.table);
                table.setName(resultSet.getString("TABLE_NAME"));
                table.setSchemas(CollectionUtils.singletonList(database.getName()));
                table.setComment(resultSet.getString("REMARKS"));
                table.setId(NodeIdUtil.generatePath(dataSource, TableType.table, table.getName(), table.getSchemas()));
                table.setOptions(new ArrayList<>());
                tables.add(table);
            }
            ObjectUtils.close(resultSet, queryTablePS);
            return tables;
        } catch (SQLException e) {
            throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, e);
        }
    }

    /**
     * Each view's create script is rebuilt from VIEW_DEFINITION with only the quoted view name and
     * no schema prefix. For example, view V defined as SELECT 1 becomes CREATE VIEW "V" AS SELECT
     * 1.
     */
    public List<Table> listViews(Database database) {
        try {
            Connection connection = getMainConnection();
            List<Table> tables = Lists.newArrayList();
            String sql = "SELECT TABLE_NAME, VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = ?";
            PreparedStatement queryTablePS = connection.prepareStatement(sql);
            queryTablePS.setString(1, database.getName());
            ResultSet resultSet = queryTablePS.executeQuery();
            while (resultSet.next()) {
                Table table = new Table(TableType.view);
                table.setName(resultSet.getString("TABLE_NAME"));
                table.setSchemas(CollectionUtils.singletonList(database.getName()));
                String viewDefinition = resultSet.getString("VIEW_DEFINITION");
                String createViewSql = String.format("CREATE VIEW \"%s\" AS %s", table.getName(), viewDefinition);
                table.setCreateSql(createViewSql);
                table.setId(NodeIdUtil.generatePath(dataSource, TableType.view, table.getName(), table.getSchemas()));
                table.setOptions(new ArrayList<>());
                tables.add(table);
            }
            ObjectUtils.close(resultSet, queryTablePS);
            return tables;
        } catch (SQLException e) {
            throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, e);
        }
    }

    /**
     * Decodes the schema and table name from the catalog path and returns null when no such row
     * exists. Otherwise it attaches the columns, marks primary-key columns, keeps the remaining
     * indexes and sets the generated CREATE TABLE script.
     */
    @Override
    public Table getTable(String tableCatalogId) {
        try {
            NodePath path = NodePath.fromString(tableCatalogId);
            Database database = new Database(NodeIdUtil.parseSchemasFromTablePath(path));
            String tableName = NodeIdUtil.parseTableNameFromTablePath(path);
            Connection connection = getMainConnection();
            Table table = null;
            String sql = "SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";
            PreparedStatement queryTablePS = connection.prepareStatement(sql);
            queryTablePS.setString(1, database.getName());
            queryTablePS.setString(2, tableName);
            ResultSet resultSet = queryTablePS.executeQuery();

            // Every match is typed as TableType.table, and only the first row is read.
            if (resultSet.next()) {
                table = new Table(TableType.table);
                table.setId(tableCatalogId);
                table.setName(resultSet.getString("TABLE_NAME"));
                table.setSchemas(CollectionUtils.singletonList(database.getName()));
                table.setComment(resultSet.getString("REMARKS"));
                table.setOptions(new ArrayList<>());
            }
            ObjectUtils.close(resultSet, queryTablePS);
            if (table == null) {
                return null;
            }

            // 字段列表
            table.setColumns(listColumnsByTable(connection, database, tableName));

            List<Index> indices = listIndexByTable(connection, database, tableName);
            // listIndexByTable sets the type "PRIMARY KEY" only when H2's INDEX_TYPE_NAME says so.
            // That is what separates the key from unique and plain indexes here.
            Optional<Index> primary = indices.stream().filter(index -> "PRIMARY KEY".equals(index.getIndexType())).findFirst();
            // 主键信息
            if (primary.isPresent()) {
                // The key fields are indexed by column name so that each column can look up its
                // position inside the key. Collectors.toMap throws if two fields share a name.
                Map<String, IndexField> keyFieldsByName = primary.get().getFields().stream().collect(Collectors.toMap(IndexField::getName, Function.identity()));
                for (Column column : table.getColumns()) {
                    IndexField indexField = keyFieldsByName.get(column.getName());
                    if (indexField != null) {
                        // The position comes from the index's ORDINAL_POSITION. For a key on (B,
                        // A), B gets 1 and A gets 2, whatever their order in the table.
                        column.setIsPrimaryKey(new IsPrimaryKey(true, indexField.getPosition()));
                    }
                }
            }
            // The primary key is left out of the index list because it is already expressed
            // through the columns' IsPrimaryKey and through the PRIMARY KEY clause of the DDL.
            table.setIndexes(indices.stream().filter(index -> !("PRIMARY KEY".equals(index.getIndexType()))).collect(Collectors.toList()));
            // 生成CREATE TABLE SQL
            table.setCreateSql(generateCreateTableDDL(database, table));
            return table;
        } catch (SQLException e) {
            throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, e);
        }
    }

    /**
     * 生成CREATE TABLE DDL语句
     *
     * @param database 数据库对象
     * @param table 表对象
     * @return CREATE TABLE DDL语句
     */
    private String generateCreateTableDDL(Database database, Table table) {
        // An empty string means no script: a table without columns cannot form a valid CREATE
        // TABLE.
        if (table == null || CollectionUtils.isEmpty(table.getColumns())) {
            return "";
        }

        StringBuilder ddl = new StringBuilder();

        // CREATE TABLE 语句
        String fullTableName = "";
        // With a schema, the name is qualified, as in "PUBLIC"."T". The same fullTableName is
        // reused in the COMMENT ON statements below so they target the same table.
        if (StringUtils.isNotBlank(database.getName())) {
            fullTableName = "\"" + database.getName() + "\"" + "." + "\"" + table.getName() + "\"";
            ddl.append("CREATE TABLE ").append(fullTableName).append(" (\n");
        } else {
            fullTableName = "\"" + table.getName() + "\"";
            ddl.append("CREATE TABLE ").append(fullTableName).append(" (\n");
        }

        List<String> columnDefinitions = new ArrayList<>();
        List<String> primaryKeyColumns = new ArrayList<>();
        List<String> columnComments = new ArrayList<>();

        // 构建列定义
        for (Column column : table.getColumns()) {
            StringBuilder columnDef = new StringBuilder();
            columnDef.append("    \"").append(column.getName()).append("\"");

            // 数据类型
            columnDef.append(" ").append(column.getType());

            // 长度和精度处理
            if (column.getLength() != null && column.getLength() > 0) {
                // Whenever decimals are positive, the precision and scale pair is written whatever
                // the type. A length alone is written only for types accepted by needsLength. For
                // example, NUMERIC with 10 and 2 gives NUMERIC(10,2), CHARACTER VARYING with 255
                // gives CHARACTER VARYING(255), and INTEGER with precision 32 gets no suffix.
                if (column.getDecimals() != null && column.getDecimals() > 0) {
                    // Decimal 类型，如 DECIMAL(10,2)
                    columnDef.append("(").append(column.getLength())
                            .append(",").append(column.getDecimals()).append(")");
                } else if (needsLength(column.getType())) {
                    // 文本类型，如 VARCHAR(255)
                    columnDef.append("(").append(column.getLength()).append(")");
                }
            }

            // 非空约束
            if (column.getNotNull()) {
                columnDef.append(" NOT NULL");
            }

            // The default is appended as raw text from COLUMN_DEFAULT, without quoting, so it must
            // already be a valid H2 expression.
            if (StringUtils.isNotBlank(column.getDefaultValue())) {
                columnDef.append(" DEFAULT ").append(column.getDefaultValue());
            }

            columnDefinitions.add(columnDef.toString());

            // 收集主键列
            if (column.getIsPrimaryKey() != null && column.getIsPrimaryKey().isValue()) {
                // Key columns are collected in table column order, not in their key positions. For
                // a key on (B, A) over columns A, B, the clause reads PRIMARY KEY ("A", "B").
                primaryKeyColumns.add("\"" + column.getName() + "\"");
            }

            // 收集列备注
            if (StringUtils.isNotBlank(column.getComment())) {
                // Single quotes are doubled to escape them in the SQL literal, so O'Brien becomes
                // 'O''Brien'.
                String columnComment = String.format("COMMENT ON COLUMN %s.%s IS '%s'",
                        fullTableName,
                        "\"" + column.getName() + "\"",
                        column.getComment().replace("'", "''")
                );
                columnComments.add(columnComment);
            }
        }

        // 添加所有列定义
        ddl.append(String.join(",\n", columnDefinitions));

        // 添加主键约束
        if (!primaryKeyColumns.isEmpty()) {
            ddl.append(",\n    PRIMARY KEY (").append(String.join(", ", primaryKeyColumns)).append(")");
        }

        // Sample result: CREATE TABLE "PUBLIC"."T" ( "ID" INTEGER NOT NULL, "NAME" CHARACTER
        // VARYING(255), PRIMARY KEY ("ID") ); followed by any COMMENT ON statements, each on its
        // own line.
        ddl.append("\n)");

        ddl.append(";");

        // 添加表备注
        if (StringUtils.isNotBlank(table.getComment())) {
            ddl.append("\n").append("COMMENT ON TABLE ").append(fullTableName).append(" IS '")
                    .append(table.getComment().replace("'", "''")).append("';");
        }

        // 添加列备注
        if (!columnComments.isEmpty()) {
            // The join supplies the separators between statements, and the trailing append
            // terminates the last one.
            ddl.append("\n").append(String.join(";\n", columnComments)).append(";");
        }

        return ddl.toString();
    }

    /**
     * 判断数据类型是否需要长度参数
     *
     * @param type 数据类型
     * @return 是否需要长度
     */
    boolean needsLength(String type) {
        if (type == null) return false;

        // Matching is by substring, so H2 type names such as "CHARACTER VARYING", "BINARY
        // VARYING" and "NUMERIC" get a length (a precision), while "INTEGER" does not.
        String upperType = type.toUpperCase();
        // H2数据库中需要长度参数的数据类型
        return upperType.contains("VARCHAR") ||
                upperType.contains("CHAR") ||
                upperType.contains("BINARY") ||
                upperType.contains("VARBINARY") ||
                upperType.contains("NUMERIC") ||
                upperType.contains("DECIMAL");
    }

    /**
     * Rows come ordered by table name and then position. parseColumn then sorts the whole list by
     * position alone with a stable sort, which interleaves tables: A1, A2, B1 becomes A1, B1, A2.
     * listTableByDatabase regroups the list by table.
     */
    public List<Column> listColumnsByDbs(Connection connection, Database database) throws SQLException {

        String sql = "SELECT * FROM INFORMATION_SCHEMA.COLUMNS " +
                "WHERE TABLE_SCHEMA = ? " +
                "ORDER BY TABLE_NAME, ORDINAL_POSITION";
        PreparedStatement queryColumnPS = connection.prepareStatement(sql);
        queryColumnPS.setString(1, database.getName());
        ResultSet resultSet = queryColumnPS.executeQuery();
        List<Column> columns = parseColumn(resultSet);
        ObjectUtils.close(resultSet, queryColumnPS);
        return columns;
    }

    /**
     * Same parsing as listColumnsByDbs, restricted to one table. The list stays in ordinal order
     * and becomes the column order of the generated DDL.
     */
    public List<Column> listColumnsByTable(Connection connection, Database database, String tableName) throws SQLException {

        String sql = "SELECT * FROM INFORMATION_SCHEMA.COLUMNS " +
                "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? " +
                "ORDER BY ORDINAL_POSITION";
        PreparedStatement queryColumnPS = connection.prepareStatement(sql);
        queryColumnPS.setString(1, database.getName());
        queryColumnPS.setString(2, tableName);
        ResultSet resultSet = queryColumnPS.executeQuery();
        List<Column> columns = parseColumn(resultSet);
        ObjectUtils.close(resultSet, queryColumnPS);
        return columns;
    }

    /**
     * Reads every remaining row of the result set and leaves closing it to the caller. Each Column
     * gets a fresh options list.
     */
    private List<Column> parseColumn(ResultSet resultSet) throws SQLException {
        List<Column> columns = new ArrayList<>();

        while (resultSet.next()) {
            Column column = new Column();
            column.setName(resultSet.getString("COLUMN_NAME"));
            column.setTableName(resultSet.getString("TABLE_NAME"));
            // getInt returns 0 for a SQL NULL, so a missing position would sort first.
            column.setSort(resultSet.getInt("ORDINAL_POSITION"));

            column.setDefaultValue(resultSet.getString("COLUMN_DEFAULT"));
            // Only the exact value "NO" marks a column NOT NULL; any other value, null included,
            // leaves it nullable.
            column.setNotNull("NO".equals(resultSet.getString("IS_NULLABLE")));
            column.setType(resultSet.getString("DATA_TYPE"));
            column.setComment(resultSet.getString("REMARKS"));

            // 检查是否为自增（H2使用IDENTITY）
            boolean isIdentity = false;
            // If the IS_IDENTITY column cannot be read, the column is treated as not an identity
            // column instead of failing the whole listing.
            try {
                isIdentity = "YES".equals(resultSet.getString("IS_IDENTITY"));
            } catch (SQLException e) {
                // 读取 IS_IDENTITY 列失败时忽略
            }

            // 长度信息
            Long characterMaximumLength = ObjectUtils.convertToLong(resultSet.getObject("CHARACTER_MAXIMUM_LENGTH"));
            Long numericPrecision = ObjectUtils.convertToLong(resultSet.getObject("NUMERIC_PRECISION"));
            // The character length wins over numeric precision. For example, CHARACTER
            // VARYING(255) gives 255, while NUMERIC(10,2) has no character length and falls back
            // to precision 10.
            Long length = (characterMaximumLength != null) ? characterMaximumLength :
                    (numericPrecision != null ? numericPrecision : null);
            // A zero length or zero scale is stored as null, so the DDL writes no suffix for it.
            // This is why DECIMAL(10,0) is emitted as a bare DECIMAL.
            column.setLength(Objects.equals(length, 0L) ? null : length);

            Integer numericScale = ObjectUtils.convertToInteger(resultSet.getObject("NUMERIC_SCALE"));
            column.setDecimals(Objects.equals(numericScale, 0) ? null : numericScale);

            // 选项配置
            column.setOptions(new ArrayList<>());
            // Identity columns are flagged only through this option. The generated DDL does not
            // include it.
            if (isIdentity) {
                // 使用OptionSpec创建自增选项
                column.getOptions().add(new OptionSpec("autoIncrement", "true"));
            }

            columns.add(column);
        }

        // 按ORDINAL_POSITION排序
        return columns.stream()
                .sorted(Comparator.comparing(Column::getSort))
                .collect(Collectors.toList());
    }

    /**
     * 获取表的索引信息
     */
    private List<Index> listIndexByTable(Connection connection, Database database, String tableName) throws SQLException {
        // Rows are grouped by index name, and the type is fixed from the first row of each index.
        // Fields are appended in ORDINAL_POSITION order. Because the map is a HashMap, the
        // returned list is not ordered by index name.
        List<Index> indexes = Lists.newArrayList();

        // The LEFT JOIN keeps an index that has no column rows. Such an index yields one field
        // with a null name and position 0, because getInt maps SQL NULL to 0.
        String sql = """
                        SELECT T1.INDEX_NAME, T1.TABLE_NAME , T1.INDEX_TYPE_NAME, T2.COLUMN_NAME, T2.ORDINAL_POSITION, T2.ORDERING_SPECIFICATION, T2.IS_UNIQUE
                          FROM INFORMATION_SCHEMA.INDEXES t1
                          LEFT JOIN INFORMATION_SCHEMA.index_columns t2
                          ON t1.TABLE_SCHEMA = t2.TABLE_SCHEMA AND t1.TABLE_NAME = t2.TABLE_NAME AND t1.INDEX_NAME = t2.INDEX_NAME WHERE t1.TABLE_SCHEMA = ? AND t1.TABLE_NAME = ? ORDER BY t1.INDEX_NAME,t2.ORDINAL_POSITION
                """;

        PreparedStatement queryIndexPS = connection.prepareStatement(sql);
        queryIndexPS.setString(1, database.getName());
        queryIndexPS.setString(2, tableName);
        ResultSet resultSet = queryIndexPS.executeQuery();

        // 按索引名分组
        Map<String, Index> indexMap = new HashMap<>();

        while (resultSet.next()) {
            String indexName = resultSet.getString("INDEX_NAME");
            String indexType = resultSet.getString("INDEX_TYPE_NAME");
            String columnName = resultSet.getString("COLUMN_NAME");
            int ordinalPosition = resultSet.getInt("ORDINAL_POSITION");

            Index index = indexMap.get(indexName);
            if (index == null) {
                index = new Index();
                index.setName(indexName);
                // The method is always reported as BTREE; nothing is read from H2 to choose it.
                index.setIndexMethod("BTREE");
                // getBoolean returns false for SQL NULL, so an index without column rows is
                // classed as a plain INDEX unless H2 reports it as the primary key.
                boolean isUnique = Objects.equals(resultSet.getBoolean("IS_UNIQUE"), true);
                boolean isPrimary = Objects.equals(indexType, "PRIMARY KEY");

                if (isPrimary) {
                    index.setIndexType("PRIMARY KEY");
                } else if (isUnique) {
                    index.setIndexType("UNIQUE");
                } else {
                    index.setIndexType("INDEX");
                }

                index.setFields(new ArrayList<>());
                indexMap.put(indexName, index);
            }

            // 添加索引字段
            IndexField indexField = new IndexField();
            indexField.setName(columnName);
            indexField.setPosition(ordinalPosition);

            index.getFields().add(indexField);
        }

        ObjectUtils.close(resultSet, queryIndexPS);
        indexes.addAll(indexMap.values());
        return indexes;
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }


    @Override
    public ConnectResult connect() {
        // Every pooled connection is created through createSqlConnection with this executor's
        // connectorConf and the requesting session.
        this.setConnectionPool(new ConnectionPool(session -> new JdbcConnection(createSqlConnection(connectorConf, session))));
        ConnectResult connectResult = new ConnectResult();
        // listDatabase runs right after the pool is installed and reads through its main
        // connection. A failure there surfaces as a ServiceException, not as a result with a state
        // other than SUCCESS.
        connectResult.setCatalogNodes(this.listDatabase().stream().map(db -> RDSCatalogFactory.createDatabase(dataSource, db)).collect(Collectors.toList()));
        connectResult.setState(ConnectResult.ConnectState.SUCCESS);
        return connectResult;
    }

    @Override
    public LanguageHandler getLanguageHandler() {
        return h2LanguageHandler;
    }

    @Override
    public SqlHandler getSqlHandler() {
        return h2SqlHandler;
    }

    /**
     * Unlike the SQL and language handlers, a new builder is created on every call.
     */
    @Override
    public RDSDefinitionBuilder getDefinitionBuilder() {
        return new H2RDSDefinitionBuilder(this);
    }
}
