package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.core.config4ui.SshConf;
import com.mellanix.baize.core.config4ui.SslConf;
import com.mellanix.baize.core.entity.ConnectorConf;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Properties;

/**
 * Connection settings shared by JDBC sources. advanced holds extra driver properties and is
 * never null.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class CommonJdbcConnectorConf extends ConnectorConf {
    private String url;
    private String host;
    private Integer port;
    private String user;
    private String password;
    private String urlParams;
    private Properties advanced = new Properties();
    private SslConf sslConf;
    private SshConf sshConf;

    /**
     * null is stored as an empty Properties.
     */
    public void setAdvanced(Properties advanced) {
        this.advanced = advanced == null ? new Properties() : advanced;
    }
}
