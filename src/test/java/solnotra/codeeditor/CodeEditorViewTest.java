/*
 * Drives the code editor view on the Swing event thread: it checks keyword, string, variable and
 * comment colours as text is set or edited, and the auto-complete popup's filtering, keys and
 * insertion. Colours are read back from the styled document, and key presses go straight to the
 * editor's listeners, so no real keyboard or focus is needed.
 */
package solnotra.codeeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CodeEditorViewTest {
    private CodeEditorView view;
    private JFrame frame;

    /**
     * Runs the action on the event thread with invokeAndWait and makes the view on first use, so
     * the Swing objects are built on that thread; later calls in the same test reuse the view.
     */
    private void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            view = view != null ? view : new CodeEditorView(null, "\"'", "$", false);
            action.run();
        });
    }

    /** The colour of the character at the first occurrence of part, or black when plain. */
    private Color colourAt(String part) {
        StyledDocument document = view.getEditor().getStyledDocument();
        // indexOf finds only the first match, so each part passed in must be unique in the text;
        // StyleConstants answers black when no foreground is set.
        int at = view.getText().indexOf(part);
        return StyleConstants.getForeground(document.getCharacterElement(at).getAttributes());
    }

    /** Gives a key press to the editor's key listeners, as the keyboard would. */
    private KeyEvent press(int key) {
        // The event is handed to every key listener in turn and then returned, so a caller can
        // check whether one of them consumed it.
        KeyEvent event = new KeyEvent(view.getEditor(), KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener listener : view.getEditor().getKeyListeners()) {
            listener.keyPressed(event);
        }
        return event;
    }

    @AfterEach
    void dispose() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Only the auto-complete test shows a frame, so in the other tests frame stays null.
            if (frame != null) {
                frame.dispose();
            }
        });
    }

    @Test
    void keywordsAreColouredAsTheyAreTypedAndPlainWordsAreNot() throws Exception {
        onEdt(() -> {
            HashMap<String, SimpleAttributeSet> keywords = new HashMap<>();
            keywords.put("function", view.DEFAULT_KEYWORD);
            view.setKeywords(keywords);
            view.setText("functio main() functions");
            try {
                // Inserting the last letter into 'functio' at offset 7 checks that colouring
                // follows edits to the document, not only setText.
                view.getEditor().getDocument().insertString(7, "n", null);
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
            Color keyword = StyleConstants.getForeground(view.DEFAULT_KEYWORD);
            assertEquals(keyword, colourAt("function "));
            assertEquals(Color.black, colourAt("main"));
            // 'functions' starts with the keyword yet stays plain, so only whole words are
            // coloured.
            assertEquals(Color.black, colourAt("functions"));
        });
    }

    @Test
    void stringsVariablesAndCommentsAreColoured() throws Exception {
        onEdt(() -> {
            view.setAttributeColor(CodeEditorView.ATTR_TYPE.String, Color.red);
            view.setAttributeColor(CodeEditorView.ATTR_TYPE.Variable, Color.blue);
            view.setAttributeColor(CodeEditorView.ATTR_TYPE.Comment, Color.green);
            // The text holds '//' inside a double-quoted string, an escaped quote inside a
            // single-quoted one, a line comment, and a block comment over two lines before a plain
            // y.
            view.setText("$x = \"a // b\" + 'it\\'s q' // c\n/* d\n e */ y");
            assertEquals(Color.blue, colourAt("x ="));
            assertEquals(Color.red, colourAt("// b"));
            assertEquals(Color.red, colourAt("q'"));
            assertEquals(Color.green, colourAt("// c"));
            assertEquals(Color.green, colourAt("e */"));
            assertEquals(Color.black, colourAt("y"));
            assertEquals(Color.black, colourAt("= "));
        });
    }

    @Test
    void autoCompleteOffersTheItemsThatStartWithTheTypedWord() throws Exception {
        onEdt(() -> {
            frame = new JFrame();
            frame.add(view.getEditor());
            frame.setSize(300, 200);
            frame.setVisible(true);
            view.addAutoCompleteItem("for", CodeEditorView.AutoCompleteItemType.Keyword);
            view.addAutoCompleteItem("for each", CodeEditorView.AutoCompleteItemType.Keyword);
            view.addAutoCompleteItem("format", CodeEditorView.AutoCompleteItemType.Function);
            view.addAutoCompleteItem("print", CodeEditorView.AutoCompleteItemType.Function);
            view.setText("x fo");
            // With the caret at 4, after 'x fo', the word to complete is 'fo'; 'print' is left out
            // and the other items keep the order they were added in.
            view.setCaretPosition(4);
            view.updateAutoComplete();
            assertEquals(List.of("for", "for each", "format"), Collections.list(view.suggestions.elements()));
            assertTrue(view.popup.isVisible());

            press(KeyEvent.VK_DOWN);
            // Down moves from the first suggestion to the second; Enter must be consumed so that
            // it adds no line break, and it replaces 'fo' with 'for each'.
            assertTrue(press(KeyEvent.VK_ENTER).isConsumed());
            assertEquals("x for each", view.getText());
            assertTrue(!view.popup.isVisible());

            // Inside a line comment, no suggestions are offered.
            view.setText("// fo");
            view.setCaretPosition(5);
            view.updateAutoComplete();
            assertTrue(view.suggestions.isEmpty());
        });
    }
}
