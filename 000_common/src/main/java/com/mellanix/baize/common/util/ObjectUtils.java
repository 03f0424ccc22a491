package com.mellanix.baize.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.function.Supplier;

/**
 * Object helpers.
 */
public class ObjectUtils {

    private static final Logger log = LoggerFactory.getLogger(ObjectUtils.class);

    private ObjectUtils() {
    }

    /**
     * Closes each non-null argument in order; a failure is logged and the rest are still closed.
     */
    public static void close(AutoCloseable... closeables) {
        if (closeables == null) {
            return;
        }
        for (AutoCloseable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (Exception e) {
                log.warn("close {} failed", closeable, e);
            }
        }
    }

    /**
     * null gives null, a Number its long value, anything else its parsed text.
     */
    public static Long convertToLong(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        return Long.valueOf(obj.toString());
    }

    /**
     * null gives null, a Number its int value, anything else its parsed text.
     */
    public static Integer convertToInteger(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        return Integer.valueOf(obj.toString());
    }

    /**
     * The object itself, or the supplied one when it is null.
     */
    public static <T> T requireObj(T obj, Supplier<? extends T> supplier) {
        return obj != null ? obj : supplier.get();
    }
}
