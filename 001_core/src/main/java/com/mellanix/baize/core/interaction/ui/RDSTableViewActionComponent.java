/*
 * Turns grid edits from a table view into SQL statements. The table is resolved by id, the SQL
 * handler produces one statement per deleted, inserted and updated row, and the statements are
 * wrapped in a SqlGenerateResult. A warning alert is attached when the table has no column flagged
 * as a primary key.
 */
package com.mellanix.baize.core.interaction.ui;

import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.entity.Column;
import com.mellanix.baize.core.entity.PopAlert;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.interaction.ui.dto.DataUpdateSqlGenerateRequest;
import com.mellanix.baize.core.interaction.ui.dto.SqlGenerateResult;
import com.mellanix.baize.core.jdbc.SqlResult;
import com.mellanix.baize.core.plugin.RDSConnectExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * @description: sql action handler
 */
public class RDSTableViewActionComponent extends RDSTableDetailActionComponent {

    public RDSTableViewActionComponent(RDSConnectExecutor connectExecutor) {
        super(connectExecutor);
    }

    /**
     * Results keep a fixed order: all deletes, then inserts, then updates. For example, two
     * deleted rows and one updated row give three results with the deletes first. Each row is a
     * value list aligned with request.getColumns().
     */
    public SqlGenerateResult generateDataUpdateSqls(DataUpdateSqlGenerateRequest request) {
        Table table = connectExecutor.getTable(request.getTableId());
        List<SqlResult> sqlResults = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(request.getDeleteRows())) {
            for (List<Object> deleteRow : request.getDeleteRows()) {
                sqlResults.add(connectExecutor.getSqlHandler().deleteRow(table, request.getColumns(), deleteRow));
            }
        }
        if (CollectionUtils.isNotEmpty(request.getInsertRows())) {
            for (List<Object> insertRow : request.getInsertRows()) {
                sqlResults.add(connectExecutor.getSqlHandler().insertRow(table, request.getColumns(), insertRow));
            }
        }
        if (CollectionUtils.isNotEmpty(request.getUpdateRows())) {
            // Update i pairs oldUpdateRows.get(i) with updateRows.get(i). This relies on the two
            // lists having the same length, which the request's validate method checks.
            for (int i = 0; i < request.getUpdateRows().size(); i++) {
                sqlResults.add(connectExecutor.getSqlHandler().updateRow(table, request.getColumns(),
                        request.getOldUpdateRows().get(i), request.getUpdateRows().get(i)));
            }
        }
        SqlGenerateResult sqlGenerateResult = new SqlGenerateResult();
        sqlGenerateResult.setSqlResults(sqlResults);
        // A column counts here when its primary-key flag is non-null.
        List<Column> primaryKeyColumns = table.getColumns().stream().filter(c -> Objects.nonNull(c.getIsPrimaryKey()))
                .collect(Collectors.toList());
        // The alert only adds a warning; the generated statements are returned either way.
        if (CollectionUtils.isEmpty(primaryKeyColumns)) {
            sqlGenerateResult.setPopAlerts(CollectionUtils.singletonList(PopAlert.alertI18n(PopAlert.Level.warning,
                    "tableHasNoPrimaryKeyAlert")));
        }
        return sqlGenerateResult;
    }


}
