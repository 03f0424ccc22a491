/*
 * Base for key-value database detail actions over a KVConnectExecutor, which the getter exposes.
 * Subclasses supply key listing, database details, value and key-info lookup, and key deletion.
 * Three of these methods (getByKey, getKeyInfo, deleteKey) take a Key rather than JSON, so the
 * invoker binds the request to a Key before the call.
 */
package com.mellanix.baize.core.interaction.ui;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.Key;
import com.mellanix.baize.core.entity.Value;
import com.mellanix.baize.core.interaction.ui.dto.KeysResult;
import com.mellanix.baize.core.plugin.KVConnectExecutor;

public abstract class KVDatabaseDetailActionComponent implements UIActionComponent {

  private final KVConnectExecutor kvConnectExecutor;

  public KVDatabaseDetailActionComponent(
      KVConnectExecutor kvConnectExecutor) {
    this.kvConnectExecutor = kvConnectExecutor;
  }

  public abstract KeysResult getAllKeys(JSONObject data);

  /**
   * 获取数据库的详情
   */
  public abstract Database getDatabase(JSONObject data);

  public abstract Value getByKey(Key key);

  public abstract Key getKeyInfo(Key key);


  public abstract boolean deleteKey(Key key);

  public KVConnectExecutor getKvConnectExecutor() {
    return kvConnectExecutor;
  }
}
