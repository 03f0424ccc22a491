/*
 * Supplies the MySQL side of the database detail view: finding one database with its size, listing
 * its tables, views and events, and building drop statements for items chosen for deletion. Every
 * call goes through the executor held by the parent class, cast to MysqlConnectExecutor, or
 * through its SQL handler cast to MysqlSqlHandler. The executor given to the constructor therefore
 * has to be of those types, or the casts throw ClassCastException.
 */
package com.mellanix.baize.plugins;

import com.mellanix.baize.common.util.AssertUtils;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.config4ui.NodeIdUtil;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.interaction.ui.RDSDatabaseDetailActionComponent;
import com.mellanix.baize.core.interaction.ui.dto.DatabaseDeleteTableRequest;
import com.mellanix.baize.core.interaction.ui.dto.SqlGenerateResult;
import com.mellanix.baize.core.jdbc.JdbcConnectExecutor;
import com.mellanix.baize.core.jdbc.SqlResult;
import com.mellanix.baize.core.plugin.ConnectionSession;
import lombok.extern.slf4j.Slf4j;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Slf4j
public class MysqlDatabaseDetailActionComponent extends RDSDatabaseDetailActionComponent {

	public MysqlDatabaseDetailActionComponent(JdbcConnectExecutor jdbcConnectExecutor) {
		super(jdbcConnectExecutor);
	}

	@Override
	protected Database getDatabase(List<String> schemas, String name) {
		MysqlConnectExecutor jdbcConnectExecutor = (MysqlConnectExecutor) getRDSConnectExecutor();
		List<Database> databases = jdbcConnectExecutor.listDatabase();
		Database database = databases.stream().filter(db -> db.getName().equals(name)).findFirst().orElse(null);
		if (database == null) {
			return null;
		}
		jdbcConnectExecutor.assembleDatabaseSize(CollectionUtils.singletonList(database));
		return database;
	}

	@Override
	public SqlGenerateResult generateDeleteSql(DatabaseDeleteTableRequest params) {
		SqlGenerateResult sqlGenerateResult = new SqlGenerateResult();
		DatabaseDeleteTableRequest.DeleteData deleteData = params.getDeleteData();
		if (deleteData == null) return sqlGenerateResult;

		String databaseId = params.getDatabaseId();
		AssertUtils.notNull(databaseId, "databaseId is null");
		String type = deleteData.getType();
		AssertUtils.notNull(type, "type is null");
		List<String> items = deleteData.getItems();
		if (CollectionUtils.isEmpty(items)) return sqlGenerateResult;

		// The node id's path segments serve both as the session schemas and as the location passed
		// to each drop builder.
		List<String> paths = NodeIdUtil.parseId(databaseId).getPaths();
		sqlGenerateResult.setSession(ConnectionSession.create());
		sqlGenerateResult.getSession().setSchemas(paths);

		MysqlSqlHandler sqlHandler = (MysqlSqlHandler) getRDSConnectExecutor().getSqlHandler();
		List<SqlResult> sqlResults = new ArrayList<>();

		// One SqlResult per item, in the items' order.
		for (Object item : items) {
			StringBuilder sql = new StringBuilder();
			String name = item.toString();
			if (Objects.equals(type, "tables")) {
				// Tables use the handler's ready-made SqlResult as is, and continue skips the
				// semicolon that is appended below for views and events.
				SqlResult sqlResult = sqlHandler.dropTableDDL(paths, name);
				sqlResults.add(sqlResult);
				continue;
			} else if (Objects.equals(type, "views")) {
				sql.append(sqlHandler.dropViewDDL(paths, name));
			} else if (Objects.equals(type, "events")) {
				sql.append(sqlHandler.dropEventDDL(paths, name));
			}
			// For example, view v1 yields the dropViewDDL text followed by ";", stored under the
			// name v1.
			sql.append(";");
			sqlResults.add(SqlResult.builder().name(name).sql(sql.toString()).build());
		}

		sqlGenerateResult.setSqlResults(sqlResults);

		return sqlGenerateResult;
	}

	@Override
	protected List<Table> listEvents(Database database) {
		MysqlConnectExecutor jdbcConnectExecutor = (MysqlConnectExecutor) getRDSConnectExecutor();
		return jdbcConnectExecutor.listEvents(database);
	}

	@Override
	protected List<Table> listViews(Database database) {
		MysqlConnectExecutor jdbcConnectExecutor = (MysqlConnectExecutor) getRDSConnectExecutor();
		return jdbcConnectExecutor.listViews(database);
	}

	@Override
	protected List<Table> listTables(Database database) {
		MysqlConnectExecutor jdbcConnectExecutor = (MysqlConnectExecutor) getRDSConnectExecutor();
		return jdbcConnectExecutor.listTables(database);
	}
}
