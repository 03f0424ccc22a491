/*
 * Adds key lookup to ConnectExecutor, returning the Value for a Key.
 */
package com.mellanix.baize.core.plugin;

import com.mellanix.baize.core.entity.Key;
import com.mellanix.baize.core.entity.Value;

/**
 * 键值对连接执行器
 */
public interface KVConnectExecutor extends ConnectExecutor {

    Value getByKey(Key key);

}
