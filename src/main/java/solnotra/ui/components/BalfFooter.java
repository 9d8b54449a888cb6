/*
 * Paints a footer strip with two curved bottom corners from a cached ARGB image, shows a bold
 * centred label, and draws optional status text at the right. The constructor wires three
 * listeners: frame focus changes clear the cache and repaint the frame, dark mode toggles swap in
 * the manager's dark background, and theme changes take the theme's colours or fall back to the
 * constructor ones. paintComponent rebuilds the cached image only when size, clamped radius, dark
 * mode, first maximisation or fill colour differ from the last build. Any new visual input must
 * either clear the cache or join that comparison.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;
import solnotra.ui.UIUtils;
import solnotra.ui.windows.BalfWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A custom footer panel that draws a themed background with rounded bottom corners.
 * Supports foreground/background colour changes, dark mode, theme changes and
 * greys itself out when the owning frame loses focus.
 *
 */
public class BalfFooter extends JPanel {

  private final JLabel label;
  private Color backgroundColour;
  private Color foregroundColour;

  /**
   * Kept so a theme change with no theme set can restore exactly the colours passed to the
   * constructor.
   */
  private final Color orgBackgroundColour;
  private final Color orgForegroundColour;

  private boolean darkMode = false;

  private String statusText = ""; // status text drawn on the right side

  private int rounding;
  private final JFrame _frame;

  /**
   * Written by the focus listener; the paint code reads it only when a frame was supplied.
   */
  boolean hasFocus = true;

  /**
   * Holds the filled footer shape at its current size; null forces the next paint to rebuild it.
   */
  private BufferedImage cachedBackground;

  /**
   * Constructs a BalfFooter with text, colours, and rounding radius.
   */
  public BalfFooter(final String text, final Color background, final Color foreground, final int rounding, JFrame frame) {


    this.rounding = rounding;
    this.backgroundColour = background;
    this.foregroundColour = foreground;
    orgBackgroundColour = background;
    orgForegroundColour = foreground;

    this._frame = frame;
    if (this._frame != null) {
      this._frame.addWindowFocusListener(new WindowFocusListener() {
        @Override
        public void windowGainedFocus(WindowEvent e) {
          BalfFooter.this.hasFocus = true;
          // Focus is not among the inputs paintComponent compares, and greying is baked into the
          // image, so the cache must be dropped here or the old colour would stay.
          cachedBackground = null;
          _frame.repaint();
        }

        @Override
        public void windowLostFocus(WindowEvent e) {
          BalfFooter.this.hasFocus = false;
          cachedBackground = null;
          _frame.repaint();
        }
      });
    }

    setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
    setLayout(new BorderLayout());
    setOpaque(false);
    setDoubleBuffered(true);

    label = new JLabel(text, SwingConstants.CENTER);
    label.setForeground(foreground);
    label.setOpaque(false);
    // Alpha 0 makes the label background fully transparent, so the footer shape shows through.
    label.setBackground(new Color(255, 255, 255, 0));
    label.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 14f));
    add(label, BorderLayout.CENTER);

    BalfLafManager.getInstance().addDarkModeListener(enabled -> {
      darkMode = enabled;
      repaint();
    });

    BalfLafManager.getInstance().addThemeChangeListener(() -> {
      if (BalfLafManager.getInstance().getTheme() == null) {
        backgroundColour = orgBackgroundColour;
        foregroundColour = orgForegroundColour;
      } else {
        backgroundColour = BalfLafManager.getInstance().getTheme().getBackground();
        foregroundColour = BalfLafManager.getInstance().getTheme().getForeground();
      }
      label.setForeground(foregroundColour);
      repaint();
    });
  }

  /**
   * Sets the corner rounding radius for the footer.
   */
  public void setRounding(int rounding) {
    this.rounding = rounding;
    repaint();
  }

  /**
   * Updates the footer text.
   */
  public void setText(String text) {
    label.setText(text);
  }

  /**
   * Updates the status text displayed on the right side of the footer.
   */
  public void setStatusText(String text) {
    this.statusText = text;
    repaint();
  }

  @Override
  public void setBackground(Color background) {
    backgroundColour = background;
    cachedBackground = null;
    repaint();
  }

  @Override
  public void setForeground(Color foreground) {
    foregroundColour = foreground;
    repaint();
  }

  /**
   * Inputs used to build the current cached image; the paint method compares against these to
   * decide whether to rebuild.
   */
  private int lastWidth = -1, lastHeight = -1, lastRounding = -1;
  private boolean lastDarkMode = false;
  private Color lastBackground = null;
  private boolean lastMaximised = false;

  @Override
  protected void paintComponent(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    if (w <= 0 || h <= 0) return;

    boolean mustRedraw = false;

    // full-screen-like -> 0 rounding; else rounding
    int arc = rounding;
    boolean fullScreenLike = false;

    boolean maximised = false;

    if (_frame instanceof BalfWindow balfWindow) {
      fullScreenLike = UIUtils.isFullScreenLike(_frame);
      if (balfWindow.isMaximised()) {
        maximised = true;

        // Forces a rebuild the first time the window is seen maximised, so the square-cornered
        // shape replaces the rounded one.
        if (lastMaximised != maximised) {
          lastMaximised = maximised;
          mustRedraw = true;
        }
      }

    }

    if (fullScreenLike || maximised) arc = 0;

    // clamp: the bottom corners fit within the height and meet at most at the middle
    final int maxArc = Math.min(w / 2, h);
    final int r = Math.max(0, Math.min(arc, maxArc));

    Color fill = darkMode ? BalfLafManager.getInstance().getDarkColorBackground() : backgroundColour;

    // lastBackground is null only before the first build, when the cache is also null, so the
    // equals call never sees a null argument.
    final boolean needsRepaint =
        (cachedBackground == null) ||
            (w != lastWidth || h != lastHeight || r != lastRounding) ||
            (darkMode != lastDarkMode) ||
            mustRedraw || (lastBackground != null && !fill.equals(lastBackground));

    if (needsRepaint) {
      cachedBackground = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = cachedBackground.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

      // The greyed colour is the one stored in lastBackground below, so later comparisons are made
      // against it.
      if (!hasFocus && _frame != null) {
        fill = UIUtils.transformToGrayscaleColour(fill);
      }

      g2.setColor(fill);

      Path2D.Double footerPath = new Path2D.Double();
      footerPath.moveTo(0, 0);                  // top-left
      footerPath.lineTo(w, 0);                  // top-right
      footerPath.lineTo(w, h - r);              // right edge
      // Control points at half the radius bend each corner between the side and bottom edges; with
      // r = 0 the curves collapse to points and the shape is a plain rectangle.
      footerPath.curveTo(w, h - r / 2.0, w - r / 2.0, h, w - r, h); // bottom-right rounding
      footerPath.lineTo(r, h);                  // bottom edge
      footerPath.curveTo(r / 2.0, h, 0, h - r / 2.0, 0, h - r);               // bottom-left rounding
      footerPath.lineTo(0, 0);                  // left edge
      footerPath.closePath();

      g2.fill(footerPath);
      g2.dispose();

      lastWidth = w;
      lastHeight = h;
      lastRounding = r;
      lastDarkMode = darkMode;
      lastBackground = fill;
    }

    // Child components such as the label paint after this method returns, so they appear on top of
    // the background.
    g.drawImage(cachedBackground, 0, 0, null);

    // ---- Draw status text right-aligned and vertically centred ----
    if (statusText != null && !statusText.isEmpty()) {
      Graphics2D g3 = (Graphics2D) g.create();
      g3.setFont(new Font("Monospaced", Font.PLAIN, 10));
      g3.setColor(foregroundColour);

      FontMetrics fm = g3.getFontMetrics();
      int textWidth = fm.stringWidth(statusText);
      // Example: width 300 and text width 60 give x = 230; text wider than the footer yields a
      // negative x and is clipped on the left.
      int x = w - textWidth - 10;  // 10px padding from right
      // Centres the text's ascent-to-descent span vertically: height 24, ascent 10, descent 3
      // gives baseline y = 31 / 2 = 15 with integer division.
      int y = (h + fm.getAscent() - fm.getDescent()) / 2;

      g3.drawString(statusText, x, y);
      g3.dispose();
    }
  }
}
