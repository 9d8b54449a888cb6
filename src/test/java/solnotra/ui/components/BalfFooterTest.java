/*
 * Checks that the footer paints its own colour while its frame has focus, and the greyscale form
 * of that colour once the frame reports that it lost focus.
 */
package solnotra.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import solnotra.ui.UIUtils;

class BalfFooterTest {

  @Test
  void footerTurnsGreyWhenTheFrameLosesFocus() throws Exception {
    Color red = new Color(200, 40, 40);
    Color[] fills = new Color[2];
    SwingUtilities.invokeAndWait(() -> {
      JFrame frame = new JFrame();
      BalfFooter footer = new BalfFooter("", red, Color.WHITE, 0, frame);
      // The size is set by hand because the footer is never laid out, and fill paints into an
      // image of this size.
      footer.setSize(200, 30);
      fills[0] = fill(footer);
      // Each focus listener of the frame is called directly, so no window has to be shown or to
      // lose focus for real.
      for (WindowFocusListener l : frame.getWindowFocusListeners()) {
        l.windowLostFocus(new WindowEvent(frame, WindowEvent.WINDOW_LOST_FOCUS));
      }
      fills[1] = fill(footer);
      frame.dispose();
    });
    assertEquals(red, fills[0]);
    assertEquals(UIUtils.transformToGrayscaleColour(red), fills[1]);
  }

  private static Color fill(BalfFooter footer) {
    BufferedImage image = new BufferedImage(footer.getWidth(), footer.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    footer.paint(g);
    g.dispose();
    // Pixel (5, 5) is read with its alpha, so a fill that lets the background show through would
    // not compare equal.
    return new Color(image.getRGB(5, 5), true);
  }
}
