/*
 * Returns one table's details from the RDSConnectExecutor, keyed by the tableNodeId request field.
 * A missing field fails the AssertUtils check, whose message is just the field name.
 */
package com.mellanix.baize.core.interaction.ui;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.util.AssertUtils;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.plugin.RDSConnectExecutor;

public class RDSTableDetailActionComponent implements UIActionComponent {

  protected RDSConnectExecutor connectExecutor;

  public RDSTableDetailActionComponent(RDSConnectExecutor connectExecutor) {
    this.connectExecutor = connectExecutor;
  }

  public Table getTable(JSONObject param) {
    String tableNodeId = param.getString("tableNodeId");
    AssertUtils.notNull(tableNodeId, "tableNodeId");
    return connectExecutor.getTable(tableNodeId);
  }
}
