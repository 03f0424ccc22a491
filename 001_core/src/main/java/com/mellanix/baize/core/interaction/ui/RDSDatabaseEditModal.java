/*
 * Backs the database create and edit dialogs over an RDSConnectExecutor. It returns the current
 * definition of a database or the option component for the form. It also turns a submitted
 * DatabaseDefinition into CREATE or ALTER DDL through the executor's SQL handler. The DDL runs on
 * the pool's main connection in a new session. Success returns true; any other state throws a
 * RuntimeException carrying the state message.
 */
package com.mellanix.baize.core.interaction.ui;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.core.entity.ExecuteResult;
import com.mellanix.baize.core.jdbc.ConnectionException;
import com.mellanix.baize.core.jdbc.DDLSqlResult;
import com.mellanix.baize.core.jdbc.DatabaseDefinition;
import com.mellanix.baize.core.jdbc.DatabaseDefinitionComponent;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.core.plugin.RDSConnectExecutor;

public class RDSDatabaseEditModal implements UIActionComponent {

  protected RDSConnectExecutor connectExecutor;

  public RDSDatabaseEditModal(RDSConnectExecutor connectExecutor) {
    this.connectExecutor = connectExecutor;
  }

  public DatabaseDefinition getDatabaseDefinition(JSONObject param) {
    String databaseId = param.getString("nodeId");
    // The nodeId field of the request names the database whose current definition is rebuilt.
    return connectExecutor.getDefinitionBuilder().buildDatabaseDefinition(databaseId);
  }

  public DatabaseDefinitionComponent getDatabaseOptions(JSONObject param) {
    param.getString("nodeId");
    return connectExecutor.getDefinitionBuilder().databaseDefinitionComponent();
  }

  public boolean createDatabase(JSONObject param) throws ConnectionException {
    param.getString("nodeId");
    // fastjson binds the request's "database" field into a DatabaseDefinition that the SQL handler
    // turns into DDL.
    DatabaseDefinition databaseDef = param.getObject("database", DatabaseDefinition.class);
    DDLSqlResult ddlSqlResult = connectExecutor.getSqlHandler().createDatabaseDDL(databaseDef);
    ExecuteResult executeResult = connectExecutor.getConnectionPool().getMainConnection()
        .execute(ConnectionSession.create(), ddlSqlResult.getSql());
    if (executeResult.getState() == ExecuteResult.ExecuteState.SUCCESS) {
      return true;
    }
    // The state message is appended with no separator, directly after "create database error".
    throw new RuntimeException("create database error" + executeResult.getStateMsg());
  }

  public boolean editDatabase(JSONObject param) throws ConnectionException {
    String databaseId = param.getString("nodeId");
    DatabaseDefinition databaseDef = param.getObject("database", DatabaseDefinition.class);
    // alterDatabaseDDL receives both the submitted definition and the current one rebuilt from
    // nodeId, so nodeId has to name the database being edited.
    DDLSqlResult ddlSqlResult = connectExecutor.getSqlHandler()
        .alterDatabaseDDL(databaseDef, connectExecutor.getDefinitionBuilder()
            .buildDatabaseDefinition(databaseId));
    ExecuteResult executeResult = connectExecutor.getConnectionPool().getMainConnection()
        .execute(ConnectionSession.create(), ddlSqlResult.getSql());
    if (executeResult.getState() == ExecuteResult.ExecuteState.SUCCESS) {
      return true;
    }
    // The state message is appended with no separator, directly after "edit database error".
    throw new RuntimeException("edit database error" + executeResult.getStateMsg());
  }
}
