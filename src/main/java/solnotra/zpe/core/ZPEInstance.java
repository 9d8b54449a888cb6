/*
 * Holds ZPE's process-wide settings as public static fields that any code may read or reassign,
 * with a few getters over them. ZPEConstant wraps one value for the CONSTANTS map. getJarExecPath
 * finds the running code's location and falls back to EXECUTABLE_PATH.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The process-wide settings of ZPE. ZPEStartup fills them from the files in the install path;
 * the command line may change them afterwards.
 */
public class ZPEInstance {

    /**
     * A constant that scripts read by its bare name.
     */
    public static class ZPEConstant {
        public final ZPEType value;

        public ZPEConstant(ZPEType value) {
            this.value = value;
        }
    }

    /**
     * The five paths below are built from this value once, when the class initialises. Assigning
     * INSTALL_PATH later leaves them pointing at the old folder.
     */
    public static String INSTALL_PATH = System.getProperty("user.home") + "/zpe";
    public static String CONFIGURATION_PATH = INSTALL_PATH + "/config.properties";
    public static String CONSTANTS_PATH = INSTALL_PATH + "/constants.properties";
    public static String ALIASES_PATH = INSTALL_PATH + "/aliases.properties";
    public static String LIBRARY_IMPORT_DIRECTORY = INSTALL_PATH + "/lib/";
    public static String PLUGIN_DIRECTORY = INSTALL_PATH + "/plugins/";
    /**
     * Returned by getJarExecPath when the code location cannot be turned into a file path.
     */
    public static String EXECUTABLE_PATH = "";

    public static boolean EXPERIMENTAL = false;
    public static boolean SILENT = false;
    public static int GUI_START = 0;
    public static int ERROR_LEVEL = 1;
    public static boolean SUPPRESS_ERRORS = true;
    public static boolean USE_COLOR = true;
    public static boolean FORCE_DISABLE_COLOUR = false;
    public static boolean PERMISSION_LEVEL_LOCKED = false;
    public static int USER_DEFINED_PERMISSION_LEVEL = 3;
    public static boolean DISABLE_FILE_CACHE = false;
    public static boolean OPTIMISE_COMPILES = false;
    /**
     * These collections are shared and mutable. Changes made through one reference are seen by
     * every reader.
     */
    public static List<String> DISABLED_FUNCTIONS = new ArrayList<>();
    public static Map<String, ZPEConstant> CONSTANTS = new LinkedHashMap<>();
    public static Map<String, String> ALIASES = new LinkedHashMap<>();
    public static boolean USE_SANDBOX = false;
    public static boolean SERVER_AUTO_UPDATE = false;
    public static boolean USE_ZPE_EVENTS = false;
    public static boolean USE_ZPEC = false;
    /**
     * sendFeedback appends "/feedback" to this base for its request.
     */
    public static String SERVICES_URL = "https://www.zpe-project.example";
    public static File SCRIPT_PATH = null;
    public static String SCRIPT_DIRECTORY = null;

    public static String getInstallPath() {
        return INSTALL_PATH;
    }

    public static String getLogPath() {
        // Built on each call, so this path follows changes to INSTALL_PATH, unlike the fields
        // above.
        return INSTALL_PATH + "/logs";
    }

    public static int getErrorLevelProperty() {
        return ERROR_LEVEL;
    }

    public static boolean getSuppressErrorsProperty() {
        return SUPPRESS_ERRORS;
    }

    public static boolean getUseColorProperty() {
        // FORCE_DISABLE_COLOUR takes priority: colour is used only when USE_COLOR is true and that
        // flag is false.
        return USE_COLOR && !FORCE_DISABLE_COLOUR;
    }

    /**
     * @return the path of the jar or executable that is running
     */
    public static String getJarExecPath() {
        try {
            // This is the location of the code that holds class ZPE. It is a jar file when
            // packaged, but may be a folder, which installZPE then rejects. Any failure, such as a
            // missing code source or a bad URI, falls back to EXECUTABLE_PATH.
            return new File(ZPE.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (Exception e) {
            return EXECUTABLE_PATH;
        }
    }

    public static String[] getBuiltInStructuresNames() {
        return ZPEKit.getBuiltInStructuresNames();
    }
}
