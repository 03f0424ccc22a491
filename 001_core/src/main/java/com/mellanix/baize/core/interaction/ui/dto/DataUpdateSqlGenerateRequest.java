/*
 * Carries a table id, result columns and the row values to delete, insert and update. validate
 * checks the shape of those values before SQL is generated from them. Every row must hold exactly
 * one value per column, and update rows are paired by index with their old values.
 */
package com.mellanix.baize.core.interaction.ui.dto;

import com.mellanix.baize.common.anno.Validated;
import com.mellanix.baize.common.util.AssertUtils;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.entity.ResultColumn;
import lombok.Data;

import java.util.List;

@Data
public class DataUpdateSqlGenerateRequest implements Validated {
    private String tableId;
    private List<ResultColumn> columns;
    private List<List<Object>> deleteRows;
    private List<List<Object>> insertRows;
    private List<List<Object>> updateRows;
    /**
     * Entry i holds the values from before the edit for updateRows entry i.
     */
    private List<List<Object>> oldUpdateRows;

    @Override
    public boolean validate() {
        // The column count sets the required row width. With 3 columns, an insert row of [1, "a"]
        // fails with "insert row size is illegal".
        AssertUtils.notEmpty(columns, "columns is null");
        int size = columns.size();
        if (CollectionUtils.isNotEmpty(deleteRows)) {
            for (List<Object> deleteRow : deleteRows) {
                AssertUtils.equal(deleteRow.size(), size, "delete row size is illegal");
            }
        }
        if (CollectionUtils.isNotEmpty(insertRows)) {
            for (List<Object> insertRow : insertRows) {
                AssertUtils.equal(insertRow.size(), size, "insert row size is illegal");
            }
        }
        if (CollectionUtils.isNotEmpty(updateRows)) {
            // Old rows are only checked when updates exist, and their count must match the update
            // count.
            AssertUtils.notEmpty(oldUpdateRows, "oldUpdateRows is null");
            AssertUtils.equal(oldUpdateRows.size(), updateRows.size(), "update row data is illegal");
            for (List<Object> updateRow : updateRows) {
                AssertUtils.equal(updateRow.size(), size, "update row size is illegal");
            }
            for (List<Object> oldUpdateRow : oldUpdateRows) {
                AssertUtils.equal(oldUpdateRow.size(), size, "update old row size is illegal");
            }
        }
        // Only reached if none of the AssertUtils checks stopped execution.
        return true;
    }
}
