package solnotra.ui;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * A BalfLaf theme: background, foreground and font, read from a .blt file.
 */
public class UITheme {

  private final Color background;
  private final Color foreground;
  private final Font font;

  private UITheme(Color background, Color foreground, Font font) {
    this.background = background;
    this.foreground = foreground;
    this.font = font;
  }

  /**
   * Reads a theme from a .blt file. A .blt file is a properties file with the colours
   * {@code background} and {@code foreground} (such as #1E2A38) and an optional {@code font}
   * (such as DejaVu Sans-PLAIN-14).
   *
   * @param path the path of the .blt file
   * @return the theme
   * @throws IOException if the file cannot be read or lacks a colour
   * @throws NumberFormatException if a colour is not a number
   */
  public static UITheme loadFromFile(String path) throws IOException {
    Properties p = new Properties();
    try (Reader reader = Files.newBufferedReader(Path.of(path))) {
      p.load(reader);
    }
    String font = p.getProperty("font");
    return new UITheme(colour(p, "background", path), colour(p, "foreground", path),
            font == null ? null : Font.decode(font.trim()));
  }

  private static Color colour(Properties p, String key, String path) throws IOException {
    String value = p.getProperty(key);
    if (value == null) {
      throw new IOException(path + " has no " + key + " colour");
    }
    return Color.decode(value.trim());
  }

  /**
   * Gets the background colour
   *
   * @return a Color object
   */
  public Color getBackground() {
    return background;
  }

  /**
   * Gets the foreground colour
   *
   * @return a Color object
   */
  public Color getForeground() {
    return foreground;
  }

  /**
   * Gets the font
   *
   * @return a Font object, or null when the file names none
   */
  public Font getFont() {
    return font;
  }
}
