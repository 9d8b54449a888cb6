/*
 * Swaps the standard scroll bars for slim ones. Both createVerticalScrollBar and
 * createHorizontalScrollBar return a SlimBar, and SlimBar's updateUI always installs a SlimBarUI,
 * so the slim look stays even when the look and feel is reinstalled. SlimBarUI makes the bar 8
 * pixels thick, gives it zero-size arrow buttons and paints no track. It draws only a rounded,
 * translucent thumb, which turns darker and more opaque while it is being dragged.
 */
package solnotra.ui.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * A BalfLaf scroll pane with slim scroll bars: a rounded thumb, no track and no arrow buttons.
 */
public class BalfScrollbarPane extends JScrollPane {

  /**
   * Creates an empty scroll pane
   */
  public BalfScrollbarPane() {
    this(null);
  }

  /**
   * Creates a scroll pane around a component
   *
   * @param view the component to scroll
   */
  public BalfScrollbarPane(Component view) {
    super(view);
    // Setting the increment makes each unit step, such as a wheel notch, move 16 pixels.
    getVerticalScrollBar().setUnitIncrement(16);
    getHorizontalScrollBar().setUnitIncrement(16);
  }

  @Override
  public JScrollBar createVerticalScrollBar() {
    return new SlimBar(JScrollBar.VERTICAL);
  }

  @Override
  public JScrollBar createHorizontalScrollBar() {
    return new SlimBar(JScrollBar.HORIZONTAL);
  }

  /**
   * JScrollPane.ScrollBar is an inner class of the pane, so SlimBar is non-static and keeps the
   * pane's scroll bar behaviour.
   */
  private class SlimBar extends ScrollBar {
    SlimBar(int orientation) {
      super(orientation);
      setOpaque(false);
    }

    @Override
    public void updateUI() {
      // Every UI install, including the one the JScrollBar constructor runs, gets a SlimBarUI
      // instead of the look and feel's UI.
      setUI(new SlimBarUI());
    }
  }

  private static class SlimBarUI extends BasicScrollBarUI {
    @Override
    protected void installDefaults() {
      super.installDefaults();
      // Set after super.installDefaults, which reads the width from the look and feel defaults and
      // would otherwise overwrite this value.
      scrollBarWidth = 8;
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
      return noButton();
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
      return noButton();
    }

    private static JButton noButton() {
      JButton button = new JButton();
      // The UI still gets real buttons, but a 0 by 0 preferred size gives them no room in the
      // bar's layout.
      button.setPreferredSize(new Dimension(0, 0));
      return button;
    }

    /**
     * Left empty so no track is drawn; the bar is also non-opaque, so whatever lies behind it
     * shows through.
     */
    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
      // An empty thumb rectangle is skipped, since there is nothing to draw.
      if (r.isEmpty()) {
        return;
      }
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(isDragging ? new Color(110, 110, 118, 200) : new Color(140, 140, 148, 150));
      // A 1 pixel inset on each side makes the thumb of an 8 pixel bar 6 pixels wide, and an arc
      // of 6 rounds its ends fully.
      g2.fillRoundRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2, 6, 6);
      g2.dispose();
    }
  }
}
