package solnotra.zpe.gui;

import javax.swing.JFrame;

/**
 * The quickfire window: one line of YASS is run each time Enter is pressed.
 */
public class CommandWindow extends JFrame {
    public CommandWindow() { throw new UnsupportedOperationException("PENDING"); }
}
