/*
 * Converts a MySQL CREATE TABLE into SQL that H2 accepts, in a single call to convertCreate that
 * keeps no state between calls. The parsed table is rebuilt with each column's type mapped and its
 * spec tokens filtered. Its indexes are split: constraints and other non-plain indexes stay in the
 * table body through convertIndex, while plain KEY or INDEX entries become CREATE INDEX statements
 * appended after it. Backticks are left in the output except in generated index names.
 */
package com.mellanix.baize.core.sql;

import com.mellanix.baize.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.table.ForeignKeyIndex;
import net.sf.jsqlparser.statement.create.table.Index;
import net.sf.jsqlparser.statement.create.table.NamedConstraint;

public class MysqlDDl2H2DB {

    /**
     * 将mysql 的建表语句转换成H2数据库能够支持的建表语句
     */
    public String convertCreate(String  sql ) throws JSQLParserException {

        Statement statement = CCJSqlParserUtil.parse(sql);
        if( statement instanceof CreateTable ){
            CreateTable createTable = (CreateTable) statement;
            CreateTable h2ddl = new CreateTable();
            // Only schema, name, column list and IF NOT EXISTS are copied, so table options like
            // ENGINE or COMMENT are dropped.
            h2ddl.setTable(new Table( createTable.getTable().getSchemaName(), createTable.getTable().getName() ));
            h2ddl.setColumns( createTable.getColumns() );
            h2ddl.setIfNotExists( createTable.isIfNotExists() );

            h2ddl.setColumnDefinitions(
                 createTable.getColumnDefinitions().stream().map( this::convertColumn ).collect(Collectors.toList()) );

            String createIndexSql = "";
            if( CollectionUtils.isNotEmpty( createTable.getIndexes() )){
                // Everything but plain indexes stays in the table body, each passed through
                // convertIndex; with no source indexes, no CREATE INDEX follows.
                h2ddl.setIndexes(
                    createTable.getIndexes().stream().filter( idx -> !isPlainIndex(idx) ).map( this::convertIndex ).collect(Collectors.toList())
                );
                // H2 takes no plain index inside CREATE TABLE, so each follows as its own statement,
                // named after table and index like `user` and `idx_name` give user_idx_name.
                createIndexSql = createTable.getIndexes().stream().filter( this::isPlainIndex ).map( idx -> String.format(
                    ";\nCREATE INDEX %s ON %s (%s)", (createTable.getTable().getName() + "_" + idx.getName()).replace("`", ""),
                    createTable.getTable().getName(), String.join(",", idx.getColumnsNames())) ).collect(Collectors.joining());
            }

            // No trailing semicolon is added; with plain indexes the result reads like CREATE
            // TABLE ... ;\nCREATE INDEX user_idx_name ON `user` (`name`).
            return h2ddl.toString() + createIndexSql;

        }else {
            throw  new JSQLParserException("sql is not a create table ");
        }
    }

    /**
     * Non-foreign-key constraints are copied with null name parts removed and no USING clause; the
     * else branch mutates the parsed index to clear USING.
     */
    private Index convertIndex(Index idx) {
        // A foreign key keeps its own name and REFERENCES clause.
        if (idx instanceof NamedConstraint && !(idx instanceof ForeignKeyIndex)){
           NamedConstraint namedConstraint = (NamedConstraint)idx;
           NamedConstraint newIdx = new NamedConstraint();
           newIdx.setColumns(namedConstraint.getColumns());
           newIdx.setColumnsNames(namedConstraint.getColumnsNames());
           newIdx.setName(namedConstraint.getNameParts().stream().filter(
               Objects::nonNull
           ).collect(Collectors.toList()));
           newIdx.setType(namedConstraint.getType());
           return newIdx;
        }else if ("UNIQUE KEY".equals(idx.getType())){
            // H2 takes a unique key only as a UNIQUE constraint; left unnamed, as H2 names constraints per schema.
            return new NamedConstraint().withColumns(idx.getColumns()).withType("UNIQUE");
        }else {
            idx.setUsing(null);
            return idx;
        }
    }

    /**
     * Used by convertCreate both to keep entries out of the table body and to pick them for CREATE
     * INDEX, so the two filters are exact complements.
     */
    private boolean isPlainIndex(Index idx) {
        return !(idx instanceof NamedConstraint) && ("KEY".equals(idx.getType()) || "INDEX".equals(idx.getType()));
    }

    /**
     * Copies only the name, mapped type and filtered specs; an empty spec list comes back as is.
     */
    private ColumnDefinition convertColumn(ColumnDefinition columnDefinition) {

        ColumnDefinition cd = new ColumnDefinition();
        cd.setColumnName(columnDefinition.getColumnName());
        cd.setColDataType(mapDataType(columnDefinition.getColDataType()));
        cd.setColumnSpecs(filterColSpecs(columnDefinition.getColumnSpecs()));
        return cd;
    }

    /**
     * h2db 不支持的sql列的修改动作
     */
    public static final Set<String> UN_SUPPORT_SPECS = Set.of("unsigned","using", "btree");

    /**
     * Tokens are compared case-insensitively, e.g. [NOT, NULL, COLLATE, utf8mb4_bin, DEFAULT,
     * b'1', unsigned] gives [NOT, NULL, DEFAULT, 1].
     */
    private List<String> filterColSpecs(List<String> specs ){

        if( CollectionUtils.isEmpty(specs)){
            return specs;
        }
        List<String> nspecs = new ArrayList<>();
        for (int i=0; i<specs.size(); i++){
            String spec = specs.get(i);
            if( UN_SUPPORT_SPECS.contains( spec.toLowerCase() )){
                continue;
            }else {
                // COLLATE 及其后面的排序规则一起跳过
                if( spec.equalsIgnoreCase("COLLATE")){
                    // This increment plus the loop's own skips the collation name; a trailing
                    // COLLATE with nothing after it just ends the loop.
                    i++;
                }else {
                    // A bit default of b'0' or b'1' becomes 0 or 1 because bit columns are mapped to tinyint.
                    if( "b'0'".equalsIgnoreCase(spec)){
                        spec = "0";
                    }else if( "b'1'".equalsIgnoreCase(spec)){
                        spec = "1";
                    }
                    nspecs.add(spec);
                }

            }
        }

        return nspecs;
    }

    /**
     * mysql 列类型映射为H2db支持的列类型
     */
    private ColDataType mapDataType(ColDataType otype) {

        if( "text".equalsIgnoreCase(otype.getDataType()) ){
            ColDataType colDataType = new ColDataType();
            colDataType.setDataType("CLOB");
            return  colDataType;
        }else if( "bigint".equalsIgnoreCase(otype.getDataType())){
            ColDataType colDataType = new ColDataType();
            colDataType.setDataType("bigint");
            return  colDataType;
        }else if( "int".equalsIgnoreCase(otype.getDataType())){
            ColDataType colDataType = new ColDataType();
            colDataType.setDataType("int");
            return  colDataType;
        }else if( "bit".equalsIgnoreCase(otype.getDataType())){
            ColDataType colDataType = new ColDataType();
            colDataType.setDataType("tinyint");
            return  colDataType;
        }else if( "datetime".equalsIgnoreCase(otype.getDataType())){
            ColDataType colDataType = new ColDataType();
            colDataType.setDataType("timestamp");
            return  colDataType;
        }

        // Other types are returned as the same parsed object with arguments kept and only the
        // character set cleared, e.g. varchar(64) CHARACTER SET utf8mb4 gives varchar(64).
        otype.setCharacterSet(null);
        return  otype;
    }
}
