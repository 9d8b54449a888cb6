package solnotra;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * General helpers: the platform, text and number conversion, resources and properties.
 */
public class HelperFunctions {

    /**
     * Raised when the command line cannot be read as arguments and values.
     */
    public static class NoArgumentValueProvided extends Exception {
        public NoArgumentValueProvided(String message) {
            super(message);
        }
    }

    private static String osName() {
        // The empty default makes every platform check false when the property is absent.
        // Lower-casing makes the checks case-insensitive.
        return System.getProperty("os.name", "").toLowerCase();
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isWindows11() {
        // This needs an exact match, so it is true only when the JVM reports the name as "windows
        // 11".
        return osName().equals("windows 11");
    }

    public static boolean isMac() {
        return osName().startsWith("mac");
    }

    public static boolean isUnix() {
        // "nux" matches Linux and "nix" matches Unix. A macOS name matches none of the three.
        return osName().contains("nux") || osName().contains("nix") || osName().contains("aix");
    }

    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    public static boolean isNativeImage() {
        // This property is set only inside a GraalVM native image and is null on a normal JVM.
        return System.getProperty("org.graalvm.nativeimage.imagecode") != null;
    }

    /**
     * Maps each argument that starts with "-" to the argument after it, or to null when the next
     * argument is another flag or there is none. "-args" and everything after it are left out.
     */
    public static HashMap<String, String> generateArgumentMap(String[] args) throws NoArgumentValueProvided {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            // "-args" ends the scan, so flags after it belong to the program being run and are not
            // mapped.
            if (args[i].equals("-args")) {
                break;
            }
            if (args[i].startsWith("-")) {
                String key = args[i];
                String value = null;
                // A following argument that starts with "-" is treated as the next flag, so "-n
                // -5" maps -n to null. When a flag repeats, the later value wins. Plain arguments
                // that follow no flag are skipped.
                if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                    value = args[++i];
                }
                map.put(key, value);
            }
        }
        return map;
    }

    public static int stringToInteger(String s) {
        // Surrounding spaces are allowed. Text that is not an int, or that lies outside the int
        // range, throws NumberFormatException.
        return Integer.parseInt(s.trim());
    }

    public static double stringToDouble(String s) {
        return Double.parseDouble(s.trim());
    }

    public static boolean isNumeric(String s) {
        // Only plain decimals pass, such as "12" and "-3.5". "+1", ".5", "1." and "1e3" are
        // rejected, and so is null.
        return s != null && s.trim().matches("-?\\d+(\\.\\d+)?");
    }

    public static String getHexString(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // Formatter prints a negative byte as its unsigned value, so {0x0A, -1} gives "0AFF",
            // two digits per byte.
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }

    public static void printBlankLines(int count) {
        for (int i = 0; i < count; i++) {
            System.out.println();
        }
    }

    /**
     * @return the text of a resource on the class path, such as "/files/logo.txt"
     */
    public static String getResource(String path) throws IOException {
        // A path starting with "/" is looked up from the class-path root. A path without it
        // resolves against this class's package.
        try (InputStream in = HelperFunctions.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("Resource " + path + " not found.");
            }
            // The resource is always decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * @return the text served at a web address
     */
    public static String readString(String url) throws IOException {
        return new String(request(url, null), StandardCharsets.UTF_8);
    }

    public static Properties readProperties(String path) throws IOException {
        Properties p = new Properties();
        // The reader is UTF-8. Properties.load given a raw stream would read ISO 8859-1 instead.
        try (Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }

    public static void saveProperties(Properties p, String path, String comment) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            p.store(out, comment);
        }
    }

    public static void setMacOSApplicationName(String name) {
        // This takes effect only when set before the AWT toolkit starts.
        System.setProperty("apple.awt.application.name", name);
    }

    /**
     * @param sansSerif true for a sans-serif family, false for a fixed-width one
     * @return the first family of the preferred list that this machine has
     */
    public static String getBestAvailableFont(boolean sansSerif) {
        List<String> preferred = sansSerif
                ? Arrays.asList("Segoe UI", "Helvetica Neue", "Ubuntu", "DejaVu Sans", "Arial")
                : Arrays.asList("Consolas", "Menlo", "Ubuntu Mono", "DejaVu Sans Mono", "Courier New");
        // When headless, no families are listed, so the logical name below is returned.
        List<String> available = isHeadless() ? List.of()
                : Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        for (String family : preferred) {
            if (available.contains(family)) {
                return family;
            }
        }
        // These Java logical font names exist on every platform, so a family name is always
        // returned.
        return sansSerif ? "SansSerif" : "Monospaced";
    }

    public static void openWebsite(String url) throws URISyntaxException, IOException {
        // Desktop.getDesktop throws when the desktop is headless or not supported.
        Desktop.getDesktop().browse(new URI(url));
    }

    /**
     * Sends a GET, or a POST of JSON text when json is not null, and reads the answer.
     *
     * @return the body of the answer
     * @throws IOException when the address cannot be reached within a few seconds or does not
     * answer with status 200
     */
    public static byte[] request(String url, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The limits are 3 seconds to connect and 10 seconds for each read.
        c.setConnectTimeout(3000);
        c.setReadTimeout(10000);
        if (json != null) {
            // Writing a body makes HttpURLConnection send a POST instead of a GET.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any other status is an error, even another success code such as 201 or 204.
        if (c.getResponseCode() != 200) {
            throw new IOException(url + " answered " + c.getResponseCode() + ".");
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
