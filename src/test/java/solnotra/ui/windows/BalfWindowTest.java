/*
 * Exercises the custom window on the Swing event thread: maximising and restoring, docking and
 * dragging to a screen edge, closing dialogs by their buttons, theme colours, saved size and
 * place, and menu bar placement. Each test starts from a window that was initialised and then
 * disposed, at 100, 100 with size 600 by 400, and every step goes through edt, so failures on the
 * event thread reach JUnit.
 */
package solnotra.ui.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solnotra.ui.BalfLafManager;
import solnotra.ui.UITheme;
import solnotra.ui.UIUtils;
import solnotra.ui.components.BalfButton;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.ui.dialogs.BalfDialog;

class BalfWindowTest {

  private BalfWindow window;

  @BeforeEach
  void open() throws Throwable {
    edt(() -> {
      window = new BalfWindow("Test", 10, new Color(40, 80, 120), Color.WHITE, null);
      window.initialise();
      // Without a peer no late reply of the X server can change the bounds behind a test's back.
      window.dispose();
      window.setBounds(100, 100, 600, 400);
    });
  }

  @AfterEach
  void close() throws Throwable {
    edt(() -> {
      window.dispose();
      // Clearing the manager's theme keeps one test's theme from reaching the next test.
      BalfLafManager.getInstance().setTheme(null);
    });
  }

  @Test
  void maximiseButtonMaximisesAndRestores() throws Throwable {
    edt(() -> {
      // The button is found by its tool tip, and doClick(0) fires it without holding it down.
      find(window, "Maximise").doClick(0);
      assertEquals(UIUtils.getUsableScreenBounds(window), window.getBounds());
      assertTrue(window.isMaximised());
      find(window, "Maximise").doClick(0);
      assertEquals(new Rectangle(100, 100, 600, 400), window.getBounds());
    });
  }

  @Test
  void docksThenSnapsLeftWhenTheTitleBarIsDraggedToTheLeftEdge() throws Throwable {
    edt(() -> {
      Rectangle s = UIUtils.getUsableScreenBounds(window);
      window.dockRight();
      // dockRight fills the right half of the usable screen: for a usable area at x 0 that is 1000
      // wide, the window goes to x 500 with width 500.
      assertEquals(new Rectangle(s.x + s.width / 2, s.y, s.width / 2, s.height), window.getBounds());
      Component bar = window.getTitleBar();
      // Pressing in the docked window's title bar, dragging to one pixel from the left edge and
      // releasing there should leave the window in the left half.
      mouse(bar, MouseEvent.MOUSE_PRESSED, s.x + s.width / 2 + 50, s.y + 10);
      mouse(bar, MouseEvent.MOUSE_DRAGGED, s.x + 1, s.y + s.height / 2);
      mouse(bar, MouseEvent.MOUSE_RELEASED, s.x + 1, s.y + s.height / 2);
      assertEquals(new Rectangle(s.x, s.y, s.width / 2, s.height), window.getBounds());
    });
  }

  @Test
  void dialogClosesByItsTitleBar() throws Throwable {
    assertTrue(showThenClick(new BalfDialog(window, "Message", "Hello", true), "Close"));
  }

  @Test
  void aboutDialogClosesByDone() throws Throwable {
    ImageIcon logo = new ImageIcon(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));
    assertTrue(showThenClick(new BalfAboutDialog(window, "Test", "About text", new BalfButton("More", 15),
            logo, Color.BLUE, Color.WHITE), "Done"));
  }

  @Test
  void themeRecoloursTheTitleBar(@TempDir Path dir) throws Throwable {
    Path file = dir.resolve("theme.blt");
    Files.writeString(file, "background=#203040\nforeground=#E0E0E0\n");
    UITheme theme = UITheme.loadFromFile(file.toString());
    edt(() -> {
      window.setTheme(theme);
      assertEquals(new Color(0x203040), window.getTitleBar().getBackground());
      assertEquals(new Color(0xE0E0E0), window.getTitleBar().getForeground());
    });
  }

  @Test
  void standardPropertiesSizePlaceAndMaximise() throws Throwable {
    Properties p = new Properties();
    p.setProperty("WIDTH", "500");
    p.setProperty("HEIGHT", "300");
    p.setProperty("XPOS", "40");
    p.setProperty("YPOS", "50");
    p.setProperty("MAXIMISED", "true");
    edt(() -> {
      window.readStandardProperties(p);
      // The window is maximised, yet the given size and place are kept as the normal frame bounds.
      assertTrue(window.isMaximised());
      assertEquals(new Dimension(500, 300), window.getNormalFrameSize());
      assertEquals(new Point(40, 50), window.getNormalFrameLocation());
    });
  }

  @Test
  void menuBarSetterPutsTheBarUnderTheTitleBarAlone() throws Throwable {
    edt(() -> {
      JMenuBar bar = new JMenuBar();
      bar.add(new JMenu("File"));
      window.setJMenuBar(bar);
      window.getRootPane().doLayout();
      // The bar must sit in the window's top panel, and a content pane at y 0 shows that the root
      // pane keeps no strip of its own for the bar.
      assertSame(window.top, bar.getParent());
      assertEquals(0, window.getContentPane().getY());
    });
  }

  /** Shows a modal dialog, clicks the named button once it shows, and tells whether that closed it. */
  private static boolean showThenClick(Window dialog, String button) throws Throwable {
    // Slot 0 records that the dialog was showing when the timer fired, and slot 1 that the click
    // disposed it; an array is used because the lambdas cannot assign locals.
    boolean[] shownAndClosed = new boolean[2];
    edt(() -> {
      // A modal setVisible(true) blocks until the dialog goes away while still handling events, so
      // the click has to come from a timer that fires 50 ms later on the event thread.
      Timer timer = new Timer(50, e -> {
        try {
          shownAndClosed[0] = dialog.isShowing();
          find(dialog, button).doClick(0);
          shownAndClosed[1] = !dialog.isDisplayable();
        } finally {
          // Disposing in finally lets setVisible return even if the button is not found or the
          // click throws, so the test cannot hang.
          dialog.dispose();
        }
      });
      timer.setRepeats(false);
      timer.start();
      dialog.setVisible(true);
    });
    return shownAndClosed[0] && shownAndClosed[1];
  }

  /** Finds a button by its text or tool tip. */
  private static AbstractButton find(Container container, String name) {
    // Searches depth first: a button whose text or tool tip matches is returned at once; otherwise
    // each inner container is searched, and a hit there is looked up again to return it.
    for (Component c : container.getComponents()) {
      if (c instanceof AbstractButton b && (name.equals(b.getText()) || name.equals(b.getToolTipText()))) {
        return b;
      }
      if (c instanceof Container inner && find(inner, name) != null) {
        return find(inner, name);
      }
    }
    return null;
  }

  private static void mouse(Component c, int id, int screenX, int screenY) {
    c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
            10, 10, screenX, screenY, 1, false, MouseEvent.BUTTON1));
  }

  private static void edt(Runnable r) throws Throwable {
    try {
      // invokeAndWait wraps whatever the action throws; rethrowing the cause makes an assertion
      // that failed on the event thread fail the test as itself.
      SwingUtilities.invokeAndWait(r);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
