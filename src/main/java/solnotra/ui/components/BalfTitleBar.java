package solnotra.ui.components;

import solnotra.ui.BalfLafManager;
import solnotra.ui.UITheme;
import solnotra.ui.UIUtils;
import solnotra.ui.windows.BalfWindow;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The title bar of an undecorated BalfLaf window or dialog: the title, the minimise, maximise and
 * close buttons, and moving the window by dragging the bar. On a BalfWindow a drag also shows and
 * applies the window's snap preview.
 */
public class BalfTitleBar extends JPanel {

  /**
   * Told each time the title bar maximises or restores its window
   */
  public interface MaximiseListener {
    /**
     * Called after the window was maximised or restored
     */
    void onMaximise();
  }

  /**
   * The size the window goes back to when it is restored from maximised
   */
  public Dimension cachedSize;

  /**
   * The location the window goes back to when it is restored from maximised
   */
  public Point cachedLocation;

  /**
   * Fixed bar height, also used as the height of the chrome buttons.
   */
  private static final int BAR_HEIGHT = 34;

  private final Window window;
  /**
   * Null for a dialog. The frame-only actions are reachable only through buttons that stay hidden
   * while this is null.
   */
  private final JFrame frame;
  /**
   * The kinds 0, 1 and 2 select the symbol drawn in ChromeButton.paintComponent.
   */
  private final ChromeButton minimiseButton = new ChromeButton(0, "Minimise");
  private final ChromeButton maximiseButton = new ChromeButton(1, "Maximise");
  private final ChromeButton closeButton = new ChromeButton(2, "Close");
  private final List<MaximiseListener> maximiseListeners = new ArrayList<>();
  private ActionListener closeListener;
  private String text;
  private int rounding;
  /**
   * Starts true because no focus event has arrived yet.
   */
  private boolean focused = true;
  /**
   * Pointer position on screen and window location at the press. A drag moves the window by the
   * pointer's offset from pressScreen.
   */
  private Point pressScreen;
  private Point pressWindow;

  /**
   * Creates the title bar of a frame. Its colours follow the kit's theme.
   *
   * @param owner      the undecorated frame
   * @param rounding   the radius of the top corners
   * @param background the background colour, used while no theme is set
   * @param foreground the text and button colour, used while no theme is set
   */
  public BalfTitleBar(JFrame owner, int rounding, Color background, Color foreground) {
    // A frame is passed as both the window and the frame.
    this(owner, owner, rounding, background, foreground, owner.getTitle());
    // Only frames follow the theme. A null theme falls back to the colours given here.
    BalfLafManager.getInstance().addThemeChangeListener(() -> {
      UITheme theme = BalfLafManager.getInstance().getTheme();
      setBackground(theme == null ? background : theme.getBackground());
      setForeground(theme == null ? foreground : theme.getForeground());
    });
  }

  /**
   * Creates the title bar of a dialog, which has no minimise or maximise button
   *
   * @param owner      the undecorated dialog
   * @param rounding   the radius of the top corners
   * @param background the background colour
   * @param foreground the text and button colour
   * @param closeable  whether the close button is shown
   */
  public BalfTitleBar(JDialog owner, int rounding, Color background, Color foreground, boolean closeable) {
    // With a null frame, the minimise and maximise buttons stay hidden and isMaximised is never
    // asked for a dialog by the drag code.
    this(owner, null, rounding, background, foreground, owner.getTitle());
    closeButton.setVisible(closeable);
  }

  private BalfTitleBar(Window window, JFrame frame, int rounding, Color background, Color foreground, String title) {
    super(new BorderLayout());
    this.window = window;
    this.frame = frame;
    this.rounding = rounding;
    this.text = title;
    setBackground(background);
    setForeground(foreground);
    // Not opaque, so that outside the rounded top corners the window behind shows through.
    setOpaque(false);

    // Zero gaps, so the buttons sit edge to edge at the right.
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    buttons.setOpaque(false);
    buttons.add(minimiseButton);
    buttons.add(maximiseButton);
    buttons.add(closeButton);
    add(buttons, BorderLayout.EAST);
    minimiseButton.setVisible(frame != null);
    maximiseButton.setVisible(frame != null);

    // Uses frame without a null check; this button is visible only when frame is set.
    minimiseButton.addActionListener(e -> frame.setState(Frame.ICONIFIED));
    maximiseButton.addActionListener(e -> activateMaximise());
    // A close listener replaces closing. Without one, WINDOW_CLOSING is dispatched, so the
    // window's default close operation and window listeners act as for a system close.
    closeButton.addActionListener(e -> {
      if (closeListener != null) {
        closeListener.actionPerformed(e);
      } else {
        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
      }
    });

    MouseAdapter dragger = new Dragger();
    addMouseListener(dragger);
    addMouseMotionListener(dragger);

    // Keeps the shown text in step with setTitle. setLabelText alone leaves the window's title
    // unchanged.
    window.addPropertyChangeListener("title", e -> setLabelText((String) e.getNewValue()));
    window.addWindowFocusListener(new WindowAdapter() {
      @Override
      public void windowGainedFocus(WindowEvent e) {
        focused = true;
        repaint();
      }

      @Override
      public void windowLostFocus(WindowEvent e) {
        focused = false;
        repaint();
      }
    });
    // The fill depends on dark mode, so every change repaints the bar.
    BalfLafManager.getInstance().addDarkModeListener(dark -> repaint());
  }

  /**
   * Hides or shows the minimise button. A dialog's title bar never shows it.
   *
   * @param disable true to hide the button
   */
  public void disableMinimise(boolean disable) {
    // frame != null keeps a dialog's button hidden whatever is asked.
    minimiseButton.setVisible(!disable && frame != null);
  }

  /**
   * Hides or shows the maximise button. A dialog's title bar never shows it.
   *
   * @param disable true to hide the button
   */
  public void disableMaximise(boolean disable) {
    maximiseButton.setVisible(!disable && frame != null);
  }

  /**
   * Sets what the close button does instead of closing the window as its close operation says
   *
   * @param listener the listener called when the close button is clicked
   */
  public void setCloseListener(ActionListener listener) {
    closeListener = listener;
  }

  /**
   * Adds a listener told each time the window is maximised or restored
   *
   * @param listener the listener to add
   */
  public void addMaximiseListener(MaximiseListener listener) {
    maximiseListeners.add(listener);
  }

  /**
   * Maximises the frame to the usable area of its screen, or restores a maximised frame to
   * cachedSize and cachedLocation, as the maximise button does
   */
  public void activateMaximise() {
    // Restoring: the state goes back to NORMAL first. When nothing was cached, the bounds the
    // window manager restores are kept.
    if (isMaximised(frame)) {
      frame.setExtendedState(Frame.NORMAL);
      if (cachedSize != null) {
        frame.setBounds(new Rectangle(cachedLocation, cachedSize));
      }
    } else {
      // Cached before maximising so that restoring returns the frame to this size and place.
      cachedSize = frame.getSize();
      cachedLocation = frame.getLocation();
      // A window manager is asked to maximise, since bounds set right after other bounds changes
      // can be undone by its late replies. Without one the frame is sized here.
      if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)) {
        frame.setExtendedState(Frame.MAXIMIZED_BOTH);
      } else {
        frame.setBounds(UIUtils.getUsableScreenBounds(frame));
      }
    }
    // The BalfWindow and then the listeners are told after either direction of the toggle.
    if (frame instanceof BalfWindow balfWindow) {
      balfWindow.maximiseAction();
    }
    maximiseListeners.forEach(MaximiseListener::onMaximise);
    repaint();
  }

  /**
   * Makes the empty part of a menu bar move the window like the title bar
   *
   * @param menu the menu bar shown under this title bar
   */
  public void attachMenu(BalfMenuBar menu) {
    // A new Dragger per menu bar. It shares pressScreen and pressWindow with the title bar's own
    // dragger.
    MouseAdapter dragger = new Dragger();
    menu.addMouseListener(dragger);
    menu.addMouseMotionListener(dragger);
  }

  /**
   * Sets the text shown in the title bar, without changing the window's title
   *
   * @param text the text to show
   */
  public void setLabelText(String text) {
    this.text = text;
    repaint();
  }

  /**
   * Gets the size of the window when it is not maximised
   *
   * @return a Dimension object
   */
  public Dimension getFrameSize() {
    // While maximised, the cached normal size is returned instead of the screen-filling one.
    return frame != null && isMaximised(frame) && cachedSize != null ? cachedSize : window.getSize();
  }

  /**
   * Gets the location of the window when it is not maximised
   *
   * @return a Point object
   */
  public Point getFrameLocation() {
    return frame != null && isMaximised(frame) && cachedLocation != null ? cachedLocation : window.getLocation();
  }

  /**
   * Determines whether a frame is maximised, that is, fills its screen
   *
   * @param frame the frame to check
   * @return true if maximised
   */
  public boolean isMaximised(JFrame frame) {
    // Tests for filling the screen, not the extended state, so a frame sized by setBounds without
    // a window manager also counts.
    return UIUtils.isFullScreenLike(frame);
  }

  /**
   * Sets the radius of the top corners
   *
   * @param rounding the radius
   */
  public void setRounding(int rounding) {
    this.rounding = rounding;
    repaint();
  }

  /**
   * Determines whether the window has focus, as last told by its focus events
   *
   * @return true until the window loses focus, and again once it regains it
   */
  public boolean windowHasFocus() {
    return focused;
  }

  @Override
  public Dimension getPreferredSize() {
    // The width comes from the layout; the height is always BAR_HEIGHT.
    return new Dimension(super.getPreferredSize().width, BAR_HEIGHT);
  }

  @Override
  protected void paintComponent(Graphics g) {
    BalfLafManager manager = BalfLafManager.getInstance();
    // Dark mode overrides the bar's own background, and an unfocused window shows it in grey.
    Color fill = manager.isDarkModeEnabled() ? manager.getDarkColorBackground() : getBackground();
    if (!focused) {
      fill = UIUtils.transformToGrayscaleColour(fill);
    }
    // A maximised frame fills the screen, so its corners are square.
    int r = frame != null && isMaximised(frame) ? 0 : rounding;

    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2.setColor(fill);
    // The rectangle reaches r below the bar, so only its top corners are rounded.
    g2.fillRoundRect(0, 0, getWidth(), getHeight() + r, r, r);
    if (text != null) {
      g2.setColor(getForeground());
      g2.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD));
      FontMetrics fm = g2.getFontMetrics();
      // The baseline centres the glyphs vertically. For example, height 34, ascent 12 and descent
      // 3 give (34 + 12 - 3) / 2 = 21. The text starts 14 pixels from the left.
      g2.drawString(text, 14, (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
    }
    g2.dispose();
  }

  /**
   * Moves the window with the pointer, restores a maximised frame when the drag starts, and feeds
   * a BalfWindow's snap preview
   */
  private final class Dragger extends MouseAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
      pressScreen = e.getLocationOnScreen();
      pressWindow = window.getLocation();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
      Point p = e.getLocationOnScreen();
      // Dragging a maximised frame restores it first, but only while maximising is allowed. With
      // the button hidden, the frame just moves.
      if (frame != null && isMaximised(frame) && maximiseButton.isVisible()) {
        // The restored frame is placed so the pointer keeps its share of the bar's width.
        Point inWindow = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), window);
        // The share is taken before restoring, while the width is still the maximised one. For
        // example, x 960 of 1920 gives 0.5, and a restored width of 800 puts the window 400 left
        // of the pointer.
        double share = inWindow.x / (double) window.getWidth();
        activateMaximise();
        // Both press points are reset so the move below places the restored frame under the
        // pointer, keeping the pointer's height within the bar.
        pressWindow = new Point(p.x - (int) (share * window.getWidth()), p.y - inWindow.y);
        pressScreen = p;
      }
      // New location = location at press + pointer movement since the press.
      window.setLocation(pressWindow.x + p.x - pressScreen.x, pressWindow.y + p.y - pressScreen.y);
      if (window instanceof BalfWindow balfWindow) {
        // The preview gets the pointer's screen position on every drag step.
        balfWindow.updateSnapPreview(p);
      }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      if (window instanceof BalfWindow balfWindow) {
        // Called on every release, including a click with no drag.
        balfWindow.applySnapPreview();
      }
    }
  }

  /**
   * A title bar button that draws its own symbol: 0 minimise, 1 maximise, 2 close
   */
  private final class ChromeButton extends JButton {
    private final int kind;

    ChromeButton(int kind, String tip) {
      this.kind = kind;
      setToolTipText(tip);
      // 46 pixels wide and as tall as the bar.
      setPreferredSize(new Dimension(46, BAR_HEIGHT));
      setContentAreaFilled(false);
      setBorderPainted(false);
      setFocusPainted(false);
      // Not focusable, so a click does not take focus from the window's content.
      setFocusable(false);
      setOpaque(false);
      setRolloverEnabled(true);
    }

    @Override
    protected void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      boolean hot = getModel().isRollover();
      if (hot) {
        // On hover, close turns red and the others take a translucent grey.
        g2.setColor(kind == 2 ? new Color(222, 40, 48) : new Color(128, 128, 128, 70));
        g2.fillRect(0, 0, getWidth(), getHeight());
      }
      // White symbol on the red close hover; otherwise the bar's text colour.
      g2.setColor(hot && kind == 2 ? Color.WHITE : BalfTitleBar.this.getForeground());
      g2.setStroke(new BasicStroke(1.3f));
      // Each symbol fits a 10 by 10 box centred in the button.
      int x = getWidth() / 2 - 5;
      int y = getHeight() / 2 - 5;
      if (kind == 0) {
        g2.drawLine(x, y + 5, x + 10, y + 5);
      } else if (kind == 1 && isMaximised(frame)) {
        g2.drawRect(x, y + 2, 8, 8);
        g2.drawPolyline(new int[]{x + 2, x + 10, x + 10}, new int[]{y, y, y + 8}, 3);
      } else if (kind == 1) {
        g2.drawRect(x, y, 10, 10);
      } else {
        g2.drawLine(x, y, x + 10, y + 10);
        g2.drawLine(x, y + 10, x + 10, y);
      }
      g2.dispose();
    }
  }
}
