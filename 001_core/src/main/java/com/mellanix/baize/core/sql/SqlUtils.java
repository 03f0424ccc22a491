/*
 * Splits SQL text into comment and statement paragraphs line by line, and formats SQL with the
 * sql-formatter library. formatSql fills in defaults, then formatSqlParagraph builds a
 * FormatConfig, using computeIndent for the indent string and getSqlFormatter for a dialect
 * extended with the word lists below. removeComments strips comments with two regular expressions.
 */
package com.mellanix.baize.core.sql;

import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.common.util.StringUtils;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.core.DialectConfig;
import com.github.vertical_blank.sqlformatter.core.FormatConfig;
import com.github.vertical_blank.sqlformatter.languages.Dialect;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * @description Sql工具类
 */
public class SqlUtils {

    /**
     * Added as reserved words so the formatter keeps "CHARACTER SET" as one keyword. It is also
     * taken out of the top-level words.
     */
    public static final List<String> EXTEND_RESERVED_WORDS = Arrays.asList("CHARACTER SET");


    /**
     * Each word starts a new line in formatted output. Removing them from the top-level words in
     * getSqlFormatter leaves them as newline words only.
     */
    public static final List<String> FORMAT_NEW_LINE_RESERVED_WORDS = Arrays.asList("ADD COLUMN", "ADD", "ALTER COLUMN",
            "INSERT INTO", "INSERT", "ALTER TABLE", "MODIFY COLUMN", "CHANGE COLUMN");

    public static final List<String> EXTEND_RESERVED_TOP_WORDS = Arrays.asList();

    /**
     * 解析段落
     * <li>提取出其中的注释段和Sql段
     * <li>注释包含块注释和行注释
     *
     * @param sql
     * @return
     */
    public static List<Paragraph> parseSqlParagraph(String sql, SqlFormatOption option) {
        if (StringUtils.isBlank(sql)) {
            return CollectionUtils.emptyList();
        }
        if (option == null) {
            option = SqlFormatOption.DEFAULT_OPTIONS;
        }
        // String.split reads the separator as a regular expression. Empty lines it yields are
        // skipped below.
        String[] lines = sql.split(option.getLineSeparator());

        List<Paragraph> paragraphs = new ArrayList<>();
        List<String> paragraphLines = new ArrayList<>();
        boolean inBlockComment = false;
        for (String line : lines) {
            if (StringUtils.isBlank(line)) {
                continue;
            }
            if (inBlockComment) {
                paragraphLines.add(line);
                if (line.trim().endsWith("*/")) {
                    paragraphs.add(new Paragraph(Paragraph.ParagraphType.Comment, String.join(option.getLineSeparator(), paragraphLines)));
                    paragraphLines = new ArrayList<>();
                    inBlockComment = false;
                }
            } else if (line.startsWith("/*") && line.indexOf("*/", 2) < 0) {
                paragraphLines.add(line);
                inBlockComment = true;
            } else if (line.startsWith("--") || line.startsWith("/*") && line.trim().endsWith("*/")) {
                // A line comment, or a block comment closed on its own line.
                paragraphLines.add(line);
                // paragraphLines may still hold statement lines not yet ended by ';'. They are
                // joined into this Comment paragraph together with the comment. Comment markers
                // are only seen at column 0, because the line is not trimmed first.
                paragraphs.add(new Paragraph(Paragraph.ParagraphType.Comment, String.join(option.getLineSeparator(), paragraphLines)));
                paragraphLines = new ArrayList<>();
            } else if (line.startsWith("#")) {
                paragraphLines.add(line);
                paragraphs.add(new Paragraph(Paragraph.ParagraphType.Comment, String.join(option.getLineSeparator(), paragraphLines)));
                paragraphLines = new ArrayList<>();
            } else if (line.endsWith(";")) {
                paragraphLines.add(line);
                paragraphs.add(new Paragraph(Paragraph.ParagraphType.Sql, String.join(option.getLineSeparator(), paragraphLines)));
                paragraphLines = new ArrayList<>();
            } else {
                paragraphLines.add(line);
            }
        }
        // Text left open at the end stays one paragraph: Comment for an unclosed block comment,
        // Sql otherwise.
        if (!paragraphLines.isEmpty()) {
            if (inBlockComment) {
                paragraphs.add(new Paragraph(Paragraph.ParagraphType.Comment, String.join(option.getLineSeparator(), paragraphLines)));
            } else {
                paragraphs.add(new Paragraph(Paragraph.ParagraphType.Sql, String.join(option.getLineSeparator(), paragraphLines)));
            }
        }

        return paragraphs;
    }

    /**
     * 格式化Sql段落
     *
     * @param sql
     * @return
     */
    public static String formatSql(String sql, SqlFormatOption option) {
        if (StringUtils.isBlank(sql)) {
            return sql;
        }
        if (option == null) {
            option = SqlFormatOption.DEFAULT_OPTIONS;
        }
        // The platform separator is written into the option object itself, which may be the shared
        // DEFAULT_OPTIONS, so later calls see it too.
        if (StringUtils.isBlank(option.getLineSeparator())) {
            option.setLineSeparator(System.lineSeparator());
        }
        return formatSqlParagraph(sql, option) + option.getLineSeparator();
    }


    private static String formatSqlParagraph(String sql, SqlFormatOption option) {
        FormatConfig.FormatConfigBuilder builder = FormatConfig.builder()
                .indent(computeIndent(option))
                .uppercase(option.isUpperCase());
        // Left unset when null, so the library's own default applies.
        if (Objects.nonNull(option.getLinesBetweenQueries())) {
            builder.linesBetweenQueries(option.getLinesBetweenQueries());
        }
        if (Objects.nonNull(option.getMaxColumnLength())) {
            builder.maxColumnLength(option.getMaxColumnLength());
        }
            return getSqlFormatter(option).format(sql, builder.build());
    }

    private static String computeIndent(SqlFormatOption sqlFormatOption) {
        // One byte per space, so a tabIndent of 4 gives four spaces and 0 gives an empty indent. A
        // negative value throws NegativeArraySizeException.
        byte[] indentContent = new byte[sqlFormatOption.getTabIndent()];

        Arrays.fill(indentContent, " ".getBytes(StandardCharsets.UTF_8)[0]);

        return new String(indentContent);
    }

    private static SqlFormatter.Formatter getSqlFormatter(SqlFormatOption sqlFormatOption) {
        // Falls back to StandardSql when no dialect matches the name.
        Dialect dialect = Dialect.nameOf(sqlFormatOption.getDialect()).orElse(Dialect.StandardSql);

        return SqlFormatter.of(dialect).extend(dialectConfig -> {
            DialectConfig.DialectConfigBuilder builder = dialectConfig.plusReservedWords(EXTEND_RESERVED_WORDS).plusReservedNewlineWords(FORMAT_NEW_LINE_RESERVED_WORDS).toBuilder();
            // The removals act on a copy, so the dialect's own list stays as it was.
            List<String> reservedTopLevelWords = new LinkedList<>(dialectConfig.reservedTopLevelWords);
            reservedTopLevelWords.removeAll(EXTEND_RESERVED_WORDS);
            reservedTopLevelWords.removeAll(FORMAT_NEW_LINE_RESERVED_WORDS);
            builder.reservedTopLevelWords(reservedTopLevelWords);
            return builder.build();
        });

    }

    public static String removeComments(String content) {
        // [\S \n] takes only non-space characters, spaces and newlines, so a block comment holding
        // a tab or "\r" is not removed.
        String newContent = content.replaceAll("/\\*[\\S \n]*?\\*/", "");
        // A line comment is removed together with its newline, so the next line joins the previous
        // one. A comment on the last line with no newline after it stays.
        newContent = newContent.replaceAll("--[\\S ]*\n", "");
        return newContent;
    }
}
