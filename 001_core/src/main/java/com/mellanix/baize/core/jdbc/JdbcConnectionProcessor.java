package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.core.config4ui.SshConf;
import com.mellanix.baize.core.ssh.SshTunnelFactory;
import com.mellanix.baize.core.ssh.SshTunnelInfo;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Objects;
import java.util.Properties;

public class JdbcConnectionProcessor {


    public static Connection createConnection(String url, Properties properties, CommonJdbcConnectorConf conf, Driver driver) throws Exception{
        SshConf sshConf = conf.getSshConf();

        // Only an explicit true turns SSH on; a null flag counts as off.
        if(Objects.nonNull(sshConf) && Objects.equals(sshConf.getUseSsh(),true)){
            SshTunnelInfo newTunnel = SshTunnelFactory.createNewTunnel(sshConf,
                    conf.getHost(), conf.getPort());
            // The URL is pointed at the local tunnel end by replacing the database's literal
            // "host:port" text; a URL that writes the address differently is passed through unchanged.
            Connection connection;
            try {
                connection = Objects.requireNonNull(driver.connect(url.replace(conf.getHost() + ":" + conf.getPort(), "127.0.0.1" + ":" + newTunnel.getLocalPort()), properties), "no connection");
            } catch (Exception e) {
                // A failed login must not leave the tunnel open.
                newTunnel.getSshSession().disconnect();
                throw e;
            }


            // Keeps the tunnel together with the connection it serves.
            return new WrapConnection(connection, newTunnel);
        }

        return driver.connect(url,properties);
    }

}
