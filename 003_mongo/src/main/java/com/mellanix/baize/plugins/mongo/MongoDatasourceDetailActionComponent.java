/*
 * Generates drop results for the databases selected in the datasource detail view, using the Mongo
 * executor's SQL handler.
 */
package com.mellanix.baize.plugins.mongo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.config4ui.CatalogNode;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.interaction.ui.DatasourceDetailActionComponent;
import com.mellanix.baize.core.interaction.ui.dto.SqlGenerateResult;
import com.mellanix.baize.core.jdbc.ConnectionException;
import com.mellanix.baize.core.jdbc.DDLSqlResult;
import com.mellanix.baize.core.jdbc.DatabaseDefinition;
import com.mellanix.baize.core.plugin.RDSConnectExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class MongoDatasourceDetailActionComponent extends DatasourceDetailActionComponent {

    public MongoDatasourceDetailActionComponent(RDSConnectExecutor connectExecutor) {
        super(connectExecutor);
    }

    @Override
    public SqlGenerateResult deleteDatabases(JSONObject data) throws ConnectionException {
        SqlGenerateResult sqlGenerateResult = new SqlGenerateResult();
        sqlGenerateResult.setSqlResults(new ArrayList<>());
        JSONArray names = data.getJSONArray("names");
        // An empty names array returns a result holding an empty list rather than null.
        if (CollectionUtils.isEmpty(names)) {
            return sqlGenerateResult;
        }
        // Each element must be a string; duplicate names collapse into one entry in the set.
        Set<String> nameSet = names.stream().map(n -> (String) n).collect(Collectors.toSet());
        CatalogNode catalogNode = new CatalogNode();
        catalogNode.setType("datasource");
        // The executor must be a MongoConnectExecutor, which is what its actionManager passes in.
        MongoConnectExecutor connectExecutor = (MongoConnectExecutor) getConnectExecutor();
        List<Database> databases = connectExecutor.listSchemas(catalogNode);
        for (Database database : databases) {
            // Names that match no existing database are silently skipped, and results follow the
            // order of listSchemas, not of the request. Example: names [b, x, a] with databases a,
            // b, c give results for a, then b.
            if (nameSet.contains(database.getName())) {
                DatabaseDefinition databaseDefinition = new DatabaseDefinition(database);
                DDLSqlResult ddlSqlResult = connectExecutor.getSqlHandler().deleteDatabaseSql(databaseDefinition);
                ddlSqlResult.setName(database.getName());
                sqlGenerateResult.getSqlResults().add(ddlSqlResult);
            }
        }
        return sqlGenerateResult;
    }
}
