/*
 * MySQL connection settings: the common JDBC fields plus an options object.
 */
package com.mellanix.baize.plugins;

import com.mellanix.baize.core.jdbc.CommonJdbcConnectorConf;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class MysqlConf extends CommonJdbcConnectorConf {
     private MysqlOptions options;
}
