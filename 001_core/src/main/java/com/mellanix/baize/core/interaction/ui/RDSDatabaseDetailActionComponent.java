/*
 * Serves the relational database detail view. It loads a database with its tables, views and
 * events from a node id, and generates DDL scripts for chosen tables or views. Node ids are parsed
 * into a NodePath whose segments name the database. Tables are listed through the
 * RDSConnectExecutor, a subclass resolves the database, and views and events are null unless
 * overridden. Table DDL is refetched per table from the executor, while view DDL is read from the
 * listed view objects.
 */
package com.mellanix.baize.core.interaction.ui;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.util.AssertUtils;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.config4ui.CatalogNode;
import com.mellanix.baize.core.config4ui.NodeIdUtil;
import com.mellanix.baize.core.config4ui.NodePath;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.entity.TableType;
import com.mellanix.baize.core.interaction.ui.dto.DatabaseDeleteTableRequest;
import com.mellanix.baize.core.interaction.ui.dto.DatabaseDetailDTO;
import com.mellanix.baize.core.interaction.ui.dto.DatabaseTableDdlRequest;
import com.mellanix.baize.core.interaction.ui.dto.SqlGenerateResult;
import com.mellanix.baize.core.jdbc.SqlResult;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.core.plugin.RDSConnectExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class RDSDatabaseDetailActionComponent implements UIActionComponent {

  private RDSConnectExecutor rdsConnectExecutor;

  public RDSDatabaseDetailActionComponent(RDSConnectExecutor rdsConnectExecutor) {
    this.rdsConnectExecutor = rdsConnectExecutor;
  }

  public RDSConnectExecutor getRDSConnectExecutor() {
    return rdsConnectExecutor;
  }

  /**
   * The database that getDatabase returns, not the one built from the path, feeds the table, view
   * and event lists. When getDatabase returns null, AssertUtils fails with "database not found".
   */
  public DatabaseDetailDTO getDatabaseDetail(JSONObject params) {
    String id = params.getString("id");
    NodePath path = NodeIdUtil.parseId(id);
    Database database = new Database(path.getPaths());
    String name = database.getName();
    List<String> schemas = database.getSchemas();
    DatabaseDetailDTO databaseDetail = new DatabaseDetailDTO();
    Database db = getDatabase(schemas, name);
    AssertUtils.notNull(db, "database not found");
    databaseDetail.setDatabase(db);
    databaseDetail.setTables(listTables(databaseDetail.getDatabase()));
    databaseDetail.setViews(listViews(databaseDetail.getDatabase()));
    databaseDetail.setEvents(listEvents(databaseDetail.getDatabase()));
    return databaseDetail;
  }

  /**
   * Returns an empty result with no session or SQL unless a subclass overrides it.
   */
  protected SqlGenerateResult generateDeleteSql(DatabaseDeleteTableRequest params) {
    return new SqlGenerateResult();
  }

  public SqlGenerateResult generateTableDDLSql(DatabaseTableDdlRequest request) {
    SqlGenerateResult result = new SqlGenerateResult();
    String databaseId = request.getDatabaseId();
    AssertUtils.notNull(databaseId, "databaseId is null");
    NodePath dbPath = NodeIdUtil.parseId(databaseId);
    List<String> paths = dbPath.getPaths();
    Database database = new Database(paths);
    // The session is set before the early returns, so every result carries the database's path
    // segments as schemas even when it holds no SQL.
    result.setSession(ConnectionSession.create());
    result.getSession().setSchemas(paths);
    List<Table> allTables = listTables(database);
    if (CollectionUtils.isEmpty(allTables)) {
      // The early returns leave sqlResults at SqlGenerateResult's default.
      return result;
    }
    List<Table> targetTables;
    // Boolean.TRUE.equals treats a null flag as false, so a missing flag falls back to the name
    // list.
    if (Boolean.TRUE.equals(request.getContainsAllTables())) {
      targetTables = allTables;
    } else {
      if (CollectionUtils.isEmpty(request.getNames())) {
        return result;
      }
      // Names that match no listed table are ignored, and duplicates collapse. For example, names
      // [a, a, x] with tables a and b select only a.
      Set<String> nameSet = request.getNames().stream().collect(Collectors.toSet());
      targetTables = allTables.stream().filter(t -> nameSet.contains(t.getName()))
          .collect(Collectors.toList());
    }
    List<SqlResult> sqlResults = new ArrayList<>();
    for (Table table : targetTables) {
      // Each table's node id is built from the datasource id, the table type and the database
      // segments followed by the table name. For example, paths [db1] and table t1 give segments
      // [db1, t1].
      NodePath tablePath = new NodePath(dbPath.getDatasourceId(), TableType.table.name());
      tablePath.getPaths().addAll(paths);
      tablePath.getPaths().add(table.getName());
      Table fullTable = getRDSConnectExecutor().getTable(tablePath.toString());
      // Tables that come back null, or with blank create SQL, are skipped.
      if (fullTable != null && !StringUtils.isBlank(fullTable.getCreateSql())) {
        // A semicolon is appended only when missing, so "CREATE TABLE t (id int)" becomes "CREATE
        // TABLE t (id int);".
        sqlResults.add(SqlResult.builder().name(table.getName()).
            sql(fullTable.getCreateSql().endsWith(";") ? fullTable.getCreateSql()
                : fullTable.getCreateSql() + ";").build());
      }
    }
    result.setSqlResults(sqlResults);
    return result;
  }

  /**
   * Follows the same flow as table DDL, but takes SQL directly from the listed views. With the
   * base listViews returning null, the result holds only the session.
   */
  public SqlGenerateResult generateViewDDLSql(DatabaseTableDdlRequest request) {
    SqlGenerateResult result = new SqlGenerateResult();
    String databaseId = request.getDatabaseId();
    AssertUtils.notNull(databaseId, "databaseId is null");
    NodePath dbPath = NodeIdUtil.parseId(databaseId);
    List<String> paths = dbPath.getPaths();
    Database database = new Database(paths);
    result.setSession(ConnectionSession.create());
    result.getSession().setSchemas(paths);
    List<Table> allViews = listViews(database);
    if (CollectionUtils.isEmpty(allViews)) {
      return result;
    }
    List<Table> targetViews;
    if (Boolean.TRUE.equals(request.getContainsAllTables())) {
      targetViews = allViews;
    } else {
      if (CollectionUtils.isEmpty(request.getNames())) {
        return result;
      }
      Set<String> nameSet = request.getNames().stream().collect(Collectors.toSet());
      targetViews = allViews.stream().filter(v -> nameSet.contains(v.getName()))
          .collect(Collectors.toList());
    }
    List<SqlResult> sqlResults = new ArrayList<>();
    for (Table view : targetViews) {
      if (StringUtils.isBlank(view.getCreateSql())) {
        continue;
      }
      sqlResults.add(SqlResult.builder().name(view.getName()).sql(view.getCreateSql().endsWith(";") ? view.getCreateSql()
          : view.getCreateSql() + ";")
          .build());
    }
    result.setSqlResults(sqlResults);
    return result;
  }

  /**
   * Returns null, not an empty list; getDatabaseDetail stores it in the DTO as is.
   */
  protected List<Table> listEvents(Database database) {
    return null;
  }

  /**
   * Returns null. generateViewDDLSql then stops after setting the session, and getDatabaseDetail
   * stores null views.
   */
  protected List<Table> listViews(Database database) {
    return null;
  }

  /**
   * Only the database name goes into the catalog node; the schema segments from the path are not
   * included.
   */
  protected List<Table> listTables(Database database) {
    CatalogNode catalogNode = new CatalogNode();
    catalogNode.setName(database.getName());
    return rdsConnectExecutor.listTableByDatabase(catalogNode);
  }

  /**
   * Subclasses resolve a database from its schema segments and name. Returning null makes
   * getDatabaseDetail fail its not-null assertion.
   */
  protected abstract Database getDatabase(List<String> schemas, String name);
}
