package com.mellanix.baize.core.plugin;

import com.mellanix.baize.core.config4ui.CatalogNode;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.jdbc.RDSDefinitionBuilder;
import com.mellanix.baize.core.jdbc.SqlHandler;

import java.util.List;

/**
 * 关系数据库数据源.
 */
public interface RDSConnectExecutor extends ConnectExecutor {

    /**
     * 获取数据库下所有表
     * @param catalogNode:
     * @return List
     */
    List<Table> listTableByDatabase(CatalogNode catalogNode);

    /**
     * Lists all databases of the data source.
     * @return List
     */
    List<Database> listDatabase();

    /**
     * Lists the tables of a database, with their columns where the source has them.
     * @param database:
     * @return List
     */
    List<Table> listTableByDatabase(Database database);

    /**
     * 获取表对象
     * @param tableName:
     * @return com.mellanix.baize.core.entity.Table
     */
    Table getTable(String tableName);

    /**
     * 获取sql处理器
     * @return com.mellanix.baize.core.jdbc.SqlHandler
     */
    SqlHandler getSqlHandler();

    /**
     * 获取语句定义的构造器
     * @return com.mellanix.baize.core.jdbc.RDSDefinitionBuilder
     */
    RDSDefinitionBuilder getDefinitionBuilder();

}
