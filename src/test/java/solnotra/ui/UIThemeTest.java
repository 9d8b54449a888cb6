/*
 * Checks that a theme file of key=value lines yields its background, foreground and font, and that
 * loading fails on a colour that is not written as a hex code.
 */
package solnotra.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.Font;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UIThemeTest {

  @Test
  void readsAGoodFileAndRejectsABadOne(@TempDir Path dir) throws Exception {
    Path good = dir.resolve("good.blt");
    // The font is written as name-style-size, here Serif, bold, 15 points.
    Files.writeString(good, "background=#112233\nforeground=#FFEEDD\nfont=Serif-BOLD-15\n");
    UITheme theme = UITheme.loadFromFile(good.toString());
    assertEquals(new Color(0x112233), theme.getBackground());
    assertEquals(new Color(0xFFEEDD), theme.getForeground());
    assertEquals(new Font("Serif", Font.BOLD, 15), theme.getFont());

    Path bad = dir.resolve("bad.blt");
    Files.writeString(bad, "background=blue\nforeground=#FFFFFF\n");
    // A colour name such as blue is refused with a NumberFormatException.
    assertThrows(NumberFormatException.class, () -> UITheme.loadFromFile(bad.toString()));
  }
}
