package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.core.interaction.ActionManager;
import com.mellanix.baize.core.plugin.ConnectionPool;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.core.plugin.RDSConnectExecutor;

import java.io.IOException;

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
