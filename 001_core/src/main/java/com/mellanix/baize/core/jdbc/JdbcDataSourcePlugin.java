/*
 * Base for JDBC source plugins, tying the executor type to JdbcConnectExecutor and the config type
 * to CommonJdbcConnectorConf.
 */
package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.core.plugin.RDSSourcePlugin;

public abstract class JdbcDataSourcePlugin<T extends JdbcConnectExecutor, K extends CommonJdbcConnectorConf> implements RDSSourcePlugin<T, K> {

}
