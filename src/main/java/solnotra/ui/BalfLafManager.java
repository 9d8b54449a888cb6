package solnotra.ui;

import java.awt.Color;
import java.awt.Font;
import java.util.function.Consumer;

/**
 * The one instance that holds the BalfLaf dark mode and theme, and tells listeners of changes.
 */
public class BalfLafManager {
    public static BalfLafManager getInstance() { throw new UnsupportedOperationException("PENDING"); }
    public static Font getBalfLafFont() { throw new UnsupportedOperationException("PENDING"); }
    public static String getBalfLafVersion() { throw new UnsupportedOperationException("PENDING"); }
    public void addDarkModeListener(Consumer<Boolean> listener) { throw new UnsupportedOperationException("PENDING"); }
    public void addThemeChangeListener(Runnable listener) { throw new UnsupportedOperationException("PENDING"); }
    public UITheme getTheme() { throw new UnsupportedOperationException("PENDING"); }
    public void setTheme(UITheme theme) { throw new UnsupportedOperationException("PENDING"); }
    public Color getDarkColorBackground() { throw new UnsupportedOperationException("PENDING"); }
    public boolean isDarkModeEnabled() { throw new UnsupportedOperationException("PENDING"); }
}
