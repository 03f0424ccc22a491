/*
 * Contract for turning table and database definitions into DDL and for building row-level SQL.
 * Create, delete and alter of databases and create and alter of tables return DDLSqlResult, and
 * each alter method takes the old and new definition together. dropTableDDL, the row methods and
 * queryTable return SqlResult. The row methods take the table plus column and value lists.
 */
package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.core.entity.ResultColumn;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.entity.TableDataQuery;

import java.util.List;

public interface SqlHandler {

    DDLSqlResult createTableDDL(TableDefinition tableDefinition);

    DDLSqlResult alterTableDDL(TableDefinition oldTableDefinition, TableDefinition newTableDefinition);

    DDLSqlResult createDatabaseDDL(DatabaseDefinition databaseDefinition);

    DDLSqlResult deleteDatabaseSql(DatabaseDefinition databaseDefinition);

    DDLSqlResult alterDatabaseDDL(DatabaseDefinition oldDatabaseDefinition, DatabaseDefinition newDatabaseDefinition);

    SqlResult dropTableDDL(List<String> schemas, String tableName);


    /**
     * 删除行
     */
    SqlResult deleteRow(Table table, List<ResultColumn> primaryColumns, List<Object> primaryValues);

    /**
     * 新增行
     */
    SqlResult insertRow(Table table, List<ResultColumn> primaryColumns, List<Object> primaryValues);

    /**
     * 更新行
     */
    SqlResult updateRow(Table table, List<ResultColumn> primaryColumns, List<Object> oldRows, List<Object> newRows);

    /**
     * 查询表数据
     */
    SqlResult queryTable(TableDataQuery query);

}
