/*
 * Builds mongo shell command text for table definitions, grid edits and data queries, and executes
 * nothing. Each method assembles one command in a StringBuilder and wraps it in SqlResult or
 * DDLSqlResult. Collection and database names pass through MongoUtils.wrapStringValue, row values
 * through toShellValue, and _id matches through toIdValue. Row edits locate a document by _id when
 * the column list has one, and by every column value otherwise. Table queries chain find with
 * optional sort, projection, skip and limit.
 */
package com.mellanix.baize.plugins.mongo;

import com.alibaba.fastjson.JSON;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.entity.Direction;
import com.mellanix.baize.core.entity.OrderCondition;
import com.mellanix.baize.core.entity.ResultColumn;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.entity.TableDataQuery;
import com.mellanix.baize.core.jdbc.DDLSqlResult;
import com.mellanix.baize.core.jdbc.DatabaseDefinition;
import com.mellanix.baize.core.jdbc.SqlHandler;
import com.mellanix.baize.core.jdbc.SqlResult;
import com.mellanix.baize.core.jdbc.TableDefinition;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public class MongoSqlHandler implements SqlHandler {

    @Override
    public DDLSqlResult createTableDDL(TableDefinition table) {
        StringBuilder command = new StringBuilder();
        command.append("db.createCollection(\"").append(table.getName()).append("\"");
        // Options are printed as JSON with their UI keys unchanged, for example
        // db.createCollection("logs", {"capped":true}). With no options, only the name is passed.
        if (table.getOptions() != null && !table.getOptions().isEmpty()) {
            command.append(", ").append(table.getOptions());
        }
        command.append(")");
        return new DDLSqlResult(command.toString());
    }

    @Override
    public DDLSqlResult alterTableDDL(TableDefinition newTable, TableDefinition oldTable) {
        return new DDLSqlResult("");
    }

    @Override
    public DDLSqlResult createDatabaseDDL(DatabaseDefinition database) {
        // Database commands use the "mongo." prefix; the name is quoted by wrapStringValue.
        return new DDLSqlResult(String.format("mongo.createDatabase(%s);", 
                MongoUtils.wrapStringValue(database.getName())));
    }

    @Override
    public DDLSqlResult deleteDatabaseSql(DatabaseDefinition database) {
        return new DDLSqlResult(String.format("mongo.dropDatabase(%s);",
                MongoUtils.wrapStringValue(database.getName())));
    }

    @Override
    public DDLSqlResult alterDatabaseDDL(DatabaseDefinition database, DatabaseDefinition oldDatabase) {
        // Altering a database is refused outright.
        throw new UnsupportedOperationException("can not alter database");
    }

    @Override
    public SqlResult dropTableDDL(List<String> schemas, String tableName) {
        StringBuilder command = new StringBuilder();
        // The collection name is quoted by wrapStringValue, and the command ends with ";".
        command.append("db.dropCollection(").append(MongoUtils.wrapStringValue(tableName)).append(");");
        return new SqlResult(command.toString());
    }

    @Override
    public SqlResult deleteRow(Table table, List<ResultColumn> columns, List<Object> dataList) {
        StringBuilder command = new StringBuilder();
        // Only the _id column selects the document. If no column is named _id, the values of all
        // columns select it.
        command.append("db.getCollection(").append(MongoUtils.wrapStringValue(table.getName())).append(").deleteOne({ ");
        // With columns [_id, name], only the _id pair is written, and the loop stops there. A
        // value h that is 24 hex digits gives deleteOne({ _id: { $in: [ ObjectId("h"), "h" ] } }).
        // Without _id, columns [a, b] with values [1, "x"] give deleteOne({ "a": 1, "b": "x" }).
        // When _id is present but not first, the columns before it are skipped.
        boolean hasId = columns.stream().anyMatch(column -> Objects.equals(column.getName(), "_id"));
        for (int i = 0; i < columns.size(); i++) {
            if (Objects.equals(columns.get(i).getName(), "_id")) {
                command.append("_id").append(": ").append(toIdValue(dataList.get(i)));
                break;
            }
            if (!hasId) {
                command.append(i == 0 ? "" : ", ").append(toShellValue(columns.get(i).getName())).append(": ").append(toShellValue(dataList.get(i)));
            }
        }
        command.append(" })");
        return new SqlResult(command.toString());
    }

    @Override
    public SqlResult insertRow(Table table, List<ResultColumn> columns, List<Object> dataList) {
        StringBuilder command = new StringBuilder();
        // Names and values are written as shell literals. Null cells and a blank _id are left out,
        // so the server generates the _id.
        command.append("db.getCollection(").append(MongoUtils.wrapStringValue(table.getName())).append(").insertOne({ ");
        String separator = "";
        for (int i = 0; i < columns.size(); i++) {
            Object value = dataList.get(i);
            // && binds before ||, so a cell is skipped when it is null, or when it is "" in the
            // _id column. An empty string in any other column is written as "".
            if (value == null || "".equals(value) && Objects.equals(columns.get(i).getName(), "_id")) {
                continue;
            }
            command.append(separator).append(toShellValue(columns.get(i).getName())).append(": ").append(toShellValue(value));
            separator = ", ";
        }
        command.append(" })");
        return new SqlResult(command.toString());
    }

    @Override
    public SqlResult updateRow(Table table, List<ResultColumn> columns, List<Object> oldDataList, List<Object> dataList) {
        StringBuilder command = new StringBuilder();
        command.append("db.getCollection(").append(MongoUtils.wrapStringValue(table.getName())).append(").updateOne({ ");
        // The filter uses the old values, following the same _id-or-all-columns rule as deleteRow.
        boolean hasId = columns.stream().anyMatch(column -> Objects.equals(column.getName(), "_id"));
        for (int i = 0; i < columns.size(); i++) {
            if (Objects.equals(columns.get(i).getName(), "_id")) {
                command.append("_id").append(": ").append(toIdValue(oldDataList.get(i)));
                break;
            }
            if (!hasId) {
                command.append(i == 0 ? "" : ", ").append(toShellValue(columns.get(i).getName())).append(": ").append(toShellValue(oldDataList.get(i)));
            }
        }
        // $set holds only the columns except _id whose value in dataList differs from oldDataList.
        command.append(" }, { $set: { ");
        String separator = "";
        for (int i = 0; i < columns.size(); i++) {
            // For example, old values [h, "a", 1] and new values [h, "b", 1] give $set: { "name":
            // "b" }. If nothing changed, the command carries an empty $set.
            if (Objects.equals(columns.get(i).getName(), "_id") || Objects.equals(oldDataList.get(i), dataList.get(i))) {
                continue;
            }
            command.append(separator).append(toShellValue(columns.get(i).getName())).append(": ").append(toShellValue(dataList.get(i)));
            separator = ", ";
        }
        command.append(" } })");
        return new SqlResult(command.toString());
    }

    @Override
    public SqlResult queryTable(TableDataQuery tableQuery) {

        // if this query is a count query, return a simple count command
        if (Objects.equals(tableQuery.getIsCount(), Boolean.TRUE)) {
            StringBuilder command = new StringBuilder();
            command.append("db.getCollection(").append(MongoUtils.wrapStringValue(tableQuery.getTableName())).append(").count(");
            String condition = tableQuery.getCondition();
            if (StringUtils.isEmpty(condition)) {
                command.append("{}");
            } else {
                // The condition is not checked or escaped here; it must already be a valid shell
                // expression.
                command.append(tableQuery.getCondition());
            }
            command.append(");");
            return new SqlResult(command.toString());
        }

        // construct the query command with filters, sort, fields, skip, and limit
        StringBuilder command = new StringBuilder();
        command.append("db.getCollection(").append(MongoUtils.wrapStringValue(tableQuery.getTableName())).append(").find(");
        String condition = tableQuery.getCondition();
        if (StringUtils.isEmpty(condition)) {
            command.append("{}");
        } else {
            command.append(tableQuery.getCondition());
        }
        command.append(")");

        // add sort
        if (CollectionUtils.isNotEmpty(tableQuery.getOrders())) {
            List<Bson> sorts = new ArrayList<>();
            for (OrderCondition order : tableQuery.getOrders()) {
                // Any direction other than DESC, including null, sorts ascending.
                if (Objects.equals(order.getDirection(), Direction.DESC)) {
                    sorts.add(Sorts.descending(order.getFieldName()));
                } else {
                    sorts.add(Sorts.ascending(order.getFieldName()));
                }
            }
            // orderBy keeps the order conditions in sequence; for example DESC age then name gives
            // .sort({"age": -1, "name": 1}).
            Bson sort = Sorts.orderBy(sorts);
            command.append(".sort(").append(sort.toBsonDocument().toJson()).append(")");
        }

        // add fields
        if (CollectionUtils.isNotEmpty(tableQuery.getFields())) {
            // include marks each field with 1, e.g. .projection({"a": 1, "b": 1}).
            Bson projection = Projections.include(tableQuery.getFields());
            command.append(".projection(").append(projection.toBsonDocument().toJson()).append(")");
        }

        // add skip and limit
        if (Objects.nonNull(tableQuery.getPage())) {
            int offset = tableQuery.getPage().offset();
            int pageSize = tableQuery.getPage().getPageSize();
            // A zero offset omits skip, but limit is always written once a page is present. Offset
            // 40 with page size 20 gives .skip(40).limit(20).
            if (offset != 0) {
                command.append(".skip(").append(offset).append(")");
            }
            command.append(".limit(").append(pageSize).append(")");
        }

        return new SqlResult(command.toString());
    }

    /**
     * A row value as a shell literal: strings quoted and escaped, maps and lists as JSON, ObjectIds
     * as ObjectId("..."), anything else as it prints.
     */
    private static String toShellValue(Object value) {
        if (value instanceof ObjectId) {
            return String.format("ObjectId(\"%s\")", value);
        }
        // fastjson quotes and escapes strings, so a"b becomes "a\"b". Numbers and booleans print
        // as they are, and null prints as null.
        return value instanceof String || value instanceof Map || value instanceof Collection ? JSON.toJSONString(value) : String.valueOf(value);
    }

    /**
     * An _id given as ObjectId hex text matches the ObjectId as well as the plain string.
     */
    private static String toIdValue(Object value) {
        String text = String.valueOf(value);
        // An ObjectId value prints as its hex text, so it is also matched in both forms. Text that
        // is not a valid ObjectId, such as "abc", falls back to toShellValue.
        return ObjectId.isValid(text) ? String.format("{ $in: [ ObjectId(\"%s\"), \"%s\" ] }", text, text) : toShellValue(value);
    }
}
