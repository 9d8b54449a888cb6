package solnotra.zpe.zen;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.YASSParser;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Runs web pages with YASS blocks: {@code <?yass … ?>}. The blocks run in order in one runtime,
 * so they share variables and functions, and each is replaced by what it printed, less the line
 * break of its last print. A block with a syntax error is replaced by the error; a block that
 * fails while running by what it printed and then the error. {@code exit()} ends the page there.
 * Error lines are lines of the page.
 */
public class ZENWebParser {
    private static final String OPEN = "<?yass";
    private static final String CLOSE = "?>";

    private final int permissionLevel;

    /**
     * @param permissionLevel the permission level the blocks run at
     */
    public ZENWebParser(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /**
     * @return a PROGRAM node whose statement chain holds the page in order: TEXT nodes (value the
     * text) and CODE nodes (value the block's PROGRAM tree); a block that does not compile becomes
     * the TEXT of its error
     */
    public IAST parseToIAST(String page) {
        // The empty head lets every node, the first included, be added by the same step; it is
        // dropped when the root is built, so an empty page gives a root with no statements.
        IAST first = node(YASSByteCodes.TEXT, "");
        IAST last = first;
        int pos = 0;
        while (pos < page.length()) {
            int open = page.indexOf(OPEN, pos);
            if (open < 0) {
                // With no block left, the rest of the page is plain text.
                open = page.length();
            }
            if (open > pos) {
                last = last.next = node(YASSByteCodes.TEXT, page.substring(pos, open));
            }
            if (open == page.length()) {
                break;
            }
            // The search for the close starts after the open tag. A block with no close runs to
            // the end of the page.
            int close = page.indexOf(CLOSE, open + OPEN.length());
            int end = close < 0 ? page.length() : close;
            // Lines before the block pad the code, so that errors name lines of the page.
            String padding = "\n".repeat((int) page.substring(0, open).chars().filter(c -> c == '\n').count());
            try {
                last = last.next = node(YASSByteCodes.CODE, YASSParser.parse(padding + page.substring(open + OPEN.length(), end)));
            } catch (CompileException e) {
                last = last.next = node(YASSByteCodes.TEXT, e.getMessage());
            }
            // An unclosed block leaves pos at the page length, which ends the loop.
            pos = close < 0 ? end : close + CLOSE.length();
        }
        IAST root = new IAST(YASSByteCodes.PROGRAM, "", 1);
        root.left = first.next;
        return root;
    }

    private static IAST node(byte type, Object value) {
        IAST node = new IAST(type, "", 1);
        node.value = value;
        return node;
    }

    /**
     * Runs a page tree from {@link #parseToIAST}.
     *
     * @param variables variables handed to the blocks, by name (with "$" for a $variable)
     * @return the page with each block replaced by what it printed
     */
    public String runCompiledWebpage(IAST structure, HashMap<String, ZPEType> variables) {
        ZPERuntimeEnvironment env = new ZPERuntimeEnvironment(permissionLevel);
        // Variables are set once, before any block runs, and stay visible to every block after.
        variables.forEach(env::setVariable);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // All blocks print into this one buffer, which is read and emptied after each block.
        env.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        StringBuilder page = new StringBuilder();
        for (IAST node = structure.left; node != null; node = node.next) {
            if (node.type == YASSByteCodes.TEXT) {
                page.append(node.value);
                continue;
            }
            String error = null;
            boolean exit = false;
            try {
                // Every block runs in the same runtime, which is how later blocks see the
                // variables and functions of earlier ones.
                env.run((IAST) node.value, null);
            } catch (ExitHalt e) {
                exit = true;
            } catch (Exception e) {
                error = e.getMessage();
            }
            String text = printed.toString(StandardCharsets.UTF_8);
            printed.reset();
            // Only one trailing line separator is removed. Example: "a\n\n" keeps one break where
            // the separator is "\n".
            page.append(text.endsWith(System.lineSeparator()) ? text.substring(0, text.length() - System.lineSeparator().length()) : text);
            if (error != null) {
                // The error goes on its own line only when the block printed something first.
                page.append(text.isEmpty() ? "" : System.lineSeparator()).append(error);
            }
            if (exit) {
                // Whatever follows the block that called exit, text or code, is left out of the
                // page.
                break;
            }
        }
        return page.toString();
    }

    /**
     * Parses and runs a page.
     *
     * @return the page with each block replaced by what it printed
     */
    public String parse(String page, HashMap<String, ZPEType> variables) {
        return runCompiledWebpage(parseToIAST(page), variables);
    }
}
