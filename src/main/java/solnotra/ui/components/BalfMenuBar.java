package solnotra.ui.components;

import java.awt.Color;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * A BalfLaf menu bar with its menus, items and separators.
 */
public class BalfMenuBar extends JMenuBar {
    public BalfMenuBar(Color background, Color foreground) { throw new UnsupportedOperationException("PENDING"); }

    public static class Menu extends JMenu {
        public Menu(String text, BalfMenuBar owner) { throw new UnsupportedOperationException("PENDING"); }
    }

    public static class MenuItem extends JMenuItem {
        public MenuItem(String text, BalfMenuBar owner) { throw new UnsupportedOperationException("PENDING"); }
    }

    public static class Separator extends JSeparator {
        public Separator(BalfMenuBar owner) { throw new UnsupportedOperationException("PENDING"); }
    }
}
