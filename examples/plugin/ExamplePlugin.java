/*
 * Provides a ZPE library whose getFunctions and getObjects expose greet and point by name, plus a
 * JavaScript transpiler. The transpiler takes several passes over the top-level statements linked
 * from tree.left. First it collects the function names and the variables assigned outside
 * functions. Then it writes the let line, a class of static methods, the other top-level
 * statements, and the main call. The fields functions and className are set at the start of
 * transpile and read by expr. So statement and expr give correct output only during a transpile
 * call.
 */
package example;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPELibrary;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * An example plugin: the function greet($name), the structure point (new point($x, $y) with the
 * properties x and y) and a transpiler to JavaScript (-t javascript). Its jar names this class and
 * the transpiler in META-INF/services.
 */
public class ExamplePlugin implements ZPELibrary {
    public String getName() { return "Example"; }
    public String getVersionInfo() { return "1.0"; }
    public boolean supportsLinux() { return true; }
    public boolean supportsMacOs() { return true; }
    public boolean supportsWindows() { return true; }
    /**
     * Map.of gives an immutable map with the single entry greet.
     */
    public Map<String, ZPEPredefinedFunction> getFunctions() { return Map.of("greet", new Greet()); }
    /**
     * Maps the name point to the class rather than to an instance; Point's no-argument constructor
     * names the object "point".
     */
    public Map<String, Class<? extends ZPEObject>> getObjects() { return Map.of("point", Point.class); }

    /** greet($name): returns "Hello, NAME!". */
    public static class Greet implements ZPEPredefinedFunction {
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) {
            // Any count other than one, including none, ends the call with a runtime exception.
            if (parameters.length != 1) {
                throw new ZPERuntimeException("greet takes one name.");
            }
            // The argument enters through string concatenation, so its string form appears between
            // "Hello, " and "!".
            return new ZPEString("Hello, " + parameters[0] + "!");
        }
        public String manualHeader() { return "greet ($name)"; }
        public String manualEntry() { return "Returns a greeting for __name__."; }
        public int permissionLevel() { return 0; }
        /**
         * STRING comes from the static import of YASSByteCodes.
         */
        public byte[] returnTypes() { return new byte[]{STRING}; }
        public String version() { return "1.0"; }
        public String category() { return "Example"; }
    }

    /** new point($x, $y): a structure with the properties x and y, 0 when not given. */
    public static class Point extends ZPEObject {
        public Point() { super("point"); }

        @Override
        public void construct(ZPEType[] arguments, ZPERuntimeEnvironment env) {
            // Missing arguments default to the number 0 and arguments after the second are
            // ignored; new point(5) gives x 5 and y 0.
            setProperty("x", arguments.length > 0 ? arguments[0] : new ZPENumber(0));
            setProperty("y", arguments.length > 1 ? arguments[1] : new ZPENumber(0));
        }
    }

    /**
     * Writes a program as JavaScript for Node.js: its functions become static methods of the
     * named class, its top-level statements follow the class, and main($args) is called last
     * when the program defines it. Variables keep their $ names.
     */
    public static class JavaScriptTranspiler implements ZPESyntaxTranspiler {
        /**
         * A TreeSet keeps the names sorted; expr reads it to turn calls of the program's own
         * functions into class calls.
         */
        private final Set<String> functions = new TreeSet<>();
        private String className;

        public String getLanguageName() { return "javascript"; }

        public String transpile(IAST tree, String className) {
            this.className = className;
            // Clearing matters when one transpiler instance is reused, since names left from an
            // earlier program would still turn matching calls into class calls.
            functions.clear();
            for (IAST s = tree.left; s != null; s = s.next) {
                if (function(s) != null) {
                    functions.add(function(s).id);
                }
            }
            Set<String> globals = assigned(tree.left, new TreeSet<>());
            // $args is left out of the let line because the const line below already declares it.
            globals.remove("$args");
            StringBuilder out = new StringBuilder("const $args = process.argv.slice(2);\n");
            // One sorted declaration line, such as "let $count, $total;", or nothing when no
            // global is assigned.
            declare(globals, "", out);
            out.append("\nclass ").append(className).append(" {\n");
            for (IAST s = tree.left; s != null; s = s.next) {
                IAST f = function(s);
                if (f != null) {
                    // A private function is marked only by a comment line; it is still written as
                    // an ordinary static method.
                    out.append(s.type == PRIVATE ? "    // private\n" : "").append("    static ").append(f.id)
                            .append("(").append(list(f.middle)).append(") {\n");
                    Set<String> locals = assigned(f.left, new TreeSet<>());
                    // Removing globals makes an assignment inside a function write the outer
                    // variable. Removing parameters avoids a let that redeclares a parameter,
                    // which JavaScript rejects.
                    locals.removeAll(globals);
                    for (IAST p = f.middle; p != null; p = p.next) {
                        locals.remove(p.id);
                    }
                    declare(locals, "        ", out);
                    block(f.left, 2, out);
                    out.append("    }\n");
                }
            }
            out.append("}\n\n");
            // Top-level statements follow the class so that they can call its static methods.
            for (IAST s = tree.left; s != null; s = s.next) {
                if (function(s) == null) {
                    statement(s, 0, out);
                }
            }
            // main is called only when the program defines a function named main, with the same
            // $args array.
            return out.append(functions.contains("main") ? className + ".main($args);\n" : "").toString();
        }

        private static IAST function(IAST s) {
            // A PRIVATE node wraps its function in left, so both plain and private functions are
            // found.
            IAST f = s.type == PRIVATE ? s.left : s;
            return f.type == FUNCTION ? f : null;
        }

        /* The variables that statements assign, outside the bodies of functions. */
        private static Set<String> assigned(IAST s, Set<String> into) {
            for (; s != null; s = s.next) {
                if (function(s) != null) {
                    continue;
                }
                // The && binds first: a plain, plus or minus assignment counts only when its
                // target is a variable, and EACH always counts with its loop variable. Assignments
                // to members or indices declare nothing.
                if ((s.type == ASSIGN || s.type == PLUS_ASSIGN || s.type == MINUS_ASSIGN) && s.left.type == VARIABLE
                        || s.type == EACH) {
                    into.add(s.type == EACH ? s.middle.id : s.left.id);
                }
                // Recursing into left and middle reaches nested blocks and else branches, but
                // never enters a function body because those are skipped above.
                assigned(s.left, into);
                assigned(s.middle, into);
            }
            return into;
        }

        private static void declare(Set<String> names, String pad, StringBuilder out) {
            if (!names.isEmpty()) {
                out.append(pad).append("let ").append(String.join(", ", names)).append(";\n");
            }
        }

        private void block(IAST s, int depth, StringBuilder out) {
            for (; s != null; s = s.next) {
                statement(s, depth, out);
            }
        }

        private void statement(IAST s, int depth, StringBuilder out) {
            // Each depth adds four spaces; function bodies start at depth 2, eight spaces.
            String pad = "    ".repeat(depth);
            switch (s.type) {
                case IMPORT -> out.append(pad).append("// import \"").append(s.id).append("\": a YASS library\n");
                case IF -> {
                    out.append(pad).append("if (").append(expr((IAST) s.value)).append(") {\n");
                    block(s.left, depth + 1, out);
                    // Else-if and else branches are chained through middle; only else-if branches
                    // carry a condition in value.
                    for (IAST b = s.middle; b != null; b = b.middle) {
                        out.append(pad).append(b.type == ELSE ? "} else {\n" : "} else if (" + expr((IAST) b.value) + ") {\n");
                        block(b.left, depth + 1, out);
                    }
                    out.append(pad).append("}\n");
                }
                case WHILE -> loop("while (" + expr((IAST) s.value) + ")", s, depth, out);
                // The loop's parts sit under middle: the start in left, the condition in middle
                // and the step in value.
                case FOR -> loop("for (" + expr(s.middle.left) + "; " + expr(s.middle.middle) + "; "
                        + expr((IAST) s.middle.value) + ")", s, depth, out);
                // Object.values yields the values of an array or a plain object; over [4, 5] the
                // loop variable takes 4 then 5.
                case EACH -> loop("for (" + s.middle.id + " of Object.values(" + expr((IAST) s.value) + "))", s, depth, out);
                case RETURN -> out.append(pad).append(s.left == null ? "return;\n" : "return " + expr(s.left) + ";\n");
                // Any other statement is written as an expression statement with a semicolon.
                default -> out.append(pad).append(expr(s)).append(";\n");
            }
        }

        private void loop(String header, IAST s, int depth, StringBuilder out) {
            out.append("    ".repeat(depth)).append(header).append(" {\n");
            block(s.left, depth + 1, out);
            out.append("    ".repeat(depth)).append("}\n");
        }

        private String list(IAST first) {
            List<String> items = new ArrayList<>();
            for (IAST e = first; e != null; e = e.next) {
                items.add(expr(e));
            }
            return String.join(", ", items);
        }

        private String expr(IAST e) {
            return switch (e.type) {
                // Backslashes are doubled first, so the backslashes added for quotes, newlines and
                // tabs are not doubled again; a"b becomes "a\"b".
                case STRING -> "\"" + e.id.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                        .replace("\t", "\\t") + "\"";
                case LIST -> "[" + list(e.left) + "]";
                case MAP -> "{" + list(e.left) + "}";
                // String and number keys are written as they are; any other key becomes a computed
                // key in square brackets.
                case MAP_ARROW -> (e.left.type == STRING || e.left.type == NUMBER ? expr(e.left) : "[" + expr(e.left) + "]")
                        + ": " + expr(e.middle);
                // A call to one of the program's functions becomes a call on the class; print
                // becomes console.log and exit becomes process.exit. Any other name stays as
                // written.
                case CALL -> (functions.contains(e.id) ? className + "." + e.id : e.id.equals("print") ? "console.log"
                        : e.id.equals("exit") ? "process.exit" : e.id) + "(" + list(e.left) + ")";
                // Every "::" is replaced, so a nested module path becomes a dotted path.
                case MODULE_CALL -> e.id.replace("::", ".") + "(" + list(e.left) + ")";
                case MODULE_CONSTANT -> e.id.replace("::", ".");
                case NEW -> "new " + e.id + "(" + list(e.left) + ")";
                case INDEX -> expr(e.left) + "[" + expr(e.middle) + "]";
                case MEMBER -> expr(e.left) + "." + e.id;
                case METHOD_CALL -> expr(e.left) + "." + e.id + "(" + list(e.middle) + ")";
                // The operator text comes from id and goes before its operand, which gets brackets
                // when it is a binary operation.
                case NOT, NEGATE -> e.id + operand(e.left);
                case INCREMENT, DECREMENT -> expr(e.left) + e.id;
                case ASSIGN, PLUS_ASSIGN, MINUS_ASSIGN -> expr(e.left) + " " + e.id + " " + expr(e.middle);
                case VARIABLE, IDENTIFIER, NUMBER, BOOLEAN -> e.id;
                // Anything else is written as a binary operation; EQUAL becomes === and NOT_EQUAL
                // becomes !==, while other operators keep their id text.
                default -> operand(e.left) + " " + (e.type == EQUAL ? "===" : e.type == NOT_EQUAL ? "!==" : e.id) + " "
                        + operand(e.middle);
            };
        }

        /* An operand of an operator, in brackets when it is itself a binary operation. */
        private String operand(IAST e) {
            // Every type code from PLUS to OR is taken as binary, so $a + $b used as an operand
            // becomes ($a + $b).
            return e.type >= PLUS && e.type <= OR ? "(" + expr(e) + ")" : expr(e);
        }
    }
}
