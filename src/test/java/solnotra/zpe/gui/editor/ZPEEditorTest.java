package solnotra.zpe.gui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.zpe.gui.GuiProgramsTest.await;
import static solnotra.zpe.gui.GuiProgramsTest.on;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZPEEditorTest {

    @Test
    void menuRunsValidatesSavesOpensAndStartsNew(@TempDir Path dir) throws Exception {
        ZPEEditor e = on(() -> new ZPEEditor(false));
        try {
            Path file = dir.resolve("a.yas");
            Files.writeString(file, "print(\"one\", 1 + 1)");
            on(() -> { e.open(file.toFile()); click(e, "Run"); return null; });
            assertEquals("one 2\n", await(e.output, t -> t.endsWith("\n")));

            click(e, "print(\"x\"", "Validate");
            assertTrue(on(e.output::getText).startsWith("Error on line 1:"));
            click(e, "print(1)", "Validate");
            assertEquals("The script is valid.", on(e.output::getText));
            click(e, "print(2)", "Save");
            assertEquals("print(2)", Files.readString(file));

            click(e, null, "New");
            assertEquals("", on(e.view::getText));
            assertNull(e.file);
        } finally {
            on(() -> { e.frame.dispose(); return null; });
        }
    }

    @Test
    void aNewRunEndsTheOneBeforeAndNoneOfItsOutputIsShown() throws Exception {
        ZPEEditor e = on(() -> new ZPEEditor(true));
        try {
            click(e, "while (true)\n print(\"old\")\nend while", "Run");
            await(e.output, t -> t.contains("old"));
            click(e, "print(\"new\")", "Run");
            await(e.output, t -> t.contains("new"));
            Thread.sleep(300);
            assertEquals("new\n", on(e.output::getText));
        } finally {
            on(() -> { e.frame.dispose(); return null; });
        }
    }

    /* Sets the script, when text is not null, and runs the menu item of that name. */
    private static void click(ZPEEditor e, String text, String item) throws Exception {
        on(() -> {
            if (text != null) {
                e.view.setText(text);
            }
            click(e, item);
            return null;
        });
    }

    private static void click(ZPEEditor e, String item) {
        for (int i = 0; i < e.menu.getMenuCount(); i++) {
            for (Component c : e.menu.getMenu(i).getMenuComponents()) {
                if (c instanceof JMenuItem m && m.getText().equals(item)) {
                    m.doClick();
                }
            }
        }
    }
}
