package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * A BalfLaf menu bar with its menus, items and separators. Each part takes its colours from the
 * menu bar it is made for.
 */
public class BalfMenuBar extends JMenuBar {

  /**
   * Creates a menu bar
   *
   * @param background the background colour of the bar, its menus and items
   * @param foreground the text colour
   */
  public BalfMenuBar(Color background, Color foreground) {
    // Parts made for this bar copy its colours when they are created. Later colour changes on the
    // bar do not reach parts already made.
    setBackground(background);
    setForeground(foreground);
    setOpaque(true);
    setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
  }

  /**
   * A menu on a BalfMenuBar
   */
  public static class Menu extends JMenu {

    /**
     * Creates a menu
     *
     * @param text  the name of the menu
     * @param owner the menu bar whose colours it takes
     */
    public Menu(String text, BalfMenuBar owner) {
      super(text);
      // Only the popup takes the bar's background. The menu title itself keeps the default
      // background.
      setForeground(owner.getForeground());
      setFont(BalfLafManager.getBalfLafFont());
      getPopupMenu().setBackground(owner.getBackground());
      // A thin grey line sets the popup apart from whatever lies behind it.
      getPopupMenu().setBorder(BorderFactory.createLineBorder(new Color(160, 160, 168)));
    }
  }

  /**
   * An item in a BalfMenuBar menu
   */
  public static class MenuItem extends JMenuItem {

    /**
     * Creates a menu item
     *
     * @param text  the text of the item
     * @param owner the menu bar whose colours it takes
     */
    public MenuItem(String text, BalfMenuBar owner) {
      super(text);
      setBackground(owner.getBackground());
      setForeground(owner.getForeground());
      setFont(BalfLafManager.getBalfLafFont());
      // Padding of 4 above and below and 6 at the sides.
      setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
    }
  }

  /**
   * A line between items in a BalfMenuBar menu
   */
  public static class Separator extends JSeparator {

    /**
     * Creates a separator
     *
     * @param owner the menu bar whose colours it takes
     */
    public Separator(BalfMenuBar owner) {
      setBackground(owner.getBackground());
      // The line is one darker() step below the text colour, with each component scaled by 0.7.
      setForeground(owner.getForeground().darker());
    }
  }
}
