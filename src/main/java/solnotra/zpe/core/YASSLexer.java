/*
 * Scans YASS code once, left to right, turning it into tokens that carry a byte code, their source
 * text and their start and end offsets. The scan keeps a running line count and advances it on
 * newlines, including those inside block comments and strings. Unclosed comments or strings, a
 * lone '$' and any character that starts no token stop the scan with a CompileException on the
 * line concerned. cleanUp lexes the code again and rebuilds it from the token texts, using the
 * offsets and lines to decide where a space or a line break goes.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Splits YASS code into tokens. Comments are dropped; a documentation comment is kept as a token
 * when asked for, so that the parser can give it to the function that follows.
 */
public class YASSLexer {

    /**
     * A token: its byte code, its text in the code, the value of a string literal, its line and
     * where it stands in the code.
     */
    public static class Token {
        public final byte type;
        public final String text;
        /**
         * For a string this is the text with its escapes resolved, for a documentation comment the
         * body after its leading '*'; for all other tokens it equals text.
         */
        public final String value;
        /**
         * The line the token starts on, so a string or comment running over several lines reports
         * its first line.
         */
        public final int line;
        /**
         * start is the offset of the first character and end the offset just past the last, so end
         * - start is the length of text.
         */
        public final int start;
        public final int end;

        Token(byte type, String text, String value, int line, int start, int end) {
            this.type = type;
            this.text = text;
            this.value = value;
            this.line = line;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Lookups are exact, so "End" is an IDENTIFIER; true and false share BOOLEAN and the parser
     * tells them apart by text.
     */
    static final Map<String, Byte> KEYWORDS = Map.ofEntries(
            Map.entry("import", YASSByteCodes.IMPORT), Map.entry("function", YASSByteCodes.FUNCTION),
            Map.entry("private", YASSByteCodes.PRIVATE), Map.entry("end", YASSByteCodes.END),
            Map.entry("if", YASSByteCodes.IF), Map.entry("else", YASSByteCodes.ELSE),
            Map.entry("while", YASSByteCodes.WHILE), Map.entry("for", YASSByteCodes.FOR),
            Map.entry("each", YASSByteCodes.EACH), Map.entry("as", YASSByteCodes.AS),
            Map.entry("return", YASSByteCodes.RETURN), Map.entry("new", YASSByteCodes.NEW),
            Map.entry("true", YASSByteCodes.BOOLEAN), Map.entry("false", YASSByteCodes.BOOLEAN));

    /* Two-character operators come before the one-character ones that start them. */
    private static final String[] OPERATORS = {"=>", "==", "!=", "<=", ">=", "&&", "||", "+=", "-=", "++", "--",
            "->", "::", "=", "+", "-", "*", "/", "%", "<", ">", "!", ",", "(", ")", "[", "]", ";"};
    /**
     * Matched to OPERATORS by index: lex finds an operator's index k and reads its code from here,
     * so both arrays must keep the same length and order.
     */
    private static final byte[] OPERATOR_CODES = {YASSByteCodes.MAP_ARROW, YASSByteCodes.EQUAL,
            YASSByteCodes.NOT_EQUAL, YASSByteCodes.LESS_EQUAL, YASSByteCodes.GREATER_EQUAL, YASSByteCodes.AND,
            YASSByteCodes.OR, YASSByteCodes.PLUS_ASSIGN, YASSByteCodes.MINUS_ASSIGN, YASSByteCodes.INCREMENT,
            YASSByteCodes.DECREMENT, YASSByteCodes.ARROW, YASSByteCodes.DOUBLE_COLON, YASSByteCodes.ASSIGN,
            YASSByteCodes.PLUS, YASSByteCodes.MINUS, YASSByteCodes.MULTIPLY, YASSByteCodes.DIVIDE,
            YASSByteCodes.MODULO, YASSByteCodes.LESS, YASSByteCodes.GREATER, YASSByteCodes.NOT,
            YASSByteCodes.COMMA, YASSByteCodes.LEFT_PARENTHESIS, YASSByteCodes.RIGHT_PARENTHESIS,
            YASSByteCodes.LEFT_BRACKET, YASSByteCodes.RIGHT_BRACKET, YASSByteCodes.SEMICOLON};

    /**
     * @param code the YASS code
     * @param keepDocumentation true to keep documentation comments as tokens
     * @return the tokens in order
     */
    public static List<Token> lex(String code, boolean keepDocumentation) throws CompileException {
        List<Token> tokens = new ArrayList<>();
        int line = 1;
        int i = 0;
        int n = code.length();
        while (i < n) {
            char c = code.charAt(i);
            int start = i;
            int startLine = line;
            // Checked before the general white space case so that each newline is counted.
            if (c == '\n') {
                line++;
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (code.startsWith("//", i)) {
                // Stops on the newline without consuming it, so the next pass still counts that
                // line.
                while (i < n && code.charAt(i) != '\n') {
                    i++;
                }
            } else if (code.startsWith("/*", i)) {
                int close = code.indexOf("*/", i + 2);
                if (close < 0) {
                    throw new CompileException(startLine, "The comment is not closed.");
                }
                String body = code.substring(i + 2, close);
                line += body.chars().filter(ch -> ch == '\n').count();
                i = close + 2;
                if (keepDocumentation && body.startsWith("*") && body.length() > 1) {
                    tokens.add(new Token(YASSByteCodes.DOC_COMMENT, code.substring(start, i), body.substring(1), startLine, start, i));
                }
            } else if (c == '$' || Character.isLetter(c) || c == '_') {
                i++;
                while (i < n && (Character.isLetterOrDigit(code.charAt(i)) || code.charAt(i) == '_')) {
                    i++;
                }
                String word = code.substring(start, i);
                if (c == '$') {
                    // A '$' followed by no letter, digit or '_' has no name; a named variable
                    // keeps its '$' in text and value.
                    if (word.length() == 1) {
                        throw new CompileException(line, "A variable name must follow '$'.");
                    }
                    tokens.add(new Token(YASSByteCodes.VARIABLE, word, word, line, start, i));
                } else {
                    tokens.add(new Token(KEYWORDS.getOrDefault(word, YASSByteCodes.IDENTIFIER), word, word, line, start, i));
                }
            } else if (Character.isDigit(c)) {
                while (i < n && Character.isDigit(code.charAt(i))) {
                    i++;
                }
                // The dot is taken only when a digit follows: "3.5" is one NUMBER, while "3."
                // gives "3" and then fails on '.', which no operator matches.
                if (i + 1 < n && code.charAt(i) == '.' && Character.isDigit(code.charAt(i + 1))) {
                    i++;
                    while (i < n && Character.isDigit(code.charAt(i))) {
                        i++;
                    }
                }
                String number = code.substring(start, i);
                tokens.add(new Token(YASSByteCodes.NUMBER, number, number, line, start, i));
            } else if (c == '"' || c == '\'') {
                StringBuilder value = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new CompileException(startLine, "The string is not closed.");
                    }
                    char s = code.charAt(i++);
                    // Only the quote the string opened with closes it, so "it's" holds a single
                    // quote.
                    if (s == c) {
                        break;
                    }
                    if (s == '\n') {
                        line++;
                    }
                    // A backslash keeps the next character as is unless it is 'n' or 't', so \"
                    // gives " and \\ gives \; a backslash at the very end is kept and the string
                    // then fails as unclosed.
                    if (s == '\\' && i < n) {
                        char e = code.charAt(i++);
                        s = e == 'n' ? '\n' : e == 't' ? '\t' : e;
                    }
                    value.append(s);
                }
                tokens.add(new Token(YASSByteCodes.STRING, code.substring(start, i), value.toString(), startLine, start, i));
            } else {
                int k = 0;
                // The first operator that matches wins, so "<=" gives LESS_EQUAL rather than LESS
                // then ASSIGN.
                while (k < OPERATORS.length && !code.startsWith(OPERATORS[k], i)) {
                    k++;
                }
                if (k == OPERATORS.length) {
                    throw new CompileException(line, "Unexpected character '" + c + "'.");
                }
                i += OPERATORS[k].length();
                tokens.add(new Token(OPERATOR_CODES[k], OPERATORS[k], OPERATORS[k], line, start, i));
            }
        }
        return tokens;
    }

    /**
     * @return the code without comments and extra white space: tokens that stood apart are kept
     * apart by one space, and each line with code is kept as one line
     */
    public static String cleanUp(String code) throws CompileException {
        StringBuilder out = new StringBuilder();
        Token previous = null;
        // Documentation comments are not kept here, so every comment is dropped from the output.
        for (Token t : lex(code, false)) {
            if (previous != null) {
                if (t.line != previous.line && t.line > previous.line + countLines(previous.text)) {
                    out.append(System.lineSeparator());
                } else if (t.start > previous.end) {
                    out.append(' ');
                }
            }
            out.append(t.text);
            previous = t;
        }
        return out.toString();
    }

    private static int countLines(String text) {
        // Counts only raw newline characters; an escaped \n in a string's text is two characters,
        // not a line.
        return (int) text.chars().filter(ch -> ch == '\n').count();
    }
}
