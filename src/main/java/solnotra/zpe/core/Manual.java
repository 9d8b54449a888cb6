package solnotra.zpe.core;

import java.util.HashMap;

/**
 * The manual of the built-in functions.
 */
public class Manual {
    public static void printCommands() { throw new UnsupportedOperationException("PENDING"); }
    public static HashMap<String, String> getManualEntry(ZPERuntimeEnvironment env, String name) { throw new UnsupportedOperationException("PENDING"); }
    public static void manualPrint(String header, String entry, String permissionLevel) { throw new UnsupportedOperationException("PENDING"); }
}
