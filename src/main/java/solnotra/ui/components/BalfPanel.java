package solnotra.ui.components;

import javax.swing.JPanel;

/**
 * A BalfLaf panel.
 */
public class BalfPanel extends JPanel {
    public BalfPanel() { throw new UnsupportedOperationException("PENDING"); }
}
