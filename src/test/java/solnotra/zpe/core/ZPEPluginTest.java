/*
 * Builds plugin jars once, from the example plugin source and from generated classes that each
 * make one risky call. It then checks the plugin jobs by running ZPE in child processes through
 * ZPEProcess, and checks the vetter and the plugin manager by calling them directly. buildJars
 * compiles everything into one classes folder and writes a services entry naming loud.Loud there.
 * It then packs four jars that differ by which package folders they include. The static paths it
 * sets are shared by every test and by ZPEServicesTest, which calls buildJars itself. Each process
 * test gets its own home folder, so installed plugins do not carry over between tests.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The plugin jobs, run with the example plugin of examples/plugin built into a jar, and the rules
 * of loading, trusting and vetting plugins.
 */
class ZPEPluginTest {
    /* One risky call of each kind the vetter knows, in the order of ZPEPluginVetter.Kind. */
    private static final String[] CALLS = {"Runtime.getRuntime().exec(\"x\")", "System.exit(1)",
            "System.loadLibrary(\"x\")", "Class.forName(\"x\")", "new java.net.Socket(\"127.0.0.1\", 1)",
            "new java.io.File(\"x\").delete()"};

    @TempDir
    static Path build;
    /**
     * Set by buildJars: example has the example package and its services entries, riskyPlugin adds
     * the risk classes to that, risky has only the risk classes and no services entry, and loud
     * has loud.Loud and the example package with a services entry naming only loud.Loud.
     */
    static Path example, riskyPlugin, risky, loud;

    /* Compiles the example and one class for each risky call, then jars them. */
    @BeforeAll
    static void buildJars() throws IOException {
        // Every compiled class lands under this one folder, so each jar is cut from it by package
        // folder.
        Path classes = Files.createDirectories(build.resolve("classes"));
        // The test class path lets the example compile against ZPE's interfaces; the source path
        // is relative, so the tests must run from the project root.
        List<String> args = new ArrayList<>(List.of("-d", classes.toString(), "-cp", System.getProperty("java.class.path"),
                "examples/plugin/ExamplePlugin.java"));
        // Class Ki in package risk holds CALLS[i] in its method m, so the digit in each class name
        // is the index of its call; for example K1 holds System.exit(1).
        for (int i = 0; i < CALLS.length; i++) {
            Path source = build.resolve("K" + i + ".java");
            // m declares throws Exception so calls such as Class.forName and the Socket
            // constructor compile without handlers.
            Files.writeString(source, "package risk; public class K" + i + " { void m() throws Exception { " + CALLS[i] + "; } }");
            args.add(source.toString());
        }
        // A library that prints when it is made, named in a services entry of its own.
        Files.writeString(build.resolve("Loud.java"), "package loud; public class Loud extends example.ExamplePlugin { static { System.out.println(\"Loud ran\"); } }");
        // Loud extends example.ExamplePlugin, so it compiles against the example source given in
        // the same compiler run.
        args.add(build.resolve("Loud.java").toString());
        // Runs javac in this JVM with the default streams, since all three are null; a status of 0
        // means every source compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        // Written after compiling so the entry sits in classes/META-INF, which only the loud jar
        // packs; Loud's static block prints only when its class is initialised.
        Files.writeString(Files.createDirectories(classes.resolve("META-INF/services")).resolve("solnotra.zpe.core.interfaces.ZPELibrary"), "loud.Loud");
        // Loud's first package is not example, so jar gives it only this services entry and not
        // the example's.
        loud = jar(classes, "loud.jar", "loud", "example", "META-INF");
        example = jar(classes, "example.jar", "example");
        riskyPlugin = jar(classes, "risky-plugin.jar", "example", "risk");
        // Having no services entry at all, risky is the jar the manager is expected to refuse to
        // load.
        risky = jar(classes, "risky.jar", "risk");
    }

    /* A jar of the given packages; with the example's package it also gets the services entries. */
    private static Path jar(Path classes, String name, String... packages) throws IOException {
        Path jar = build.resolve(name);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (String p : packages) {
                add(out, classes, classes.resolve(p));
            }
            // Only the first package is checked: riskyPlugin lists example first and so gets the
            // entries, while loud, which also packs example, does not.
            if (packages[0].equals("example")) {
                // Entry names are taken relative to examples/plugin, so that folder's META-INF
                // files sit at the jar's META-INF root.
                add(out, Path.of("examples/plugin"), Path.of("examples/plugin/META-INF"));
            }
        }
        return jar;
    }

    /**
     * Adds every regular file under dir as an entry named by its path relative to root; folders
     * get no entries of their own, and a name added twice makes putNextEntry throw a ZipException.
     */
    private static void add(JarOutputStream out, Path root, Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            // The cast turns the stream's iterator method into an Iterable, so a plain loop can
            // let Files.copy throw IOException, which a forEach lambda could not.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Zip entry names use forward slashes, so Windows separators are swapped to keep
                // package paths the class loader can find.
                out.putNextEntry(new ZipEntry(root.relativize(f).toString().replace('\\', '/')));
                Files.copy(f, out);
            }
        }
    }

    /**
     * Places the example jar in home/zpe/plugins, the folder ZPE runs use when user.home is home;
     * returning home lets calls chain.
     */
    private static Path install(Path home) throws IOException {
        Path plugins = Files.createDirectories(home.resolve("zpe/plugins"));
        Files.copy(example, plugins.resolve("example.jar"));
        return home;
    }

    @Test
    void listsPlugins(@TempDir Path home) throws Exception {
        // Before install the fresh home has no plugins, so the count is zero.
        assertTrue(ZPEProcess.run(home, "", "--plugins").out().contains("0 plugins have been imported."));
        install(home);
        String list = ZPEProcess.run(home, "", "--plugins").out();
        // The heading is followed by an empty line and then the plugin names; the platform line
        // separator keeps the check working on Windows.
        assertTrue(list.contains("All plugins are listed below:" + System.lineSeparator() + System.lineSeparator() + "Example"), list);
        assertTrue(list.contains("1 plugins have been imported."), list);
        String info = ZPEProcess.run(home, "", "--plugins", "--info").out();
        for (String line : new String[]{"Standard Plugin", "Version: 1.0", "Supports Linux: true", "  greet", "  point"}) {
            assertTrue(info.contains(line), info);
        }
        // Whitespace is stripped so the check does not depend on indentation; the example jar is
        // unsigned, so trusted is false.
        String json = ZPEProcess.run(home, "", "--plugins", "--info", "--json").out().replaceAll("\\s", "");
        assertTrue(json.contains("\"Example\":{"), json);
        assertTrue(json.contains("\"functions\":[\"greet\"]") && json.contains("\"objects\":[\"point\"]")
                && json.contains("\"trusted\":false"), json);
    }

    @Test
    void vetsAJar(@TempDir Path home) throws Exception {
        // The expected hash is computed here over the same jar bytes the vet job reads.
        String out = ZPEProcess.run(home, "y\n", "--plugins", riskyPlugin.toString(), "--vet").out();
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(riskyPlugin)));
        assertTrue(out.contains("File: " + riskyPlugin.toAbsolutePath()), out);
        assertTrue(out.contains("SHA-256: " + sha) && out.contains("Result: HIGH"), out);
        // K1 holds System.exit and K4 the Socket, matching their places in CALLS.
        assertTrue(out.contains("[HIGH] java.lang.System in risk.K1::m - calls java.lang.System.exit, which ends the Java process."), out);
        assertTrue(out.contains("[MEDIUM] java.net.Socket in risk.K4::m - calls new java.net.Socket, which opens a network connection."), out);
        out = ZPEProcess.run(home, "", "--plugins", risky.toString(), "--vet").out();
        // Without a services entry, risky is reported as not a valid plugin.
        assertTrue(out.contains("The plugin risky.jar is not a valid plugin."), out);
        out = ZPEProcess.run(home, "n\n", "--plugins", loud.toString(), "--vet").out();
        // Loud ran would print only if the class were initialised, so its absence shows vetting
        // read the jar without running its static code.
        assertTrue(out.contains("Result: CLEAN") && !out.contains("Loud ran"), out);
    }

    @Test
    void validatesAPlugin(@TempDir Path home) throws Exception {
        // The validator reads the jar path from standard input; the example loads but is unsigned,
        // so it is not trusted.
        String out = ZPEProcess.run(home, example + "\n", "--tools", "plugin_validator").out();
        assertTrue(out.contains("loaded correctly but is not a trusted plugin."), out);
        out = ZPEProcess.run(home, "missing.jar\n", "--tools", "plugin_validator").out();
        assertTrue(out.contains("The plugin was not loaded correctly."), out);
        // With no tool name, --tools prints its usage.
        assertTrue(ZPEProcess.run(home, "", "--tools").out().contains("The --tools ZAC has the following syntax:"));
    }

    @Test
    void scriptsUseThePlugin(@TempDir Path home) throws Exception {
        // The script uses the plugin's greet function and point object and lists plugins; 2 + 3
        // gives the 5 checked below.
        Files.writeString(install(home).resolve("app.yas"),
                "$p = new point(2, 3)\nprint(greet(\"Ann\"), $p->x + $p->y)\nprint(ZPE::list_plugins())\n");
        String out = ZPEProcess.run(home, "", "-r", "app.yas").out();
        assertTrue(out.contains("Hello, Ann! 5") && out.contains("[Example]"), out);
    }

    @Test
    void exportsToAnotherLanguage(@TempDir Path home) throws Exception {
        Files.writeString(install(home).resolve("app.yas"), """
                $total = 0
                function twice($n)
                    if ($n > 2 && !($n == 5))
                        return $n * (2 + 1)
                    else
                        return -$n
                    end if
                end function
                function main($args)
                    $m = ["a" => 1]
                    for ($i = 0; $i < 2; $i++)
                        $total += twice($i)
                    end for
                    for each ([1, 2] as $v)
                        print($v, $m->a)
                    end for
                end function
                """);
        // Exports app.yas as JavaScript with class name Out into out.txt; the same text must also
        // appear in the printed output.
        String out = ZPEProcess.run(home, "", "-e", "app.yas", "-t", "javascript", "-n", "Out", "-o", "out.txt").out();
        String file = Files.readString(home.resolve("out.txt"));
        assertTrue(out.contains(file), out);
        // Globals are declared at the top, functions become static methods of Out, == becomes ===,
        // locals are declared at the start of main, maps become object literals, for each becomes
        // for-of over Object.values, print becomes console.log and -> becomes a dot.
        for (String line : new String[]{"let $total;", "class Out {", "    static twice($n) {",
                "        if (($n > 2) && !($n === 5)) {", "            return $n * (2 + 1);", "        } else {",
                "            return -$n;", "        let $i, $m, $v;", "        $m = {\"a\": 1};",
                "        for ($i = 0; $i < 2; $i++) {", "            $total += Out.twice($i);",
                "        for ($v of Object.values([1, 2])) {", "            console.log($v, $m.a);",
                "$total = 0;", "Out.main($args);"}) {
            // Each expected text must be followed by a line break, so it has to end a line in the
            // file.
            assertTrue(file.contains(line + "\n"), line + " in " + file);
        }
        out = ZPEProcess.run(home, "", "-e", "app.yas", "-t", "cobol").out();
        assertTrue(out.contains("The specified transpiler was not found or did not start correctly."), out);
        // An unclosed if cannot compile, so the export reports failure.
        Files.writeString(home.resolve("bad.yas"), "if (\n");
        out = ZPEProcess.run(home, "", "-e", "bad.yas", "-t", "javascript").out();
        assertTrue(out.contains("Compile failed. It is possible the code is not valid."), out);
    }

    @Test
    void vetterFindsEachKindOfRiskyCall() {
        // Calls the vetter directly; risky has one class per entry of CALLS, and the count check
        // means each call yields exactly one finding.
        ZPEPluginVetter.VetReport report = new ZPEPluginVetter().vet(risky);
        assertEquals(CALLS.length, report.getFindings().size());
        for (ZPEPluginVetter.VetFinding f : report.getFindings()) {
            // Names are risk.Ki, so character 6 is the digit i; risk.K4 gives '4' - '0' = 4, the
            // fifth Kind. This needs CALLS and Kind in the same order and at most ten calls.
            assertEquals(ZPEPluginVetter.Kind.values()[f.getClassName().charAt(6) - '0'], f.getKind(), f.getMessage());
        }
        assertEquals("HIGH", report.getResult());
        // The example package alone makes none of the risky calls, so it vets CLEAN.
        assertEquals("CLEAN", new ZPEPluginVetter().vet(example).getResult());
    }

    @Test
    void loadsOnlyJarsWithTheServicesEntryAndTrustsNoUnsignedJar() throws Exception {
        // The jar is built here unsigned, so it is not trusted.
        assertFalse(ZPEPluginManager.isTrustedPluginJar(example.toFile()));
        // The example jar, which carries services entries, gives 1; risky, which has none, gives
        // 0, and loadPlugin returns null for it.
        assertEquals(1, ZPEPluginManager.getLibrary(example.toFile()));
        assertEquals(0, ZPEPluginManager.getLibrary(risky.toFile()));
        assertNull(ZPEPluginManager.loadPlugin(risky.toFile(), false));
        // No jar built here is signed, so the trusted list is empty.
        assertEquals(List.of(), List.of(ZPEPluginManager.getTrustedPlugins()));
        // IMPORTED_PLUGINS is static and outlives this test in the same JVM, so it is emptied for
        // the tests that follow.
        ZPEPluginManager.IMPORTED_PLUGINS.clear();
    }
}
