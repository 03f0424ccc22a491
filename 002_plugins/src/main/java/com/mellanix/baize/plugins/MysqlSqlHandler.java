/*
 * Turns table, database and row descriptions into MySQL statement text. DDL is built by filling
 * `${...}` templates through PlaceHolderString. alterTableDDL compares a new and an old
 * TableDefinition and emits an optional rename statement, then one ALTER TABLE whose clauses come
 * from the column, index, primary-key, comment and option diff helpers. Row edits (deleteRow,
 * insertRow, updateRow) put values behind `?` markers through bind, whose numbered keys follow
 * marker order. DDL results also carry a node id derived from the executor's data source, and that
 * is the only use of the executor here.
 */
package com.mellanix.baize.plugins;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.entity.Pair;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.common.util.PlaceHolderString;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.config4ui.FieldsComponentEntity;
import com.mellanix.baize.core.config4ui.NodeIdUtil;
import com.mellanix.baize.core.entity.Column;
import com.mellanix.baize.core.entity.IsPrimaryKey;
import com.mellanix.baize.core.entity.OptionSpec;
import com.mellanix.baize.core.entity.ResultColumn;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.entity.TableDataQuery;
import com.mellanix.baize.core.jdbc.ColumnDefinition;
import com.mellanix.baize.core.jdbc.DDLSqlResult;
import com.mellanix.baize.core.jdbc.DatabaseDefinition;
import com.mellanix.baize.core.jdbc.IndexDefinition;
import com.mellanix.baize.core.jdbc.JdbcUtils;
import com.mellanix.baize.core.jdbc.NamedDefinition;
import com.mellanix.baize.core.jdbc.SqlHandler;
import com.mellanix.baize.core.jdbc.SqlResult;
import com.mellanix.baize.core.jdbc.TableDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlSqlHandler implements SqlHandler {
    private final static Logger log = LoggerFactory.getLogger(MysqlSqlHandler.class);

    /**
     * Statement templates. Each `${name}` holder is filled by setHolderValue, and a holder is left
     * unset wherever the building code skips an empty or blank part. Holders such as primaryKey
     * and index receive their own leading separators, so the template itself carries no commas
     * between parts.
     */
    public static final String CREATE_TABLE = "CREATE TABLE ${name}(\n" +
            "    ${columns} ${primaryKey} ${index}\n" +
            ") ${tableOptions} ${comment} ;";

    /**
     * The template fixes the clause order as engine, auto-increment, charset, collate, whatever
     * order createTableOptionSql fills them in.
     */
    public static final String CREATE_TABLE_OPTION = "${engine} ${autoIncrement} ${charset} ${collate}";

    public static final String CREATE_DATABASE = "CREATE DATABASE ${name} ${characterSet} ${collate}";

    public static final String ALTER_DATABASE = "ALTER DATABASE ${name} ${characterSet} ${collate}";

    public static final String CREATE_INDEX = "${indexType} INDEX ${indexName} (${indexColumns}) ${indexMethod} ${indexComment}";

    public static final String RENAME_TABLE = "ALTER TABLE ${oldTableName} RENAME TO ${newTableName};";

    public static final String RENAME_INDEX = "RENAME INDEX ${oldName} TO ${newName}";

    public static final String DROP_INDEX = "DROP INDEX ${indexName}";

    /**
     * The column name is not part of this template. Callers put the quoted name, or a
     * CHANGE/ADD/MODIFY prefix, in front of the filled definition.
     */
    public static final String COLUMN_DEFINITION = "${type} ${typeOptions} ${notNull} ${valueOptions} ${defaultValue}  ${comment}";

    public static final String DROP_COLUMN = "DROP COLUMN ${columnName}";

    public static final String CHANGE_COLUMN = "CHANGE COLUMN ${originalName} ${name} ${columnDefinition} ${position}";

    public static final String ADD_COLUMN = "ADD COLUMN ${name} ${columnDefinition} ${position}";

    public static final String MODIFY_COLUMN = "MODIFY COLUMN ${name} ${columnDefinition} ${position}";

    public static final String QUERY_TABLE = "SELECT ${column} FROM ${tableName} ${where} ${order} ${limit};";

    public static final String COUNT_TABLE = "SELECT count(*) FROM ${tableName} ${where};";

    /**
     * Used only to read the data source when building node ids for DDL results.
     */
    private MysqlConnectExecutor mysqlConnectExecutor;

    public MysqlSqlHandler(MysqlConnectExecutor mysqlConnectExecutor) {
        this.mysqlConnectExecutor = mysqlConnectExecutor;
    }

    @Override
    public DDLSqlResult createTableDDL(TableDefinition table) {
        PlaceHolderString placeHolderString = new PlaceHolderString(CREATE_TABLE);
        String name = table.getName();
        String comment = table.getComment();
        placeHolderString.setHolderValue("name", MysqlConstant.wrapQuote(name));
        placeHolderString.setHolderValue("columns", createColumnsSql(table.getColumns()));

        String primaryKeySql = createPrimarySql(table.getColumns());
        if (StringUtils.isNotBlank(primaryKeySql)) {
            placeHolderString.setHolderValue("primaryKey", ", \n " + primaryKeySql);
        }

        String tableOptionsSql = createTableOptionSql(table.getOptions());
        if (StringUtils.isNotBlank(tableOptionsSql)) {
            placeHolderString.setHolderValue("tableOptions", tableOptionsSql);
        }

        String indexSql = createIndexSql(table.getIndexes());
        if (StringUtils.isNotBlank(indexSql)) {
            placeHolderString.setHolderValue("index", ", \n" + indexSql);
        }

        if (StringUtils.isNotBlank(comment)) {
            placeHolderString.setHolderValue("comment", String.format("COMMENT=%s", MysqlConstant.wrapString(comment)));
        }

        DDLSqlResult sqlResult = new DDLSqlResult();
        sqlResult.setSql(placeHolderString.getReplacedString());
        // The node id is built from the data source plus the table's type, name and schemas, so
        // the caller can locate the created table.
        sqlResult.setNodeId(NodeIdUtil.generatePath(mysqlConnectExecutor.getDataSource(), table.getType(), table.getName(), table.getSchemas()));
        return sqlResult;
    }

    /**
     * Returns an empty string for an empty options object, which the caller treats as "no table
     * options". Otherwise each non-blank key among ENGINE, AUTO_INCREMENT, COLLATION and
     * DEFAULT_CHARSET becomes a `KEY=value` clause, with the value inserted as given.
     */
    private String createTableOptionSql(JSONObject options) {
        if (CollectionUtils.isEmpty(options)) {
            return "";
        }
        PlaceHolderString placeHolderString = new PlaceHolderString(CREATE_TABLE_OPTION);
        if (StringUtils.isNotBlank(options.getString("ENGINE"))) {
            placeHolderString.setHolderValue("engine", String.format("ENGINE=%s", options.get("ENGINE")));
        }
        if (StringUtils.isNotBlank(options.getString("AUTO_INCREMENT"))) {
            placeHolderString.setHolderValue("autoIncrement", String.format("AUTO_INCREMENT=%s", options.get("AUTO_INCREMENT")));
        }
        if (StringUtils.isNotBlank(options.getString("COLLATION"))) {
            placeHolderString.setHolderValue("collate", String.format("COLLATE=%s", options.get("COLLATION")));
        }
        if (StringUtils.isNotBlank(options.getString("DEFAULT_CHARSET"))) {
            placeHolderString.setHolderValue("charset", String.format("DEFAULT CHARSET=%s", options.get("DEFAULT_CHARSET")));
        }

        return placeHolderString.getReplacedString();
    }

    /**
     * Emits only options that are non-blank in the new set and differ from the old value. For
     * example, new ENGINE=InnoDB against old MyISAM gives "ENGINE=InnoDB". An option that was
     * removed or blanked produces nothing. The clauses are comma-joined so they form one segment
     * of the table's ALTER statement.
     */
    private String alterTableOptionSql(JSONObject options,JSONObject oldOptions) {
        if (CollectionUtils.isEmpty(options)) {
            return "";
        }
        List<String> alterOptionSql=new ArrayList<>();
        if (StringUtils.isNotBlank(options.getString("ENGINE"))&&!Objects.equals(options.getString("ENGINE"), oldOptions.getString("ENGINE"))) {
            alterOptionSql.add(String.format("ENGINE=%s", options.get("ENGINE")));
        }
        if (StringUtils.isNotBlank(options.getString("AUTO_INCREMENT"))&&!Objects.equals(options.getString("AUTO_INCREMENT"), oldOptions.getString("AUTO_INCREMENT"))) {
            alterOptionSql.add(String.format("AUTO_INCREMENT=%s", options.get("AUTO_INCREMENT")));
        }
        if (StringUtils.isNotBlank(options.getString("COLLATION"))&&!Objects.equals(options.getString("COLLATION"), oldOptions.getString("COLLATION"))) {
            alterOptionSql.add(String.format("COLLATE=%s", options.get("COLLATION")));
        }
        if (StringUtils.isNotBlank(options.getString("DEFAULT_CHARSET"))&&!Objects.equals(options.getString("DEFAULT_CHARSET"), oldOptions.getString("DEFAULT_CHARSET"))) {
            alterOptionSql.add(String.format("DEFAULT CHARSET=%s", options.get("DEFAULT_CHARSET")));
        }

        return String.join(",", alterOptionSql);
    }

    private String createPrimarySql(List<ColumnDefinition> columns) {
        // Only columns with both an isKey JSON value and a name take part. The isKey text is
        // parsed into IsPrimaryKey, and its sort value orders the key columns. For example, id
        // with sort 1 and code with sort 0 gives `PRIMARY KEY (code,id)` with each name quoted.
        List<String> keyColumnNames = columns.stream().filter(c -> StringUtils.isNotBlank(c.getString("isKey")) && StringUtils.isNotBlank(c.getString("name"))).sorted(Comparator.comparing(c -> JSONObject.parseObject(c.getString("isKey"), IsPrimaryKey.class).getSort(),
                        Integer::compareTo))
                .map(c -> MysqlConstant.wrapQuote(c.getString("name")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(keyColumnNames)) {
            return "";
        }
        return String.format("PRIMARY KEY (%s)", String.join(",", keyColumnNames));
    }

    /**
     * Builds the ordered, quoted key column list for both versions the same way as
     * createPrimarySql. These lists are compared, not the isKey flags, so a change in sort order
     * alone also counts as a change.
     */
    private String alterPrimarySql(List<ColumnDefinition> columns, List<ColumnDefinition> oldColumns) {
        List<String> keyColumnNames = columns.stream().filter(c -> StringUtils.isNotBlank(c.getString("isKey")) && StringUtils.isNotBlank(c.getName()))
                .sorted(Comparator.comparing(c -> JSONObject.parseObject(c.getString("isKey"), IsPrimaryKey.class).getSort(),
                        Integer::compareTo))
                .map(c -> MysqlConstant.wrapQuote(c.getName()))
                .collect(Collectors.toList());
        List<String> olderColumnNames = oldColumns.stream().filter(c -> StringUtils.isNotBlank(c.getString("isKey")) && StringUtils.isNotBlank(c.getName()))
                .sorted(Comparator.comparing(c -> JSONObject.parseObject(c.getString("isKey"), IsPrimaryKey.class).getSort(),
                        Integer::compareTo))
                .map(c -> MysqlConstant.wrapQuote(c.getName()))
                .collect(Collectors.toList());
        // 未发生改变
        if (CollectionUtils.equal(keyColumnNames, olderColumnNames)) {
            // An unchanged key list gives an empty string, which the caller skips. Two empty lists
            // also end here.
            return "";
        }

        // 主键删除
        if (CollectionUtils.isNotEmpty(olderColumnNames) && CollectionUtils.isEmpty(keyColumnNames)) {
            return "DROP PRIMARY KEY";
        }

        // With no old key the result is an ADD. Otherwise the old key is dropped and the new one
        // added in the same clause. For example, old [`id`] and new [`id`,`code`] gives "DROP
        // PRIMARY KEY,ADD PRIMARY KEY (`id`,`code`)".
        return String.format(CollectionUtils.isEmpty(olderColumnNames) ? "ADD PRIMARY KEY (%s)" : "DROP PRIMARY KEY,ADD PRIMARY KEY (%s)", String.join(",", keyColumnNames));
    }

    /**
     * Renders one index clause without a leading ADD. The caller adds ADD for ALTER TABLE and
     * nothing for CREATE TABLE.
     */
    private String createIndexDefinition(IndexDefinition index) {
        PlaceHolderString placeHolderString = new PlaceHolderString(CREATE_INDEX);
        placeHolderString.setHolderValue("indexName", MysqlConstant.wrapQuote(index.getName()));
        // The NORMAL type leaves indexType unset, so a plain index renders as "INDEX name". Any
        // other value, such as UNIQUE, is placed in front of INDEX.
        if (!"NORMAL".equals(index.getIndexType())) {
            placeHolderString.setHolderValue("indexType", index.getIndexType());
        }
        if (StringUtils.isNotBlank(index.getIndexMethod())) {
            placeHolderString.setHolderValue("indexMethod", String.format("USING %s", index.getIndexMethod()));
        }
        if (StringUtils.isNotBlank(index.getComment())) {
            placeHolderString.setHolderValue("indexComment", String.format("COMMENT %s", MysqlConstant.wrapString(index.getComment())));
        }
        List<FieldsComponentEntity> fields = index.getFields();
        if (CollectionUtils.isNotEmpty(fields)) {
            try {
                List<String> fieldSql = new ArrayList<>();
                if (CollectionUtils.isNotEmpty(fields)) {
                    for (int i = 0; i < fields.size(); i++) {
                        FieldsComponentEntity field = fields.get(i);
                        String name = field.getName();
                        Integer length = field.getLength();
                        // Fields without a name are skipped. A length makes a prefix index part,
                        // for example title with length 20 becomes the quoted name followed by
                        // "(20)".
                        if (StringUtils.isNotBlank(name)) {
                            if (length == null) {
                                fieldSql.add(MysqlConstant.wrapQuote(name));
                            } else {
                                fieldSql.add(String.format("%s(%s)", MysqlConstant.wrapQuote(name), length));
                            }
                        }
                    }
                }
                placeHolderString.setHolderValue("indexColumns", String.join(",", fieldSql));
                return placeHolderString.getReplacedString();
            } catch (Exception e) {
            }
        }
        return placeHolderString.getReplacedString();
    }

    /**
     * Returns null for a null or empty list, and also when every index has a blank name, because
     * unnamed indexes are filtered out before rendering.
     */
    private String createIndexSql(List<IndexDefinition> indexes) {
        if (CollectionUtils.isEmpty(indexes)) {
            return null;
        }
        indexes = indexes.stream().filter(idx -> StringUtils.isNotBlank(idx.getName())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(indexes)) {
            return null;
        }
        List<String> createIndexSql = new ArrayList<>();
        for (IndexDefinition index : indexes) {
            createIndexSql.add(createIndexDefinition(index));
        }
        // Index clauses are joined with ", \n", matching the separator createTableDDL puts before
        // the first one.
        return String.join(", \n", createIndexSql);
    }

    private String createColumnsSql(List<ColumnDefinition> columns) {
        // A null return leaves the columns holder unset. Each column becomes its quoted name plus
        // its definition, and the columns are joined with ",\n".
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
        return MysqlConstant.wrapQuote(column.getName()) + " " + createColumnDefinitionSql(column);
    }

    /**
     * Shared by CREATE TABLE and the ALTER TABLE column clauses, so a change here affects both
     * paths.
     */
    private String createColumnDefinitionSql(ColumnDefinition column) {
        PlaceHolderString placeHolderString = new PlaceHolderString(COLUMN_DEFINITION);

        String type = column.getType();
        String length = column.getLength();
        String decimals = column.getDecimals();
        JSONObject options = column.getOptions();
        // 列名
        placeHolderString.setHolderValue("name", MysqlConstant.wrapQuote(column.getName()));

        // 类型
        if ("set".equalsIgnoreCase(type) || "enum".equalsIgnoreCase(type)) {
            placeHolderString.setHolderValue("type", getEnumType(type, options));
        } else {
            // A length with decimals gives forms like decimal(10,2). A length alone gives
            // varchar(255). Without a length the bare type is used and any decimals value is
            // ignored.
            if (StringUtils.isNotBlank(length)) {
                if (StringUtils.isNotBlank(decimals)) {
                    placeHolderString.setHolderValue("type", String.format("%s(%s,%s)", type, length, decimals));
                } else {
                    placeHolderString.setHolderValue("type", String.format("%s(%s)", type, length));
                }
            } else {
                placeHolderString.setHolderValue("type", type);
            }
        }
        // 类型参数
        placeHolderString.setHolderValue("typeOptions", createColumnTypeOptionSql(type, options));

        // 非空
        String notNull = column.getNotNull();
        // Only the text "true" (any letter case) yields NOT NULL. Any other value, null included,
        // yields DEFAULT NULL.
        if ("true".equalsIgnoreCase(notNull)) {
            placeHolderString.setHolderValue("notNull", "NOT NULL");
        } else {
            placeHolderString.setHolderValue("notNull", "DEFAULT NULL");
        }

        // 默认值解析
        String defaultValue = column.getDefaultValue();
        // Goes into its own defaultValue holder, separate from the notNull holder above.
        placeHolderString.setHolderValue("defaultValue", parseDefaultValue(defaultValue));

        // value参数
        placeHolderString.setHolderValue("valueOptions", createColumnValueOptionSql(type, options));

        // comment
        String comment = column.getComment();
        if (StringUtils.isNotBlank(comment)) {
            placeHolderString.setHolderValue("comment", String.format("COMMENT %s", MysqlConstant.wrapString(comment)));
        }

        return placeHolderString.getReplacedString();
    }


    /**
     * Translates two sentinel values. "Empty String" becomes an empty string literal built by
     * MysqlConstant.wrapString, and "Null" becomes the NULL keyword. Any other non-blank text is
     * used verbatim, so "CURRENT_TIMESTAMP" gives "DEFAULT CURRENT_TIMESTAMP". A blank value
     * returns null, leaving the holder unset.
     */
    private String parseDefaultValue(String defaultValue) {
        if (StringUtils.isNotBlank(defaultValue)) {
            String value = defaultValue;
            if ("Empty String".equals(defaultValue)) {
                value = MysqlConstant.wrapString("");
            } else if ("Null".equals(defaultValue)) {
                value = "NULL";
            }
            return String.format("DEFAULT %s", value);
        }
        return null;
    }

    /**
     * Splits valueList on commas and passes each item through MysqlConstant.wrapString. For
     * example, "a,b" becomes enum followed by the two wrapped items in parentheses. Items are not
     * trimmed, so spaces after commas stay inside the values.
     */
    private String getEnumType(String type, JSONObject options) {
        try {
            String valueList = options.getString("valueList");
            if (StringUtils.isNotBlank(valueList)) {
                String[] split = valueList.split(",");
                String values = Stream.of(split).map(MysqlConstant::wrapString).collect(Collectors.joining(","));
                return String.format("%s(%s)", type, values);
            }
            // With no valueList the bare type is returned. Any exception, including one from a
            // null options object, is logged and also falls back to the bare type.
            return type;
        } catch (Exception e) {
            log.error(String.format("getEnumType  %s: %s", type, options), e);
            return type;
        }
    }

    /**
     * Returns null for empty options. Otherwise the clauses are appended in the fixed order
     * UNSIGNED, ZEROFILL, CHARACTER SET, COLLATE, each followed by a space. Only a Boolean true
     * enables the first two flags.
     */
    private String createColumnTypeOptionSql(String type, JSONObject options) {
        try {
            if (CollectionUtils.isEmpty(options)) {
                return null;
            }
            StringBuilder optionsSql = new StringBuilder();
            Boolean unsigned = options.getBoolean("unsigned");
            if (Boolean.TRUE.equals(unsigned)) {
                optionsSql.append("UNSIGNED").append(" ");
            }
            Boolean zerofill = options.getBoolean("zerofill");
            if (Boolean.TRUE.equals(zerofill)) {
                optionsSql.append("ZEROFILL").append(" ");
            }
            String characterSet = options.getString("characterSet");
            if (StringUtils.isNotBlank(characterSet)) {
                optionsSql.append("CHARACTER SET ").append(characterSet).append(" ");
            }
            String collation = options.getString("collation");
            if (StringUtils.isNotBlank(collation)) {
                optionsSql.append("COLLATE ").append(collation).append(" ");
            }
            return optionsSql.toString();
        } catch (Exception e) {
            log.error(String.format("createColumnTypeOptionSql  %s: %s", type, options), e);
            return null;
        }
    }

    /**
     * Same pattern for clauses placed after the NOT NULL/DEFAULT NULL part: AUTO_INCREMENT, then
     * ON UPDATE CURRENT_TIMESTAMP, each only when its option is Boolean true.
     */
    private String createColumnValueOptionSql(String type, JSONObject options) {
        try {
            if (CollectionUtils.isEmpty(options)) {
                return null;
            }
            StringBuilder optionsSql = new StringBuilder();
            Boolean autoIncrement = options.getBoolean("autoIncrement");
            if (Boolean.TRUE.equals(autoIncrement)) {
                optionsSql.append("AUTO_INCREMENT").append(" ");
            }
            Boolean onUpdateCurrentTimestamp = options.getBoolean("onUpdateCurrentTimestamp");
            if (Boolean.TRUE.equals(onUpdateCurrentTimestamp)) {
                optionsSql.append("ON UPDATE CURRENT_TIMESTAMP").append(" ");
            }
            return optionsSql.toString();
        } catch (Exception e) {
            log.error(String.format("createColumnValueOptionSql  %s: %s", type, options), e);
            return null;
        }
    }


    @Override
    public DDLSqlResult alterTableDDL(TableDefinition newTable, TableDefinition oldTable) {
        StringBuilder ddl = new StringBuilder();
        // 表名设置
        if (!Objects.equals(newTable.getName(), oldTable.getName())) {
            ddl.append(" ALTER TABLE ")
                    .append(MysqlConstant.wrapQuote(oldTable.getName()))
                    .append(" RENAME TO ")
                    .append(MysqlConstant.wrapQuote(newTable.getName()))
                    .append("; \n");
        }

        List<String> alterColumnsSql = new ArrayList<>();
        List<ColumnDefinition> olderColumns = oldTable.getColumns();
        // Indexes the old columns by name, recording both the definition and the 0-based position.
        // The position is used below to find each old column's predecessor.
        Map<String, ColumnDefinition> olderColumnsMap = new HashMap<>();
        Map<String, Integer> oldPositionMap = new HashMap<>();
        for (int i = 0; i < olderColumns.size(); i++) {
            String name = olderColumns.get(i).getName();
            olderColumnsMap.put(name, olderColumns.get(i));
            oldPositionMap.put(name, i);
        }
        List<ColumnDefinition> newColumns = newTable.getColumns();
        List<String> existColumnNames = new ArrayList<>();
        for (int i = 0; i < newColumns.size(); i++) {
            ColumnDefinition newColumn = newColumns.get(i);
            String name = newColumn.getName();
            String originalName = newColumn.getOriginalName();
            boolean positionChanged = newColumn.getPositionChanged();
            // The first new column is placed FIRST. Every later one is placed AFTER the new name
            // of the column just before it in the new list.
            String position = "FIRST";
            if (i != 0) {
                String beforeName = newColumns.get(i - 1).getName();
                String beforeOriginalName = newColumns.get(i - 1).getOriginalName();
                position = String.format("AFTER %s", MysqlConstant.wrapQuote(beforeName));
                Integer oldPositionIndex = oldPositionMap.get(originalName);
                String oldPreviousColumnName = "";
                // Looks up the column that preceded this one in the old table. A column that was
                // first, or is absent from the old table, keeps an empty predecessor.
                if (oldPositionIndex != null && oldPositionIndex != 0) {
                    oldPreviousColumnName = olderColumns.get(oldPositionIndex - 1).getName();
                }
                // 位置标记为改变，但前一列与原来相同时，不处理位置
                if (positionChanged && Objects.equals(oldPreviousColumnName, beforeOriginalName)) {
                    // For example, with old [id, a, b] and new [id, b, a], column b was preceded
                    // by a and now follows id, so its flag stays set. A flagged column whose
                    // predecessor is unchanged is cleared and gets no position-only MODIFY.
                    positionChanged = false;
                }
            }
            // Collects the old names that are still present in the new list. Old columns not named
            // here are dropped after this loop.
            if (StringUtils.isNotBlank(originalName)) {
                existColumnNames.add(originalName);
            }
            // 当前名字与原名相等，采用MODIFY
            if (Objects.equals(name, originalName)) {
                // Same name as before, so MODIFY is emitted only when the definition differs
                // (ignoring the fields skipped by equalsColumn) or the position really moved.
                ColumnDefinition oldColumn = olderColumnsMap.get(originalName);
                if (!equalsColumn(newColumn, oldColumn) || positionChanged) {
                    PlaceHolderString modifyColumn = new PlaceHolderString(MODIFY_COLUMN);
                    modifyColumn.setHolderValue("name", MysqlConstant.wrapQuote(name));
                    modifyColumn.setHolderValue("columnDefinition", createColumnDefinitionSql(newColumn));
                    modifyColumn.setHolderValue("position", position);
                    alterColumnsSql.add(modifyColumn.getReplacedString());
                }
            } else if (olderColumnsMap.containsKey(originalName)) {
                // 当前名字与原名不相等，且老结构存在。采用CHANGE
                PlaceHolderString changeColumn = new PlaceHolderString(CHANGE_COLUMN);
                changeColumn.setHolderValue("originalName", MysqlConstant.wrapQuote(originalName));
                changeColumn.setHolderValue("name", MysqlConstant.wrapQuote(name));
                changeColumn.setHolderValue("columnDefinition", createColumnDefinitionSql(newColumn));
                changeColumn.setHolderValue("position", position);
                alterColumnsSql.add(changeColumn.getReplacedString());

            } else {  // 老表不存在该列，采用ADD
                PlaceHolderString addColumn = new PlaceHolderString(ADD_COLUMN);
                addColumn.setHolderValue("name", MysqlConstant.wrapQuote(name));
                addColumn.setHolderValue("columnDefinition", createColumnDefinitionSql(newColumn));
                addColumn.setHolderValue("position", position);
                alterColumnsSql.add(addColumn.getReplacedString());
            }
        }
        // Drop clauses come after all add, change and modify clauses, so the AFTER references
        // above still resolve to columns that exist when they run.
        for (ColumnDefinition olderColumn : olderColumns) {
            String name = olderColumn.getName();
            if (!existColumnNames.contains(name)) {
                PlaceHolderString dropColumn = new PlaceHolderString(DROP_COLUMN);
                dropColumn.setHolderValue("columnName", MysqlConstant.wrapQuote(name));
                alterColumnsSql.add(dropColumn.getReplacedString());
            }
        }

        // Segment order is columns, then indexes, then primary key, comment and options. All of
        // them go into a single ALTER TABLE, joined with ",\n".
        List<String> sqlSegments = new ArrayList<>();
        // 将所有字段修改放在一个SQL中
        sqlSegments.addAll(alterColumnsSql);

        // 索引设置
        String alterIndexSql = alterIndexSql(newTable.getIndexes(), oldTable.getIndexes());
        if (StringUtils.isNotBlank(alterIndexSql)) {
            sqlSegments.add(alterIndexSql);
        }

        // 主键设置
        String alterPrimarySql = alterPrimarySql(newColumns, olderColumns);
        if (StringUtils.isNotBlank(alterPrimarySql)) {
            sqlSegments.add(alterPrimarySql);
        }

        // 注释设置
        String commentSql = alterCommentSql(newTable, oldTable);
        if (StringUtils.isNotBlank(commentSql)) {
            sqlSegments.add(commentSql);
        }

        // 表配置设置
        String alterOptionsSql = alterTableOptionSql(newTable.getOptions(),oldTable.getOptions());
        if (StringUtils.isNotBlank(alterOptionsSql)) {
            sqlSegments.add(alterOptionsSql);
        }

        // When nothing changed apart from a possible rename, no ALTER TABLE is appended, and the
        // SQL may be empty.
        if (CollectionUtils.isNotEmpty(sqlSegments)) {
            ddl.append("ALTER TABLE ")
                    .append(MysqlConstant.wrapQuote(newTable.getName()))
                    .append(String.join(",\n", sqlSegments))
                    .append("; \n");
        }

        DDLSqlResult sqlResult = new DDLSqlResult();
        sqlResult.setSql(ddl.toString());
        sqlResult.setNodeId(NodeIdUtil.generatePath(mysqlConnectExecutor.getDataSource(), newTable.getType(), newTable.getName(), newTable.getSchemas()));
        return sqlResult;

    }

    @Override
    public DDLSqlResult createDatabaseDDL(DatabaseDefinition database) {
        PlaceHolderString createDatabase = new PlaceHolderString(CREATE_DATABASE);
        createDatabase.setHolderValue("name", MysqlConstant.wrapQuote(database.getName()));
        List<OptionSpec> options = database.getOptions();
        if (CollectionUtils.isNotEmpty(options)) {
            for (OptionSpec option : options) {
                if (StringUtils.isEmpty(option.getValue())) {
                    continue;
                }
                if (option.getName().equals("defaultCharacterSetName")) {
                    createDatabase.setHolderValue("characterSet", String.format("DEFAULT CHARACTER SET %s", option.getValue()));
                } else if (option.getName().equals("defaultCollationName")) {
                    createDatabase.setHolderValue("collate", String.format("DEFAULT COLLATE %s", option.getValue()));
                }

            }
        }

        DDLSqlResult sqlResult = new DDLSqlResult();
        sqlResult.setSql(createDatabase.getReplacedString());
        sqlResult.setNodeId(NodeIdUtil.generateDatabasePath(mysqlConnectExecutor.getDataSource(), database.getName()));
        return sqlResult;
    }

    @Override
    public DDLSqlResult deleteDatabaseSql(DatabaseDefinition database) {
        String sql = String.format("DROP DATABASE IF EXISTS %s", MysqlConstant.wrapQuote(database.getName()));
        DDLSqlResult sqlResult = new DDLSqlResult();
        sqlResult.setSql(sql);
        return sqlResult;
    }

    @Override
    public DDLSqlResult alterDatabaseDDL(DatabaseDefinition database, DatabaseDefinition oldDatabase) {
        PlaceHolderString alterDatabase = new PlaceHolderString(ALTER_DATABASE);
        alterDatabase.setHolderValue("name", MysqlConstant.wrapQuote(database.getName()));
        List<OptionSpec> options = database.getOptions();
        if (CollectionUtils.isNotEmpty(options)) {
            for (OptionSpec option : options) {
                if (StringUtils.isEmpty(option.getValue())) {
                    continue;
                }
                if (option.getName().equals("defaultCharacterSetName")) {
                    alterDatabase.setHolderValue("characterSet", String.format("DEFAULT CHARACTER SET %s", option.getValue()));
                } else if (option.getName().equals("defaultCollationName")) {
                    alterDatabase.setHolderValue("collate", String.format("DEFAULT COLLATE %s", option.getValue()));
                }

            }
        }

        DDLSqlResult sqlResult = new DDLSqlResult();
        sqlResult.setSql(alterDatabase.getReplacedString());
        sqlResult.setNodeId(NodeIdUtil.generateDatabasePath(mysqlConnectExecutor.getDataSource(), database.getName()));
        return sqlResult;
    }

    /**
     * Old indexes are keyed by their current name and new ones by originalName, so an old index is
     * dropped when no new index claims it as its original. A new index with a blank or null
     * originalName does not claim any old index.
     */
    private String alterIndexSql(List<IndexDefinition> newIndexes, List<IndexDefinition> oldIndexes) {
        List<String> alterIndexSql = new ArrayList<>();
        Map<String, IndexDefinition> oldIndexNameMap = CollectionUtils.list2Map(oldIndexes, NamedDefinition::getName);
        Map<String, IndexDefinition> newIndexNameMap = CollectionUtils.list2Map(newIndexes, NamedDefinition::getOriginalName);
        for (Map.Entry<String, IndexDefinition> oldIndexEntry : oldIndexNameMap.entrySet()) {
            if (!newIndexNameMap.containsKey(oldIndexEntry.getKey())) {
                PlaceHolderString dropIndex = new PlaceHolderString(DROP_INDEX);
                dropIndex.setHolderValue("indexName", MysqlConstant.wrapQuote(oldIndexEntry.getKey()));
                alterIndexSql.add(dropIndex.getReplacedString());
            }

        }

        for (IndexDefinition newIndex : newIndexes) {
            String name = newIndex.getName();
            String originalName = newIndex.getOriginalName();
            if (StringUtils.isNotBlank(originalName)) {
                if (Objects.equals(name, originalName)) {
                    // Compares the indexes ignoring name and originalName. Any other difference
                    // rebuilds the index as DROP followed by ADD, because no in-place alteration
                    // is generated.
                    if (!JdbcUtils.equals(newIndex, oldIndexNameMap.get(originalName), new String[]{"name", "originalName"})) { // 如果老索引有变动的话
                        // 重建索引
                        PlaceHolderString dropIndex = new PlaceHolderString(DROP_INDEX);
                        dropIndex.setHolderValue("indexName", MysqlConstant.wrapQuote(originalName));
                        alterIndexSql.add(dropIndex.getReplacedString());
                        alterIndexSql.add(String.format("ADD %s", createIndexDefinition(newIndex)));
                    }
                } else if (JdbcUtils.equals(newIndex, oldIndexNameMap.get(originalName), new String[]{"name", "originalName"})) { // 如果除了索引名外，其他都一样。则仅仅修改索引名
                    PlaceHolderString renameIndex = new PlaceHolderString(RENAME_INDEX);
                    renameIndex.setHolderValue("oldName", MysqlConstant.wrapQuote(originalName));
                    renameIndex.setHolderValue("newName", MysqlConstant.wrapQuote(name));
                    alterIndexSql.add(renameIndex.getReplacedString());
                } else {
                    // 否则，则重建索引
                    PlaceHolderString dropIndex = new PlaceHolderString(DROP_INDEX);
                    dropIndex.setHolderValue("indexName", MysqlConstant.wrapQuote(originalName));
                    alterIndexSql.add(dropIndex.getReplacedString());
                    alterIndexSql.add(String.format("ADD %s", createIndexDefinition(newIndex)));
                }


            } else {
                // An index without an originalName is new and is simply added.
                alterIndexSql.add(String.format("ADD %s", createIndexDefinition(newIndex)));
            }
        }

        // Clauses are comma-joined into one string, which alterTableDDL adds as a single segment.
        // An empty list yields an empty string, which the caller skips.
        return String.join(",", alterIndexSql);
    }

    private String alterCommentSql(TableDefinition newTable, TableDefinition oldTable) {
        // An identical comment, including both being null, returns null so no clause is added.
        if (Objects.equals(newTable.getComment(), oldTable.getComment())) {
            return null;
        }
        return "COMMENT = " + MysqlConstant.wrapString(newTable.getComment());
    }

    private boolean equalsColumn(ColumnDefinition newColumn, ColumnDefinition oldColumn) {
        // Ignores name, originalName, isKey and positionChanged. Renames are handled by CHANGE,
        // key membership by alterPrimarySql, and moves by the position check in alterTableDDL.
        return JdbcUtils.equals(newColumn, oldColumn, new String[]{"name", "originalName", "isKey", "positionChanged"});
    }

    @Override
    public SqlResult dropTableDDL(List<String> schemas, String tableName) {
        // Copies the schemas into a new list before appending the table name, so the caller's list
        // is not modified. Each part is passed through wrapQuote and the parts are joined with
        // dots.
        List<String> names = new ArrayList<>(schemas);
        names.add(tableName);
        return SqlResult.builder().name(tableName).sql(String.format("DROP TABLE IF EXISTS %s;", names.stream().map(MysqlConstant::wrapQuote).collect(Collectors.joining(".")))).build();
    }

    /**
     * Builds the qualified name the same way as dropTableDDL, but returns plain SQL text without a
     * trailing semicolon.
     */
    public String dropViewDDL(List<String> schemas, String name) {
        List<String> names = new ArrayList<>(schemas);
        names.add(name);
        return String.format("DROP VIEW IF EXISTS %s", names.stream().map(MysqlConstant::wrapQuote).collect(Collectors.joining(".")));
    }

    public String dropEventDDL(List<String> schemas, String name) {
        List<String> names = new ArrayList<>(schemas);
        names.add(name);
        return String.format("DROP EVENT IF EXISTS %s", names.stream().map(MysqlConstant::wrapQuote).collect(Collectors.joining(".")));
    }

    /**
     * Finds the positions of the table's primary-key columns within a result row. A key column is
     * one whose isPrimaryKey is non-null, matched by name against the result columns.
     * Collectors.toMap throws IllegalStateException if two key columns share a name. An empty
     * result makes callers match on every column instead.
     */
    private List<Pair<ResultColumn, Integer>> listPrimaryKeyIndex(Table table, List<ResultColumn> columns) {
        Map<String, Column> columnMap = table.getColumns().stream().filter(c -> Objects.nonNull(c.getIsPrimaryKey())).collect(Collectors.toMap(Column::getName, Function.identity()));
        List<Pair<ResultColumn, Integer>> primaryKeyIndex = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            if (columnMap.containsKey(columns.get(i).getName())) {
                primaryKeyIndex.add(Pair.of(columns.get(i), i));
            }
        }
        return primaryKeyIndex;
    }

    /**
     * Adds the value as the statement's next parameter, keyed by its index from 1, and answers
     * its ? marker.
     */
    private static String bind(Map<String, Object> params, Object value) {
        // Keys are "1", "2" and so on in call order. For example, the third bind gets key "3".
        // Callers pass a LinkedHashMap, so iteration order matches the order of the `?` markers in
        // the SQL.
        params.put(String.valueOf(params.size() + 1), value);
        return "?";
    }

    /**
     * With key columns, the row is found by `=` on the key values only. For example, columns [id,
     * name] with id as key and data [5, "x"] give "DELETE FROM t WHERE id = ?;" with params {"1":
     * 5}.
     */
    public SqlResult deleteRow(Table table, List<ResultColumn> columns, List<Object> dataList) {
        List<Pair<ResultColumn, Integer>> primaryKeys = listPrimaryKeyIndex(table, columns);
        StringBuilder whereSql = new StringBuilder();
        Map<String, Object> params = new LinkedHashMap<>();
        if (CollectionUtils.isNotEmpty(primaryKeys)) {
            whereSql.append(primaryKeys.stream().map(pair -> String.format("%s = %s", MysqlConstant.wrapQuote(pair.getLeft().getName()), bind(params, dataList.get(pair.getRight())))).collect(Collectors.joining(" AND ")));
        } else {
            // Without a key, every column is matched using MySQL's null-safe `<=>`, so cells
            // holding NULL still match. Values are bound in column order.
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    whereSql.append(" AND ");
                }
                whereSql.append(String.format("%s <=> %s", MysqlConstant.wrapQuote(columns.get(i).getName()), bind(params, dataList.get(i))));
            }
        }
        return SqlResult.builder().sql(String.format("DELETE FROM %s WHERE %s;", MysqlConstant.wrapQuote(table.getName()), whereSql)).params(params).build();
    }

    /**
     * Null cells are left out of the SET list, so those columns get whatever the table supplies
     * for them. Each kept value keeps its original index, which maps it back to its column.
     */
    public SqlResult insertRow(Table newTable, List<ResultColumn> columns, List<Object> dataList) {
        StringBuilder insertSql = new StringBuilder();
        Map<String, Object> params = new LinkedHashMap<>();
        insertSql.append(String.format("INSERT INTO %s SET ", MysqlConstant.wrapQuote(newTable.getName())));
        List<Pair<Integer, Object>> notNullValues = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i) != null) {
                notNullValues.add(Pair.of(i, dataList.get(i)));
            }
        }

        // Commas go between assignments only. The bind order equals the order of the assignments,
        // which keeps parameter numbers aligned with the markers.
        for (int i = 0; i < notNullValues.size(); i++) {
            Pair<Integer, Object> notNullValue = notNullValues.get(i);
            if (i > 0) {
                insertSql.append(",");
            }
            ResultColumn column = columns.get(notNullValue.getLeft());
            insertSql.append(String.format("%s = %s", MysqlConstant.wrapQuote(column.getName()), bind(params, notNullValue.getRight())));

        }
        insertSql.append(";");
        return SqlResult.builder().sql(insertSql.toString()).params(params).build();
    }

    public SqlResult updateRow(Table newTable, List<ResultColumn> columns, List<Object> oldDataList, List<Object> dataList) {
        StringBuilder updateSql = new StringBuilder();
        Map<String, Object> params = new LinkedHashMap<>();
        updateSql.append(String.format("UPDATE %s SET ", MysqlConstant.wrapQuote(newTable.getName())));
        List<String> updates = new ArrayList<>();
        // Only cells whose value changed (by Objects.equals) are set. Their parameters are bound
        // first, so they take the lowest numbers.
        for (int i = 0; i < columns.size(); i++) {
            if (!Objects.equals(oldDataList.get(i), dataList.get(i))) {
                updates.add(String.format("%s = %s", MysqlConstant.wrapQuote(columns.get(i).getName()), bind(params, dataList.get(i))));
            }
        }
        updateSql.append(String.join(",", updates));
        updateSql.append(" WHERE ");
        // The WHERE part matches on the old values, because the row still holds them when the
        // update runs. Key columns use `=`, and without a key every column uses `<=>`. For
        // example, changing name from "x" to "y" on id 5 gives "SET name = ? WHERE id = ?" with
        // params {"1": "y", "2": 5}.
        List<Pair<ResultColumn, Integer>> primaryKeys = listPrimaryKeyIndex(newTable, columns);
        if (CollectionUtils.isNotEmpty(primaryKeys)) {
            updateSql.append(primaryKeys.stream().map(pair -> String.format("%s = %s", MysqlConstant.wrapQuote(pair.getLeft().getName()), bind(params, oldDataList.get(pair.getRight())))).collect(Collectors.joining(" AND ")));
        } else {
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    updateSql.append(" AND ");
                }
                updateSql.append(String.format("%s <=> %s", MysqlConstant.wrapQuote(columns.get(i).getName()), bind(params, oldDataList.get(i))));
            }
        }
        updateSql.append(";");
        return SqlResult.builder().sql(updateSql.toString()).params(params).build();
    }

    @Override
    public SqlResult queryTable(TableDataQuery tableQuery) {

        // With isCount true, only the count statement is built, and fields, order and page are
        // ignored.
        if (Objects.equals(tableQuery.getIsCount(), Boolean.TRUE)) {
            PlaceHolderString countTable = new PlaceHolderString(COUNT_TABLE);
            countTable.setHolderValue("tableName", MysqlConstant.wrapQuote(tableQuery.getTableName()));
            // The condition text is placed after WHERE as given, with no binding or quoting.
            if (StringUtils.isNotBlank(tableQuery.getCondition())) {
                countTable.setHolderValue("where", "WHERE " + tableQuery.getCondition());
            }
            return SqlResult.builder().sql(countTable.getReplacedString()).build();
        }
        PlaceHolderString queryTable = new PlaceHolderString(QUERY_TABLE);
        // With no field list, all columns are selected, and each listed field name is passed
        // through wrapQuote.
        if (CollectionUtils.isEmpty(tableQuery.getFields())) {
            queryTable.setHolderValue("column", "*");
        } else {
            queryTable.setHolderValue("column", tableQuery.getFields().stream().map((c)-> MysqlConstant.wrapQuote(c)).collect(Collectors.joining(",")));
        }
        queryTable.setHolderValue("tableName", MysqlConstant.wrapQuote(tableQuery.getTableName()));
        if (StringUtils.isNotBlank(tableQuery.getCondition())) {
            queryTable.setHolderValue("where", "WHERE " + tableQuery.getCondition());
        }
        if (CollectionUtils.isNotEmpty(tableQuery.getOrders())) {
            // Each order entry becomes the quoted field name followed by the enum name of its
            // direction, and the entries are comma-joined.
            queryTable.setHolderValue("order", "ORDER BY" + tableQuery.getOrders().stream().map((c)-> MysqlConstant.wrapQuote(c.getFieldName()) + " " + c.getDirection().name()).collect(Collectors.joining(",")));
        }
        if (Objects.nonNull(tableQuery.getPage())) {
            // pageNum counts from 1. For example, pageNum 3 with pageSize 20 gives offset 40 and
            // "LIMIT 40,20". Without a page no LIMIT is set.
            int offset = (tableQuery.getPage().getPageNum() - 1) * tableQuery.getPage().getPageSize();
            String limit = String.format("LIMIT %d,%d", offset, tableQuery.getPage().getPageSize());
            queryTable.setHolderValue("limit", limit);
        }
        return SqlResult.builder().sql(queryTable.getReplacedString()).build();
    }
}
