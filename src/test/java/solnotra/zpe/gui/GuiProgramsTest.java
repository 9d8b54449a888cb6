/*
 * Checks which window ZPE opens for each set of arguments by running this class's main in a child
 * JVM with a display, and drives the Quickfire CommandWindow directly in this JVM. main calls
 * ZPE.main, waits 1.5 s, prints each visible frame's class, title, always-on-top flag and text
 * components, and can click an Exit menu item; probe runs it and returns the merged output. on
 * runs a call on the Swing event thread and returns its result, and await polls a text component
 * through on until a condition holds.
 */
package solnotra.zpe.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEProcess;

public class GuiProgramsTest {

    @Test
    void editorOpensItsFileInTheChosenWindowAndExitEndsIt(@TempDir Path home) throws Exception {
        Files.writeString(home.resolve("s.yas"), "print(\"from the file\")");
        // A file named --simple with wrong content shows whether --simple after -g is taken as an
        // option rather than a file to open.
        Files.writeString(home.resolve("--simple"), "WRONG");
        // Status 7 means main reached its own exit, so ZPE kept the JVM running with its window.
        String out = probe(home, 7, "show");
        assertTrue(out.contains("FRAME BalfWindow ZPE Editor"), out);
        out = probe(home, 7, "show", "-g", "--simple");
        assertTrue(out.contains("FRAME JFrame ZPE Editor") && !out.contains("WRONG"), out);
        // With exit first, clicking Exit ends the JVM with 0 before main's exit(7).
        out = probe(home, 0, "exit", "-g", "s.yas", "--simple");
        assertTrue(out.contains("FRAME JFrame") && out.contains("TEXT print(\"from the file\")"), out);
    }

    @Test
    void quickfireOpensWithGuiStartOneAndConsoleShowsWhatTheFilePrints(@TempDir Path home) throws Exception {
        Files.writeString(home.resolve("s.yas"), "print(\"from the file\")\nexit(3)");
        // The script's exit(3) shows in the console title instead of ending the JVM, which still
        // ends with 7.
        String out = probe(home, 7, "show", "-g", "s.yas", "--console", "--top");
        assertTrue(out.contains("FRAME ZPEConsole ZPE Console - Exited with status 3 top=true") && out.contains("TEXT from the file\n"), out);
        Files.writeString(home.resolve("zpe/config.properties"), "GUI_START=1\n");
        out = probe(home, 7, "show");
        assertTrue(out.contains("FRAME CommandWindow ZPE Quickfire"), out);
        // ZPEProcess runs without a display, so both -g and -q end with status 1 and an error
        // about headless mode.
        for (String zac : new String[]{"-g", "-q"}) {
            ZPEProcess.Result r = ZPEProcess.run(home, "", zac);
            assertEquals(1, r.status());
            assertTrue(r.err().contains("headless"), r.err());
        }
    }

    @Test
    void eachLineRunsAloneAndAFaultLeavesTheWindowUsable() throws Exception {
        CommandWindow w = on(CommandWindow::new);
        // The permission level is a static setting of this JVM, so it is saved and restored in
        // finally.
        int level = ZPEInstance.USER_DEFINED_PERMISSION_LEVEL;
        try {
            assertEquals("6 × 7 = 42\n", enter(w, "print(\"6 × 7 =\", 6 * 7)"));
            enter(w, "$v = 5");
            // Each line runs alone, so $v set by the previous line is undefined here and the
            // status shows Failed.
            assertTrue(enter(w, "print($v)").contains("Error on line 1: The variable $v is not defined."));
            assertEquals("Failed", on(w.status::getText));
            ZPEInstance.USER_DEFINED_PERMISSION_LEVEL = 1;
            // At level 1 a call needing level 3 is refused, and the next line still runs.
            assertTrue(enter(w, "System::get_clipboard()").contains("needs permission level 3"));
            // exit(4) stops the line after printing ok and only sets the status.
            assertEquals("ok\n", enter(w, "print(\"ok\") exit(4) print(\"no\")"));
            assertEquals("Exited with status 4", on(w.status::getText));
        } finally {
            ZPEInstance.USER_DEFINED_PERMISSION_LEVEL = level;
            on(() -> { w.dispose(); return null; });
        }
    }

    /**
     * Sets the text and fires the field's action as Enter would, then waits until the status no
     * longer starts with Running and returns the output.
     */
    private static String enter(CommandWindow w, String line) throws Exception {
        on(() -> { w.input.setText(line); w.input.postActionEvent(); return null; });
        return await(w.output, t -> !w.status.getText().startsWith("Running"));
    }

    /**
     * Waits up to 5 s for the condition to hold on the event thread, and gives the area's text.
     */
    public static String await(JTextComponent area, Predicate<String> condition) throws Exception {
        // At most 100 checks 50 ms apart; on timeout the text is returned anyway, so the caller's
        // assertion fails.
        for (int i = 0; i < 100 && !on(() -> condition.test(area.getText())); i++) {
            Thread.sleep(50);
        }
        return on(area::getText);
    }

    /**
     * Gives what the call returns, run on the event thread.
     */
    public static <T> T on(Callable<T> call) throws Exception {
        // The list carries the result out of the lambda; invokeAndWait returns after the call ran,
        // so get(0) is set, and a thrown exception reaches the caller wrapped in
        // InvocationTargetException.
        List<T> result = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(call.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get(0);
    }

    /* Runs main below in a child JVM with a display, and gives what it printed. */
    private static String probe(Path home, int status, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), GuiProgramsTest.class.getName()));
        command.addAll(List.of(args));
        // Errors are merged into the output, which is read to its end before waitFor so the child
        // cannot block on a full pipe.
        Process p = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(status, p.waitFor(), out);
        return out;
    }

    /**
     * Runs ZPE with the arguments after the first, then prints each window shown and its texts;
     * with "exit" first, it then runs the window's Exit item. Otherwise it ends with status 7.
     */
    public static void main(String[] args) throws Exception {
        // args[0] is the mode word, show or exit; only the rest go to ZPE.
        ZPE.main(Arrays.copyOfRange(args, 1, args.length));
        // Gives ZPE time to open its windows before they are listed.
        Thread.sleep(1500);
        SwingUtilities.invokeAndWait(() -> {
            // getFrames lists every frame made in this JVM, so only visible ones are reported.
            for (Frame f : Frame.getFrames()) {
                if (f.isVisible()) {
                    System.out.println("FRAME " + f.getClass().getSimpleName() + " " + f.getTitle() + " top=" + f.isAlwaysOnTop());
                    walk(f, false);
                    // The tree is walked once to print and again to click Exit, so all texts print
                    // before ZPE may end the JVM.
                    if (args[0].equals("exit")) {
                        walk(f, true);
                    }
                }
            }
        });
        // Reached only if nothing ended the JVM sooner, so status 7 tells probe that ZPE kept
        // running.
        System.exit(7);
    }

    private static void walk(Component c, boolean exit) {
        if (!exit && c instanceof JTextComponent t) {
            System.out.println("TEXT " + t.getText());
        }
        if (exit && c instanceof JMenuItem item && item.getText().equals("Exit")) {
            // Output is flushed before the click, since Exit may end the JVM before buffered text
            // reaches the pipe.
            System.out.flush();
            item.doClick();
        }
        // A JMenu's items sit in its popup rather than among its components, so getMenuComponents
        // is needed to reach the Exit item.
        Component[] children = c instanceof JMenu m ? m.getMenuComponents() : c instanceof Container k ? k.getComponents() : new Component[0];
        for (Component child : children) {
            walk(child, exit);
        }
    }
}
