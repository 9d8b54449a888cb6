package solnotra.ui.components;

import javax.swing.JButton;

/**
 * A BalfLaf button with rounded corners.
 */
public class BalfButton extends JButton {
    public BalfButton(String text, int rounding) { throw new UnsupportedOperationException("PENDING"); }
    public void useJBStyle(boolean use) { throw new UnsupportedOperationException("PENDING"); }
    public void disableDarkMode() { throw new UnsupportedOperationException("PENDING"); }
    public void setRounded(int rounding) { throw new UnsupportedOperationException("PENDING"); }
}
