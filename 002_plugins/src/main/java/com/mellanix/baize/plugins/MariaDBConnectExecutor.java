/*
 * MariaDB executor that inherits all MySQL connection behaviour and changes only the definition
 * builder, which also gets the extra names XtraDB and Aria.
 */
package com.mellanix.baize.plugins;

import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.jdbc.RDSDefinitionBuilder;

import java.util.Arrays;

public class MariaDBConnectExecutor extends MysqlConnectExecutor {

	public MariaDBConnectExecutor(DataSource dataSource, MysqlConf mysqlConf) {
		super(dataSource, mysqlConf);
	}

	@Override
	public RDSDefinitionBuilder getDefinitionBuilder() {
		return new MysqlRDSDefinitionBuilder(getCollationCharsetMap(), this, Arrays.asList("XtraDB", "Aria"));
	}
}
