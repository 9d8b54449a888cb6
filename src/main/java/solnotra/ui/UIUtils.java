package solnotra.ui;

import solnotra.HelperFunctions;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Helpers for BalfLaf windows.
 */
public class UIUtils {

  private UIUtils() {
  }

  /**
   * Determines whether Java2D's OpenGL pipeline can be relied on. Only macOS always has it; on
   * other systems, including a virtual X server, this answers false so OpenGL is never forced.
   *
   * @return true if the OpenGL pipeline is available
   */
  public static boolean isOpenGLPipelineAvailable() {
    return HelperFunctions.isMac() && !GraphicsEnvironment.isHeadless();
  }

  /**
   * Makes a window undecorated (if it is not yet displayable), gives it rounded corners where the
   * system can shape windows, and makes the panel that draws its rounded background (the kit's
   * dark background in dark mode). The caller adds the panel to the window.
   *
   * @param window     a JFrame or JDialog
   * @param rounding   the corner radius, 0 for square corners
   * @param background the background colour the panel paints
   * @return the panel to hold the window's content
   */
  public static JPanel roundFrame(Window window, int rounding, Color background) {
    if (!window.isDisplayable()) {
      if (window instanceof Frame frame) {
        frame.setUndecorated(true);
      } else if (window instanceof Dialog dialog) {
        dialog.setUndecorated(true);
      }
    }

    JPanel panel = new JPanel() {
      @Override
      protected void paintComponent(Graphics g) {
        int r = squareCorners(window) ? 0 : rounding;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        BalfLafManager manager = BalfLafManager.getInstance();
        g2.setColor(manager.isDarkModeEnabled() ? manager.getDarkColorBackground() : getBackground());
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), r, r);
        g2.dispose();
      }
    };
    panel.setBackground(background);
    panel.setOpaque(false);

    GraphicsDevice device = window.getGraphicsConfiguration().getDevice();
    if (rounding > 0
            && device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT)) {
      window.addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
          window.setShape(squareCorners(window) ? null
                  : new RoundRectangle2D.Double(0, 0, window.getWidth(), window.getHeight(), rounding, rounding));
        }
      });
    }
    return panel;
  }

  private static boolean squareCorners(Window window) {
    return window instanceof JFrame frame && isFullScreenLike(frame);
  }

  /**
   * Determines whether a frame fills its screen: it is the full-screen window, maximised, or covers
   * the whole usable area of the screen
   *
   * @param frame the frame to check
   * @return true if the frame fills the screen
   */
  public static boolean isFullScreenLike(JFrame frame) {
    return frame.getGraphicsConfiguration().getDevice().getFullScreenWindow() == frame
            || (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH
            || frame.getBounds().contains(getUsableScreenBounds(frame));
  }

  /**
   * Gets the area of the window's screen that is not taken by task bars and docks
   *
   * @param window the window whose screen is measured
   * @return the usable area in screen coordinates
   */
  public static Rectangle getUsableScreenBounds(Window window) {
    GraphicsConfiguration gc = window.getGraphicsConfiguration();
    Rectangle b = gc.getBounds();
    Insets i = Toolkit.getDefaultToolkit().getScreenInsets(gc);
    return new Rectangle(b.x + i.left, b.y + i.top, b.width - i.left - i.right, b.height - i.top - i.bottom);
  }

  /**
   * Turns a colour into the grey of the same brightness, keeping its alpha
   *
   * @param colour the colour to turn
   * @return the grey colour
   */
  public static Color transformToGrayscaleColour(Color colour) {
    int l = (int) Math.round(0.299 * colour.getRed() + 0.587 * colour.getGreen() + 0.114 * colour.getBlue());
    return new Color(l, l, l, colour.getAlpha());
  }
}
