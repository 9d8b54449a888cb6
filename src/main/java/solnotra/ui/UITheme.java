package solnotra.ui;

import java.awt.Color;
import java.awt.Font;

/**
 * A BalfLaf theme: background, foreground and font, read from a .blt file.
 */
public class UITheme {
    public static UITheme loadFromFile(String path) throws Exception { throw new UnsupportedOperationException("PENDING"); }
    public Color getBackground() { throw new UnsupportedOperationException("PENDING"); }
    public Color getForeground() { throw new UnsupportedOperationException("PENDING"); }
    public Font getFont() { throw new UnsupportedOperationException("PENDING"); }
}
