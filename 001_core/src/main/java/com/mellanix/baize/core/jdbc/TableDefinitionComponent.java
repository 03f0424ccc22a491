/*
 * Groups the UI component lists for editing a table: table options, column fields, extra column
 * fields keyed by data type, and index fields. Lombok @Data generates the accessors.
 */
package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.core.config4ui.Component;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class TableDefinitionComponent {

    /**
     * 表参数定义
     */
    private List<Component> optionsDef;

    /**
     * 字段定义
     */
    private List<Component> columnDef;

    /**
     * 数据类型附加信息定义: 表字段额外属性，每种类型展示不一样
     */
    private Map<String, List<Component>> columnAdditionByType;

    /**
     * 索引定义
     */
    private List<Component> indexDef;


}
