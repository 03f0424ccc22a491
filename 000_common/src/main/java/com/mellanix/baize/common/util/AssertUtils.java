package com.mellanix.baize.common.util;

import com.mellanix.baize.common.exception.ErrorCode;
import com.mellanix.baize.common.exception.ServiceException;

import java.util.Collection;
import java.util.Objects;

/**
 * Checks that throw {@code ServiceException(PARAM_ERROR, message)} on failure.
 */
public class AssertUtils {

    private AssertUtils() {
    }

    public static void notNull(Object obj, String message) {
        isTrue(obj != null, message);
    }

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new ServiceException(ErrorCode.PARAM_ERROR, message);
        }
    }

    /**
     * Throws when the given rule does not hold.
     */
    public static void isIllegal(boolean condition, String message) {
        isTrue(condition, message);
    }

    public static void notEmpty(Collection<?> collection, String message) {
        isTrue(collection != null && !collection.isEmpty(), message);
    }

    public static void equal(Object a, Object b, String message) {
        isTrue(Objects.equals(a, b), message);
    }
}
