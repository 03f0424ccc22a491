package com.mellanix.baize.core.jdbc;

/**
 * A connection to a data source could not be opened. Checked, and not an SQLException.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = -1650432977383215296L;

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
