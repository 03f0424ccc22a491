/*
 * A pf4j extension point for one source type. It reports its type, prompt doc, class loader and
 * config describer, and creates ConnectExecutors. The type parameters bind the executor and config
 * classes, so getConnectExecutor receives a typed conf.
 */
package com.mellanix.baize.core.plugin;

import com.mellanix.baize.core.entity.ConnectorConf;
import com.mellanix.baize.core.entity.ConnectorConfDescriber;
import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.entity.SourceType;

import org.pf4j.ExtensionPoint;

/**
 * 数据源插件
 */
public interface DataSourcePlugin<T extends ConnectExecutor, K extends ConnectorConf> extends ExtensionPoint {

    /**
     * 源类型
     */
    SourceType sourceType();

    /**
     * 提示文档
     */
    PromptDoc getPromptDoc();

    ClassLoader getClassLoader();

    T getConnectExecutor(DataSource dataSource, K connectorConf);

    ConnectorConfDescriber<K> getConnectorConfDescriber();


}
