/*
 * Lombok-generated accessors hold the database edit modal payload that
 * ActionResponseFactory.databaseEditModal fills.
 */
package com.mellanix.baize.core.interaction;

import lombok.Data;

@Data
public class DatabaseEditModalData extends BaseModalData{

    /** 所属的datasource的id */
    private Long datasourceId;

    /** 数据库节点id */
    private String nodeId;

    /**
     * 编辑模式
     * */
    private String editMode;

}
