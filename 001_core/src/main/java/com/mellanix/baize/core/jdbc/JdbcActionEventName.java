/*
 * Event names used for the create-database and create-table actions.
 */
package com.mellanix.baize.core.jdbc;

public class JdbcActionEventName {
    public static final String CREATE_DATABASE = "createDatabase";
    public static final String CREATE_TABLE = "createTable";
    
}
