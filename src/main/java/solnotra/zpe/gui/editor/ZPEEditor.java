/*
 * Builds one editor window: a code view over an output area in a vertical split, with File, Script
 * and Help menus whose actions share the file field, the output area and the footer. Open and Save
 * read and write through FileHelperFunctions. Run passes the text to ZPEConsole.run, which fills
 * the output area and reports the end status to the footer, while Validate only compiles the text.
 * The footer must exist before any action runs, since each of them writes its status there.
 */
package solnotra.zpe.gui.editor;

import solnotra.FileHelperFunctions;
import solnotra.codeeditor.CodeEditorView;
import solnotra.ui.components.BalfFooter;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.ui.windows.BalfWindow;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.gui.ZPEConsole;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The ZPE editor window: a YASS editor with a menu to open, save, run and validate the script,
 * an output pane for what a run prints, and a footer with the file name and the last status.
 */
public class ZPEEditor {

    /**
     * Theme colour shared by the footer, the BalfLaf window and the About dialog.
     */
    private static final Color THEME = new Color(126, 76, 152);

    final JFrame frame;
    final CodeEditorView view = new CodeEditorView(null, "\"'", "$", false);
    /**
     * Shared by Run and Validate; each replaces what the area held.
     */
    final JTextArea output = ZPEConsole.outputArea();
    final BalfMenuBar menu = new BalfMenuBar(Color.WHITE, Color.BLACK);
    private final BalfFooter footer;
    private final ImageIcon logo = new ImageIcon(ZPEEditor.class.getResource("/files/ZPELogoLighter.png"));
    /* The file that Save writes, or null for a new script. */
    File file;

    /**
     * Opens an empty editor.
     *
     * @param basicUI true for a plain window instead of a BalfLaf one
     */
    public static void StartEditor(boolean basicUI) {
        StartEditor(null, basicUI);
    }

    /**
     * Opens the editor with a file loaded.
     *
     * @param file    the file to open, or null for an empty editor
     * @param basicUI true for a plain window instead of a BalfLaf one
     */
    public static void StartEditor(String file, boolean basicUI) {
        ZPEEditor editor = new ZPEEditor(basicUI);
        if (file != null) {
            // Loading comes after construction because the constructor ends with newScript, which
            // would clear the loaded text; a file that cannot be read leaves an empty, untitled
            // editor with an error status.
            editor.open(new File(file));
        }
        editor.frame.setVisible(true);
    }

    ZPEEditor(boolean basicUI) {
        // Both branches assign frame and footer exactly once; the plain window gets its icon, menu
        // bar and footer attached here, while BalfWindow supplies its own footer.
        if (basicUI) {
            frame = new JFrame("ZPE Editor");
            frame.setIconImage(logo.getImage());
            frame.setJMenuBar(menu);
            footer = new BalfFooter("", THEME, Color.WHITE, 0, frame);
            frame.add(footer, BorderLayout.SOUTH);
        } else {
            BalfWindow window = new BalfWindow("ZPE Editor", 10, THEME, Color.WHITE, logo);
            window.initialise();
            window.setMenu(menu);
            footer = window.getFooter();
            frame = window;
        }
        // Closing either kind of window ends the whole program.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        view.setKeywords(ZPEKit.getKeywordSet(view));
        for (String name : ZPEKit.getBuiltInFunctions()) {
            // The tooltip ignores the word it is given and builds its HTML from the captured
            // function name.
            view.setTooltipInfo(name, word -> "<html><b>" + ZPEKit.getFunctionManualHeader(name) + "</b><br>"
                    + ZPEKit.getFunctionManualEntry(name) + "</html>");
            view.addAutoCompleteItem(name, CodeEditorView.AutoCompleteItemType.Function);
        }
        for (String keyword : ZPEKit.getKeywords()) {
            view.addAutoCompleteItem(keyword, CodeEditorView.AutoCompleteItemType.Keyword);
        }
        for (String type : ZPEKit.getTypeKeywords()) {
            view.addAutoCompleteItem(type, CodeEditorView.AutoCompleteItemType.Type);
        }
        view.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        BalfScrollbarPane editorPane = new BalfScrollbarPane(view.getEditor());
        view.setWrapper(editorPane);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, editorPane, new BalfScrollbarPane(output));
        // The editor pane gets three quarters of any extra height when the window is resized.
        split.setResizeWeight(0.75);
        frame.add(split, BorderLayout.CENTER);

        BalfMenuBar.Menu fileMenu = menu("File");
        item(fileMenu, "New", KeyEvent.VK_N, e -> newScript());
        item(fileMenu, "Open", KeyEvent.VK_O, e -> {
            JFileChooser chooser = chooser();
            if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                open(chooser.getSelectedFile());
            }
        });
        item(fileMenu, "Save", KeyEvent.VK_S, e -> save());
        item(fileMenu, "Save As", 0, e -> saveAs());
        fileMenu.add(new BalfMenuBar.Separator(menu));
        item(fileMenu, "Exit", KeyEvent.VK_Q, e -> System.exit(0));
        BalfMenuBar.Menu scriptMenu = menu("Script");
        item(scriptMenu, "Run", KeyEvent.VK_R, e -> run());
        item(scriptMenu, "Validate", 0, e -> validate());
        item(menu("Help"), "About", 0, e -> new BalfAboutDialog(frame, "ZPE Editor",
                "ZPE version " + ZPE.VERSION_NUMBER_MAJOR + "." + ZPE.VERSION_NUMBER_MINOR + " build " + ZPE.getBuildVersion()
                        + " [" + ZPE.VERSION_NAME + "]\n" + ZPE.YASS_VERSION_NAME, null, logo, THEME, Color.WHITE).setVisible(true));

        // Runs after the footer is set, leaving an empty script titled Untitled.
        newScript();
        frame.setSize(860, 620);
        frame.setLocationRelativeTo(null);
    }

    private BalfMenuBar.Menu menu(String text) {
        BalfMenuBar.Menu m = new BalfMenuBar.Menu(text, menu);
        menu.add(m);
        return m;
    }

    /* Adds an item; a key other than 0 is its shortcut with the menu shortcut modifier. */
    private void item(BalfMenuBar.Menu m, String text, int key, ActionListener action) {
        BalfMenuBar.MenuItem item = new BalfMenuBar.MenuItem(text, menu);
        // A key of 0 means no shortcut, as for Save As, Validate and About; otherwise the modifier
        // is the platform's menu key, such as Ctrl or Command.
        if (key != 0) {
            item.setAccelerator(KeyStroke.getKeyStroke(key, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        }
        item.addActionListener(action);
        m.add(item);
    }

    private JFileChooser chooser() {
        // For a new script the chooser starts in the working directory; for a saved one it starts
        // in that file's folder.
        JFileChooser chooser = new JFileChooser(file == null ? new File(".") : file.getParentFile());
        chooser.setFileFilter(new FileNameExtensionFilter("YASS files (*.yas)", "yas"));
        return chooser;
    }

    private void status(String text) {
        footer.setStatusText(text);
    }

    private void setFile(File f) {
        file = f;
        footer.setText(f == null ? "Untitled" : f.getName());
    }

    void newScript() {
        view.setText("");
        output.setText("");
        setFile(null);
        status("");
    }

    /**
     * Loads a file into the editor; one that cannot be read leaves the editor as it was.
     */
    void open(File f) {
        try {
            // The read happens before any change, so a failed read leaves the text, the file and
            // the footer name untouched.
            view.setText(FileHelperFunctions.readFileAsString(f.getPath()));
            view.setCaretPosition(0);
            setFile(f);
            status("Opened");
        } catch (IOException e) {
            status("Could not open " + f.getName());
        }
    }

    /**
     * Writes the script to its file, asking for one when it has none.
     */
    void save() {
        // With no file, saveAs asks for one and calls back into save only after setting it, so
        // this cannot loop; cancelling the dialog saves nothing.
        if (file == null) {
            saveAs();
            return;
        }
        try {
            FileHelperFunctions.writeFile(file.getPath(), view.getText(), false);
            status("Saved");
        } catch (IOException e) {
            status("Could not save " + file.getName());
        }
    }

    private void saveAs() {
        JFileChooser chooser = chooser();
        if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
            // The file is set before writing, so a failed write still leaves the footer naming the
            // chosen file.
            setFile(chooser.getSelectedFile());
            save();
        }
    }

    private void run() {
        // Clearing the area first and passing it to ZPEConsole.run lets the new run take the area
        // over; status then receives Finished, Exited with status N or Failed on the event thread.
        output.setText("");
        status("Running");
        ZPEConsole.run(view.getText(), ZPEInstance.USER_DEFINED_PERMISSION_LEVEL, new ZPEString[0], output, false, this::status);
    }

    private void validate() {
        try {
            // Compiles without running; only a CompileException is shown as invalid, and any other
            // exception propagates to the menu action.
            ZPEKit.validateCode(view.getText());
            output.setText("The script is valid.");
            status("Valid");
        } catch (CompileException e) {
            output.setText(e.getMessage());
            status("Invalid");
        }
    }
}
