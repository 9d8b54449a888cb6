package solnotra.zpe.zen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEProcess;
import solnotra.zpe.core.ZPEProcess.Result;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

public class ZENTest {
    @TempDir
    Path home;

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a ZPE server in a child JVM and waits until it takes connections on the port. */
    public static Process startServer(Path home, int port, String... args) throws Exception {
        Process p = ZPEProcess.start(home, home, false, args);
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return p;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        p.destroyForcibly();
        throw new IOException("The server did not start.");
    }

    private Result client(String input, String... args) throws Exception {
        return ZPEProcess.run(home, input, args);
    }

    @Test
    void zenServersAnswerClients() throws Exception {
        Files.writeString(home.resolve("prelude.yas"), "$greeting = \"hello\"\nfunction twice($x)\nreturn $x * 2\nend function\n");
        String plain = "" + freePort(), keyed = "" + freePort();
        Process a = startServer(home, Integer.parseInt(plain), "-n", plain, "--silent");
        Process b = startServer(home, Integer.parseInt(keyed), "-n", keyed, "-k", "secret", "-f", "prelude.yas", "-level", "0");
        try {
            Result r = client("", "-n", plain, "-h", "127.0.0.1", "-r", "print(6 * 7)", "--silent");
            assertEquals(0, r.status());
            assertEquals("42", r.out().strip());
            r = client("print($greeting, twice(21))\nSystem::get_clipboard()\nexit\nprint(9)\n", "-n", keyed, "-h", "127.0.0.1", "-k", "secret", "--silent");
            assertTrue(r.out().contains("> hello 42"), r.out());
            assertTrue(r.out().contains("needs permission level 3 but this runtime runs at permission level 0"), r.out());
            assertFalse(r.out().contains("> 9"), r.out());
            r = client("", "-n", keyed, "-h", "127.0.0.1", "-k", "wrong", "-r", "print(1)", "--silent");
            assertEquals("Failure.", r.out().strip());
            assertEquals(1, r.status());
            assertTrue(new String(a.getErrorStream().readNBytes(a.getErrorStream().available())).contains("without a password"));
        } finally {
            a.destroy();
            b.destroy();
        }
        Result refused = client("", "-n", "" + freePort(), "--error", "2", "--silent");
        assertEquals(1, refused.status());
        assertTrue(refused.out().contains("The server will not start") && !refused.out().contains("Opening ZENServer"), refused.out());
    }

    @Test
    void webPagesRunAndSave() throws Exception {
        Files.writeString(home.resolve("page.html"), "<t><?yass $t = \"Shop\"\nprint($t) ?></t>\n<p><?yass print($t + 1) ?></p>");
        String page = "<t>Shop</t>\n<p>Shop1</p>\n";
        assertEquals(page, client("", "-w", "page.html", "--silent").out());
        assertTrue(client("", "-w", "page.html", "-o", "page.yep", "--silent").out().contains("saved to page.yep"));
        assertEquals(page, client("", "-w", "page.yep", "--execute", "--silent").out());
        assertEquals("File not found.", client("", "-w", "none.html", "--silent").err().strip());
    }

    @Test
    void pageWithTextOnlyIsUnchanged() {
        String text = "<p>a ?> b</p>\n\n";
        assertEquals(text, new ZENWebParser(3).parse(text, new HashMap<>()));
    }

    @Test
    void blockWithSyntaxErrorShowsItAndTheOthersRun() {
        String page = "<?yass $a = 1 ?>\n<b><?yass\nprint(1 +) ?></b>\n<?yass print($a) ?>";
        String out = new ZENWebParser(3).parse(page, new HashMap<>());
        assertTrue(out.startsWith("\n<b>Error on line 3: ") && out.endsWith("</b>\n1"), out);
    }
}
