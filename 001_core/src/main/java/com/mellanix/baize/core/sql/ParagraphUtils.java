package com.mellanix.baize.core.sql;

import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description 段落分析
 */
public class ParagraphUtils {

    /**
     * Non-greedy and DOTALL, so a block comment may span lines and ends at the first closing
     * marker after its opening. Quoted strings and line comments are matched too, so a marker
     * inside them is passed over; only group 1 is a block comment.
     */
    public static final Pattern COMMENT_BLOCK = Pattern.compile("'[^']*'|\"[^\"]*\"|(?:#|//|--)[^\n]*|(/\\*.*?\\*/)", Pattern.DOTALL);
    /**
     * MULTILINE with a plain dot, so a line comment runs to the end of its line and never includes
     * the newline. Quoted strings are matched too, so a marker inside them is passed over; only
     * group 1 is a line comment.
     */
    public static final Pattern LINE_COMMENT = Pattern.compile("'[^']*'|\"[^\"]*\"|(#.*|//.*|--.*)", Pattern.MULTILINE);

    /**
     * 根据注释拆分文本
     * <li>包括块注释</li>
     * <li>包括行注释</li>
     *
     * @param content
     * @return
     */
    public static List<Paragraph> parseContent(String content) {
        List<Paragraph> paragraphs = new ArrayList<>();

        // Block comments are cut out first, so "--", "#" or "//" inside a block comment stays part
        // of that comment.
        List<Paragraph> tmpParagraphs = parseContentByPattern(COMMENT_BLOCK, content);

        for (Paragraph paragraph : tmpParagraphs) {
            if (paragraph.getType() == Paragraph.ParagraphType.Comment) {
                paragraphs.add(paragraph);
                continue;
            }
            // Only the non-comment pieces are scanned again for line comments; comment order in
            // the result follows the input.
            paragraphs.addAll(parseContentByPattern(LINE_COMMENT, paragraph.getContent()));
        }
        return paragraphs;
    }

    /**
     * 拆分注释和SQL
     *
     * @param content
     * @param split   分割符（一般是分号）
     * @return
     */
    public static List<Paragraph> parseAndSplitContent(String content, char split) {
        List<Paragraph> paragraphs = new ArrayList<>();

        List<Paragraph> unSplitParagraphs = parseContent(content);

        if (CollectionUtils.isNotEmpty(unSplitParagraphs)) {
            for (Paragraph unSplitParagraph : unSplitParagraphs) {
                if (unSplitParagraph.getType() == Paragraph.ParagraphType.Comment) {
                    paragraphs.add(unSplitParagraph);
                    continue;
                }
                // Only SQL text is split; each piece keeps its separator at the end.
                List<String> splitContents = ParagraphUtils.splitContent(unSplitParagraph.getContent(), split);
                for (String splitContent : splitContents) {
                    // Pieces holding only whitespace and their separator, such as the text after a
                    // final separator or a separator after a comment, are dropped.
                    if (StringUtils.hasText(StringUtils.trimString(splitContent, String.valueOf(split)))) {
                        paragraphs.add(new Paragraph(Paragraph.ParagraphType.Sql, splitContent));
                    }
                }
            }
        }
        return paragraphs;
    }

    /**
     * 格式化注释
     *
     * @param paragraph
     * @return
     */
    public static String formatCommentParagraph(Paragraph paragraph, FormatOption option) {
        StringBuilder comment = new StringBuilder();

        String text = paragraph.getContent();
        // Blank comments give an empty string without the trailing separator.
        if (StringUtils.isBlank(text)) {
            return "";
        }

        text = StringUtils.trimString(text, option.getLineSeparator());

        // Checks the untrimmed content, so a block comment with leading whitespace takes the
        // plain-text branch.
        if (paragraph.getContent().startsWith("/*")) {
            String[] lines = text.split(option.getLineSeparator());
            for (String line : lines) {
                String trimLine = line.trim();
                if (comment.length() > 0) {
                    comment.append(option.getLineSeparator());
                }
                if (line.startsWith("/*")) {
                    comment.append(trimLine);
                } else if (trimLine.endsWith("*/")) {
                    comment.append(trimLine);
                } else {
                    comment.append(getTabIndent(option.getTabIndent())).append(trimLine);
                }
            }
        } else {
            comment.append(text);
        }

        // Non-blank output always ends with one line separator.
        comment.append(option.getLineSeparator());

        return comment.toString();
    }

    private static String getTabIndent(int indent) {
        return "    ";
    }

    /**
     * 根据注释拆分
     *
     * @param pattern
     * @param content
     * @return
     */
    private static List<Paragraph> parseContentByPattern(Pattern pattern, String content) {
        List<Paragraph> paragraphs = new ArrayList<>();

        Matcher matcher = pattern.matcher(content);
        int startIndex = 0;

        while (matcher.find()) {
            // A quoted string (or, for block comments, a line comment) is no match of its own.
            if (matcher.group(1) == null) {
                continue;
            }
            MatchResult matchResult = matcher.toMatchResult();
            // Text before a match becomes a Sql paragraph unless it is empty once spaces are
            // removed.
            if (matchResult.start() > startIndex) {
                String precedingText = content.substring(startIndex, matchResult.start());
                if (StringUtils.isNotBlank(precedingText.replaceAll(" ", ""))) {
                    paragraphs.add(new Paragraph(Paragraph.ParagraphType.Sql, content.substring(startIndex, matchResult.start())));
                }
            }

            // A newline right after a comment goes into the comment, so the next Sql piece does
            // not start with it. For example, "-- x\ncode" gives Comment "-- x\n" and then Sql
            // "code".
            if (content.length() > matchResult.end() && content.charAt(matchResult.end()) == '\n') {
                paragraphs.add(new Paragraph(Paragraph.ParagraphType.Comment, content.substring(matchResult.start(), matchResult.end() + 1)));
                startIndex = matcher.end() + 1;
            } else {
                paragraphs.add(new Paragraph(Paragraph.ParagraphType.Comment, matchResult.group()));
                startIndex = matcher.end();
            }

        }

        // The tail after the last comment is kept as Sql without a blank check. Empty content
        // gives an empty list.
        if (startIndex < content.length()) {
            paragraphs.add(new Paragraph(Paragraph.ParagraphType.Sql, content.substring(startIndex, content.length())));
        }

        return paragraphs;
    }

    /**
     * 按分隔符拆分
     *
     * @param content
     * @param split
     * @return
     */
    public static List<String> splitContent(String content, char split) {
        List<Integer> splitIndexes = new ArrayList<>(1);
        boolean inQuotes = false;
        char closeChar = 0;
        // A separator inside a quoted run is not a split point. Only the same quote character that
        // opened the run closes it.
        for (int i = 0; i < content.length(); i++) {
            if (inQuotes) {
                // 处理 ';' 在双引号或者单引号里面的问题
                if (content.charAt(i) == closeChar) {
                    inQuotes = false;
                    closeChar = 0;
                }
            } else {
                if (content.charAt(i) == split) {
                    splitIndexes.add(i);
                }
                if (content.charAt(i) == '"' || content.charAt(i) == '\'') {
                    inQuotes = true;
                    closeChar = content.charAt(i);
                }
            }
        }
        // With no separator, the whole content, including an empty string, comes back as a single
        // element.
        if (CollectionUtils.isEmpty(splitIndexes)) {
            return CollectionUtils.singletonList(content);
        }
        List<String> segments = new ArrayList<>();
        int start = 0;

        for (Integer splitIndex : splitIndexes) {
            // Each segment keeps its separator. For example, "a;b" gives ["a;", "b"].
            segments.add(content.substring(start, splitIndex + 1));
            start = splitIndex + 1;
        }

        // The tail is added only when it is non-empty, so "a;" gives just ["a;"].
        if (start < content.length()) {
            segments.add(content.substring(start));
        }
        return segments;
    }


    public static void main(String[] args) {
        String content = "code;\n" +
                "/**\n" +
                "dfsdf\n" +
                "*/\n" +
                "code\n" +
                "-- comment0\n" +
                "code2\n" +
                "#ddff\n" +
                "code\n" +
                "/**\n" +
                "dfsdf\n" +
                "*/\n" +
                "#comment1\n" +
                "code\n" +
                "// comment2\n" +
                "/**\n" +
                "dfsdf\n" +
                "*/;;\n";

        parseContent(content);

        System.out.println(splitContent(content, ';'));
    }

    public static String formatInLineContent(String formattedSql, FormatOption formatOption) {
        // The line separator is used as a regex. Runs of spaces collapse to one, and a single
        // separator is appended. For example, "a\n  b" gives "a b\n".
        String text = formattedSql.replaceAll(formatOption.getLineSeparator(), " ");
        return text.replaceAll(" +", " ") + formatOption.getLineSeparator();
    }
}
