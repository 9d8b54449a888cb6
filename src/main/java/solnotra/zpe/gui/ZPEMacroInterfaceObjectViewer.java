package solnotra.zpe.gui;

import solnotra.zpe.core.ZPEObject;

import javax.swing.JFrame;

/**
 * A window that shows a linked object's id and its properties.
 */
public class ZPEMacroInterfaceObjectViewer extends JFrame {
    public ZPEMacroInterfaceObjectViewer(ZPEObject object) { throw new UnsupportedOperationException("PENDING"); }
}
