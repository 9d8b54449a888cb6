/*
 * Registers four script-callable functions by name in a static map filled once when the class
 * loads, and finds them by exact name. All four extend one abstract base that stores the manual
 * header, entry text and category, and reports permission level 0, no return types and version
 * 1.0. print writes to the runtime's output stream. help reads the manual and this same map. exit
 * and breakpoint never return: both end the call by throwing.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The functions that every script can call by name. Called with null arguments, each returns
 * null and does nothing.
 */
public class YASSPredefinedFunctions {

    /**
     * While true, the functions named in DISABLED_FUNCTIONS cannot be called.
     */
    public static boolean DISABLE_COMMANDS = true;

    /**
     * Insertion order is kept, so the help listing shows print, exit, help, breakpoint in that
     * order. The map is public and mutable, so entries added elsewhere also appear in that listing
     * and are found by getInternalFunctionInstance.
     */
    public static Map<String, ZPEPredefinedFunction> instantiatedCommands = new LinkedHashMap<>();

    static {
        instantiatedCommands.put("print", new print_Command());
        instantiatedCommands.put("exit", new exit_Command());
        instantiatedCommands.put("help", new help_Command());
        instantiatedCommands.put("breakpoint", new breakpoint_Command());
    }

    /**
     * @return the predefined function of that name, or null
     */
    public static ZPEPredefinedFunction getInternalFunctionInstance(String name) {
        // Names are matched case-sensitively. A name that was never registered gives null.
        return instantiatedCommands.get(name);
    }

    /**
     * The parts every predefined function shares.
     */
    abstract static class PredefinedFunction implements ZPEPredefinedFunction {
        private final String header;
        private final String entry;
        private final String category;

        /**
         * The header is the call signature, with {type} markers and optional parameters in square
         * brackets. In the entry text, parameter names are wrapped in double underscores.
         */
        PredefinedFunction(String header, String entry, String category) {
            this.header = header;
            this.entry = entry;
            this.category = category;
        }

        @Override
        public String manualHeader() {
            return header;
        }

        @Override
        public String manualEntry() {
            return entry;
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            // A new empty array is built on each call, so no caller shares an array with another.
            return new byte[0];
        }

        @Override
        public String version() {
            return "1.0";
        }

        @Override
        public String category() {
            return category;
        }
    }

    static class print_Command extends PredefinedFunction {
        print_Command() {
            super("print ({mixed} values...)", "Prints the text of each of the __values__, separated by spaces, "
                    + "followed by a new line.", "Output");
        }

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) {
            if (parameters == null) {
                return null;
            }
            // Each argument becomes text through String.valueOf, so a null element prints as
            // "null". Two values whose text is a and b print "a b". With no arguments, an empty
            // line is printed.
            env.getOut().println(Arrays.stream(parameters).map(String::valueOf).collect(Collectors.joining(" ")));
            return null;
        }
    }

    static class exit_Command extends PredefinedFunction {
        exit_Command() {
            super("exit ([{number} status])", "Ends the program with the exit __status__, or 0 when none is given.", "Program");
        }

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) {
            if (parameters == null) {
                return null;
            }
            // With no argument the status stays 0. Arguments after the first are ignored.
            int status = 0;
            if (parameters.length > 0) {
                // A number gives its intValue. Anything else is parsed from its trimmed text, so "
                // 7 " gives 7. Text that is not an integer throws NumberFormatException before any
                // halt is raised.
                status = parameters[0] instanceof ZPENumber ? ((ZPENumber) parameters[0]).intValue()
                        : Integer.parseInt(parameters[0].toString().trim());
            }
            // The run ends by throwing this exception, not by returning, so the return type is
            // never used here.
            throw new ZPERuntimeEnvironment.Halt(new ExitHalt(status));
        }
    }

    static class help_Command extends PredefinedFunction {
        help_Command() {
            super("help ([{string} name])", "Prints the manual entry of the function __name__, or a short help that "
                    + "lists the commands when no name is given.", "Help");
        }

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) {
            if (parameters == null) {
                return null;
            }
            // Only the first argument is read, and it is matched by its text.
            if (parameters.length > 0) {
                HashMap<String, String> entry = Manual.getManualEntry(env, parameters[0].toString());
                // When an entry is found, the output is its header, then a line break, then the
                // entry text indented four spaces after passing through Manual.entryText.
                env.getOut().println(entry == null ? "No manual entry found for " + parameters[0] + "."
                        : entry.get("header") + System.lineSeparator() + "    " + Manual.entryText(entry.get("entry"), false));
            } else {
                // The function names come from the registry map itself, so the list changes with
                // that map. The module names come from ZPEKit.getBuiltinModules.
                env.getOut().println("YASS help. The predefined functions are " + String.join(", ", instantiatedCommands.keySet())
                        + "; the modules are " + String.join(", ", ZPEKit.getBuiltinModules().keySet()) + ", reached as Module::name()."
                        + System.lineSeparator() + "Type help(\"name\") for the manual entry of a function, such as help(\"print\").");
            }
            return null;
        }
    }

    static class breakpoint_Command extends PredefinedFunction {
        breakpoint_Command() {
            super("breakpoint ()", "Halts the program here. In debug mode (-d) the variables are then listed.", "Debugging");
        }

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) {
            if (parameters == null) {
                return null;
            }
            // env.breakpoint() supplies the exception that is thrown here, so a successful call
            // never returns to the script.
            throw env.breakpoint();
        }
    }
}
