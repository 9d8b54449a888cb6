package solnotra.codeeditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;
import java.util.function.Function;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.border.Border;
import javax.swing.text.SimpleAttributeSet;

/**
 * A code editor that colours keywords, strings, variables and comments, with tooltips and an
 * autocomplete popup.
 */
public class CodeEditorView {

    public interface PopupWindowStyler {
        boolean usesNativeOpaqueWindow();

        void style(JWindow window, boolean darkMode);
    }

    public enum AutoCompleteItemType { Keyword, Type, Function }

    public enum ATTR_TYPE { Normal }

    public SimpleAttributeSet DEFAULT_KEYWORD;

    public CodeEditorView(Object owner, String quoteCharacters, String variablePrefix, boolean darkMode) { throw new UnsupportedOperationException("PENDING"); }
    public void setPopupWindowStyler(PopupWindowStyler styler) { throw new UnsupportedOperationException("PENDING"); }
    public void clearKeywords() { throw new UnsupportedOperationException("PENDING"); }
    public void setKeywords(HashMap<String, SimpleAttributeSet> keywords) { throw new UnsupportedOperationException("PENDING"); }
    public void setTooltipInfo(String word, Function<String, String> info) { throw new UnsupportedOperationException("PENDING"); }
    public void addAutoCompleteItem(String item, AutoCompleteItemType type) { throw new UnsupportedOperationException("PENDING"); }
    public void setAttributeColor(ATTR_TYPE type, Color colour) { throw new UnsupportedOperationException("PENDING"); }
    public void setBorder(Border border) { throw new UnsupportedOperationException("PENDING"); }
    public void setWrapper(JScrollPane wrapper) { throw new UnsupportedOperationException("PENDING"); }
    public void setFont(Font font) { throw new UnsupportedOperationException("PENDING"); }
    public Component getEditor() { throw new UnsupportedOperationException("PENDING"); }
    public void setFontSize(int size) { throw new UnsupportedOperationException("PENDING"); }
    public void repaint() { throw new UnsupportedOperationException("PENDING"); }
    public void setText(String text) { throw new UnsupportedOperationException("PENDING"); }
    public String getText() { throw new UnsupportedOperationException("PENDING"); }
    public void setCaretPosition(int position) { throw new UnsupportedOperationException("PENDING"); }
    public void cut() { throw new UnsupportedOperationException("PENDING"); }
    public void copy() { throw new UnsupportedOperationException("PENDING"); }
    public void paste() { throw new UnsupportedOperationException("PENDING"); }
}
