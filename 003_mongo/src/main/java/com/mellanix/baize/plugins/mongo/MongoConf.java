package com.mellanix.baize.plugins.mongo;

import com.mellanix.baize.core.entity.ConnectorConf;

import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

/**
 * Connection settings of a MongoDB source. The advanced properties are connection-string options
 * and are never null.
 */
@Getter
@Setter
public class MongoConf extends ConnectorConf {
    private String host;
    private Integer port;
    private String user;
    private String password;
    /**
     * Connection-string options, e.g. authSource=admin&amp;directConnection=true.
     */
    private String urlParams;
    private Properties advanced = new Properties();
}
