/*
 * Error codes for failures when connecting over JDBC or reading result rows, each returning its
 * fixed number through getCode.
 */
package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.common.exception.ErrorCode;

public enum JdbcErrorCode implements ErrorCode {
    CONNECTION_ERROR(1000001),
    READ_DATA_FROM_RESULT_SET_ERROR(1000002);

    private int code;
    JdbcErrorCode(int code){
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }
}
