package com.mellanix.baize.core.sql;

import lombok.Data;

/**
 * @description Sql格式化选项
 *
 */
@Data
public class SqlFormatOption {
    /**
     * 方言
     */
    private String dialect;
    /**
     * 换行符
     */
    private String lineSeparator = "\n";
    /**
     * 缩进空格数
     */
    private int tabIndent = 4;
    /**
     * 是否大写
     */
    private boolean upperCase = true;

    /**
     * 查询之间的换行数
     */
    private Integer linesBetweenQueries;
    /**
     * 字段名，别名的最大值
     */
    private Integer maxColumnLength;

    /**
     * 默认选项
     */
    public static final SqlFormatOption DEFAULT_OPTIONS = new SqlFormatOption();
}
