package com.mellanix.baize.core.entity;

import lombok.Data;

/**
 * 连接配置
 */
@Data
public abstract class ConnectorConf {
}
