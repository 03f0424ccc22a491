/*
 * Adds MySQL-specific behavior to the generic datasource detail actions. Database listings get
 * sizes from the MySQL executor, and a delete request is turned into drop statements that are
 * returned, not run. Both methods cast the inherited executor to MysqlConnectExecutor, so the
 * component must be built with that type. The delete path also expects the executor's SQL handler
 * to be a MysqlSqlHandler.
 */
package com.mellanix.baize.plugins;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.interaction.ui.DatasourceDetailActionComponent;
import com.mellanix.baize.core.interaction.ui.dto.SqlGenerateResult;
import com.mellanix.baize.core.jdbc.ConnectionException;
import com.mellanix.baize.core.jdbc.DDLSqlResult;
import com.mellanix.baize.core.jdbc.DatabaseDefinition;
import com.mellanix.baize.core.plugin.RDSConnectExecutor;

import java.util.ArrayList;
import java.util.List;

public class MysqlDatasourceDetailActionComponent extends DatasourceDetailActionComponent {
    public MysqlDatasourceDetailActionComponent(RDSConnectExecutor connectExecutor) {
        super(connectExecutor);
    }

    @Override
    public List<Database> listDatabases(JSONObject data) {
        // The base class builds the list, and the result of assembleDatabaseSize is ignored. Any
        // size data therefore reaches the caller only through the Database objects in this same
        // list.
        List<Database> databases = super.listDatabases(data);
        MysqlConnectExecutor jdbcConnectExecutor = (MysqlConnectExecutor) getConnectExecutor();
        jdbcConnectExecutor.assembleDatabaseSize(databases);
        return databases;
    }

    @Override
    public SqlGenerateResult deleteDatabases(JSONObject data) throws ConnectionException {
        SqlGenerateResult sqlGenerateResult = new SqlGenerateResult();
        sqlGenerateResult.setSqlResults(new ArrayList<>());
        JSONArray names = data.getJSONArray("names");
        // When names has no entries, the result still carries an empty list rather than a null
        // one.
        if (CollectionUtils.isEmpty(names)) {
            return sqlGenerateResult;
        }
        MysqlSqlHandler sqlHandler = (MysqlSqlHandler) ((MysqlConnectExecutor) getConnectExecutor()).getSqlHandler();
        // One statement per named database, in the request's order.
        for (Object name : names) {
            // Each element is cast to String, so a non-string entry fails with ClassCastException.
            // The name is copied onto each result so every statement can be matched to its
            // database.
            DDLSqlResult ddlSqlResult = sqlHandler.deleteDatabaseSql(new DatabaseDefinition(new Database((String) name)));
            ddlSqlResult.setName((String) name);
            sqlGenerateResult.getSqlResults().add(ddlSqlResult);
        }
        return sqlGenerateResult;
    }
}
