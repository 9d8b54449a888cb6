package solnotra.ui;

import java.awt.Color;
import java.awt.Window;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Helpers for BalfLaf windows.
 */
public class UIUtils {
    public static boolean isOpenGLPipelineAvailable() { throw new UnsupportedOperationException("PENDING"); }
    public static JPanel roundFrame(Window window, int rounding, Color background) { throw new UnsupportedOperationException("PENDING"); }
    public static boolean isFullScreenLike(JFrame frame) { throw new UnsupportedOperationException("PENDING"); }
    public static Color transformToGrayscaleColour(Color colour) { throw new UnsupportedOperationException("PENDING"); }
}
