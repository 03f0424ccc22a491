package com.mellanix.baize.core.entity;

import com.mellanix.baize.core.config4ui.MainComponentContainer;
import lombok.Getter;
import lombok.Setter;

/**
 * 连接配置描述: 描述如何将connectorConf实体写入到Component，或Component构建实体时的过程
 * @param <T> ConnectorConf子类泛型
 */
@Setter
public abstract class ConnectorConfDescriber<T extends ConnectorConf> {

    /**
     * 连接配置类
     */
    @Getter
    private Class<T> confType;
    /**
     * 连接配置模板
     */
    private MainComponentContainer component;

    /**
     * Returns the template set through the generated setter. Every call returns that same
     * instance, so any change made to it is seen by later callers.
     */
    public MainComponentContainer getTemplateComponent() {
        return component;
    }

    /**
     * 连接配置json化
     * @param conf 连接配置
     * @return 连接配置json描述
     */
    public abstract String writeJson(T conf);

    /**
     * 将连接配置json描述反json化为连接配置
     * @param json 连接配置json描述
     * @return 连接配置
     */
    public abstract T readJson(String json);

    /**
     * 将连接配置描述的Component反序列化为连接配置
     * @param component 连接配置描述的Component
     * @return 连接配置
     */
    public abstract T readComponent(MainComponentContainer component);

    /**
     * 将连接配置转换为连接配置描述的Component
     * @param conf 连接配置
     * @return 连接配置描述的Component
     */
    public abstract MainComponentContainer writeComponent(T conf);
}
