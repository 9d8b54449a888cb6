package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The manual of the built-in functions, made from each function's header, entry, permission
 * level and return types. In an entry, __word__ is a parameter name.
 */
public class Manual {

    /**
     * Prints the header of every function.
     */
    public static void printCommands() {
        System.out.println("The following functions are available:");
        System.out.println();
        for (String name : ZPEKit.getAllFunctions()) {
            String header = ZPEKit.getFunctionManualHeader(name);
            // A qualified name keeps its part up to and including "::" before the header. For
            // example, "math::sqrt" prints "math::" and then the header.
            System.out.println("    " + (name.contains("::") ? name.substring(0, name.indexOf("::") + 2) : "") + header);
        }
        System.out.println();
    }

    /**
     * @return the header, entry, permission_level and, when it returns something, return_type of
     * the function, or null when there is no such function
     */
    public static HashMap<String, String> getManualEntry(ZPERuntimeEnvironment env, String name) {
        ZPEPredefinedFunction f = ZPEKit.getFunction(name);
        // An unknown name gives null, not an empty map.
        if (f == null) {
            return null;
        }
        HashMap<String, String> entry = new HashMap<>();
        entry.put("header", f.manualHeader());
        entry.put("entry", f.manualEntry());
        entry.put("permission_level", String.valueOf(f.permissionLevel()));
        List<String> types = new ArrayList<>();
        for (byte type : f.returnTypes()) {
            types.add(ZPEHelperFunctions.typeByteToString(type));
        }
        // With no return types the key is left out. Several types are joined, as in "string or
        // number".
        if (!types.isEmpty()) {
            entry.put("return_type", String.join(" or ", types));
        }
        return entry;
    }

    /**
     * Prints a manual entry, with each parameter name underlined where colour is on.
     */
    public static void manualPrint(String header, String entry, String permissionLevel) {
        System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen(header));
        System.out.println();
        System.out.println("    " + entryText(entry, ZPEInstance.getUseColorProperty()));
        System.out.println();
        System.out.println("    Permission level: " + permissionLevel);
    }

    /**
     * @return the entry with each parameter name plain, or underlined when asked
     */
    static String entryText(String entry, boolean underline) {
        // Non-greedy, so "__a__ and __b__" gives two names, not one spanning both. "____" is not
        // matched, because a name needs at least one character. ESC[4m starts the underline and
        // ESC[0m ends it.
        return entry.replaceAll("__(.+?)__", underline ? "\u001B[4m$1\u001B[0m" : "$1");
    }

    static String escape(String text) {
        // & is replaced first so the & of the later &lt; and &gt; is not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * @return the entry as HTML, each parameter name styled
     */
    static String toHtml(String entry, boolean document) {
        // Escaping comes before styling, so the span tags added here stay markup. Underscores pass
        // through escaping unchanged.
        String body = "<p>" + escape(entry).replaceAll("__(.+?)__", "<span style='color:#f60;font-style:italic'>$1</span>") + "</p>";
        return document ? "<html><body>" + body + "</body></html>" : body;
    }
}
