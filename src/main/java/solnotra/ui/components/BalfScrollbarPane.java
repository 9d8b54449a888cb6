package solnotra.ui.components;

import java.awt.Component;
import javax.swing.JScrollPane;

/**
 * A BalfLaf scroll pane with slim scroll bars.
 */
public class BalfScrollbarPane extends JScrollPane {
    public BalfScrollbarPane() { throw new UnsupportedOperationException("PENDING"); }
    public BalfScrollbarPane(Component view) { throw new UnsupportedOperationException("PENDING"); }
}
