package com.mellanix.baize.core.plugin;

import com.mellanix.baize.core.entity.ConnectorConf;

/**
 * 关系数据库
 */
public interface RDSSourcePlugin<T extends RDSConnectExecutor, K extends ConnectorConf> extends DataSourcePlugin<T, K> {

}
