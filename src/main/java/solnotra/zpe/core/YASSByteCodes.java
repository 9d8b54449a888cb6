/*
 * Gives every lexer token and tree node kind a byte code, grouped in ranges: 1 to 3, keywords 10
 * to 21, operators and punctuation 30 to 57, and 60 to 72. The codes between these groups are
 * unused. A static table built once pairs each constant with its name. getTable exposes that table
 * read-only, and symbolToString looks up the name of a single code.
 */
package solnotra.zpe.core;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The byte codes of YASS: one table for the tokens of the lexer and the nodes of the tree. The
 * codes 119 to 123 are the types string, number, boolean, list and map; the literals use them too.
 */
public class YASSByteCodes {

    public static final byte IDENTIFIER = 1;
    public static final byte VARIABLE = 2;
    public static final byte DOC_COMMENT = 3;

    public static final byte IMPORT = 10;
    public static final byte FUNCTION = 11;
    public static final byte PRIVATE = 12;
    public static final byte END = 13;
    public static final byte IF = 14;
    public static final byte ELSE = 15;
    public static final byte WHILE = 16;
    public static final byte FOR = 17;
    public static final byte EACH = 18;
    public static final byte AS = 19;
    public static final byte RETURN = 20;
    public static final byte NEW = 21;

    public static final byte ASSIGN = 30;
    public static final byte PLUS_ASSIGN = 31;
    public static final byte MINUS_ASSIGN = 32;
    public static final byte INCREMENT = 33;
    public static final byte DECREMENT = 34;
    public static final byte PLUS = 35;
    public static final byte MINUS = 36;
    public static final byte MULTIPLY = 37;
    public static final byte DIVIDE = 38;
    public static final byte MODULO = 39;
    public static final byte EQUAL = 40;
    public static final byte NOT_EQUAL = 41;
    public static final byte LESS = 42;
    public static final byte LESS_EQUAL = 43;
    public static final byte GREATER = 44;
    public static final byte GREATER_EQUAL = 45;
    public static final byte AND = 46;
    public static final byte OR = 47;
    public static final byte NOT = 48;
    public static final byte ARROW = 49;
    public static final byte DOUBLE_COLON = 50;
    public static final byte MAP_ARROW = 51;
    public static final byte COMMA = 52;
    public static final byte LEFT_PARENTHESIS = 53;
    public static final byte RIGHT_PARENTHESIS = 54;
    public static final byte LEFT_BRACKET = 55;
    public static final byte RIGHT_BRACKET = 56;
    public static final byte SEMICOLON = 57;

    public static final byte NEGATE = 60;
    public static final byte CALL = 61;
    public static final byte MODULE_CALL = 62;
    public static final byte MODULE_CONSTANT = 63;
    public static final byte INDEX = 64;
    public static final byte MEMBER = 65;
    public static final byte METHOD_CALL = 66;
    public static final byte FOR_HEADER = 67;
    public static final byte PROGRAM = 70;
    public static final byte TEXT = 71;
    public static final byte CODE = 72;

    public static final byte STRING = 119;
    public static final byte NUMBER = 120;
    public static final byte BOOLEAN = 121;
    public static final byte LIST = 122;
    public static final byte MAP = 123;

    /**
     * A TreeMap keyed by int iterates in ascending code order, which gives getTable its ordering.
     */
    private static final Map<Integer, String> NAMES = new TreeMap<>();

    static {
        // Each row pairs a constant with its name. A new constant needs its own row here, or
        // symbolToString reports it as UNKNOWN.
        Object[][] table = {
                {IDENTIFIER, "IDENTIFIER"}, {VARIABLE, "VARIABLE"}, {DOC_COMMENT, "DOC_COMMENT"},
                {IMPORT, "IMPORT"}, {FUNCTION, "FUNCTION"}, {PRIVATE, "PRIVATE"}, {END, "END"}, {IF, "IF"},
                {ELSE, "ELSE"}, {WHILE, "WHILE"}, {FOR, "FOR"}, {EACH, "EACH"}, {AS, "AS"}, {RETURN, "RETURN"},
                {NEW, "NEW"}, {ASSIGN, "ASSIGN"}, {PLUS_ASSIGN, "PLUS_ASSIGN"}, {MINUS_ASSIGN, "MINUS_ASSIGN"},
                {INCREMENT, "INCREMENT"}, {DECREMENT, "DECREMENT"}, {PLUS, "PLUS"}, {MINUS, "MINUS"},
                {MULTIPLY, "MULTIPLY"}, {DIVIDE, "DIVIDE"}, {MODULO, "MODULO"}, {EQUAL, "EQUAL"},
                {NOT_EQUAL, "NOT_EQUAL"}, {LESS, "LESS"}, {LESS_EQUAL, "LESS_EQUAL"}, {GREATER, "GREATER"},
                {GREATER_EQUAL, "GREATER_EQUAL"}, {AND, "AND"}, {OR, "OR"}, {NOT, "NOT"}, {ARROW, "ARROW"},
                {DOUBLE_COLON, "DOUBLE_COLON"}, {MAP_ARROW, "MAP_ARROW"}, {COMMA, "COMMA"},
                {LEFT_PARENTHESIS, "LEFT_PARENTHESIS"}, {RIGHT_PARENTHESIS, "RIGHT_PARENTHESIS"},
                {LEFT_BRACKET, "LEFT_BRACKET"}, {RIGHT_BRACKET, "RIGHT_BRACKET"}, {SEMICOLON, "SEMICOLON"},
                {NEGATE, "NEGATE"}, {CALL, "CALL"}, {MODULE_CALL, "MODULE_CALL"},
                {MODULE_CONSTANT, "MODULE_CONSTANT"}, {INDEX, "INDEX"}, {MEMBER, "MEMBER"},
                {METHOD_CALL, "METHOD_CALL"}, {FOR_HEADER, "FOR_HEADER"}, {PROGRAM, "PROGRAM"}, {TEXT, "TEXT"},
                {CODE, "CODE"}, {STRING, "STRING"}, {NUMBER, "NUMBER"}, {BOOLEAN, "BOOLEAN"}, {LIST, "LIST"},
                {MAP, "MAP"},
        };
        // Each code is autoboxed as a Byte, so a direct (int) cast would throw ClassCastException.
        // Unboxing to byte first and then widening gives the int key.
        for (Object[] row : table) {
            NAMES.put((int) (byte) row[0], (String) row[1]);
        }
    }

    /**
     * @return every code with its name, in the order of the codes
     */
    public static Map<Integer, String> getTable() {
        // A read-only view over NAMES, which does not change after the static block, so callers
        // cannot alter the table.
        return Collections.unmodifiableMap(NAMES);
    }

    public String symbolToString(byte code) {
        // The code is widened to int to match the keys. A code with no row, such as 4, gives
        // UNKNOWN.
        return NAMES.getOrDefault((int) code, "UNKNOWN");
    }
}
