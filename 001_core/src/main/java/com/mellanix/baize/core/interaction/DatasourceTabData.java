/*
 * Tab payload tied to one datasource and catalog node; Lombok generates its accessors, and the
 * datasource id is kept as text.
 */
package com.mellanix.baize.core.interaction;

import lombok.Data;

import java.util.List;

@Data
public class DatasourceTabData extends BaseTabData{


    /**
     * 属于那个datasource
     */
    private String datasourceId;

    private List<String> schemas;
    /** 节点id */
    private String catalogNodeId;

    /**
     * 是否显示在主tab中，否则显示在detail tab中
     * */
    private boolean showInMainTab;

}
