/*
 * Registers MySQL as a JDBC datasource plugin. It declares the UI source type with SQL as the
 * query language and supplies an example table query condition for prompts. It creates a new
 * MysqlConnectExecutor for each datasource and its MysqlConf, and supplies the describer for that
 * configuration.
 */
package com.mellanix.baize.plugins;

import com.mellanix.baize.core.entity.ConnectorConfDescriber;
import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.entity.SourceType;
import com.mellanix.baize.core.entity.query.QueryLanguage;
import com.mellanix.baize.core.jdbc.JdbcDataSourcePlugin;
import com.mellanix.baize.core.plugin.PromptDoc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlPlugin extends JdbcDataSourcePlugin<MysqlConnectExecutor, MysqlConf>{

    private static final Logger log = LoggerFactory.getLogger(MysqlPlugin.class);

    public SourceType sourceType() {
        return SourceType.of("Mysql", "Mysql Connection", "Mysql.png", QueryLanguage.sql);
    }

    @Override
    public PromptDoc getPromptDoc() {
        PromptDoc promptDoc = new PromptDoc();
        promptDoc.addPromptDoc(PromptDoc.PromptName.TABLE_QUERY_CONDITION_EXAMPLE, "id = 1 and name = 'abc'");
        return promptDoc;
    }

    @Override
    public ClassLoader getClassLoader() {
        // Returns the loader that loaded this plugin class itself, not the current thread's
        // context loader.
        return MysqlPlugin.class.getClassLoader();
    }

    @Override
    public MysqlConnectExecutor getConnectExecutor(DataSource dataSource, MysqlConf mysqlConf) {
        // A new executor is built on every call; no instance is reused here.
        return new MysqlConnectExecutor(dataSource, mysqlConf);
    }

    @Override
    public ConnectorConfDescriber<MysqlConf> getConnectorConfDescriber() {
        return new MysqlConnectorConfDescriber();
    }
}
