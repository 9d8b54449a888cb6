import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.ui.windows.BalfWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A short host program: a BalfWindow with a menu, a message dialog, an about dialog, themes and
 * its size and place read from a properties file.
 *
 * Run from the project folder after building: java -cp target/zpe.jar examples/HostProgram.java
 */
public class HostProgram {

  public static void main(String[] args) {
    String propertiesPath = args.length > 0 ? args[0] : "examples/host.properties";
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
      System.err.println("No window properties read: " + e.getMessage());
    }
    window.readStandardProperties(properties);
    window.setVisible(true);
  }

  static void showAbout(BalfWindow window, Color background) {
    BalfButton moreButton = new BalfButton("More", 15);
    moreButton.addActionListener(e -> window.getFooter().setStatusText("More was clicked"));
    new BalfAboutDialog(window, "Host program", "A short example of a program hosting the BalfLaf window kit.",
            moreButton, drawLogo(background), background, Color.WHITE).setVisible(true);
  }

  /** The host program's logo, drawn here so the example needs no image file. */
  static ImageIcon drawLogo(Color colour) {
    BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(colour);
    g.fillRoundRect(0, 0, 128, 128, 36, 36);
    g.setColor(Color.WHITE);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
    g.drawString("H", 38, 90);
    g.dispose();
    return new ImageIcon(image);
  }
}
