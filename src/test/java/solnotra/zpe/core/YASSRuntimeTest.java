/*
 * Tests running YASS in two ways. The -r, -i, --man and -h ZACs run as a separate zpe process over
 * a temporary home. The run helpers work in process through ZPERuntimeEnvironment and fold the
 * captured output and the returned value into one string. Some tests change the static fields
 * ZPEInstance.DISABLED_FUNCTIONS, ZPEInstance.ALIASES and
 * YASSPredefinedFunctions.DISABLE_COMMANDS, then restore them in finally blocks. Being static,
 * these fields are seen by every environment in the JVM.
 */
package solnotra.zpe.core;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.types.ZPEString;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Running YASS: the -r, -i, --man and -h ZACs, the modules seen from scripts, and the rules of the
 * runtime.
 */
class YASSRuntimeTest {

    @TempDir
    Path home;

    /**
     * Runs zpe with empty standard input and keeps status, stdout and stderr apart.
     */
    private ZPEProcess.Result zpe(String... args) throws Exception {
        return ZPEProcess.run(home, "", args);
    }

    /**
     * Writes the code to a new .yas file with a generated name under the temporary home and
     * returns its path.
     */
    private String script(String code) throws Exception {
        return Files.writeString(Files.createTempFile(home, "s", ".yas"), code).toString();
    }

    @Test
    void runsAFileWithItsArgumentsExitStatusAndFaults() throws Exception {
        // The top-level print runs before main, which receives the -args values as a list. The
        // value main returns is printed after Returned:.
        String file = script("print(\"top\")\nfunction main($a)\n  print($a[1])\n  return $a\nend function");
        ZPEProcess.Result r = zpe("-r", file, "--silent", "-args", "x", "y");
        assertEquals("top\ny\nReturned: [x, y]\n", r.out());
        assertEquals(3, zpe("-r", script("exit(3)"), "--silent").status());
        assertTrue(zpe("-r", script("$a = 1\n$b = $a / 0"), "--silent").err().contains("Error on line 2: Division by zero."));
        // -level 0 is below the level System::get_clipboard needs, so the call is refused with
        // both levels named.
        assertTrue(zpe("-r", script("System::get_clipboard()"), "--silent", "-level", "0").err()
                .contains("The function System::get_clipboard needs permission level 3 but this runtime runs at permission level 0."));
        String print = script("print(\"shown\")");
        // Stores print in DISABLED_FUNCTIONS in the properties under home. The later runs in this
        // test see it disabled unless --enable_all_commands is given.
        zpe("--properties", "-k", "DISABLED_FUNCTIONS", "-v", "print", "--silent");
        assertTrue(zpe("-r", print, "--silent").err().contains("The function print is disabled."));
        assertEquals("shown\n", zpe("-r", print, "--silent", "--enable_all_commands").out());
        assertTrue(zpe("-h", "commands", "--silent").out().contains("Disabled commands:\n    print\n"));
    }

    @Test
    void runsAScriptServedAtAnAddress() throws Exception {
        // Port 0 lets the system pick a free port; the handler always answers with the same small
        // script.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/script.yas", ex -> {
            byte[] body = "print(\"remote\", 6 * 7)".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/script.yas";
            assertEquals("remote 42\n", zpe("-r", url, "--silent").out());
        } finally {
            // stop(0) in finally shuts the server down even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    void runsASourceFileAsTheDefaultZacAndCodeGivenToI() throws Exception {
        // Without a ZAC, a source file path is run and the arguments after it reach main, so $a[1]
        // is b.
        assertEquals("b\n", zpe(script("function main($a)\n  print($a[1])\nend function"), "a", "b", "--silent").out());
        // -i also accepts code as an argument, runs it, and ends with the status that exit gives.
        assertEquals("3\n", zpe("-i", "print(1 + 2)", "--silent").out());
        assertEquals(2, zpe("-i", "exit(2)", "--silent").status());
    }

    @Test
    void printsTheManualAndTheFunctionLists() throws Exception {
        // --colorless gives plain text, --html wraps parameter names in styled spans, and --json
        // gives fields such as return_type.
        assertTrue(zpe("--man", "print", "--silent", "--colorless").out().contains("print ({mixed} values...)\n\n    Prints the text of each of the values,"));
        assertTrue(zpe("--man", "print", "--html", "--silent").out().contains("<span style='color:#f60;font-style:italic'>values</span>"));
        assertTrue(zpe("--man", "System::get_clipboard", "--json", "--silent").out().contains("\"return_type\":\"string\""));
        assertTrue(zpe("--man", "nosuch", "--silent").out().contains("No manual entry found."));
        assertEquals("exit ([{number} status])\n    Ends the program with the exit status, or 0 when none is given.\n",
                zpe("-i", "help(\"exit\")", "--silent").out());
        assertEquals("print ({mixed} values...)\nexit ([{number} status])\nhelp ([{string} name])\nbreakpoint ()\n",
                zpe("-h", "functions", "--silent").out());
    }

    @Test
    void reachesTheModulesConstantsAliasesAndStructures() throws Exception {
        String out = ZPEProcess.run(home, System.getenv("DISPLAY") != null, "", "-r", script("""
                print(System::is_linux(), System::OS_NAME, System::is_headless(), System::get_display_width() > 0)
                print(System::get_environment_variables()["HOME"] != "", Windows::get_username())
                print(ZPE::get_version(), ZPE::get_version(true), ZPE::list_zpe_structures())
                print(ZPE::list_zpe_modules()["ZPE"]["description"], ZPE::list_zpe_functions(true)["Output"])
                print(ZPE::get_function_information("print", true))
                print(ZPE::list_zpe_aliases()["echo"], ZPE::get_property("ERROR_LEVEL"), ZPE::get_property("SANDBOX"))
                print(ZPE::get_property("NOPE"), PI)
                echo("alias")
                $o = new object()
                $o->x = 1
                print($o->x)
                """), "--silent").out();
        // The expected first line ties this test to a Linux host.
        assertTrue(out.startsWith("true Linux false true\ntrue false\n1.14.6 6.2612 [object]\n"), out);
        assertTrue(out.contains("The ZPE module. [[name => print, version => 1.0]]\n{\"entry\":\"<p>Prints"), out);
        // SANDBOX resolves to the sandbox folder under the zpe directory of the temporary home. An
        // unknown property gives false, and PI is predefined.
        assertTrue(out.contains("print 1 " + home + "/zpe/sandbox/\nfalse 3.141592653589793\nalias\n1\n"), out);
        assertTrue(ZPEProcess.run(home, "", "-r", script("print(System::copy_to_clipboard(\"x\"))"), "--silent").out().startsWith("false"));
    }

    /**
     * Sends the environment's output to a UTF-8 buffer and wraps each argument as a ZPEString for
     * main. It returns the printed text followed by = and the returned value, or the text alone
     * when the code returned null.
     */
    private static String run(ZPERuntimeEnvironment env, String code, String... args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        env.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        ZPEString[] params = new ZPEString[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = new ZPEString(args[i]);
        }
        Object result = env.interpret(code, params);
        return bytes.toString(StandardCharsets.UTF_8) + (result == null ? "" : "=" + result);
    }

    private static String run(String code, String... args) throws Exception {
        // Runs at permission level 3, which allows the System functions these tests call.
        return run(new ZPERuntimeEnvironment(3), code, args);
    }

    @Test
    void scopesVariablesAndCallsFunctions() throws Exception {
        assertEquals("g l\n", run("$g = \"g\"\nfunction f()\n  $l = \"l\"\n  print($g, $l)\nend function\nf()"));
        ZPERuntimeException caller = assertThrows(ZPERuntimeException.class,
                () -> run("function inner()\n  return $local\nend function\nfunction outer()\n  $local = 1\n  return inner()\nend function\nouter()"));
        assertEquals("Error on line 2: The variable $local is not defined.", caller.getMessage());
        assertEquals("=120", run("function fact($n)\n  if ($n <= 1)\n    return 1\n  end if\n  return $n * fact($n - 1)\nend function\nreturn fact(5)"));
        assertEquals("=[p, q]", run("function main($args)\n  return $args\nend function", "p", "q"));
        // $c += 3 inside up changes the global $c, so the result is 5, not 2.
        assertEquals("=5", run("$c = 2\nfunction up()\n  $c += 3\nend function\nup()\nreturn $c"));
    }

    @Test
    void addsComparesAndTestsTruth() throws Exception {
        // + is evaluated left to right. 1 + 2 gives 3 before any string appears, and each later +
        // appends, giving 3 a, 3 a1, then 3 a1 1a; 3 / 2 binds tighter and adds 1.5.
        assertEquals("=3 a1 1a 1.5", run("return (1 + 2) + \" a\" + 1 + \" \" + 1 + \"a \" + 3 / 2"));
        // Each value appends 1 when truthy. false, 0, the empty string, the empty list and an
        // unset member count as false; true, the string "0", a list holding 0, and 2 count as
        // true.
        assertEquals("=000001111", run("$o = new object()\n$out = \"\"\n"
                + "for each ([false, 0, \"\", [], $o->missing, true, \"0\", [0], 2] as $v)\n"
                + "  if ($v)\n    $out += \"1\"\n  else\n    $out += \"0\"\n  end if\nend for\nreturn $out"));
    }

    @Test
    void assignsThroughIndexesAndMembers() throws Exception {
        // Assigning at index 2 of a two-item list appends a third item, and $o->n++ raises the
        // member from 4 to 5.
        assertEquals("=[9, 2, 3] [a => 7] 5", run("$l = [1, 2]\n$l[0] = 9\n$l[2] = 3\n$m = [\"a\" => 1]\n$m[\"a\"] = 7\n"
                + "$o = new object()\n$o->n = 4\n$o->n++\nreturn $l + \" \" + $m + \" \" + $o->n"));
        // Reading past the end of a list throws, naming the index and the line.
        assertEquals("Error on line 2: The index 5 is out of range.",
                assertThrows(ZPERuntimeException.class, () -> run("$l = [1]\nprint($l[5])")).getMessage());
    }

    @Test
    void refusesFunctionsAboveTheLevelOrDisabled() throws Exception {
        // The call must throw even at level 4; at level 0, get_environment_variables is refused.
        assertThrows(ZPERuntimeException.class, () -> run(new ZPERuntimeEnvironment(4), "System::shutdown(\"not a number\")"));
        assertThrows(ZPERuntimeException.class, () -> run(new ZPERuntimeEnvironment(0), "System::get_environment_variables()"));
        // The original list is saved so finally can restore it, since the static field would
        // otherwise leak into later tests.
        List<String> disabled = ZPEInstance.DISABLED_FUNCTIONS;
        ZPEInstance.DISABLED_FUNCTIONS = List.of("is_linux");
        try {
            assertTrue(assertThrows(ZPERuntimeException.class, () -> run("System::is_linux()")).getMessage().contains("is disabled"));
            // With DISABLE_COMMANDS false the disabled list is ignored, so the same call now
            // succeeds.
            YASSPredefinedFunctions.DISABLE_COMMANDS = false;
            assertEquals("=true", run("return System::is_linux()"));
        } finally {
            YASSPredefinedFunctions.DISABLE_COMMANDS = true;
            ZPEInstance.DISABLED_FUNCTIONS = disabled;
        }
    }

    @Test
    void replacesAliasesAndCarriesTheExitStatus() throws Exception {
        Map<String, String> aliases = ZPEInstance.ALIASES;
        ZPEInstance.ALIASES = Map.of("say", "print");
        try {
            assertEquals("hi\n", run("say(\"hi\")"));
        } finally {
            ZPEInstance.ALIASES = aliases;
        }
        // exit inside main leaves interpret as an ExitHalt whose message is the status.
        assertEquals("7", assertThrows(ExitHalt.class, () -> run("function main($a)\n  exit(7)\nend function")).getMessage());
    }
}
