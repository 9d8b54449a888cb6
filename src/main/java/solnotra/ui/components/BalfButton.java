package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

/**
 * A BalfLaf button with rounded corners.
 */
public class BalfButton extends JButton {

  private static final Color ACCENT = new Color(52, 120, 246);

  private int rounding;
  private boolean jbStyle = false;
  private boolean darkModeDisabled = false;

  /**
   * Creates a button
   *
   * @param text     the text on the button
   * @param rounding the corner radius, 0 or less for square corners
   */
  public BalfButton(String text, int rounding) {
    super(text);
    this.rounding = rounding;
    // Content area, border and opacity are all off so paintComponent draws the rounded fill itself
    // and the parent shows through outside the corners.
    setContentAreaFilled(false);
    setBorderPainted(false);
    setFocusPainted(false);
    setOpaque(false);
    setRolloverEnabled(true);
    setBorder(new EmptyBorder(7, 18, 7, 18));
    setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD));
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    recolour();
    // One listener per button, added here and never removed by this class; it keeps the text
    // colour in step with dark mode.
    BalfLafManager.getInstance().addDarkModeListener(dark -> recolour());
  }

  /**
   * Sets whether the button uses the kit's own style: an accent-coloured fill with white text
   *
   * @param use true for the kit's style
   */
  public void useJBStyle(boolean use) {
    jbStyle = use;
    recolour();
  }

  /**
   * Keeps the button in its light colours when dark mode is on
   */
  public void disableDarkMode() {
    darkModeDisabled = true;
    recolour();
  }

  /**
   * Sets the corner radius
   *
   * @param rounding the corner radius, 0 or less for square corners
   */
  public void setRounded(int rounding) {
    this.rounding = rounding;
    repaint();
  }

  private boolean dark() {
    return !darkModeDisabled && BalfLafManager.getInstance().isDarkModeEnabled();
  }

  private void recolour() {
    // White text goes on the accent fill and on the dark fill; near-black goes on the light fill.
    setForeground(jbStyle || dark() ? Color.WHITE : new Color(30, 30, 34));
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    boolean dark = dark();
    Color fill = jbStyle ? ACCENT : dark ? new Color(62, 63, 68) : new Color(232, 233, 237);
    // Pressed takes precedence over rollover. On the light fill brighter() would give white (232 /
    // 0.7 is clamped to 255), so a fixed, slightly darker grey is used instead.
    if (getModel().isPressed()) {
      fill = fill.darker();
    } else if (getModel().isRollover()) {
      fill = dark || jbStyle ? fill.brighter() : new Color(220, 222, 228);
    }
    // A negative radius is clamped to 0, which gives square corners.
    int r = Math.max(0, rounding);
    // Drawing on a copy keeps the antialiasing hint off g, which super.paintComponent then uses
    // for the text.
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setColor(fill);
    g2.fillRoundRect(0, 0, getWidth(), getHeight(), r, r);
    g2.dispose();
    super.paintComponent(g);
  }
}
