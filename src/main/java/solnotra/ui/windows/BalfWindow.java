package solnotra.ui.windows;

import solnotra.HelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.UITheme;
import solnotra.ui.UIUtils;
import solnotra.ui.components.BalfFooter;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.ui.os.windows.WindowsEffects;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class BalfWindow extends JFrame {

  private BalfPanel mainPanel = null;
  private BalfTitleBar titleBar = null;
  @SuppressWarnings("FieldMayBeFinal")
  private BalfFooter footer = null;
  private int rounding = 0;
  private BalfMenuBar menu;
  private Color backgroundColour;
  private Color foregroundColour;

  private final Color orgBackgroundColour;
  private final Color orgForegroundColour;
  private final boolean packagedMode;

  JPanel top;
  JPanel owner;
  String title;

  private Shape cachedShadowShapeMaximised = null;
  private Shape cachedShadowShapeNormal = null;
  private int cachedWidth = -1;
  private int cachedHeight = -1;

  boolean isFullScreen = false;

  boolean debug = true;

  ImageIcon icon = null;

  JPanel wrapperPanel;

  /**
   * Constructor for the window
   *
   * @param title              the title of the window
   * @param rounding           the amount of rounding to be used in the frame
   * @param backgroundColour   the background colour
   * @param foregroundColour   the foreground colour
   * @param icon the icon to use for the window
   */
  public BalfWindow(String title, int rounding, Color backgroundColour,
                    Color foregroundColour, ImageIcon icon) {

    // The OpenGL property only takes effect if it is set before Java2D initialises its rendering
    // pipeline.
    if (UIUtils.isOpenGLPipelineAvailable()) {
      System.setProperty("sun.java2d.opengl", "true");
    }

    this.packagedMode = false;

    this.backgroundColour = backgroundColour;
    this.foregroundColour = foregroundColour;
    this.orgBackgroundColour = backgroundColour;
    this.orgForegroundColour = foregroundColour;
    this.rounding = rounding;
    this.title = title;
    this.icon = icon;

    if (icon != null) {
      this.setIconImage(icon.getImage());

      if (Taskbar.isTaskbarSupported()) {
        var taskbar = Taskbar.getTaskbar();

        final Image image = icon.getImage();

        // Some platforms report taskbar support but reject setIconImage. The exception is
        // swallowed so construction still completes.
        try {
          taskbar.setIconImage(image);
        } catch (Exception e) {
        }
      }
    }

  }

  /**
   * Sets whether to disable the minimise button or not
   *
   * @param disable Whether to disable the minimise button or not
   */
  public void disableMinimise(boolean disable) {
    if (titleBar != null) {
      titleBar.disableMinimise(disable);
    }
  }

  /**
   * Sets whether to disable the maximise button or not
   *
   * @param disable Whether to disable the maximise button or not
   */
  public void disableMaximise(boolean disable) {
    if (titleBar != null) {
      titleBar.disableMaximise(disable);
    }
  }

  /**
   * This is used to handle maximise actions correctly
   */
  public void maximiseAction() {
    if (owner != null) {
      owner.invalidate();
    }

    // The corner preference values mirror the title-bar listener: square when maximised, round
    // otherwise.
    WindowsEffects.setCornerPreference(this, isMaximised() ? WindowsEffects.DWMWCP_DONOTROUND : WindowsEffects.DWMWCP_ROUND);

    lastCheck = isMaximised();
  }

  /**
   * This is used to initialise the window. This includes setting the size to whatever is default and making the title bar and whatnot
   */
  public void initialise() {

    BalfWindow frame = this;

    // The listener keeps backgroundColour and foregroundColour in step with the theme. A null
    // theme restores the colours given to the constructor. The side border is only recoloured in
    // light mode, because the dark-mode listener owns it otherwise.
    BalfLafManager.getInstance().addThemeChangeListener(() -> {
            if ((BalfLafManager.getInstance().getTheme() == null)) {
              this.backgroundColour = orgBackgroundColour;
              this.foregroundColour = orgForegroundColour;

              // Add outer border using the background color
              if ((BalfLafManager.getInstance().isDarkModeEnabled() == false) && (wrapperPanel != null)) {
                wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, backgroundColour));
              }
            } else {
              this.backgroundColour = BalfLafManager.getInstance().getTheme().getBackground();
              this.foregroundColour = BalfLafManager.getInstance().getTheme().getForeground();

              // Add outer border using the background color
              if ((BalfLafManager.getInstance().isDarkModeEnabled() == false) && (wrapperPanel != null)) {
                wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, backgroundColour));
              }
            }
          });

    // Only the background follows the theme here. The foreground keeps the constructor value until
    // a theme change fires.
    if (BalfLafManager.getInstance().getTheme() != null) {
      this.backgroundColour = BalfLafManager.getInstance().getTheme().getBackground();
    }

    // roundFrame returns the panel that becomes the frame's content holder. All later chrome
    // (title bar, footer, wrapper) is added to it, not to the frame.
    owner = UIUtils.roundFrame(this, rounding, backgroundColour);
    owner.setOpaque(false);
    owner.setDoubleBuffered(true);
    owner.paint(owner.getGraphics());

    titleBar = new BalfTitleBar(this, rounding, backgroundColour,
            foregroundColour);

    setTitle(title);

    // Update the Windows 11 corner style when the maximise state changes
    titleBar.addMaximiseListener(new BalfTitleBar.MaximiseListener() {
      @Override
      public void onMaximise() {
        if (HelperFunctions.isWindows11() && isNativeSupported) {
          WindowsEffects.setCornerPreference(frame, isMaximised() ? WindowsEffects.DWMWCP_DONOTROUND : WindowsEffects.DWMWCP_ROUND);
        }
      }
    });

    top = new JPanel(new BorderLayout());
    top.add(titleBar, BorderLayout.NORTH);
    top.setOpaque(false);
    top.setBackground(new Color(0, 0, 0, 0));

    BalfPanel programMain = new BalfPanel();
    programMain.setLayout(new BorderLayout());

    mainPanel = new BalfPanel();
    mainPanel.setLayout(new BorderLayout());

    // Sets the layout for the panel
    owner.setLayout(new BorderLayout());
    // super.add is required here. This class overrides add to put components into mainPanel once
    // it exists, and mainPanel was just created.
    super.add(owner, BorderLayout.CENTER);
    programMain.add(mainPanel, BorderLayout.CENTER);

    owner.add(top, BorderLayout.NORTH);

    // The footer in the window
    footer = new BalfFooter("", backgroundColour, foregroundColour, rounding,
            this);
    owner.add(footer, BorderLayout.SOUTH);

    // Create a wrapper panel with our desired border
    wrapperPanel = new JPanel();

    // Add outer border using the background color
    Border sideBorder = BorderFactory.createMatteBorder(0, 2, 0, 2, backgroundColour);
    wrapperPanel.setBorder(sideBorder);

    // Register dark-mode listener
    BalfLafManager.getInstance().addDarkModeListener(e -> {
      if (e) {
        wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, BalfLafManager.getInstance().getDarkColorBackground()));
      } else {
        if (BalfLafManager.getInstance().getTheme() != null) {
          wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, BalfLafManager.getInstance().getTheme().getBackground()));
        } else {
          wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, backgroundColour));
        }
      }
    });

    // Add the main content panel to the wrapper
    wrapperPanel.setLayout(new BorderLayout());
    wrapperPanel.add(programMain, BorderLayout.CENTER);

    // Add wrapper panel to owner
    owner.add(wrapperPanel, BorderLayout.CENTER);

    super.setPreferredSize(new Dimension(800, 600));
    super.setLocation(new Point(100, 100));

    // This class allows the resizing of windows correctly
    ResizableWindowSupport r = new ResizableWindowSupport();
    // The resize handlers go on owner, the panel that fills the undecorated frame, so they see the
    // edge mouse movements.
    r.enableResizing(this, owner);

    BalfLafManager.getInstance().addDarkModeListener((e) -> {
      if (e == true) {
        // The line border is only applied to square windows. Rounded ones get no outline from this
        // listener.
        if (this.rounding == 0) {
          owner.setBorder(new LineBorder(new Color(85, 85, 85), 1));
        }
      } else {
        if (this.rounding == 0) {
          owner.setBorder(new LineBorder(new Color(130, 130, 130), 1));
        }
      }
    });

    pack();

    // Losing focus mid-drag would otherwise leave the translucent preview window on screen.
    addWindowFocusListener(new WindowAdapter() {
      @Override
      public void windowLostFocus(WindowEvent e) {
        cancelSnapPreview();
      }
    });
  }

  boolean lastCheck = false;

  private JWindow snapPreview;

  /**
   * Sets the background of the window
   *
   * @param c the colour to set it to
   */
  public void setPanelBackground(Color c) {
    if (mainPanel != null) {
      mainPanel.setBackground(c);
    }
  }

  /**
   * Sets the theme that this window should use
   *
   * @param theme the theme to use
   */
  public void setTheme(UITheme theme) {
    // A null theme leaves the current theme and colours as they are. The dialog passes null on
    // cancel or on a load failure.
    if (theme == null) {
      return;
    }
    BalfLafManager.getInstance().setTheme(theme);

    // Add outer border using the background color
    if (BalfLafManager.getInstance().isDarkModeEnabled() == false && wrapperPanel != null) {
      wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, theme.getBackground()));
    }

    if (owner != null) {
      owner.setBackground(theme.getBackground());
    }
    if (theme.getFont() != null) {
      setFont(theme.getFont());
    }
    repaint();
  }

  /* =======================
     SNAP TARGETS
     ======================= */

  private enum SnapTarget {
    NONE,
    MAXIMISE,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM
  }

  private SnapTarget currentSnapTarget = SnapTarget.NONE;

  private static final int SNAP_MARGIN = 18;

  private Timer snapSafetyTimer;

  private long lastSnapUpdate = 0;

  /*
     PUBLIC API
     ======================= */

  /**
   * Updates what would happen if the mouse was released based on the known position of the mouse
   * (therefore this is a preview).
   *
   * @param mouseScreenPoint A Point representing the coordinates of the mouse
   */
  public void updateSnapPreview(Point mouseScreenPoint) {

    lastSnapUpdate = System.currentTimeMillis();

    SnapTarget target = getSnapTarget(mouseScreenPoint);

    if (target == SnapTarget.NONE) {
      hideSnapPreview();
      currentSnapTarget = SnapTarget.NONE;
      return;
    }

    Rectangle previewBounds = getSnapBounds(target);
    currentSnapTarget = target;

    // The overlay is created lazily and disposed in hideSnapPreview. After any hide, the next
    // preview builds a new window.
    if (snapPreview == null) {
      snapPreview = new JWindow();
      snapPreview.setAlwaysOnTop(true);
      snapPreview.setFocusableWindowState(false);
      snapPreview.setBackground(new Color(80, 140, 255, 70));
    }

    snapPreview.setBounds(previewBounds);
    snapPreview.setVisible(true);

    startSnapSafetyTimer();
  }

  private void startSnapSafetyTimer() {

    // The check at the top prevents a second repeating timer from being created while one is
    // running, since updateSnapPreview calls this on every mouse move.
    if (snapSafetyTimer != null && snapSafetyTimer.isRunning()) {
      return;
    }

    // The timer polls every 250 ms. If updateSnapPreview has not been called for over 1200 ms, the
    // drag is taken as ended without a release, and the preview is dropped so it doesn't stay on
    // screen.
    snapSafetyTimer = new Timer(250, e -> {

      if (snapPreview == null) {
        snapSafetyTimer.stop();
        return;
      }

      long idleTime = System.currentTimeMillis() - lastSnapUpdate;

      // If no movement for 1.2 seconds, assume user let go
      if (idleTime > 1200) {
        hideSnapPreview();
        currentSnapTarget = SnapTarget.NONE;
        snapSafetyTimer.stop();
      }
    });

    snapSafetyTimer.start();
  }

  /**
   * Applies the snap preview to the actual window, taking the user to where it would specify
   */
  public void applySnapPreview() {

    if (currentSnapTarget == SnapTarget.NONE) {
      hideSnapPreview();
      return;
    }

    // The bounds and target are read before hideSnapPreview and the reset, because the reset
    // clears currentSnapTarget to NONE.
    Rectangle bounds = getSnapBounds(currentSnapTarget);

    SnapTarget target = currentSnapTarget;

    hideSnapPreview();
    currentSnapTarget = SnapTarget.NONE;

    if (target == SnapTarget.MAXIMISE) {
      if (titleBar != null)
        titleBar.activateMaximise();
      else {
        setExtendedState(JFrame.MAXIMIZED_BOTH);
      }
    } else {
      // The state is set to NORMAL before setBounds, so a maximised frame leaves that state first
      // and the half-screen bounds are not overridden by the maximised size.
      setExtendedState(JFrame.NORMAL);
      setBounds(bounds);
    }
  }

  /**
   * Cancels the snap preview
   */
  public void cancelSnapPreview() {
    hideSnapPreview();
    currentSnapTarget = SnapTarget.NONE;
  }

  /**
   * Hides the snap preview
   */
  public void hideSnapPreview() {
    if (snapSafetyTimer != null) {
      snapSafetyTimer.stop();
    }
    if (snapPreview != null) {
      snapPreview.setVisible(false);
      snapPreview.dispose();
      snapPreview = null;
    }
  }

  /* =======================
     TARGET DETECTION
     ======================= */

  private SnapTarget getSnapTarget(Point p) {

    Rectangle s = getUsableScreenBounds();

    // The hit zones are SNAP_MARGIN (18 px) bands inside the usable screen area. On a 1920-wide
    // area starting at x=0, the top band between x=800 and x=1120 (within 160 px of centre 960)
    // maximises.
    boolean nearTop = p.y <= s.y + SNAP_MARGIN;
    boolean nearBottom = p.y >= s.y + s.height - SNAP_MARGIN;
    boolean nearLeft = p.x <= s.x + SNAP_MARGIN;
    boolean nearRight = p.x >= s.x + s.width - SNAP_MARGIN;

    int centreZone = s.x + s.width / 2;
    boolean nearTopCentre =
            nearTop && Math.abs(p.x - centreZone) < 160;

    // The order sets priority. The top-centre zone wins over a corner, left and right win over top
    // and bottom, so a top-left corner snaps LEFT.
    if (nearTopCentre) return SnapTarget.MAXIMISE;
    if (nearLeft) return SnapTarget.LEFT;
    if (nearRight) return SnapTarget.RIGHT;
    if (nearTop) return SnapTarget.TOP;
    if (nearBottom) return SnapTarget.BOTTOM;

    return SnapTarget.NONE;
  }

  private Rectangle getSnapBounds(SnapTarget target) {

    Rectangle s = getUsableScreenBounds();

    return switch (target) {
      case MAXIMISE -> s;
      // Halves use integer division. An odd width of 1921 gives two halves of 960, leaving one
      // pixel column uncovered at the right.
      case LEFT -> new Rectangle(s.x, s.y, s.width / 2, s.height);
      case RIGHT -> new Rectangle(s.x + s.width / 2, s.y,
              s.width / 2, s.height);
      case TOP -> new Rectangle(s.x, s.y, s.width, s.height / 2);
      case BOTTOM -> new Rectangle(s.x, s.y + s.height / 2,
              s.width, s.height / 2);
      // NONE never gets here from the callers, because both return early when the target is NONE.
      default -> new Rectangle();
    };
  }

  // ---------------------------------------------
  // Usable screen area (excludes taskbar)
  // ---------------------------------------------

  private Rectangle getUsableScreenBounds() {

    GraphicsConfiguration gc = getGraphicsConfiguration();
    Rectangle bounds = gc.getBounds();
    Insets insets =
            Toolkit.getDefaultToolkit().getScreenInsets(gc);

    // The taskbar and other reserved screen insets are removed from the monitor the frame is on.
    // For example, a 1920x1080 screen with a 40 px bottom inset gives 1920x1040.
    return new Rectangle(
            bounds.x + insets.left,
            bounds.y + insets.top,
            bounds.width - insets.left - insets.right,
            bounds.height - insets.top -
                    insets.bottom
    );
  }

  /**
   * Opens a theme selector dialog
   *
   * @return a UITheme object representing the theme they chose, or null if they did not pick one
   */
  public UITheme openThemeUsingDialog() {
    // Create file chooser
    JFileChooser chooser = new JFileChooser();

    // .blt files
    FileNameExtensionFilter bltFilter =
            new FileNameExtensionFilter(
                    "Balfour Theme Files (*.blt)", "blt");
    chooser.setFileFilter(bltFilter);

    // Show open dialog
    int result = chooser.showOpenDialog(this); // 'this' = parent frame
    if (result == JFileChooser.APPROVE_OPTION) {
      File file = chooser.getSelectedFile();
      try {
        UITheme theme = UITheme.loadFromFile(file.getAbsolutePath());
        this.setTheme(theme);
        return theme;
      } catch (Exception ex) {
        this.setTheme(null);
        return null;
      }
    } else {
      this.setTheme(null);
      return null;
    }
  }

  /**
   * Docks the window to the top of the screen
   */
  public void dockTop() {
    // These dock methods take bounds and insets from the screen the frame is on.
    Rectangle bounds = getGraphicsConfiguration().getBounds();
    Insets screenInsets =
            Toolkit.getDefaultToolkit()
                    .getScreenInsets(getGraphicsConfiguration());

    int x = bounds.x + screenInsets.left;
    int y = bounds.y + screenInsets.top;

    int width =
            bounds.width - screenInsets.left - screenInsets.right;
    int height =
            bounds.height - screenInsets.top - screenInsets.bottom;

    setExtendedState(JFrame.NORMAL);
    setBounds(x, y, width, height / 2);
  }

  /**
   * Docks the window to the left-hand side of the screen
   */
  public void dockLeft() {
    Rectangle bounds = getGraphicsConfiguration().getBounds();
    Insets screenInsets =
            Toolkit.getDefaultToolkit()
                    .getScreenInsets(getGraphicsConfiguration());

    int x = bounds.x + screenInsets.left;
    int y = bounds.y + screenInsets.top;

    int width =
            (bounds.width - screenInsets.left - screenInsets.right) / 2;
    int height =
            (bounds.height - screenInsets.top - screenInsets.bottom);

    setExtendedState(JFrame.NORMAL);
    setBounds(x, y, width, height);
  }

  /**
   * Docks the window to the right-hand side of the screen
   */
  public void dockRight() {
    Rectangle bounds = getGraphicsConfiguration().getBounds();
    Insets screenInsets =
            Toolkit.getDefaultToolkit()
                    .getScreenInsets(getGraphicsConfiguration());

    int y = bounds.y + screenInsets.top;

    int width =
            (bounds.width - screenInsets.left - screenInsets.right) / 2;
    // The right half begins one half-width after the usable left edge.
    int x = (bounds.x + screenInsets.left) + width;
    int height =
            (bounds.height - screenInsets.top - screenInsets.bottom);

    setExtendedState(JFrame.NORMAL);
    setBounds(x, y, width, height);
  }

  /**
   * Docks the window to the bottom of the screen
   */
  public void dockBottom() {
    Rectangle bounds = getGraphicsConfiguration().getBounds();
    Insets screenInsets =
            Toolkit.getDefaultToolkit()
                    .getScreenInsets(getGraphicsConfiguration());

    int x = bounds.x + screenInsets.left;

    int height =
            bounds.height - screenInsets.top - screenInsets.bottom;
    // The bottom half starts at the midpoint of the usable height. A height of 1040 with top inset
    // 0 gives y=520 and height 520.
    int y = (bounds.y + screenInsets.top) + (height / 2);

    int width =
            bounds.width - screenInsets.left - screenInsets.right;

    setExtendedState(JFrame.NORMAL);
    setBounds(x, y, width, height / 2);
  }

  static class ResizableWindowSupport {

    private Timer resizeEndTimer;

    /* -------------------------------------------------
       Configuration
       ------------------------------------------------- */
    private static final int BORDER_DRAG = 8;

    /* -------------------------------------------------
       State
       ------------------------------------------------- */
    private boolean dragging = false;
    private Point initialClick;
    private JWindow shadow;
    private Cursor activeResizeCursor;
    private JFrame frame;

    private void updateCursor(JFrame frame, Point pFrame) {
      int w = frame.getWidth();
      int h = frame.getHeight();

      int x = pFrame.x;
      int y = pFrame.y;

      int cursor = Cursor.DEFAULT_CURSOR;

      // A pointer within BORDER_DRAG (8 px) of an edge counts as on it. Corners are tested first
      // so that, for example, x=3, y=2 gives NW and not plain W.
      boolean left = x <= BORDER_DRAG;
      boolean right = x >= w - BORDER_DRAG;
      boolean top = y <= BORDER_DRAG;
      boolean bottom = y >= h - BORDER_DRAG;

      if (left && top) {
        cursor = Cursor.NW_RESIZE_CURSOR;
      } else if (right && top) {
        cursor = Cursor.NE_RESIZE_CURSOR;
      } else if (left && bottom) {
        cursor = Cursor.SW_RESIZE_CURSOR;
      } else if (right && bottom) {
        cursor = Cursor.SE_RESIZE_CURSOR;
      } else if (left) {
        cursor = Cursor.W_RESIZE_CURSOR;
      } else if (right) {
        cursor = Cursor.E_RESIZE_CURSOR;
      } else if (top) {
        cursor = Cursor.N_RESIZE_CURSOR;
      } else if (bottom) {
        cursor = Cursor.S_RESIZE_CURSOR;
      }

      activeResizeCursor = Cursor.getPredefinedCursor(cursor);
      frame.setCursor(activeResizeCursor);
    }

    /**
     * Enable resizing for a JFrame (undecorated OK)
     */
    public void enableResizing(JFrame frame, JPanel content) {
      this.frame = frame;
      MouseAdapter mouseAdapter = new MouseAdapter() {

        @Override
        public void mousePressed(MouseEvent e) {

          // Must have any resize cursor active (including corners)
          if (activeResizeCursor != null &&
                  activeResizeCursor.getType() !=
                          Cursor.DEFAULT_CURSOR) {

            initialClick = e.getPoint();
            dragging = true;

            shadow = new JWindow();
            shadow.setBounds(frame.getBounds());
            shadow.setBackground(new Color(0, 0, 0, 64));
            shadow.setAlwaysOnTop(true);
            shadow.setFocusableWindowState(false);
            shadow.setVisible(true);

            enableShadowDragging(shadow);

            startResizeSafetyTimer();
          }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
          finishResize(true);
        }

        @Override
        public void mouseExited(MouseEvent e) {
          // While dragging, the resize cursor must survive the pointer leaving the content,
          // because resizeUsingPoint reads its type to pick the edges to move.
          if (!dragging) {
            frame.setCursor(Cursor.getDefaultCursor());
            activeResizeCursor = null;
          }
        }
      };
      MouseMotionAdapter motionAdapter = new MouseMotionAdapter() {

        @Override
        public void mouseMoved(MouseEvent e) {
          updateCursor(frame, e.getPoint());
        }

        @Override
        public void mouseDragged(MouseEvent e) {
          resizeUsingPoint(e.getPoint());
        }
      };
      /* -------------------------------------------------
         Mouse listeners
         ------------------------------------------------- */
      content.addMouseListener(mouseAdapter);
      content.addMouseMotionListener(motionAdapter);

      /* -------------------------------------------------
         Safety: cancel resize on focus loss
         ------------------------------------------------- */
      frame.addWindowFocusListener(new WindowAdapter() {
        @Override
        public void windowLostFocus(WindowEvent e) {
          finishResize(false);
        }
      });
    }

    private void startResizeSafetyTimer() {

      if (resizeEndTimer != null) {
        resizeEndTimer.stop();
      }

      resizeEndTimer =
              new Timer(1200, e -> {

                // This is a one-shot timer restarted by every drag step. It only fires after 1.2 s
                // with no drag, and then it commits the shadow bounds as if the mouse had been
                // released.
                if (!dragging || shadow == null) {
                  return;
                }

                // No drag activity for a while, so end the resize
                finishResize(true);
              });

      resizeEndTimer.setRepeats(false);
      resizeEndTimer.start();
    }

    private void restartResizeSafetyTimer() {
      if (resizeEndTimer != null) {
        resizeEndTimer.restart();
      }
    }

    /* -------------------------------------------------
       Centralised end-of-resize logic
       ------------------------------------------------- */
    private void finishResize(boolean applyBounds) {

      // Release, focus loss and the idle timer can all call this. The guard makes every call after
      // the first do nothing, so the shadow is disposed only once.
      if (!dragging) {
        return;
      }

      // A focus-loss cancel passes false, which throws the shadow away and leaves the frame at its
      // old bounds.
      if (applyBounds && shadow != null && frame != null) {
        frame.setBounds(shadow.getBounds());
      }

      if (shadow != null) {
        shadow.setVisible(false);
        shadow.dispose();
        shadow = null;
      }

      dragging = false;
      initialClick = null;
      if (frame != null) {
        frame.setCursor(Cursor.getDefaultCursor());
      }

      if (resizeEndTimer != null) {
        resizeEndTimer.stop();
      }
    }

    /* -------------------------------------------------
       Resize logic — FULL CORNER SUPPORT
       ------------------------------------------------- */
    private void resizeUsingPoint(Point currentPoint) {

      if (!dragging || initialClick == null || shadow == null ||
              activeResizeCursor == null) {
        return;
      }

      // Safety timer heartbeat
      restartResizeSafetyTimer();

      // initialClick holds coordinates from the component that received the press. The shadow's
      // own listeners reset it on press, so the deltas stay in that window's space.
      int dx = currentPoint.x - initialClick.x;
      int dy = currentPoint.y - initialClick.y;

      Rectangle r = shadow.getBounds();
      int cursor = activeResizeCursor.getType();

      // Each drag step moves or grows the shadow by the mouse movement since the previous event,
      // then resets initialClick. A west drag of dx = -10 on a shadow at x=100, width=400 gives
      // x=90, width=410, so the east edge stays put.
      switch (cursor) {

        case Cursor.W_RESIZE_CURSOR -> {
          r.x += dx;
          r.width -= dx;
        }

        case Cursor.E_RESIZE_CURSOR -> r.width += dx;

        case Cursor.N_RESIZE_CURSOR -> {
          r.y += dy;
          r.height -= dy;
        }

        case Cursor.S_RESIZE_CURSOR -> r.height += dy;

        // Corners
        case Cursor.NW_RESIZE_CURSOR -> {
          r.x += dx;
          r.width -= dx;
          r.y += dy;
          r.height -= dy;
        }

        case Cursor.NE_RESIZE_CURSOR -> {
          r.width += dx;
          r.y += dy;
          r.height -= dy;
        }

        case Cursor.SW_RESIZE_CURSOR -> {
          r.x += dx;
          r.width -= dx;
          r.height += dy;
        }

        case Cursor.SE_RESIZE_CURSOR -> {
          r.width += dx;
          r.height += dy;
        }
      }

      // The clamp raises width and height after the edges have moved. On a west or north drag
      // below the minimum, x or y moves back by the same amount, so the opposite edge stays fixed.
      Dimension min = frame != null ?
              frame.getMinimumSize() : new Dimension(250, 150);

      if (r.width < min.width) {
        r.x -= r.x != shadow.getX() ? min.width - r.width : 0;
        r.width = min.width;
      }
      if (r.height < min.height) {
        r.y -= r.y != shadow.getY() ? min.height - r.height : 0;
        r.height = min.height;
      }

      shadow.setBounds(r);
      // The next drag event must measure from this point, not from the press point. Otherwise the
      // offsets would pile up and the shadow would run away from the cursor.
      initialClick = currentPoint;
    }

    /* -------------------------------------------------
       Move shadow when dragged with mouse
       ------------------------------------------------- */
    private void enableShadowDragging(JWindow shadow) {

      shadow.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          initialClick = e.getPoint();
          startResizeSafetyTimer();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
          finishResize(true);
        }
      });

      shadow.addMouseMotionListener(new MouseMotionAdapter() {
        @Override
        public void mouseDragged(MouseEvent e) {
          resizeUsingPoint(e.getPoint());
        }
      });
    }
  }

  /**
   * Sets the title for the title bar corner
   *
   * @param s the string to use as the title
   */
  public void setTitleBarText(String s) {
    if (titleBar == null) {
      return;
    }
    titleBar.setLabelText(s);
  }

  boolean isNativeSupported = false;

  /**
   * Gets the current menu bar
   *
   * @return a BalfMenuBar object
   */
  public BalfMenuBar getMenu() {
    return menu;
  }

  /**
   * Sets the menu for the window
   *
   * @param menu a BalfMenuBar object to use in the window
   */
  public void setMenu(BalfMenuBar menu) {
    this.menu = menu;

    // After initialise the menu sits under the title bar inside the custom chrome. Before it, the
    // standard JMenuBar slot is used.
    if (top != null) {
      this.top.add(menu, BorderLayout.SOUTH);
      titleBar.attachMenu(menu);
    } else {
      super.setJMenuBar(menu);
    }
  }

  @Override
  public void setJMenuBar(JMenuBar menu) {
    if (top != null) {
      this.top.add(menu, BorderLayout.SOUTH);
    } else {
      this.add(menu, BorderLayout.NORTH);
    }
  }

  /**
   * Reads in a Properties object and makes the window conform to it
   *
   * @param mainProperties a Properties object read from a file
   */
  public void readStandardProperties(Properties mainProperties) {
    if (mainProperties == null) {
      return;
    }
    // Height is applied before width, and X before Y. Each call keeps the other current component,
    // so both keys combine. Missing or non-numeric values become 0 through stringToInteger.
    if (mainProperties.containsKey("HEIGHT")) {
      setSize(getWidth(), stringToInteger(
              mainProperties.get("HEIGHT").toString()));
    }
    if (mainProperties.containsKey("WIDTH")) {
      setSize(stringToInteger(mainProperties.get("WIDTH").toString()),
              getHeight());

    }
    if (mainProperties.containsKey("XPOS")) {
      setLocation(new Point(stringToInteger(
              mainProperties.get("XPOS").toString()), getY()));

    }
    if (mainProperties.containsKey("YPOS")) {
      setLocation(new Point(getX(), stringToInteger(
              mainProperties.get("YPOS").toString())));
    }

    // The title bar's cached size and location are set before maximising, so a later restore
    // returns to these bounds.
    if (titleBar != null) {
      titleBar.cachedSize = new Dimension(getWidth(), getHeight());
    }

    if (titleBar != null) {
      titleBar.cachedLocation = new Point(getX(), getY());
    }

    if (mainProperties.containsKey("MAXIMISED") && mainProperties.get(
            "MAXIMISED").toString().equals("true") && !isMaximised()) {
      if (titleBar != null) {
        titleBar.activateMaximise();
      } else {
        this.setExtendedState(JFrame.MAXIMIZED_BOTH);
      }
    }
  }

  static double stringToDouble(String s) {
    if (s == null) {
      return 0;
    }

    // The exact string "true" maps to 1.0. Anything failing the numeric pattern, such as " 5" or
    // "1e5" with a lowercase e, maps to 0.
    if (s.equals("true")) {
      return 1.0d;
    }

    if (!isNumeric(s)) {
      return 0;
    }
    return Double.parseDouble(s);
  }

  static boolean isNumeric(Object s) {
    if (s == null) {
      return false;
    }
    // The pattern accepts an optional minus sign, digits, an optional fraction and an optional
    // uppercase-E exponent. A leading "+" and a bare ".5" are rejected.
    return s.toString()
            .matches("(-)?[0-9]+(\\.[0-9]+)?(E(-?)[0-9]+)?");
  }

  int stringToInteger(String s) {
    // floor rounds toward negative infinity, so "-2.5" gives -3. Values beyond the int range are
    // narrowed by the cast.
    return (int) (Math.floor(stringToDouble(s)));
  }

  @Override
  public void setLayout(LayoutManager manager) {
    // Before initialise creates mainPanel, any requested manager is replaced with BorderLayout on
    // the frame itself.
    if (mainPanel != null) {
      mainPanel.setLayout(manager);
    } else {
      super.setLayout(new BorderLayout());
    }
  }

  @Override
  public Component add(Component comp) {
    // Once initialise has run, callers' components land in the content panel, below the custom
    // title bar and above the footer.
    if (mainPanel != null) {
      mainPanel.add(comp);
      return comp;
    }
    return super.add(comp);
  }

  @Override
  public void add(Component comp, Object layout) {
    if (mainPanel != null) {
      mainPanel.add(comp, layout);
    } else {
      super.add(comp, layout);
    }
  }

  /**
   * Gets the cached size of the normal frame
   *
   * @return a Dimension object
   */
  public Dimension getNormalFrameSize() {
    if (titleBar != null) {
      return titleBar.getFrameSize();
    }
    return this.getSize();
  }

  /**
   * Gets the cached location of the normal frame
   *
   * @return a Point object
   */
  public Point getNormalFrameLocation() {
    if (titleBar != null) {
      return titleBar.getFrameLocation();
    }
    return this.getLocation();
  }

  /**
   * Gets the footer of the window
   *
   * @return a BalfFooter object
   */
  public BalfFooter getFooter() {
    return footer;
  }

  /**
   * Gets the title bar object
   *
   * @return a BalfTitleBar object
   */
  public BalfTitleBar getTitleBar() {
    return titleBar;
  }

  /**
   * Sets the system property so that the application uses the Mac menu bar
   */
  public void useMacMenuBar() {
    System.setProperty("apple.laf.useScreenMenuBar", "true");
  }

  /**
   * Determines whether the window is maximised
   *
   * @return true if maximised, false otherwise
   */
  public boolean isMaximised() {
    if (titleBar != null) {
      return titleBar.isMaximised(this);
    }
    return this.getExtendedState() == JFrame.MAXIMIZED_BOTH;
  }

  /**
   * Gets the icon for the window
   *
   * @return an ImageIcon object representing the icon
   */
  public ImageIcon getIcon() {
    return icon;
  }

  /**
   * Sets the rounding for the title bar
   *
   * @param rounding an integer
   */
  public void setRounding(int rounding) {
    this.rounding = rounding;
    if (titleBar != null) {
      titleBar.setRounding(rounding);
    }
    if (footer != null) {
      footer.setRounding(rounding);
    }
  }

  /**
   * Makes the window fill the entire screen
   *
   * @return true if the window was able to go into full screen mode, false otherwise
   */
  public boolean goFullScreen() {
    GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    // setUndecorated is only legal while the frame is not displayable, so calling this on a
    // visible decorated frame throws IllegalComponentStateException.
    if (this.isUndecorated() == false) {
      this.setUndecorated(true);
    }

    if (gd.isFullScreenSupported()) {
      // Each successful call toggles. A second call leaves full-screen mode but keeps the frame
      // undecorated.
      if (isFullScreen == false) {
        isFullScreen = true;
        gd.setFullScreenWindow(this);
      } else {
        isFullScreen = false;
        gd.setFullScreenWindow(null);
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean hasFocus() {
    // Focus is reported by the title bar's tracking, not by the component focus owner. Before
    // initialise this always returns false.
    return titleBar != null && titleBar.windowHasFocus();
  }

  /**
   * Opens a dialog with the given BalfDialog, width and height
   *
   * @param dlg    a BalfDialog object
   * @param width  the width to make the dialog
   * @param height the height to make the dialog
   */
  public void openDialog(BalfDialog dlg, int width, int height) {
    // The dialog is application-modal, so setVisible blocks until it closes.
    dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    dlg.setSize(width, height);
    dlg.setLocationRelativeTo(this);
    dlg.setVisible(true);
  }
}
