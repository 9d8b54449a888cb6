package solnotra.zpe.core;

import solnotra.zpe.core.YASSLexer.Token;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.List;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * Parses YASS code into its tree. The root is a PROGRAM node whose {@code left} is the first
 * statement; statements, arguments, parameters and elements follow each other through
 * {@code next}. The nodes use their fields as follows:
 * <ul>
 * <li>FUNCTION: id the name, middle the parameters (VARIABLE nodes), left the body, value the
 * documentation comment or null. A PRIVATE node holds a private function in its left.</li>
 * <li>IF (id "if", or "else if" for a branch): value the condition, left the body, middle the next
 * branch or an ELSE node whose left is the else body.</li>
 * <li>WHILE: value the condition, left the body. FOR: middle a FOR_HEADER (left the first
 * statement, middle the condition, value the step statement), left the body. EACH: value the
 * list or map, middle the loop VARIABLE, left the body.</li>
 * <li>RETURN: left the value or null. IMPORT: id the library name.</li>
 * <li>ASSIGN, PLUS_ASSIGN, MINUS_ASSIGN: left the target, middle the value. INCREMENT, DECREMENT:
 * left the target.</li>
 * <li>Binary operators: left and middle the operands. NOT and NEGATE: left the operand.</li>
 * <li>CALL (id the name), MODULE_CALL (id "Module::name") and NEW (id the structure): left the
 * arguments. MODULE_CONSTANT: id "Module::NAME". INDEX: left the list or map, middle the index.
 * MEMBER: id the name, left the object. METHOD_CALL: id the name, left the object, middle the
 * arguments.</li>
 * <li>LIST: left the elements. MAP: left the entries, MAP_ARROW nodes with left the key and middle
 * the value. STRING, NUMBER, BOOLEAN: id the text, value the value. VARIABLE and IDENTIFIER: id the
 * name.</li>
 * </ul>
 */
public class YASSParser {

    private final List<Token> tokens;
    /**
     * pos only moves forward; the parser never backtracks.
     */
    private int pos = 0;

    private YASSParser(List<Token> tokens) {
        this.tokens = tokens;
    }

    /**
     * @return the tree of the code
     * @throws CompileException for a syntax error, with its line
     */
    public static IAST parse(String code) throws CompileException {
        YASSParser parser = new YASSParser(YASSLexer.lex(code, true));
        IAST root = new IAST(PROGRAM, "", 1);
        root.left = parser.block();
        // Statement lists stop at 'end' and 'else', so a stray one at the top level is reported
        // here.
        if (parser.pos < parser.tokens.size()) {
            Token t = parser.peek();
            throw new CompileException(t.line, "Unexpected '" + t.text + "'.");
        }
        return root;
    }

    private Token peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean at(byte type) {
        return pos < tokens.size() && tokens.get(pos).type == type;
    }

    private boolean accept(byte type) {
        if (at(type)) {
            pos++;
            return true;
        }
        return false;
    }

    private int line() {
        if (tokens.isEmpty()) {
            return 1;
        }
        return tokens.get(Math.min(pos, tokens.size() - 1)).line;
    }

    private Token expect(byte type, String what) throws CompileException {
        if (!at(type)) {
            Token t = peek();
            throw new CompileException(line(), "Expected " + what + (t == null ? " at the end of the code." : " but found '" + t.text + "'."));
        }
        return tokens.get(pos++);
    }

    /* Statements up to an 'end', an 'else' or the end of the code. */
    private IAST block() throws CompileException {
        IAST first = null;
        IAST last = null;
        String documentation = null;
        // The 'end' or 'else' is left unconsumed for the caller to check.
        while (pos < tokens.size() && !at(END) && !at(ELSE)) {
            if (accept(SEMICOLON)) {
                continue;
            }
            // A documentation comment waits for the next statement. If several come in a row, the
            // last one wins.
            if (at(DOC_COMMENT)) {
                documentation = tokens.get(pos++).value;
                continue;
            }
            IAST statement = statement(documentation);
            // The comment is cleared after any statement, so one placed before a non-function
            // statement is dropped. It never reaches a later function.
            documentation = null;
            if (first == null) {
                first = statement;
            } else {
                last.next = statement;
            }
            last = statement;
        }
        return first;
    }

    private void end(String keyword, byte type, int openedOn) throws CompileException {
        if (!at(END)) {
            // A missing 'end' is reported at the line that opened the block, not where parsing
            // stopped.
            throw new CompileException(openedOn, "The '" + keyword + "' is missing its 'end " + keyword + "'.");
        }
        pos++;
        // 'end' must name its own block: "end while" cannot close an 'if', and a bare 'end' fails
        // here.
        expect(type, "'end " + keyword + "'");
    }

    private IAST statement(String documentation) throws CompileException {
        // block() calls this only while tokens remain, so t is never null.
        Token t = peek();
        int line = t.line;
        switch (t.type) {
            case IMPORT: {
                pos++;
                return new IAST(IMPORT, expect(STRING, "a library name").value, line);
            }
            case PRIVATE: {
                pos++;
                IAST node = new IAST(PRIVATE, "private", line);
                // This gives the "Expected 'function'" error when something else follows
                // 'private'. The documentation passes through to the function.
                if (!at(FUNCTION)) {
                    expect(FUNCTION, "'function'");
                }
                node.left = statement(documentation);
                return node;
            }
            case FUNCTION: {
                pos++;
                IAST node = new IAST(FUNCTION, expect(IDENTIFIER, "a function name").text, line);
                node.value = documentation;
                expect(LEFT_PARENTHESIS, "'('");
                IAST last = null;
                // "()" leaves middle null. Commas are needed between parameters, and "($a,)" fails
                // because a parameter is expected after the comma.
                while (!accept(RIGHT_PARENTHESIS)) {
                    if (last != null) {
                        expect(COMMA, "',' or ')'");
                    }
                    IAST parameter = new IAST(VARIABLE, expect(VARIABLE, "a parameter").text, line());
                    if (last == null) {
                        node.middle = parameter;
                    } else {
                        last.next = parameter;
                    }
                    last = parameter;
                }
                node.left = block();
                end("function", FUNCTION, line);
                return node;
            }
            case IF: {
                pos++;
                IAST node = new IAST(IF, "if", line);
                IAST branch = node;
                // Each "else if" hangs from the middle of the previous branch, and the whole chain
                // shares one 'end if'. For example, "if … else if … else … end if" gives IF → IF
                // "else if" → ELSE.
                while (true) {
                    branch.value = expression();
                    branch.left = block();
                    if (!accept(ELSE)) {
                        break;
                    }
                    if (accept(IF)) {
                        branch.middle = new IAST(IF, "else if", line());
                        branch = branch.middle;
                    } else {
                        branch.middle = new IAST(ELSE, "else", line());
                        branch.middle.left = block();
                        break;
                    }
                }
                end("if", IF, line);
                return node;
            }
            case WHILE: {
                pos++;
                IAST node = new IAST(WHILE, "while", line);
                node.value = expression();
                node.left = block();
                end("while", WHILE, line);
                return node;
            }
            case FOR: {
                pos++;
                IAST node;
                if (accept(EACH)) {
                    node = new IAST(EACH, "for each", line);
                    expect(LEFT_PARENTHESIS, "'('");
                    node.value = expression();
                    expect(AS, "'as'");
                    node.middle = new IAST(VARIABLE, expect(VARIABLE, "a variable").text, line());
                } else {
                    node = new IAST(FOR, "for", line);
                    IAST header = new IAST(FOR_HEADER, "", line);
                    expect(LEFT_PARENTHESIS, "'('");
                    // All three header parts are required. The first and last are statements, so
                    // "$i = 0" and "$i++" are allowed there; the middle is an expression.
                    header.left = simpleStatement();
                    expect(SEMICOLON, "';'");
                    header.middle = expression();
                    expect(SEMICOLON, "';'");
                    header.value = simpleStatement();
                    node.middle = header;
                }
                // One ')' closes both the 'for each' and the plain 'for' header.
                expect(RIGHT_PARENTHESIS, "')'");
                node.left = block();
                end("for", FOR, line);
                return node;
            }
            case RETURN: {
                pos++;
                IAST node = new IAST(RETURN, "return", line);
                // The value is optional. It is taken when anything other than 'end', 'else', ';',
                // a statement keyword or the end of the code follows, even on the next line, since
                // line breaks make no tokens.
                if (pos < tokens.size() && !at(END) && !at(ELSE) && !at(SEMICOLON) && !isStatementKeyword(peek().type)) {
                    node.left = expression();
                }
                return node;
            }
            default:
                return simpleStatement();
        }
    }

    private static boolean isStatementKeyword(byte type) {
        // DOC_COMMENT is listed so that a documentation comment after a bare 'return' is not
        // parsed as its value.
        return type == IMPORT || type == FUNCTION || type == PRIVATE || type == IF || type == WHILE
                || type == FOR || type == RETURN || type == DOC_COMMENT;
    }

    /* An assignment, an increment or decrement, or an expression on its own. */
    private IAST simpleStatement() throws CompileException {
        IAST target = expression();
        Token t = peek();
        if (t != null && (t.type == ASSIGN || t.type == PLUS_ASSIGN || t.type == MINUS_ASSIGN
                || t.type == INCREMENT || t.type == DECREMENT)) {
            // Only variables, indexes and members can be assigned, so "f() = 1" fails. Assignment
            // is a statement, never part of an expression.
            if (target.type != VARIABLE && target.type != INDEX && target.type != MEMBER) {
                throw new CompileException(t.line, "Cannot assign to '" + target.id + "'.");
            }
            pos++;
            IAST node = new IAST(t.type, t.text, t.line);
            node.left = target;
            // "++" and "--" take no value, and only follow the target: "++$i" fails in primary().
            if (t.type != INCREMENT && t.type != DECREMENT) {
                node.middle = expression();
            }
            return node;
        }
        return target;
    }

    private IAST expression() throws CompileException {
        return binary(0);
    }

    /**
     * This order sets precedence, lowest first. "1 + 2 * 3" gives PLUS(1, MULTIPLY(2, 3)), and "$a
     * || $b && $c" gives OR($a, AND($b, $c)).
     */
    private static final byte[][] LEVELS = {{OR}, {AND}, {EQUAL, NOT_EQUAL},
            {LESS, LESS_EQUAL, GREATER, GREATER_EQUAL}, {PLUS, MINUS}, {MULTIPLY, DIVIDE, MODULO}};

    /* Binary operators by level, lowest first; each level is left associative. */
    private IAST binary(int level) throws CompileException {
        if (level == LEVELS.length) {
            return unary();
        }
        IAST left = binary(level + 1);
        while (pos < tokens.size()) {
            Token t = peek();
            boolean found = false;
            for (byte op : LEVELS[level]) {
                found |= t.type == op;
            }
            if (!found) {
                break;
            }
            pos++;
            IAST node = new IAST(t.type, t.text, t.line);
            node.left = left;
            // The next level parses the right side, so operators chain to the left: "8 - 3 - 2"
            // gives MINUS(MINUS(8, 3), 2), which is 3.
            node.middle = binary(level + 1);
            left = node;
        }
        return left;
    }

    private IAST unary() throws CompileException {
        Token t = peek();
        if (t != null && (t.type == NOT || t.type == MINUS)) {
            pos++;
            // Unary binds tighter than any binary operator and looser than postfix. "-2 * 3" gives
            // MULTIPLY(NEGATE(2), 3), and "-$a[0]" gives NEGATE(INDEX).
            IAST node = new IAST(t.type == NOT ? NOT : NEGATE, t.text, t.line);
            node.left = unary();
            return node;
        }
        return postfix(primary());
    }

    private IAST postfix(IAST target) throws CompileException {
        while (true) {
            // The line is read before the '[' or '->' is consumed, so the node takes that token's
            // line.
            int line = line();
            if (accept(LEFT_BRACKET)) {
                IAST node = new IAST(INDEX, "", line);
                node.left = target;
                node.middle = expression();
                expect(RIGHT_BRACKET, "']'");
                target = node;
            } else if (accept(ARROW)) {
                String name = expect(IDENTIFIER, "a member name").text;
                IAST node;
                // A '(' right after the name makes a method call; otherwise it is a member. Chains
                // like "$a->b->c(1)[0]" nest left to right.
                if (at(LEFT_PARENTHESIS)) {
                    node = new IAST(METHOD_CALL, name, line);
                    node.middle = arguments();
                } else {
                    node = new IAST(MEMBER, name, line);
                }
                node.left = target;
                target = node;
            } else {
                return target;
            }
        }
    }

    private IAST arguments() throws CompileException {
        expect(LEFT_PARENTHESIS, "'('");
        return list(RIGHT_PARENTHESIS, "')'");
    }

    /* Expressions separated by commas, up to the closing token. */
    private IAST list(byte close, String what) throws CompileException {
        IAST first = null;
        IAST last = null;
        // Nothing inside gives null. A trailing comma, as in "f(1,)", fails because an expression
        // is expected.
        while (!accept(close)) {
            if (last != null) {
                expect(COMMA, "',' or " + what);
            }
            IAST item = expression();
            if (first == null) {
                first = item;
            } else {
                last.next = item;
            }
            last = item;
        }
        return first;
    }

    private IAST primary() throws CompileException {
        Token t = peek();
        if (t == null) {
            throw new CompileException(line(), "Expected a value at the end of the code.");
        }
        pos++;
        switch (t.type) {
            case NUMBER: {
                IAST node = new IAST(NUMBER, t.text, t.line);
                // The lexer gives only digits with an optional fraction, so parseDouble gets a
                // valid number.
                node.value = new ZPENumber(Double.parseDouble(t.text));
                return node;
            }
            case STRING: {
                // Unlike the other literals, the id here is the decoded value, not the quoted
                // text.
                IAST node = new IAST(STRING, t.value, t.line);
                node.value = new ZPEString(t.value);
                return node;
            }
            case BOOLEAN: {
                IAST node = new IAST(BOOLEAN, t.text, t.line);
                node.value = new ZPEBoolean(t.text.equals("true"));
                return node;
            }
            case VARIABLE:
                return new IAST(VARIABLE, t.text, t.line);
            case LEFT_PARENTHESIS: {
                // Parentheses make no node; the grouping survives only in the shape of the tree.
                IAST inner = expression();
                expect(RIGHT_PARENTHESIS, "')'");
                return inner;
            }
            case LEFT_BRACKET:
                return listOrMap(t.line);
            case NEW: {
                IAST node = new IAST(NEW, expect(IDENTIFIER, "a structure name").text, t.line);
                node.left = arguments();
                return node;
            }
            case IDENTIFIER: {
                if (accept(DOUBLE_COLON)) {
                    String name = t.text + "::" + expect(IDENTIFIER, "a name after '::'").text;
                    // "Math::PI" is a constant and "Math::max(1, 2)" a call. Only one "::" is
                    // read.
                    if (!at(LEFT_PARENTHESIS)) {
                        return new IAST(MODULE_CONSTANT, name, t.line);
                    }
                    IAST node = new IAST(MODULE_CALL, name, t.line);
                    node.left = arguments();
                    return node;
                }
                if (at(LEFT_PARENTHESIS)) {
                    IAST node = new IAST(CALL, t.text, t.line);
                    node.left = arguments();
                    return node;
                }
                return new IAST(IDENTIFIER, t.text, t.line);
            }
            default:
                throw new CompileException(t.line, "Unexpected '" + t.text + "'.");
        }
    }

    private IAST listOrMap(int line) throws CompileException {
        // "[]" is always an empty LIST; these rules give no way to write an empty map.
        if (accept(RIGHT_BRACKET)) {
            return new IAST(LIST, "", line);
        }
        IAST first = expression();
        // The first element decides the kind. In "[1, "a" => 2]" the list path meets '=>' and
        // fails.
        if (!at(MAP_ARROW)) {
            IAST node = new IAST(LIST, "", line);
            node.left = first;
            if (accept(COMMA)) {
                first.next = list(RIGHT_BRACKET, "']'");
            } else {
                expect(RIGHT_BRACKET, "']'");
            }
            return node;
        }
        IAST node = new IAST(MAP, "", line);
        IAST last = null;
        IAST key = first;
        while (true) {
            // The entry takes the line of its '=>', read before the token is consumed.
            IAST entry = new IAST(MAP_ARROW, "=>", line());
            expect(MAP_ARROW, "'=>'");
            entry.left = key;
            entry.middle = expression();
            if (last == null) {
                node.left = entry;
            } else {
                last.next = entry;
            }
            last = entry;
            if (accept(RIGHT_BRACKET)) {
                return node;
            }
            // A trailing comma, as in "["a" => 1,]", fails because a key expression is expected.
            expect(COMMA, "',' or ']'");
            key = expression();
        }
    }

    /**
     * Folds arithmetic on number literals into one literal, through the whole tree.
     *
     * @return the tree, folded
     */
    public static IAST optimise(IAST node) {
        if (node == null) {
            return null;
        }
        // Children fold first, so "(1 + 2) * 3" becomes 9. The value field is walked only when it
        // holds a node, such as a condition.
        node.left = optimise(node.left);
        node.middle = optimise(node.middle);
        node.next = optimise(node.next);
        if (node.value instanceof IAST) {
            node.value = optimise((IAST) node.value);
        }
        // Folding needs number literals on both sides after the children fold. "$a + 1 + 2" parses
        // as PLUS(PLUS($a, 1), 2) and is not folded.
        boolean literalOperands = node.left != null && node.left.type == NUMBER
                && (node.type == NEGATE || node.middle != null && node.middle.type == NUMBER);
        if (!literalOperands) {
            return node;
        }
        double a = ((ZPENumber) node.left.value).doubleValue();
        double b = node.type == NEGATE ? 0 : ((ZPENumber) node.middle.value).doubleValue();
        double result;
        switch (node.type) {
            case NEGATE -> result = -a;
            case PLUS -> result = a + b;
            case MINUS -> result = a - b;
            case MULTIPLY -> result = a * b;
            case DIVIDE, MODULO -> {
                // Division or modulo by zero is left unfolded, so "1 / 0" is handled when the code
                // runs.
                if (b == 0) {
                    return node;
                }
                result = node.type == DIVIDE ? a / b : a % b;
            }
            // Comparisons and other nodes with number operands stay as they are.
            default -> {
                return node;
            }
        }
        ZPENumber value = new ZPENumber(result);
        IAST folded = new IAST(NUMBER, value.toString(), node.line);
        folded.value = value;
        // The folded literal takes over the chain of following statements or arguments; the
        // operand nodes are dropped.
        folded.next = node.next;
        return folded;
    }
}
