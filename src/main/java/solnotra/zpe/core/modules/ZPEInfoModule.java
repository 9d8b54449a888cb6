/*
 * Exposes script-callable functions that report on the running interpreter: its modules,
 * structures, functions and their manual text, plugins, libraries, aliases, core properties and
 * version, plus commands to run the updater and send feedback. Each nested command class
 * implements ZPEModuleMethod, pairing a call method that builds a ZPE value with manual header and
 * entry text, a permission level, the byte codes of its return types and a version string. The
 * constructor registers the commands with the module under their script names. No command holds
 * fields of its own; each reads the shared state it reports through static accessors such as
 * ZPEKit and ZPE.
 */
package solnotra.zpe.core.modules;

import solnotra.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEUpdater;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEOrderedAssociativeArray;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A module for information on ZPE
 *
 */
public class ZPEInfoModule extends ZPEModule {

    /**
     * List ZPE modules method
     */
    static class list_zpe_modules_Command implements ZPEModuleMethod {

        /**
         * Merges the three module registries into one HashMap, then returns a map from each module
         * name to that module's toMap() description.
         */
        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // A null argument array yields null rather than an empty map; any array, even an empty
            // one, takes the normal path.
            if (parameters == null) {
                return null;
            }

            ZPEMap zm = new ZPEMap();
            // The order of the putAll calls decides which entry wins when two registries share a
            // name: imported modules replace built-in ones, which replace runtime modules, so each
            // name appears once in the result.
            HashMap<String, ZPEModule> modules = new HashMap<>();
            modules.putAll(ZPEKit.getRuntimeModules(env));
            modules.putAll(ZPEKit.getBuiltinModules());
            modules.putAll(ZPEKit.getImportedModules());
            // Iteration follows the HashMap's order, so the result carries no defined ordering of
            // module names.
            for (Map.Entry<String, ZPEModule> e : modules.entrySet()) {
                zm.put(new ZPEString(e.getKey()), e.getValue().toMap());
            }
            return zm;
        }

        @Override
        public String manualHeader() {
            return "list_zpe_modules ()";
        }

        @Override
        public String manualEntry() {
            return "Returns a list containing all ZPE modules and their descriptions (functions, structures and constants).";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.MAP};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    /**
     * List ZPE structures
     */
    static class list_zpe_structures_Command implements ZPEModuleMethod {

        /**
         * Copies the built-in structure names into a new list; the arguments are not read.
         */
        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            ZPEList zm = new ZPEList();
            zm.addAll(Arrays.asList(ZPEKit.getBuiltInStructuresNames()));
            return zm;
        }

        @Override
        public String manualHeader() {
            return "list_zpe_structures ()";
        }

        @Override
        public String manualEntry() {
            return "Returns a list containing all ZPE structures.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.MAP};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    /**
     * List ZPE functions
     */
    static class list_zpe_functions_Command implements ZPEModuleMethod {

        /**
         * Groups every known function name under its category and returns the categories as keys
         * of an associative array whose values are lists.
         */
        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // The optional first argument picks the entry shape only when it is a ZPEBoolean: true
            // gives a map of name and version per function, while false, a missing argument or any
            // other argument type gives plain names.
            boolean map = false;
            if (parameters.length > 0) {
                if (parameters[0] instanceof ZPEBoolean) {
                    map = ((ZPEBoolean) parameters[0]).toBoolean();
                }
            }
            ZPEOrderedAssociativeArray zl = new ZPEOrderedAssociativeArray();
            for (String s : ZPEKit.getAllFunctions()) {
                // Names for which getFunction returns null are skipped, so they appear under no
                // category.
                ZPEPredefinedFunction f = ZPEKit.getFunction(s);
                if (f != null) {
                    // A category key is created with an empty list the first time one of its
                    // functions is seen, so the later lookup and cast always find a list. Example:
                    // "abs" and "max" both in category "Math" give {"Math": ["abs", "max"]}, or,
                    // with the flag true, {"Math": [{"name": "abs", "version": ...}, {"name":
                    // "max", "version": ...}]}.
                    if (!zl.containsKey(ZPEString.newStr(f.category()))) {
                        zl.put(ZPEString.newStr(f.category()), new ZPEList());
                    }
                    ZPEType outputType;
                    if (map) {
                        ZPEMap o = new ZPEMap();
                        o.put(ZPEString.newStr("name"), ZPEString.newStr(s));
                        // Concatenating with an empty string turns whatever getFunctionVersion
                        // returns into its text form before it is wrapped.
                        o.put(ZPEString.newStr("version"), ZPEString.newStr("" + ZPEKit.getFunctionVersion(s)));
                        outputType = o;
                    } else {
                        outputType = ZPEString.newStr(s);
                    }
                    ((ZPEList) zl.get(ZPEString.newStr(f.category()))).add(outputType);
                }
            }
            return zl;
        }

        @Override
        public String manualHeader() {
            return "list_zpe_functions ()";
        }

        @Override
        public String manualEntry() {
            return "Returns a map containing all ZPE functions.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.MAP};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    /**
     * Get function information
     */
    static class get_function_information_Command implements ZPEModuleMethod {

        /**
         * Looks up a function's manual header and entry and returns them as a JSON-encoded string
         * holding a map with "header" and "entry" keys.
         */
        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {

            boolean asHtml = false;

            // The HTML flag is set only when the second argument's text is exactly "true"; any
            // other value, or no second argument, keeps plain text. The first argument is
            // required, since it is read without a length check.
            if (parameters.length > 1 && parameters[1].toString().equals("true")) {
                asHtml = true;
            }

            String id = parameters[0].toString();

            // An unknown name returns ZPE.UNDEFINED before any manual text is fetched.
            if (ZPEKit.getFunction(id) == null) {
                return ZPE.UNDEFINED;
            }

            String header = ZPEKit.getFunctionManualHeader(id);

            String entry = ZPEKit.getFunctionManualEntry(id);
            if (asHtml) {
                // Only the entry is converted to styled HTML; the header stays as plain text.
                entry = ZPEKit.getFunctionManualEntryAsStyledHtml(entry, false);
            }

            ZPEMap result = new ZPEMap();

            result.put("header", header);
            result.put("entry", entry);

            // An encoding failure is reported as ZPE.UNDEFINED rather than as an exception, so the
            // caller sees the same result as for an unknown function.
            try {
                return new ZPEString(ZenithJSONParser.json_encode(result));
            } catch (MalformedJSONException e) {
                return ZPE.UNDEFINED;
            }
        }

        @Override
        public String manualHeader() {
            return "get_function_information ({string} func[, {boolean} as_html])";
        }

        @Override
        public String manualEntry() {
            return "Returns the internal documentation on a function within ZPE. The __as_html__ parameter can be used " +
                    "to convert the function entry information to HTML before returning it.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.MAP};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    /**
     * List the plugins
     */
    static class list_plugins_Command implements ZPEModuleMethod {

        /**
         * Wraps the names from ZPEKit.getAllPluginNames in a new list; the arguments are not read.
         */
        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            ZPEList zl = new ZPEList();
            zl.addAll(ZPEKit.getAllPluginNames());
            return zl;
        }

        @Override
        public String manualHeader() {
            return "list_plugins ()";
        }

        @Override
        public String manualEntry() {
            return "Returns a list containing all plugins currently running. It will also force ZPE to load all library " +
                    "plugins at this point, even if they haven't loaded.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.LIST};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    /**
     * Library list method
     */
    static class list_libraries_Command implements ZPEModuleMethod {

        /**
         * Builds a list straight from ZPEKit.getImportedLibraries; the arguments are not read.
         */
        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            return new ZPEList(ZPEKit.getImportedLibraries());
        }

        @Override
        public String manualHeader() {
            return "list_libraries ()";
        }

        @Override
        public String manualEntry() {
            return "Returns a list containing all libraries currently available.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.LIST};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    /**
     * Update method
     */
    static class update_zpe_Command implements ZPEModuleMethod {

        /**
         * Runs the updater's singleton and returns its boolean outcome. Any exception, checked or
         * unchecked, is caught here, printed as a warning and turned into false, so a failed
         * update never propagates to the script.
         */
        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            try {
                return new ZPEBoolean(ZPEUpdater.getInstance().runUpdate(false));
            } catch (Exception e) {
                ZPE.printWarning("Update command failed.");
                return ZPEBoolean.FALSE();
            }
        }

        @Override
        public String manualHeader() {
            return "update_zpe ()";
        }

        @Override
        public String manualEntry() {
            return "Attempts to update ZPE using the built-in updater.";
        }

        /**
         * Level 5 is the highest among this module's commands; every other command here uses 0.
         */
        @Override
        public int permissionLevel() {
            return 5;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.BOOLEAN};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    /**
     * Get the version of ZPE
     */
    static class get_version_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // The optional flag only counts when exactly one argument is given. A true value
            // returns the minor version followed by the build version. Any other value returns the
            // major version. No arguments, or two or more, return major and minor together.
            if (parameters.length == 1) {
                // The test compares the argument's text form, so any value whose text is exactly
                // "true", including the string "true", selects the minor-and-build form.
                if (parameters[0].toString().equals("true")) {
                    return ZPEString.newStr(ZPE.VERSION_NUMBER_MINOR + "." + ZPE.getBuildVersion());
                } else {
                    return ZPEString.newStr(ZPE.VERSION_NUMBER_MAJOR);
                }
            } else {
                return ZPEString.newStr(ZPE.VERSION_NUMBER_MAJOR + "." + ZPE.VERSION_NUMBER_MINOR);
            }
        }

        @Override
        public String manualHeader() {
            return "get_version ([{boolean} minor])";
        }

        @Override
        public String manualEntry() {
            return "Gets the current version of ZPE as a string. If minor is specified and given a true value, it will " +
                    "return the minor version instead of the major.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.STRING};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    /**
     * Feedback method
     */
    static class feedback_Command implements ZPEModuleMethod {

        /**
         * Passes the first argument as the message to ZPEHelperFunctions.sendFeedback and wraps
         * its boolean result as a ZPEBoolean.
         */
        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // The sender stays null unless a second argument is given, and arguments beyond two
            // are ignored. The first argument is required, since it is read without a length
            // check.
            String from = null;
            if (parameters.length >= 2) {
                from = parameters[1].toString();
            }

            return new ZPEBoolean(ZPEHelperFunctions.sendFeedback(parameters[0].toString(), from));
        }

        @Override
        public String manualHeader() {
            return "feedback ({string} message, [{string} email])";
        }

        @Override
        public String manualEntry() {
            return "Sends feedback directly to Alex Morgan using his website.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.BOOLEAN};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    /**
     * A command to list all registered aliases. Definitions not registered will not be found.
     */
    static class list_zpe_aliases_Command implements ZPEModuleMethod {

        /**
         * Reads aliases.properties from the install directory on each call and copies every key
         * and its value into a map of strings.
         */
        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            ZPEMap zl = new ZPEMap();
            try {
                Properties p = HelperFunctions.readProperties(ZPEInstance.getInstallPath() + "/aliases.properties");
                // Property keys are converted with toString, and each value is fetched by that
                // string key.
                for (Object o : p.keySet()) {
                    String key = o.toString();
                    String value = p.getProperty(key);
                    zl.put(ZPEString.newStr(key), ZPEString.newStr(value));
                }
                return zl;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String manualHeader() {
            return "list_zpe_aliases ()";
        }

        @Override
        public String manualEntry() {
            return "Returns a map containing all defined ZPE aliases.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.MAP};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    /**
     * get a core ZPE property or return all. Will return a string unless no key is specified,
     * in which it will return a map.
     */
    static class get_property_Command implements ZPEModuleMethod {

        /**
         * With no arguments, returns every core property in a map; with a key, returns that
         * property's text, a derived sandbox path, or false.
         */
        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            Properties main_properties = ZPEKit.getZPEProperties();

            // Only an empty argument array gives the whole map; any argument selects a single key,
            // and arguments after the first are ignored.
            if (parameters.length == 0) {
                ZPEMap props = new ZPEMap();
                props.putAll(main_properties);
                return props;
            } else {
                String key = parameters[0].toString();

                // The "SANDBOX" key is answered before the properties lookup, so it always yields
                // the install path with "/sandbox/" appended, whatever the properties hold for
                // that key.
                if (key.equals("SANDBOX")) {
                    return ZPEString.newStr(ZPEInstance.getInstallPath() + "/sandbox/");
                }

                // A missing key prints a warning and returns false rather than throwing, so a
                // caller must check for a boolean result. Example: get_property("NOPE") with no
                // such entry prints "No key with the name NOPE was found in the ZPE properties
                // list." and returns false.
                if (main_properties.containsKey(key)) {
                    return ZPEString.newStr(main_properties.get(key).toString());
                } else {
                    ZPE.printWarning("No key with the name " + key + " was found in the ZPE properties list.");
                    return ZPEBoolean.FALSE();
                }
            }
        }

        @Override
        public String manualHeader() {
            return "get_property ({string} key)";
        }

        @Override
        public String manualEntry() {
            return "Returns the value of a ZPE property used by the ZPE core. If the key does not exist, it returns " +
                    "false and displays an error message explaining that the key was not found. If no key is specified, " +
                    "it returns a map containing all ZPE properties.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        /**
         * Both codes are listed because the call returns a map when no key is given and a string
         * for a key that is found.
         */
        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.MAP, YASSByteCodes.STRING};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    /**
     * Registers the module under the name "ZPE" and adds each command under the script name it is
     * called by.
     */
    public ZPEInfoModule() {
        super("ZPE");
        addMethod(this, "list_zpe_modules", new list_zpe_modules_Command());
        addMethod(this, "list_zpe_structures", new list_zpe_structures_Command());
        addMethod(this, "list_zpe_functions", new list_zpe_functions_Command());
        addMethod(this, "get_function_information", new get_function_information_Command());
        addMethod(this, "list_plugins", new list_plugins_Command());
        addMethod(this, "list_libraries", new list_libraries_Command());
        // update_zpe is left out when running as a native image, so scripts in that build have no
        // such function to call.
        if (!HelperFunctions.isNativeImage()) {
            addMethod(this, "update_zpe", new update_zpe_Command());
        }
        addMethod(this, "get_version", new get_version_Command());
        addMethod(this, "feedback", new feedback_Command());
        addMethod(this, "list_zpe_aliases", new list_zpe_aliases_Command());
        addMethod(this, "get_property", new get_property_Command());
    }
}
