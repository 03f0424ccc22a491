/*
 * Holds the uppercase SQL keywords and punctuation for CREATE TABLE text as string constants. The
 * backtick is the character MySQL uses to quote identifiers.
 */
package com.mellanix.baize.core.sql;

/**
 * @description sql常量
 */
public class SqlConstant {

    public static final String CREATE = "CREATE";
    public static final String TABLE = "TABLE";

    public static final String NAME_HOLDER_SYMBOL = "`";
    public static final String OPEN_SYMBOL = "(";
    public static final String CLOSE_SYMBOL = ")";

    public static final String ENGINE = "ENGINE";
    public static final String CHARSET = "CHARSET";
    public static final String COMMENT = "COMMENT";

    public static final String NOT = "NOT";
    public static final String NULL = "NULL";

    public static final String AUTO_INCREMENT = "AUTO_INCREMENT";

    public static final String PRIMARY = "PRIMARY";
    public static final String KEY = "KEY";
}
