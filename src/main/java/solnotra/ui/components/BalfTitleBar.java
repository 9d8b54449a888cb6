package solnotra.ui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The title bar of an undecorated BalfLaf window or dialog.
 */
public class BalfTitleBar extends JPanel {

    public interface MaximiseListener {
        void onMaximise();
    }

    public Dimension cachedSize;
    public Point cachedLocation;

    public BalfTitleBar(JFrame owner, int rounding, Color background, Color foreground) { throw new UnsupportedOperationException("PENDING"); }
    public BalfTitleBar(JDialog owner, int rounding, Color background, Color foreground, boolean dialog) { throw new UnsupportedOperationException("PENDING"); }
    public void disableMinimise(boolean disable) { throw new UnsupportedOperationException("PENDING"); }
    public void disableMaximise(boolean disable) { throw new UnsupportedOperationException("PENDING"); }
    public void setCloseListener(ActionListener listener) { throw new UnsupportedOperationException("PENDING"); }
    public void addMaximiseListener(MaximiseListener listener) { throw new UnsupportedOperationException("PENDING"); }
    public void activateMaximise() { throw new UnsupportedOperationException("PENDING"); }
    public void attachMenu(BalfMenuBar menu) { throw new UnsupportedOperationException("PENDING"); }
    public void setLabelText(String text) { throw new UnsupportedOperationException("PENDING"); }
    public Dimension getFrameSize() { throw new UnsupportedOperationException("PENDING"); }
    public Point getFrameLocation() { throw new UnsupportedOperationException("PENDING"); }
    public boolean isMaximised(JFrame frame) { throw new UnsupportedOperationException("PENDING"); }
    public void setRounding(int rounding) { throw new UnsupportedOperationException("PENDING"); }
    public boolean windowHasFocus() { throw new UnsupportedOperationException("PENDING"); }
}
