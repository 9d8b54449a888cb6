package solnotra.zpe.gui;

import solnotra.zpe.core.ZPEObject;

import java.awt.BorderLayout;
import java.io.Serial;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A window that shows a linked object's id and its properties.
 */
public class ZPEMacroInterfaceObjectViewer extends JFrame {

    @Serial
    private static final long serialVersionUID = 2871150442763521876L;

    /**
     * Builds the window. It shows the properties as they are when it is built, one row per
     * property with its name and its value as scripts print it.
     *
     * @param object the object to show
     */
    public ZPEMacroInterfaceObjectViewer(ZPEObject object) {
        super("Object " + object.getId());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Without this override, JTable would let the user edit the cells.
        DefaultTableModel properties = new DefaultTableModel(new Object[]{"Property", "Value"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // The properties are copied once, so later changes to the object are not shown.
        // String.valueOf prints a null value as "null".
        object.getProperties().forEach((name, value) -> properties.addRow(new Object[]{name, String.valueOf(value)}));

        JLabel id = new JLabel("Id: " + object.getId());
        id.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(id, BorderLayout.NORTH);
        add(new JScrollPane(new JTable(properties)), BorderLayout.CENTER);
        setSize(360, 280);
        // Letting the platform place each viewer keeps several open viewers from stacking on one
        // spot.
        setLocationByPlatform(true);
    }
}
