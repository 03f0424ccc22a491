package com.mellanix.baize.common.exception;

/**
 * Unchecked exception carrying an error code.
 */
public class ServiceException extends RuntimeException {

    private final int code;

    public ServiceException() {
        this(ErrorCode.SERVER_ERROR.getCode(), null, null);
    }

    public ServiceException(String message) {
        this(ErrorCode.SERVER_ERROR.getCode(), message, null);
    }

    public ServiceException(int code) {
        this(code, null, null);
    }

    public ServiceException(int code, String message) {
        this(code, message, null);
    }

    public ServiceException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public ServiceException(ErrorCode code) {
        this(code.getCode(), null, null);
    }

    public ServiceException(ErrorCode code, Throwable cause) {
        this(code.getCode(), cause == null ? null : cause.getMessage(), cause);
    }

    public ServiceException(ErrorCode code, String message) {
        this(code.getCode(), message, null);
    }

    public int getCode() {
        return code;
    }
}
