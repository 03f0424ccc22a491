package com.mellanix.baize.common.util;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * null, "" or whitespace only.
     */
    public static boolean isBlank(String str) {
        return str == null || str.isBlank();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean hasLength(String str) {
        return !isEmpty(str);
    }

    /**
     * Non-null and holding a non-whitespace character.
     */
    public static boolean hasText(String str) {
        return isNotBlank(str);
    }

    /**
     * Removes repeated leading and trailing occurrences of the token; whitespace is kept.
     */
    public static String trimString(String str, String token) {
        if (isEmpty(str) || isEmpty(token)) {
            return str;
        }
        int start = 0;
        int end = str.length();
        while (str.startsWith(token, start)) {
            start += token.length();
        }
        while (end - token.length() >= start && str.startsWith(token, end - token.length())) {
            end -= token.length();
        }
        return str.substring(start, end);
    }

    /**
     * Case-insensitive equality; two nulls are equal.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean endsWithIgnoreCase(String str, String suffix) {
        if (str == null || suffix == null || suffix.length() > str.length()) {
            return false;
        }
        return str.regionMatches(true, str.length() - suffix.length(), suffix, 0, suffix.length());
    }
}
