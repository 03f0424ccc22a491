/*
 * Contract for a live connection to one data source. It exposes the data source, its catalog tree
 * and schema listings, the connection pool, session creation, the action manager and the language
 * handler. It is Closeable, so callers release it with close.
 */
package com.mellanix.baize.core.plugin;

import com.mellanix.baize.core.config4ui.CatalogNode;
import com.mellanix.baize.core.entity.ConnectResult;
import com.mellanix.baize.core.entity.ConnectorConf;
import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.interaction.ActionManager;
import com.mellanix.baize.core.jdbc.ConnectionException;
import com.mellanix.baize.core.plugin.language.LanguageHandler;

import java.io.Closeable;
import java.util.List;

/**
 * 连接执行器
 */
public interface ConnectExecutor extends Closeable {


    List<CatalogNode> getSchemaCatalog(CatalogNode fatherNode);

    List<Database> listSchemas(CatalogNode fatherNode);


    DataSource getDataSource();

    ConnectResult connect();

    ActionManager actionManager();

    ConnectionPool getConnectionPool() throws ConnectionException;

    ConnectionSession createSession(ConnectionSession session);

    LanguageHandler getLanguageHandler();


    /**
     * The default reports success without reading connectorConf or opening any connection.
     */
    default boolean testConnection(ConnectorConf connectorConf) throws ConnectionException {
        return true;
    }



}
