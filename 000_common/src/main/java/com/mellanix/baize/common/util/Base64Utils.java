package com.mellanix.baize.common.util;

import java.util.Base64;

/**
 * Base64 helpers.
 */
public class Base64Utils {

    private Base64Utils() {
    }

    /**
     * Standard padded Base64 text of the bytes.
     */
    public static String encode2Str(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
