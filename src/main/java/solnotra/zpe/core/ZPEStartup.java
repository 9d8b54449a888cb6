/*
 * Prepares the install path and reads ZPE's settings into the static fields of ZPEInstance.
 * loadSettings creates the folders first. It then copies a bundled default for each of the three
 * settings files that is missing, and only after that reads them, so a first start finds files to
 * read. The configuration properties overwrite the matching fields, while the constants and
 * aliases files become maps with keys in sorted order. writeDefaultProperties uses the same copy
 * step but overwrites all three files.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Loads the settings of ZPE from the install path at start, creating the folders and the default
 * settings files that are missing.
 */
public class ZPEStartup {

    /**
     * The empty entry makes mkdirs create the install path itself, along with any missing parents.
     */
    private static final String[] FOLDERS = {"", "/lib", "/plugins", "/zpec", "/sandbox", "/logs"};

    /**
     * Creates what is missing in the install path and fills ZPEInstance from its files.
     */
    public static void loadSettings() {
        // Any IOException, such as a missing bundled default, stops the remaining copies but not
        // the loading below, which reads whatever files exist.
        try {
            for (String folder : FOLDERS) {
                new File(ZPEInstance.INSTALL_PATH + folder).mkdirs();
            }
            for (String path : settingsFiles()) {
                if (!new File(path).exists()) {
                    writeDefault(path);
                }
            }
        } catch (IOException e) {
            ZPE.log(e.getMessage());
        }

        // When the configuration cannot be read, p is null and every field set in this block keeps
        // its prior value.
        Properties p = loadProperties();
        if (p != null) {
            // A missing key falls back to the field's current value; a present but non-integer
            // value makes Integer.parseInt throw NumberFormatException out of loadSettings.
            ZPEInstance.ERROR_LEVEL = Integer.parseInt(p.getProperty("ERROR_LEVEL", "" + ZPEInstance.ERROR_LEVEL).trim());
            ZPEInstance.SUPPRESS_ERRORS = flag(p, "SUPPRESS_ERRORS", ZPEInstance.SUPPRESS_ERRORS);
            ZPEInstance.USE_COLOR = flag(p, "USE_COLOR", ZPEInstance.USE_COLOR);
            ZPEInstance.USER_DEFINED_PERMISSION_LEVEL = Integer.parseInt(p.getProperty("PERMISSION_LEVEL", "" + ZPEInstance.USER_DEFINED_PERMISSION_LEVEL).trim());
            ZPEInstance.PERMISSION_LEVEL_LOCKED = flag(p, "PERMISSION_LEVEL_LOCKED", ZPEInstance.PERMISSION_LEVEL_LOCKED);
            ZPEInstance.GUI_START = Integer.parseInt(p.getProperty("GUI_START", "" + ZPEInstance.GUI_START).trim());
            ZPEInstance.USE_SANDBOX = flag(p, "USE_SANDBOX", ZPEInstance.USE_SANDBOX);
            ZPEInstance.USE_ZPEC = flag(p, "USE_ZPEC", ZPEInstance.USE_ZPEC);
            ZPEInstance.SERVER_AUTO_UPDATE = flag(p, "SERVER_AUTO_UPDATE", ZPEInstance.SERVER_AUTO_UPDATE);
            ZPEInstance.SERVICES_URL = p.getProperty("SERVICES_URL", ZPEInstance.SERVICES_URL).trim();
            // The list is replaced rather than appended to, so a repeated call does not duplicate
            // names; e.g. "print, , exit" yields [print, exit].
            ZPEInstance.DISABLED_FUNCTIONS = new ArrayList<>();
            for (String name : p.getProperty("DISABLED_FUNCTIONS", "").split(",")) {
                if (!name.isBlank()) {
                    ZPEInstance.DISABLED_FUNCTIONS.add(name.trim());
                }
            }
        }

        // Each trimmed value text is typed by toValue, in the sorted key order that read gives.
        ZPEInstance.CONSTANTS = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : read(ZPEInstance.CONSTANTS_PATH).entrySet()) {
            ZPEInstance.CONSTANTS.put(e.getKey(), new ZPEInstance.ZPEConstant(toValue(e.getValue())));
        }
        // A missing or unreadable aliases file leaves an empty map after the error is logged.
        ZPEInstance.ALIASES = read(ZPEInstance.ALIASES_PATH);
    }

    /**
     * @return the properties in the configuration file, or null when there is none
     */
    public static Properties loadProperties() {
        try {
            return HelperFunctions.readProperties(ZPEInstance.CONFIGURATION_PATH);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the default settings files over the ones in the install path.
     */
    public static void writeDefaultProperties() {
        try {
            // Only the install path is created here, not its subfolders, and existing settings
            // files are overwritten.
            new File(ZPEInstance.INSTALL_PATH).mkdirs();
            for (String path : settingsFiles()) {
                writeDefault(path);
            }
            System.out.println("The default settings have been written to " + ZPEInstance.INSTALL_PATH + ".");
        } catch (IOException e) {
            System.err.println("The default settings could not be written to " + ZPEInstance.INSTALL_PATH + ".");
        }
    }

    private static String[] settingsFiles() {
        return new String[]{ZPEInstance.CONFIGURATION_PATH, ZPEInstance.CONSTANTS_PATH, ZPEInstance.ALIASES_PATH};
    }

    private static void writeDefault(String path) throws IOException {
        // The default is found by the target's bare file name under /files/ on the class path,
        // whatever folder the path names.
        try (InputStream in = ZPEStartup.class.getResourceAsStream("/files/" + new File(path).getName())) {
            if (in == null) {
                throw new IOException("No default for " + path);
            }
            Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static boolean flag(Properties p, String key, boolean fallback) {
        // Only "true" in any case parses as true; other text such as "yes" gives false, and the
        // fallback applies only when the key is absent.
        return Boolean.parseBoolean(p.getProperty(key, "" + fallback).trim());
    }

    private static Map<String, String> read(String path) {
        Map<String, String> map = new LinkedHashMap<>();
        try {
            Properties p = HelperFunctions.readProperties(path);
            // Properties keep no order, so the keys are sorted to give a stable order, by char
            // code, e.g. B, C, a.
            String[] keys = p.stringPropertyNames().toArray(new String[0]);
            Arrays.sort(keys);
            for (String key : keys) {
                map.put(key, p.getProperty(key).trim());
            }
        } catch (IOException e) {
            ZPE.log(e.getMessage());
        }
        return map;
    }

    private static ZPEType toValue(String text) {
        // The numeric test comes first; only exact lower-case "true" or "false" become booleans,
        // so "TRUE" stays a string.
        if (HelperFunctions.isNumeric(text)) {
            return new ZPENumber(HelperFunctions.stringToDouble(text));
        }
        if (text.equals("true") || text.equals("false")) {
            return new ZPEBoolean(Boolean.parseBoolean(text));
        }
        return new ZPEString(text);
    }
}
