package solnotra.zpe.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.types.ZPEString;

class ZPEMacroInterfaceTest {
    private final ZPEObject document = new ZPEObject("document");
    private final List<String> heard = new ArrayList<>();
    private ZPEMacroInterface ui;

    @BeforeEach
    void open() throws Exception {
        document.setProperty("title", new ZPEString("Untitled"));
        ui = edt(() -> new ZPEMacroInterface(new ZPERuntimeEnvironment(0), new ZPEObject[]{document}, new HashMap<>(Map.of("Rename", "print(1)\n"))));
        ui.addAddNewMacroButtonListener(text -> heard.add("add " + text));
        ui.addSaveMacroButtonListener((name, text) -> heard.add("save " + name + " " + text));
        ui.setTraverseAction(() -> heard.add("step"));
        run(() -> ui.setVisible(true));
    }

    @AfterEach
    void close() throws Exception {
        run(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    private static <T> T edt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root instanceof JMenu m ? m.getMenuComponents() : root.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((JMenuItem) c).getText()))) {
                return type.cast(c);
            }
            T found = c instanceof Container k ? find(k, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks a menu item later, as its action may wait in a modal dialog. */
    private void click(String text) throws Exception {
        SwingUtilities.invokeLater(() -> find(ui.getContentPane(), JMenuItem.class, text).doClick(0));
        edt(() -> null);
    }

    /** Waits for a shown window of that type holding a component of the given type. */
    private static <T extends Component> T await(Class<? extends Window> window, Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                T found = window.isInstance(w) && w.isShowing() ? find(w, type, null) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(window + " not shown");
    }

    private String text() throws Exception {
        return edt(ui.mainSyntax::getText);
    }

    private void run(Runnable action) throws Exception {
        edt(() -> { action.run(); return null; });
    }

    private String validate(String code) throws Exception {
        run(() -> ui.mainSyntax.setText(code));
        click("Validate Script");
        JOptionPane pane = await(JDialog.class, JOptionPane.class);
        return edt(() -> { SwingUtilities.getWindowAncestor(pane).dispose(); return (String) pane.getMessage(); });
    }

    private void choose(Path file) throws Exception {
        JFileChooser chooser = await(JDialog.class, JFileChooser.class);
        run(() -> { chooser.setSelectedFile(file.toFile()); chooser.approveSelection(); });
        edt(() -> null);
    }

    @Test
    void executeChangesTheLinkedObjectAndShowsWhatItPrints() throws Exception {
        run(() -> ui.mainSyntax.setText("document->title = \"x\"\nprint(\"now\", document->title)"));
        click("Execute");
        assertEquals("now x\n", edt(() -> find(ui.getContentPane(), JTextArea.class, null).getText()));
        assertEquals("x", document.getProperty("title").toString());
        assertEquals(List.of("step", "step"), heard);
    }

    @Test
    void exitShowsItsStatusAndLeavesNothingThrownOnTheEventThread() throws Exception {
        run(() -> ui.mainSyntax.setText("exit(3)"));
        List<Throwable> thrown = new ArrayList<>();
        SwingUtilities.invokeLater(() -> {
            try {
                find(ui.getContentPane(), JMenuItem.class, "Execute").doClick(0);
            } catch (RuntimeException e) {
                thrown.add(e);
            }
        });
        JOptionPane pane = await(JDialog.class, JOptionPane.class);
        run(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        edt(() -> null);
        assertEquals("Exit Halt: 3", pane.getMessage());
        assertEquals(List.of(), thrown);
    }

    @Test
    void validateSaysWhetherTheCodeIsValid() throws Exception {
        assertEquals("Your code is valid", validate("print(1)"));
        assertEquals("Your code is invalid", validate("if ("));
    }

    @Test
    void fileAndEditMenusSaveOpenAndEditTheText(@TempDir Path dir) throws Exception {
        run(() -> ui.mainSyntax.setText("print(1)"));
        click("Save As");
        choose(dir.resolve("m"));
        assertEquals("print(1)", Files.readString(dir.resolve("m.yas")));
        click("New");
        assertEquals("\n", text());
        click("Open");
        choose(dir.resolve("m.yas"));
        assertEquals("print(1)", text());

        run(() -> ui.mainSyntax.getEditor().select(0, 5));
        click("Cut");
        click("Paste");
        run(() -> ui.mainSyntax.getEditor().select(5, 8));
        click("Copy");
        run(() -> ui.mainSyntax.setCaretPosition(8));
        click("Paste");
        assertEquals("print(1)(1)", text());
    }

    @Test
    void objectsMenuShowsTheObjectWithItsProperties() throws Exception {
        click("document");
        JTable table = await(ZPEMacroInterfaceObjectViewer.class, JTable.class);
        assertEquals("title Untitled", table.getValueAt(0, 0) + " " + table.getValueAt(0, 1));
    }

    @Test
    void macrosMenuLoadsAStoredMacroAndCallsTheHostsListeners() throws Exception {
        click("Rename");
        assertEquals("print(1)\n", text());
        assertTrue(ui.saveCurrentMacroItem.isVisible() && !ui.addAsNewMacroButton.isVisible());
        click("Save macro");
        click("New");
        click("Use as new Macro");
        assertEquals(List.of("save Rename print(1)\n", "add \n"), heard);
    }

    @Test
    void editorShowsTheManualOnHoverAndOffersTypedKeywords() throws Exception {
        var editor = ui.mainSyntax.getEditor();
        String tip = edt(() -> {
            ui.mainSyntax.setText("print(1)\nwhi");
            var at = editor.modelToView2D(2).getBounds();
            return editor.getToolTipText(new MouseEvent(editor, MouseEvent.MOUSE_MOVED, 0, 0, at.x, at.y + 2, 0, false));
        });
        assertTrue(tip.contains("mixed") && tip.contains("separated by spaces"), tip);

        run(() -> {
            editor.setCaretPosition(12);
            var typed = new KeyEvent(editor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'i');
            for (var listener : editor.getKeyListeners()) listener.keyTyped(typed);
        });
        assertEquals("while", await(Window.class, JList.class).getModel().getElementAt(0));
    }

    @Test
    void aboutShowsTheVersion() throws Exception {
        click("About ZPE");
        assertTrue(await(BalfAboutDialog.class, JTextArea.class).getText().startsWith("ZPE version 1.14.6."));
    }

    @Test
    void getParamsReadsRequiredOptionalAndVariadicParameters() {
        assertEquals("[a=string, b=number, rest=mixed]",
                ZPEMacroInterface.getParams("f ({string} a, [{number} b], [{mixed} rest...])").toString());
        assertEquals("[func=string, as_html=boolean]",
                ZPEMacroInterface.getParams("g ({string} func[, {boolean} as_html])").toString());
        assertEquals("[]", ZPEMacroInterface.getParams("no parentheses").toString());
    }
}
