package com.mellanix.baize.core.plugin;

import com.mellanix.baize.core.entity.ConnectorConf;

/**
 * 键值对数据源插件
 */
public interface KVDataSourcePlugin<K extends ConnectorConf> extends DataSourcePlugin<KVConnectExecutor, K> {


}
