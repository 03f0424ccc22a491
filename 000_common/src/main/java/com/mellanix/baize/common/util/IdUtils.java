package com.mellanix.baize.common.util;

import java.util.UUID;

/**
 * Id helpers.
 */
public class IdUtils {

    private IdUtils() {
    }

    /**
     * A random UUID without dashes.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
