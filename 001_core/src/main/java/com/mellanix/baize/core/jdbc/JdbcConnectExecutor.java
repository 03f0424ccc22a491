package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.core.entity.Column;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.interaction.ActionManager;
import com.mellanix.baize.core.plugin.ConnectionPool;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.core.plugin.RDSConnectExecutor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public abstract class JdbcConnectExecutor implements RDSConnectExecutor {

    private ConnectionPool connectionPool;

    @Override
    public ConnectionPool getConnectionPool() {
        return connectionPool;
    }

    public void setConnectionPool(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    @Override
    public ActionManager actionManager(){
        // Each call creates a new ActionManager wrapping this executor.
        return new ActionManager(new RDSActionHandler(this));
    }

    @Override
    public ConnectionSession createSession(ConnectionSession session){
        // Returns the given session as is; no per-session setup happens at this level.
        return session;
    }

    /**
     * Fills the data and index sizes of the given databases. Does nothing unless a source
     * overrides it.
     */
    public void assembleDatabaseSize(List<Database> databases) {
    }

    /**
     * Lists the columns of all tables of a database over the given connection, which stays open.
     */
    public abstract List<Column> listColumnsByDbs(java.sql.Connection connection, Database database) throws SQLException;

    @Override
    public void close() throws IOException {
        // Any failure from the pool is wrapped in IOException to fit close(); if no pool was set,
        // the resulting NullPointerException is wrapped too.
        try {
            getConnectionPool().close();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
