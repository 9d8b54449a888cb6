package solnotra.codeeditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A code editor that colours keywords, strings, variables and comments as the user types, shows
 * tooltips for chosen words and offers an autocomplete popup.
 */
public class CodeEditorView {

    /**
     * Styles the autocomplete popup window, for example with native window effects.
     */
    public interface PopupWindowStyler {
        /**
         * Tells whether {@link #style} gives the window a native opaque frame, in which case the
         * view draws no border of its own around the popup.
         *
         * @return true when the styler supplies the window's frame
         */
        boolean usesNativeOpaqueWindow();

        /**
         * Styles the popup window once, after it is built.
         *
         * @param window   the popup window
         * @param darkMode whether the editor uses its dark colours
         */
        void style(JWindow window, boolean darkMode);
    }

    /**
     * The kinds of autocomplete item; the popup shows the kind beside each item.
     */
    public enum AutoCompleteItemType { Keyword, Type, Function }

    /**
     * The kinds of text that have a colour of their own (keywords take theirs from the keyword set).
     */
    public enum ATTR_TYPE { Normal, String, Variable, Comment }

    /**
     * The style of keywords; callers use it as the value for keywords of their own.
     */
    public final SimpleAttributeSet DEFAULT_KEYWORD = new SimpleAttributeSet();

    /**
     * The popup is at most 8 rows tall, and a longer list scrolls.
     */
    private static final int POPUP_ROWS = 8;

    private final Window owner;
    private final String quotes;
    private final String variablePrefix;
    private final boolean darkMode;
    /**
     * The constructor fills all four entries before anything reads them. setColor changes these
     * sets in place, so other attributes set on them are kept.
     */
    private final Map<ATTR_TYPE, SimpleAttributeSet> styles = new EnumMap<>(ATTR_TYPE.class);
    private final Map<String, AttributeSet> keywords = new HashMap<>();
    private final Map<String, Function<String, String>> tooltips = new HashMap<>();
    /**
     * The TreeMap keeps items sorted, so the popup lists them alphabetically.
     */
    private final Map<String, AutoCompleteItemType> autoCompleteItems = new TreeMap<>();
    /**
     * Every insert or remove recolours the whole text. The styles, quotes and variable prefix must
     * therefore be set before text first goes in.
     */
    private final StyledDocument document = new HighlightedDocument();
    private final JTextPane editor;
    /**
     * The items the popup offers now.
     */
    final DefaultListModel<String> suggestions = new DefaultListModel<>();
    private final JList<String> suggestionList = new JList<>(suggestions);
    /**
     * The autocomplete popup, built when it is first shown.
     */
    JWindow popup;
    private PopupWindowStyler popupStyler;
    private JScrollPane wrapper;
    /**
     * An empty view as tall as the editor, for a wrapper that shows the editor as its row header
     * and has no view of its own: it gives the wrapper's scroll bar and mouse wheel their range,
     * and the wrapper keeps the row header level with it.
     */
    private final JComponent spacer = new JComponent() {
        @Override
        public Dimension getPreferredSize() {
            // The spacer is exactly as tall as the editor. Its preferred size is recomputed when
            // the editor resizes and the spacer is revalidated.
            return new Dimension(0, editor.getHeight());
        }
    };

    /**
     * Creates an editor.
     *
     * @param owner          the window that owns the autocomplete popup, or null for the window
     *                       the editor is in
     * @param quotes         the characters that open and close strings
     * @param variablePrefix the text that starts a variable name, such as {@code $}
     * @param darkMode       whether to use light text on a dark background
     */
    public CodeEditorView(Window owner, String quotes, String variablePrefix, boolean darkMode) {
        this.owner = owner;
        this.quotes = quotes;
        this.variablePrefix = variablePrefix;
        this.darkMode = darkMode;

        Color background = darkMode ? new Color(30, 30, 32) : Color.white;
        setColor(ATTR_TYPE.Normal, darkMode ? new Color(220, 220, 220) : Color.black);
        setColor(ATTR_TYPE.String, darkMode ? new Color(206, 145, 120) : new Color(163, 21, 21));
        setColor(ATTR_TYPE.Variable, darkMode ? new Color(156, 220, 254) : new Color(2, 87, 172));
        setColor(ATTR_TYPE.Comment, darkMode ? new Color(106, 153, 85) : new Color(110, 130, 110));
        // Italic is added to the set that setColor created for comments. A later setAttributeColor
        // for comments changes only the colour, so comments stay italic.
        StyleConstants.setItalic(styles.get(ATTR_TYPE.Comment), true);
        StyleConstants.setForeground(DEFAULT_KEYWORD, darkMode ? new Color(197, 134, 192) : new Color(135, 16, 148));
        StyleConstants.setBold(DEFAULT_KEYWORD, true);

        editor = new JTextPane(document) {
            @Override
            public String getToolTipText(MouseEvent event) {
                return tooltipAt(event.getPoint());
            }

            @Override
            public Dimension getPreferredSize() {
                // A row header gets its view's preferred width, so the editor asks for the wrapper's.
                Dimension size = super.getPreferredSize();
                if (inRowHeader()) {
                    JScrollBar bar = wrapper.getVerticalScrollBar();
                    int scrollBar = bar.isVisible() ? bar.getPreferredSize().width : 0;
                    // For a 600-pixel wrapper with 1-pixel insets and a visible 15-pixel bar, the
                    // editor asks for at least 583 pixels.
                    size.width = Math.max(size.width, wrapper.getWidth() - wrapper.getInsets().left - wrapper.getInsets().right - scrollBar);
                }
                return size;
            }

            @Override
            public void scrollRectToVisible(Rectangle rectangle) {
                // The wrapper's viewport leads and the row header follows it.
                if (inRowHeader()) {
                    // Only the vertical span matters, so the spacer is scrolled with zero x and
                    // width.
                    spacer.scrollRectToVisible(new Rectangle(0, rectangle.y, 0, rectangle.height));
                } else {
                    super.scrollRectToVisible(rectangle);
                }
            }
        };
        editor.setBackground(background);
        // The caret takes the normal text colour so it stays visible on the dark background.
        editor.setCaretColor(StyleConstants.getForeground(styles.get(ATTR_TYPE.Normal)));
        // The tooltip text comes from the getToolTipText override, not from setToolTipText, so the
        // editor must be registered by hand.
        ToolTipManager.sharedInstance().registerComponent(editor);
        editor.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                spacer.revalidate();
            }
        });

        suggestionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list never takes focus. Keys stay with the editor, and the key listener below moves
        // the selection.
        suggestionList.setFocusable(false);
        suggestionList.setBackground(background);
        suggestionList.setForeground(StyleConstants.getForeground(styles.get(ATTR_TYPE.Normal)));
        suggestionList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
                String text = "<html>" + value + " <font color=gray>" + autoCompleteItems.get((String) value) + "</font></html>";
                return super.getListCellRendererComponent(list, text, index, selected, focused);
            }
        });
        suggestionList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // The clicked row is selected first, so the item inserted is the one under the
                // pointer.
                suggestionList.setSelectedIndex(suggestionList.locationToIndex(event.getPoint()));
                insertSelected();
            }
        });

        editor.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                // Keys are handled only while the popup shows. Otherwise the editor gets every key
                // as usual.
                if (popup == null || !popup.isVisible()) {
                    return;
                }
                int index = suggestionList.getSelectedIndex();
                switch (event.getKeyCode()) {
                    // Down and Up stop at the ends and do not wrap. With 3 items, Down on the
                    // third keeps it selected.
                    case KeyEvent.VK_DOWN -> suggestionList.setSelectedIndex(Math.min(index + 1, suggestions.size() - 1));
                    case KeyEvent.VK_UP -> suggestionList.setSelectedIndex(Math.max(index - 1, 0));
                    case KeyEvent.VK_ENTER, KeyEvent.VK_TAB -> insertSelected();
                    case KeyEvent.VK_ESCAPE -> hidePopup();
                    default -> {
                        // Other keys are not consumed, so typing goes on into the editor.
                        return;
                    }
                }
                suggestionList.ensureIndexIsVisible(suggestionList.getSelectedIndex());
                // Consuming the key keeps the arrows from moving the caret and Enter or Tab from
                // inserting text.
                event.consume();
            }

            @Override
            public void keyTyped(KeyEvent event) {
                // The typed character is not in the document yet, so the popup is updated after it.
                if (isWordChar(event.getKeyChar()) || event.getKeyChar() == '\b') {
                    SwingUtilities.invokeLater(CodeEditorView.this::updateAutoComplete);
                } else {
                    // Any character that cannot be part of a word, such as a space, closes the
                    // popup.
                    hidePopup();
                }
            }
        });
        editor.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                hidePopup();
            }
        });
        editor.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                hidePopup();
            }
        });
    }

    /**
     * Sets the styler of the autocomplete popup window.
     *
     * @param styler the styler, or null for none
     */
    public void setPopupWindowStyler(PopupWindowStyler styler) {
        this.popupStyler = styler;
        // The styler is applied only when the popup is built. Disposing the popup makes the next
        // show rebuild it with the new styler.
        if (popup != null) {
            popup.dispose();
            popup = null;
        }
    }

    /**
     * Removes every keyword.
     */
    public void clearKeywords() {
        keywords.clear();
        restyle();
    }

    /**
     * Adds keywords, each with the style it is shown in.
     *
     * @param keywords the keywords and their styles
     */
    public void setKeywords(HashMap<String, SimpleAttributeSet> keywords) {
        // Keywords are added or replaced, never removed, here. clearKeywords drops them all.
        this.keywords.putAll(keywords);
        restyle();
    }

    /**
     * Shows a tooltip when the mouse rests on a word.
     *
     * @param word the word
     * @param info gives the tooltip's text (which may be HTML) when it is called with the word
     */
    public void setTooltipInfo(String word, Function<String, String> info) {
        tooltips.put(word, info);
    }

    /**
     * Adds an item that the autocomplete popup offers.
     *
     * @param item the text to insert
     * @param type the kind of item
     */
    public void addAutoCompleteItem(String item, AutoCompleteItemType type) {
        // For a duplicate item the first kind stays.
        autoCompleteItems.putIfAbsent(item, type);
    }

    /**
     * Sets the colour of a kind of text.
     *
     * @param type   the kind of text
     * @param colour the colour
     */
    public void setAttributeColor(ATTR_TYPE type, Color colour) {
        setColor(type, colour);
        if (type == ATTR_TYPE.Normal) {
            editor.setCaretColor(colour);
        }
        restyle();
    }

    /**
     * Sets the border of the editor.
     *
     * @param border the border
     */
    public void setBorder(Border border) {
        editor.setBorder(border);
    }

    /**
     * Tells the view the scroll pane it is shown in, so it can fill that pane's width.
     *
     * @param wrapper the scroll pane
     */
    public void setWrapper(JScrollPane wrapper) {
        this.wrapper = wrapper;
        // The spacer becomes the view only when the pane has none. inRowHeader then also requires
        // the editor to be the row header's view.
        if (wrapper.getViewport().getView() == null) {
            wrapper.setViewportView(spacer);
        }
        setScrollUnit();
    }

    /**
     * Makes one step of the wrapper's scroll bar, and of the mouse wheel, one line of text.
     */
    private void setScrollUnit() {
        if (wrapper != null) {
            wrapper.getVerticalScrollBar().setUnitIncrement(editor.getFontMetrics(editor.getFont()).getHeight());
        }
    }

    /**
     * Tells whether the editor sits in its wrapper's row header, beside the spacer.
     */
    private boolean inRowHeader() {
        return wrapper != null && wrapper.getViewport().getView() == spacer && editor.getParent() == wrapper.getRowHeader();
    }

    /**
     * Sets the editor's font.
     *
     * @param font the font
     */
    public void setFont(Font font) {
        editor.setFont(font);
        suggestionList.setFont(font);
        setScrollUnit();
    }

    /**
     * Gives the Swing text component to place in a window.
     *
     * @return the text component
     */
    public JTextPane getEditor() {
        return editor;
    }

    /**
     * Sets the size of the editor's font.
     *
     * @param size the size in points
     */
    public void setFontSize(int size) {
        // The cast picks deriveFont(float), which sets the size. deriveFont(int) would set the
        // style instead.
        setFont(editor.getFont().deriveFont((float) size));
    }

    /**
     * Repaints the editor.
     */
    public void repaint() {
        editor.repaint();
    }

    /**
     * Replaces the editor's text.
     *
     * @param text the new text
     */
    public void setText(String text) {
        editor.setText(text);
    }

    /**
     * Gives the editor's text.
     *
     * @return the text
     */
    public String getText() {
        try {
            return document.getText(0, document.getLength());
        } catch (BadLocationException e) {
            // The range is always the whole document, so the checked exception is turned into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Moves the caret.
     *
     * @param position the offset in the text
     */
    public void setCaretPosition(int position) {
        editor.setCaretPosition(position);
    }

    /**
     * Cuts the selection to the clipboard.
     */
    public void cut() {
        editor.cut();
    }

    /**
     * Copies the selection to the clipboard.
     */
    public void copy() {
        editor.copy();
    }

    /**
     * Pastes the clipboard at the caret.
     */
    public void paste() {
        editor.paste();
    }

    private void setColor(ATTR_TYPE type, Color colour) {
        StyleConstants.setForeground(styles.computeIfAbsent(type, t -> new SimpleAttributeSet()), colour);
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static int wordStart(String text, int position) {
        // The scan walks left over letters, digits and underscores. In "a foo_1" from position 7,
        // it stops at 2.
        while (position > 0 && isWordChar(text.charAt(position - 1))) {
            position--;
        }
        return position;
    }

    private static int wordEnd(String text, int position) {
        while (position < text.length() && isWordChar(text.charAt(position))) {
            position++;
        }
        return position;
    }

    /**
     * Colours the whole text: comments, strings, variables, keywords, and the rest plainly.
     */
    private void restyle() {
        String text = getText();
        // Everything is reset to plain first, with replace true, so a word that stopped being a
        // keyword loses its old style.
        document.setCharacterAttributes(0, text.length(), styles.get(ATTR_TYPE.Normal), true);
        int i = 0;
        while (i < text.length()) {
            AttributeSet style;
            int end;
            // The checks run left to right and in this order. A quote inside a comment stays
            // comment, and a // inside a string that started earlier is already consumed by the
            // string.
            if (text.startsWith("//", i)) {
                end = text.indexOf('\n', i);
                // The newline itself is left plain, and a line comment with no newline runs to the
                // end.
                end = end < 0 ? text.length() : end;
                style = styles.get(ATTR_TYPE.Comment);
            } else if (text.startsWith("/*", i)) {
                end = text.indexOf("*/", i + 2);
                end = end < 0 ? text.length() : end + 2;
                style = styles.get(ATTR_TYPE.Comment);
            } else if (quotes.indexOf(text.charAt(i)) >= 0) {
                end = stringEnd(text, i);
                style = styles.get(ATTR_TYPE.String);
            } else if (!variablePrefix.isEmpty() && text.startsWith(variablePrefix, i)) {
                // A variable ends at the first non-word character. A lone prefix followed by a
                // space is coloured alone.
                end = wordEnd(text, i + variablePrefix.length());
                style = styles.get(ATTR_TYPE.Variable);
            } else if (isWordChar(text.charAt(i))) {
                end = wordEnd(text, i);
                // Whole words are looked up, and digits count as word characters, so "x1" is one
                // word. A word that is not a keyword gets null and stays plain.
                style = keywords.get(text.substring(i, end));
            } else {
                // Any other character advances by one, so the loop always moves forward.
                end = i + 1;
                style = null;
            }
            if (style != null) {
                document.setCharacterAttributes(i, end - i, style, true);
            }
            i = end;
        }
    }

    /**
     * Finds the end of the string that opens at start: just past the same quote character, with
     * backslash escapes skipped, or the end of the text when it is not closed.
     */
    private static int stringEnd(String text, int start) {
        char quote = text.charAt(start);
        for (int i = start + 1; i < text.length(); i++) {
            if (text.charAt(i) == '\\') {
                // The character after a backslash is skipped. A backslash at the very end leaves
                // the string unclosed.
                i++;
            } else if (text.charAt(i) == quote) {
                return i + 1;
            }
        }
        return text.length();
    }

    private String tooltipAt(Point point) {
        int position = editor.viewToModel2D(point);
        if (position < 0) {
            return null;
        }
        String text = getText();
        String word = text.substring(wordStart(text, position), wordEnd(text, position));
        Function<String, String> info = tooltips.get(word);
        return info == null ? null : info.apply(word);
    }

    /**
     * Offers the autocomplete items that start with the word before the caret, or hides the popup
     * when there are none. Words in comments and strings, and variables, get no popup.
     */
    void updateAutoComplete() {
        int caret = editor.getCaretPosition();
        String text = getText();
        int start = wordStart(text, caret);
        String word = text.substring(start, caret);
        // The style at the word's start tells whether the word lies in a string, comment or
        // variable. Keyword styles are not in that list, so keywords still get suggestions.
        AttributeSet style = document.getCharacterElement(start).getAttributes();
        suggestions.clear();
        if (!word.isEmpty() && Stream.of(ATTR_TYPE.String, ATTR_TYPE.Variable, ATTR_TYPE.Comment).noneMatch(t -> style.isEqual(styles.get(t)))) {
            // An item equal to the typed word is left out, so a fully typed item does not keep the
            // popup open.
            autoCompleteItems.keySet().stream().filter(item -> item.startsWith(word) && !item.equals(word)).forEach(suggestions::addElement);
        }
        if (suggestions.isEmpty()) {
            hidePopup();
        } else {
            showPopup(caret);
        }
    }

    private void showPopup(int caret) {
        if (popup == null) {
            // With no owner given, the editor must already be in a window the first time the popup
            // shows.
            popup = new JWindow(owner != null ? owner : SwingUtilities.getWindowAncestor(editor));
            // The popup must never take focus. If it did, the editor's focusLost would hide it at
            // once.
            popup.setFocusableWindowState(false);
            JScrollPane scrollPane = new JScrollPane(suggestionList);
            boolean nativeFrame = popupStyler != null && popupStyler.usesNativeOpaqueWindow();
            scrollPane.setBorder(nativeFrame ? BorderFactory.createEmptyBorder() : BorderFactory.createLineBorder(Color.gray));
            popup.add(scrollPane);
            if (popupStyler != null) {
                popupStyler.style(popup, darkMode);
            }
        }
        // For 3 suggestions the list is 3 rows tall, and for 20 it is 8.
        suggestionList.setVisibleRowCount(Math.min(POPUP_ROWS, suggestions.size()));
        // The first item is selected, so Enter or Tab inserts it straight away.
        suggestionList.setSelectedIndex(0);
        // pack runs after the row count is set, so the window fits the new number of rows.
        popup.pack();
        try {
            Rectangle bounds = editor.modelToView2D(caret).getBounds();
            // The popup opens just below the line the caret is on.
            Point location = new Point(bounds.x, bounds.y + bounds.height);
            SwingUtilities.convertPointToScreen(location, editor);
            popup.setLocation(location);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        popup.setVisible(true);
    }

    private void hidePopup() {
        if (popup != null) {
            popup.setVisible(false);
        }
    }

    private void insertSelected() {
        String item = suggestionList.getSelectedValue();
        hidePopup();
        if (item != null) {
            int caret = editor.getCaretPosition();
            // Only the part of the word before the caret is replaced, and text after the caret
            // stays. "pr" becomes "print".
            editor.select(wordStart(getText(), caret), caret);
            editor.replaceSelection(item);
        }
    }

    /**
     * A document that colours its text again after every change.
     */
    private class HighlightedDocument extends DefaultStyledDocument {
        @Override
        public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
            super.insertString(offset, text, attributes);
            // Restyling comes after super returns, once the document's write lock is released,
            // because setCharacterAttributes takes that lock again.
            restyle();
        }

        @Override
        public void remove(int offset, int length) throws BadLocationException {
            super.remove(offset, length);
            restyle();
        }
    }
}
