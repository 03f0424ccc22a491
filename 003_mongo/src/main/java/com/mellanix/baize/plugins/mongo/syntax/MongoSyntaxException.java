/*
 * An exception type for Mongo syntax failures that builds on ServiceException. Each constructor
 * passes its message, numeric code, ErrorCode or cause straight to the matching superclass
 * constructor.
 */
package com.mellanix.baize.plugins.mongo.syntax;

import com.mellanix.baize.common.exception.ErrorCode;
import com.mellanix.baize.common.exception.ServiceException;

public class MongoSyntaxException extends ServiceException {
    /**
     * Leaves message and code to ServiceException's defaults.
     */
    public MongoSyntaxException() {
    }

    public MongoSyntaxException(String message) {
        super(message);
    }

    public MongoSyntaxException(int code) {
        super(code);
    }

    public MongoSyntaxException(int code, String message) {
        super(code, message);
    }

    public MongoSyntaxException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }

    public MongoSyntaxException(ErrorCode code) {
        super(code);
    }

    public MongoSyntaxException(ErrorCode code, Throwable e) {
        super(code, e);
    }

    public MongoSyntaxException(ErrorCode code, String message) {
        super(code, message);
    }
}
