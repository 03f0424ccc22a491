package com.mellanix.baize.core.jdbc;

import com.jcraft.jsch.Session;
import com.mellanix.baize.core.ssh.SshTunnelInfo;
import lombok.experimental.Delegate;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection reached through an SSH tunnel. Every call goes to the wrapped connection; close
 * also disconnects the tunnel's SSH session.
 */
public class WrapConnection implements Connection {

    /**
     * Methods not delegated, because this class implements them.
     */
    private interface Excluded {
        void close() throws SQLException;
    }

    @Delegate(types = Connection.class, excludes = Excluded.class)
    private final Connection connection;

    private final SshTunnelInfo tunnel;

    public WrapConnection(Connection connection, SshTunnelInfo tunnel) {
        this.connection = connection;
        this.tunnel = tunnel;
    }

    @Override
    public void close() throws SQLException {
        try {
            connection.close();
        } finally {
            Session session = tunnel == null ? null : tunnel.getSshSession();
            if (session != null) {
                session.disconnect();
            }
        }
    }
}
