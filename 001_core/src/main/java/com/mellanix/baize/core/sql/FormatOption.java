/*
 * Mutable formatting settings: a fold mode of beautify or inline, left null unless set, plus line
 * separator, tab width and line breaks between items, defaulting to "\n", 4 and 1.
 */
package com.mellanix.baize.core.sql;

import lombok.Data;

/**
 * 格式化选项
 */
@Data
public class FormatOption {


    /**
     * 格式类型
     */
    public static enum FoldType {
        /**
         * 美化模式
         */
        beautify,
        /**
         * inline模式
         */
        inline;
    }

    private FoldType foldType;
    /**
     * 换行符，默认\n
     */
    private String lineSeparator = "\n";

    /**
     * tab间隔大小
     */
    private int tabIndent = 4;

    /**
     * 换行符个数
     */
    private int linesBetween = 1;
}
