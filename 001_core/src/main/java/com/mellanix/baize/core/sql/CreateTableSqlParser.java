/*
 * Parses a SQL string with JSqlParser once, at construction, and keeps both the raw text and the
 * resulting CreateTable node for callers to read.
 */
package com.mellanix.baize.core.sql;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.CreateTable;

/**
 * 建表语句解析
 */
public class CreateTableSqlParser {

    private String sql;

    private CreateTable createTable;

    public CreateTableSqlParser(String sql) throws JSQLParserException {
        this.sql = sql;

        Statement statement = CCJSqlParserUtil.parse(sql);
        // Any statement other than CREATE TABLE, such as a SELECT, is rejected, so a constructed
        // instance always holds a non-null createTable.
        if (statement instanceof CreateTable createTable) {
            this.createTable = createTable;
        } else {
            throw new JSQLParserException("sql is not a create table ");
        }

    }

    public String getSql() {
        return sql;
    }

    public CreateTable getCreateTable() {
        return createTable;
    }

    public void generateSql(){

    }
}
