/*
 * Copies the stubs/data tree into a temporary folder and adds release, nightly and package files
 * to it. Before any test, it starts stubs/ServicesStub.java as a child JVM serving that folder on
 * a free loopback port. Each test writes a home whose config points SERVICES_URL at that port,
 * runs ZPE in child processes through ZPEProcess, and checks output and files in the home or in
 * the data folder. The plugin jars come from ZPEPluginTest.buildJars, redirected into this class's
 * temp folder. versionsAndNoService instead calls the updater in this JVM, swapping two static
 * settings and restoring them afterwards.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEProcess.Result;
import solnotra.zpe.zen.ZENTest;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs that reach the maker's web services, run against stubs/ServicesStub.java on a free
 * loopback port, and the rules of the updater.
 */
class ZPEServicesTest {
    /**
     * The message ZPE prints to standard error when a services call fails.
     */
    static final String ONLINE_ERROR = "There was an error connecting to ZPE Online.";
    @TempDir
    static Path dir;
    /**
     * data is the folder the services process serves; release is kept so a test can move a jar out
     * of it and back.
     */
    static Path data, release;
    static Process stub;
    static String url;

    @BeforeAll
    static void startStub() throws Exception {
        data = dir.resolve("data");
        // Files.walk yields the root first, and copying a folder makes an empty one, so each
        // folder exists before the files under it are copied.
        try (Stream<Path> files = Files.walk(Path.of("stubs/data"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, data.resolve(Path.of("stubs/data").relativize(f).toString()));
            }
        }
        // Two releases with different versions let the update tests see the newest chosen and,
        // once it is moved aside, the older one.
        release = Files.createDirectories(data.resolve("update/release"));
        // Each jar holds only a short word, so tests can tell which one was installed by reading
        // zpe.jar.
        Files.writeString(release.resolve("zpe-1.14.10-Oakwood.jar"), "newer");
        Files.writeString(release.resolve("zpe-1.14.6.jar"), "older");
        Files.writeString(Files.createDirectories(data.resolve("update/nightly")).resolve("zpe-1.15.0.jar"), "nightly");
        // ZPEPluginTest's @TempDir is set only when that class runs, so its static folder is
        // pointed here first and the jars land in this class's temp folder.
        ZPEPluginTest.build = Files.createDirectories(dir.resolve("plugin"));
        ZPEPluginTest.buildJars();
        // The example jar is served as a default package named Example, version 1.0.
        Files.copy(ZPEPluginTest.example, Files.createDirectories(data.resolve("zule/default")).resolve("Example-1.0.jar"));
        int port = ZENTest.freePort();
        url = "http://127.0.0.1:" + port;
        // Runs the single-file source with the java launcher, passing the port and the data
        // folder.
        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/ServicesStub.java", "" + port, data.toString()).start();
        // Polls by connecting every 100 ms until the server accepts, failing the setup after 300
        // tries, about 30 s.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                assertTrue(i < 300, "The stand-in did not start.");
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopStub() {
        // destroy asks the services process to end so it does not outlive the tests.
        stub.destroy();
    }

    /* A home whose settings point SERVICES_URL at the stand-in, with extra settings lines. */
    static Path home(Path home, String... settings) throws IOException {
        // Writes a whole config with only SERVICES_URL and the given lines; since ZPEProcess
        // writes its own config only when none exists, this one is kept.
        Files.writeString(Files.createDirectories(home.resolve("zpe")).resolve("config.properties"),
                "SERVICES_URL=" + url + "\n" + String.join("\n", settings));
        return home;
    }

    static Result zpe(Path home, String input, String... args) throws Exception {
        return ZPEProcess.run(home, input, args);
    }

    /**
     * Online files are listed by their SHA-1 hash, so the hashes are computed here from the served
     * files to match them.
     */
    static String sha1(Path f) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f)));
    }

    @Test
    void onlineFilesAreListedPrintedAndCompiled(@TempDir Path home) throws Exception {
        home(home);
        String greetings = sha1(data.resolve("online/greetings.yas")), squares = sha1(data.resolve("online/squares.yas"));
        Result r = zpe(home, "", "-o");
        assertTrue(r.out().contains("greetings => " + greetings) && r.out().contains("squares => " + squares), r.out());
        // A successful listing must not print the connection error.
        assertFalse(r.err().contains(ONLINE_ERROR), r.err());
        assertTrue(zpe(home, "", "-o", greetings).out().contains("return \"Hello, \" + $name + \"!\""));
        assertFalse(zpe(home, "", "-o", squares, "-f").out().contains("function squares"));
        // Imports are resolved by name through the services, so the script runs the downloaded
        // functions.
        String out = zpe(home, "", "-i", "import \"greetings\"\nimport \"squares\"\nprint(hello(\"Ann\"), squares(3))").out();
        assertTrue(out.contains("Hello, Ann! [1, 4, 9]"), out);
        // A hash that names no served file ends in the connection error.
        assertTrue(zpe(home, "", "-o", "0000").err().contains(ONLINE_ERROR));
    }

    @Test
    void zuleListsAndInstallsPackages(@TempDir Path home) throws Exception {
        home(home);
        String out = zpe(home, "", "--zule", "list").out();
        assertTrue(out.contains("textlib 1.0 (library)") && out.contains("Example 1.0 (plugin, default)"), out);
        // A library installs into zpe/lib as textlib.yex and the run ends with status 0.
        assertEquals(0, zpe(home, "", "--zule", "install", "textlib").status());
        assertTrue(Files.exists(home.resolve("zpe/lib/textlib.yex")));
        zpe(home, "", "--zule", "install", "Example");
        Path plugin = home.resolve("zpe/plugins/Example.jar");
        // The plugin is installed byte for byte as the served jar.
        assertArrayEquals(Files.readAllBytes(ZPEPluginTest.example), Files.readAllBytes(plugin));
        Files.delete(plugin);
        // After the plugin is deleted, install --plugins fetches it again.
        zpe(home, "", "--zule", "install", "--plugins");
        assertTrue(Files.exists(plugin));
        // One script uses both the installed library and the installed plugin.
        out = zpe(home, "", "-i", "import \"textlib\"\nprint(repeat_text(\"ab\", 2), greet(\"Bo\"))").out();
        assertTrue(out.contains("abab Hello, Bo!"), out);
        assertTrue(zpe(home, "", "--zule").out().contains("--zule install --plugins"));
        // An unknown package ends with status 1 and an error naming it.
        Result r = zpe(home, "", "--zule", "install", "nosuch");
        assertEquals(1, r.status());
        assertTrue(r.err().contains("Error within vector nosuch"), r.err());
    }

    @Test
    void updateReplacesTheInstalledJar(@TempDir Path home) throws Exception {
        // home has already created the zpe folder, so the installed jar the updater replaces can
        // be written there.
        Path jar = Files.writeString(home(home).resolve("zpe/zpe.jar"), "installed");
        // Answering y accepts the update; 1.14.10 is the newest served release, so the jar holding
        // newer is installed.
        String out = zpe(home, "y\n", "--update").out();
        assertTrue(out.contains("Version 1.14.10 (\"Oakwood\") is now available") && out.contains("ZPE has been updated successfully."), out);
        assertEquals("newer", Files.readString(jar));
        // --nightly takes its jar from the nightly folder instead.
        zpe(home, "y\n", "--update", "--nightly");
        assertEquals("nightly", Files.readString(jar));
        // Moving the newest release aside leaves 1.14.6 as the latest; finally moves it back so
        // later tests still see it.
        Path newer = Files.move(release.resolve("zpe-1.14.10-Oakwood.jar"), dir.resolve("aside.jar"));
        try {
            out = zpe(home, "y\n", "--update").out();
            // Without --force the update is not offered, and zpe.jar keeps the nightly.
            assertTrue(out.contains("The latest release version is 1.14.6 () and you are running " + ZPE.getVersionNumber()), out);
            assertEquals("nightly", Files.readString(jar));
            // --force installs the latest release even though it was not offered above.
            out = zpe(home, "y\n", "--update", "--force").out();
            assertTrue(out.contains("Version 1.14.6 is available to download."), out);
            assertEquals("older", Files.readString(jar));
        } finally {
            Files.move(newer, release.resolve("zpe-1.14.10-Oakwood.jar"));
        }
    }

    @Test
    void startCheckMarksAnUpdateAndScriptsReachTheServices(@TempDir Path home) throws Exception {
        home(home);
        Path marker = home.resolve("zpe/zpe.update");
        // Starts a shell without waiting, so the test can watch for the update marker while it
        // runs.
        Process shell = ZPEProcess.start(home, home, false, "-i");
        // Waits up to about 10 s for the marker; closing standard input then ends the shell.
        for (int i = 0; i < 100 && !Files.exists(marker); i++) {
            Thread.sleep(100);
        }
        shell.getOutputStream().close();
        shell.waitFor();
        // Both service calls must print true; the feedback is stored by the service as JSON in
        // feedback.txt, and update_zpe installs the newer release.
        String out = zpe(home, "", "-i", "print(ZPE::feedback(\"text\", \"me@example.org\"), ZPE::update_zpe())", "-level", "5").out();
        assertTrue(out.contains("A new version of ZPE is available.") && out.contains("true true"), out);
        assertTrue(Files.readString(data.resolve("feedback.txt")).contains("{\"message\":\"text\",\"email\":\"me@example.org\"}"));
        assertEquals("newer", Files.readString(home.resolve("zpe/zpe.jar")));
    }

    @Test
    void serverUpdatesFirst(@TempDir Path home) throws Exception {
        // The server runs with auto update on and is stopped right after starting, so zpe.jar must
        // already hold the newer jar by then.
        home(home, "SERVER_AUTO_UPDATE=true");
        int port = ZENTest.freePort();
        Process server = ZENTest.startServer(home, port, "-n", "" + port, "--silent");
        server.destroy();
        assertEquals("newer", Files.readString(home.resolve("zpe/zpe.jar")));
    }

    @Test
    void installCopiesTheRunningJar(@TempDir Path home) throws Exception {
        home(home);
        // The folder of compiled classes ZPE runs from is packed into running.jar so --install has
        // a jar to copy.
        Path classes = Path.of(ZPE.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path running = home.resolve("running.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(running)); Stream<Path> files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(classes.relativize(f).toString().replace('\\', '/')));
                Files.copy(f, out);
            }
        }
        // running.jar is first on the class path, so ZPE's classes load from it and it is the jar
        // --install copies.
        Process p = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + home,
                "-cp", running + java.io.File.pathSeparator + System.getProperty("java.class.path"), ZPE.class.getName(), "--install")).start();
        InputStream in = p.getInputStream();
        StringBuilder seen = new StringBuilder();
        // Reads one byte at a time until each prompt appears, then answers y; an early end of
        // stream fails with what was seen.
        for (String prompt : new String[]{"standard library", "trusted plugins"}) {
            while (seen.indexOf(prompt) < 0) {
                int c = in.read();
                assertTrue(c >= 0, seen.toString());
                seen.append((char) c);
            }
            p.getOutputStream().write("y\n".getBytes(StandardCharsets.UTF_8));
            p.getOutputStream().flush();
        }
        // Reads the rest until the process closes its output.
        seen.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        p.waitFor();
        Path zpe = home.resolve("zpe").toAbsolutePath();
        // The installer prints the line that adds the absolute zpe folder to PATH.
        assertTrue(seen.toString().contains("export PATH=\"$PATH:" + zpe + "\""), seen.toString());
        assertArrayEquals(Files.readAllBytes(running), Files.readAllBytes(zpe.resolve("zpe.jar")));
        // The launcher script runs the copied jar and passes on its arguments.
        assertTrue(Files.readString(zpe.resolve("zpe")).contains("java -jar \"" + zpe.resolve("zpe.jar") + "\" \"$@\""));
        assertTrue(Files.readString(zpe.resolve("config.properties")).contains("HAS_INSTALLED_LIBRARY=true"));
        assertTrue(Files.exists(zpe.resolve("plugins/Example.jar")));
        // The library installed at the first prompt is usable by a later run.
        String out = zpe(home, "", "-i", "import \"stdLib\"\nprint(max_of(2, 5), min_of(2, 5), sum_of([1, 2, 3]))").out();
        assertTrue(out.contains("5 2 6"), out);
    }

    @Test
    void versionsAndNoService(@TempDir Path home) throws Exception {
        // Parts compare as numbers, so 10 is newer than 9; a version with one more part is not
        // counted older by the shorter one.
        assertTrue(ZPEUpdater.isNewer("1.14.10", "1.14.9"));
        assertFalse(ZPEUpdater.isNewer("1.14.9", "1.14.10"));
        assertFalse(ZPEUpdater.isNewer("1.14.6.2612", ZPE.getVersionNumber()));
        assertFalse(ZPEUpdater.isNewer("1.14.6", "1.14.6.2612"));
        // INSTALL_PATH and SERVICES_URL are static and shared by this JVM, so they are saved here
        // and restored in finally.
        String installPath = ZPEInstance.INSTALL_PATH, services = ZPEInstance.SERVICES_URL;
        // The socket is never accepted from: connections queue but no reply comes, so the update
        // check waits.
        try (ServerSocket silent = new ServerSocket(0)) {
            ZPEInstance.INSTALL_PATH = home.toString();
            ZPEInstance.SERVICES_URL = "http://127.0.0.1:" + silent.getLocalPort();
            long start = System.nanoTime();
            ZPEUpdater.checkForUpdateInBackground(false);
            // Returning within 0.5 s shows the check runs in the background.
            assertTrue(System.nanoTime() - start < 500_000_000L);
            // The thread is found by its name; a daemon thread cannot keep the JVM alive.
            Thread check = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ZPE update check")).findFirst().orElseThrow();
            assertTrue(check.isDaemon());
            // Closing the socket makes the waiting request fail, so the check must end within the
            // 15 s join without writing zpe.update.
            silent.close();
            check.join(15000);
            assertFalse(check.isAlive());
            assertFalse(Files.exists(home.resolve("zpe.update")));
            // With nothing listening any more, listing online files throws IOException.
            assertThrows(IOException.class, ZPEOnline::listAllFiles);
        } finally {
            ZPEInstance.INSTALL_PATH = installPath;
            ZPEInstance.SERVICES_URL = services;
        }
    }
}
