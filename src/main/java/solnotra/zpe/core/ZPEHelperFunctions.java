package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.types.ZPEString;

import java.util.Map;

/**
 * Helpers of the ZPE core.
 */
public class ZPEHelperFunctions {

    public static class VariableInformation {
        public ZPEFunction func;
        public Object value;
    }

    public static boolean sendFeedback(String message, String email) { throw new UnsupportedOperationException("PENDING"); }
    public static boolean isTrulyCommandLine() { throw new UnsupportedOperationException("PENDING"); }
    public static String typeByteToString(byte type) { throw new UnsupportedOperationException("PENDING"); }
    public static String setConsoleEffectToYellow(String s) { throw new UnsupportedOperationException("PENDING"); }
    public static String setConsoleEffectToMagenta(String s) { throw new UnsupportedOperationException("PENDING"); }
    public static String setConsoleEffectToGreen(String s) { throw new UnsupportedOperationException("PENDING"); }
    public static String setConsoleEffectToRed(String s) { throw new UnsupportedOperationException("PENDING"); }
    public static String setConsoleEffectToCyan(String s) { throw new UnsupportedOperationException("PENDING"); }
    public static String setConsoleEffectToItalic(String s) { throw new UnsupportedOperationException("PENDING"); }
    public static Map<String, VariableInformation> listAllVariables(ZPERuntimeEnvironment env) { throw new UnsupportedOperationException("PENDING"); }
    public static boolean ToBoolean(String s) { throw new UnsupportedOperationException("PENDING"); }
    public static String beautify(ZPEString json, int indent) throws BreakPointHalt { throw new UnsupportedOperationException("PENDING"); }
}
