/*
 * Pairs a database column type name with the display data type used to render its values. The
 * one-argument factory defaults the display type to text.
 */
package com.mellanix.baize.core.entity;

import com.mellanix.baize.core.config4ui.DisplayDataType;
import lombok.Data;

/**
 * 数据库数据类型定义
 */
@Data
public class ColumnTypeDef {
    private String type;

    private DisplayDataType displayDataType;

    public ColumnTypeDef(String type, DisplayDataType displayDataType) {
        this.type = type;
        this.displayDataType = displayDataType;
    }
    public static ColumnTypeDef of(String type, DisplayDataType displayDataType) {
        return new ColumnTypeDef(type, displayDataType);
    }

    public static ColumnTypeDef of(String type) {
        return new ColumnTypeDef(type, DisplayDataType.text);
    }

}
