package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.types.ZPEString;

import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

import java.io.IOException;

/**
 * The interactive YASS shell. Each line runs in one runtime, so variables and functions persist
 * from line to line; a line that opens a block is read on until the block's end closes it. A
 * fault is shown above the prompt and the shell goes on; exit() ends the process with its status,
 * and the end of the input ends the shell.
 */
public class YASSInteractiveInterpreter {

    /**
     * Runs the shell on the terminal, or on a dumb terminal when the input is piped in. The
     * closing bracket does not blink its partner, which would echo piped lines and wait on each.
     */
    public YASSInteractiveInterpreter() {
        // This is set for the whole process before any line runs, and nothing here resets it.
        ZPEInstance.SUPPRESS_ERRORS = true;
        String status = null;
        try (Terminal terminal = TerminalBuilder.builder().system(true).dumb(true).build()) {
            status = loop(new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL),
                    LineReaderBuilder.builder().terminal(terminal)
                    .variable(LineReader.BLINK_MATCHING_PAREN, 0).build());
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        if (status != null) {
            // The try block has closed the terminal by this point. The message of exit() is read
            // as the process status.
            System.exit(HelperFunctions.stringToInteger(status));
        }
    }

    /* Reads and runs lines until exit() or the end of the input; gives exit()'s status or null. */
    private static String loop(ZPERuntimeEnvironment z, LineReader reader) {
        StringBuilder code = new StringBuilder();
        while (true) {
            try {
                // Each line keeps its '\n', so line numbers in a block that spans several reads
                // stay right. The "... " prompt shows that a block is still open.
                code.append(reader.readLine(code.length() == 0 ? "> " : "... ")).append('\n');
            } catch (UserInterruptException e) {
                // Ctrl-C drops the whole half-typed block, not just the current line, and starts
                // again at "> ".
                code.setLength(0);
                continue;
            } catch (EndOfFileException e) {
                return null;
            }
            // Only a positive depth waits for more input. A stray 'end' gives a negative depth, so
            // the code runs and the parser reports it.
            if (openBlocks(code.toString()) > 0) {
                continue;
            }
            try {
                z.interpret(code.toString(), new ZPEString[0]);
            } catch (ExitHalt e) {
                return e.getMessage();
            } catch (BreakPointHalt e) {
                ZPE.ThrowBreakPointException(z);
            } catch (CompileException | ZPERuntimeException e) {
                ZPE.printError(e.getMessage(), reader);
            }
            // The buffer is cleared after success and after a fault alike, so a failed block is
            // never run again.
            code.setLength(0);
        }
    }

    /* The number of blocks the code opens and does not close; code that cannot be split gives 0. */
    private static int openBlocks(String code) {
        int depth = 0;
        byte previous = -1;
        try {
            for (YASSLexer.Token t : YASSLexer.lex(code, false)) {
                // The 'if' in "else if" opens no block, and the keyword after 'end' closes nothing
                // more. For example, "if $a … else if $b … end if" counts +1 then −1, giving 0.
                if (t.type == YASSByteCodes.END) {
                    depth--;
                } else if (previous != YASSByteCodes.END && (t.type == YASSByteCodes.FUNCTION || t.type == YASSByteCodes.WHILE
                        || t.type == YASSByteCodes.FOR || t.type == YASSByteCodes.IF && previous != YASSByteCodes.ELSE)) {
                    depth++;
                }
                previous = t.type;
            }
        } catch (CompileException e) {
            // Code with an unclosed string or comment counts as complete, so it runs at once and
            // the lexer's error is shown. It does not wait for the string's end.
            return 0;
        }
        return depth;
    }
}
