/*
 * Opens a new Connection for a session; ConnectionPool calls it on each cache miss.
 */
package com.mellanix.baize.core.plugin;

import com.mellanix.baize.core.entity.Connection;
import com.mellanix.baize.core.jdbc.ConnectionException;

@FunctionalInterface
public interface ConnectionCreateFunction {

    Connection create(ConnectionSession session) throws ConnectionException;

}
