/*
 * Runs the ZPE command line in separate processes, each with its own home folder, to check
 * compiling to .yex files and native bundles, running them with arguments and passwords, library
 * documentation and import, stored files, prompts and the ZPEC tree cache. The last test calls the
 * compiler and runtime directly for password, entry-point, alias and folding rules. ZPEProcess.run
 * is given a home folder, the text for standard input and the arguments, and its Result gives the
 * output, the error text and the exit status.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEProcess.Result;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.NoEntryPointException;
import solnotra.zpe.core.exceptions.NonExecutableFileException;
import solnotra.zpe.core.exceptions.PasswordException;
import solnotra.zpe.core.executables.ZPEBundledAppLoader;
import solnotra.zpe.core.executables.ZPEBundledAppPackage;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEString;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

class YASSCompilerTest {

    /**
     * Holds a documented public function, a private one, and a main that prints its first two
     * arguments and returns add(2, 3) * 2, which is 10; compiling it is expected to report one
     * replaced alias.
     */
    private static final String APP = """
            /**
             * Adds two numbers.
             */
            function add($a, $b)
                return $a + $b
            end function
            private function secret()
                return 1
            end function
            function main($args)
                echo("args:", $args[0], $args[1])
                return add(2, 3) * 2
            end function
            """;

    private static Result zpe(Path home, String... args) throws Exception {
        return ZPEProcess.run(home, "", args);
    }

    /**
     * Builds -c file --silent followed by the extra arguments, so compile(home, "app.yas", "-o",
     * "app") runs -c app.yas --silent -o app and returns what the compiler printed.
     */
    private static String compile(Path home, String file, String... more) throws Exception {
        String[] args = new String[more.length + 3];
        args[0] = "-c";
        args[1] = file;
        args[2] = "--silent";
        System.arraycopy(more, 0, args, 3, more.length);
        return zpe(home, args).out();
    }

    @Test
    void compiledFilesRunReportDocumentAndImport(@TempDir Path home) throws Exception {
        Files.writeString(home.resolve("app.yas"), APP);
        String out = compile(home, "app.yas", "-o", "app");
        assertTrue(out.contains("Status code: 0x00") && out.contains("Replaced 1 aliases."), out);
        // Running the app with a and b must print the argument line and then main's return value
        // 10; \R accepts any line break.
        assertTrue(zpe(home, "app.yex", "a", "b").out().matches("(?s)args: a b\\R10\\R"));
        String info = zpe(home, "app.yex", "--info").out();
        assertTrue(info.contains("Author               : " + System.getProperty("user.name"))
                && info.contains("Compiler version     : " + ZPE.getVersionNumber()) && info.contains("Compiled timestamp"), info);

        // With -k the file is compiled under a password: the right password runs it, a wrong one
        // ends with status 1, and without -k the password is read from standard input.
        compile(home, "app.yas", "-o", "enc", "-k", "pw");
        assertTrue(zpe(home, "enc.yex", "-k", "pw", "x", "y").out().contains("args: x y"));
        Result wrong = zpe(home, "enc.yex", "-k", "no", "x", "y");
        assertEquals(1, wrong.status());
        assertTrue(wrong.err().contains("password for the compiled file is not correct"), wrong.err());
        assertTrue(ZPEProcess.run(home, "pw\n", "enc.yex", "x", "y").out().contains("args: x y"));
        assertEquals(1, ZPEProcess.run(home, "no\n", "enc.yex", "x", "y").status());
        Files.writeString(home.resolve("ends.yas"), "function main($args)\n exit(3)\nend function\n");
        compile(home, "ends.yas", "-o", "ends", "-k", "pw");
        // The status given to exit(3) inside an encrypted app becomes the status of the process.
        assertEquals(3, ZPEProcess.run(home, "pw\n", "ends.yex").status());

        compile(home, "app.yas", "-o", "lib", "--library");
        Result lib = zpe(home, "lib.yex");
        // A file compiled with --library has no entry point to run, and the runner reports this
        // with status 7.
        assertEquals(7, lib.status());
        assertTrue(lib.err().contains("no entry point: it is a library"), lib.err());
        String doc = zpe(home, "-h", "doc", "-f", "lib.yex").out();
        // The documentation lists public functions with their doc comment text and leaves out the
        // private function secret.
        assertTrue(doc.matches("(?s).*\\[\\+] add:\\RAdds two numbers\\.\\R.*\\[\\+] main:.*") && !doc.contains("secret"), doc);

        // A library copied into zpe/lib is imported by its file name without the extension;
        // add(40, 2) gives 42, and the library list shows mylib.
        Files.copy(home.resolve("lib.yex"), home.resolve("zpe/lib/mylib.yex"));
        Files.writeString(home.resolve("use.yas"), "import \"mylib\"\nprint(add(40, 2), ZPE::list_libraries())\n");
        assertTrue(zpe(home, "-r", "use.yas").out().contains("42 [mylib]"));
    }

    @Test
    void compileStatusesFoldersStoredFilesAndPrompts(@TempDir Path home) throws Exception {
        Files.writeString(home.resolve("nofn.yas"), "print(1)\n");
        // A script with no function gets status 0x02 and no output file is written.
        assertTrue(compile(home, "nofn.yas", "-o", "nofn").contains("Status code: 0x02"));
        assertFalse(Files.exists(home.resolve("nofn.yex")));
        Files.writeString(home.resolve("bad.yas"), "function main()\n  print(\nend function\n");
        String bad = compile(home, "bad.yas", "-o", "bad");
        assertTrue(bad.contains("Status code: 0x01. Unsuccessful compile.") && bad.contains("Error on line 3"), bad);

        Files.createDirectories(home.resolve("prog"));
        Files.writeString(home.resolve("prog/main.yas"), "function main($args)\n return helper(20)\nend function\n");
        Files.writeString(home.resolve("prog/util.yas"), "function helper($n)\n return $n + 1\nend function\n");
        // Compiling a folder lets main call a function from another file in it, so helper(20)
        // gives 21, and the folder's files are stored under files/.
        compile(home, "prog", "-o", "prog", "-f", "prog");
        assertEquals("21", zpe(home, "prog.yex").out().strip());
        try (ZipFile zip = new ZipFile(home.resolve("prog.yex").toFile())) {
            assertNotNull(zip.getEntry("files/util.yas"));
        }
        Files.writeString(home.resolve("ex.yas"), "function main($args)\n exit(3)\nend function\n");
        Files.createDirectories(home.resolve("data/sub"));
        Files.writeString(home.resolve("data/sub/b.txt"), "b");
        // -f stores a folder's contents under files/ without the folder's own name, so
        // data/sub/b.txt becomes files/sub/b.txt.
        compile(home, "ex.yas", "-o", "ex", "-f", "data");
        assertEquals(3, zpe(home, "ex.yex").status());
        try (ZipFile zip = new ZipFile(home.resolve("ex.yex").toFile())) {
            assertNotNull(zip.getEntry("files/sub/b.txt"));
        }

        Files.writeString(home.resolve("app.yas"), APP);
        // Without --silent the compiler asks for the script name, a question answered n, and the
        // author; each answer is sent only after its prompt text has been read.
        Process p = ZPEProcess.start(home, home, false, "-c", "app.yas", "-o", "named");
        InputStream in = p.getInputStream();
        StringBuilder seen = new StringBuilder();
        for (String[] qa : new String[][]{{"script name", "My App"}, {"Type n", "n"}, {"name of the author", "Ada"}}) {
            while (seen.indexOf(qa[0]) < 0) {
                // Output is read one character at a time until the prompt shows up; a read of -1
                // fails the test with all the output seen so far.
                int c = in.read();
                assertTrue(c >= 0, seen.toString());
                seen.append((char) c);
            }
            p.getOutputStream().write((qa[1] + "\n").getBytes(StandardCharsets.UTF_8));
            p.getOutputStream().flush();
        }
        // The rest of the output is drained so that the process cannot block on a full pipe before
        // waitFor returns.
        in.transferTo(OutputStream.nullOutputStream());
        p.waitFor();
        String info = zpe(home, "named.yex", "--info").out();
        assertTrue(info.contains("File name            : My App") && info.contains("Author               : Ada"), info);
    }

    @Test
    void zpecStoresTreesByContentAndReusesThem(@TempDir Path home) throws Exception {
        // Turns on the USE_ZPEC property in this home, so that runs store and reuse parse trees.
        zpe(home, "--properties", "-k", "USE_ZPEC", "-v", "true");
        String code = "print(\"source\")\n";
        Files.writeString(home.resolve("z.yas"), code);
        // The cache key is the SHA-1 of the UTF-8 source in lower-case hex, which is 40 characters
        // long.
        String key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(code.getBytes(StandardCharsets.UTF_8)));
        assertTrue(zpe(home, "-r", "z.yas").out().contains("source"));
        assertTrue(Files.exists(home.resolve("zpe/zpec/" + key)));
        // Putting the tree of other code in the cache file shows that the next run takes its tree
        // from the cache, not from the source.
        Files.write(home.resolve("zpe/zpec/" + key), YASSParser.parse("print(\"cached\")").toBytes());
        assertTrue(zpe(home, "-r", "z.yas").out().contains("cached"));
        Files.writeString(home.resolve("z.yas"), "print(\"changed\")\n");
        // Changed source has a different key, so it is parsed again and a second entry appears,
        // giving two entries in the list.
        assertTrue(zpe(home, "-r", "z.yas").out().contains("changed"));
        String list = zpe(home, "--zpec", "list").out();
        assertEquals(2, list.lines().filter(l -> l.matches("[0-9a-f]{40}")).count(), list);
        assertTrue(zpe(home, "--zpec", "purge").out().contains("purged"));
        assertTrue(zpe(home, "--zpec", "list").out().contains("No ZPEC caches"));
        // --zpec with no action prints a usage text that names the purge action.
        assertTrue(zpe(home, "--zpec").out().contains("--zpec purge"));
    }

    @Test
    void nativeBundleCarriesTheProgram(@TempDir Path home) throws Exception {
        Files.writeString(home.resolve("app.yas"), "function main($args)\n return $args[0] + 1\nend function\n");
        // --native makes a bundle; the input line answers the name prompt, and the manifest then
        // holds that name along with wait, set by --wait.
        Result r = ZPEProcess.run(home, "Bundle\n", "-c", "app.yas", "--native", "-o", "app.bin", "--wait");
        assertTrue(r.out().contains("Status code: 0x00"), r.out() + r.err());
        ZPEBundledAppPackage app = ZPEBundledAppPackage.fromZipBytes(ZPEBundledAppLoader.loadBundledPayload(home.resolve("app.bin")));
        assertTrue(app.getManifestJson().contains("\"name\":\"Bundle\"") && app.getManifestJson().contains("\"wait\":true"));
        HashMap<String, solnotra.zpe.core.interfaces.ZPEType> params = new HashMap<>();
        params.put("$args", new ZPEList(java.util.List.of(new ZPEString("x"))));
        // Running the bundled tree with $args holding x returns x1, the string x joined with 1.
        assertEquals("x1", ZPEKit.runCode(IAST.fromBytes(app.getAstBytes()), params, 5).toString());
        // A plain source file carries no bundled payload.
        assertNull(ZPEBundledAppLoader.loadBundledPayload(home.resolve("app.yas")));
        assertTrue(ZPEProcess.run(home, "Bundle\n", "-c", "app.yas", "--native").out().contains("Status code: 0x00"));
        // Without -o, the bundle is written to a file called out.
        assertNotNull(ZPEBundledAppLoader.loadBundledPayload(home.resolve("out")));
        Files.writeString(home.resolve("bad.yas"), "function main()\n  print(\nend function\n");
        Result bad = ZPEProcess.run(home, "Bad\n", "-c", "bad.yas", "--native", "-o", "bad.bin");
        assertTrue(bad.out().contains("Status code: 0x01. Unsuccessful compile.") && bad.out().contains("Error on line 3"), bad.out() + bad.err());
        // A failed native compile leaves no output file.
        assertFalse(Files.exists(home.resolve("bad.bin")));
    }

    @Test
    void passwordsEntryPointsAliasesAndFolding(@TempDir Path dir) throws Exception {
        String out = dir.resolve("a.yex").toString();
        String main = "function main($args)\n return 6 * 7\nend function\n";
        YASSCompiler.CompileDetails details = new YASSCompiler.CompileDetails();
        // Passing an extra path that does not exist makes the compile fail, and no output is left
        // behind.
        assertThrows(CompileException.class, () -> new YASSCompiler().compile(main, out, details, true, null, new String[]{dir.resolve("gone").toString()}));
        assertFalse(Files.exists(dir.resolve("a.yex")));
        new YASSCompiler().compile(main, out, details, true, "pw", null);
        ZPERuntimeEnvironment env = new ZPERuntimeEnvironment(5);
        // An app compiled with a password refuses a missing or wrong password and runs with pw,
        // returning 6 * 7.
        assertThrows(PasswordException.class, () -> env.runApplication(out, new ZPEString[0], null));
        assertThrows(PasswordException.class, () -> env.runApplication(out, new ZPEString[0], "wrong"));
        assertEquals("42", env.runApplication(out, new ZPEString[0], "pw").toString());

        new YASSCompiler().compile("function f()\n return 1\nend function\n", out, details, true, null, null);
        // A compiled file with no main has no entry point.
        assertThrows(NoEntryPointException.class, () -> env.runApplication(out, new ZPEString[0], null));
        Files.writeString(dir.resolve("plain.yas"), main);
        assertThrows(NonExecutableFileException.class, () -> env.runApplication(dir.resolve("plain.yas").toString(), null, null));
        // Plain source is not an executable file, and reading it as a compiled application gives
        // null.
        assertNull(env.readCompiledApplication(dir.resolve("plain.yas").toString()));

        // ALIASES and OPTIMISE_COMPILES are static, so their old values are kept here and put back
        // in finally for the tests that follow.
        Map<String, String> aliases = ZPEInstance.ALIASES;
        ZPEInstance.ALIASES = Map.of("echo", "print");
        ZPEInstance.OPTIMISE_COMPILES = true;
        try {
            YASSCompiler c = new YASSCompiler();
            c.compile("function main($args)\n if (1)\n  echo(echo(1))\n end if\n return 2 * 3 + 1\nend function\n", out, details, true, null, null);
            // echo(echo(1)) holds two echo calls, so two aliases are replaced.
            assertEquals(2, c.replacedAliasesCount);
            IAST body = YASSCompiler.read(out).getTree(null).left.left;
            assertEquals("print", body.left.left.id);
            // With optimising on, 2 * 3 + 1 is folded into the single number 7 in the return
            // statement.
            assertEquals(YASSByteCodes.NUMBER, body.next.left.type);
            assertEquals("7", body.next.left.id);
        } finally {
            ZPEInstance.ALIASES = aliases;
            ZPEInstance.OPTIMISE_COMPILES = false;
        }
    }
}
