/*
 * Base for datasource detail actions; it holds a ConnectExecutor that subclasses reach through the
 * getter. It reports both operations for any input and lists databases by asking the executor for
 * schemas under a datasource-typed catalog node. Building SQL for deleting databases is left to
 * subclasses.
 */
package com.mellanix.baize.core.interaction.ui;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.core.config4ui.CatalogNode;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.interaction.ui.dto.SqlGenerateResult;
import com.mellanix.baize.core.jdbc.ConnectionException;
import com.mellanix.baize.core.plugin.ConnectExecutor;

import java.util.Arrays;
import java.util.List;

public abstract class DatasourceDetailActionComponent implements UIActionComponent {

  private final ConnectExecutor connectExecutor;

  public DatasourceDetailActionComponent(ConnectExecutor connectExecutor) {
    this.connectExecutor = connectExecutor;
  }

  public ConnectExecutor getConnectExecutor() {
    return connectExecutor;
  }

  /**
   * Ignores data. Arrays.asList returns a fixed-size list, so callers cannot add or remove
   * entries.
   */
  public List<Operation> operations(JSONObject data) {
    return Arrays.asList(Operation.values());
  }

  /**
   * Only the node type is set; the name and other CatalogNode fields keep their defaults.
   */
  public List<Database> listDatabases(JSONObject data) {
    CatalogNode catalogNode = new CatalogNode();
    catalogNode.setType("datasource");
    return connectExecutor.listSchemas(catalogNode);
  }

  public abstract SqlGenerateResult deleteDatabases(JSONObject data) throws ConnectionException;

  public enum Operation {
    deleteDatabase,
    createDatabase,
  }
}
