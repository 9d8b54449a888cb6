/*
 * Interprets a parsed IAST tree directly. Statements are linked through next, and their parts sit
 * in left, middle and value. run binds $args and resets the frame stack to a single global frame
 * whose map is globals. It defines the top-level functions and imports, runs the top-level
 * statements, and then calls main when one is declared. Control flow uses unchecked exceptions.
 * Return unwinds to the nearest call or to run. Halt carries an ExitHalt or BreakPointHalt out to
 * run, which rethrows it as checked. execute turns other failures into a LineFault naming the
 * line. A name is looked up only in the top frame and the bottom frame, so a called function does
 * not see its caller's variables.
 */
package solnotra.zpe.core;

import solnotra.FileHelperFunctions;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.NoEntryPointException;
import solnotra.zpe.core.exceptions.NonExecutableFileException;
import solnotra.zpe.core.exceptions.PasswordException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPELibrary;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The YASS runtime: it runs the tree of a program. Top-level statements run in the global
 * function; when the program defines main, main is then called with $args. Each function call has
 * its own variables; a name is looked up in the running function, then in the global function.
 * What scripts print goes to the runtime's out stream.
 */
public class ZPERuntimeEnvironment {

    /**
     * Carries an ExitHalt or a BreakPointHalt through the calls of the running program, whose
     * methods cannot throw checked exceptions. The runtime throws the carried exception at the end.
     */
    public static class Halt extends RuntimeException {
        public Halt(Exception halt) {
            // Suppression and stack trace writing are both off, so throwing this costs little; the
            // message is copied from the carried halt.
            super(halt.getMessage(), halt, false, false);
        }
    }

    /**
     * Thrown by a RETURN statement to carry the value up to call or run; like Halt, it records no
     * stack trace because it is ordinary control flow.
     */
    private static class Return extends RuntimeException {
        final ZPEType value;

        Return(ZPEType value) {
            super(null, null, false, false);
            this.value = value;
        }
    }

    /* A fault that already names its line. */
    private static class LineFault extends ZPERuntimeException {
        LineFault(int line, String message) {
            super("Error on line " + line + ": " + message);
        }
    }

    /**
     * The global frame's map is the globals field itself, so anything setVariable puts there is
     * visible to scripts during a run.
     */
    private record Frame(ZPEFunction function, Map<String, ZPEType> variables) {
    }

    private static final Undefined UNDEFINED = Undefined.getInstance();

    /**
     * Functions of the program and of imported libraries all live in its functionMap; a later
     * definition of the same name replaces an earlier one.
     */
    public ZPEFunction globalFunction = new ZPEFunction("global", ZPEFunction.PUBLIC_SCOPE);
    private final int permissionLevel;
    private PrintStream out = System.out;
    private Runnable traverseAction;
    /**
     * Kept across run calls until reset. run only overwrites $args, so host values set through
     * setVariable beforehand survive.
     */
    private final Map<String, ZPEType> globals = new LinkedHashMap<>();
    /**
     * The head of the deque is the running function's frame (push, peek, pop), and the tail is
     * always the global frame (peekLast).
     */
    private final Deque<Frame> frames = new ArrayDeque<>();
    /**
     * Records each imported library id, so a library is opened at most once between resets.
     */
    private final Set<String> importedLibraries = new HashSet<>();
    private int currentLine;
    /**
     * The snapshot taken by breakpoint; run clears it, so getVariables returns to live frames on
     * the next run.
     */
    private Map<String, ZPEHelperFunctions.VariableInformation> breakpointVariables;

    public ZPERuntimeEnvironment(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public PrintStream getOut() {
        return out;
    }

    public void setOut(PrintStream out) {
        this.out = out;
    }

    /**
     * @param action called before each statement runs
     */
    public void setTraverseAction(Runnable action) {
        this.traverseAction = action;
    }

    /**
     * @return the line of the statement that runs now, or ran last
     */
    public int getCurrentLine() {
        return currentLine;
    }

    /**
     * Sets a variable of the global function. A host may hand in a name without "$", which
     * scripts then use as a bare name.
     */
    public void setVariable(String name, ZPEType value) {
        globals.put(name, value);
    }

    /**
     * Forgets the variables and functions of earlier runs.
     */
    public void reset() {
        // Frames and the breakpoint snapshot are not cleared here, because run resets them itself.
        globals.clear();
        globalFunction.functionMap.clear();
        importedLibraries.clear();
    }

    /**
     * @return the byte codes of the tokens of the code; a syntax error is reported and gives none
     */
    public byte[] parseToBytes(String code) {
        try {
            List<YASSLexer.Token> tokens = YASSLexer.lex(code, false);
            byte[] bytes = new byte[tokens.size()];
            for (int i = 0; i < bytes.length; i++) {
                // Only each token's type byte is kept; its text is dropped.
                bytes[i] = tokens.get(i).type;
            }
            return bytes;
        } catch (CompileException e) {
            ZPE.printError(e.getMessage());
            return new byte[0];
        }
    }

    /**
     * Reads a compiled file and adds its functions to the global function, running its imports.
     */
    public void openCompiledFile(String path, String password) throws Exception {
        // The tree's left is its first top-level statement, so the file's functions are defined
        // and its imports opened, but none of its statements run.
        define(YASSCompiler.read(path).getTree(password).left);
    }

    /**
     * Runs code in debug mode. While it runs, clients may connect to 127.0.0.1:port; at a
     * breakpoint each is sent the variables, one "name [function] -> value" a line, and, with
     * useEvents, "line N" before each statement runs. The port is closed when the run ends.
     */
    public ZPEType debug(String code, ZPEString[] args, boolean useEvents, int port) throws CompileException, ExitHalt, BreakPointHalt, IOException {
        // A copy-on-write list, because the listener thread adds clients while the running thread
        // iterates over them in debugSend.
        List<PrintWriter> clients = new CopyOnWriteArrayList<>();
        // The host's action is saved so that finally can put it back, since useEvents replaces it
        // for this run.
        Runnable action = traverseAction;
        // Bound to the loopback address only, with a backlog of 50 pending connections. Closing
        // the server at the end of the try makes accept throw, which ends the listener loop.
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            Thread listener = new Thread(() -> {
                try {
                    while (true) {
                        // Autoflush is on, so each println reaches the client immediately.
                        clients.add(new PrintWriter(new OutputStreamWriter(server.accept().getOutputStream(), StandardCharsets.UTF_8), true));
                    }
                } catch (IOException closed) {
                    // the run is over
                }
            }, "ZPE debug listener");
            // As a daemon, the listener cannot keep the JVM alive on its own.
            listener.setDaemon(true);
            listener.start();
            if (useEvents) {
                // The host's action is replaced for this run rather than chained, so it does not
                // run while events are sent.
                traverseAction = () -> debugSend(clients, "line " + currentLine);
            }
            return interpret(code, args);
        } catch (BreakPointHalt e) {
            // By the time this catch runs, try-with-resources has already closed the server
            // socket. Clients accepted earlier stay open until finally, so they still receive the
            // report. Each line reads, for example, "x [main] -> 3".
            StringBuilder report = new StringBuilder("YASS Program Breakpoint:");
            ZPEHelperFunctions.listAllVariables(this).forEach((name, v) ->
                    report.append(System.lineSeparator()).append(name).append(" [").append(v.func.name).append("] -> ").append(v.value));
            debugSend(clients, report.toString());
            // Rethrown only after the clients have been told, so the caller still sees the
            // breakpoint.
            throw e;
        } finally {
            traverseAction = action;
            clients.forEach(PrintWriter::close);
        }
    }

    /**
     * Runs a source file, taking its tree from the ZPEC cache when USE_ZPEC is on.
     */
    public ZPEType runOrCacheFile(String path, ZPEString[] args) throws CompileException, BreakPointHalt, ExitHalt, IOException {
        String code = FileHelperFunctions.readFileAsString(path, "utf-8");
        // The cache path and the parser path both give a tree that run handles in the same way.
        IAST tree = ZPEInstance.USE_ZPEC ? ZPEPerformanceEnhancedCache.getTree(code) : YASSParser.parse(code);
        return run(tree, args);
    }

    public ZPEType interpret(String code, ZPEString[] args) throws CompileException, ExitHalt, BreakPointHalt {
        return run(YASSParser.parse(code), args);
    }

    /**
     * @return what the compiled file says of itself, or null when it is not a compiled file
     */
    public YASSCompiler.YASSCompiledExecutable readCompiledApplication(String path) {
        try {
            // Only IOException and NonExecutableFileException become null; any other failure
            // propagates.
            return YASSCompiler.read(path);
        } catch (IOException | NonExecutableFileException e) {
            return null;
        }
    }

    /**
     * Runs a compiled application: its main is called with the arguments.
     *
     * @return what main returned
     * @throws NonExecutableFileException when the file is not a compiled file
     * @throws PasswordException when its password is missing or wrong
     * @throws NoEntryPointException when it is a library or has no main
     */
    public Object runApplication(String path, ZPEString[] args, String passcode) throws IOException, PasswordException, NoEntryPointException, BreakPointHalt, NonExecutableFileException, ExitHalt {
        YASSCompiler.YASSCompiledExecutable exe = YASSCompiler.read(path);
        IAST tree = exe.getTree(passcode);
        boolean hasMain = false;
        // Only a FUNCTION statement named main counts, so a PRIVATE main gives no entry point.
        for (IAST s = tree.left; s != null; s = s.next) {
            hasMain |= s.type == FUNCTION && s.id.equals("main");
        }
        if (!exe.isExecutable() || !hasMain) {
            // For example, an executable file with no main gives "it has no main function.", while
            // a file with main that is not executable gives "it is a library."
            throw new NoEntryPointException(path + " has no entry point: " + (hasMain ? "it is a library." : "it has no main function."));
        }
        // run defines the functions again and calls main itself, with the arguments in $args.
        return run(tree, args);
    }

    /**
     * Runs a program: its functions are defined, its top-level statements run, then main when the
     * program defines it.
     *
     * @return what main returned, or what a top-level return gave, or null
     */
    public ZPEType run(IAST tree, ZPEType[] args) throws ExitHalt, BreakPointHalt {
        ZPEList argList = new ZPEList();
        // A null argument array yields an empty $args list.
        for (ZPEType a : args == null ? new ZPEType[0] : args) {
            argList.add(a);
        }
        globals.put("$args", argList);
        // Clearing the stack drops any frames left over from a run that ended by exception.
        frames.clear();
        frames.push(new Frame(globalFunction, globals));
        breakpointVariables = null;
        try {
            // Defining first lets a top-level statement call a function that is declared further
            // down.
            define(tree.left);
            ZPEType result = null;
            try {
                // A FUNCTION statement reached here is defined again through execute with the same
                // result; an IMPORT is skipped because importedLibraries already holds it.
                block(tree.left);
            } catch (Return r) {
                result = r.value;
            }
            for (IAST s = tree.left; s != null; s = s.next) {
                if (s.type == FUNCTION && s.id.equals("main")) {
                    // main comes from functionMap, so the last definition of main is the one that
                    // runs; it gets the $args list as its only argument.
                    result = call(globalFunction.functionMap.get("main"), new ZPEType[]{argList});
                }
            }
            return result;
        } catch (Halt h) {
            // Any other cause is treated as a BreakPointHalt.
            if (h.getCause() instanceof ExitHalt) {
                throw (ExitHalt) h.getCause();
            }
            throw (BreakPointHalt) h.getCause();
        }
    }

    /**
     * Defines the functions of a statement list and runs its imports, without running anything
     * else.
     */
    public void define(IAST statements) {
        for (IAST s = statements; s != null; s = s.next) {
            defineOne(s);
        }
    }

    private void defineOne(IAST s) {
        if (s.type == FUNCTION || s.type == PRIVATE) {
            ZPEFunction f = ZPEFunction.fromNode(s);
            // PRIVATE functions go into the same map as public ones, under their name.
            globalFunction.functionMap.put(f.name, f);
        } else if (s.type == IMPORT && importedLibraries.add(s.id)) {
            try {
                // openCompiledFile calls define on the library, so the library's own imports run
                // too. The id is recorded before opening, so an import cycle stops.
                openCompiledFile(ZPEInstance.LIBRARY_IMPORT_DIRECTORY + s.id + ".yex", null);
            } catch (Exception e) {
                // Any failure, including one from a nested import, is reported against the line of
                // this import.
                throw new LineFault(s.line, "The library " + s.id + " could not be imported: " + e.getMessage());
            }
        }
    }

    /**
     * Halts the program at a breakpoint, keeping the variables it can see for the report.
     */
    public Halt breakpoint() {
        // The snapshot is taken now, while the frames still hold the halted code's variables. The
        // Halt is returned rather than thrown, so it only unwinds once a caller throws it.
        breakpointVariables = getVariables();
        return new Halt(new BreakPointHalt("The program halted at the breakpoint on line " + currentLine + "."));
    }

    /**
     * @return the variables of the global function and of the running function, or those seen at
     * the last breakpoint
     */
    public Map<String, ZPEHelperFunctions.VariableInformation> getVariables() {
        if (breakpointVariables != null) {
            return breakpointVariables;
        }
        Map<String, ZPEHelperFunctions.VariableInformation> vars = new LinkedHashMap<>();
        // Global first, then running, so a name in both ends with the running function's value. At
        // top level both entries are the same frame, which is simply read twice.
        for (Frame f : frames.isEmpty() ? List.<Frame>of() : List.of(frames.peekLast(), frames.peek())) {
            f.variables.forEach((k, v) -> vars.put(k, new ZPEHelperFunctions.VariableInformation(f.function, v)));
        }
        return vars;
    }

    private void block(IAST statement) {
        for (IAST s = statement; s != null; s = s.next) {
            execute(s);
        }
    }

    private void execute(IAST s) {
        // The line is set before traverseAction runs, so a debug "line N" event names the
        // statement about to run.
        currentLine = s.line;
        if (traverseAction != null) {
            traverseAction.run();
        }
        try {
            switch (s.type) {
                case FUNCTION, PRIVATE, IMPORT -> defineOne(s);
                case IF -> {
                    IAST branch = s;
                    // An if chain links its else-if and else nodes through middle. The loop skips
                    // each IF node whose condition is false and stops at the first true one, at a
                    // non-IF else node, or at null. For example, with if a … else if b … else …,
                    // when a and b are both false it stops at the else node and runs that node's
                    // left block.
                    while (branch != null && branch.type == IF && !truthy(eval((IAST) branch.value))) {
                        branch = branch.middle;
                    }
                    if (branch != null) {
                        block(branch.left);
                    }
                }
                case WHILE -> {
                    // The condition is evaluated again before each pass.
                    while (truthy(eval((IAST) s.value))) {
                        block(s.left);
                    }
                }
                case FOR -> {
                    IAST header = s.middle;
                    // The header holds the init statement in left, the condition in middle and the
                    // step statement in value. Init and step go through execute, so they update
                    // currentLine and fire traverseAction.
                    for (execute(header.left); truthy(eval(header.middle)); execute((IAST) header.value)) {
                        block(s.left);
                    }
                }
                case EACH -> {
                    ZPEType items = eval((IAST) s.value);
                    // The items are copied before the loop starts, so a body that changes the list
                    // or map does not change the iteration. A map yields its values, not its keys.
                    List<ZPEType> values = new ArrayList<>();
                    if (items instanceof ZPEList) {
                        ((ZPEList) items).forEach(values::add);
                    } else if (items instanceof ZPEMap) {
                        ((ZPEMap) items).entrySet().forEach(e -> values.add(e.getValue()));
                    } else {
                        throw new ZPERuntimeException("A " + typeName(items) + " cannot be looped over.");
                    }
                    for (ZPEType v : values) {
                        // The loop variable is bound through assign, so it follows the same local
                        // or global rule as an assignment.
                        assign(s.middle, v);
                        block(s.left);
                    }
                }
                // A bare return yields UNDEFINED.
                case RETURN -> throw new Return(s.left == null ? UNDEFINED : eval(s.left));
                case ASSIGN -> assign(s.left, eval(s.middle));
                // Using add means += also concatenates strings, for example "a" += 1 gives "a1".
                case PLUS_ASSIGN -> assign(s.left, add(eval(s.left), eval(s.middle)));
                case MINUS_ASSIGN -> assign(s.left, arithmetic(MINUS, eval(s.left), eval(s.middle)));
                // For example, with $i at 4, the increment assigns 5.
                case INCREMENT -> assign(s.left, add(eval(s.left), new ZPENumber(1)));
                case DECREMENT -> assign(s.left, arithmetic(MINUS, eval(s.left), new ZPENumber(1)));
                default -> eval(s);
            }
        } catch (Return | Halt | LineFault e) {
            // Control flow and faults that already carry a line pass through unwrapped.
            throw e;
        } catch (ZPERuntimeException e) {
            throw new LineFault(s.line, e.getMessage());
        } catch (RuntimeException e) {
            throw new LineFault(s.line, e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()));
        }
    }

    private void assign(IAST target, ZPEType value) {
        if (target.type == VARIABLE) {
            Frame current = frames.peek();
            Frame global = frames.peekLast();
            // A name goes to the global frame only when the running frame lacks it and the global
            // frame has it; otherwise it is created or updated in the running frame. Inside a
            // function, $count = 1 therefore updates an existing global $count unless the function
            // has a local $count.
            if (!current.variables.containsKey(target.id) && global.variables.containsKey(target.id)) {
                global.variables.put(target.id, value);
            } else {
                current.variables.put(target.id, value);
            }
        } else if (target.type == INDEX) {
            ZPEType container = eval(target.left);
            ZPEType key = eval(target.middle);
            if (container instanceof ZPEList list) {
                // Passing size + 1 as the bound allows index == size, which appends. With a
                // three-item list, index 3 adds a fourth item and index 4 is out of range.
                int i = index(key, list.size() + 1);
                if (i == list.size()) {
                    list.add(value);
                } else {
                    list.set(i, value);
                }
            } else if (container instanceof ZPEMap) {
                ((ZPEMap) container).put(key, value);
            } else {
                throw new ZPERuntimeException("A " + typeName(container) + " cannot be indexed.");
            }
        } else {
            // Any other target is a member access: the object is evaluated and the member is set
            // on it.
            ZPEType object = eval(target.left);
            if (object instanceof ZPEObject) {
                ((ZPEObject) object).setProperty(target.id, value);
            } else if (object instanceof ZPEMap) {
                ((ZPEMap) object).put(target.id, value);
            } else {
                throw new ZPERuntimeException("A " + typeName(object) + " has no member " + target.id + ".");
            }
        }
    }

    private ZPEType eval(IAST e) {
        switch (e.type) {
            case NUMBER, STRING, BOOLEAN:
                return (ZPEType) e.value;
            case VARIABLE:
            case IDENTIFIER: {
                // Only the running frame and the global frame are searched, never the frames of
                // callers.
                ZPEType value = frames.peek().variables.get(e.id);
                if (value == null) {
                    value = frames.peekLast().variables.get(e.id);
                }
                // Constants apply only to bare names and only after both frames miss, so a
                // variable of the same name hides a constant.
                if (value == null && e.type == IDENTIFIER && ZPEInstance.CONSTANTS.containsKey(e.id)) {
                    value = ZPEInstance.CONSTANTS.get(e.id).value;
                }
                if (value == null) {
                    throw new ZPERuntimeException((e.type == VARIABLE ? "The variable " : "The name ") + e.id + " is not defined.");
                }
                return value;
            }
            case LIST: {
                ZPEList list = new ZPEList();
                for (IAST item = e.left; item != null; item = item.next) {
                    list.add(eval(item));
                }
                return list;
            }
            case MAP: {
                ZPEMap map = new ZPEMap();
                for (IAST entry = e.left; entry != null; entry = entry.next) {
                    map.put(eval(entry.left), eval(entry.middle));
                }
                return map;
            }
            case NOT:
                return new ZPEBoolean(!truthy(eval(e.left)));
            case NEGATE:
                // Negation is computed as 0 - x, so a non-number gets the same error as
                // subtraction.
                return arithmetic(MINUS, new ZPENumber(0), eval(e.left));
            case AND:
                // The right side is evaluated only when the left does not already decide the
                // result, and the result is always a boolean, never an operand.
                return new ZPEBoolean(truthy(eval(e.left)) && truthy(eval(e.middle)));
            case OR:
                return new ZPEBoolean(truthy(eval(e.left)) || truthy(eval(e.middle)));
            case EQUAL:
                return new ZPEBoolean(Objects.equals(eval(e.left), eval(e.middle)));
            case NOT_EQUAL:
                return new ZPEBoolean(!Objects.equals(eval(e.left), eval(e.middle)));
            case PLUS:
                return add(eval(e.left), eval(e.middle));
            case MINUS, MULTIPLY, DIVIDE, MODULO:
                return arithmetic(e.type, eval(e.left), eval(e.middle));
            case LESS, LESS_EQUAL, GREATER, GREATER_EQUAL:
                return compare(e.type, eval(e.left), eval(e.middle));
            case CALL:
                return callByName(e.id, arguments(e.left));
            case MODULE_CALL: {
                ZPEPredefinedFunction f = ZPEKit.getFunction(e.id);
                if (f == null) {
                    throw new ZPERuntimeException("The function " + e.id + " is not defined.");
                }
                return callNative(e.id, f, arguments(e.left));
            }
            case MODULE_CONSTANT: {
                // For example, "m::C" looks up module m and then its constant C; an unknown module
                // or constant gives the same error.
                String[] parts = e.id.split("::");
                ZPEModule module = ZPEKit.getBuiltinModules().get(parts[0]);
                ZPEType value = module == null ? null : module.getConstants().get(parts[1]);
                if (value == null) {
                    throw new ZPERuntimeException("The constant " + e.id + " is not defined.");
                }
                return value;
            }
            case INDEX: {
                ZPEType container = eval(e.left);
                ZPEType key = eval(e.middle);
                if (container instanceof ZPEList list) {
                    // The bound is size here, so reading at index size is out of range, unlike
                    // assign.
                    return list.get(index(key, list.size()));
                } else if (container instanceof ZPEMap) {
                    ZPEType value = ((ZPEMap) container).get(key);
                    // A missing key reads as UNDEFINED rather than failing.
                    return value == null ? UNDEFINED : value;
                } else if (container instanceof ZPEString) {
                    String text = container.toString();
                    int i = index(key, text.length());
                    // The index is checked against the text length, and the result is a
                    // one-character string.
                    return new ZPEString(text.substring(i, i + 1));
                }
                throw new ZPERuntimeException("A " + typeName(container) + " cannot be indexed.");
            }
            case MEMBER: {
                ZPEType object = eval(e.left);
                if (object instanceof ZPEObject) {
                    return ((ZPEObject) object).getProperty(e.id);
                } else if (object instanceof ZPEMap) {
                    ZPEType value = ((ZPEMap) object).get(e.id);
                    return value == null ? UNDEFINED : value;
                }
                throw new ZPERuntimeException("A " + typeName(object) + " has no member " + e.id + ".");
            }
            case METHOD_CALL: {
                ZPEType object = eval(e.left);
                // Only ZPEObject values have methods; calling a method on a map fails.
                ZPEModule.ZPEModuleMethod method = object instanceof ZPEObject ? ((ZPEObject) object).getMethod(e.id) : null;
                if (method == null) {
                    throw new ZPERuntimeException("A " + typeName(object) + " has no method " + e.id + ".");
                }
                return callNative(e.id, method, arguments(e.middle));
            }
            case NEW:
                return construct(e.id, arguments(e.left));
            default:
                throw new ZPERuntimeException("'" + e.id + "' cannot be worked out here.");
        }
    }

    private ZPEType[] arguments(IAST first) {
        List<ZPEType> values = new ArrayList<>();
        for (IAST a = first; a != null; a = a.next) {
            values.add(eval(a));
        }
        return values.toArray(new ZPEType[0]);
    }

    /**
     * Calls a function by name: through the aliases, then a function of the program, then a
     * predefined function, then a plugin function.
     */
    public ZPEType callByName(String name, ZPEType[] args) {
        // Aliases are resolved first; a program function then wins over a predefined function of
        // the same name. The error message uses the name as written.
        String real = ZPEInstance.ALIASES.getOrDefault(name, name);
        ZPEFunction f = globalFunction.functionMap.get(real);
        if (f != null) {
            return call(f, args);
        }
        ZPEPredefinedFunction p = ZPEKit.getFunction(real);
        if (p == null) {
            throw new ZPERuntimeException("The function " + name + " is not defined.");
        }
        return callNative(real, p, args);
    }

    private ZPEType call(ZPEFunction f, ZPEType[] args) {
        Map<String, ZPEType> vars = new LinkedHashMap<>();
        for (int i = 0; i < f.parameters.size(); i++) {
            // Missing arguments become UNDEFINED and extra arguments are dropped: for f($a, $b)
            // called with one argument, $b is undefined.
            vars.put(f.parameters.get(i), i < args.length ? args[i] : UNDEFINED);
        }
        // Pushing makes the callee's variables current; finally pops the frame even when Return,
        // Halt or a fault unwinds through it.
        frames.push(new Frame(f, vars));
        try {
            block(f.body);
            return UNDEFINED;
        } catch (Return r) {
            return r.value;
        } finally {
            frames.pop();
        }
    }

    private ZPEType callNative(String name, ZPEModule.ZPEModuleMethod f, ZPEType[] args) {
        // The permission check comes before the disabled check, so a function both too privileged
        // and disabled reports permission.
        if (f.permissionLevel() > permissionLevel) {
            throw new ZPERuntimeException("The function " + name + " needs permission level " + f.permissionLevel()
                    + " but this runtime runs at permission level " + permissionLevel + ".");
        }
        // For example, "m::f" gives the bare name "f", so a disabled list entry matches either the
        // qualified or the bare name.
        String bare = name.contains("::") ? name.substring(name.indexOf("::") + 2) : name;
        if (YASSPredefinedFunctions.DISABLE_COMMANDS
                && (ZPEInstance.DISABLED_FUNCTIONS.contains(name) || ZPEInstance.DISABLED_FUNCTIONS.contains(bare))) {
            throw new ZPERuntimeException("The function " + name + " is disabled. Run with --enable_all_commands to enable it.");
        }
        ZPEType result = f.call(args, this);
        // A null result becomes UNDEFINED, so evaluation never yields null from a native call.
        return result == null ? UNDEFINED : result;
    }

    private ZPEType construct(String name, ZPEType[] args) {
        ZPEObject object = null;
        if (name.equals("object")) {
            object = new ZPEObject("object");
        } else {
            // The loop does not stop at a match, so when several plugins define the name, an
            // instance is made for each and the last one is kept.
            for (ZPELibrary library : ZPEKit.getPlugins()) {
                if (library.getObjects() != null && library.getObjects().containsKey(name)) {
                    try {
                        object = library.getObjects().get(name).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException ex) {
                        throw new ZPERuntimeException("The structure " + name + " could not be made.");
                    }
                }
            }
        }
        if (object == null) {
            throw new ZPERuntimeException("The structure " + name + " is not defined.");
        }
        // The object is built with no arguments first; the script's arguments reach it only
        // through construct.
        object.construct(args, this);
        return object;
    }

    private int index(ZPEType key, int size) {
        if (!(key instanceof ZPENumber)) {
            throw new ZPERuntimeException("An index must be a number, not a " + typeName(key) + ".");
        }
        int i = ((ZPENumber) key).intValue();
        // Valid indexes are 0 to size - 1 of the bound passed in.
        if (i < 0 || i >= size) {
            throw new ZPERuntimeException("The index " + i + " is out of range.");
        }
        return i;
    }

    private static ZPEType add(ZPEType a, ZPEType b) {
        if (a instanceof ZPEString || b instanceof ZPEString) {
            // Either side being a string makes concatenation, for example 1 + "a" gives "1a".
            return new ZPEString(a.toString() + b);
        }
        return arithmetic(PLUS, a, b);
    }

    private static ZPEType arithmetic(byte op, ZPEType a, ZPEType b) {
        if (!(a instanceof ZPENumber) || !(b instanceof ZPENumber)) {
            throw new ZPERuntimeException("The operator " + new YASSByteCodes().symbolToString(op) + " cannot be used on a "
                    + typeName(a) + " and a " + typeName(b) + ".");
        }
        double x = ((ZPENumber) a).doubleValue();
        double y = ((ZPENumber) b).doubleValue();
        // Zero divisors are rejected up front, so 5 / 0 and 5 % 0 raise an error instead of giving
        // Infinity or NaN.
        if ((op == DIVIDE || op == MODULO) && y == 0) {
            throw new ZPERuntimeException("Division by zero.");
        }
        return new ZPENumber(switch (op) {
            case PLUS -> x + y;
            case MINUS -> x - y;
            case MULTIPLY -> x * y;
            case DIVIDE -> x / y;
            default -> x % y;
        });
    }

    private static ZPEType compare(byte op, ZPEType a, ZPEType b) {
        int c;
        if (a instanceof ZPENumber && b instanceof ZPENumber) {
            c = Double.compare(((ZPENumber) a).doubleValue(), ((ZPENumber) b).doubleValue());
        } else if (a instanceof ZPEString && b instanceof ZPEString) {
            // Strings compare by String.compareTo, so "B" < "a" is true, because uppercase letters
            // come first.
            c = a.toString().compareTo(b.toString());
        } else {
            throw new ZPERuntimeException("A " + typeName(a) + " and a " + typeName(b) + " cannot be compared.");
        }
        // The chain maps LESS, LESS_EQUAL and GREATER in turn; any other operator is treated as
        // GREATER_EQUAL.
        return new ZPEBoolean(op == LESS ? c < 0 : op == LESS_EQUAL ? c <= 0 : op == GREATER ? c > 0 : c >= 0);
    }

    /**
     * False, 0, "", an empty list or map and undefined are false; everything else is true.
     */
    public static boolean truthy(ZPEType v) {
        if (v instanceof ZPEBoolean) {
            return ((ZPEBoolean) v).toBoolean();
        } else if (v instanceof ZPENumber) {
            return ((ZPENumber) v).doubleValue() != 0;
        } else if (v instanceof ZPEString) {
            return !v.toString().isEmpty();
        } else if (v instanceof ZPEList) {
            return ((ZPEList) v).size() > 0;
        } else if (v instanceof ZPEMap) {
            return ((ZPEMap) v).size() > 0;
        }
        // Any other value, such as an object, is true unless it is null or undefined.
        return v != null && !(v instanceof Undefined);
    }

    private static String typeName(ZPEType v) {
        if (v instanceof ZPEObject) {
            return "object";
        } else if (v instanceof Undefined || v == null) {
            return "undefined value";
        }
        // Any value that matches none of these types is named as a map.
        return ZPEHelperFunctions.typeByteToString(v instanceof ZPEString ? STRING : v instanceof ZPENumber ? NUMBER
                : v instanceof ZPEBoolean ? BOOLEAN : v instanceof ZPEList ? LIST : MAP);
    }

    /* Sends a line to each client of the debug port. */
    private static void debugSend(List<PrintWriter> clients, String line) {
        // Clients that have gone away are not removed; PrintWriter records write errors instead of
        // throwing, so a dead client does not stop the run.
        for (PrintWriter c : clients) {
            c.println(line);
        }
    }
}
