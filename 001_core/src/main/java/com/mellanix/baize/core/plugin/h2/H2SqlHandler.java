/*
 * Builds H2 SQL text for schema DDL and row edits, and returns it in a DDLSqlResult or SqlResult
 * without running it. Each statement comes from a template with ${...} slots filled through
 * PlaceHolderString. Identifiers pass through wrapQuote and literal text through wrapString.
 * createTableDDL and alterTableDDL put together column, primary key, index and comment fragments
 * from the private helpers; alterTableDDL diffs a new definition against an old one. Row methods
 * emit '?' placeholders and a positional map from toParams whose order must match the
 * placeholders. The only mutable state is the quote field, which changes how every later
 * identifier is quoted.
 */
package com.mellanix.baize.core.plugin.h2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.common.util.PlaceHolderString;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.config4ui.FieldsComponentEntity;
import com.mellanix.baize.core.config4ui.NodeIdUtil;
import com.mellanix.baize.core.entity.Column;
import com.mellanix.baize.core.entity.ResultColumn;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.entity.TableDataQuery;
import com.mellanix.baize.core.jdbc.ColumnDefinition;
import com.mellanix.baize.core.jdbc.DDLSqlResult;
import com.mellanix.baize.core.jdbc.DatabaseDefinition;
import com.mellanix.baize.core.jdbc.IndexDefinition;
import com.mellanix.baize.core.jdbc.SqlHandler;
import com.mellanix.baize.core.jdbc.SqlResult;
import com.mellanix.baize.core.jdbc.TableDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2SqlHandler implements SqlHandler {

    /**
     * Used only to record index-field and column-option failures that are caught and swallowed
     * while SQL is still being built.
     */
    private static final Logger log = LoggerFactory.getLogger(H2SqlHandler.class);

    /**
     * The comment slot is filled with ";\nCOMMENT ON TABLE ... IS ..." so the template's closing
     * ";" ends the COMMENT statement. For table t with comment x the result ends in `) ;\nCOMMENT
     * ON TABLE "t" IS 'x';`.
     */
    public static final String CREATE_TABLE = "CREATE TABLE ${name}(\n    ${columns} ${primaryKey} ${index}\n) ${comment};";
    public static final String CREATE_SCHEMA = "CREATE SCHEMA IF NOT EXISTS ${name}";
    public static final String DROP_SCHEMA = "DROP SCHEMA IF EXISTS ${name} CASCADE";
    public static final String CREATE_INDEX = "CREATE ${indexType} INDEX ${indexName} ON ${tableName}(${indexColumns})";
    public static final String RENAME_TABLE = "ALTER TABLE ${oldTableName} RENAME TO ${newTableName};";
    public static final String DROP_INDEX = "DROP INDEX IF EXISTS ${indexName}";

    /**
     * Slot order fixes the clause order of every column: type, NOT NULL, DEFAULT, AUTO_INCREMENT,
     * then COMMENT. Both CREATE TABLE and ADD/ALTER COLUMN reuse it through
     * createColumnDefinitionSql.
     */
    public static final String COLUMN_DEFINITION = "${type} ${notNull} ${defaultValue} ${valueOptions} ${comment}";
    public static final String DROP_COLUMN = "DROP COLUMN ${columnName}";
    public static final String ADD_COLUMN = "ADD COLUMN ${name} ${columnDefinition}";
    public static final String MODIFY_COLUMN = "ALTER COLUMN ${name} ${columnDefinition}";

    // DataOperate SQL Templates
    public static final String QUERY_TABLE = "SELECT ${column} FROM ${tableName} ${where} ${order} ${limit};";
    /**
     * Used by queryTable in place of QUERY_TABLE when a count is asked for. It shares the WHERE
     * text but has no column list, order or limit.
     */
    public static final String COUNT_TABLE = "SELECT COUNT(*) FROM ${tableName} ${where};";

    /**
     * Provides the data source for node ids and the needsLength check that decides whether a bare
     * length is written after a type.
     */
    private final H2ConnectExecutor h2ConnectExecutor;
    /**
     * When blank, identifiers are wrapped in double quotes. When set, this string is the quote
     * character, and any copy of it inside a name is doubled.
     */
    public String quote;

    public void setQuote(String quote) {
        this.quote = quote;
    }


    public H2SqlHandler(H2ConnectExecutor h2ConnectExecutor) {
        this.h2ConnectExecutor = h2ConnectExecutor;
    }


    @Override
    public DDLSqlResult createTableDDL(TableDefinition table) {
        // Slots left unset here (primaryKey, index, comment) are the ones the branches below skip.
        // The index slot is never set, because indexes follow as separate statements.
        PlaceHolderString placeHolderString = new PlaceHolderString(CREATE_TABLE);
        String name = table.getName();
        String comment = table.getComment();

        placeHolderString.setHolderValue("name", wrapQuote(name));
        placeHolderString.setHolderValue("columns", createColumnsSql(table.getColumns()));

        // The primary key is appended after the last column with a leading comma, so it sits
        // inside the parentheses as a table constraint.
        String primaryKeySql = createPrimarySql(table.getColumns());
        if (StringUtils.isNotBlank(primaryKeySql)) {
            placeHolderString.setHolderValue("primaryKey", ", \n " + primaryKeySql);
        }

        if (StringUtils.isNotBlank(comment)) {
            placeHolderString.setHolderValue("comment", String.format(";\nCOMMENT ON TABLE %s IS %s", wrapQuote(name), wrapString(comment)));
        }

        // H2 takes no index inside CREATE TABLE, so each index is its own statement after it
        String indexSql = createIndexSql(table.getIndexes(), wrapQuote(name));
        DDLSqlResult sqlResult = new DDLSqlResult();
        // The final text can hold several statements: CREATE TABLE, then an optional COMMENT ON
        // TABLE, then one CREATE INDEX per named index, separated by newlines.
        sqlResult.setSql(placeHolderString.getReplacedString() + (StringUtils.isNotBlank(indexSql) ? "\n" + indexSql : ""));
        // The node id is derived from the data source, table type, name and schemas, so the caller
        // can locate the new table in its tree.
        sqlResult.setNodeId(NodeIdUtil.generatePath(h2ConnectExecutor.getDataSource(), table.getType(),table.getName(), table.getSchemas()));
        return sqlResult;
    }


    /**
     * Statements are emitted in a fixed order: rename, column changes, primary key, indexes,
     * comment. Everything after the rename targets the new name, so the rename must come first for
     * the later statements to find the table.
     */
    @Override
    public DDLSqlResult alterTableDDL(TableDefinition newTable, TableDefinition oldTable) {
        List<String> alterSqls = new ArrayList<>();
        // The new name is quoted once here and passed to every helper. The helpers therefore never
        // see the old name.
        String tableName = wrapQuote(newTable.getName());

        // Handle table rename
        if (!Objects.equals(newTable.getName(), oldTable.getName())) {
            PlaceHolderString renameSql = new PlaceHolderString(RENAME_TABLE);
            renameSql.setHolderValue("oldTableName", wrapQuote(oldTable.getName()));
            renameSql.setHolderValue("newTableName", wrapQuote(newTable.getName()));
            alterSqls.add(renameSql.getReplacedString());
        }

        // Handle column changes
        List<String> columnAlterSqls = this.alterColumnsSql(newTable.getColumns(), oldTable.getColumns(), tableName);
        if (CollectionUtils.isNotEmpty(columnAlterSqls)) {
            alterSqls.addAll(columnAlterSqls);
        }

        // Handle primary key changes
        String primaryKeySql = this.alterPrimarySql(newTable.getColumns(), oldTable.getColumns(), tableName);
        if (StringUtils.isNotBlank(primaryKeySql)) {
            alterSqls.add(String.format("ALTER TABLE %s %s;", tableName, primaryKeySql));
        }

        // Handle index changes
        List<String> indexAlterSqls = this.alterIndexSql(newTable.getIndexes(), oldTable.getIndexes(), tableName);
        if (CollectionUtils.isNotEmpty(indexAlterSqls)) {
            alterSqls.addAll(indexAlterSqls);
        }

        // Handle comment changes
        if (!Objects.equals(newTable.getComment(), oldTable.getComment())) {
            // Only a non-blank new comment produces a statement. A comment that changes to blank
            // emits nothing.
            if (StringUtils.isNotBlank(newTable.getComment())) {
                alterSqls.add(String.format("COMMENT ON TABLE %s IS %s;", tableName, wrapString(newTable.getComment())));
            }
        }

        DDLSqlResult sqlResult = new DDLSqlResult();
        // Statements are joined with newlines. When nothing differs, the SQL is an empty string.
        sqlResult.setSql(String.join("\n", alterSqls));
        sqlResult.setNodeId(NodeIdUtil.generatePath(h2ConnectExecutor.getDataSource(), newTable.getType(), newTable.getName(), newTable.getSchemas()));
        return sqlResult;
    }

    /**
     * A reduced diff that never renames the table or columns, drops columns or touches indexes.
     * Columns are matched by their current name only. An existing column is altered only when its
     * type (ignoring case) or its options map differ, so a change in length, default, nullability
     * or comment alone produces no statement. Primary key and comment handling match
     * alterTableDDL.
     */
    public DDLSqlResult alterTableDDLForPO(TableDefinition newTable, TableDefinition oldTable) {
        List<String> alterSqls = new ArrayList<>();
        String tableName = wrapQuote(newTable.getName());

        // Handle column changes (type or options only)
        for (ColumnDefinition newColumn : newTable.getColumns()) {
            // A linear scan of the old columns for each new column. The first old column with an
            // equal name wins.
            ColumnDefinition oldColumn = oldTable.getColumns().stream()
                    .filter(col -> Objects.equals(col.getName(), newColumn.getName()))
                    .findFirst().orElse(null);

            if (oldColumn == null) {
                // Add column
                PlaceHolderString addSql = new PlaceHolderString(ADD_COLUMN);
                addSql.setHolderValue("name", wrapQuote(newColumn.getName()));
                addSql.setHolderValue("columnDefinition", createColumnDefinitionSql(newColumn));
                alterSqls.add(String.format("ALTER TABLE %s %s;", tableName, addSql.getReplacedString()));
            } else if (!StringUtils.equalsIgnoreCase(newColumn.getType(), oldColumn.getType())
                    || !CollectionUtils.equal(newColumn.getOptions(), oldColumn.getOptions())) {
                // Modify column
                PlaceHolderString modifySql = new PlaceHolderString(MODIFY_COLUMN);
                modifySql.setHolderValue("name", wrapQuote(newColumn.getName()));
                modifySql.setHolderValue("columnDefinition", createColumnDefinitionSql(newColumn));
                alterSqls.add(String.format("ALTER TABLE %s %s;", tableName, modifySql.getReplacedString()));
            }
        }

        // Handle primary key changes
        String primaryKeySql = this.alterPrimarySql(newTable.getColumns(), oldTable.getColumns(), tableName);
        if (StringUtils.isNotBlank(primaryKeySql)) {
            alterSqls.add(String.format("ALTER TABLE %s %s;", tableName, primaryKeySql));
        }

        // Handle comment changes
        if (!Objects.equals(newTable.getComment(), oldTable.getComment())) {
            if (StringUtils.isNotBlank(newTable.getComment())) {
                alterSqls.add(String.format("COMMENT ON TABLE %s IS %s;", tableName, wrapString(newTable.getComment())));
            }
        }

        DDLSqlResult sqlResult = new DDLSqlResult();
        sqlResult.setSql(String.join("\n", alterSqls));
        sqlResult.setNodeId(NodeIdUtil.generatePath(h2ConnectExecutor.getDataSource(), newTable.getType(), newTable.getName(), newTable.getSchemas()));
        return sqlResult;
    }

    @Override
    public DDLSqlResult createDatabaseDDL(DatabaseDefinition database) {
        PlaceHolderString placeHolderString = new PlaceHolderString(CREATE_SCHEMA);
        // The database definition maps to an H2 schema. IF NOT EXISTS lets the statement run again
        // without an error.
        placeHolderString.setHolderValue("name", wrapQuote(database.getName()));

        DDLSqlResult sqlResult = new DDLSqlResult();
        sqlResult.setSql(placeHolderString.getReplacedString());
        return sqlResult;
    }

    @Override
    public DDLSqlResult deleteDatabaseSql(DatabaseDefinition database) {
        PlaceHolderString placeHolderString = new PlaceHolderString(DROP_SCHEMA);
        // CASCADE makes H2 drop the schema together with every object in it.
        placeHolderString.setHolderValue("name", wrapQuote(database.getName()));

        DDLSqlResult sqlResult = new DDLSqlResult();
        sqlResult.setSql(placeHolderString.getReplacedString());
        return sqlResult;
    }

    @Override
    public DDLSqlResult alterDatabaseDDL(DatabaseDefinition database, DatabaseDefinition oldDatabase) {
        // Returns empty SQL
        DDLSqlResult sqlResult = new DDLSqlResult();
        sqlResult.setSql("");
        return sqlResult;
    }

    @Override
    public SqlResult dropTableDDL(List<String> schemas, String tableName) {
        // Build full table name with schema
        String fullTableName = CollectionUtils.isNotEmpty(schemas)
                ? wrapQuote(schemas.get(0)) + "." + wrapQuote(tableName)
                : wrapQuote(tableName);

        SqlResult sqlResult = new SqlResult();
        sqlResult.setSql(String.format("DROP TABLE IF EXISTS %s;", fullTableName));
        return sqlResult;
    }

    @Override
    public SqlResult deleteRow(Table table, List<ResultColumn> columns, List<Object> dataList) {
        // The row is located by the table's primary-key columns. Without any, every column of the
        // table is used instead. Values are looked up by column name in the result columns, then
        // taken at that index from dataList.
        String tableName = getFullTableName(table);
        List<String> whereClauses = new ArrayList<>();
        List<Object> params = new ArrayList<>();

        // Use primary key columns or all columns if no primary key
        List<Column> pkColumns = table.getColumns().stream()
                .filter(col -> col.getIsPrimaryKey() != null && col.getIsPrimaryKey().isValue())
                .collect(Collectors.toList());

        List<Column> whereColumns = CollectionUtils.isNotEmpty(pkColumns) ? pkColumns : table.getColumns();

        for (Column column : whereColumns) {
            int index = findColumnIndex(columns, column.getName());
            // A key column missing from the result columns, or past the end of the row, is left
            // out of the WHERE clause instead of failing.
            if (index < 0 || index >= dataList.size()) {
                continue;
            }
            Object value = dataList.get(index);

            // A null is matched with IS NULL and adds no parameter, which keeps the parameter
            // numbers aligned with the remaining '?' marks. With key id, columns [id, name] and
            // row [5, a], the SQL is DELETE FROM "t" WHERE "id" = ?; with params {1: 5}.
            if (value == null) {
                whereClauses.add(wrapQuote(column.getName()) + " IS NULL");
            } else {
                whereClauses.add(wrapQuote(column.getName()) + " = ?");
                params.add(value);
            }
        }

        String sql = String.format("DELETE FROM %s WHERE %s;",
                tableName,
                String.join(" AND ", whereClauses));

        SqlResult sqlResult = new SqlResult();
        sqlResult.setSql(sql);
        sqlResult.setParams(toParams(params));
        return sqlResult;
    }

    @Override
    public SqlResult insertRow(Table table, List<ResultColumn> columns, List<Object> dataList) {
        String tableName = getFullTableName(table);
        List<String> columnNames = new ArrayList<>();
        List<String> placeholders = new ArrayList<>();
        List<Object> params = new ArrayList<>();

        // Columns and values are paired by position up to the shorter list. Null values are still
        // bound as parameters instead of being left out.
        for (int i = 0; i < columns.size() && i < dataList.size(); i++) {
            ResultColumn column = columns.get(i);
            Object value = dataList.get(i);

            columnNames.add(wrapQuote(column.getName()));
            placeholders.add("?");
            params.add(value);
        }

        String sql = String.format("INSERT INTO %s (%s) VALUES (%s);",
                tableName,
                String.join(", ", columnNames),
                String.join(", ", placeholders));

        SqlResult sqlResult = new SqlResult();
        sqlResult.setSql(sql);
        sqlResult.setParams(toParams(params));
        return sqlResult;
    }

    @Override
    public SqlResult updateRow(Table table, List<ResultColumn> columns, List<Object> oldDataList, List<Object> dataList) {
        String tableName = getFullTableName(table);
        List<String> setClauses = new ArrayList<>();
        List<String> whereClauses = new ArrayList<>();
        List<Object> params = new ArrayList<>();

        // Build SET clause with new values - use columns and dataList to find indices
        for (int i = 0; i < columns.size() && i < dataList.size(); i++) {
            ResultColumn column = columns.get(i);
            Object newValue = dataList.get(i);
            setClauses.add(wrapQuote(column.getName()) + " = ?");
            params.add(newValue);
        }

        // Build WHERE clause using primary key columns or all columns
        List<Column> pkColumns = table.getColumns().stream()
                .filter(col -> col.getIsPrimaryKey() != null && col.getIsPrimaryKey().isValue())
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(pkColumns)) {
            for (Column pkColumn : pkColumns) {
                int index = findColumnIndex(columns, pkColumn.getName());
                // The key's index comes from the result columns but is checked against the old
                // row. A key column absent from the result is skipped.
                if (index >= 0 && index < oldDataList.size()) {
                    Object oldValue = oldDataList.get(index);
                    if (oldValue == null) {
                        whereClauses.add(wrapQuote(pkColumn.getName()) + " IS NULL");
                    } else {
                        whereClauses.add(wrapQuote(pkColumn.getName()) + " = ?");
                        params.add(oldValue);
                    }
                }
            }
        } else {
            // No primary key, use all columns
            for (int i = 0; i < columns.size() && i < oldDataList.size(); i++) {
                ResultColumn column = columns.get(i);
                Object oldValue = oldDataList.get(i);

                if (oldValue == null) {
                    whereClauses.add(wrapQuote(column.getName()) + " IS NULL");
                } else {
                    whereClauses.add(wrapQuote(column.getName()) + " = ?");
                    params.add(oldValue);
                }
            }
        }

        String sql = String.format("UPDATE %s SET %s WHERE %s;",
                tableName,
                String.join(", ", setClauses),
                String.join(" AND ", whereClauses));

        SqlResult sqlResult = new SqlResult();
        sqlResult.setSql(sql);
        sqlResult.setParams(toParams(params));
        return sqlResult;
    }

    @Override
    public SqlResult queryTable(TableDataQuery tableQuery) {
        PlaceHolderString placeHolderString = new PlaceHolderString(QUERY_TABLE);
        // Only the quoted table name is used, with no schema prefix, so the query resolves against
        // the connection's current schema.
        String tableName = getFullTableName(tableQuery.getTableName());

        placeHolderString.setHolderValue("tableName", tableName);

        // Column selection
        if (CollectionUtils.isNotEmpty(tableQuery.getFields())) {
            // Requested fields are quoted and joined. An empty or missing field list selects every
            // column with *.
            String columns = tableQuery.getFields().stream()
                    .map(this::wrapQuote)
                    .collect(Collectors.joining(", "));
            placeHolderString.setHolderValue("column", columns);
        } else {
            placeHolderString.setHolderValue("column", "*");
        }

        // WHERE clause
        if (StringUtils.isNotBlank(tableQuery.getCondition())) {
            // The condition text is inserted as given, with no quoting or parameters.
            placeHolderString.setHolderValue("where", "WHERE " + tableQuery.getCondition());
        }


        // ORDER BY clause
        if (CollectionUtils.isNotEmpty(tableQuery.getOrders())) {
            // Each order field is quoted, and its direction, when present, is appended verbatim.
            // For fields a DESC and b with no direction this gives ORDER BY "a" DESC, "b".
            placeHolderString.setHolderValue("order", "ORDER BY " + tableQuery.getOrders().stream()
                    .map(o -> wrapQuote(o.getFieldName()) + (o.getDirection() == null ? "" : " " + o.getDirection()))
                    .collect(Collectors.joining(", ")));
        }

        // LIMIT clause
        if (tableQuery.getPage() != null && tableQuery.getPage().getPageNum() > 0) {
            // A limit is written only when a page is given with a page number above zero. OFFSET
            // is added only when offset() is positive: page size 20 with offset() returning 40
            // gives LIMIT 20 OFFSET 40.
            String limitClause = "LIMIT " + tableQuery.getPage().getPageSize();
            if (tableQuery.getPage().offset() > 0) {
                limitClause += " OFFSET " + tableQuery.getPage().offset();
            }
            placeHolderString.setHolderValue("limit", limitClause);
        }

        // A count request returns early, and the SELECT parts built above go unused. The count
        // keeps only the table and the condition.
        if (Boolean.TRUE.equals(tableQuery.getIsCount())) {
            PlaceHolderString count = new PlaceHolderString(COUNT_TABLE);
            count.setHolderValue("tableName", tableName);
            count.setHolderValue("where", StringUtils.isNotBlank(tableQuery.getCondition()) ? "WHERE " + tableQuery.getCondition() : null);
            return new SqlResult(count.getReplacedString());
        }
        SqlResult sqlResult = new SqlResult();
        sqlResult.setSql(placeHolderString.getReplacedString());
        return sqlResult;
    }

    // ================== Private Helper Methods ==================


    private String createPrimarySql(List<ColumnDefinition> columns) {
        // Key columns are those with a non-null isKey, ordered by its sort value. Columns id (sort
        // 1) and code (sort 0) give PRIMARY KEY ("code", "id"). An empty string means no key, and
        // the caller checks for it.
        List<String> keyColumnNames = columns.stream()
                .filter(c -> Objects.nonNull(c.getIsKey()))
                .sorted(Comparator.comparing(c -> c.getIsKey().getSort(), Integer::compareTo))
                .map(c -> wrapQuote(c.getName()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(keyColumnNames)) {
            return "";
        }

        return String.format("PRIMARY KEY (%s)", String.join(", ", keyColumnNames));
    }

    /**
     * Both key lists are ordered and quoted in the same way before comparing. Changing only the
     * order of the same columns therefore counts as a change and rebuilds the key.
     */
    private String alterPrimarySql(List<ColumnDefinition> columns, List<ColumnDefinition> oldColumns, String tableName) {
        List<String> keyColumnNames = columns.stream()
                .filter(c -> Objects.nonNull(c.getIsKey()))
                .sorted(Comparator.comparing(c -> c.getIsKey().getSort(), Integer::compareTo))
                .map(c -> wrapQuote(c.getName()))
                .collect(Collectors.toList());

        List<String> olderColumnNames = oldColumns.stream()
                .filter(c -> Objects.nonNull(c.getIsKey()))
                .sorted(Comparator.comparing(c -> c.getIsKey().getSort(), Integer::compareTo))
                .map(c -> wrapQuote(c.getName()))
                .collect(Collectors.toList());

        if (CollectionUtils.equal(keyColumnNames, olderColumnNames)) {
            return "";
        }

        // Primary key removed entirely
        if (CollectionUtils.isNotEmpty(olderColumnNames) && CollectionUtils.isEmpty(keyColumnNames)) {
            return "DROP PRIMARY KEY";
        }

        // H2 takes the drop and the add as two statements, and there is nothing to drop without an old key
        String addPrimaryKey = String.format("ADD PRIMARY KEY (%s)", String.join(", ", keyColumnNames));
        // With old key [id] and new key [id, code] on table t, the caller's text becomes ALTER
        // TABLE "t" DROP PRIMARY KEY;\nALTER TABLE "t" ADD PRIMARY KEY ("id", "code");. With no
        // old key, only the ADD clause is returned.
        return CollectionUtils.isEmpty(olderColumnNames) ? addPrimaryKey : String.format("DROP PRIMARY KEY;\nALTER TABLE %s %s", tableName, addPrimaryKey);
    }

    /**
     * Returns null both for no indexes and when every index has a blank name. Otherwise it returns
     * one CREATE INDEX per named index, joined by ";\n", with a final ';'.
     */
    private String createIndexSql(List<IndexDefinition> indexes, String tableName) {
        if (CollectionUtils.isEmpty(indexes)) {
            return null;
        }
        // The parameter is reassigned to the filtered list, so indexes without names are ignored
        // for the rest of the method.
        indexes = indexes.stream()
                .filter(idx -> StringUtils.isNotBlank(idx.getName()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(indexes)) {
            return null;
        }

        List<String> createIndexSql = new ArrayList<>();
        for (IndexDefinition index : indexes) {
            String indexDef = createIndexDefinition(index, tableName);

            if (StringUtils.isNotBlank(indexDef)) {
                createIndexSql.add(indexDef);
            }
        }

        return String.join(";\n", createIndexSql) + ";";
    }

    /**
     * Builds one CREATE INDEX from the index's typed getters. Any type other than UNIQUE (in any
     * case) leaves the type slot unset, which gives a plain index.
     */
    private String createIndexDefinition(IndexDefinition index, String tableName) {
        PlaceHolderString indexSql = new PlaceHolderString(CREATE_INDEX);
        indexSql.setHolderValue("tableName", tableName);
        indexSql.setHolderValue("indexName", wrapQuote(index.getName()));

        // Index type - UNIQUE or regular INDEX
        String indexType = index.getIndexType();
        if ("UNIQUE".equalsIgnoreCase(indexType)) {
            indexSql.setHolderValue("indexType", "UNIQUE");
        }

        // Index columns
        List<FieldsComponentEntity> fields = index.getFields();
        // Blank field names are skipped. If reading the fields throws, the error is logged and the
        // column slot stays unset instead of the exception spreading.
        if (CollectionUtils.isNotEmpty(fields)) {
            try {
                List<String> fieldSql = new ArrayList<>();
                for (FieldsComponentEntity field : fields) {
                    String name = field.getName();
                    if (StringUtils.isNotBlank(name)) {
                        fieldSql.add(wrapQuote(name));
                    }
                }

                indexSql.setHolderValue("indexColumns", String.join(", ", fieldSql));
            } catch (Exception e) {
                log.error("Failed to parse index fields", e);
            }
        }

        return indexSql.getReplacedString();
    }

    /**
     * Indexes are matched only by name. An index that keeps its name but changes type or columns
     * therefore produces no statement. Drops are emitted before creates, and each statement gets
     * its own ';'.
     */
    private List<String> alterIndexSql(List<IndexDefinition> newIndexes, List<IndexDefinition> oldIndexes, String tableName) {
        List<String> alterSqls = new ArrayList<>();

        // Drop indexes that are removed
        if (CollectionUtils.isNotEmpty(oldIndexes)) {
            for (IndexDefinition oldIndex : oldIndexes) {
                // An old index is dropped when no new index has the same name. Names compare
                // exactly, so a renamed index is dropped and created again.
                boolean exists = newIndexes.stream()
                        .anyMatch(idx -> Objects.equals(idx.getName(), oldIndex.getName()));
                if (!exists) {
                    PlaceHolderString dropSql = new PlaceHolderString(DROP_INDEX);
                    dropSql.setHolderValue("indexName", wrapQuote(oldIndex.getName()));
                    alterSqls.add(dropSql.getReplacedString() + ";");
                }
            }
        }

        // Create new indexes
        if (CollectionUtils.isNotEmpty(newIndexes)) {
            for (IndexDefinition newIndex : newIndexes) {
                // A null old list means every new index is created.
                boolean exists = oldIndexes != null && oldIndexes.stream()
                        .anyMatch(idx -> Objects.equals(idx.getName(), newIndex.getName()));
                if (!exists) {
                    PlaceHolderString createSql = new PlaceHolderString(CREATE_INDEX);
                    createSql.setHolderValue("tableName", tableName);
                    createSql.setHolderValue("indexName", wrapQuote(newIndex.getName()));

                    // Index type
                    String indexType = newIndex.getString("indexType");
                    if ("UNIQUE".equalsIgnoreCase(indexType)) {
                        createSql.setHolderValue("indexType", "UNIQUE");
                    }

                    // Index columns
                    JSONArray fieldsJson = newIndex.getJSONArray("fields");
                    if (CollectionUtils.isNotEmpty(fieldsJson)) {
                        try {
                            // The fields array is converted to entities first. A conversion
                            // failure is logged and leaves the column list empty.
                            List<FieldsComponentEntity> fields = fieldsJson.toJavaList(FieldsComponentEntity.class);
                            List<String> fieldNames = fields.stream()
                                    .map(f -> wrapQuote(f.getName()))
                                    .collect(Collectors.toList());
                            createSql.setHolderValue("indexColumns", String.join(", ", fieldNames));
                        } catch (Exception e) {
                            log.error("Failed to parse index fields", e);
                        }
                    }

                    alterSqls.add(createSql.getReplacedString() + ";");
                }
            }
        }

        return alterSqls;
    }

    /**
     * Returns null for no columns. Otherwise it joins one "name definition" line per column with
     * ",\n" for the body of CREATE TABLE.
     */
    private String createColumnsSql(List<ColumnDefinition> columns) {
        if (CollectionUtils.isEmpty(columns)) {
            return null;
        }

        List<String> columnSqls = new ArrayList<>();
        for (ColumnDefinition column : columns) {
            columnSqls.add(createColumnSql(column));
        }

        return String.join(",\n", columnSqls);
    }

    private String createColumnSql(ColumnDefinition column) {
        return wrapQuote(column.getName()) + " " + createColumnDefinitionSql(column);
    }

    /**
     * Builds everything after the column name. It is shared by CREATE TABLE, ADD COLUMN and ALTER
     * COLUMN, so an altered column is described in full, not as a delta.
     */
    private String createColumnDefinitionSql(ColumnDefinition column) {
        PlaceHolderString placeHolderString = new PlaceHolderString(COLUMN_DEFINITION);

        // Column type
        String type = column.getType();
        String length = column.getLength();
        String decimals = column.getDecimals();

        // As in the table's CREATE statement: a length only with decimals or for a character or binary type
        if (StringUtils.isNotBlank(length) && StringUtils.isNotBlank(decimals)) {
            // For type DECIMAL with length 10 and decimals 2 this gives DECIMAL(10,2). For VARCHAR
            // with length 255 and no decimals it gives VARCHAR(255), provided needsLength accepts
            // the type. Otherwise the length is dropped and the bare type is written.
            placeHolderString.setHolderValue("type", String.format("%s(%s,%s)", type, length, decimals));
        } else if (StringUtils.isNotBlank(length) && h2ConnectExecutor.needsLength(type)) {
            placeHolderString.setHolderValue("type", String.format("%s(%s)", type, length));
        } else {
            placeHolderString.setHolderValue("type", type);
        }

        // Not null
        String notNull = column.getNotNull();
        // Nullability is a string flag. Only "true", in any case, adds NOT NULL; any other value,
        // including null, leaves the slot empty.
        if ("true".equalsIgnoreCase(notNull)) {
            placeHolderString.setHolderValue("notNull", "NOT NULL");
        }

        // Default value
        String defaultValue = column.getDefaultValue();
        if (StringUtils.isNotBlank(defaultValue)) {
            // The stored value goes through parseDefaultValue, which turns a few special tokens
            // into SQL and passes any other value through verbatim.
            placeHolderString.setHolderValue("defaultValue", parseDefaultValue(defaultValue));
        }

        // Auto increment and other options
        placeHolderString.setHolderValue("valueOptions", createColumnValueOptionSql(type, column.getOptions()));

        // Column comment
        String comment = column.getComment();
        if (StringUtils.isNotBlank(comment)) {
            placeHolderString.setHolderValue("comment", String.format("COMMENT %s", wrapString(comment)));
        }

        return placeHolderString.getReplacedString();
    }

    /**
     * Returns null for missing or empty options, "AUTO_INCREMENT " with a trailing space when
     * autoIncrement is true, and an empty string when options exist without that flag. Any
     * exception is logged and null is returned.
     */
    private String createColumnValueOptionSql(String type, JSONObject options) {
        try {
            if (CollectionUtils.isEmpty(options)) {
                return null;
            }

            StringBuilder optionsSql = new StringBuilder();

            // Auto increment
            Boolean autoIncrement = options.getBoolean("autoIncrement");
            if (Boolean.TRUE.equals(autoIncrement)) {
                optionsSql.append("AUTO_INCREMENT").append(" ");
            }

            return optionsSql.toString();
        } catch (Exception e) {
            log.error(String.format("createColumnValueOptionSql  %s: %s", type, options), e);
        }
        return null;
    }

    /**
     * A new column is paired with an old one through originalName, falling back to its current
     * name, so a renamed column is matched rather than dropped and added again. Drops are emitted
     * first, then for each new column a rename, an add, or a full redefinition.
     */
    private List<String> alterColumnsSql(List<ColumnDefinition> newColumns, List<ColumnDefinition> oldColumns, String tableName) {
        List<String> alterSqls = new ArrayList<>();

        // Drop columns that are removed; a column is matched by its loaded name, so a renamed one stays
        for (ColumnDefinition oldColumn : oldColumns) {
            // An old column survives when some new column's originalName, or its name when
            // originalName is null, equals the old name.
            boolean exists = newColumns.stream()
                    .anyMatch(col -> Objects.equals(Objects.requireNonNullElse(col.getOriginalName(), col.getName()), oldColumn.getName()));
            if (!exists) {
                PlaceHolderString dropSql = new PlaceHolderString(DROP_COLUMN);
                dropSql.setHolderValue("columnName", wrapQuote(oldColumn.getName()));
                alterSqls.add(String.format("ALTER TABLE %s %s;", tableName, dropSql.getReplacedString()));
            }
        }

        // Add or modify columns
        for (ColumnDefinition newColumn : newColumns) {
            ColumnDefinition oldColumn = oldColumns.stream()
                    .filter(col -> Objects.equals(col.getName(), Objects.requireNonNullElse(newColumn.getOriginalName(), newColumn.getName())))
                    .findFirst()
                    .orElse(null);

            // The rename is emitted before any redefinition. The ALTER COLUMN below uses the new
            // name, so it depends on the rename having run. Old nm renamed to name gives RENAME TO
            // "name", then ALTER COLUMN "name" ....
            if (oldColumn != null && !Objects.equals(oldColumn.getName(), newColumn.getName())) {
                alterSqls.add(String.format("ALTER TABLE %s ALTER COLUMN %s RENAME TO %s;", tableName, wrapQuote(oldColumn.getName()), wrapQuote(newColumn.getName())));
            }
            // A new column with no old match is added with its full definition.
            if (oldColumn == null) {
                // Add new column
                PlaceHolderString addSql = new PlaceHolderString(ADD_COLUMN);
                addSql.setHolderValue("name", wrapQuote(newColumn.getName()));
                addSql.setHolderValue("columnDefinition", createColumnDefinitionSql(newColumn));
                alterSqls.add(String.format("ALTER TABLE %s %s;", tableName, addSql.getReplacedString()));
            } else if (!columnEquals(newColumn, oldColumn)) {
                // Modify existing column
                PlaceHolderString modifySql = new PlaceHolderString(MODIFY_COLUMN);
                modifySql.setHolderValue("name", wrapQuote(newColumn.getName()));
                modifySql.setHolderValue("columnDefinition", createColumnDefinitionSql(newColumn));
                alterSqls.add(String.format("ALTER TABLE %s %s;", tableName, modifySql.getReplacedString()));
                // H2 keeps NOT NULL when a column's definition is altered
                if ("true".equalsIgnoreCase(oldColumn.getNotNull()) && !"true".equalsIgnoreCase(newColumn.getNotNull())) {
                    // The extra SET NULL is needed only when the old column was NOT NULL and the
                    // new one is not, since the full redefinition above does not clear that flag.
                    alterSqls.add(String.format("ALTER TABLE %s ALTER COLUMN %s SET NULL;", tableName, wrapQuote(newColumn.getName())));
                }
            }
        }

        return alterSqls;
    }

    /**
     * Type compares ignoring case. Length, decimals, nullability, default and comment compare
     * exactly as strings. Of the options, only autoIncrement is compared, and fastjson's
     * getBooleanValue reads a missing key as false.
     */
    private boolean columnEquals(ColumnDefinition col1, ColumnDefinition col2) {
        return StringUtils.equalsIgnoreCase(col1.getType(), col2.getType())
                && Objects.equals(col1.getLength(), col2.getLength())
                && Objects.equals(col1.getDecimals(), col2.getDecimals())
                && Objects.equals(col1.getNotNull(), col2.getNotNull())
                && Objects.equals(col1.getDefaultValue(), col2.getDefaultValue())
                && Objects.equals(col1.getComment(), col2.getComment())
                && col1.getOptions().getBooleanValue("autoIncrement") == col2.getOptions().getBooleanValue("autoIncrement");
    }

    /**
     * The tokens "Empty String" and "Null" match only in exact case. CURRENT_TIMESTAMP matches in
     * any case and is written in upper case. Any other value follows DEFAULT unchanged, so a text
     * default must already carry its own quotes, while 0 gives DEFAULT 0.
     */
    private String parseDefaultValue(String defaultValue) {
        if (StringUtils.isBlank(defaultValue)) {
            return null;
        }

        // H2 specific default value handling
        if ("Empty String".equals(defaultValue)) {
            return "DEFAULT ''";
        }

        if ("Null".equals(defaultValue)) {
            return "DEFAULT NULL";
        }

        if ("CURRENT_TIMESTAMP".equalsIgnoreCase(defaultValue)) {
            return "DEFAULT CURRENT_TIMESTAMP";
        }

        return "DEFAULT " + defaultValue;
    }

    private String getFullTableName(Table table) {
        return getFullTableName(table.getName());
    }

    /**
     * All row and query methods go through here, so they share the same quoting and the absence of
     * a schema prefix.
     */
    private String getFullTableName(String tableName) {
        // Quoted table name only, without schema prefix
        return wrapQuote(tableName);
    }

    /**
     * Positional parameters keyed "1", "2", ... in placeholder order.
     */
    private Map<String, Object> toParams(List<Object> values) {
        // A LinkedHashMap keeps insertion order, so iterating the map follows the same order as
        // the keys 1 to n.
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < values.size(); i++) {
            params.put(String.valueOf(i + 1), values.get(i));
        }
        return params;
    }

    // Helper method to find column index by name in ResultColumn list
    private int findColumnIndex(List<ResultColumn> columns, String columnName) {
        // Returns the first exact, case-sensitive name match, or -1 when the name is absent.
        // Callers treat -1 as a reason to skip the column.
        for (int i = 0; i < columns.size(); i++) {
            if (Objects.equals(columns.get(i).getName(), columnName)) {
                return i;
            }
        }
        return -1;
    }

    private String wrapQuote(String name) {
        // Blank names, including null, are returned unquoted, so a null name stays null in the
        // generated text.
        if (StringUtils.isBlank(name)) {
            return name;
        }
        if (StringUtils.isNotBlank(quote)) {
            return quote + name.replace(quote, quote + quote) + quote;
        }
        // An embedded double quote is doubled: my"col becomes "my""col". With quote set to a
        // backtick, a name a becomes `a`.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private String wrapString(String value) {
        if (value == null) {
            // A null value becomes the SQL keyword NULL, not a quoted string. Other text is
            // single-quoted with inner quotes doubled, so it's becomes 'it''s'.
            return "NULL";
        }
        return "'" + value.replace("'", "''") + "'";
    }


}
