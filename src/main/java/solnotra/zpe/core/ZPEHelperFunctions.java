package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers of the ZPE core: console effects, conversions and the variable report.
 */
public class ZPEHelperFunctions {

    /**
     * A variable seen by the runtime, with the function that holds it.
     */
    public static class VariableInformation {
        public ZPEFunction func;
        public Object value;

        public VariableInformation(ZPEFunction func, Object value) {
            this.func = func;
            this.value = value;
        }
    }

    /**
     * Sends feedback to the maker's web services.
     *
     * @param email the address of the sender, or null
     * @return true when the web services accepted it
     */
    public static boolean sendFeedback(String message, String email) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("message", message);
        body.put("email", email);
        try {
            ZenithJSONParser json = new ZenithJSONParser();
            // Any failure, from the network to an answer without "ok", lands in the catch and
            // reports false.
            byte[] answer = HelperFunctions.request(ZPEInstance.SERVICES_URL + "/feedback", json.jsonEncode(body));
            // The feedback counts as accepted only when "ok" reads exactly as true.
            return ((ZPEMap) json.jsonDecode(new String(answer, StandardCharsets.UTF_8), false)).get("ok").toString().equals("true");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return true when ZPE runs in a terminal
     */
    public static boolean isTrulyCommandLine() {
        // System.console() is null when there is no interactive terminal, for example when input
        // or output is redirected.
        return System.console() != null;
    }

    /**
     * @return the name of a type code: string, number, boolean, list or map; void for none
     */
    public static String typeByteToString(byte type) {
        return switch (type) {
            case YASSByteCodes.STRING -> "string";
            case YASSByteCodes.NUMBER -> "number";
            case YASSByteCodes.BOOLEAN -> "boolean";
            case YASSByteCodes.LIST -> "list";
            case YASSByteCodes.MAP -> "map";
            // A code of 0 means no type. Every code not listed reads as mixed.
            case 0 -> "void";
            default -> "mixed";
        };
    }

    private static String effect(String code, String s) {
        // An SGR escape: ESC[<code>m starts the effect and ESC[0m resets it, so the effect does
        // not carry into later output. With colour off, the text is returned as it is.
        return ZPEInstance.getUseColorProperty() ? "\u001B[" + code + "m" + s + "\u001B[0m" : s;
    }

    public static String setConsoleEffectToYellow(String s) {
        return effect("33", s);
    }

    public static String setConsoleEffectToMagenta(String s) {
        return effect("35", s);
    }

    public static String setConsoleEffectToGreen(String s) {
        return effect("32", s);
    }

    public static String setConsoleEffectToRed(String s) {
        return effect("31", s);
    }

    public static String setConsoleEffectToCyan(String s) {
        return effect("36", s);
    }

    public static String setConsoleEffectToItalic(String s) {
        return effect("3", s);
    }

    public static Map<String, VariableInformation> listAllVariables(ZPERuntimeEnvironment env) {
        return env.getVariables();
    }

    public static boolean ToBoolean(String s) {
        // null and anything other than true, in any case and with any surrounding spaces, give
        // false: " TRUE " is true, "yes" is false.
        return s != null && s.trim().equalsIgnoreCase("true");
    }

    /**
     * @param json JSON text
     * @param indent the depth to start at, two spaces a level
     * @return the JSON laid out one value a line; text that is not JSON comes back as it is
     */
    public static String beautify(ZPEString json, int indent) throws BreakPointHalt {
        try {
            StringBuilder out = new StringBuilder();
            layOut(new ZenithJSONParser().jsonDecode(json.toString(), true), indent, out);
            return out.toString();
        } catch (MalformedJSONException e) {
            return json.toString();
        }
    }

    private static void layOut(ZPEType value, int depth, StringBuilder out) {
        // Items are indented one level deeper than the closing bracket. The opening bracket gets
        // no padding, as it follows whatever was written before it. At depth 0, [1,2] becomes "[",
        // "  1,", "  2", "]" on four lines, and an empty list becomes "[" and "]" on two.
        String pad = "  ".repeat(depth + 1);
        boolean isMap = value instanceof ZPEMap;
        if (!isMap && !(value instanceof ZPEList)) {
            out.append(new ZenithJSONParser().jsonEncode(value));
            return;
        }
        Iterator<?> items = isMap ? ((ZPEMap) value).entrySet().iterator() : ((ZPEList) value).iterator();
        out.append(isMap ? "{" : "[");
        while (items.hasNext()) {
            Object item = items.next();
            out.append(System.lineSeparator()).append(pad);
            if (isMap) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) item;
                // Keys are turned to text and encoded as JSON strings.
                out.append(new ZenithJSONParser().jsonEncode(String.valueOf(e.getKey()))).append(": ");
                item = e.getValue();
            }
            layOut((ZPEType) item, depth + 1, out);
            // A comma is added only when another item follows, so none trails the last item.
            out.append(items.hasNext() ? "," : "");
        }
        out.append(System.lineSeparator()).append("  ".repeat(depth)).append(isMap ? "}" : "]");
    }
}
