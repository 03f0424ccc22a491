/*
 * Turns one shell-style statement into a flat list of nodes. parse walks the chain of dotted
 * members and bracketed string names. The private Scanner does the character work: it holds the
 * text and a position that every helper advances. member reads a name and, if a '(' follows, reads
 * its arguments through argument. argument tracks nested brackets with a stack of expected closers
 * and skips strings, comments and regex literals, so their commas and parentheses do not end an
 * argument.
 */
package com.mellanix.baize.plugins.mongo.syntax;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Parses one mongo shell statement, e.g. db.users.find({a: 1}).limit(2); or db["a.b"].find(),
 * into its chain of nodes. The cursor lives in a per-call scanner, so one instance may parse on
 * several threads. A string argument is given without its quotes, any other argument as its raw
 * source text.
 */
public class MongoSyntaxParser {

    /**
     * VARIABLE marks a name with no argument list, including a bracketed name; FUNCTION marks a
     * name followed by parentheses, even empty ones.
     */
    public enum Type {
        VARIABLE, FUNCTION
    }

    @Data
    @AllArgsConstructor
    public static class Node {
        private String name;
        private Type type;
        /**
         * Empty, never null, for a VARIABLE; for a FUNCTION, one entry per top-level
         * comma-separated argument, in source order.
         */
        private List<NodeParam> parameters;
    }

    @Data
    @AllArgsConstructor
    public static class NodeParam {
        /**
         * The unescaped content for a lone string argument, otherwise the trimmed source text,
         * e.g. {a: 1} for find({a: 1}).
         */
        private String value;
    }

    /**
     * Blank or comment-only content gives an empty list; a syntax error throws
     * MongoSyntaxException with its offset.
     */
    public List<Node> parse(String content) {
        // Null content is read as empty text, so it gives an empty list just like blank text.
        Scanner sc = new Scanner(content == null ? "" : content);
        List<Node> nodes = new ArrayList<>();
        sc.skipSpace();
        if (sc.atEnd()) {
            return nodes;
        }
        // The first member is required; text that starts with [ fails here with 'expected a name',
        // because brackets are only accepted after a member.
        nodes.add(sc.member());
        while (true) {
            sc.skipSpace();
            if (sc.accept('.')) {
                sc.skipSpace();
                nodes.add(sc.member());
            } else if (sc.accept('[')) {
                sc.skipSpace();
                // Only quoted names are allowed in brackets, so db[x] fails, while db['a.b']
                // becomes one VARIABLE node named a.b with the dot kept inside it.
                if (!sc.atQuote()) {
                    throw sc.error("expected a string");
                }
                String name = sc.string();
                sc.skipSpace();
                sc.expect(']');
                nodes.add(new Node(name, Type.VARIABLE, new ArrayList<>()));
            } else {
                break;
            }
        }
        // One optional semicolon ends the chain; anything after it other than whitespace or
        // comments, such as a second statement, is an error.
        sc.accept(';');
        sc.skipSpace();
        if (!sc.atEnd()) {
            throw sc.error("unexpected '" + sc.peek() + "'");
        }
        return nodes;
    }

    private static final class Scanner {
        private final String s;
        /**
         * Index of the next unread character; it moves forward except where member and argument
         * rewind after looking ahead.
         */
        private int pos;

        Scanner(String s) {
            this.s = s;
        }

        boolean atEnd() {
            return pos >= s.length();
        }

        char peek() {
            // Callers check atEnd first, since charAt past the end throws
            // StringIndexOutOfBoundsException.
            return s.charAt(pos);
        }

        boolean atQuote() {
            return !atEnd() && (peek() == '"' || peek() == '\'');
        }

        boolean accept(char c) {
            if (!atEnd() && peek() == c) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!accept(c)) {
                throw error("expected '" + c + "'");
            }
        }

        MongoSyntaxException error(String message) {
            // The offset is the position at the moment the error is built, e.g. 'Syntax error at:
            // 7, expected ')''.
            return new MongoSyntaxException(String.format("Syntax error at: %s, %s", pos, message));
        }

        /**
         * Skips whitespace, line comments and block comments.
         */
        void skipSpace() {
            while (!atEnd()) {
                if (Character.isWhitespace(peek())) {
                    pos++;
                } else if (s.startsWith("//", pos)) {
                    int end = s.indexOf('\n', pos);
                    // A line comment with no newline after it runs to the end of the text.
                    pos = end < 0 ? s.length() : end + 1;
                } else if (s.startsWith("/*", pos)) {
                    int end = s.indexOf("*/", pos + 2);
                    if (end < 0) {
                        throw error("unclosed comment");
                    }
                    pos = end + 2;
                } else {
                    return;
                }
            }
        }

        /**
         * A name, followed by an argument list for a call.
         */
        Node member() {
            int start = pos;
            // Names follow Java identifier rules, so $ and _ are allowed, but a leading digit
            // gives 'expected a name'.
            if (!atEnd() && Character.isJavaIdentifierStart(peek())) {
                pos++;
                while (!atEnd() && Character.isJavaIdentifierPart(peek())) {
                    pos++;
                }
            }
            if (start == pos) {
                throw error("expected a name");
            }
            String name = s.substring(start, pos);
            int afterName = pos;
            skipSpace();
            if (!accept('(')) {
                // Rewinding to just after the name leaves the skipped space for the caller, so
                // db.users is a VARIABLE and parse resumes from the same point.
                pos = afterName;
                return new Node(name, Type.VARIABLE, new ArrayList<>());
            }
            List<NodeParam> params = new ArrayList<>();
            skipSpace();
            // find() gives a FUNCTION with no parameters; find(,) is rejected because argument
            // finds no text before the comma.
            if (accept(')')) {
                return new Node(name, Type.FUNCTION, params);
            }
            while (true) {
                skipSpace();
                params.add(new NodeParam(argument()));
                skipSpace();
                if (accept(')')) {
                    return new Node(name, Type.FUNCTION, params);
                }
                // Any character other than ',' or ')' after an argument fails here; a trailing
                // comma, as in f(1,), fails on the next argument with 'expected an argument'.
                expect(',');
            }
        }

        /**
         * A lone string literal gives its content; anything else its raw text up to the next
         * top-level ',' or ')'.
         */
        String argument() {
            int start = pos;
            if (atQuote()) {
                String value = string();
                int afterString = pos;
                skipSpace();
                // A string counts as the whole argument only when the next non-space character
                // ends it; for 'a' + 'b' the scanner rewinds and keeps the raw text, quotes
                // included.
                if (!atEnd() && (peek() == ',' || peek() == ')')) {
                    pos = afterString;
                    return value;
                }
                pos = start;
            }
            StringBuilder closers = new StringBuilder();
            while (true) {
                if (atEnd()) {
                    // The message names the closer most recently opened, e.g. f({a: [1 gives
                    // expected ']'.
                    throw error("expected " + (closers.length() > 0 ? "'" + closers.charAt(closers.length() - 1) + "'" : "')'"));
                }
                char c = peek();
                // ',' and ')' end the argument only at depth zero, so f({a: 1, b: 2}) has one
                // parameter.
                if (closers.length() == 0 && (c == ',' || c == ')')) {
                    break;
                }
                if (c == '"' || c == '\'') {
                    string();
                } else if (c == '/' && (s.startsWith("//", pos) || s.startsWith("/*", pos))) {
                    // Comments are skipped so their brackets are not counted, but their text stays
                    // inside the raw argument.
                    skipSpace();
                } else if (c == '/') {
                    // Any other '/' starts a regex literal, which is read to its closing slash so
                    // that brackets and commas inside it are ignored.
                    regex();
                } else if (c == '{' || c == '[' || c == '(') {
                    closers.append(c == '{' ? '}' : c == '[' ? ']' : ')');
                    pos++;
                } else if (c == '}' || c == ']' || c == ')') {
                    // A closer must match the most recent opener, so f({a: 1]) fails with
                    // unexpected ']'.
                    if (closers.length() == 0 || closers.charAt(closers.length() - 1) != c) {
                        throw error("unexpected '" + c + "'");
                    }
                    closers.setLength(closers.length() - 1);
                    pos++;
                } else {
                    pos++;
                }
            }
            String value = s.substring(start, pos).trim();
            if (value.isEmpty()) {
                throw error("expected an argument");
            }
            return value;
        }

        /**
         * Reads a quoted string and returns its unescaped content.
         */
        String string() {
            // The opening quote decides the closer, so a double quote inside single quotes is
            // plain content.
            char quote = s.charAt(pos++);
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (atEnd()) {
                    throw error("unclosed string");
                }
                char c = s.charAt(pos++);
                if (c == quote) {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (atEnd()) {
                    throw error("unclosed string");
                }
                char e = s.charAt(pos++);
                // Unlisted escapes keep the escaped character, so \' gives ' and \\ gives one
                // backslash.
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        if (pos + 4 > s.length()) {
                            throw error("bad unicode escape");
                        }
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad unicode escape");
                        }
                        pos += 4;
                    }
                    default -> sb.append(e);
                }
            }
        }

        /**
         * Skips a /pattern/flags literal.
         */
        void regex() {
            pos++;
            boolean inClass = false;
            while (true) {
                // A regex literal may not cross a newline.
                if (atEnd() || peek() == '\n') {
                    throw error("unclosed regular expression");
                }
                char c = s.charAt(pos++);
                if (c == '\\') {
                    // An escaped character is skipped whole, so \/ does not close the literal; a
                    // slash inside [...] does not close it either.
                    pos++;
                } else if (c == '[') {
                    inClass = true;
                } else if (c == ']') {
                    inClass = false;
                } else if (c == '/' && !inClass) {
                    break;
                }
            }
            // Trailing letters are the flags, e.g. the i in /abc/i.
            while (!atEnd() && Character.isLetter(peek())) {
                pos++;
            }
        }
    }
}
