/*
 * Customises the database detail actions for MongoDB. A database is looked up by name among all
 * databases on the connection. Deleting collections produces one drop result per selected name,
 * taken from the executor's SQL handler.
 */
package com.mellanix.baize.plugins.mongo;

import com.mellanix.baize.common.util.AssertUtils;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.config4ui.CatalogNode;
import com.mellanix.baize.core.config4ui.NodeIdUtil;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.interaction.ui.RDSDatabaseDetailActionComponent;
import com.mellanix.baize.core.interaction.ui.dto.DatabaseDeleteTableRequest;
import com.mellanix.baize.core.interaction.ui.dto.SqlGenerateResult;
import com.mellanix.baize.core.jdbc.SqlResult;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.core.plugin.RDSConnectExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MongoDatabaseDetailActionComponent extends RDSDatabaseDetailActionComponent {

    public MongoDatabaseDetailActionComponent(RDSConnectExecutor rdsConnectExecutor) {
        super(rdsConnectExecutor);
    }

    @Override
    protected Database getDatabase(List<String> schemas, String name) {
        CatalogNode catalogNode = new CatalogNode();
        catalogNode.setType("datasource");
        List<Database> databases = getRDSConnectExecutor().listSchemas(catalogNode);
        return databases.stream().filter(db -> db.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public SqlGenerateResult generateDeleteSql(DatabaseDeleteTableRequest params) {
        SqlGenerateResult sqlGenerateResult = new SqlGenerateResult();
        DatabaseDeleteTableRequest.DeleteData deleteData = params.getDeleteData();
        // A request without delete data, or further down one with no items, yields an empty result
        // with neither a session nor SQL results.
        if (deleteData == null) {
            return sqlGenerateResult;
        }
        String databaseId = params.getDatabaseId();
        AssertUtils.notNull(databaseId, "databaseId is null");
        String type = deleteData.getType();
        AssertUtils.notNull(type, "type is null");
        List<String> items = deleteData.getItems();
        if (CollectionUtils.isEmpty(items)) {
            return sqlGenerateResult;
        }
        List<String> paths = NodeIdUtil.parseId(databaseId).getPaths();
        // All generated results share one session built from the path segments of the database id.
        sqlGenerateResult.setSession(ConnectionSession.create(paths));
        List<SqlResult> sqlResults = new ArrayList<>();
        for (Object item : items) {
            String name = item.toString();
            // Only the "tables" type produces drops; any other type ends with an empty SQL list
            // but with the session already set.
            if (Objects.equals(type, "tables")) {
                SqlResult sqlResult = getRDSConnectExecutor().getSqlHandler().dropTableDDL(paths, name);
                sqlResults.add(sqlResult);
            }
        }
        sqlGenerateResult.setSqlResults(sqlResults);
        return sqlGenerateResult;
    }

    @Override
    protected List<Table> listTables(Database database) {
        return super.listTables(database);
    }
}
