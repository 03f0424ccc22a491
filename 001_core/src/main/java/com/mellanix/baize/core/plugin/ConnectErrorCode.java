/*
 * Error codes for connection and execution failures, numbered from 100 upward; getCode returns
 * each constant's fixed int, so a new constant needs a distinct number.
 */
package com.mellanix.baize.core.plugin;

import com.mellanix.baize.common.exception.ErrorCode;

/**
 * JDBC异常:从100开始
 */
public enum ConnectErrorCode implements ErrorCode {

    /**
     * 获取数据库连接错误
     */
    CONNECTION_GET_ERROR(100),
    /**
     * 执行错误
     */
    EXECUTE_ERROR(101),
    /**
     * 执行取消
     */
    EXECUTE_CANCELED_ERROR(102),

    ACTION_COMPONENT_NOT_FOUND(103),

    ACTION_COMPONENT_METHOD_NOT_FOUND(104),

    ;

    private final int code;

    @Override
    public int getCode() {
        return code;
    }

    ConnectErrorCode(int code) {
        this.code = code;
    }
}
