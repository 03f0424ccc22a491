/*
 * Registers MariaDB as a source type queried with SQL. Connections use MariaDBConnectExecutor, and
 * settings use MysqlConf with the MySQL form describer, so MariaDB shares MySQL's configuration
 * form. Each getConnectExecutor call builds a new executor from the data source and config it
 * receives.
 */
package com.mellanix.baize.plugins;

import com.mellanix.baize.core.entity.ConnectorConfDescriber;
import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.entity.SourceType;
import com.mellanix.baize.core.entity.query.QueryLanguage;
import com.mellanix.baize.core.jdbc.JdbcDataSourcePlugin;
import com.mellanix.baize.core.plugin.PromptDoc;

public class MariaDBPlugin extends JdbcDataSourcePlugin<MariaDBConnectExecutor, MysqlConf> {
	@Override
	public SourceType sourceType() {
		return SourceType.of("MariaDB", "MariaDB Connection", "mariadb.png", QueryLanguage.sql);
	}

	@Override
	public PromptDoc getPromptDoc() {
		PromptDoc promptDoc = new PromptDoc();
		// The example is a bare condition fragment without the WHERE keyword.
		promptDoc.addPromptDoc(PromptDoc.PromptName.TABLE_QUERY_CONDITION_EXAMPLE, "id = 1 and name = 'abc'");
		return promptDoc;
	}

	@Override
	public ClassLoader getClassLoader() {
		return MariaDBPlugin.class.getClassLoader();
	}

	@Override
	public MariaDBConnectExecutor getConnectExecutor(DataSource dataSource, MysqlConf mysqlConf) {
		return new MariaDBConnectExecutor(dataSource, mysqlConf);
	}

	@Override
	public ConnectorConfDescriber<MysqlConf> getConnectorConfDescriber() {
		return new MysqlConnectorConfDescriber();
	}
}
