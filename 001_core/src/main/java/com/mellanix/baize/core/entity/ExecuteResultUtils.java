/*
 * Static factories that assemble execution results: plain results, column-based list results,
 * update results, profile tables and result columns. Each factory creates a fresh object and fills
 * it through setters. build uses ExecuteResult's no-argument constructor, so its profile map and
 * alert list start empty. fillResultColumnDisplayType works on a result that already holds
 * columns, mapping each column's database type name to a display type without regard to case and
 * falling back to text.
 */
package com.mellanix.baize.core.entity;

import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.config4ui.DisplayDataType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ExecuteResultUtils {
    /**
     * The state message may be null, and executeType is left unset, so it stays null.
     */
    public static  ExecuteResult build(String sql, ExecuteResult.ExecuteState state, long duration, String stateMsg) {
        ExecuteResult executeResult = new ExecuteResult();
        executeResult.setContent(sql);
        executeResult.setState(state);
        executeResult.setDurationMs(duration);
        executeResult.setStateMsg(stateMsg);
        return executeResult;
    }

    /**
     * The given lists are stored as they are, not copied, so later changes the caller makes to
     * them show in the profile.
     */
    public static ExecuteResult.QueryProfileTable buildProfile(List<String> titles, List<Map<String, String>> data) {
        ExecuteResult.QueryProfileTable queryProfileTable = new ExecuteResult.QueryProfileTable();
        queryProfileTable.setTitles(titles);
        queryProfileTable.setData(data);
        return queryProfileTable;
    }



    /**
     * Types match ignoring case. For example, a definition typed "VARCHAR" and a column typed
     * "varchar" both reduce to the key "varchar", and the column gets that definition's display
     * type. Columns whose type is null or has no matching definition get text.
     */
    public static void fillResultColumnDisplayType(ColumnBasedExecuteResult columnBasedExecuteResult, List<ColumnTypeDef> columnTypeDefs) {
        if (CollectionUtils.isEmpty(columnBasedExecuteResult.getColumns())) {
            return;
        }
        // If two definitions differ only by case, the later one in the list wins, because put
        // overwrites the earlier entry.
        Map<String, DisplayDataType> lowerCaseTypeMapping = new HashMap<>();
        columnTypeDefs.forEach(typeDef -> {
            if (Objects.nonNull(typeDef.getType())) {
                lowerCaseTypeMapping.put(typeDef.getType().toLowerCase(), typeDef.getDisplayDataType());
            }
        });
        for (ResultColumn column : columnBasedExecuteResult.getColumns()) {
            if (Objects.nonNull(column.getType())) {
                column.setDisplayType(lowerCaseTypeMapping.getOrDefault(column.getType().toLowerCase(), DisplayDataType.text));
            } else {
                column.setDisplayType(DisplayDataType.text);
            }

        }
    }

    /**
     * Unlike build, this leaves the state message unset.
     */
    public static ColumnBasedExecuteResult buildListResult(String sql, ExecuteResult.ExecuteState state, long duration, List<ResultColumn> columns, List<Object[]> data) {
        ColumnBasedExecuteResult listQueryExecuteResult = new ColumnBasedExecuteResult();
        listQueryExecuteResult.setContent(sql);
        listQueryExecuteResult.setState(state);
        listQueryExecuteResult.setDurationMs(duration);
        listQueryExecuteResult.setColumns(columns);
        listQueryExecuteResult.setData(data);
        return listQueryExecuteResult;
    }

    /**
     * Same as buildListResult with the state fixed to SUCCESS, except that no duration is set
     * here.
     */
    public static ColumnBasedExecuteResult buildSuccessListResult(String sql, List<ResultColumn> columns, List<Object[]> data) {
        ColumnBasedExecuteResult listQueryExecuteResult = new ColumnBasedExecuteResult();
        listQueryExecuteResult.setContent(sql);
        listQueryExecuteResult.setState(ExecuteResult.ExecuteState.SUCCESS);
        listQueryExecuteResult.setColumns(columns);
        listQueryExecuteResult.setData(data);
        return listQueryExecuteResult;
    }

    /**
     * Returns a one-element column list whose display type is fixed to text and whose database
     * type is left unset.
     */
    public static  List<ResultColumn> singleSingeColumn(String name, Integer index) {
        final ResultColumn tableColumn = new ResultColumn();
        tableColumn.setName(name);
        tableColumn.setDisplayType(DisplayDataType.text);
        tableColumn.setIndex(index);
        return CollectionUtils.singletonList(tableColumn);
    }

    /**
     * Arguments go to the ResultColumn constructor in name, type, display type, index order.
     */
    public static ResultColumn buildColumn(String name,  String type, DisplayDataType displayType, Integer index) {
        return new ResultColumn(name, type, displayType, index);
    }

    /**
     * effectRows becomes the affected row count. The state message is not set.
     */
    public static UpdateExecuteResult buildUpdate(String sql, ExecuteResult.ExecuteState state, long executeMs, long effectRows) {
        final UpdateExecuteResult updateExecuteResult = new UpdateExecuteResult();
        updateExecuteResult.setContent(sql);
        updateExecuteResult.setState(state);
        updateExecuteResult.setDurationMs(executeMs);
        updateExecuteResult.setAffectedRows(effectRows);
        return updateExecuteResult;
    }
}
