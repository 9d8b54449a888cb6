/*
 * Drives the interactive shell (-i) with a whole session fed on standard input to a single
 * process. The checks are that variables and functions defined earlier stay visible later, and
 * that a multi-line function is read up to its own end function despite nested blocks. They also
 * check that a runtime error is reported while the session goes on, and that exit ends the session
 * with its status so nothing after it runs.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class YASSInteractiveInterpreterTest {

    @Test
    void shellKeepsStateReadsBlocksOnAndSurvivesFaults(@TempDir Path home) throws Exception {
        // The function's if/else if/else and for each must not end the block before "end function".
        String lines = String.join("\n",
                "$x = 5",
                "print(\"x is\", $x)",
                "function kind($n)",
                "  if ($n > 9)",
                "    return \"big\"",
                "  else if ($n > 1)",
                "    for each ([1] as $v)",
                "      $n = $n + $v",
                "    end for",
                "    return \"mid \" + $n",
                "  else",
                "    return \"small\"",
                "  end if",
                "end function",
                "print(kind(12), kind($x), kind(0))",
                "print(missing())",
                "print(\"still\", $x)",
                "exit(3)",
                "print(\"not reached\")", "");
        // The trailing empty string makes the joined input end with a newline, so the last line is
        // complete.
        ZPEProcess.Result r = ZPEProcess.run(home, lines, "-i");
        assertEquals(3, r.status(), r.err());
        assertTrue(r.out().contains("x is 5"), r.out());
        // kind(5) takes the else if branch, where the loop adds 1 to $n, giving mid 6.
        assertTrue(r.out().contains("big mid 6 small"), r.out());
        assertTrue(r.err().contains("Error on line 1: The function missing is not defined."), r.err());
        assertTrue(r.out().contains("still 5"), r.out());
        assertFalse(r.out().contains("not reached"), r.out());
    }
}
