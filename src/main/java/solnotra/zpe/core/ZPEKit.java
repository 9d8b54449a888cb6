package solnotra.zpe.core;

import solnotra.codeeditor.CodeEditorView;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.TranspilerNotFoundException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.executables.ZPEBundledAppLoader;
import solnotra.zpe.core.executables.ZPEBundledAppPackage;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPELibrary;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.modules.SystemModule;
import solnotra.zpe.core.modules.WindowsModule;
import solnotra.zpe.core.modules.ZPEInfoModule;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEString;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The front door to the ZPE core, used by the command line, the modules and the windows. It hands
 * each call on to the lexer, parser, runtime, compiler or manual.
 */
public class ZPEKit {

    /**
     * Null until the first getBuiltinModules call. It is written only inside that synchronized
     * method.
     */
    private static Map<String, ZPEModule> builtinModules;
    /**
     * Set once per process. The plugin folder is read at most once.
     */
    private static boolean pluginsLoaded = false;

    /**
     * A module method seen as a predefined function named "Module::name", whose category is the
     * module's name.
     */
    private record ModuleFunction(ZPEModule module, ZPEModule.ZPEModuleMethod method) implements ZPEPredefinedFunction {
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) {
            return method.call(parameters, env);
        }

        public String manualHeader() {
            return method.manualHeader();
        }

        public String manualEntry() {
            return method.manualEntry();
        }

        public int permissionLevel() {
            return method.permissionLevel();
        }

        public byte[] returnTypes() {
            return method.returnTypes();
        }

        public String version() {
            return method.version();
        }

        public String category() {
            return module.getName();
        }
    }

    /**
     * The environment plays no part: every runtime gets the same shared built-in modules.
     */
    public static Map<String, ZPEModule> getRuntimeModules(ZPERuntimeEnvironment env) {
        return getBuiltinModules();
    }

    /**
     * @return the System, Windows and ZPE modules, made once
     */
    public static synchronized Map<String, ZPEModule> getBuiltinModules() {
        // Built on the first call only. Because the method is synchronized, concurrent first calls
        // still make a single set of modules.
        if (builtinModules == null) {
            Map<String, ZPEModule> modules = new LinkedHashMap<>();
            // The map keeps this order, so System methods come first, then Windows, then ZPE. A
            // later module with the same name would replace an earlier one.
            for (ZPEModule m : new ZPEModule[]{new SystemModule(), new WindowsModule(), new ZPEInfoModule()}) {
                modules.put(m.getName(), m);
            }
            // Callers share this map and cannot add or remove modules. The modules inside it stay
            // mutable.
            builtinModules = Collections.unmodifiableMap(modules);
        }
        return builtinModules;
    }

    public static Map<String, ZPEModule> getImportedModules() {
        return Collections.emptyMap();
    }

    public static String[] getBuiltInStructuresNames() {
        return new String[]{"object"};
    }

    /**
     * @return the plugin libraries, loaded from the plugin folder the first time
     */
    public static synchronized Collection<ZPELibrary> getPlugins() {
        // The flag is set before the folder is read. A nested call made during loading, or a
        // failure part way, therefore never reads the folder a second time.
        if (!pluginsLoaded) {
            pluginsLoaded = true;
            ZPEPluginManager.traverseDirectory(ZPEInstance.PLUGIN_DIRECTORY);
        }
        // A live view of the loaded plugins, not a copy.
        return ZPEPluginManager.IMPORTED_PLUGINS.values();
    }

    /**
     * @return the predefined functions and the module methods ("Module::name")
     */
    public static String[] getBuiltInFunctions() {
        // Predefined names come first, then module methods such as "System::name". The list can
        // hold the same name twice.
        List<String> names = new ArrayList<>(YASSPredefinedFunctions.instantiatedCommands.keySet());
        for (ZPEModule m : getBuiltinModules().values()) {
            for (String method : m.getMethods().keySet()) {
                names.add(m.getName() + "::" + method);
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * @return the built-in functions and the plugin functions
     */
    public static List<String> getAllFunctions() {
        // Plugin function names are appended after the built-in ones. A name found in both places
        // appears twice.
        List<String> names = new ArrayList<>(List.of(getBuiltInFunctions()));
        for (ZPELibrary library : getPlugins()) {
            // A library may answer null for its functions. Such a library adds nothing.
            if (library.getFunctions() != null) {
                names.addAll(library.getFunctions().keySet());
            }
        }
        return names;
    }

    /**
     * @param name a predefined function, "Module::name" or a plugin function
     * @return the function, or null when there is none of that name
     */
    public static ZPEPredefinedFunction getFunction(String name) {
        // Predefined functions win. A plugin function with the same name as a predefined one is
        // never returned here.
        ZPEPredefinedFunction f = YASSPredefinedFunctions.getInternalFunctionInstance(name);
        if (f != null) {
            return f;
        }
        int separator = name.indexOf("::");
        // A name must have text before "::" to count as a module call. A "Module::name" that does
        // not resolve gives null without looking in the plugins.
        if (separator > 0) {
            ZPEModule module = getBuiltinModules().get(name.substring(0, separator));
            ZPEModule.ZPEModuleMethod method = module == null ? null : module.getMethods().get(name.substring(separator + 2));
            // A new wrapper is made on each call.
            return method == null ? null : new ModuleFunction(module, method);
        }
        // Plugins are searched in load order, and the first one that has the name wins.
        for (ZPELibrary library : getPlugins()) {
            if (library.getFunctions() != null && library.getFunctions().containsKey(name)) {
                return library.getFunctions().get(name);
            }
        }
        return null;
    }

    public static String getFunctionVersion(String name) {
        ZPEPredefinedFunction f = getFunction(name);
        return f == null ? "" : f.version();
    }

    public static String getFunctionManualHeader(String name) {
        ZPEPredefinedFunction f = getFunction(name);
        return f == null ? "" : f.manualHeader();
    }

    public static String getFunctionManualEntry(String name) {
        ZPEPredefinedFunction f = getFunction(name);
        return f == null ? "" : f.manualEntry();
    }

    public static String getFunctionCategory(String name) {
        ZPEPredefinedFunction f = getFunction(name);
        return f == null ? "" : f.category();
    }

    /**
     * @return the first return type of the function, or 0 when it returns nothing
     */
    public static byte getFunctionReturnType(String name) {
        ZPEPredefinedFunction f = getFunction(name);
        // Only the first of several return types is used. An empty array gives 0, the same as an
        // unknown function.
        return f == null || f.returnTypes().length == 0 ? 0 : f.returnTypes()[0];
    }

    /**
     * @param entry the text of a manual entry, in which __word__ is a parameter name
     * @param document true for a whole HTML document, false for a part of one
     */
    public static String getFunctionManualEntryAsStyledHtml(String entry, boolean document) {
        return Manual.toHtml(entry, document);
    }

    public static String getFunctionManualEntryAsHtml(String name) {
        ZPEPredefinedFunction f = getFunction(name);
        if (f == null) {
            return "No manual entry found.";
        }
        // The name and header are escaped. The entry text goes through Manual.toHtml, which turns
        // __word__ into parameter markup.
        return "<html><head><title>" + Manual.escape(name) + "</title></head><body><h1>" + Manual.escape(f.manualHeader())
                + "</h1>" + Manual.toHtml(f.manualEntry(), false) + "<p>Permission level: " + f.permissionLevel()
                + "</p></body></html>";
    }

    /**
     * @return the names of the plugin libraries, loading them first when they are not yet loaded
     */
    public static Collection<String> getAllPluginNames() {
        getPlugins();
        return new ArrayList<>(ZPEPluginManager.IMPORTED_PLUGINS.keySet());
    }

    /**
     * @return the names of the compiled libraries in the library folder, as imported, sorted
     */
    public static List<String> getImportedLibraries() {
        List<String> names = new ArrayList<>();
        // For example, "maths.yex" is listed as "maths". The list is null when the folder is
        // missing or unreadable, which gives an empty result.
        String[] files = new File(ZPEInstance.LIBRARY_IMPORT_DIRECTORY).list((dir, name) -> name.endsWith(".yex"));
        for (String f : files == null ? new String[0] : files) {
            names.add(f.substring(0, f.length() - ".yex".length()));
        }
        Collections.sort(names);
        return names;
    }

    public static Properties getZPEProperties() {
        // Callers never get null: missing properties give an empty set.
        Properties p = ZPEStartup.loadProperties();
        return p == null ? new Properties() : p;
    }

    /**
     * @return the words the editor colours: keywords and types in the editor's keyword style,
     * built-in functions in a style of their own
     */
    public static HashMap<String, SimpleAttributeSet> getKeywordSet(CodeEditorView view) {
        HashMap<String, SimpleAttributeSet> set = new HashMap<>();
        for (String keyword : getKeywords()) {
            set.put(keyword, view.DEFAULT_KEYWORD);
        }
        for (String type : getTypeKeywords()) {
            set.put(type, view.DEFAULT_KEYWORD);
        }
        SimpleAttributeSet function = new SimpleAttributeSet();
        // Built-in functions are put in last. A word that is both a keyword and a function takes
        // the function colour. Plugin functions are not coloured.
        StyleConstants.setForeground(function, new Color(2, 87, 172));
        for (String name : getBuiltInFunctions()) {
            set.put(name, function);
        }
        return set;
    }

    public static String[] getKeywords() {
        // Sorted, so the order is the same on every call.
        return YASSLexer.KEYWORDS.keySet().stream().sorted().toArray(String[]::new);
    }

    /**
     * @return the names of the value types
     */
    public static List<String> getTypeKeywords() {
        List<String> types = new ArrayList<>();
        // Every code from STRING to MAP is taken as a type, so those codes must be contiguous. MAP
        // must stay below Byte.MAX_VALUE, or the byte counter wraps and the loop never ends.
        for (byte code = YASSByteCodes.STRING; code <= YASSByteCodes.MAP; code++) {
            types.add(ZPEHelperFunctions.typeByteToString(code));
        }
        // "object" has no type code, so it is added by name. This matches
        // getBuiltInStructuresNames.
        types.add("object");
        return types;
    }

    /**
     * @return true when the code parses
     * @throws CompileException for a syntax error
     */
    public static boolean validateCode(String code) throws CompileException {
        // The tree is thrown away. The method never returns false; failure shows only as the
        // exception.
        YASSParser.parse(code);
        return true;
    }

    /**
     * Runs code in a runtime that a host hands in, with the host's variables.
     *
     * @param optimise true to fold arithmetic on literals first
     * @param variables variables set in the global function before the run, by name
     * @param keepState false to forget the variables and functions of earlier runs first
     */
    public static void interpret(ZPERuntimeEnvironment env, String code, ZPEType[] args, boolean optimise, Map<String, ZPEType> variables, boolean keepState) throws CompileException, BreakPointHalt, ExitHalt {
        // The reset happens before the host variables are set, so those variables always survive
        // into the run. variables must not be null; pass an empty map instead.
        if (!keepState) {
            env.reset();
        }
        variables.forEach(env::setVariable);
        // Parsing comes after the variables are set. A syntax error therefore still leaves them
        // set in env.
        IAST tree = YASSParser.parse(code);
        env.run(optimise ? YASSParser.optimise(tree) : tree, args);
    }

    /**
     * Runs a tree in a new runtime. The "$args" parameter, a list, gives the program's arguments;
     * the other parameters are set as variables.
     */
    public static ZPEType runCode(IAST tree, HashMap<String, ZPEType> params, int permissionLevel) throws ExitHalt, BreakPointHalt {
        // A fresh runtime at the given permission level, so nothing carries over between calls.
        ZPERuntimeEnvironment env = new ZPERuntimeEnvironment(permissionLevel);
        List<ZPEType> args = new ArrayList<>();
        params.forEach((name, value) -> {
            // "$args" is taken apart only when it is a list, keeping its order. Any other value is
            // set as an ordinary variable called "$args".
            if (name.equals("$args") && value instanceof ZPEList) {
                ((ZPEList) value).forEach(args::add);
            } else {
                env.setVariable(name, value);
            }
        });
        return env.run(tree, args.toArray(new ZPEType[0]));
    }

    public static ZPEType runCode(ZPERuntimeEnvironment env, String code, ZPEString[] args) throws CompileException, ExitHalt, BreakPointHalt {
        return env.interpret(code, args);
    }

    /**
     * @return a syntax error as an "Error", and each call to an unknown function as a "Warning"
     */
    public static List<YASSDiagnostic> analyseCode(String code) {
        List<YASSDiagnostic> result = new ArrayList<>();
        IAST tree;
        try {
            tree = YASSParser.parse(code);
        } catch (CompileException e) {
            result.add(new YASSDiagnostic("Error", e.getLine() == null ? 0 : e.getLine(), e.getDetail()));
            return result;
        }
        List<IAST> calls = new ArrayList<>();
        List<String> defined = new ArrayList<>();
        collect(tree, calls, defined);
        for (IAST call : calls) {
            // Aliases are resolved before the lookup, but the warning names the function as it was
            // written.
            String real = ZPEInstance.ALIASES.getOrDefault(call.id, call.id);
            // A function defined anywhere in the code counts, even one defined after the call or
            // nested inside another.
            if (!defined.contains(real) && getFunction(real) == null) {
                result.add(new YASSDiagnostic("Warning", call.line, "The function " + call.id + " is not defined."));
            }
        }
        return result;
    }

    /**
     * Siblings are walked in a loop. Recursion happens only into left, middle and a tree held in
     * value, so depth follows nesting, not the number of statements.
     */
    private static void collect(IAST node, List<IAST> calls, List<String> defined) {
        for (; node != null; node = node.next) {
            if (node.type == YASSByteCodes.CALL || node.type == YASSByteCodes.MODULE_CALL) {
                calls.add(node);
            } else if (node.type == YASSByteCodes.FUNCTION) {
                defined.add(node.id);
            }
            collect(node.left, calls, defined);
            collect(node.middle, calls, defined);
            if (node.value instanceof IAST) {
                collect((IAST) node.value, calls, defined);
            }
        }
    }

    /**
     * Writes a copy of the running executable with the program bundled at its end: the
     * ZPEBundledAppPackage ZIP, its length and ZPEBundledAppLoader.MAGIC. Run from a class
     * folder, which is no single file, only the bundle is written.
     *
     * @throws CompileException for a syntax error, before anything is written
     */
    public static void compileNativeBinary(String program, String appName, String outPath, boolean wait) throws CompileException {
        // File layout: [executable bytes][ZIP][8-byte big-endian ZIP length][MAGIC]. The loader
        // reads it from the end. For example, a 1000-byte ZIP is followed by the long 1000 and
        // then MAGIC.
        try {
            Map<String, Object> manifest = YASSCompiler.manifest(appName);
            manifest.put("wait", wait);
            // The program is parsed before the output file is opened. A syntax error therefore
            // leaves no file behind.
            byte[] zip = new ZPEBundledAppPackage(new ZenithJSONParser().jsonEncode(manifest), new YASSCompiler().buildTree(program).toBytes()).toZipBytes();
            Path executable = Path.of(ZPEInstance.getJarExecPath());
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(outPath))) {
                if (Files.isRegularFile(executable)) {
                    out.write(Files.readAllBytes(executable));
                }
                out.write(zip);
                out.writeLong(zip.length);
                out.write(ZPEBundledAppLoader.MAGIC);
            }
            // The result is ignored. Where the file system has no execute flag this has no effect.
            new File(outPath).setExecutable(true);
        } catch (IOException e) {
            // Turned into an unchecked exception. A partly written file may stay at outPath.
            throw new ZPERuntimeException("The native binary could not be written: " + e.getMessage());
        }
    }

    /**
     * Translates YASS code into another language.
     *
     * @param className the name of the class or module the transpiler writes
     * @param transpiler the transpiler to the language, or null when none was found
     * @throws CompileException for a syntax error
     * @throws TranspilerNotFoundException when the transpiler is null
     * @throws ZPEException when the transpiler fails
     */
    public static String convertCode(String code, String className, ZPESyntaxTranspiler transpiler) throws CompileException, TranspilerNotFoundException, ZPEException {
        // Checked before parsing, so a missing transpiler is reported even for code with syntax
        // errors.
        if (transpiler == null) {
            throw new TranspilerNotFoundException("No transpiler was found for the language.");
        }
        return transpiler.transpile(YASSParser.parse(code), className);
    }

    public static Map<Integer, String> getByteCodes() {
        return YASSByteCodes.getTable();
    }

    /**
     * @return the lines of the function's documentation comment, without the leading stars
     */
    public static List<String> getFunctionDocumentation(ZPEFunction function) {
        List<String> lines = new ArrayList<>();
        // Null or blank documentation gives an empty list.
        if (function.documentation != null && !function.documentation.isBlank()) {
            for (String line : function.documentation.strip().split("\\R")) {
                line = line.strip();
                // For example, " * Adds two numbers." becomes "Adds two numbers."
                lines.add(line.startsWith("*") ? line.substring(1).strip() : line);
            }
        }
        return lines;
    }

    /**
     * @return the code without comments and extra white space; a syntax error is reported
     */
    public static String cleanUpString(String code) {
        try {
            // An empty result can mean empty code or a syntax error. The error is only printed.
            return YASSLexer.cleanUp(code);
        } catch (CompileException e) {
            ZPE.printError(e.getMessage());
            return "";
        }
    }

    /**
     * @return the text of each token; a syntax error is reported
     */
    public static List<String> parseToString(String code) {
        List<String> texts = new ArrayList<>();
        try {
            for (YASSLexer.Token t : YASSLexer.lex(code, false)) {
                texts.add(t.text);
            }
        } catch (CompileException e) {
            // A syntax error is printed, not thrown.
            ZPE.printError(e.getMessage());
        }
        return texts;
    }

    /**
     * Prints the tree of the code and returns it.
     */
    public static String getCodeTree(String code) throws CompileException {
        String tree = ZPE.ASTtoString(YASSParser.parse(code));
        // A side effect: the tree also goes to standard output.
        System.out.print(tree);
        return tree;
    }

    /**
     * @return one plain sentence for each statement of the code
     */
    public static String unfold(String code, boolean asHtml) {
        return YASSUnfolder.unfold(code, asHtml);
    }
}
