/*
 * Builds the host window on the Swing event thread, gives it a File, Macros and Help menu, then
 * applies a properties file and shows it. The runtime, the linked object "document" and the macro
 * map are made once in open and captured by the editor item's listener. So every macro editor
 * opened from the menu shares them, and edits from one run stay visible to the next. The macro
 * editor's listeners write into that same map, and its traverse action reports the object in the
 * main window's footer.
 */
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.ui.windows.BalfWindow;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.gui.ZPEMacroInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A short host program: a BalfWindow with a menu, a message dialog, an about dialog, themes and
 * its size and place read from a properties file, and a macro editor whose macros change the
 * host's linked object "document".
 *
 * Run from the project folder after building: java -cp target/zpe.jar examples/HostProgram.java
 */
public class HostProgram {

  public static void main(String[] args) {
    // The first command-line argument, when present, is the properties path; otherwise the default
    // is read relative to the working directory.
    String propertiesPath = args.length > 0 ? args[0] : "examples/host.properties";
    // Swing components are built and shown from the event dispatch thread, not from the main
    // thread.
    SwingUtilities.invokeLater(() -> open(propertiesPath));
  }

  static void open(String propertiesPath) {
    Color background = new Color(46, 84, 140);
    BalfWindow window = new BalfWindow("Host program", 12, background, Color.WHITE, null);
    window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    window.initialise();

    BalfMenuBar menuBar = new BalfMenuBar(Color.WHITE, Color.BLACK);
    BalfMenuBar.Menu fileMenu = new BalfMenuBar.Menu("File", menuBar);
    BalfMenuBar.MenuItem messageItem = new BalfMenuBar.MenuItem("Show a message", menuBar);
    // A new dialog is built on each click, opened at 380 by 200.
    messageItem.addActionListener(e -> window.openDialog(
            new BalfDialog(window, "Message", "Hello from the host program.", true), 380, 200));
    BalfMenuBar.MenuItem themeItem = new BalfMenuBar.MenuItem("Open a theme...", menuBar);
    themeItem.addActionListener(e -> window.openThemeUsingDialog());
    BalfMenuBar.MenuItem exitItem = new BalfMenuBar.MenuItem("Exit", menuBar);
    exitItem.addActionListener(e -> System.exit(0));
    fileMenu.add(messageItem);
    fileMenu.add(themeItem);
    fileMenu.add(new BalfMenuBar.Separator(menuBar));
    fileMenu.add(exitItem);
    menuBar.add(fileMenu);

    // These three values live as long as the window, not as long as one editor, because the
    // listener below closes over them.
    ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(0);
    ZPEObject document = new ZPEObject("document");
    // The title starts as "Untitled"; running "Rename" sets it to "Report", and "Show title" then
    // prints the new value.
    document.setProperty("title", new ZPEString("Untitled"));
    HashMap<String, String> macros = new HashMap<>();
    macros.put("Rename", "document->title = \"Report\"\nprint(\"The title is now\", document->title)\n");
    macros.put("Show title", "print(\"The title is\", document->title)\n");
    BalfMenuBar.Menu macroMenu = new BalfMenuBar.Menu("Macros", menuBar);
    BalfMenuBar.MenuItem editorItem = new BalfMenuBar.MenuItem("Open the macro editor", menuBar);
    editorItem.addActionListener(e -> openMacroEditor(window, runtime, document, macros));
    macroMenu.add(editorItem);
    menuBar.add(macroMenu);

    BalfMenuBar.Menu helpMenu = new BalfMenuBar.Menu("Help", menuBar);
    BalfMenuBar.MenuItem aboutItem = new BalfMenuBar.MenuItem("About", menuBar);
    aboutItem.addActionListener(e -> showAbout(window, background));
    helpMenu.add(aboutItem);
    menuBar.add(helpMenu);
    window.setMenu(menuBar);

    window.add(new JLabel("The host program's own content goes here.", SwingConstants.CENTER), BorderLayout.CENTER);
    window.getFooter().setText("Ready");
    window.getFooter().setStatusText("BalfLaf " + BalfLafManager.getBalfLafVersion());

    Properties properties = new Properties();
    try (Reader reader = new FileReader(propertiesPath)) {
      properties.load(reader);
    } catch (IOException e) {
      // A failed read is only reported, and the empty Properties object is still passed on below.
      System.err.println("No window properties read: " + e.getMessage());
    }
    window.readStandardProperties(properties);
    // Shown last, so the properties are applied before the window first appears.
    window.setVisible(true);
  }

  /**
   * Opens the macro editor on the host's runtime, its linked object and its stored macros. The
   * listeners store the editor text in the host's map; the traverse action shows the object in the
   * footer once a run has ended.
   */
  static void openMacroEditor(BalfWindow window, ZPERuntimeEnvironment runtime, ZPEObject document,
          HashMap<String, String> macros) {
    // The document is the only linked object given to the editor.
    ZPEMacroInterface editor = new ZPEMacroInterface(runtime, new ZPEObject[]{document}, macros);
    editor.addAddNewMacroButtonListener(text -> {
      // The name comes from the map's size: with the two starting macros, the first new one is
      // "Macro 3". A key already in the map is replaced.
      String name = "Macro " + (macros.size() + 1);
      macros.put(name, text);
      tell(editor, "The host stored the new macro \"" + name + "\".");
    });
    editor.addSaveMacroButtonListener((name, text) -> {
      // Saving puts the text under its name, which replaces a stored macro of the same name or
      // adds a new one.
      macros.put(name, text);
      tell(editor, "The host saved the macro \"" + name + "\".");
    });
    // The footer update is posted to the event thread; the object's string form is what the footer
    // shows.
    editor.setTraverseAction(() -> SwingUtilities.invokeLater(() -> window.getFooter().setText("After the macro: " + document)));
    editor.setVisible(true);
  }

  /** Says the message in a BalfDialog over the macro editor. */
  static void tell(JFrame owner, String message) {
    BalfDialog dialog = new BalfDialog(owner, "Macros", message, true);
    dialog.setSize(420, 200);
    // The size is set first so the dialog is centred using its final size.
    dialog.setLocationRelativeTo(owner);
    dialog.setVisible(true);
  }

  static void showAbout(BalfWindow window, Color background) {
    BalfButton moreButton = new BalfButton("More", 15);
    // Clicking More writes to the main window's footer, not to the dialog.
    moreButton.addActionListener(e -> window.getFooter().setStatusText("More was clicked"));
    new BalfAboutDialog(window, "Host program", "A short example of a program hosting the BalfLaf window kit.",
            moreButton, drawLogo(background), background, Color.WHITE).setVisible(true);
  }

  /** The host program's logo, drawn here so the example needs no image file. */
  static ImageIcon drawLogo(Color colour) {
    // ARGB keeps the pixels outside the rounded square transparent.
    BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(colour);
    g.fillRoundRect(0, 0, 128, 128, 36, 36);
    g.setColor(Color.WHITE);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
    g.drawString("H", 38, 90);
    // Releases the graphics context once drawing ends; the image keeps what was drawn.
    g.dispose();
    return new ImageIcon(image);
  }
}
