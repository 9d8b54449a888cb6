package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The functions that every script can call by name.
 */
public class YASSPredefinedFunctions {
    public static boolean DISABLE_COMMANDS = true;
    public static Map<String, ZPEPredefinedFunction> instantiatedCommands = new LinkedHashMap<>();

    public static ZPEPredefinedFunction getInternalFunctionInstance(String name) { throw new UnsupportedOperationException("PENDING"); }
}
