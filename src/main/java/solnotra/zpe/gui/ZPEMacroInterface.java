/*
 * Builds a Swing window for writing, running and storing scripts against a given runtime
 * environment. The constructor redirects the environment's output into the lower text area and
 * loads keywords, tooltips and autocomplete entries into the code editor. It then asks
 * createMenuBar for menus whose actions read and replace the editor text. The fields currentMacro,
 * addAsNewMacroButton and saveCurrentMacroItem form shared state: opening a stored macro selects
 * it and swaps which macro item is visible, and New clears it again. Callers register listeners to
 * receive the editor text when the user adds or saves a macro, and the shown code never writes to
 * the macro map itself.
 */
package solnotra.zpe.gui;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.codeeditor.CodeEditorView;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.ui.os.windows.WindowsEffects;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serial;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.SimpleAttributeSet;

/**
 * The code editing interface.
 */
@SuppressWarnings("Convert2Lambda")
public class ZPEMacroInterface extends JFrame {

    @Serial
    private static final long serialVersionUID = 4508802298090684343L;

    /**
     * Palette shared by the panels, borders and labels built below; changing one value restyles
     * every component that uses it.
     */
    private static final Color WINDOW_BACKGROUND = new Color(245, 245, 247);
    private static final Color PANEL_BACKGROUND = Color.WHITE;
    private static final Color BORDER_COLOR = new Color(224, 224, 228);
    private static final Color SUBTLE_TEXT = new Color(110, 110, 115);
    private static final Color TITLE_TEXT = new Color(55, 55, 60);
    /**
     * Shared by the Save As and Open choosers. Save As turns off the all-files option so only this
     * filter is offered; Open keeps both.
     */
    static FileNameExtensionFilter fileFilter = new FileNameExtensionFilter("YASS files (*.yas)", "yas");
    /**
     * The default initial text.
     */
    final String initialText;
    /**
     * Parent for the message dialogs shown from the validation and website actions.
     */
    private final ZPEMacroInterface owner = this;
    /**
     * Receives everything the runtime prints, through the stream set up in the constructor, and is
     * cleared at the start of each execution.
     */
    private final JTextArea outputBox;
    /**
     * Both lists start empty and are called in registration order when the matching macro item is
     * clicked; with no listener registered, those items do nothing.
     */
    private final List<AddAsMacroButtonClickedListener> addMacroButtonClickedListeners = new ArrayList<>();
    private final List<SaveMacroButtonClickedListener> saveMacroButtonClickedListeners = new ArrayList<>();
    /**
     * The editor UI
     */
    CodeEditorView mainSyntax;
    /**
     * The runtime environment
     */
    ZPERuntimeEnvironment environment;
    /**
     * The current macro name
     */
    String currentMacro = null;
    /**
     * Visible while no stored macro is loaded; hidden when one is opened from the Macros menu and
     * shown again by New.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    BalfMenuBar.MenuItem addAsNewMacroButton;
    /**
     * Shown only after a stored macro is picked, at which point currentMacro holds its name; New
     * hides it again.
     */
    @SuppressWarnings("FieldCanBeLocal")
    BalfMenuBar.MenuItem saveCurrentMacroItem;
    /**
     * Same object as environment; both are assigned from the constructor argument.
     */
    private final ZPERuntimeEnvironment runtime;

    /**
     * The main view to display when using this interface.
     *
     * @param runtimeEnvironment The ZPE runtime environment (see {@link ZPERuntimeEnvironment}).
     * @param linkedObjects The objects that are global in this environment.
     * @param currentMacros The list of currently saved macros.
     */
    public ZPEMacroInterface(ZPERuntimeEnvironment runtimeEnvironment, ZPEObject[] linkedObjects, HashMap<String, String> currentMacros) {
        // Keeps the menus inside the window on macOS rather than in the system menu bar; set
        // before the menu bar is created.
        if (HelperFunctions.isMac()) {
            System.setProperty("apple.laf.useScreenMenuBar", "false");
        }

        this.runtime = runtimeEnvironment;

        this.outputBox = new JTextArea(4, 40);

        // Set on the engine class before any script runs from this window; because the field is
        // static, the change is seen by every other use of ZPE in the process.
        ZPE.IGNORE_STARTUP = true;

        // Every print from the runtime goes into outputBox; the stream posts each write to the
        // event thread, so scripts may print from any thread.
        JTextAreaOutputStream outStream = new JTextAreaOutputStream(this.outputBox);
        runtimeEnvironment.setOut(new PrintStream(outStream));

        // Command on macOS and Control elsewhere; every accelerator in createMenuBar uses it.
        int modifierKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        // Closing disposes this window rather than only hiding it, releasing its native resources.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                e.getWindow().dispose();
            }
        });

        // If the system look and feel cannot be loaded, the current one stays; the empty divider
        // border removes the line Swing would draw on the split pane divider.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            UIManager.put("SplitPaneDivider.border", BorderFactory.createEmptyBorder());
        } catch (Exception e1) {
            //ignore
        }

        // Lets content extend under a transparent title bar on macOS; the menu bar inset and empty
        // title below depend on this.
        if (HelperFunctions.isMac()) {
            this.getRootPane().putClientProperty("apple.awt.fullWindowContent", true);
            this.getRootPane().putClientProperty("apple.awt.transparentTitleBar", true);
        }

        environment = runtimeEnvironment;

        JPanel mainPanel = new JPanel(new BorderLayout(0, 0));
        mainPanel.setBackground(WINDOW_BACKGROUND);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 8, 2));
        getContentPane().add(mainPanel);

        BalfScrollbarPane scrollPane = new BalfScrollbarPane();
        scrollPane.setBackground(PANEL_BACKGROUND);
        scrollPane.getViewport().setBackground(PANEL_BACKGROUND);
        scrollPane.setEnabled(false);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
        // The vertical bar always shows, so the editor width does not jump as text grows, and
        // lines are never scrolled sideways.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        mainSyntax = new CodeEditorView(null, "\"'", "$", false);
        // Editor popups get native Windows 11 effects and small rounded corners only when those
        // effects are available; on other systems style does nothing.
        mainSyntax.setPopupWindowStyler(new CodeEditorView.PopupWindowStyler() {
            @Override
            public boolean usesNativeOpaqueWindow() {
                return HelperFunctions.isWindows11() && WindowsEffects.nativeEffectsAvailable();
            }

            @Override
            public void style(JWindow window, boolean darkMode) {
                if (usesNativeOpaqueWindow()) {
                    WindowsEffects.applyModernWindowsEffects(window, darkMode);
                    WindowsEffects.setCornerPreference(window, WindowsEffects.DWMWCP_ROUNDSMALL);
                }
            }
        });

        // Starts from the language keyword set and adds each linked object's id, so those names
        // highlight like keywords; a duplicate id just overwrites the same entry.
        HashMap<String, SimpleAttributeSet> YASSKeywords = ZPEKit.getKeywordSet(mainSyntax);
        StringBuilder editorComment = new StringBuilder();

        for (ZPEObject o : linkedObjects) {
            YASSKeywords.put(o.getId(), mainSyntax.DEFAULT_KEYWORD);
        }

        // Clearing first means only this combined set is active.
        mainSyntax.clearKeywords();
        mainSyntax.setKeywords(YASSKeywords);
        editorComment.append("\n");

        String[] keywords = ZPEKit.getBuiltInFunctions();

        // Each built-in function gets a callback that builds its tooltip HTML through
        // getTooltipFunctionInfo.
        for (String s : keywords) {
            mainSyntax.setTooltipInfo(s, e -> getTooltipFunctionInfo(s));
        }

        // Autocomplete entries are tagged by kind. Language keywords, type keywords and built-in
        // functions each get their own tag, and built-in structure names are tagged as types.
        for (String keyword : ZPEKit.getKeywords()) {
            mainSyntax.addAutoCompleteItem(keyword, CodeEditorView.AutoCompleteItemType.Keyword);
        }
        for (String keyword : ZPEKit.getTypeKeywords()) {
            mainSyntax.addAutoCompleteItem(keyword, CodeEditorView.AutoCompleteItemType.Type);
        }
        for (String function : ZPEKit.getBuiltInFunctions()) {
            mainSyntax.addAutoCompleteItem(function, CodeEditorView.AutoCompleteItemType.Function);
        }

        for (String s : ZPEInstance.getBuiltInStructuresNames()) {
            mainSyntax.addAutoCompleteItem(s, CodeEditorView.AutoCompleteItemType.Type);
        }

        // initialText is what New restores; it holds only the text built in editorComment, without
        // the heading line that setText adds below.
        this.initialText = editorComment.toString();
        mainSyntax.setAttributeColor(CodeEditorView.ATTR_TYPE.Normal, Color.black);
        mainSyntax.setBorder(BorderFactory.createEmptyBorder(12, 8, 8, 8));
        mainSyntax.setWrapper(scrollPane);

        if (HelperFunctions.isMac()) {
            mainSyntax.setFont(new Font("Consolas", Font.PLAIN, 14));
        } else {
            mainSyntax.setFont(new Font("Courier New", Font.PLAIN, 14));
        }

        // The editor component sits in the row header of the scroll pane rather than in its
        // viewport.
        scrollPane.setRowHeaderView(mainSyntax.getEditor());
        mainSyntax.setFontSize(14);
        mainSyntax.repaint();

        mainSyntax.setText("// ZPE Macro Scripting Interface\n" + editorComment);
        // Built after the editor exists because the menu actions read and replace its text.
        BalfMenuBar menuBar = createMenuBar(modifierKey, linkedObjects, currentMacros, scrollPane);
        add(menuBar, BorderLayout.NORTH);
        if (HelperFunctions.isMac()) {
            // The left inset of 78 pixels keeps the menus clear of the window buttons drawn over
            // the transparent title bar.
            menuBar.setBorder(BorderFactory.createEmptyBorder(0, 78, 0, 10));
        }

        setSize(new Dimension(820, 560));

        if (HelperFunctions.isMac()) {
            menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width, 30));
            menuBar.setMinimumSize(new Dimension(0, 30));

            setMinimumSize(new Dimension(820, 560));
        }

        JPanel bottomPanel = createOutputPanel();

        // Editor on top, output below. The divider starts 360 pixels down, and a weight of 0.84
        // gives the editor 84% of any resize: growing the window by 100 pixels adds 84 to the
        // editor and 16 to the output.
        JSplitPane editorOutputSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        editorOutputSplitPane.setTopComponent(wrapEditor(scrollPane));
        editorOutputSplitPane.setBottomComponent(bottomPanel);
        editorOutputSplitPane.setDividerLocation(360);
        editorOutputSplitPane.setResizeWeight(0.84);
        editorOutputSplitPane.setContinuousLayout(true);
        editorOutputSplitPane.setBorder(BorderFactory.createEmptyBorder());
        editorOutputSplitPane.setBackground(WINDOW_BACKGROUND);
        editorOutputSplitPane.setDividerSize(1);

        JPanel rightContainer = new JPanel(new BorderLayout());
        rightContainer.setBackground(PANEL_BACKGROUND);
        rightContainer.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        rightContainer.add(editorOutputSplitPane, BorderLayout.CENTER);

        mainPanel.add(rightContainer, BorderLayout.CENTER);

        JLabel footerLabel = new JLabel("© Alex Example 2015 – 2026", SwingConstants.CENTER);
        footerLabel.setBorder(BorderFactory.createEmptyBorder(8, 4, 0, 4));
        footerLabel.setOpaque(false);
        footerLabel.setForeground(SUBTLE_TEXT);
        footerLabel.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 11));
        mainPanel.add(footerLabel, BorderLayout.SOUTH);

        // On macOS the title is left empty, since the transparent title bar sits over the menu
        // bar.
        if (HelperFunctions.isMac()) {
            setTitle("");
        } else {
            setTitle("ZPE Macro Interface Editor");
        }

    }

    /**
     * Parses a manual header such as foo({string} s, [{number} n]) into (name, type) pairs. It
     * skips to just past the first '(' and stops at ')'; types sit in braces, and names run until
     * a comma, bracket, parenthesis or dot. Tracing that example gives s with type string; then at
     * '[' the index moves onto the brace and yields n with type number, and the ']' after it is
     * consumed. Without a '(' the first loop ends at the end of the string and an empty list is
     * returned.
     */
    static ArrayList<AbstractMap.SimpleEntry<String, String>> getParams(String function) {
        ArrayList<AbstractMap.SimpleEntry<String, String>> array = new ArrayList<>();

        int i;
        for (i = 0; i < function.length(); i++) {
            if (function.charAt(i) == '(') {
                i++;
                break;
            }
        }

        boolean optional = false;
        for (; i < function.length(); i++) {
            if (function.charAt(i) == ')') {
                break;
            }

            // A '[' marks the start of an optional group; the index steps onto the brace that
            // follows.
            if (function.charAt(i) == '[') {
                optional = true;
                i++;
            }

            if (function.charAt(i) == '{') {
                StringBuilder dataType = new StringBuilder();
                StringBuilder name = new StringBuilder();

                i++;

                for (; i < function.length(); i++) {
                    if (function.charAt(i) == '}') {
                        break;
                    }

                    dataType.append(function.charAt(i));
                }

                // Steps past the closing brace before skipping spaces to reach the name.
                i++;

                for (; i < function.length(); i++) {
                    if (function.charAt(i) != ' ') {
                        break;
                    }
                }

                for (; i < function.length(); i++) {
                    if (function.charAt(i) == ',' || function.charAt(i) == ')' || function.charAt(i) == '[' || function.charAt(i) == ']' || function.charAt(i) == '.') {
                        break;
                    }
                    name.append(function.charAt(i));
                }

                // Skips trailing dots, so a name written as args... is stored as args.
                for (; i < function.length(); i++) {
                    if (function.charAt(i) != '.') {
                        break;
                    }
                }

                // Backs up one so the outer loop's increment lands on this '[' again and the next
                // parameter is entered as optional.
                if (function.charAt(i) == '[') {
                    i--;
                }

                AbstractMap.SimpleEntry<String, String> entry = new AbstractMap.SimpleEntry<>(name.toString(), dataType.toString());
                array.add(entry);

                // Consumes the closing bracket of an optional group.
                if (function.charAt(i) == ']') {
                    optional = false;
                    i++;
                }
            }

        }

        return array;
    }

    /**
     * Builds the File, Edit, Script and Help menus, plus the Objects and Macros menus when their
     * inputs allow. Every action works on mainSyntax, and the macro items also read and change
     * currentMacro and the two macro item fields.
     */
    private BalfMenuBar createMenuBar(int modifierKey, ZPEObject[] linkedObjects, HashMap<String, String> currentMacros, JScrollPane scrollPane) {
        BalfMenuBar menuBar = new BalfMenuBar(Color.white, Color.black);
        this.addAsNewMacroButton = new BalfMenuBar.MenuItem("Use as new Macro", menuBar);
        this.saveCurrentMacroItem = new BalfMenuBar.MenuItem("Save current macro", menuBar);
        menuBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        menuBar.setBackground(new Color(252, 252, 253));
        menuBar.setOpaque(true);

        BalfMenuBar.Menu fileMenu = new BalfMenuBar.Menu("File", menuBar);
        menuBar.add(fileMenu);

        BalfMenuBar.MenuItem newMenuItem = new BalfMenuBar.MenuItem("New", menuBar);
        newMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, modifierKey));
        // Returns to an unsaved script: the editor gets initialText, no macro is selected, and
        // only the add-as-macro item is shown.
        newMenuItem.addActionListener(e -> {
            this.mainSyntax.setText(initialText);
            this.currentMacro = null;
            this.addAsNewMacroButton.setVisible(true);
            this.saveCurrentMacroItem.setVisible(false);
        });
        fileMenu.add(newMenuItem);

        BalfMenuBar.MenuItem saveAsMenuItem = new BalfMenuBar.MenuItem("Save As", menuBar);
        saveAsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifierKey));
        saveAsMenuItem.addActionListener(e -> {
            //showing a save, open or close window
            JFileChooser fc = new JFileChooser();
            fc.addChoosableFileFilter(fileFilter);
            fc.setAcceptAllFileFilterUsed(false);
            int returnVal = fc.showSaveDialog(this.getContentPane());

            //if the OK button was clicked
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile(); //getting the selected file
                //attempt to write the file
                try {
                    String path = file.getAbsolutePath();
                    // Adds the extension when the chosen name lacks it, so demo becomes demo.yas,
                    // while demo.yas is kept as it is.
                    if (!path.endsWith(".yas")) {
                        path += ".yas";
                    }
                    FileHelperFunctions.writeFile(path, mainSyntax.getText(), false);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, "The file could not be saved.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        fileMenu.add(saveAsMenuItem);

        fileMenu.add(new BalfMenuBar.Separator(menuBar));

        BalfMenuBar.MenuItem openMenuItem = new BalfMenuBar.MenuItem("Open", menuBar);
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, modifierKey));
        openMenuItem.addActionListener(e -> {
            //showing a save, open or close window
            JFileChooser fc = new JFileChooser();
            fc.addChoosableFileFilter(fileFilter);
            int returnVal = fc.showOpenDialog(this.getContentPane());

            //if the OK button was clicked
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile(); //getting the selected file
                //attempt to read the file
                try {
                    this.mainSyntax.setText(FileHelperFunctions.readFileAsString(file.getAbsolutePath()));
                    // Deferred so that the caret and scroll reset run after the editor has
                    // processed the new text, leaving the view at the top of the opened file.
                    SwingUtilities.invokeLater(() -> {
                        this.mainSyntax.setCaretPosition(0);
                        scrollPane.getVerticalScrollBar().setValue(0);
                    });
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this.getContentPane(), "The file could not be opened.", "Error", JOptionPane.ERROR_MESSAGE);
                }

            }
        });
        fileMenu.add(openMenuItem);

        BalfMenuBar.Menu editMenu = new BalfMenuBar.Menu("Edit", menuBar);
        menuBar.add(editMenu);

        BalfMenuBar.MenuItem cutMenuItem = new BalfMenuBar.MenuItem("Cut", menuBar);
        cutMenuItem.addActionListener(e -> this.mainSyntax.cut());
        cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, modifierKey));
        editMenu.add(cutMenuItem);

        BalfMenuBar.MenuItem copyMenuItem = new BalfMenuBar.MenuItem("Copy", menuBar);
        copyMenuItem.addActionListener(e -> this.mainSyntax.copy());
        copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, modifierKey));
        editMenu.add(copyMenuItem);

        BalfMenuBar.MenuItem pasteMenuItem = new BalfMenuBar.MenuItem("Paste", menuBar);
        pasteMenuItem.addActionListener(e -> this.mainSyntax.paste());
        pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, modifierKey));
        editMenu.add(pasteMenuItem);

        // Objects menu
        if (linkedObjects.length > 0) {
            BalfMenuBar.Menu objectsMenu = new BalfMenuBar.Menu("Objects", menuBar);
            menuBar.add(objectsMenu);
            for (ZPEObject o : linkedObjects) {
                BalfMenuBar.MenuItem menuItem = new BalfMenuBar.MenuItem(o.getId(), menuBar);
                menuItem.addActionListener(e -> {
                    ZPEMacroInterfaceObjectViewer viewer = new ZPEMacroInterfaceObjectViewer(o);
                    viewer.setVisible(true);
                });

                objectsMenu.add(menuItem);
            }
        }

        // Macros menu
        if (currentMacros != null) {
            BalfMenuBar.Menu macroMenu = new BalfMenuBar.Menu("Macros", menuBar);
            macroMenu.add(this.addAsNewMacroButton);
            // Passes the current editor text to every add listener; naming and storing the macro
            // is left to them.
            this.addAsNewMacroButton.addActionListener(e -> {
                for (AddAsMacroButtonClickedListener listener : this.addMacroButtonClickedListeners) {
                    listener.onAddAsMacroButtonClicked(this.mainSyntax.getText());
                }
            });
            this.saveCurrentMacroItem = new BalfMenuBar.MenuItem("Save macro", menuBar);
            macroMenu.add(this.saveCurrentMacroItem);
            this.saveCurrentMacroItem.setVisible(false);
            // Reports the selected macro name and the editor text to every save listener.
            this.saveCurrentMacroItem.addActionListener(e -> {
                for (SaveMacroButtonClickedListener listener : this.saveMacroButtonClickedListeners) {
                    listener.onSaveMacroButtonClicked(this.currentMacro, this.mainSyntax.getText());
                }
            });

            if (!currentMacros.isEmpty()) {
                macroMenu.addSeparator();
                // Each item captures its macro name and looks up the text in the map when clicked,
                // so later changes to that map are reflected. Picking one hides the add item and
                // shows the save item.
                for (String macro : currentMacros.keySet()) {
                    BalfMenuBar.MenuItem menuItem = new BalfMenuBar.MenuItem(macro, menuBar);
                    menuItem.addActionListener(e -> {
                        this.saveCurrentMacroItem.setVisible(true);
                        this.addAsNewMacroButton.setVisible(false);
                        this.currentMacro = macro;
                        this.mainSyntax.setText(currentMacros.get(macro));
                    });
                    macroMenu.add(menuItem);
                }
            }

            menuBar.add(macroMenu);
        }

        // Script Menu
        BalfMenuBar.Menu scriptMenu = new BalfMenuBar.Menu("Script", menuBar);
        menuBar.add(scriptMenu);

        BalfMenuBar.MenuItem executeMenuItem = new BalfMenuBar.MenuItem("Execute", menuBar);
        // Modifier+F5, which is Control+F5 outside macOS.
        executeMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, modifierKey));
        executeMenuItem.addActionListener(e -> this.executeCode(linkedObjects));
        scriptMenu.add(executeMenuItem);

        scriptMenu.add(new BalfMenuBar.Separator(menuBar));

        BalfMenuBar.MenuItem validateScriptMenuItem = new BalfMenuBar.MenuItem("Validate Script", menuBar);
        // A false result and a CompileException both report the code as invalid.
        validateScriptMenuItem.addActionListener(e -> {
            try {
                if (ZPEKit.validateCode(mainSyntax.getText())) {
                    JOptionPane.showMessageDialog(owner, "Your code is valid", "ZPE Code Validation", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(owner, "Your code is invalid", "ZPE Code Validation", JOptionPane.ERROR_MESSAGE);
                }
            } catch (CompileException ex) {
                JOptionPane.showMessageDialog(owner, "Your code is invalid", "ZPE Code Validation", JOptionPane.ERROR_MESSAGE);
            }
        });
        scriptMenu.add(validateScriptMenuItem);

        BalfMenuBar.Menu helpMenu = new BalfMenuBar.Menu("Help", menuBar);
        menuBar.add(helpMenu);

        BalfMenuBar.MenuItem aboutMenuItem = new BalfMenuBar.MenuItem("About ZPE", menuBar);
        aboutMenuItem.addActionListener(e -> this.showAboutDialog());
        helpMenu.add(aboutMenuItem);

        helpMenu.add(new BalfMenuBar.Separator(menuBar));

        BalfMenuBar.MenuItem websiteItem = new BalfMenuBar.MenuItem("Visit the ZPE website", menuBar);
        websiteItem.addActionListener(e -> {
            try {
                HelperFunctions.openWebsite("https://www.zpe-project.example/projects/zpe/");
            } catch (URISyntaxException | IOException ex) {
                JOptionPane.showMessageDialog(owner, "Could not load the website.", "Failure", JOptionPane.ERROR_MESSAGE);
            }
        });
        helpMenu.add(websiteItem);
        return menuBar;
    }

    /**
     * Puts the editor scroll pane in a white panel with a one-pixel line under it, separating it
     * from the output area.
     */
    private JPanel wrapEditor(JScrollPane scrollPane) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(PANEL_BACKGROUND);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)));
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Configures the shared outputBox as read-only, word-wrapping text and places it under an
     * Immediate Output label. The box itself was created in the constructor, before the runtime
     * stream was pointed at it.
     */
    private JPanel createOutputPanel() {
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setBackground(WINDOW_BACKGROUND);
        bottomPanel.setBorder(new EmptyBorder(8, 0, 0, 0));

        JLabel outputLabel = new JLabel("Immediate Output");
        outputLabel.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 12));
        outputLabel.setForeground(TITLE_TEXT);
        outputLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 10));

        outputBox.setEditable(false);
        outputBox.setLineWrap(true);
        outputBox.setWrapStyleWord(true);
        outputBox.setBackground(PANEL_BACKGROUND);
        outputBox.setForeground(new Color(20, 20, 22));
        outputBox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        if (HelperFunctions.isMac()) {
            outputBox.setFont(new Font("SF Mono", Font.PLAIN, 13));
        } else {
            outputBox.setFont(new Font("Courier New", Font.PLAIN, 13));
        }

        BalfScrollbarPane outputScroll = new BalfScrollbarPane(outputBox);
        outputScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        outputScroll.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        outputScroll.setViewportBorder(BorderFactory.createEmptyBorder());
        outputScroll.getViewport().setBackground(PANEL_BACKGROUND);

        JPanel outputCard = new JPanel(new BorderLayout());
        outputCard.setBackground(WINDOW_BACKGROUND);
        outputCard.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));

        outputCard.add(outputLabel, BorderLayout.NORTH);
        outputCard.add(outputScroll, BorderLayout.CENTER);

        bottomPanel.add(outputCard, BorderLayout.CENTER);

        return bottomPanel;
    }

    /**
     * Shows a modal about box with the engine's version and build details and a button that opens
     * the project site. It also scales the project logo to 60 by 60 pixels, which then becomes
     * this window's icon as well. Application modality blocks input to every other window until
     * the dialog closes.
     */
    private void showAboutDialog() {
        String msg = "";
        msg += "ZPE version " + ZPE.getVersionNumber() + " [" + ZPE.getVersionName() + "]\n";
        msg += "Built on: " + ZPE.getBuildDate() + " at " + ZPE.getBuildTime() + "\n";
        msg += "Copyright Alex Example 2011 - 2026";
        msg += "\n\n";
        msg += "Powered by Zenith Parsing Engine version 1.5";

        msg += "\n\nFor more information visit\nhttps://www.zpe-project.example/projects/zpe/";

        // Getting the button
        BalfButton btnVisitWebsiteButton = new BalfButton("More", 15);
        btnVisitWebsiteButton.addActionListener(event -> {
            try {
                HelperFunctions.openWebsite("https://www.zpe-project.example/projects/zpe/");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this.getContentPane(), "Could not open the ZPE website", "Failure", JOptionPane.ERROR_MESSAGE);
            }
        });

        // Getting the image
        URL imagePath = this.getClass().getResource("/files/ZPELogoLighter.png");
        assert imagePath != null;
        ImageIcon lighterLogoFull = new ImageIcon(imagePath);

        Image newimg = lighterLogoFull.getImage().getScaledInstance(60, 60, Image.SCALE_SMOOTH);
        ImageIcon lighterLogo = new ImageIcon(newimg);

        try {
            this.setIconImage(lighterLogo.getImage());
        } catch (Exception e) {
            //ignore
        }

        // Displaying the dialog
        JDialog dlg = new BalfAboutDialog(this, "ZPE & YASS", msg, btnVisitWebsiteButton, lighterLogo, new Color(126, 76, 152), Color.white);

        dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        dlg.setVisible(true);
    }

    /**
     * Clears the previous output, exposes each object under its id as a script variable, and
     * interprets the editor text in the shared environment. When two objects share an id, the
     * later one in the array wins. Compile errors and breakpoint halts show their message, an exit
     * halt is prefixed with Exit Halt, and any other exception is shown with its stack trace
     * printed.
     */
    private void executeCode(ZPEObject[] modifiableObjects) {
        outputBox.setText("");
        Map<String, ZPEType> vars = new HashMap<>();
        for (ZPEObject o : modifiableObjects) {
            vars.put(o.getId(), o);
        }
        String code = this.mainSyntax.getText();
        try {
            ZPEKit.interpret(this.environment, code, new ZPEType[]{}, false, vars, false);
        } catch (CompileException | BreakPointHalt ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage());
        } catch (ExitHalt ex) {
            JOptionPane.showMessageDialog(this, "Exit Halt: " + ex.getMessage());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "An unexpected error occurred: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Adds a listener which will be called when the user clicks to add the YASS code as a macro
     * @param listener the listener to call
     */
    public void addAddNewMacroButtonListener(AddAsMacroButtonClickedListener listener) {
        // Listeners are never removed, and one registered twice is called twice.
        this.addMacroButtonClickedListeners.add(listener);
    }

    /**
     * Adds a listener which will be called when the user saves the YASS code against an existing macro
     * @param listener The listener to call
     */
    public void addSaveMacroButtonListener(SaveMacroButtonClickedListener listener) {
        this.saveMacroButtonClickedListeners.add(listener);
    }

    /**
     * Set the traverse action callback function.
     * @param action The function to be called on each step when running this block
     */
    public void setTraverseAction(Runnable action){
        // Delegates to the shared environment, so the action also applies to runs started from
        // Execute.
        this.environment.setTraverseAction(action);
    }

    /**
     * Builds the tooltip HTML for a built-in function. The signature comes from getParams, with
     * types in italic blue and names in orange joined by commas, so two parameters read as "string
     * s, number n". The return type, manual entry, version and category follow.
     */
    private String getTooltipFunctionInfo(String functionName) {
        String output = "";
        output += "<html>";
        output += "<div style='padding:10px;width:300px;color:#333;'>";
        ArrayList<AbstractMap.SimpleEntry<String, String>> params = ZPEMacroInterface.getParams(ZPEKit.getFunctionManualHeader(functionName));

        StringBuilder header = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            AbstractMap.SimpleEntry<String, String> param = params.get(i);
            String name = param.getKey();
            String type = param.getValue();

            header.append("<span style='color: rgb(2, 87, 172);font-style:italic;'>").append(type).append("</span>").append(" ").append("<span style='color:#f60'>").append(name).append("</span>");
            // Adds a separator between parameters but not after the last one.
            if (i + 1 < params.size()) {
                header.append(", ");
            }
        }

        output += "<div style='margin-bottom:5px;'><code style='font-size:10px;'><span style='font-weight:bold;margin-bottom:20px;color:rgb(135, 16, 148)'>" + functionName + "</span>" + " (" + header + ")" + " : " + ZPEHelperFunctions.typeByteToString(ZPEKit.getFunctionReturnType(functionName)) + "</code></div>";
        output += ZPEKit.getFunctionManualEntryAsStyledHtml(ZPEKit.getFunctionManualEntry(functionName), false);
        output += "<div style='margin:10px 0; color:#222;'>Function version " + ZPEKit.getFunctionVersion(functionName) + "</div>";
        output += "<div style='font-weight:100;margin-bottom:10px;'>Category: " + ZPEKit.getFunctionCategory(functionName) + "</div>";
        output += "<div style='color:#0af'>Click for more information online.</div>";
        output += "</div>";
        output += "</html>";
        return output;
    }

    /**
     * Returns fixed grey help text telling the user to hover over a built-in or application
     * object.
     */
    private String getEmptyApiHtml() {
        return "<html><body style='" +
                "font-family:sans-serif; " +
                "padding:14px; " +
                "color:#999999;" +
                "'>" +
                "<h3 style='margin-top:0;'>Macro Help</h3>" +
                "<p>Hover over a built-in or application object to view help.</p>" +
                "</body></html>";
    }

    /**
     * An interface to be used when adding a function as a macro.
     */
    public interface AddAsMacroButtonClickedListener {
        /**
         * Receives the full editor text as it was at the time of the click.
         */
        void onAddAsMacroButtonClicked(String text);
    }

    /**
     * An interface to be called when saving this current macro.
     */
    public interface SaveMacroButtonClickedListener {
        /**
         * Receives the name of the loaded macro along with the full editor text.
         */
        void onSaveMacroButtonClicked(String macro, String text);
    }

    /**
     * Adapts the output area to an OutputStream so it can back the PrintStream given to the
     * runtime. Each write is posted to the event thread in call order and moves the caret to the
     * end, keeping the newest output in view.
     */
    static class JTextAreaOutputStream extends OutputStream {
        private final JTextArea textArea;

        public JTextAreaOutputStream(JTextArea textArea) {
            this.textArea = textArea;
        }

        @Override
        public void write(int b) {
            SwingUtilities.invokeLater(() -> {
                textArea.append(String.valueOf((char) b));
                textArea.setCaretPosition(textArea.getDocument().getLength());
            });
        }

        @Override
        public void write(byte[] b, int off, int len) {
            // Decoded with the default charset before posting, because the caller may reuse the
            // byte array once write returns.
            String text = new String(b, off, len);
            SwingUtilities.invokeLater(() -> {
                textArea.append(text);
                textArea.setCaretPosition(textArea.getDocument().getLength());
            });
        }
    }


}
