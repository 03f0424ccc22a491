/*
 * Converts one MySQL CREATE TABLE into a PostgreSQL script through convetCreate. That call parses
 * the text, stores the parsed table, then rebuilds it. Converting the columns collects
 * AUTO_INCREMENT sequence names and column comments into instance fields, and the index loop holds
 * plain indexes aside. The collected state is then rendered in a fixed order: DROP TABLE,
 * sequences, CREATE TABLE, COMMENT ON statements, CREATE INDEX statements, with backticks stripped
 * or turned into double quotes.
 */
package com.mellanix.baize.core.sql;

import com.mellanix.baize.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/**
 * mysql 的建表语句转换成PostgreSql
 */
public class MysqlDDL2PostgreSql {

    private String originalSql;
    /**
     * Set before any column or index is converted, because convertColumn, convertIndex and the SQL
     * builders all read the table name from it.
     */
    private CreateTable originalCreateTable;
    // 序列
    private List<String> sequenceList;

    // 字段的注释的定义'col' => 'comment'
    private Map<String, String> commentDefMap;

    /**
     * Indexes that are not NamedConstraint instances, kept out of the table body for
     * createIndexSql.
     */
    private List<Index> indexList;

    public MysqlDDL2PostgreSql(String originalSql) {
        this.originalSql = originalSql;
        this.sequenceList = new ArrayList<>();
        this.commentDefMap = new HashMap<>();
        this.indexList = new ArrayList<>();
    }

    /**
     * Returns one string of semicolon-terminated statements; nothing resets the collected fields,
     * so each call adds to what earlier calls on this instance gathered.
     */
    public String convetCreate() throws JSQLParserException {

        Statement statement = CCJSqlParserUtil.parse(originalSql);
        if (statement instanceof CreateTable createTable) {

            this.originalCreateTable = createTable;

            CreateTable postgresDdl = new CreateTable();
            // Table options such as ENGINE or COMMENT are not copied; the table comment is read
            // back from the original table later.
            postgresDdl.setTable(new Table(createTable.getTable().getSchemaName(), createTable.getTable().getName()));
            postgresDdl.setColumns(createTable.getColumns());
            postgresDdl.setIfNotExists(createTable.isIfNotExists());

            // Converting the columns fills sequenceList and commentDefMap as a side effect, so it
            // has to run before the builders below.
            postgresDdl.setColumnDefinitions(
                createTable.getColumnDefinitions().stream().map(this::convertColumn).collect(Collectors.toList()));

            if (CollectionUtils.isNotEmpty(createTable.getIndexes())) {
                List<Index> constraints = new ArrayList<>();
                for (Index index : createTable.getIndexes()) {

                   // Named constraints, foreign keys included, stay in the table body; any other
                   // index is deferred to a separate CREATE INDEX.
                   if (index instanceof NamedConstraint ){
                       constraints.add(convertIndex(index));
                   }else {
                       indexList.add(index);
                   }
                }
                postgresDdl.setIndexes(constraints);
            }

            StringBuilder totalSql = new StringBuilder();
            // Uses the bare table name without schema, e.g. `user` gives DROP TABLE IF EXISTS
            // "user".
            totalSql.append(String.format("DROP TABLE IF EXISTS %s ; \n", originalCreateTable.getTable().getName()).replace("`", "\""));
            // Sequences precede the table because converted columns default to nextval on them;
            // comments and indexes follow it because they need the table to exist.
            totalSql.append(createSequenceSql());
            String createSql = postgresDdl.toString().replace("`", "\"");
            totalSql.append( createSql + ";\n" );
            totalSql.append(createCommentSql());
            totalSql.append(createIndexSql());
            return totalSql.toString();
        } else {
            throw new JSQLParserException("sql is not a create table ");
        }
    }

    /**
     * Only deferred indexes of type UNIQUE KEY or KEY produce a statement; the final replace
     * quotes the table and column names.
     */
    private String createIndexSql() {
        StringBuilder indexSql = new StringBuilder();
        String tableName = originalCreateTable.getTable().getName();
        for (Index index : indexList) {
            String columnNames = String.join(",", index.getColumnsNames());
            // e.g. table `user` and index `idx_name` give the index name user_idx_name.
            String name = String.format("%s_%s", tableName, index.getName()).replace("`", "");
            if ("UNIQUE KEY".equals(index.getType())) {
                indexSql.append(String.format("CREATE UNIQUE INDEX %s ON %s USING btree (%s);\n", name, tableName, columnNames).replace("`", "\""));
            } else if ("KEY".equals(index.getType())) {
                indexSql.append(
                    String.format("CREATE INDEX %s ON %s USING btree (%s);\n", name, tableName, columnNames).replace("`", "\""));
            }
        }
        return indexSql.toString();
    }

    private String createCommentSql() {
        StringBuilder commentSql = new StringBuilder();
        String tableName = originalCreateTable.getTable().getName();
        // HashMap iteration has no fixed order, so column comments may come out in any order; each
        // comment token is inserted verbatim, with no quoting added here.
        for (Map.Entry<String, String> columnComment : commentDefMap.entrySet()) {
            commentSql.append(String.format("COMMENT ON COLUMN  %s.%s is %s;\n", tableName, columnComment.getKey(), columnComment.getValue()));
        }
        // 是否有表注释; no table options means no table comment
        int indexOfComment = originalCreateTable.getTableOptionsStrings() == null ? -1 : originalCreateTable.getTableOptionsStrings().indexOf("COMMENT");
        // The lookup is exact and case-sensitive; for options [ENGINE, =, InnoDB, COMMENT, =,
        // 'users'] COMMENT is at 3 and token 4 is =, so the text comes from 5.
        if (indexOfComment >= 0) {
            // MySQL takes the comment with or without an equals sign before it.
            int indexOfText = "=".equals(originalCreateTable.getTableOptionsStrings().get(indexOfComment + 1)) ? indexOfComment + 2 : indexOfComment + 1;
            commentSql.append(
                String.format("COMMENT ON TABLE  %s is %s;\n", tableName, originalCreateTable.getTableOptionsStrings().get(indexOfText)));
        }
        return commentSql.toString().replace("`", "\"");
    }

    /**
     * Each sequence is dropped and recreated before use; with no AUTO_INCREMENT column this yields
     * an empty string.
     */
    private String createSequenceSql() {
        StringBuilder sequenceSql = new StringBuilder();
        for (String name : sequenceList) {
            sequenceSql.append("DROP SEQUENCE IF EXISTS " + name + ";\n");
            sequenceSql.append("CREATE SEQUENCE " + name + ";\n");
        }
        return sequenceSql.toString();
    }

    /**
     * Only NamedConstraint instances arrive from convetCreate, so the else branch handles foreign
     * keys, clearing USING on the parsed object itself.
     */
    private Index convertIndex(Index idx) {
        // A foreign key keeps its own name and REFERENCES clause.
        if (idx instanceof NamedConstraint && !(idx instanceof ForeignKeyIndex)){
            NamedConstraint namedConstraint = (NamedConstraint)idx;
            NamedConstraint newIdx = new NamedConstraint();
            newIdx.setColumns(namedConstraint.getColumns());
            newIdx.setColumnsNames(namedConstraint.getColumnsNames());
            // Every such constraint is renamed to the table name plus _px, e.g. `user` gives
            // user_px, whatever its source name.
            newIdx.setName( removeBackQuote(originalCreateTable.getTable().getName()) + "_px" );
            newIdx.setType(namedConstraint.getType());
            newIdx.setUsing("CONSTRAINT");
            return newIdx;
        }else {
            idx.setUsing(null);
            return idx;
        }
    }

    private ColumnDefinition convertColumn(ColumnDefinition columnDefinition) {

        ColumnDefinition cd = new ColumnDefinition();
        cd.setColumnName(columnDefinition.getColumnName());
        cd.setColDataType(mapDataType(columnDefinition.getColDataType()));

        // A column with nothing after its type, such as `bio` text, has no spec list.
        List<String> columnSpecs = columnDefinition.getColumnSpecs() == null ? new ArrayList<>() : new ArrayList<>(columnDefinition.getColumnSpecs());

        // e.g. `id` bigint NOT NULL AUTO_INCREMENT in table `user` becomes int8 NOT NULL DEFAULT
        // nextval('user_id_seq'::regclass), and user_id_seq is queued for createSequenceSql.
        int autoIncrement = columnSpecs.indexOf("AUTO_INCREMENT");
        if (autoIncrement >= 0) {

            String sequenceName =
                removeBackQuote(originalCreateTable.getTable().getName()) + "_" + removeBackQuote(columnDefinition.getColumnName()) + "_seq";
            String nextValString = "nextval('" + sequenceName + "'::regclass)";

            this.sequenceList.add(sequenceName);

            // The DEFAULT clause is appended at the end of the specs, not where AUTO_INCREMENT
            // stood.
            columnSpecs.remove("AUTO_INCREMENT");
            columnSpecs.add("DEFAULT");
            columnSpecs.add(nextValString);
        }

        // Both COLLATE and the collation name after it are dropped.
        int collateIdx = columnSpecs.indexOf("COLLATE");
        if (collateIdx >= 0) {
            String collate = columnSpecs.get(collateIdx + 1);
            columnSpecs.remove("COLLATE");
            columnSpecs.remove(collate);
        }

        // The comment leaves the column definition and is stored under the column name as written,
        // backticks included, for createCommentSql.
        int commentIdx = columnSpecs.indexOf("COMMENT");
        if (commentIdx >= 0) {
            String comment = columnSpecs.get(commentIdx + 1);
            columnSpecs.remove("COMMENT");
            columnSpecs.remove(comment);
            commentDefMap.put(columnDefinition.getColumnName(), comment);
        }
        int defaultIdx = columnSpecs.indexOf("DEFAULT");
        // Tests the mapped type, so only former bit columns qualify: DEFAULT b'1' becomes true and
        // b'0' becomes false, while other defaults stay.
        if ("bool".equals(cd.getColDataType().getDataType()) && defaultIdx >= 0) {
            if ("b'1'".equals(columnSpecs.get(defaultIdx + 1))) {
                columnSpecs.set(defaultIdx + 1, "true");
            } else if ("b'0'".equals(columnSpecs.get(defaultIdx + 1))) {
                columnSpecs.set(defaultIdx + 1, "false");
            }
        }
        // 去除不支持的
        columnSpecs.removeIf("unsigned"::equalsIgnoreCase);

        cd.setColumnSpecs(columnSpecs);

        return cd;
    }

    /**
     * postgre 不支持的sql列的修改动作
     */
    public static final Set<String> UN_SUPPORT_SPECS = Set.of("unsigned", "using", "btree");

    private List<String> filterColSpecs(List<String> specs) {

        if (CollectionUtils.isEmpty(specs)) {
            return specs;
        }

        List<String> nspecs = new ArrayList<>();
        for (String spec : specs) {
            if (UN_SUPPORT_SPECS.contains(spec.toLowerCase())) {
                continue;
            } else {
                if ("b'0'".equalsIgnoreCase(spec)) {
                    spec = "0";
                }
                nspecs.add(spec);
            }
        }

        return nspecs;
    }

    /**
     * 数据类型转换 bigint -> int8 int -> int4
     */
    // bit -> bool [b'1'] => [true]

    private ColDataType mapDataType(ColDataType otype) {

        // Listed names match case-insensitively and yield a fresh type without arguments, so
        // lengths drop out, e.g. bigint(20) gives int8 and datetime(3) gives timestamp.
        ColDataType colDataType = new ColDataType();
        if ("bigint".equalsIgnoreCase(otype.getDataType())) {
            colDataType.setDataType("int8");
            return colDataType;
        } else if ("int".equalsIgnoreCase(otype.getDataType())) {
            colDataType.setDataType("int4");
            return colDataType;
        } else if ("longtext".equalsIgnoreCase(otype.getDataType())) {
            colDataType.setDataType("text");
            return colDataType;
        } else if ("tinyint".equalsIgnoreCase(otype.getDataType())) {
            colDataType.setDataType("int");
            return colDataType;
        } else if ("bit".equalsIgnoreCase(otype.getDataType())) {
            colDataType.setDataType("bool");
            return colDataType;
        } else if ("datetime".equalsIgnoreCase(otype.getDataType())) {
            colDataType.setDataType("timestamp");
            return colDataType;
        } else if ("longblob".equalsIgnoreCase(otype.getDataType())) {
            colDataType.setDataType("bytea");
            return colDataType;
        }
        // Other types pass through as the same parsed object, with arguments kept and only the
        // character set cleared, e.g. varchar(64) stays varchar(64).
        otype.setCharacterSet(null);
        return otype;
    }

    private String removeBackQuote(String s) {
        return s.replace("`", "");
    }
}
