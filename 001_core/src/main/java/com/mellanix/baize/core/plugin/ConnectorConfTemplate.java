/*
 * Pairs a UI Component with a ConnectorConf subclass typed by T; Lombok generates accessors and a
 * constructor taking both fields.
 */
package com.mellanix.baize.core.plugin;

import com.mellanix.baize.core.config4ui.Component;
import com.mellanix.baize.core.entity.ConnectorConf;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ConnectorConfTemplate<T extends ConnectorConf> {

    /**
     * 组件UI
     */
    private Component component;
    /**
     * 配置
     */
    private Class<T> confClass;


}
