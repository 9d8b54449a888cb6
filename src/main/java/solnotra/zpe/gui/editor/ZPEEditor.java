package solnotra.zpe.gui.editor;

/**
 * The ZPE editor window.
 */
public class ZPEEditor {
    public static void StartEditor(boolean basicUI) { throw new UnsupportedOperationException("PENDING"); }
    public static void StartEditor(String file, boolean basicUI) { throw new UnsupportedOperationException("PENDING"); }
}
