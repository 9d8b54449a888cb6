/*
 * Checks the YASS front end in two ways. It runs zpe as a separate process over a temporary home
 * and compares the text each code view prints for one sample program. It also parses snippets in
 * process with YASSParser and compares the parse trees that ZPE.ASTtoString renders as text. The
 * sample holds comments, a function, a map literal, a for each loop and an if / else if / else
 * chain, so each view has every construct to show. The tests share no state apart from the
 * per-test temporary directory.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.exceptions.CompileException;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The code views of the front end (-s, -b, -t, -a, -u, -h bytes, -h keywords) and the rules of
 * the lexer and parser.
 */
class YASSFrontEndTest {

    static final String CODE = """
            // A comment
            /** Doubles a number. */
            function twice($n)
              return $n * 2   /* block comment */
            end function
            $m = ["a" => 1]
            for each ([1, 2] as $v)
              if ($v == 1)
                print(System::is_linux(), $m->a)
              else if ($v > 5)
                nothing($v)
              else
                print(System::OS_NAME)
              end if
            end for
            """;

    /**
     * JUnit gives each test a fresh directory, so files a zpe run writes there do not carry over
     * between tests.
     */
    @TempDir
    Path home;

    /**
     * Runs zpe with empty standard input and returns stdout followed by stderr, so an assertion
     * finds a message whichever stream printed it; the exit status is dropped.
     */
    private String zpe(String... args) throws Exception {
        ZPEProcess.Result r = ZPEProcess.run(home, "", args);
        return r.out() + r.err();
    }

    @Test
    void showsTheTokensBytesTreeAndSentencesOfAFile() throws Exception {
        String file = Files.writeString(home.resolve("a.yas"), CODE).toString();
        // -s prints the tokens on one line separated by spaces, with comments dropped; startsWith
        // pins only the first tokens.
        assertTrue(zpe("-s", file, "--silent").startsWith("function twice ( $n ) return $n * 2 end function $m = [ \"a\" => 1 ]"));
        // With -c the tokens are joined back into source-like lines, one statement per line.
        String clean = zpe("-s", file, "-c", "--silent");
        assertTrue(clean.startsWith("function twice($n)\nreturn $n * 2\nend function\n$m = [\"a\" => 1]"), clean);
        // -b prints one two-digit hex code per token; with -v each code is followed by its name in
        // parentheses.
        assertTrue(zpe("-b", file, "--silent").startsWith("0B 01 35 02 36 14 02 25 78 0D 0B "));
        assertTrue(zpe("-b", file, "-v", "--silent").startsWith("0B (FUNCTION) 01 (IDENTIFIER) 35 (LEFT_PARENTHESIS) "));
        // -t indents each node two spaces per level of depth.
        String tree = zpe("-t", file, "--silent");
        assertTrue(tree.contains("Parse tree for a.yas:\n  FUNCTION : {ID:twice}\n    RETURN : {ID:return}\n      MULTIPLY : {ID:*}"), tree);
        // The else if branch shows up as an IF node whose id is the text else if.
        assertTrue(tree.contains("      IF : {ID:else if}\n        CALL : {ID:nothing}"), tree);
        // -u restates each statement in English with its line number, indented by nesting; --html
        // gives the same lines as list items.
        String unfolded = zpe("-u", file, "--silent");
        assertTrue(unfolded.contains("Line 3: Define the function twice, which takes $n, as follows:\n  Line 4: Return $n * 2."), unfolded);
        assertTrue(unfolded.contains("  Otherwise, if $v > 5, do the following:"));
        assertTrue(zpe("-u", file, "--html", "--silent").contains("<ul><li>Line 3: Define the function twice"));
    }

    @Test
    void analysesValidAndBrokenCode() throws Exception {
        String file = Files.writeString(home.resolve("a.yas"), CODE).toString();
        String broken = Files.writeString(home.resolve("b.yas"), "function f()\n  print(1\nend function\n").toString();
        String clean = Files.writeString(home.resolve("c.yas"), "print(1)").toString();
        assertTrue(zpe("-a", file, "--silent").contains("The provided code is valid code"));
        assertTrue(zpe("-a", broken, "--silent").contains("The provided code has errors and is not valid code."));
        assertTrue(zpe("-a", broken, "--diagnose", "--silent").contains("Error at line 3: Expected ',' or ')' but found 'end'."));
        assertTrue(zpe("-a", file, "--diagnose", "--silent").contains("Warning at line 11: The function nothing is not defined."));
        assertTrue(zpe("-a", clean, "--diagnose", "--silent").contains("No errors found."));
        // When the code does not parse, -t prints a message instead of a partial tree.
        assertTrue(zpe("-t", broken, "--silent").contains("Tree could not be generated."));
    }

    @Test
    void listsByteCodesAndKeywordsAndAnswersMissingFiles() throws Exception {
        assertTrue(zpe("-h", "bytes", "--silent").contains("119 : STRING\n120 : NUMBER\n121 : BOOLEAN\n122 : LIST\n123 : MAP"));
        assertTrue(zpe("-h", "keywords", "--silent").contains("as, each, else, end, false, for, function"));
        // -s, -b and -a share one missing-file message; -t names the file and -u uses its own
        // wording.
        for (String zac : new String[]{"-s", "-b", "-a"}) {
            assertTrue(zpe(zac, "nope.yas", "--silent").contains("File not found."), zac);
        }
        assertTrue(zpe("-t", "nope.yas", "--silent").contains("File nope.yas not found."));
        assertTrue(zpe("-u", "nope.yas", "--silent").contains("File does not exist."));
        // Given no file path, each ZAC prints its usage line.
        assertTrue(zpe("-s", "--silent").contains("-s $filepath [-c $clean_up]"));
        assertTrue(zpe("-u", "--silent").contains("-u $filepath [--html]"));
        assertTrue(zpe("-a", "--silent").contains("-a $filepath"));
    }

    /**
     * Parses in process and renders the tree as text, so two sources can be compared by their
     * trees; bad code throws CompileException.
     */
    private static String tree(String code) throws CompileException {
        return ZPE.ASTtoString(YASSParser.parse(code));
    }

    @Test
    void parsesPrecedenceAssociativityAndLiterals() throws Exception {
        // Each pair must give the same tree. The first pair shows that - and + associate to the
        // left and that * binds tighter. The second shows the order ||, &&, ==, <, +, * and ! from
        // loosest to tightest, spelled out by the parentheses.
        assertEquals(tree("(1 - 2) - (3 * 4) + 5"), tree("1 - 2 - 3 * 4 + 5"));
        assertEquals(tree("($a || ($b && ($c == ($d < ($e + ($f * (!$g)))))))"), tree("$a || $b && $c == $d < $e + $f * !$g"));
        assertTrue(tree("System::PI").contains("MODULE_CONSTANT : {ID:System::PI}"));
        assertTrue(tree("System::f()").contains("MODULE_CALL : {ID:System::f}"));
        // A map literal begins with a MAP_ARROW node and a list literal with its first element,
        // both indented four spaces.
        assertTrue(tree("[1 => 2]").startsWith("    MAP_ARROW : {ID:=>}"));
        assertTrue(tree("[1, 2]").startsWith("    NUMBER : {ID:1}"));
        // A single-quoted string holds a double quote as is and decodes \n, \t, \\ and \'; the
        // Java source doubles each backslash.
        assertEquals("a\"b\n\t\\'c", YASSParser.parse("'a\"b\\n\\t\\\\\\'c'").left.id);
    }

    @Test
    void matchesBlocksWithTheirEndWords() throws Exception {
        // An else if chain nests through middle: each else if hangs off the middle of the branch
        // before it, and the final else is the middle of the last else if.
        IAST chain = YASSParser.parse("if (1)\n a()\nelse if (2)\n b()\nelse if (3)\n c()\nelse\n d()\nend if").left;
        assertEquals("else if", chain.middle.id);
        assertEquals("else if", chain.middle.middle.id);
        assertEquals(YASSByteCodes.ELSE, chain.middle.middle.middle.type);
        // The end words close the inner if, for and while in order, so the while body (left) is
        // the for and the statement after end while is its next.
        IAST loop = YASSParser.parse("while (1)\n for ($i = 0; $i < 2; $i++)\n  if (1)\n  end if\n end for\nend while\nx()").left;
        assertEquals(YASSByteCodes.FOR, loop.left.type);
        assertEquals("x", loop.next.id);
        CompileException missing = assertThrows(CompileException.class, () -> YASSParser.parse("x()\nwhile (1)\n  y()\n"));
        assertEquals(2, missing.getLine());
        // An end word of the wrong kind is reported at that end word's line.
        CompileException wrong = assertThrows(CompileException.class, () -> YASSParser.parse("if (1)\nend while"));
        assertEquals(2, wrong.getLine());
        // An unterminated string is reported at the line where it starts.
        CompileException string = assertThrows(CompileException.class, () -> YASSParser.parse("x()\n$a = \"open\ny()"));
        assertEquals(2, string.getLine());
    }

    @Test
    void readsTreeBytesBackIntoTheSameTree() throws Exception {
        IAST tree = YASSParser.parse(CODE);
        // Serialising the tree with toBytes and reading it back with fromBytes must render the
        // same text.
        assertEquals(ZPE.ASTtoString(tree), ZPE.ASTtoString(IAST.fromBytes(tree.toBytes())));
    }
}
