package com.mellanix.baize.common.exception;

/**
 * A numeric error code; enums of each area implement it.
 */
public interface ErrorCode {

    /** Generic server failure. */
    ErrorCode SERVER_ERROR = CommonErrorCode.SERVER_ERROR;

    /** Invalid request data. */
    ErrorCode PARAM_ERROR = CommonErrorCode.PARAM_ERROR;

    int getCode();

    /**
     * The generic codes, kept below 100.
     */
    enum CommonErrorCode implements ErrorCode {
        SERVER_ERROR(1),
        PARAM_ERROR(2);

        private final int code;

        CommonErrorCode(int code) {
            this.code = code;
        }

        @Override
        public int getCode() {
            return code;
        }
    }
}
