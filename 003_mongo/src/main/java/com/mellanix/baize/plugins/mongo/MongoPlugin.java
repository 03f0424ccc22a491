/*
 * Registers MongoDB as a data source plugin. It declares the source type with its display names,
 * icon and the mongoShell query language. It returns a new MongoConnectExecutor for each
 * DataSource and MongoConf pair, and the describer for the connection settings form.
 */
package com.mellanix.baize.plugins.mongo;

import com.mellanix.baize.core.entity.ConnectorConfDescriber;
import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.entity.SourceType;
import com.mellanix.baize.core.entity.query.QueryLanguage;
import com.mellanix.baize.core.plugin.PromptDoc;
import com.mellanix.baize.core.plugin.RDSConnectExecutor;
import com.mellanix.baize.core.plugin.RDSSourcePlugin;

public class MongoPlugin implements RDSSourcePlugin<RDSConnectExecutor, MongoConf> {

    @Override
    public SourceType sourceType() {
        return SourceType.of("MongoDB", "Mongo", "mongodb.svg", new QueryLanguage("mongoShell"));
    }

    @Override
    public PromptDoc getPromptDoc() {
        // No prompt document is provided for this source.
        return null;
    }

    @Override
    public ClassLoader getClassLoader() {
        return MongoPlugin.class.getClassLoader();
    }

    @Override
    public RDSConnectExecutor getConnectExecutor(DataSource dataSource, MongoConf connectorConf) {
        // Each call creates a new executor; nothing is pooled or reused here.
        return new MongoConnectExecutor(dataSource, connectorConf);
    }

    @Override
    public ConnectorConfDescriber<MongoConf> getConnectorConfDescriber() {
        return new MongoConfDescriber();
    }


}
