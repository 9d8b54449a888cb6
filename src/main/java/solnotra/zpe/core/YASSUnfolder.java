/*
 * Turns YASS source into an English walkthrough with one sentence per statement. unfold parses the
 * code, and describe walks each statement chain through next. The four-argument sentence writes
 * one item and recurses into any nested body, indenting two spaces per level in plain text or
 * nesting ul and li in HTML. The one-argument sentence chooses the wording for each node type.
 * render rebuilds expressions as YASS source, and operand adds parentheses around compound
 * subexpressions.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;

import java.util.ArrayList;
import java.util.List;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * YASS Unfold: explains code with one plain sentence for each statement.
 */
public class YASSUnfolder {

    public static String unfold(String code, boolean asHtml) {
        IAST tree;
        try {
            // A syntax error becomes the returned text rather than an exception, so callers always
            // receive a string.
            tree = YASSParser.parse(code);
        } catch (CompileException e) {
            return "The code has a syntax error. " + e.getMessage();
        }
        StringBuilder out = new StringBuilder();
        // The statements start at tree.left; the root node itself is not described.
        describe(tree.left, 0, asHtml, out);
        // An empty program gives "<ul></ul>" as HTML, or an empty string as plain text. The strip
        // removes the final line separator.
        return asHtml ? "<ul>" + out + "</ul>" : out.toString().stripTrailing();
    }

    private static void describe(IAST statement, int depth, boolean asHtml, StringBuilder out) {
        for (IAST s = statement; s != null; s = s.next) {
            // Only statements reached through next get the "Line N: " prefix. Else and else-if
            // branches are written by the four-argument sentence without it.
            sentence(s, "Line " + s.line + ": " + sentence(s), depth, asHtml, out);
        }
    }

    private static void sentence(IAST s, String text, int depth, boolean asHtml, StringBuilder out) {
        if (asHtml) {
            // The li is closed only after the nested body, so a nested ul sits inside its parent's
            // item.
            out.append("<li>").append(Manual.escape(text));
        } else {
            out.append("  ".repeat(depth)).append(text).append(System.lineSeparator());
        }
        // A PRIVATE node wraps the definition, so its body lies one level deeper, at left.left.
        // For IF, ELSE, FUNCTION, WHILE, FOR and EACH the body is left. Every other type has no
        // body.
        IAST body = s.type == PRIVATE ? s.left.left : s.type == IF || s.type == ELSE || s.type == FUNCTION
                || s.type == WHILE || s.type == FOR || s.type == EACH ? s.left : null;
        if (body != null) {
            if (asHtml) {
                out.append("<ul>");
            }
            describe(body, depth + 1, asHtml, out);
            if (asHtml) {
                out.append("</ul>");
            }
        }
        if (asHtml) {
            out.append("</li>");
        }
        // middle holds the next branch of an if chain. A branch that is not ELSE is an else-if
        // whose condition sits in value. Because the call recurses, the branch's own middle is
        // then followed, so an entire else-if chain is written at the same depth.
        if ((s.type == IF || s.type == ELSE) && s.middle != null) {
            sentence(s.middle, s.middle.type == ELSE ? "Otherwise, do the following:"
                    : "Otherwise, if " + render((IAST) s.middle.value) + ", do the following:", depth, asHtml, out);
        }
    }

    private static String sentence(IAST s) {
        switch (s.type) {
            case IMPORT:
                return "Import the library \"" + s.id + "\".";
            case PRIVATE:
                // For a wrapped function, "Define the function f, ..." becomes "Define the private
                // function f, ...". The cut always drops the first "Define the ".length()
                // characters of whatever sentence the inner node gives.
                return "Define the private " + sentence(s.left).substring("Define the ".length());
            case FUNCTION: {
                List<String> parameters = new ArrayList<>();
                // Parameters form a next-linked chain starting at middle; only their names are
                // used.
                for (IAST p = s.middle; p != null; p = p.next) {
                    parameters.add(p.id);
                }
                return "Define the function " + s.id + ", which takes "
                        + (parameters.isEmpty() ? "no parameters" : String.join(", ", parameters)) + ", as follows:";
            }
            case IF:
                return "If " + render((IAST) s.value) + ", do the following:";
            case WHILE:
                return "While " + render((IAST) s.value) + ", repeat the following:";
            case FOR:
                // A FOR node keeps its parts under middle: the setup in left, the condition in
                // middle and the step in value.
                return "Do " + render(s.middle.left) + ", then while " + render(s.middle.middle)
                        + ", repeat the following, doing " + render((IAST) s.middle.value) + " after each pass:";
            case EACH:
                // The collection is in value, and the loop variable's name is in middle.id.
                return "For each item of " + render((IAST) s.value) + ", put it in " + s.middle.id + " and do the following:";
            case RETURN:
                return s.left == null ? "Return from the function." : "Return " + render(s.left) + ".";
            case ASSIGN:
                return "Set " + render(s.left) + " to " + render(s.middle) + ".";
            case PLUS_ASSIGN:
                return "Add " + render(s.middle) + " to " + render(s.left) + ".";
            case MINUS_ASSIGN:
                return "Take " + render(s.middle) + " away from " + render(s.left) + ".";
            case INCREMENT:
                return "Add one to " + render(s.left) + ".";
            case DECREMENT:
                return "Take one away from " + render(s.left) + ".";
            case CALL:
            case MODULE_CALL:
                return "Call the function " + s.id + (s.left == null ? " with no arguments." : " with " + renderList(s.left) + ".");
            default:
                return "Work out " + render(s) + ".";
        }
    }

    private static String renderList(IAST first) {
        List<String> items = new ArrayList<>();
        for (IAST item = first; item != null; item = item.next) {
            items.add(render(item));
        }
        return String.join(", ", items);
    }

    /**
     * @return the expression written as YASS code
     */
    static String render(IAST e) {
        switch (e.type) {
            case STRING:
                // Backslashes are doubled first, so the backslashes added for quotes and newlines
                // are not doubled again. For example, a"b becomes "a\"b". Only these three
                // characters are escaped.
                return "\"" + e.id.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
            case LIST:
                return "[" + renderList(e.left) + "]";
            case MAP:
                // Maps also use square brackets. Their items are MAP_ARROW nodes, each rendered as
                // key => value.
                return "[" + renderList(e.left) + "]";
            case MAP_ARROW:
                return render(e.left) + " => " + render(e.middle);
            case NOT:
            case NEGATE:
                // id holds the operator written before the operand. For example, "!" with the
                // operand a && b renders as !(a && b).
                return e.id + operand(e.left);
            case CALL:
            case MODULE_CALL:
                return e.id + "(" + renderList(e.left) + ")";
            case NEW:
                return "new " + e.id + "(" + renderList(e.left) + ")";
            case INDEX:
                return render(e.left) + "[" + render(e.middle) + "]";
            case MEMBER:
                return render(e.left) + "->" + e.id;
            case METHOD_CALL:
                return render(e.left) + "->" + e.id + "(" + renderList(e.middle) + ")";
            case ASSIGN:
            case PLUS_ASSIGN:
            case MINUS_ASSIGN:
                return render(e.left) + " " + e.id + " " + render(e.middle);
            case INCREMENT:
            case DECREMENT:
                return render(e.left) + e.id;
            default:
                // A node with no middle is a leaf written as its id. Otherwise it is a binary
                // operator whose symbol is in id. For (a + b) * c the left side is compound,
                // giving "(a + b) * c". The left-nested a + b + c becomes "(a + b) + c" because
                // parentheses are added whether or not precedence needs them.
                return e.middle == null ? e.id : operand(e.left) + " " + e.id + " " + operand(e.middle);
        }
    }

    private static String operand(IAST e) {
        // INDEX and METHOD_CALL have a middle but already read as one unit, so they are left
        // unwrapped. Every other node with a middle, assignments and MAP_ARROW included, gets
        // parentheses.
        boolean compound = e.middle != null && e.type != INDEX && e.type != METHOD_CALL;
        return compound ? "(" + render(e) + ")" : render(e);
    }
}
