package solnotra.zpe.gui;

import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.types.ZPEString;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A window that shows what a script prints.
 */
public class ZPEConsole extends JFrame {

    /* The client property of an output area that names the run that may write to it. */
    private static final Object RUN = ZPEConsole.class;

    private final int permissionLevel;
    final JTextArea output = outputArea();

    /**
     * Creates the console window; it is shown by {@link #runCode}.
     *
     * @param permissionLevel the permission level the code runs at
     */
    public ZPEConsole(int permissionLevel) {
        super("ZPE Console");
        this.permissionLevel = permissionLevel;
        add(new JScrollPane(output));
        setSize(640, 420);
        setLocationRelativeTo(null);
    }

    /**
     * Shows the window and runs the code in a thread of its own; what it prints is shown, and
     * the title tells how the run ended.
     *
     * @param debugging   true to show the Java stack trace of a fault under its message
     * @param exitOnClose true to end the program when the window is closed
     */
    public void runCode(String code, boolean debugging, ZPEString[] args, boolean exitOnClose) {
        // EXIT_ON_CLOSE ends the whole process, including any other runs. DISPOSE_ON_CLOSE only
        // closes this window.
        setDefaultCloseOperation(exitOnClose ? EXIT_ON_CLOSE : DISPOSE_ON_CLOSE);
        setVisible(true);
        run(code, permissionLevel, args, output, debugging, status -> setTitle("ZPE Console - " + status));
    }

    /**
     * Makes the read-only text area that a window shows the output of its runs in.
     */
    public static JTextArea outputArea() {
        JTextArea area = new JTextArea();
        area.setEditable(false);
        area.setLineWrap(true);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        area.setBackground(new Color(250, 250, 252));
        area.setBorder(new EmptyBorder(6, 8, 6, 8));
        return area;
    }

    /**
     * Runs code in a new runtime, in a thread of its own. What it prints is added to the area, a
     * fault's message after it. Starting a run on an area ends the run that wrote to it before:
     * that one stops at its next statement and nothing more of it is shown.
     *
     * @param trace true to add a fault's Java stack trace after its message
     * @param done  given "Finished", "Exited with status N" or "Failed" on the event thread when
     *              the run ends
     */
    public static void run(String code, int permissionLevel, ZPEString[] args, JTextArea area, boolean trace, Consumer<String> done) {
        // A fresh token per run. Storing it on the area makes this run the owner; any earlier run
        // now sees another token and is shut out.
        Object token = new Object();
        area.putClientProperty(RUN, token);
        // Autoflush makes every println and newline flush, so text appears line by line. The flush
        // is synchronized so that reading and resetting the buffer happen with no write between
        // them.
        PrintStream out = new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                String text = toString(StandardCharsets.UTF_8);
                reset();
                SwingUtilities.invokeLater(() -> {
                    // The check runs on the event thread at append time, so text from a replaced
                    // run is dropped even if it was queued earlier.
                    if (area.getClientProperty(RUN) == token) {
                        area.append(text);
                    }
                });
            }
        }, true, StandardCharsets.UTF_8);
        ZPERuntimeEnvironment env = new ZPERuntimeEnvironment(permissionLevel);
        env.setOut(out);
        // This is called as the script is traversed. Throwing here is what stops a replaced run at
        // its next statement.
        env.setTraverseAction(() -> {
            if (area.getClientProperty(RUN) != token) {
                // This lands in the Exception catch below as "Failed". Because the token changed,
                // neither its text nor its status is shown.
                throw new CancellationException();
            }
        });
        Thread thread = new Thread(() -> {
            String status = "Finished";
            try {
                ZPEKit.runCode(env, code, args);
            } catch (ExitHalt e) {
                status = "Exited with status " + e.getMessage();
            } catch (Exception | StackOverflowError e) {
                status = "Failed";
                // Some exceptions carry no message. toString then gives at least the class name.
                out.println(e.getMessage() == null ? e.toString() : e.getMessage());
                if (trace) {
                    e.printStackTrace(out);
                }
            }
            // This pushes out any text that was not ended by a newline.
            out.flush();
            String result = status;
            SwingUtilities.invokeLater(() -> {
                if (area.getClientProperty(RUN) == token) {
                    done.accept(result);
                }
            });
        }, "YASS run");
        // As a daemon, a running script does not keep the JVM alive once the windows are gone.
        thread.setDaemon(true);
        thread.start();
    }
}
