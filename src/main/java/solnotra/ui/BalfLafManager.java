package solnotra.ui;

import solnotra.HelperFunctions;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The one instance that holds the BalfLaf dark mode and theme, and tells listeners of changes.
 */
public class BalfLafManager {

  private static final BalfLafManager INSTANCE = new BalfLafManager();
  private static final Color DARK_BACKGROUND = new Color(32, 33, 36);
  private static Font font;

  private final List<Consumer<Boolean>> darkModeListeners = new ArrayList<>();
  private final List<Runnable> themeListeners = new ArrayList<>();
  /* Nothing in ZPE turns dark mode on, so its listeners are kept but not told. */
  private final boolean darkMode = false;
  private UITheme theme = null;

  private BalfLafManager() {
  }

  /**
   * Gets the manager shared by every BalfLaf component
   *
   * @return the one BalfLafManager
   */
  public static BalfLafManager getInstance() {
    return INSTANCE;
  }

  /**
   * Gets the kit's plain 13 point font, in the best sans-serif family this machine has
   *
   * @return a Font object
   */
  public static synchronized Font getBalfLafFont() {
    if (font == null) {
      font = new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 13);
    }
    return font;
  }

  /**
   * Gets the version of the BalfLaf kit
   *
   * @return the version as text
   */
  public static String getBalfLafVersion() {
    return "1.4";
  }

  /**
   * Adds a listener told of each dark mode change, with true when dark mode is turned on
   *
   * @param listener the listener to add
   */
  public void addDarkModeListener(Consumer<Boolean> listener) {
    darkModeListeners.add(listener);
  }

  /**
   * Adds a listener told each time the theme is set
   *
   * @param listener the listener to add
   */
  public void addThemeChangeListener(Runnable listener) {
    themeListeners.add(listener);
  }

  /**
   * Gets the current theme
   *
   * @return the theme, or null when none is set
   */
  public UITheme getTheme() {
    return theme;
  }

  /**
   * Sets the theme and tells the theme listeners. Call it on the event dispatch thread.
   *
   * @param theme the theme to use, or null to go back to each component's own colours
   */
  public void setTheme(UITheme theme) {
    this.theme = theme;
    themeListeners.forEach(Runnable::run);
  }

  /**
   * Gets the background colour used in dark mode
   *
   * @return a Color object
   */
  public Color getDarkColorBackground() {
    return DARK_BACKGROUND;
  }

  /**
   * Determines whether dark mode is on
   *
   * @return true if dark mode is on
   */
  public boolean isDarkModeEnabled() {
    return darkMode;
  }
}
