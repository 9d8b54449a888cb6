/*
 * Parses the process arguments, applies global flags to the shared ZPEInstance state and
 * dispatches on the first argument, the ZAC, to run, compile, analyse, export or serve YASS code,
 * or to manage plugins, properties, caches and updates. main works in a fixed order: it records
 * the arguments and executable path, loads settings, runs any bundled payload of a native image
 * and returns, starts a background update check, applies flags such as --silent, --error and
 * -level, builds one ZPERuntimeEnvironment, and then switches on the ZAC. The static print,
 * readLine, warning and error helpers serve the handlers, printing or throwing according to the
 * error level and suppression settings.
 */
package solnotra.zpe.core;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.generic.JBPair;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.NoEntryPointException;
import solnotra.zpe.core.exceptions.NonExecutableFileException;
import solnotra.zpe.core.exceptions.PasswordException;
import solnotra.zpe.core.exceptions.TranspilerNotFoundException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.executables.ZPEBundledAppLoader;
import solnotra.zpe.core.executables.ZPEBundledAppPackage;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPELibrary;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.gui.CommandWindow;
import solnotra.zpe.gui.ZPEConsole;
import solnotra.zpe.gui.editor.ZPEEditor;
import solnotra.zpe.zen.YASSExecutablePage;
import solnotra.zpe.zen.ZENClient;
import solnotra.zpe.zen.ZENServer;
import solnotra.zpe.zen.ZENWebParser;
import solnotra.zpe.zpe_pm.ZPEPMClient;
import solnotra.zpe.zpe_pm.ZPEPMServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.fusesource.jansi.AnsiConsole;
import org.jline.reader.LineReader;

/**
 * The entry point for running YASS. This application has a number of ZPE(YASS) Argument Commands (ZACs) and can be
 * used as a command line tool, for a GUI routine and for network connections.
 *
 * This class is also responsible for the version information and the build information for all ZPE packages: the CLI,
 * the process manager (ZPE-PM) and the ZPE engine itself.
 *
 * This engine ultimately runs YASS code.
 *
 * @see ZPERuntimeEnvironment
 * @see ZPEPluginManager
 * @see ZENWebParser
 * @see ZPEPerformanceEnhancedCache
 */
public class ZPE {

    /* Error levels */
    public static final int ERROR_WARNING_LEVEL = 1;
    /**
     * The error levels are compared with >= against the configured level. At level 1, printWarning
     * and printCompileWarning only print. At level 2 they also throw. At level 3, the -r and -d
     * handlers add the Java stack trace to an unexpected exception. With a configured level of 2,
     * for example, a warning is both printed and raised as an exception.
     */
    public static final int ERROR_EXCEPTION_LEVEL = 2;
    public static final int ERROR_JAVA_LEVEL = 3;
//****************
    //Version information   
    public static final String VERSION_NUMBER_MAJOR = "1.14";
    public static final String VERSION_NUMBER_MINOR = "6";
   
    /**
     * getCLIVersionNumber returns this value, and it is printed by the introduction, by --version
     * and by --version --verbose.
     */
    public static final String CLI_VERSION_NUMBER = "1.8.1";
    //YASS version
    public static final String YASS_VERSION_NAME = "YASS 26.4";
    /**
     * Printed in brackets after YASS_VERSION_NAME only in the verbose --version output.
     */
    public static final String YASS_VERSION_YEAR = "2026";
    
    /**
     * getVersionName returns this value. --version shows it in italics, and --update quotes it in
     * its version messages.
     */
    public static final String VERSION_NAME  = "St Andrewgate";
    /**
     * getVersionDate returns this text unchanged. It appears in the introduction banner and in
     * every form of --version output.
     */
    public static final String VERSION_DATE  = "June 2026";

    /* Static types used internally. */
    public static final Undefined UNDEFINED = Undefined.getInstance();
    /**
     * Both constants are filled from getInstance once, when the class loads, so callers can reach
     * these instances through ZPE without calling getInstance themselves.
     */
    public static final UndefinedPath UNDEFINED_PATH = UndefinedPath.getInstance();
    /**
     * Read only by --install. The library and plugin prompts run when programArguments is
     * non-empty or when this flag is true.
     */
    public static boolean IGNORE_STARTUP = false;

    /**
     * main stores the raw argument array here before anything else. It starts empty so that the
     * length check in --install still works if main has not run.
     */
    public static String[] programArguments = new String[0];

    /**
     * Created once at class load and used only by readLine. Every prompt, including password
     * fallback and yes/no questions, reads through this one UTF-8 reader, which the shown code
     * does not close.
     */
    private static final BufferedReader STANDARD_INPUT = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    
    public static String getCopyrightInfo() {
        try {
            return HelperFunctions.getResource("/files/zpe_copyright.txt");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getChangeLog() {
        try {
            return HelperFunctions.getResource("/files/zpe_changelog.txt");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns all physical files within a given directory
     *
     * @param dir The directory to iterate over
     * @return All files within
     */
    static Collection<File> listFileTree(File dir) {
        // Walks the directory recursively and collects only regular files into a HashSet, so the
        // order of the result is unspecified. The -c directory compile concatenates sources in
        // this iteration order.
        Set<File> fileTree = new HashSet<>();
        // listFiles returns null for a path that is not a directory or that cannot be read, so
        // such input gives an empty set instead of an exception.
        if (dir == null || dir.listFiles() == null) {
            return fileTree;
        }
        for (File entry : Objects.requireNonNull(dir.listFiles())) {
            if (entry.isFile()) {
                fileTree.add(entry);
            } else {
                // Every entry that is not a plain file is treated as a directory and recursed
                // into. An entry that cannot be listed contributes nothing through the null check
                // above.
                fileTree.addAll(listFileTree(entry));
            }
        }
        return fileTree;
    }

    /**
     * Prints the ZPE logo to the terminal
     */
    static void PrintZPELogo() {
        // Prints the ASCII logo in yellow. If either resource read throws, only the plain word ZPE
        // is printed.
        try {
            String logo = HelperFunctions.getResource("/files/logo.txt");
            // A native image replaces the standard logo with the alternative logo resource, so the
            // standard resource is read first and then overwritten.
            if(HelperFunctions.isNativeImage()) {
                logo = HelperFunctions.getResource("/files/logox.txt");
            }
            System.out.println(ZPEHelperFunctions.setConsoleEffectToYellow(logo));
        } catch (Exception e) {
            System.out.println("ZPE");
        }
    }

    /**
     * Shown for -h with no value, or with a value the -h switch does not recognise.
     */
    static void printHelpInformation(){
        System.out.println("\"-h bytes\"      : command to list all byte codes in this version of ZPE.");
        System.out.println("\"-h changes\"    : command list all changes in the current ZPE version.");        
        System.out.println("\"-h commands\"   : command to get all commands in this version of ZPE.");
        System.out.println("\"-h config\"     : command to get a list of all properties set.");
        System.out.println("\"-h doc\"        : command to get documentation on the contents of a file.");
        System.out.println("\"-h log\"        : command to view the ZPE Log.");
    }
    
    /**
     * Prints out the introduction for ZPE
     */
        
    static void printIntroduction(String[] args) {
        // The intro is hidden when any argument is "-clear" or when the first argument does not
        // start with a dash, such as a compiled script path. ["-r","a.yass"] keeps the intro,
        // ["app.yex"] hides it, and an empty array never enters the loop, so the intro prints.
        boolean printIntro = true;
        
        for(String arg : args){
            if(arg.equals("-clear")){
                printIntro = false;
                break;
            } else if(!args[0].startsWith("-")){
                printIntro = false;
                break;
            }
        }
        
        if(printIntro){
            // maxMemory reports the JVM heap ceiling in bytes and is converted below into a human
            // readable size.
            long heap = Runtime.getRuntime().maxMemory();
            String output = "";
            // In a native image the banner gains an X suffix and a "(Native)" tag, followed by the
            // major.minor version, the build number and the version date.
            output += "ZPE Programming Environment (ZPE"+(HelperFunctions.isNativeImage()?"X":"")+")"+(HelperFunctions.isNativeImage()?" (Native) ":" ")+VERSION_NUMBER_MAJOR+"."+VERSION_NUMBER_MINOR+" build "+ZPE.getBuildVersion()+" ("+getVersionDate()+")";
            
            System.out.println(ZPEHelperFunctions.setConsoleEffectToMagenta(output));
            
            
            System.out.println("ZPE CLI version "+ZPE.getCLIVersionNumber()+", "+ZPE.YASS_VERSION_NAME+", ZEN 20, LAME "+LAMEX3.VERSION+", ZPE-PM 1.0, Zenith Parsing Engine 1.5");
            // The year is the third field of the build date split on dashes, so
            // ZPEBuildInformation.date must contain at least two dashes, or indexing [2] throws.
            System.out.println("Copyright (c) Sam Carter 2011, 2015 - "+ZPEBuildInformation.date.split("-")[2]+".");
            System.out.println();
            // Dividing by 1024³ and 1024² gives GB and MB. A heap of 4294967296 bytes is 4096 MB,
            // which is more than 1024, so "4.00GB" is shown. A heap of 536870912 bytes gives
            // "512.00MB". Exactly 1024 MB stays as "1024.00MB" because the test is strict.
            double heapGB = heap / 1073741824.0;
            double heapMB = heap / 1048576.0;
            String heapDisplay;
            if (heapMB > 1024) {
                heapDisplay = String.format("%.2f", heapGB) + "GB";
            } else {
                heapDisplay = String.format("%.2f", heapMB) + "MB";
            }
            
            // The terminal type is added only when the TERM environment variable is set, so on
            // systems without it the sentence ends after the memory figure.
            System.out.println("Current maximum memory allocated to ZPE is " + heapDisplay + ". "+(System.getenv("TERM")!=null?("Terminal type "+System.getenv("TERM")+"."):""));
            
            System.out.println();
            System.out.println("Executable path: "+ZPEInstance.EXECUTABLE_PATH);
            System.out.println();
            System.out.println("Information and contributions can be found at:");
            System.out.println("https://www.zpe-project.example/projects/zpe/");
            
            // EXPERIMENTAL is set by --experimental in main before this runs, so the notice
            // reflects the current command line.
            if (ZPEInstance.EXPERIMENTAL) {
                System.out.println("Running in experimental mode!");
            }
            System.out.println();
        }
        // The update notice depends on a zpe.update marker file in the install directory. It is
        // checked even when the intro itself was hidden, and it is suppressed only by SILENT.
        if(new File(ZPEInstance.INSTALL_PATH + "/zpe.update").exists() && !ZPEInstance.SILENT){
            System.out.println(ZPEHelperFunctions.setConsoleEffectToYellow("A new version of ZPE is available. Please run the --update command to install it."));
        }
        

    }
    
    /**
     * Prints a heading, coloured green when console colour is in effect.
     */
    private static void printTitle(String t){
        System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen(t));
    }
  
    /**
     * Indents a description four spaces under the preceding printTitle heading.
     */
    private static void printBelow(String m){
        System.out.println("    "+m);
    }
    
    /**
     * Returns the tab used to indent the paths printed by "-h config".
     */
    private static String indentText(){
        return "\t";
    }
    /**
     * This function is called when ZPE is run with no arguments.
     */
    static void printStartupInformation(){
        // An empty array is passed, so the introduction loop never runs and the full banner is
        // printed before the logo and the ZAC list.
        printIntroduction(new String[0]);
        PrintZPELogo();
        System.out.println();
        System.out.println(ZPEHelperFunctions.setConsoleEffectToRed("You must specify a run command."));
        System.out.println();
        System.out.println(ZPEHelperFunctions.setConsoleEffectToMagenta("The following ZPE Argument Commands (ZACs) are currently supported:"));
        System.out.println();
        printTitle("-a $filepath");
        printBelow("Analyses code. Checks if the code is well-formed and valid.");
        printTitle("-b $filepath [-v $verbose]");
        printBelow("Byte code view. Prints a byte code tokenisation of the program.");
        printTitle("-c $filepath [-o $outfile] [-k $key] [-optimise $optimise] [--library] [--native]");
        printBelow("Compile code. Compiles the code to a file for distribution.");
        printTitle("-d $filepath [-args $args]");
        printBelow("Debug mode. Allows you to debug the code to a breakpoint in the code.");
        printTitle("-e $filepath -o $outfile -t [$language] [-n $class_name]");
        printBelow("Export code. Exports code to another language.");
        // The -g and -q entries are hidden in a native image, because main skips those two ZACs
        // there.
        if (!HelperFunctions.isNativeImage()) {
            printTitle("-g [$filepath]");
            printBelow("GUI mode. This mode features a basic GUI for editing and running code.");
        }
        printTitle("-h [$opt]");
        printBelow("Help mode. A bunch of help and information commands for ZPE.");
        printTitle("-i [$code]");
        printBelow("Interactive mode. Interactive interpreter for commands from the command line or execute $code.");
        printTitle("-l $filename [-p $port] [-h $host]");
        printBelow("Lite mode. ZPE talks to a ZPE-PM instance. If no port is stated, it will use the default 8940 port.");
        printTitle("-n $port [-h $host [-k $key] [-level $permission]]");
        printBelow("Network mode. Opens a ZENServer or ZENClient. If -h is provided it runs as a ZENClient.");
        printTitle("-o [$hash]");
        printBelow("Online download. Lists all public downloads or downloads a public ZPE Online file.");
        printTitle("-p [$port] [-v $verbosity]");
        printBelow("Process Manager mode. Starts a new instance of ZPE-PM - the ZPE daemon for running scripts over sockets.");
        if (!HelperFunctions.isNativeImage()) {
            printTitle("-q [-level $permission]");
            printBelow("Quickfire mode. A GUI single-line-read mode.");
        }
        printTitle("-r $filepath [-level $permission] [-args $args...]");
        printBelow("Runtime mode. Compiles and runs code using the compiler and runtime.");
        printTitle("-s $filepath [-c $clean_up]");
        printBelow("String view. Prints a string tokenisation of the program.");
        printTitle("-t $filepath");
        printBelow("Tree view. Prints the code tree of the code from a file.");
        printTitle("-u $filepath [--html]");
        printBelow("YASS Unfold. Explains the code entered into the program.");
        printTitle("-w $filepath [-o $output_file]");
        printBelow("Web parser mode. Executes a HTML page with YASS code.");
        printTitle("$filepath [$args...]");
        printBelow("Runs a compiled YASS script.");
        System.out.println();
        printTitle("--configure");
        printBelow("Configure mode. Reinstall the default ZPE settings files.");
        printTitle("--copyright");
        printBelow("Copyright information. Displays the full copyright information for ZPE");
        printTitle("--install");
        printBelow("Install mode. Provides instructions and installs ZPE to the ~/zpe folder.");
        printTitle("--man $command_name [--html]");
        printBelow("Manual mode. Searches internal documentation for an internal function, similar to Unix man pages.");
        printTitle("--plugins [--info] [--json]");
        printBelow("Plugins mode. Lists all plugins. Add the --info argument see information about plugins.");
        printTitle("--properties [-k $key [-v $value]]");
        printBelow("Properties mode. Lists all properties. Add the -k argument to set a specific property.");
        printTitle("--tools $tool_name");
        printBelow("Tools. These are different tools that can be used with ZPE.");
        printTitle("--update [--force] [--nightly]");
        printBelow("Download the latest version of the ZPE and install it.");
        printTitle("--version [--verbose] [--json]");
        printBelow("Version information. Prints the current version information to the console.");
        printTitle("--zpec list | purge");
        printBelow("ZPE Performance Enhanced Cache. Allows you to list or purge the cache.");
        printTitle("--zule list | install [--plugins] | install $plugin_name");
        printBelow("ZULE download. Downloads a file from the ZPE Uploaded Library Extensions (ZULE) repository.");
        System.out.println();
        System.out.println("There is more at https://www.zpe-project.example/projects/zpe/documentation/getting-started/running-zpe/");
        System.out.println();
        System.out.println("All ZACs can be run with the --silent argument to run silently and hide this message.");
    }
        
    /**
     * Runs a YASS program packaged inside a native executable. The optional manifest JSON may
     * request a pause before exit, the AST is rebuilt from the stored bytes, and the command-line
     * arguments become the program's $args list.
     */
    private static void runBundledApplication(ZPEBundledAppPackage appPackage, String[] args) throws Exception {
        // Run the embedded application
        byte[] astBytes = appPackage.getAstBytes();
        boolean wait = false;
        String json = appPackage.getManifestJson();
        if(json!=null){
            ZenithJSONParser parser = new ZenithJSONParser();
            ZPEMap data = (ZPEMap)parser.jsonDecode(json,false);
            // The "wait" value is compared as text with "true". Any other value, or a missing key,
            // leaves the process to end normally when main returns.
            if(data.containsKey("wait") && data.get("wait").toString().equals("true")){
                wait = true;
            }
        }

        // The AST is rebuilt from the package bytes each time the program runs. All command-line
        // arguments, including flags, are passed unchanged as the $args list.
        IAST ast = IAST.fromBytes(astBytes);
        HashMap<String, ZPEType> params = new HashMap<>();
        ZPEList argv = new ZPEList();
        argv.addAll(Arrays.asList(args));
        params.put("$args", argv);

        try{
            // Any exception other than ExitHalt propagates to main, which prints "Failed to run
            // bundled application", logs the message and exits with status 1.
            ZPEKit.runCode(ast, params, 5);
            if(wait){
                // With wait set, the process sleeps three seconds after a normal finish and then
                // exits with status 0. Without it, the method returns and main returns too.
                Thread.sleep(3000);
                System.exit(0);
            }
        }catch (ExitHalt e){
            // An ExitHalt from the bundled app ends the process with the status it carries.
            System.exit(HelperFunctions.stringToInteger(e.getMessage()));
        }
    }

    /**
     * Prints a breakpoint banner and then each variable from listAllVariables as name, owning
     * function name and value. It prints and returns without throwing. The -i, -d and -r handlers
     * call it after catching BreakPointHalt.
     */
    public static void ThrowBreakPointException(ZPERuntimeEnvironment rt){
        HelperFunctions.printBlankLines(2);
        System.out.println(ZPEHelperFunctions.setConsoleEffectToRed("YASS Program Breakpoint: "));
        HelperFunctions.printBlankLines(2);
        Map<String,ZPEHelperFunctions.VariableInformation> vars = ZPEHelperFunctions.listAllVariables(rt);
        for(String s : vars.keySet()){
            System.out.println(s+" ["+vars.get(s).func.name+"] -> " + vars.get(s).value);
        }
    }

    /**
     * Entry point for ZPE into Java
     * @param args Argument variables
     * @throws IOException
     * @throws ExitHalt
     */
    public static void main(String[] args) throws IOException, ExitHalt {
        // The macOS application name is set before any other work. The -g ZAC shows the editor
        // name with the major and minor version, and any other first argument shows ZPE.
        if (HelperFunctions.isMac() && args.length>0) {
            if (args[0].equals("-g")) {
                HelperFunctions.setMacOSApplicationName("ZPE Editor " + VERSION_NUMBER_MAJOR + "." + VERSION_NUMBER_MINOR);
            } else {
                HelperFunctions.setMacOSApplicationName("ZPE");
            }
        }
        // Stored before settings load, so --install can later test how many arguments were given.
        programArguments = args;

        try {
            // The current working directory is a fallback. If the code source location cannot be
            // turned into a URI and path, the exception is logged and the working directory
            // remains as EXECUTABLE_PATH.
            ZPEInstance.EXECUTABLE_PATH = new File("").getAbsolutePath();
            ZPEInstance.EXECUTABLE_PATH = new File(ZPE.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();        
        }catch (Exception e) {
            ZPE.log(e.getMessage());
        }
        // Settings are loaded after the executable path is first assigned and before it is cut to
        // its parent directory.
        ZPEStartup.loadSettings();
        
        try {
            // Drops the last path segment so EXECUTABLE_PATH names a directory, for example
            // "/opt/zpe/zpe.jar" becomes "/opt/zpe". With no separator, lastIndexOf returns -1,
            // substring throws, and the message is logged while the path stays as it was.
            ZPEInstance.EXECUTABLE_PATH = ZPEInstance.EXECUTABLE_PATH.substring(0, ZPEInstance.EXECUTABLE_PATH.lastIndexOf(File.separator));
        }catch (Exception e) {
            ZPE.log(e.getMessage());
        }

        // Everything after the first "-args" becomes program arguments:
        // ["-r","a.yass","-args","x","y"] gives ["x","y"]. Only the -r and -d handlers use this
        // list. The default runner builds its own parameters from positions in args.
        ArrayList<String> program_arguments = new ArrayList<>();
        boolean found = false;
        for (String arg : args) {
            if (found) {
                program_arguments.add(arg);
            }
            if (arg.equals("-args")) {
                found = true;
            }
        }
        
        HashMap<String,String> argv;
        
        try{
            // The map links each flag to the value that follows it. A flag that needs a value but
            // has none raises NoArgumentValueProvided, which is rethrown unchecked and ends main
            // with a stack trace.
            argv = HelperFunctions.generateArgumentMap(args);
        } catch (HelperFunctions.NoArgumentValueProvided e){
            throw new RuntimeException(e.getMessage());
        }
        // A native executable can carry an appended application. When a payload is found, it is
        // either described or run instead of any ZAC handling, and main returns afterwards.
        if(HelperFunctions.isNativeImage()){
            // ProcessHandle may not report the command. An empty Optional becomes "", which
            // resolves to the working directory, and the payload loader then looks there.
            Path executable = Paths.get(ProcessHandle.current().info().command().orElse("")).toAbsolutePath().normalize();
            byte[] payload = ZPEBundledAppLoader.loadBundledPayload(executable);
            if (payload != null) {
                ZPEBundledAppPackage appPackage = ZPEBundledAppPackage.fromZipBytes(payload);
                // Allow the built application to show information without running the application
                try {
                    // "--build-info" alone or with "--json" prints the raw manifest JSON. With any
                    // other second argument, it prints the value stored under that key, so
                    // "--build-info name" prints the manifest's name entry.
                    if(args.length >= 1 && args[0].equals("--build-info")){
                        String json = appPackage.getManifestJson();
                        if(args.length >= 2){
                            if(args[1].equals("--json")){
                                System.out.println(json);
                            } else {
                                ZenithJSONParser parser = new ZenithJSONParser();
                                ZPEMap map = (ZPEMap) parser.jsonDecode(json,false);
                                System.out.println(map.get(args[1]));
                            }
                        } else {
                            System.out.println(json);
                        }
                    } else {
                        runBundledApplication(appPackage, args);
                    }

                } catch (Exception e) {
                    System.err.println("Failed to run bundled application: " + e.getMessage());
		    ZPE.log(e.getMessage());
                    System.exit(1);
                }
                return;
            }
        }

        // The update check is started in the background before dispatch, so it can overlap with
        // whichever ZAC runs.
        ZPEUpdater.checkForUpdateInBackground(false);
        
        // With no arguments, a desktop session that is not a pure command line opens a GUI chosen
        // by GUI_START: 0 for the editor and 1 for the CommandWindow. With any other value, main
        // just returns. Otherwise the ZAC list is printed and the process exits 0.
        if (args.length == 0) {
            if ((!HelperFunctions.isHeadless()) && !ZPEHelperFunctions.isTrulyCommandLine()) {
                // Must be a one-shot GUI editor
                PrintStream err = System.err;
                try {
                    if (ZPEInstance.GUI_START == 0) {
                        ZPEEditor.StartEditor(false);
                    } else if (ZPEInstance.GUI_START == 1) {
                        // Must be running as a CommandWindow
                        CommandWindow c = new CommandWindow();
                        c.setVisible(true);
                    }
                    return;
                }catch (Exception e) {
                    ZPE.log(e.getMessage());
                    System.setErr(err);
                    System.err.println("Cannot initialise graphics device. Check that you have a display output and not just a command line.");
                    System.exit(1);
                }
            } else {
                // We have no arguments and are not being run in the GUI
                printStartupInformation();
                System.exit(0);
            }
        }
        
        // The ZAC is always args[0]. Its value is the map entry stored under that same flag, and
        // it stays null when the map has none, which each handler treats as a request for its
        // syntax text.
        String ZAC = args[0];
        Object ZAC_value = null;
        if(argv.containsKey(ZAC)){
            ZAC_value = argv.get(ZAC);
        }

        // These global flags are applied and then removed from the map, so handlers that inspect
        // argv do not see them. "--error 2" sets ERROR_LEVEL to 2 for every later warning and
        // error call.
        if(argv.containsKey("--experimental")) {
            ZPEInstance.EXPERIMENTAL = true;
            argv.remove("--experimental");
        }
        if(argv.containsKey("--error")){
            ZPEInstance.ERROR_LEVEL = HelperFunctions.stringToInteger(argv.get("--error"));
            argv.remove("--error");
        }

        // SILENT also hides the update notice and skips the script name and author prompts in -c,
        // because those are guarded by it.
        if(argv.containsKey("--silent") || ZAC.equals("--version") || ZAC.equals("-l")) { // Hide this for easier parsing. This also hides the warning
            ZPEInstance.SILENT = true;
            argv.remove("--silent");
        } else {
            printIntroduction(args);
        }
        
        // This flag is not removed from the map, unlike the colour and error flags.
        if(argv.containsKey("--enable_all_commands")){
            YASSPredefinedFunctions.DISABLE_COMMANDS = false;
        }

        // --color and --colorless set separate fields. Their combined effect is decided by
        // getUseColorProperty below.
        if(argv.containsKey("--color")){
            ZPEInstance.USE_COLOR = true;
            argv.remove("--color");
        }
        
        if(argv.containsKey("--colorless")){
            ZPEInstance.FORCE_DISABLE_COLOUR = true;
            argv.remove("--colorless");
        }
        
        
        // The Jansi console is installed before any handler prints coloured text, so escape
        // sequences are processed on consoles that need it.
        if(ZPEInstance.getUseColorProperty()){
            AnsiConsole.systemInstall();
        }
                
        // A locked level ignores -level with a message. A non-numeric value keeps the previous
        // level. A numeric value is floored, so "3.7" becomes 3. This must happen before the
        // runtime environment is built below, because its constructor takes the level.
        if (argv.containsKey("-level")) {
            if(ZPEInstance.PERMISSION_LEVEL_LOCKED){
                System.err.println("The permission level is locked.");
            } else {
                String t = argv.get("-level");
                if (HelperFunctions.isNumeric(t)) {
                    ZPEInstance.USER_DEFINED_PERMISSION_LEVEL = (int) Math.floor(HelperFunctions.stringToDouble(t));
                } else {
                    System.out.println("The $permission_level argument must be numeric.");
                }
            }
        }

        // The flag is set but stays in the map, and it takes effect for the rest of the run.
        if (argv.containsKey("--disable_file_cache")) {
            ZPEInstance.DISABLE_FILE_CACHE = true;
        }
        
        // This single environment is shared by the -b, -h doc, -i, --man, -r, -d and default
        // handlers. Code and state they load stay in it for the rest of the run.
        ZPERuntimeEnvironment z = new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL); 
                
        /* GUI ZACs are skipped in a native image */
        if(!HelperFunctions.isNativeImage() || (!ZAC.equals("-g") && !ZAC.equals("-q"))){
            /********************************************************************/
            /**************************ZAC_EVALUATON*****************************/
            /*DO THIS LAST AS OTHER ZAC CHECKS ARE MADE BEFORE*******************/
            switch (ZAC) { 
                // A ZAC that starts with a dash but matches no case falls to default and does
                // nothing. In a native image, -g and -q skip the whole switch, so main simply
                // returns.
                case "-a" : // Analysis & analyse
                    if(ZAC_value == null) {
                        System.out.println("The -a ZAC has the following syntax:");
                        System.out.println("-a $filepath");
                        break;
                    }
                    
                    File q = new File(argv.get("-a"));
                    if (!q.exists() || q.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }
                    // The timer starts before the file is read, so the --diagnose timing includes
                    // reading the file.
                    long start = System.nanoTime();

                    String code = FileHelperFunctions.readFileAsString(argv.get("-a"), "utf-8");
                    // --diagnose lists every diagnostic with severity, line and message, followed
                    // by the elapsed milliseconds. Without it, only a valid or invalid verdict is
                    // printed.
                    if(argv.containsKey("--diagnose")){
                        List<YASSDiagnostic> result = ZPEKit.analyseCode(code);
                        for(YASSDiagnostic d : result){
                            System.out.println(d.getSeverity()+" at line "+d.getLine()+": "+d.getMessage());
                        }
                        long end = System.nanoTime();
                        System.out.println("Time: "+(end - start)/1000000 +"ms");
                        if (result.isEmpty()) {
                            System.out.println("No errors found.");
                        }
                    } else {
                        boolean result;
                        try {
                            result = ZPEKit.validateCode(code);
                        } catch (CompileException e) {
                            result = false; // If we have a compiler error then it clearly won't pass analysis!
                        }
                        if (result) {
                            System.out.println("The provided code is valid code and would compile using the YASS Compiler.");
                        } else {
                            System.out.println("The provided code has errors and is not valid code.");
                        }
                    }
                    break;

                // Prints each byte of the tokenised program in hex, followed by its symbol name
                // when -v is given. If hex conversion throws, the byte is printed in decimal
                // instead.
                case "-b":
                    /* Byte code view  */
                    if (ZAC_value != null) {
                        q = new File(ZAC_value.toString());
                        if (!q.exists() || q.isDirectory()) {
                            System.err.println("File not found.");
                            System.exit(-1);
                        }
                        boolean verbose = argv.containsKey("-v");
                        code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                        YASSByteCodes b = new YASSByteCodes();
                        
                        for(byte symb : z.parseToBytes(code)){
                            byte[] str = { symb };
                            try {
                                System.out.print(HelperFunctions.getHexString(str)+ " ");
                            } catch (Exception e) {
                                System.out.print(symb + " ");
                            }
                            // The symbol name is looked up for every byte, but it is printed only
                            // in verbose mode.
                            String symbol = b.symbolToString(symb);
                            
                            if(verbose){
                                System.out.print("(" + symbol + ") ");
                            }
                        }
                    } else {
                        System.out.println("The -b ZAC has the following syntax:");
                        System.out.println("-b $filepath [-v $verbose]");
                    }
                    break;
                // Compiles a source file, or every file under a directory, to a .yex file. With
                // --native, it builds a native binary instead.
                case "-c":
                    /***********Compile mode************/
                    StringBuilder sourceCode = new StringBuilder();
                    String filename;
                    String passcode;
                    
                    if (argv.containsKey("-c")) {
                        // Compile to a native binary on the host
                        if(argv.containsKey("--native")){
                            // Load file
                            String program = FileHelperFunctions.readFileAsString(ZAC_value.toString());
                            // The native path reads from the ZAC_value file and writes to -o, or
                            // to "out" without it. It exits before the .yex logic below.
                            String output = argv.containsKey("-o") ? argv.get("-o") : "out";
                            // The application name prompt is shown even under --silent, because
                            // this path calls readLine directly without the SILENT guard used
                            // below.
                            String applicationName = readLine("Please insert the script name for the compiled file.");
                            boolean wait = false;
                            
                            if(argv.containsKey("--wait")){
                                wait = true;
                            }
                            
                            try {
                                ZPEKit.compileNativeBinary(program,applicationName,output, wait);
                            } catch (CompileException ex) {
                                print("Status code: 0x01. Unsuccessful compile.");
                                print(ex.getMessage());
                                break;
                            }
                            print("Status code: 0x00. Successful compile.");
                            print("Compile output located at " + new File(output).getAbsolutePath() + ".");
                            System.exit(0);
                        }
                        // The output defaults to out.yex, and ".yex" is added when missing: "-o
                        // app" writes app.yex, while "-o app.yex" is unchanged.
                        filename = "out.yex";
                        if (argv.containsKey("-o")) {
                            filename = argv.get("-o");
                        }
                        if (!filename.endsWith(".yex")) {
                            filename += ".yex";
                        }
                        q = new File(argv.get("-c"));
                        if (!q.exists()) {
                            System.err.println("File not found.");
                            System.exit(-1);
                        }
                        // For a directory, every file found at any depth is read as UTF-8 whatever
                        // its extension, and the files are joined with line separators in
                        // listFileTree's unordered iteration order.
                        if (q.isDirectory()) {
                            System.out.println("Compiling directory");
                            Collection<File> x = listFileTree(q);
                            for (File f : x) {
                                sourceCode.append(FileHelperFunctions.readFileAsString(f.getAbsolutePath(), "utf-8")).append(System.lineSeparator());
                            }
                        } else {
                            sourceCode = new StringBuilder(FileHelperFunctions.readFileAsString(argv.get("-c"), "utf-8"));
                        }
                        // The fourth argument to compile is the negation of --library, so passing
                        // --library sends false.
                        boolean lib = argv.containsKey("--library");
                        passcode = null;
                        if (argv.containsKey("-k")) {
                            passcode = argv.get("-k");
                        }

                        // -f collects the absolute paths of the immediate entries of a directory,
                        // without recursion. requireNonNull throws when that path cannot be
                        // listed.
                        ArrayList<String> file_list = new ArrayList<>();
                        if (argv.containsKey("-f")) {
                            File dir = new File(argv.get("-f"));
                            for (File f : Objects.requireNonNull(dir.listFiles())) {
                                file_list.add(f.getAbsolutePath());
                            }
                        }
                        // -optimise changes the global OPTIMISE_COMPILES setting through ToBoolean
                        // before the compiler is created.
                        if(argv.containsKey("-optimise")){
                            ZPEInstance.OPTIMISE_COMPILES = ZPEHelperFunctions.ToBoolean(argv.get("-optimise"));
                        }
                        YASSCompiler c = new YASSCompiler();
                        //The script name
                        YASSCompiler.CompileDetails details = new YASSCompiler.CompileDetails();
                        // The author defaults to the user.name system property. Only an answer of
                        // "n", in any case, leads to a prompt for a different author. Under SILENT
                        // the name stays empty and no prompt appears.
                        String name = "", author = System.getProperty("user.name");
                        if (!ZPEInstance.SILENT) {
                            name = readLine("Please insert the script name for the compiled file.");
                            print("Would you like to add the author as " + System.getProperty("user.name") + "? Type n to change it.");
                            if (readLine().equalsIgnoreCase("n")) {
                                author = readLine("Please insert the name of the author for the compiled file.");
                            }
                        }
                        details.name = name;
                        details.author = author;
                        /***********Compile************/
                        long startTime = Instant.now().toEpochMilli();
                        print("Compiling code from " + argv.get("-c") + " using Zenith Parsing Engine 1.5 to " + filename + ".");
                        String[] fList = file_list.toArray(new String[0]);
                        try {
                            // The result's name carries the status as text: "0" is success, "1" is
                            // a syntax failure and "2" means the code has no functions. Any other
                            // value prints only the timing and alias lines.
                            JBPair result = c.compile(sourceCode.toString(), filename, details, !lib, passcode,fList);
                            if (result.getName().toString().equals("0")) {
                                print("Status code: 0x00. Successful compile.");
                                print("Compile output located at " + filename + ".");
                                print();
                            }
                            if (result.getName().toString().equals("1")) {
                                print("Status code: 0x01. Unsuccessful compile.");
                                print("Please check syntax.");
                            }
                            if (result.getName().toString().equals("2")) {
                                print("Status code: 0x02. Unsuccessful compile.");
                                print("There are no functions within this code. Although ZPE can interpret this code using the -i ZAC, it cannot compile it to be run later.");
                            }
                            print("Compiled in " + (Instant.now().toEpochMilli() - startTime) + "ms");
                            // replacedAliasesCount is read from the compiler instance after
                            // compile, so it reflects this run.
                            print("Replaced "+c.replacedAliasesCount+" aliases.");
                        } catch (StackOverflowError e) {
                            // A StackOverflowError from a deeply nested program is caught and
                            // reported as status 3 instead of ending the JVM with an error trace.
                            print("Status code: 0x03. Stack overflow. ZPE out of memory.");
                        } catch (CompileException ex) {
                            print("Status code: 0x01. Unsuccessful compile.");
                            print(ex.getMessage());
                        }
                    } else {
                        System.out.println("The -c ZAC has the syntax:");
                        System.out.println("-c $filepath [-o $outfile] [-k $key] [-o $optimise] [--library] [--native]");
                    }
                    break;
                case "--copyright":
                    /* This ZAC provides copyright information. */
                    System.out.println(ZPE.getCopyrightInfo());
                    break;
                // Export needs both the source path under -e and a transpiler name under -t. The
                // class name defaults to "output", or becomes the -n base name up to its first
                // dot, so "dir/My.Class.yass" gives "My".
                case "-e": //EXPORT, export and -t
                    if (argv.containsKey("-e") && argv.containsKey("-t")) {
                        q = new File(argv.get("-e"));
                        if (!q.exists() || q.isDirectory()) {
                            System.err.println("File not found.");
                            System.exit(-1);
                        }
                        String className = "output";
                        if(argv.containsKey("-n")){
                            className = new File(argv.get("-n")).getName();
                            className = className.replaceAll("\\..*", "");
                        }
                        code = FileHelperFunctions.readFileAsString(argv.get("-e"), "utf-8");
                        // The transpiler is looked up by the -t name before conversion. Failures
                        // surface as TranspilerNotFoundException from convertCode and exit with
                        // -1.
                        ZPESyntaxTranspiler c = ZPEPluginManager.getTranspiler(argv.get("-t"));
                        String s = "";
                        try {
                            try {
                                s = ZPEKit.convertCode(code, className, c);
                            } catch (ZPERuntimeException e) {
                                throw new RuntimeException(e);
                            }
                        } catch (CompileException e) {
                            
                            System.out.println("Compile failed. It is possible the code is not valid.");
                            System.exit(-1);
                        } catch (TranspilerNotFoundException e) {
                            System.out.println("The specified transpiler was not found or did not start correctly.");
                            System.exit(-1);
                        } catch (ZPEException e) {
                            System.out.println(e.getMessage());
                            System.exit(-1);
                        }

                        // The converted code is always printed. With -o it is also written to that
                        // file, replacing its contents, and any write error prints "Write
                        // failed...".
                        System.out.println(s);
                        if (argv.containsKey("-o")) {
                            try {
                                try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(argv.get("-o"), false)))) {
                                    out.print(s);
                                }
                            } catch (Exception e) {
                                System.out.println("Write failed...");
                            }
                        }

                    } else {
                        System.out.println("The -e ZAC has the following syntax:");
                        System.out.println("-e $filepath -o $outfile -n $class_name -t $language");
                    }
                    break;
                case "-g":
                    /* Editor GUI mode  */
                    PrintStream err = System.err;
                    // The GUI editor cannot start without a display, so headless runs exit with
                    // status 1 and a message that depends on whether this is a native image.
                    if (HelperFunctions.isHeadless()) {
                        if (HelperFunctions.isNativeImage()) {
                            System.err.println("This application cannot be run because graphical interfaces are not supported on ZPE Native.");
                        } else {
                            System.err.println("This application cannot be run because it is being run in a headless (non-GUI supporting) environment.");
                        }
                        System.exit(1);
                    }

                    boolean basicUI = false;
                    if (argv.containsKey("--simple")) {
                        basicUI = true;
                    }

                    try {

                        if (argv.containsKey("-g")) {

                            // --console reads the file and runs it in the GUI console, with --top
                            // keeping the window above others. Without --console, the editor opens
                            // the file when a value was given, or opens empty.
                            if (argv.containsKey("--console")) {
                                boolean debugging = false;
                                boolean top = false;

                                if (argv.containsKey("--debugging")) {
                                    debugging = true;
                                }
                                if (argv.containsKey("--top")) {
                                    top = true;
                                }
                                code = FileHelperFunctions.readFileAsString(argv.get("-g"));
                                startConsole(code, debugging, top);
                            } else { //GUI mode, no console


                                System.out.println("Starting Editor...");


                                if (argv.get("-g") != null) {
                                    ZPEEditor.StartEditor(argv.get("-g"), basicUI);
                                } else {
                                    ZPEEditor.StartEditor(basicUI);

                                }
                            }
                        } else {
                            System.out.println("Starting Editor...");
                            ZPEEditor.StartEditor(basicUI);
                        }
                    }catch (Exception e){
                        System.setErr(err);
                        System.err.println("Cannot initialise graphics device. Check that you have a display output and not just a command line.");
                        System.exit(1);
                    }
                    break;
                case "-h":
                    if (ZAC_value != null) {
                        switch (ZAC_value.toString()) {


                        // Byte codes are right-aligned to three characters before the colon: 7
                        // prints as "  7", 42 as " 42" and 123 unchanged.
                        case "bytes":
                            /*  Lists the bytecodes in use in this version of YASS */
                            for (int b : ZPEKit.getByteCodes().keySet()) {
                                StringBuilder bx = new StringBuilder("" + b);
                                while (bx.length() < 3) {
                                    bx.insert(0, " ");
                                }
                                print(bx + " : " + ZPEKit.getByteCodes().get(b));
                            }
                            break;
                        case "commands":
                            /* Lists the predefined functions in YASS    */
                            Manual.printCommands();
                            System.out.println("Disabled commands:");
                            for (String c : ZPEInstance.DISABLED_FUNCTIONS) {
                                System.out.println("    " + c);
                            }
                            System.out.println();
                            System.out.println("You can find more information on all of the built-in commands at:");
                            System.out.println("https://www.zpe-project.example/projects/zpe/");
                            
                            break;
                        case "config":
                             /* Lists the config settings */
                            System.out.println();
                            System.out.println("The configuration file contains the following properties:");
                            System.out.println();

                            // Keys are padded to the longest key length. The padding is counted on
                            // the raw key rather than the coloured string, so colour escape codes
                            // do not skew the alignment. Keys "A" and "LONGER" give "A" five
                            // trailing spaces.
                            Properties p = ZPEStartup.loadProperties();
                            int longest = -1;
                            for (Object prop : p.keySet()) {
                                if (prop.toString().length() > longest) {
                                    longest = prop.toString().length();
                                }
                            }
                            StringBuilder output;
                            for (Object prop : p.keySet()) {
                                output = new StringBuilder("  " + ZPEHelperFunctions.setConsoleEffectToGreen(prop.toString()));
                                for (int i = prop.toString().length(); i < longest; i++) {
                                    output.append(" ");
                                }
                                output.append(" : ").append(p.get(prop));
                                System.out.println(output);
                            }
                            
                            System.out.println();
                            System.out.println("The constants file contains the following constants:");
                            System.out.println();
                            // The constants are aligned the same way. longest is reset first so
                            // the width depends only on the constant names.
                            longest = -1;
                            for (String constant : ZPEInstance.CONSTANTS.keySet()) {
                                if (constant.length() > longest) {
                                    longest = constant.length();
                                }
                            }
                            for (String constant : ZPEInstance.CONSTANTS.keySet()) {
                                output = new StringBuilder("  " + ZPEHelperFunctions.setConsoleEffectToGreen(constant));
                                for (int i = constant.length(); i < longest; i++) {
                                    output.append(" ");
                                }
                                output.append(" : ").append(ZPEInstance.CONSTANTS.get(constant).value);
                                System.out.println(output);
                            }
                            
                            System.out.println();
                            File exe = new File(ZPEInstance.EXECUTABLE_PATH);
                            System.out.println("The executable location for the application can be found at:");
                            System.out.println(indentText()+exe.getAbsolutePath());    

                            File config = new File(ZPEInstance.CONFIGURATION_PATH);
                            System.out.println("The configuration file for the application can be found at:");
                            System.out.println(indentText()+config.getAbsolutePath());
                            
                            File lib = new File(ZPEInstance.LIBRARY_IMPORT_DIRECTORY);
                            System.out.println("The library directory for the application can be found at:");
                            System.out.println(indentText()+lib.getAbsolutePath());
                            
                            File plugin = new File(ZPEInstance.PLUGIN_DIRECTORY);
                            System.out.println("The plugin directory for the application can be found at:");
                            System.out.println(indentText()+plugin.getAbsolutePath());
                            
                            System.out.println("The executable file for the application can be found at:");
                            System.out.println(indentText()+ZPEInstance.getJarExecPath());                            
                            
                            break;
                        // Keywords are joined with ", " and no trailing separator: ["if","else"]
                        // prints "if, else".
                        case "keywords":
                            /* lists keywords */
                            String[] keywords = ZPEKit.getKeywords();
                            output = new StringBuilder();
                            for (int i = 0; i < keywords.length; i++) {
                                output.append(keywords[i]);
                                if (i + 1 < keywords.length) {
                                    output.append(", ");
                                }
                            }
                            System.out.println(output);
                            break;
                        // For each instantiated command, prints its manual header and then calls
                        // it with two null arguments, ignoring any exception the call raises.
                        case "functions" :
                            /* Lists internal functions */
                            for(String s : YASSPredefinedFunctions.instantiatedCommands.keySet()){
                                ZPEPredefinedFunction f = YASSPredefinedFunctions.getInternalFunctionInstance(s);
                                System.out.println(f.manualHeader());
                                try {
                                    f.call(null,null);
                                } catch (Exception ignored) { }
                            }
                            break;
                        
                        case "log":
                            String path = ZPEInstance.INSTALL_PATH + "/log.txt";
                            if (new File(path).exists()) {
                                print(FileHelperFunctions.readFileAsString(path));
                            } else {
                                print("Log file not found. Ensure the log exists before trying to access it.");
                            }
                            break;
                            
                        case "changes":
                            /* Shows the changelog for ZPE */
                            System.out.println(ZPE.getChangeLog());
                            break;
                        // Loads the compiled file given by -f into the shared environment, then
                        // lists each function in the global function map whose scope equals
                        // PUBLIC_SCOPE, with its documentation lines. An open failure prints the
                        // message and leaves the switch.
                        case "doc":
                            /* Displays documentation of a single file */
                            if(argv.containsKey("-f")){
                                String file = argv.get("-f");
                                
                                try{
                                    z.openCompiledFile(file,null);
                                } catch (Exception e){
                                    System.err.println("Could not open "+file+": "+e.getMessage());
                                    break;
                                }

                                System.out.println("All available function names for "+argv.get("-f")+": ");
                                System.out.println();

                                for(String s : z.globalFunction.functionMap.keySet()){
                                    // Only public functions are documented.
                                    if(z.globalFunction.functionMap.get(s).scope == ZPEFunction.PUBLIC_SCOPE){
                                        System.out.println("[+] "+s+":");
                                        for(String doc : ZPEKit.getFunctionDocumentation(z.globalFunction.functionMap.get(s))){
                                            System.out.println(doc);
                                        }
                                        System.out.println();
                                    }                                
                                }
                            } else {
                                System.out.println("The -h doc command has the syntax:");
                                System.out.println("-h doc -f $filepath");                            
                            }
                            break;
                        default:
                            // just prints the help text if not recognised
                            printHelpInformation();
                            break;
                    }
                    } else {
                        printHelpInformation();
                    }
                    break;

                // A non-empty value is run as inline code in the shared environment. A compile
                // error exits -1, ExitHalt exits with its message parsed as the status, and a
                // breakpoint prints the variables. With no value, an interactive
                // YASSInteractiveInterpreter is constructed.
                case "-i":
                    if (ZAC_value != null && !ZAC_value.equals("")) {
                         /* Interactive mode  */
                        if (!ZPEInstance.SILENT) {
                            System.out.println("Running code: " + ZAC_value);
                        }
                        try {
                            ZPEKit.runCode(z, ZAC_value.toString(), null);
                        } catch (CompileException e) {
                            System.exit(-1);
                        } catch (ZPERuntimeException e) {
                            throw new RuntimeException(e);
                        } catch (ExitHalt e) {
                            System.exit(HelperFunctions.stringToInteger(e.getMessage()));
                        }catch (BreakPointHalt e){
                            ThrowBreakPointException(z);
                        }
                    } else {
                        System.out.println("ZPE interactive shell");
                        System.out.println();
                        
                        if(ZPEInstance.USE_SANDBOX){
                            System.out.println("Running in file sandbox mode");
                        }
                        System.out.println("For help, type 'help()'");
                        System.out.println("Type 'exit()' to leave the interactive mode YASS interpreter. Permission level "+ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);
                        new YASSInteractiveInterpreter();                        
                    }
                    break;
                // Streams a script file to a ZPE-PM server, by default at localhost on
                // DEFAULT_PORT. Here -h names the host and -p the port. -p goes through
                // Integer.parseInt, so a non-numeric port throws NumberFormatException out of
                // main.
                case "-l":
                    if (ZAC_value != null && !ZAC_value.equals("")) {
                        ZPEPMClient client = new ZPEPMClient();
                        String host = "localhost";	
                        int port = ZPEPMServer.DEFAULT_PORT;	
                        boolean verbose = false; 	
                        if(argv.containsKey("-p")){
                            port = Integer.parseInt(argv.get("-p"));
                        }
                        if(argv.containsKey("-h")){
                            host = argv.get("-h");
                        }
                        if(argv.containsKey("--verbose")){
                            verbose = true;
                        }

                        // With -t, a 60000 ms timeout is passed and each stdout chunk is printed
                        // with the local time appended. onEnd ends the process with status 0 on
                        // success and 1 otherwise.
                        if(argv.containsKey("-t")) {
                            int timeoutMs = 60000;	
                            try {
                                client.streamFile(
                                        host,
                                        port,
                                        ZAC_value.toString(),
                                        timeoutMs,
                                        new ZPEPMClient.ZPEPMStreamListener() {
                                            @Override
                                            public void onStdout(String text) {
                                                System.out.print(text + " " + LocalTime.now());
                                                System.out.flush();
                                            }
                                            @Override
                                            public void onStderr(String text) {
                                                System.err.print(text);
                                                System.err.flush();
                                            }
                                            @Override
                                            public void onEnd(boolean ok, String error, long execMs) {
                                                System.out.println();	
                                                System.exit(ok ? 0 : 1);
                                            }
                                        }
                                );
                            } catch (ConnectException e) {
                                // A refused or timed-out connection and an unreachable route each
                                // print a message. Any other exception is rethrown unchecked.
                                System.out.println("Connection to "+host+":"+port+" timed out. It is possible ZPE-PM is not running on this port.");
                            } catch (NoRouteToHostException e){
                                System.out.println("Connection to "+host+":"+port+" is not possible. It may not be enabled or accessible.");
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else {
                            try {
                                client.streamFile(
                                        host,	
                                        port,
                                        ZAC_value.toString(),
                                        new ZPEPMClient.ZPEPMStreamListener() {
                                            @Override
                                            public void onStdout(String text) {
                                                System.out.print(text);	
                                                System.out.flush();
                                            }
                                            @Override
                                            public void onStderr(String text) {
                                                System.err.print(text);
                                                System.err.flush();
                                            }
                                            @Override
                                            public void onEnd(boolean ok, String error, long execMs) {
                                                System.out.println();
                                                System.exit(ok ? 0 : 1);
                                            }
                                        }
                                );
                            } catch (ConnectException e) {
                                System.out.println("Connection to "+host+":"+port+" timed out. It is possible ZPE-PM is not running on this port.");
                            } catch (NoRouteToHostException e){
                                System.out.println("Connection to "+host+":"+port+" is not possible. It may not be enabled or accessible.");
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                        
                    } else {
                        System.out.println("-l usage:");
                        System.out.println("-l filename [-h host] [-p port]");
                        
                    }
                    // -l exits with -1 when no stream ran to its end.
                    System.exit(-1);
                    break;
                // --html prints an HTML entry. --json prints the entry encoded as JSON, or nothing
                // when there is none. Plain mode appends " -> type" when the entry has a
                // return_type key.
                case "--man":
                    if (ZAC_value != null) {
                        if (argv.containsKey("--html")) {
                            System.out.println(ZPEKit.getFunctionManualEntryAsHtml(ZAC_value.toString()));
                        } else if(argv.containsKey("--json")){
                            HashMap<String, String> r = Manual.getManualEntry(z,ZAC_value.toString());
                            if(r != null) {
                                ZenithJSONParser parser = new ZenithJSONParser();
                                System.out.println(parser.jsonEncode(r));
                            }
                        } else {
                            HashMap<String, String> r = Manual.getManualEntry(z, ZAC_value.toString());
                            if (r == null) {
                                print("No manual entry found.");
                                break;
                            }
                            String returnType = r.containsKey("return_type") ? " -> " + r.get("return_type") : "";
                            Manual.manualPrint(r.get("header") + returnType, r.get("entry"), r.get("permission_level"));
                        }
                    } else {
                        System.out.println("The --man ZAC has the following syntax:");
                        System.out.println("--man $command_name");
                    }
                    break;
                    
                // Opens a ZEN server on the port, or on 6001 when the map holds no value. Adding
                // -h makes it a client of that host instead.
                case "-n":
                    if (argv.containsKey("-n")) {
                        String k;
                        String port = argv.get("-n");
                        String host;	
                        String file = null;
                        String s;
                        if (port == null) {
                            port = "6001"; 
                        }
                        
                        boolean server = !argv.containsKey("-h");
                        if(server){
                            k = null;
                            int p = ZPEInstance.USER_DEFINED_PERMISSION_LEVEL;

                            // The server permission starts from the global level. A numeric -level
                            // is floored again here, so "2.9" gives 2, and a non-numeric value
                            // keeps the global level.
                            if(argv.containsKey("-level")){
                                s = argv.get("-level");
                                if (HelperFunctions.isNumeric(s)) {
                                    p = (int) Math.floor(HelperFunctions.stringToDouble(s));
                                } else {
                                    System.out.println("The $permission_level argument must be numeric.");
                                }
                            }

                            if (argv.containsKey("-k")) {
                                k = argv.get("-k");
                            } else {
                                try{
                                    // Without -k, the plain-text warning is printed at error level
                                    // 1 or higher. At level 2 or higher, printWarning throws, and
                                    // the server exits 1 without starting.
                                    printWarning("You are opening a new ZENServer instance without a password. Any communication between ZENClients will be in plain text.");
                                } catch (ZPERuntimeException e){
                                    System.out.println("The server will not start as a result of this.");
                                    System.exit(1);
                                }
                            }

                            // -f is used only when the file exists. A missing file is skipped
                            // silently, and requests then go to the server with no prepended file.
                            if(argv.containsKey("-f") && new File(argv.get("-f")).exists()){
                                file = argv.get("-f");
                                System.out.println("Prepending file "+file+" to server requests.");
                            }

                            // With SERVER_AUTO_UPDATE on and an update available, the update runs
                            // before the server opens. Any failure is ignored, and the server
                            // starts anyway.
                            if(ZPEInstance.SERVER_AUTO_UPDATE && ZPEUpdater.getInstance().isUpdateAvailable()){
                                try {
                                    ZPEUpdater.getInstance().runUpdate(false);
                                } catch (Exception ignored) { }
                            }

                            // run as server
                            System.out.println("Opening ZENServer on port "+port+" on "+ InetAddress.getLocalHost());
                            ZENServer zenServer = new ZENServer();
                            zenServer.Start(HelperFunctions.stringToInteger(port),p,k,file);
                        } else { // -h is present, time to run as client
                            host = argv.get("-h");	
                            ZENClient client;
                            if (argv.containsKey("-k")) {
                                k = argv.get("-k");	
                                client = new ZENClient(host, k, HelperFunctions.stringToInteger(port), new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL));
                            } else {
                                client = new ZENClient(host, HelperFunctions.stringToInteger(port), new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL));	
                            }

                            // -r sends one command: a non-null result is printed with exit 0, and
                            // null prints "Failure." with exit 1. Without -r, the client opens a
                            // persistent connection.
                            if (argv.containsKey("-r")) {
                                // get a command and send it to the server
                                try {
                                    String cmd = argv.get("-r");
                                    client.openConnection();
                                    Object result = client.sendZPECommand(cmd);
                                    if (result != null) {
                                        System.out.println(result);
                                        System.exit(0);	
                                    } else {
                                        System.out.println("Failure.");
                                        System.exit(1);	
                                    }
                                } catch(Exception e) {
                                    System.err.println(e.getMessage());
                                }
                            } else {
                                client.openPersistentConnection();	
                            }
                        }
                    } else {
                        System.err.println("No port number specified.");
                        System.out.println("The -n ZAC has the following syntax:");
                        System.out.println("-n $port [-level $permissions] [-k $key]");
                        System.out.println("-n $port -h $host [-k $k]");
                    }
                    break;
                // With no hash, every public file is listed as "name => hash". With a hash, the
                // file is downloaded and compiled, and its code is printed unless -f is present.
                case "-o" :	
                     /* Online download mode   */
                    if (ZAC_value == null) {
                        try {
                            ZPEList list = ZPEOnline.listAllFiles();

                            StringBuilder output = new StringBuilder();
                            for (Object item : list) {
                                ZPEMap map = (ZPEMap) item;
                                output.append(map.get(new ZPEString("name"))).append(" => ").append(map.get(new ZPEString("hash"))).append(System.lineSeparator());
                            }
                            System.out.println(output);

                        } catch (Exception e) {
                            System.err.println("There was an error connecting to ZPE Online.");
                        }
                    } 
                    if (ZAC_value != null) {
                        String hash = argv.get("-o");	

                        try {
                            Map<String, String> output = ZPEOnline.downloadAndCompileLibraryFile(hash);	
                            if(!argv.containsKey("-f")){
                                System.out.println(output.get("code"));	
                            }
                        } catch(Exception e) {
                            System.err.println("There was an error connecting to ZPE Online.");
                        }

                    }
                    break;
                // Starts the ZPE-PM server on the given port, or on its default port with
                // verbosity only. -v is parsed with Integer.parseInt, before the try, so a
                // non-numeric value throws out of main.
                case "-p":
                    int port = -1;
                    int verbosity = 0;

                    if (argv.containsKey("-v")) {
                        verbosity = Integer.parseInt(argv.get("-v"));
                    }
                    try {
                        if (ZAC_value != null) {
                            port = Integer.parseInt(ZAC_value.toString());
                            ZPEPMServer.start(port,verbosity);
                        } else {
                            ZPEPMServer.start(verbosity);
                        }
                    } catch (BindException e) {
                        if (port == -1) {
                            // With no port given the message names the port used when start is
                            // called with verbosity only.
                            port = ZPEPMServer.DEFAULT_PORT;
                        }
                        System.err.println("Failed to start the ZPE-PM Server. The port "+port+" is already in use.");
                        System.exit(1);
                    } catch (Exception e) {
                        System.err.println("Failed to start the ZPE-PM Server.");
                        System.err.println(e.getMessage());
                        System.exit(1);
                    }
                    
                    break;
                // Quickfire opens a CommandWindow, or exits 1 under a headless display, in the
                // same way as -g.
                case "-q":
                    /* Quickfire window   */
                    if (HelperFunctions.isHeadless()) {
                        if (HelperFunctions.isNativeImage()) {
                            System.err.println("This application cannot be run because graphical interfaces are not supported on ZPE Native.");
                        } else {
                            System.err.println("This application cannot be run because it is being run in a headless (non-GUI supporting) environment.");
                        }
                        System.exit(1);
                    }
                    CommandWindow c = new CommandWindow();
                    c.setVisible(true);
                    break;
                case "-d":
                case "-r":
                    /***********Interpret mode************/
                    if (ZAC_value != null) {
                        if(argv.containsKey("--use_zpe_events")) {
                            ZPEInstance.USE_ZPE_EVENTS = true;
                        }

                        code = "";
                        // -d and -r share this path. Only -d starts the debugger and prints the
                        // variables on a breakpoint.
                        boolean debugging = ZAC.equals("-d");

                        String filepath = ZAC_value.toString();

                        // For a URL the code is downloaded into code and no file check is done.
                        boolean remote = ZAC_value.toString().startsWith("http://") || ZAC_value.toString().startsWith("https://");
                        if(remote){
                            code = HelperFunctions.readString(ZAC_value.toString());
                        } else {
                            q = new File(ZAC_value.toString());
                            // SCRIPT_PATH and SCRIPT_DIRECTORY are set before the existence check,
                            // so they hold the requested path even when the run then exits.
                            ZPEInstance.SCRIPT_PATH = q;
                            ZPEInstance.SCRIPT_DIRECTORY = q.getParent();

                            if (!q.exists() || q.isDirectory()) {
                                System.err.println("File " + q + "  not found.");
                                System.exit(-1);
                            }
                            code = FileHelperFunctions.readFileAsString(filepath, "utf-8");
                        }

                        // Only the values after "-args" are passed to the script, each wrapped as
                        // a ZPEString.
                        ZPEString[] params = new ZPEString[program_arguments.size()];
                        for(int i = 0; i < program_arguments.size(); i++){
                            params[i] = new ZPEString(program_arguments.get(i));
                        }

                        try {
                            ZPEType out;
                            if(debugging) {
                                // The debugger listens on 45678 unless -port gives another number,
                                // which is also logged.
                                int debugPort = 45678;
                                if (argv.containsKey("-port")) {
                                    debugPort = HelperFunctions.stringToInteger(argv.get("-port"));
                                    ZPE.log("Starting debug with " + debugPort);
                                }

                                out = z.debug(code, params, ZPEInstance.USE_ZPE_EVENTS, debugPort);                               
                            } else if(ZPEInstance.USE_ZPEC && !remote) {
                                out = z.runOrCacheFile(filepath, params);
                            } else {
                                out = z.interpret(code, params);
                            }
                            // A non-empty return value is printed with a "Returned: " prefix,
                            // while null or empty results print nothing.
                            if (out != null && !out.toString().isEmpty()) {
                                System.out.println("Returned: "+out);
                            }
                        } catch(ExitHalt e) {
                            System.exit(HelperFunctions.stringToInteger(e.getMessage()));
                        } catch (BreakPointHalt e) {
                            if (debugging){
                                ThrowBreakPointException(z);
                            }
                        } catch (ZPERuntimeException e) {
                            // printError throws a ZPERuntimeException unless errors are
                            // suppressed, so with suppression off the runtime error leaves main
                            // uncaught.
                            printError(e.getMessage());
                        } catch (Exception e) {
                            // At ERROR_JAVA_LEVEL or higher, every stack frame is printed through
                            // printError before the exception message.
                            if (ZPEInstance.ERROR_LEVEL >= ERROR_JAVA_LEVEL) {
                                StringBuilder s = new StringBuilder();
                                for (StackTraceElement stackO : e.getStackTrace()) {
                                    s.append(stackO.toString()).append("\n");
                                }
                                printError(s.toString());
                            }
                            printError(e.getMessage());
                        }
                    } else {
                        System.out.println("The "+ZAC+" ZAC has the following syntax:");
                        System.out.println(ZAC+" $filepath [-args $args]");
                    }
                    break;
                // -c prints the code after cleanUpString. Otherwise each string token is printed
                // followed by a space.
                case "-s": //StringParser
                    if (ZAC_value != null) {
                        q = new File(ZAC_value.toString());
                        if (!q.exists() || q.isDirectory()) {
                            System.err.println("File not found.");
                            System.exit(-1);
                        }
                        code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                        if (argv.containsKey("-c")) {
                            System.out.println(ZPEKit.cleanUpString(code));
                        } else {
                            for (String s : ZPEKit.parseToString(code)) {
                                System.out.print(s+" ");
                            }
                        }
                    } else {
                        System.out.println("The -s ZAC has the following syntax:");
                        System.out.println("-s $filepath [-c $clean_up]");
                    }
                    break;
                case "-t":
                    if (ZAC_value != null) {
                        /***********Tree code************/
                        q = new File(ZAC_value.toString());
                        if (!q.exists() || q.isDirectory()) {
                            System.err.println("File " + args[1] + " not found.");
                            System.exit(-1);
                        }
                        code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");

                        // getCodeTree produces the tree output itself. Compile and runtime errors
                        // are reported on stderr instead of a tree.
                        try {
                            System.out.println("Parse tree for " + q.getName() + ":");
                            ZPEKit.getCodeTree(code);
                            System.out.println();
                        } catch (CompileException | ZPERuntimeException e) {
                            System.err.println("Compilation error when trying to compile the code. Tree could not be generated.");
                        }

                        
                    } else {
                        System.out.println("The -t ZAC has the following syntax:");
                        System.out.println("-t $filepath");
                    }
                    break;
                // The unfolded explanation is printed as text or, with --html, as HTML. A missing
                // file prints a message, and the read failure then lands in the catch, which logs
                // it.
                case "-u": //YASS UNFOLD
                    /*************YASS Unfold**************/
                    if (ZAC_value != null) {
                        try {
                            boolean asHtml = argv.containsKey("--html");
                            if (!new File(ZAC_value.toString()).exists()) {
                                System.err.println("File does not exist.");
                            }
                            String file = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                            print(ZPEKit.unfold(file, asHtml));
                        } catch(Exception e) {
                            ZPE.log(e.getMessage());
                            System.err.println("YASS Unfold failure. Check that the file exists.");
                        }
                    } else {
                        System.out.println("The -u ZAC has the following syntax:");
                        System.out.println("-u $filepath [--html]");
                    }
                    break;
                // --json encodes the version fields as a JSON object with the build as a number.
                // --major or --minor prints one part. Otherwise a one-line banner is printed, with
                // runtime details added under --verbose. Every form ends with exit 0.
                case "--version":
                    /***********Version info************/
                    if (argv.containsKey("--json")) {
                        ZenithJSONParser parser = new ZenithJSONParser();
                        ZPEMap props = new ZPEMap();
                        props.put(new ZPEString("name"), new ZPEString(getVersionName()));
                        props.put(new ZPEString("version"), new ZPEString(getVersionNumber()));
                        props.put(new ZPEString("date"), new ZPEString(getVersionDate()));
                        props.put(new ZPEString("major_version"), new ZPEString(VERSION_NUMBER_MAJOR));
                        props.put(new ZPEString("minor_version"), new ZPEString(VERSION_NUMBER_MINOR));
                        props.put(new ZPEString("build"), new ZPENumber(getBuildVersion()));
                        props.put(new ZPEString("build_date"), new ZPEString(getBuildDate()));
                        props.put(new ZPEString("build_time"), new ZPEString(getBuildTime()));
                        props.put(new ZPEString("parser_version"), new ZPEString("1.5"));
                        props.put(new ZPEString("zpe-pm_version"), new ZPEString("1.0"));
                        props.put(new ZPEString("zpe_cli_version"), new ZPEString(CLI_VERSION_NUMBER));
                        props.put(new ZPEString("yass_version"), new ZPEString(YASS_VERSION_NAME));
                        props.put(new ZPEString("zen_version"), new ZPEString("20"));
                        System.out.println(parser.jsonEncode(props));
                    } else if(argv.containsKey("--major")){
                        System.out.println(VERSION_NUMBER_MAJOR);   
                    } else if(argv.containsKey("--minor")){
                        System.out.println(VERSION_NUMBER_MINOR);
                    } else {
                        String nativeInfo = "";
                        if(HelperFunctions.isNativeImage()){
                            nativeInfo = " Extreme (Native Image)";
                        }
                        System.out.print("ZPE Programming Environment"+nativeInfo+" version "+ ZPEHelperFunctions.setConsoleEffectToCyan(getVersionNumber()) +" " +"\"" + ZPEHelperFunctions.setConsoleEffectToItalic(getVersionName())+"\" " + getVersionDate() + " [" + getBuildDate() + " @ " + getBuildTime() + "]");

                        if(argv.containsKey("--verbose")){
                            HelperFunctions.printBlankLines(2);
                            System.out.println("ZPE CLI version                        : "+CLI_VERSION_NUMBER);
                            System.out.println("YASS syntax version                    : "+YASS_VERSION_NAME +" (" + YASS_VERSION_YEAR+")");
                            System.out.println("LAME                                   : " + LAMEX3.VERSION);
                            System.out.println("ZPE-PM                                 : 1.0");
                            System.out.println("Package version major                  : " + VERSION_NUMBER_MAJOR);
                            System.out.println("Package version minor                  : " + VERSION_NUMBER_MINOR);
                            System.out.println("Package build version                  : " + ZPE.getBuildVersion());
                            System.out.println("Package build date/time                : " + ZPE.getBuildDate() + " @ " + ZPE.getBuildTime());
                            System.out.println("Runtime version name                   : " + ZPE.getVersionName());
                            System.out.println("Runtime date                           : " + ZPE.getVersionDate());
                            System.out.println("ZEN version                            : 20");
                            System.out.println("ZPE-PM version                         : 1.0");
                            System.out.println("Zenith Parsing Engine version          : 1.5");
                            System.out.println(System.getProperty("java.version"));
                            System.out.println(System.getProperty("java.vendor"));
                            System.out.println(System.getProperty("java.home"));
                        }
                        HelperFunctions.printBlankLines(2);
                    }
                    System.exit(0);
                    break;
                // -o compiles the HTML page with embedded YASS into a saved executable page.
                // --execute loads such a saved page and runs it. With neither, the page source is
                // parsed and its output printed. All forms exit 0.
                case "-w":
                    /***********Webparser Mode************/
                    if (ZAC_value != null) {
                        q = new File(ZAC_value.toString());
                        ZPEInstance.SCRIPT_PATH = q;
                        ZPEInstance.SCRIPT_DIRECTORY = q.getParent();

                        if (!q.exists() || q.isDirectory()) {
                            System.err.println("File not found.");
                            System.exit(-1);
                        }

                        ZENWebParser webParser = new ZENWebParser(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);
                        if(argv.containsKey("-o")){
                            try {
                                code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                                IAST res = webParser.parseToIAST(code);
                                YASSExecutablePage page = new YASSExecutablePage(res);
                                YASSExecutablePage.save(page,argv.get("-o"));
                                System.out.println("YASS Web Page compiled to YASS Executable Page and saved to "+ argv.get("-o") +" successfully.");
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if(argv.containsKey("--execute")){
                            try {
                                YASSExecutablePage f = YASSExecutablePage.load(ZAC_value.toString());
                                System.out.println(webParser.runCompiledWebpage(f.getStructure(),new HashMap<>()));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else {
                            code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                            System.out.println(webParser.parse(code,new HashMap<>()));
                        }

                    } else {
                        System.out.println("The -w ZAC has the following syntax:");
                        System.out.println("-w $filepath [-o $output_file] [--execute]");
                    }
                    System.exit(0);
                    break;
                case "--plugins":
                    /*********Plugins Mode**********/
                    if(ZAC_value != null && argv.containsKey("--vet")){
                        Path path = Path.of(ZAC_value.toString());

                        boolean trustedPlugin = ZPEPluginManager.isTrustedPluginJar(path.toFile());

                        try{
                            // The plugin is not loaded, so none of its code runs before it is vetted.
                            if(!ZPEPluginManager.namesLibrary(path.toFile())){
                                System.out.println("The plugin " + path.getFileName() + " is not a valid plugin.");
                                System.out.println();
                                System.exit(0);
                            }
                        } catch (Exception e) {
                            System.out.println("The plugin " + path.getFileName() + " is not a valid plugin.");
                            System.out.println();
                            System.exit(0);
                        }

                        ZPEPluginVetter vetter = new ZPEPluginVetter();

                        ZPEPluginVetter.VetReport report = vetter.vet(path);

                        System.out.println();
                        System.out.println();

                        System.out.println("Plugin Vet Report");
                        System.out.println("File: " + report.getJarPath());
                        System.out.println("SHA-256: " + report.getSha256());
                        
                        // When isTrustedPluginJar returned true, a fixed sentence replaces the
                        // vetter's own result line. The findings can still be listed.
                        if(trustedPlugin){
                            System.out.println("Result: This plugin is signed and trusted.");
                        } else {
                            System.out.println("Result: " + report.getResult());
                        }


                        System.out.println();
                        System.out.println("Display full results [y/n]?");
                        String res = readLine();
                        // Only "y", in any case, prints each finding with severity, owner, class
                        // and method.
                        if(res.equalsIgnoreCase("y")) {
                            System.out.println();
                            for (ZPEPluginVetter.VetFinding finding : report.getFindings()) {
                                System.out.println("[" + finding.getSeverity() + "] " + finding.getOwner() + " in " + finding.getClassName() + "::" + finding.getMethodName() + " - " + finding.getMessage());
                            }
                            System.out.println();
                        }
                        System.out.println();
                        System.exit(0);
                    }

                    boolean info = argv.containsKey("--info"); 
                    boolean json = argv.containsKey("--json"); 
                    ZPEMap outerMap = new ZPEMap();
                    if (!info) {
                        System.out.println();
                        System.out.println("All plugins are listed below:");
                        System.out.println();
                    }
                    // traverseDirectory fills IMPORTED_PLUGINS from the plugin directory, which is
                    // needed before the loop can list anything.
                    ZPEPluginManager.traverseDirectory(ZPEInstance.PLUGIN_DIRECTORY);
                    List<String> trustedPlugins = Arrays.asList(ZPEPluginManager.getTrustedPlugins());
                    for (String plugin : ZPEPluginManager.IMPORTED_PLUGINS.keySet()) {
                        // Without --info, only names are printed, marked when getTrustedPlugins
                        // lists them. --info with --json builds one map per plugin for output
                        // after the loop, and --info alone prints the details directly.
                        if (!info) {
                            if (trustedPlugins.contains(plugin)) {
                                System.out.println(plugin + ZPEHelperFunctions.setConsoleEffectToGreen(" (Trusted Plugin)"));
                            } else {
                                System.out.println(plugin);
                            }
                        } else {
                            if (json) {
                                ZPEMap pluginInfo = new ZPEMap();
                                ZPELibrary l = ZPEPluginManager.IMPORTED_PLUGINS.get(plugin);
                                boolean trusted = trustedPlugins.contains(plugin);

                                pluginInfo.put("trusted",trusted);
                                pluginInfo.put("name",l.getName());
                                pluginInfo.put("version",l.getVersionInfo());

                                pluginInfo.put("supports_linux",l.supportsLinux());
                                pluginInfo.put("supports_macos",l.supportsMacOs());
                                pluginInfo.put("supports_windows",l.supportsWindows());

                                ZPEList functions = new ZPEList();
                                // A plugin may return null for its functions or objects, and then
                                // an empty list is stored.
                                if (l.getFunctions() != null) {
                                    functions.addAll(l.getFunctions().keySet());
                                }

                                ZPEList objects = new ZPEList();
                                if (l.getObjects() != null) {
                                    objects.addAll(l.getObjects().keySet());
                                }

                                pluginInfo.put("functions",functions);
                                pluginInfo.put("objects",objects);

                                outerMap.put(plugin,pluginInfo);
                            } else{
                                ZPELibrary l = ZPEPluginManager.IMPORTED_PLUGINS.get(plugin);
                                boolean trusted = trustedPlugins.contains(plugin);
                                System.out.println();
                                System.out.println(plugin);
                                if (trusted) {
                                    System.out.println("Trusted Plugin");
                                } else {
                                    System.out.println("Standard Plugin");
                                }
                                System.out.println("Version: " + l.getVersionInfo());
                                System.out.println("Supports Linux: " + l.supportsLinux());
                                System.out.println("Supports MacOS: " + l.supportsMacOs());
                                System.out.println("Supports Windows: " + l.supportsWindows());

                                if (l.getFunctions() != null && !l.getFunctions().isEmpty()) {
                                    System.out.println("Functions:");
                                    for (String function : l.getFunctions().keySet()) {
                                        System.out.println("  " + function);
                                    }
                                }

                                if (l.getObjects() != null && !l.getObjects().isEmpty()) {
                                    System.out.println("Objects:");
                                    for (String object : l.getObjects().keySet()) {
                                        System.out.println("  " + object);
                                    }
                                }
                            }
                        }

                    }
                    // With no plugins the process exits 0 here, so the JSON output below is
                    // produced only when at least one plugin is imported.
                    if (ZPEPluginManager.IMPORTED_PLUGINS.isEmpty()) {
                        System.out.println("0 plugins have been imported.");
                        System.out.println();
                        System.exit(0);
                    }
                    System.out.println();
                    System.out.println(ZPEPluginManager.IMPORTED_PLUGINS.size() + " plugins have been imported.");
                    System.out.println();
                    if (info && json) {
                        ZenithJSONParser parser = new ZenithJSONParser();
                        String s = parser.jsonEncode(outerMap);
                        try{
                            // The JSON is beautified at indent 0. If beautify raises
                            // BreakPointHalt, the compact string is printed instead.
                            System.out.println(ZPEHelperFunctions.beautify(new ZPEString(s),0));
                        } catch (BreakPointHalt e){
                            System.out.println(s);
                        }
                    }
                    break;
                // Lists, sets or shows a configuration property, and always ends with exit 0. A
                // missing properties file exits 1.
                case "--properties":
                    Properties p = ZPEStartup.loadProperties();
                    if (p == null) {
                        System.err.println("Properties file does not exist. Please run ZPE configuration to create it.");
                        System.exit(1);
                    }																									
                    String key = "";
                    if (!argv.containsKey("-k")&&!argv.containsKey("-v")) {
                        System.out.println(ZPEInstance.CONFIGURATION_PATH);
                        System.out.println("All set properties:");
                        System.out.println();
                        for (Object prop : p.keySet()) {
                            System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen(prop.toString()) + " : " + p.get(prop));
                        }
                        System.out.println();
                    } else {
                        // -v without -k exits 1. -k without -v prompts for a value. An empty value
                        // prints the stored value instead of writing, so "-k X" followed by
                        // pressing Enter shows the current X.
                        if (argv.containsKey("-k")) {
                            key = argv.get("-k");
                        } else {
                            System.err.println("No -k argument given.");
                            System.exit(1);
                        }
                        String value;
                        if (argv.containsKey("-v")) {
                            value = argv.get("-v");
                        } else {
                            print("Please insert a value for the property "+key+".");
                            value = readLine();
                        }
                        if (!value.isEmpty()) {
                            p.setProperty(key, value);
                            // The whole properties set is written back to CONFIGURATION_PATH,
                            // replacing the file with no header comment.
                            try (OutputStream output = new FileOutputStream(ZPEInstance.CONFIGURATION_PATH)) {
                                p.store(output, null);
                                System.out.println("Value for " + key + " is set to " + value);							
                            } catch (Exception e) {											
                                System.err.println("Failed to write the properties file. Please ensure that " + ZPEInstance.CONFIGURATION_PATH + " is writeable by ZPE.");
                                System.exit(1);
                            }
                        }else {
                            System.out.println("The value for the property \"" + key + "\" is \"" + p.getProperty(key) +"\"");
                        }
                    }
                    System.exit(0);
                    break;
                case "--install":
                     /*******************Install**************/                    
                    Properties main_properties = ZPEStartup.loadProperties();
                    
                    // The library step runs only when the property is not set and stdLib.yex is
                    // absent from the library directory. The flag is set to "true" whatever the
                    // answers, so a later install skips this step.
                    if(main_properties.getProperty("HAS_INSTALLED_LIBRARY", "false").equals("false") && !(new File(ZPEInstance.LIBRARY_IMPORT_DIRECTORY + "stdLib.yex").exists())){
                        if (programArguments.length !=0 || IGNORE_STARTUP){
                            try{
                                main_properties.setProperty("HAS_INSTALLED_LIBRARY", "true");

                                // Only an exact lowercase "y" installs the standard library or the
                                // plugins. Any exception from either step is reported as a library
                                // compile failure.
                                if(readLine("Would you like to add the standard library to the install?").equals("y")){
                                    ZPEInstaller.installStandardLibrary();
                                }
                                if(readLine("Would you like to add the trusted plugins to the install?").equals("y")){
                                    ZULEPackageManager.installDefaultPlugins(true);
                                }
                            } catch (Exception e) {
                                main_properties.setProperty("HAS_INSTALLED_LIBRARY", "true");
                                System.err.println("Standard Library could not be compiled.");
                            }
                        }
                        try {
                            HelperFunctions.saveProperties(main_properties, ZPEInstance.CONFIGURATION_PATH, "This is a list of ZPE properties and can be modified to change ZPE settings.");
                        } catch (Exception ex) {
                            printError("Startup properties could not be saved correctly.");
                        }
                    }
                    
                    // installZPE runs in every case, whether or not the library step above ran.
                    ZPEInstaller.installZPE();
                    break;
                case "--tools":
                    if(ZAC_value == null){
                        System.out.println("The --tools ZAC has the following syntax:");
                        System.out.println("--tools plugin_validator");
                        System.exit(0);
                    }                    
                    
                    switch (ZAC_value.toString()) {
                        case "plugin_validator":
                            System.out.println("Welcome to the ZPE Plugin Validator");
                            System.out.println("This tool will validate a plugin for ZPE and determine if it is a trusted plugin or not.");
                            System.out.println("Please enter the path to the plugin you would like to validate.");
                            System.out.println("The path should be relative to the current directory.");
                            
                            // The path is made absolute from the working directory. A missing path
                            // prints an error, but validation still runs on it.
                            String path = new File(readLine()).getAbsolutePath();
                            
                            if(!new File(path).exists()){
                                System.err.println("The specified path does not exist.");
                            }    
                            
                            System.out.println("Validating plugin at " + path);
                            
                            // getLibrary reports 0 when loading failed, 1 when loaded without
                            // trust and 2 for a plugin it accepts as signed. Any other value is
                            // reported as an unknown error.
                            int result = ZPEPluginManager.getLibrary(new File(path));
                            if(result == 1){
                                System.out.println("The plugin is plugin loaded correctly but is not a trusted plugin.");
                            } else if(result == 2){
                                System.out.println("The plugin is trusted plugin.");
                            } else if(result == 0){
                                System.out.println("The plugin was not loaded correctly.");
                            } else {
                                System.out.println("An unknown error occurred.");
                            }
                            
                            System.exit(0);
                            
                            break;
                        default:
                            break;
                    }
                    
                    break;
                case "--zule":
                    /*************ZULE**************************/
                    if(ZAC_value == null){
                        System.out.println("The --zule ZAC has the following syntax:");
                        System.out.println("--zule list");
                        System.out.println("--zule install $file [-d $zpe_directory]");
                        System.out.println("--zule install --plugins");
                        System.exit(0);
                    }                    
                    // "install" reads the name from args[2] rather than from the map, so "--zule
                    // install foo" installs foo and "--plugins" installs the default plugins. With
                    // no third argument, the index error lands in the catch, which prints the
                    // value "install" and exits 1.
                    String n = ZAC_value.toString();
                    if (n.equals("install")) {
                        try {
                            n = args[2];

                            if (n.equals("--plugins")){
                                System.out.println("Searching the main repository...");
                                ZULEPackageManager.installDefaultPlugins(true);
                            } else {
                                System.out.println("Searching the main repository...");
                                ZULEPackageManager.install(n);
                            }
                            System.exit(0);
                        } catch(Exception e) {
                            System.err.println("Error within vector " + n);
                            System.exit(1);
                        }
                    }
                    // Listing errors are reported but do not exit, so a blank line is still
                    // printed afterwards.
                    if (n.equals("list")) {
                        try {
                            ZULEPackageManager.list();
                        } catch (ZPERuntimeException |  MalformedJSONException e) {
                            System.err.println("ZULE Packages could not be listed.");
                        }
                        System.out.println();
                    }
                    break;
                case "--configure":
                    /**************ZPE CONFIGURATION***************/
                    ZPEStartup.writeDefaultProperties();
                    break;
                case "--update":
                    /*****************Update ZPE******************/
                    boolean force = argv.containsKey("--force");
                    boolean nightly = argv.containsKey("--nightly");

                    // The check runs with the nightly flag before any decision. Without --force
                    // and with no update, it prints the current and latest versions and exits 0.
                    ZPEUpdater.getInstance().checkForUpdate(nightly);
                    
                    if(!force && !ZPEUpdater.getInstance().isUpdateAvailable()){
                        System.out.println("No updates are available at this time.");
                        System.out.println("The latest release version is " + ZPEUpdater.getInstance().getUpdateVersionNumber()+" ("+ZPEUpdater.getInstance().getUpdateVersionName()+")" + " and you are running " + getVersionNumber()+" ("+getVersionName()+").");
                        System.exit(0);
                    } else if(force){
                        String name = ZPEUpdater.getInstance().getUpdateVersionName();
                        String number = ZPEUpdater.getInstance().getUpdateVersionNumber();
                        
                        // A non-empty version name is shown as " (\"name\")" after the number, and
                        // an empty name adds nothing.
                        if(!name.isEmpty()){
                            name = " (\""+name+"\")";
                        }
                        System.out.println("Version "+number+name+" is available to download.");
                        System.out.println("Would you like to download this version of ZPE? Type y to update or anything else to quit.");
                    } else if(ZPEUpdater.getInstance().isUpdateAvailable()) {
                        String name = ZPEUpdater.getInstance().getUpdateVersionName();
                        String number = ZPEUpdater.getInstance().getUpdateVersionNumber();
                        if(!name.isEmpty()){
                            name = " (\""+name+"\")";
                        }
                        System.out.println("There is an update available for ZPE. Version " + number + name + " is now available to download.");
                        System.out.println("You are currently running version "+VERSION_NUMBER_MAJOR+"."+VERSION_NUMBER_MINOR+"." + ZPE.getBuildVersion() + " (" + VERSION_NAME + ").");
                        System.out.println("Would you like to update? Type y to update or anything else to quit.");
                    }

                    String answer = readLine();
                    // Only exact "y" runs the update. On success the introduction is reprinted and
                    // the process exits 0, and any failure prints the message and exits 1.
                    if(answer.equals("y")){
                        try {
                            ZPEUpdater.getInstance().runUpdate(nightly);
                            System.out.println("ZPE has been updated successfully.");
                            printIntroduction(new String[0]);
                            System.exit(0);
                        } catch (Exception ex) {
                            System.err.println("An error occurrences while trying to update. Please check https://www.zpe-project.example/system-status/to see if the ZPE Updater service is running and then try again later.");
                            System.out.println(ex.getMessage());
                            System.exit(1);
                        }
                    }
                    break;
                case "--log":
                    // Prints the log file from the install path when it exists, and prints nothing
                    // otherwise.
                    String fileName = ZPEInstance.getInstallPath()+"/log.txt";
                    if(new File(fileName).exists()) {
                        String log = FileHelperFunctions.readFileAsString(fileName, "utf-8");
                        System.out.println(log);
                    }
                    
                    break;
                case "--zpec":
                    System.out.println("ZPE Performance Enhanced Cache tools");
                    System.out.println();
                    if(ZAC_value == null){
                        System.out.println("The --zpec ZAC has the following syntax:");
                        System.out.println("--zpec list");
                        System.out.println("--zpec purge");
                        System.out.println();
                        System.exit(0);
                    }
                    // "list" prints each cache name, or a notice when the count stays 0. "purge"
                    // removes them. Both exit 0, and any other value just leaves the switch.
                    if(ZAC_value.toString().equals("list")){
                        System.out.println("ZPEC Caches:");
                        System.out.println();
                        int count = 0;
                        for(String cache : ZPEPerformanceEnhancedCache.listCaches()){
                            System.out.println(cache);
                            count++;
                        }
                        if(count == 0){
                            System.out.println("No ZPEC caches are currently installed.");
                        }
                        System.out.println();
                        System.exit(0);
                    } else if(ZAC_value.toString().equals("purge")) {
                        ZPEPerformanceEnhancedCache.purge();
                        System.out.println("ZPEC caches have been purged.");
                        System.out.println();
                        System.exit(0);
                    }
                    break;
                default:
                    // A first argument without a dash is treated as a program path. Compiled
                    // executables run through runApplication, and a file that is not compiled is
                    // run as source.
                    if (!ZAC.startsWith("-")) {
                        
                        File f = new File(ZAC);
                        ZPEInstance.SCRIPT_PATH = f;
                        ZPEInstance.SCRIPT_DIRECTORY = f.getParent();

                        if (f.exists() && !f.isDirectory()) {
                            // Positional script arguments start after the path, shifted by two for
                            // each of -k and -level, assuming they come right after the path:
                            // ["app.yex","-k","pw","a","b"] gives params_start 3 and parameters
                            // ["a","b"].
                            int params_start = 1;
                            passcode = null;
                            if(argv.containsKey("-k")){
                                params_start+=2;
                                passcode = argv.get("-k");
                            }
                            if(argv.containsKey("-level")){
                                params_start+=2;
                            }
                            
                            // --info prints the compiled metadata, or a notice when
                            // readCompiledApplication returns null, and exits 0 without running
                            // the program.
                            if(argv.containsKey("--info")) {
                                YASSCompiler.YASSCompiledExecutable exe = z.readCompiledApplication(ZAC);
                                
                                if(exe != null) {
                                    print();
                                    print("File path            : " + f.getAbsolutePath());
                                    print("File name            : "+exe.name);
                                    print("Author               : "+exe.getAuthor());
                                    print("Compiler version     : "+exe.getCompilerVersion());
                                    print("Compiled timestamp   : "+new Date(exe.getCompiledTime()));
                                    print();
                                } else {
                                    print("Version could not be ascertained from the file.");
                                }

                                System.exit(0);
                            }
                                  
                            ZPEString[] params = new ZPEString[args.length-params_start];

                            for(int i = params_start; i<args.length;i++){
                                params[i-params_start] = new ZPEString(args[i]);	
                            }

                            try {
                                // A non-empty result is printed as is and the process exits 0.
                                // Failures map to exit codes: 1 for I/O or password problems, 7
                                // for no entry point, 8 for compile errors, 9 for runtime errors
                                // and 0 for a breakpoint.
                                Object out = z.runApplication(ZAC, params, passcode);
                                if (out != null && !out.toString().isEmpty()) {
                                    System.out.println(out);
                                }
                                System.exit(0);
                            } catch (IOException e) {
                                // Somehow the file doesn't exist
                                print("File does not exist!");
                                System.exit(1);
                            } catch (PasswordException e) {
                                // now we can ask for a password
                                if (passcode == null) {
                                    print("Please insert the password for the compiled ZPE/YASS file " + ZAC + ".");
                                    // System.console() is null when input or output is redirected,
                                    // so the password is then read as a plain line.
                                    passcode = System.console() != null ? String.valueOf(System.console().readPassword()) : readLine();

                                    try {
                                        // The retry uses the typed password. Any failure prints
                                        // its message and then reaches exit 1, while ExitHalt
                                        // exits with its own status.
                                        Object out = z.runApplication(ZAC, params, passcode);
                                        if (out != null && !out.toString().isEmpty()) {
                                            System.out.println(out);
                                        }
                                        System.exit(0);
                                    } catch (NonExecutableFileException | IOException | NoEntryPointException |
                                             PasswordException e1) {
                                        System.err.println(e1.getMessage());
                                    } catch (ExitHalt e1) {
                                        System.exit(HelperFunctions.stringToInteger(e1.getMessage()));
                                    } catch (Exception e1) {
                                        System.err.print("Could not open file. Check that password is correct and provided with the -k argument.");
                                    }
                                    System.exit(1);
                                } else {
                                    System.err.println(e.getMessage());
                                    System.exit(1);
                                }
                            } catch (NoEntryPointException e) {
                                System.err.println(e.getMessage());
                                System.exit(7);
                            } catch (BreakPointHalt ex) {
                                System.err.println(ex.getMessage());
                                System.exit(0);
                            } catch (NonExecutableFileException e) {
                                // our file is not compiled
                                // so let's see if we can just run this as normal
                                try {
                                    // The file is not a compiled executable, so it is run from
                                    // source through the cache, and on success break leaves the
                                    // switch and main returns.
                                    Object out = z.runOrCacheFile(ZAC, params);
                                    if(out != null && !out.toString().isEmpty()){
                                        System.out.println("Returned: " + out);
                                    }
                                    break;
                                } catch (CompileException ex) {
                                    System.err.println(ex.getMessage());
                                    System.exit(8);
                                } catch (ZPERuntimeException ex) {
                                    System.err.println(ex.getMessage());
                                    System.exit(9);
                                } catch (BreakPointHalt  ex){
                                    System.err.println(ex.getMessage());
                                    System.exit(0);
                                } catch (ExitHalt ex) {
                                    System.exit(HelperFunctions.stringToInteger(ex.getMessage()));
                                }
                            } catch (ZPERuntimeException e) {
                                System.err.println(e.getMessage());
                                System.exit(9);
                            } catch (ExitHalt e) {
                                System.exit(HelperFunctions.stringToInteger(e.getMessage()));
                            }
                        } else {
                            System.err.println("File could not be found");
                            System.exit(-1);
                        }
                    }
                break;
            }
        }
    }
    
    /**
     * Gets the public version number
     * @return the version number
     */
    public static String getVersionNumber() {
        return VERSION_NUMBER_MAJOR+"."+VERSION_NUMBER_MINOR+"." + ZPE.getBuildVersion();
    }
    
    /**
     * Returns the CLI version constant unchanged.
     */
    public static String getCLIVersionNumber() {
        return CLI_VERSION_NUMBER;
    }    
    /**
     * Gets the date
     *
     * @return the date of the runtime
     */
    public static String getVersionDate() {
        // Returns the fixed version date text, used in the introduction and --version output.
        return VERSION_DATE;
    }
    
    /**
     * Gets the name of the runtime application
     * @return the name of the version of the runtime
     */
    public static String getVersionName(){
        // Returns the fixed release name shown by --version and --update.
        return VERSION_NAME;
    }

    /**
     * Prints a blank line
     */
    public static void print() {
        // Passes a line separator to print(String), which appends another, so this prints two line
        // breaks.
        print(System.lineSeparator());
    }
    
    /**
     * Prints a string followed with a new line
     *
     * @param s The string
     */
    public static void print(String s) {
        // Concatenates the platform line separator and prints once, so the text and its line end
        // reach stdout together.
        System.out.print(s + System.lineSeparator());
    }

    /**
     * Prints a string with or without a new line
     *
     * @param s The string
     * @param same_line True to print the string with no trailing new line
     */
    public static void print(String s, boolean same_line) {
        // same_line true prints the text alone. False delegates to print(String), which appends
        // the line separator.
        if (same_line) {
            System.out.print(s);
        } else {
            print(s);
        }
    }

    /**
     * Read a line from the command prompt, without caption
     *
     * @return The line read
     */
    public static String readLine() {
        return readLine("");
    }

    /**
     * Read a line from the command prompt
     *
     * @param out the request to ask the user
     * @return the line read
     */
    public static String readLine(String out) {
        // A non-empty prompt is printed on its own line before reading, while the empty prompt
        // used by readLine() prints nothing.
        if (!out.isEmpty()) {
            print(out, false);
        }
        
        // One UTF-8 reader on System.in serves every call, so what it reads ahead is kept for the
        // next prompt. A null line is returned unchanged at end of input.
        String line;
        try {
            line = STANDARD_INPUT.readLine();
        } catch (IOException e) {
            // A read error prints its message to stderr and returns an empty string, so callers
            // get "" rather than null for I/O failures.
            System.err.println(e.getMessage());
            line = "";
        }

        return line;
    }

    /**
     * Prints a message or a program warning in the console
     *
     * @param s the message to print
     */
    public static void printWarning(String s) {
        // The single-argument form passes null, so any thrown exception carries the warning text
        // itself.
        printWarning(s, null);
    }

    /**
     * Prints a warning or exception
     *
     * @param s The warning to print
     * @param eMessage The exception to print
     * @throws ZPERuntimeException If an exception is raised
     */
    public static void printWarning(String s, String eMessage) throws ZPERuntimeException {
        // Level 1 only prints to stderr. Level 2 or higher prints and then throws, using eMessage
        // when given: at level 2, printWarning("x","y") prints "ZPE WARNING : x" and throws "ZPE
        // EXCEPTION : y".
        if (ZPEInstance.getErrorLevelProperty() >= ERROR_WARNING_LEVEL) {
            System.err.println("ZPE WARNING : " + s);
        }
        if (ZPEInstance.getErrorLevelProperty() >= ERROR_EXCEPTION_LEVEL) {
            if (eMessage == null) {
                throw new ZPERuntimeException("ZPE EXCEPTION : " + s);
            } else {
                throw new ZPERuntimeException("ZPE EXCEPTION : " + eMessage);
            }
        }
    }

    /**
     * Prints an error in the command prompt or throws an ZPERuntimeException if
     * errors are not suppressed
     *
     * @param err The error to print
     * @throws ZPERuntimeException Thrown if errors are not suppressed
     */
    public static void printError(String err) throws ZPERuntimeException {
        // Delegates with no LineReader, so a suppressed error goes to stderr.
        printError(err, null);
    }

    public static void printError(String err, LineReader r) throws ZPERuntimeException {
        // With suppression on, the error is printed: above the prompt in red through the
        // LineReader when one is given, otherwise to stderr. With suppression off it is thrown, so
        // callers such as the -r handler let it propagate.
        if (ZPEInstance.getSuppressErrorsProperty()) {
            if(r!=null){
                r.printAbove(ZPEHelperFunctions.setConsoleEffectToRed(err));
            } else {
                System.err.println(err);
            }
        } else {
            throw new ZPERuntimeException(err);
        }
    }

    /**
     * Prints a compiler warning
     *
     * @param s The message to print
     * @throws CompileException If the warning is in fact an exception
     */
    public static void printCompileWarning(String s) throws CompileException {
        // Unlike printWarning, the compile warning goes to stdout through print. At level 2 or
        // higher it also throws a CompileException with no source reference.
        if (ZPEInstance.getErrorLevelProperty() >= ERROR_WARNING_LEVEL) {
            print("ZPE WARNING : " + s);
        }
        if (ZPEInstance.getErrorLevelProperty() >= ERROR_EXCEPTION_LEVEL) {
            throw new CompileException(null, "ZPE EXCEPTION : " + s);
        }
    }

    /**
     * Prints a compiler error
     *
     * @param err The message to print, unless an exception is to be thrown
     * @throws CompileException If an exception is thrown
     */
    public static void printCompileError(String err) throws CompileException {
        // Prints to stderr when errors are suppressed. Otherwise throws a CompileException
        // carrying the message and a null first argument.
        if (ZPEInstance.getSuppressErrorsProperty()) {
            System.err.println(err);
        } else {
            throw new CompileException(null, err);
        }
    }

    /**
     * Prints an AST object in an easy-to-read format
     *
     * @param a The AST object to print
     * @return A new-line separated string for the tree
     */
    public static String ASTtoString(IAST a) {
        // Starts the recursive formatter at depth 0.
        return ASTtoString(a, 0);
    }

    /**
     * Creates a string representation of an AST object
     *
     * @param a The AST object to format
     * @param depth The current depth of the tree
     * @return A string representation of the AST tree
     */
    private static String ASTtoString(IAST a, int depth) {
        // Pre-order walk. A node prints a line only when its id is non-empty, its left, middle and
        // IAST value children go one level deeper, and its next sibling stays at the same depth. A
        // node with id "x" at depth 1 gives "  SYMBOL : {ID:x}", where SYMBOL is its type name.
        YASSByteCodes b = new YASSByteCodes();
        String s = b.symbolToString(a.type);
        String out = "";
        // Nodes with an empty id print no line of their own, but their children and siblings are
        // still walked.
        if (!a.id.isEmpty()) {
            out += tabulate(depth) + s + " : {ID:" + a.id + "}\n";
        }
        if (a.left != null) {
            out += ASTtoString(a.left, depth+1);
        }
        if (a.middle != null) {
            out += ASTtoString(a.middle, depth+1);
        }
        if (a.value instanceof IAST) {
            out += ASTtoString((IAST) a.value, depth+1);
        }
        if (a.next != null) {
            out += ASTtoString(a.next, depth);
        }
        return out;
    }

    /**
     * Tabulates the string out for the AST string builder
     * @param depth The depth of the indent
     */
    static String tabulate(int depth) {
        // Two spaces per depth level, so depth 3 gives six spaces and depth 0 gives the empty
        // string.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        return out.toString();
    }

    /**
     * Gets the build version
     * @return Returns an integer representing the build version of this
     */
    public static int getBuildVersion() {
        // Converts the build text from ZPEBuildInformation with stringToInteger, and
        // getVersionNumber and the banners use the result.
        return HelperFunctions.stringToInteger(ZPEBuildInformation.build);
    }

    /**
     * Gets the build date
     * @return Returns the build date
     */
    public static String getBuildDate(){
        return ZPEBuildInformation.date;
    }
    
    /**
     * Gets the time of the build
     * @return Returns the time the build was created
     */
    public static String getBuildTime(){
        // Returns the build time text shown after the build date in --version.
        return ZPEBuildInformation.time;
    }

    /**
     * Logs a message
     * @param s The message to log
     */
    public static void log(String s){
        
        // Appends a line to log.txt in the install path. The file is rotated when it is large, and
        // the log directory is thinned first.
        String fileName = ZPEInstance.getInstallPath()+"/log.txt";

        // Check if log is over 2mb
        if(new File(fileName).length() > 2 * 1000000){
            // Move log file
            try {
                // this can fail a lot
                boolean res = new File(fileName).renameTo(new File(ZPEInstance.getLogPath()+"/log-"+System.nanoTime()+".txt"));
                // so just delete it
                if(!res){
                    new File(fileName).delete();
                }
            } catch (Exception e){
                
            }
        }

        // Check if we have more than three log files. If so remove the oldest one
        File logDirectory = new File(ZPEInstance.getLogPath());
        // When the log directory holds more than three files, the least recently modified one is
        // deleted. Only one file is removed per call, so the count drops to three only over
        // several calls.
        File[] files = logDirectory.listFiles();
        if(files != null && files.length > 3){
            try{
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                files[0].delete();
            } catch (Exception e){

            }
        }

        try {
            // Opens in append mode, so earlier entries stay. Any write exception is ignored, so
            // logging never interrupts the caller.
            FileWriter fw = new FileWriter(fileName, true);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(s);
            bw.newLine();
            bw.close();
        } catch (Exception ignored) {

        }
    }
    
    /**
     * Starts up the GUI console
     * @param code The code to initialise with
     * @param debugging True if debugging next script
     * @param top True if always on top
     */
    public static void startConsole(String code, boolean debugging, boolean top) {
        // Opens the GUI console, keeps it above other windows when top is set, and runs the code
        // with no script arguments. Any failure prints a message and exits 1.
        try {
            ZPEConsole c = new ZPEConsole(5);
            
            if (top) {
                c.setAlwaysOnTop(true);
            }
            c.runCode(code, false, new ZPEString[0], true);

        } catch (Exception e) {
            System.err.println("Could not run console. Please try again later.");
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }
    
}
