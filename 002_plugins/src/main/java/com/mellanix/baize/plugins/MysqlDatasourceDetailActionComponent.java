package com.mellanix.baize.plugins;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.interaction.ui.DatasourceDetailActionComponent;
import com.mellanix.baize.core.interaction.ui.dto.SqlGenerateResult;
import com.mellanix.baize.core.jdbc.ConnectionException;
import com.mellanix.baize.core.plugin.RDSConnectExecutor;

import java.util.List;

public class MysqlDatasourceDetailActionComponent extends DatasourceDetailActionComponent {
    public MysqlDatasourceDetailActionComponent(RDSConnectExecutor connectExecutor) {
        super(connectExecutor);
    }

    @Override
    public List<Database> listDatabases(JSONObject data) {
        List<Database> databases = super.listDatabases(data);
        // The executor handed to the constructor must be a MysqlConnectExecutor, or this cast
        // throws ClassCastException.
        MysqlConnectExecutor jdbcConnectExecutor = (MysqlConnectExecutor) getConnectExecutor();
        // The list built by the base class goes to assembleDatabaseSize, and that same list is
        // returned.
        jdbcConnectExecutor.assembleDatabaseSize(databases);
        return databases;
    }

    @Override
    public SqlGenerateResult deleteDatabases(JSONObject data) throws ConnectionException {
        return null;
    }
}
