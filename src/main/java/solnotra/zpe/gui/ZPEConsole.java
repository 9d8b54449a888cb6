package solnotra.zpe.gui;

import solnotra.zpe.core.types.ZPEString;

import javax.swing.JFrame;

/**
 * A window that shows what a script prints.
 */
public class ZPEConsole extends JFrame {
    public ZPEConsole(int permissionLevel) { throw new UnsupportedOperationException("PENDING"); }
    public void runCode(String code, boolean debugging, ZPEString[] args, boolean exitOnClose) { throw new UnsupportedOperationException("PENDING"); }
}
