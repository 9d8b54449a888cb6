package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A BalfLaf panel. It paints the kit's dark background while dark mode is on, and its own
 * background otherwise.
 */
public class BalfPanel extends JPanel {

  /**
   * Creates a panel
   */
  public BalfPanel() {
    // Repaints on every dark mode change, so the fill follows the current mode.
    BalfLafManager.getInstance().addDarkModeListener(dark -> repaint());
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    // Only opaque panels are filled, as with super. The dark fill covers the background super
    // painted.
    if (isOpaque() && BalfLafManager.getInstance().isDarkModeEnabled()) {
      g.setColor(BalfLafManager.getInstance().getDarkColorBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
    }
  }
}
