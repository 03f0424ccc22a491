/*
 * Keeps one lazily created Connection per session id, plus a shared main connection, in a Guava
 * cache that drops entries after 30 minutes without access. getMainConnection and getConnection
 * reuse a cached open connection, replace a closed one, or create one through the supplied
 * ConnectionCreateFunction. Creation failures surface as ServiceException with CONNECTION_ERROR.
 * The cache's removal listener closes each connection it drops, whether by expiry, invalidation or
 * close().
 */
package com.mellanix.baize.core.plugin;

import com.mellanix.baize.common.exception.ServiceException;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.entity.Connection;
import com.mellanix.baize.core.jdbc.ConnectionException;
import com.mellanix.baize.core.jdbc.JdbcErrorCode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPool implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ConnectionPool.class);

    /**
     * Main and session connections share one cache, so a session id equal to this key would
     * receive the main connection.
     */
    public static final String MAIN_CONNECTION_KEY = "main";

    private final ConnectionCreateFunction connectionCreateFunction;

    /**
     * 临时的查询连接
     */
    private final Cache<String, Connection> queryConnectionCache = CacheBuilder.newBuilder().expireAfterAccess(Duration.ofMinutes(30)).removalListener(
            removalNotification -> {
                // Guava runs this listener on every removal, including explicit invalidate, and
                // applies expiry during later cache operations rather than on a timer, so an idle
                // connection can stay open past 30 minutes; close failures are only logged.
                try {
                    ((Connection) removalNotification.getValue()).close();
                } catch (Exception e) {
                    log.info("close connection error", e);
                }
            }).build();


    public ConnectionPool(ConnectionCreateFunction connectionCreateFunction) {
        this.connectionCreateFunction = connectionCreateFunction;
    }

    /**
     * Synchronized, so checking for a closed main connection, invalidating it and reloading it
     * happen as one step per pool.
     */
    public synchronized Connection getMainConnection() {
        try {
            Connection presentConnection = queryConnectionCache.getIfPresent(MAIN_CONNECTION_KEY);
            if (presentConnection != null) {
                if (!presentConnection.isClosed()) {
                    return presentConnection;
                } else {
                    log.info("connection is closed, invalidate this connection");
                    queryConnectionCache.invalidate(MAIN_CONNECTION_KEY);
                }
            }
            // Guava loads a key once even under concurrent calls and wraps exceptions from the
            // loader, so a ServiceException thrown here arrives in the catch below as the
            // wrapper's cause.
            return queryConnectionCache.get(MAIN_CONNECTION_KEY, () -> {
                try {
                    log.info("create connection");
                    return connectionCreateFunction.create(ConnectionSession.create());
                } catch (ConnectionException ce) {
                    throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, ce.getMessage());
                }
            });
        } catch (Throwable e) {
            // Unwraps the loader's ServiceException; any other failure becomes a new
            // CONNECTION_ERROR that keeps only the message.
            if (e.getCause() instanceof ServiceException) {
                throw (ServiceException) e.getCause();
            } else {
                throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, e.getMessage());
            }
        }
    }

    /**
     * Not synchronized, unlike getMainConnection; the session id must not be null, as Guava caches
     * reject null keys.
     */
    public Connection getConnection(ConnectionSession session) {
        try {
            Connection presentConnection = queryConnectionCache.getIfPresent(session.getId());
            if (presentConnection != null) {
                if (!presentConnection.isClosed()) {
                    return presentConnection;
                } else {
                    queryConnectionCache.invalidate(session.getId());
                }
            }
            return queryConnectionCache.get(session.getId(), () -> {
                try {
                    return connectionCreateFunction.create(session);
                } catch (ConnectionException ce) {
                    throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, ce.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getCause() instanceof ServiceException) {
                throw (ServiceException) e.getCause();
            } else {
                throw new ServiceException(JdbcErrorCode.CONNECTION_ERROR, e.getMessage());
            }
        }
    }

    /**
     * Closes and drops the session's connection and does nothing if none is cached; every
     * exception is swallowed, so if close throws, the entry stays cached.
     */
    public void releaseConnection(ConnectionSession session) {
        try {
            Connection connection = queryConnectionCache.getIfPresent(session.getId());
            if (connection != null) {
                connection.close();
                queryConnectionCache.invalidate(session.getId());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes each cached connection, collecting SQLExceptions so one failure doesn't stop the
     * rest, then empties the cache; only the first failure is rethrown, as the cause of a new
     * SQLException.
     */
    @Override
    public void close() throws Exception {
        List<Throwable> throwableList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(queryConnectionCache.asMap())) {
            for (Map.Entry<String, Connection> queryConn : queryConnectionCache.asMap().entrySet()) {
                try {
                    queryConn.getValue().close();
                } catch (SQLException e) {
                    throwableList.add(e);
                }
            }
        }
        queryConnectionCache.invalidateAll();
        if (CollectionUtils.isNotEmpty(throwableList)) {
            throw new SQLException(throwableList.get(0));
        }
    }
}
