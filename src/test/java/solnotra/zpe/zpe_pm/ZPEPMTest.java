package solnotra.zpe.zpe_pm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEProcess;
import solnotra.zpe.core.ZPEProcess.Result;
import solnotra.zpe.zen.ZENTest;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ZPEPMTest {
    @TempDir
    Path home;

    /** What a client was sent: its stdout and stderr texts and the end. */
    static class Recorder implements ZPEPMClient.ZPEPMStreamListener {
        final StringBuilder out = new StringBuilder(), err = new StringBuilder();
        String end;

        public void onStdout(String text) {
            out.append(text);
        }

        public void onStderr(String text) {
            err.append(text);
        }

        public void onEnd(boolean ok, String error, long execMs) {
            end = ok + " " + error + " " + (execMs >= 0);
        }
    }

    private Recorder stream(int port, String file) throws IOException {
        Recorder r = new Recorder();
        new ZPEPMClient().streamFile("127.0.0.1", port, home.resolve(file).toString(), r);
        return r;
    }

    @Test
    void serverStreamsScripts() throws Exception {
        Files.writeString(home.resolve("s.yas"), "print(\"line\", 0)\nprint(\"line\", 1)\n");
        Files.writeString(home.resolve("bad.yas"), "print(\"before\")\n$x = 1 / 0\n");
        for (String tag : new String[]{"a", "b"}) {
            Files.writeString(home.resolve(tag + ".yas"), "for ($i = 0; $i < 300; $i++)\nprint(\"" + tag + "\")\nend for\n");
        }
        int port = ZENTest.freePort();
        String p = "" + port;
        Process server = ZENTest.startServer(home, port, "-p", p, "-v", "1", "--silent");
        try {
            Result r = ZPEProcess.run(home, "", "-l", "s.yas", "-p", p);
            assertEquals("line 0\nline 1\n", r.out());
            r = ZPEProcess.run(home, "", "-l", "s.yas", "-p", p, "-t");
            assertTrue(r.out().matches("line 0 \\d\\d:\\d\\d:\\S+\nline 1 \\d\\d:\\d\\d:\\S+\n"), r.out());
            r = ZPEProcess.run(home, "", "-l", "bad.yas", "-p", p);
            assertEquals("before\n", r.out());
            assertEquals("\nError on line 2: Division by zero.", r.err());
            r = ZPEProcess.run(home, "", "-l", "s.yas", "-p", "" + ZENTest.freePort());
            assertTrue(r.out().contains("It is possible ZPE-PM is not running on this port."), r.out());

            Recorder ok = stream(port, "s.yas"), bad = stream(port, "bad.yas");
            assertEquals("true null true", ok.end);
            assertEquals("false Error on line 2: Division by zero. true", bad.end);

            List<Recorder> both = new ArrayList<>(List.of(new Recorder(), new Recorder()));
            List<Thread> threads = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                int n = i;
                threads.add(new Thread(() -> both.set(n, assertDoesNotThrow(() -> stream(port, n == 0 ? "a.yas" : "b.yas")))));
                threads.get(i).start();
            }
            for (Thread t : threads) {
                t.join();
            }
            assertEquals("a" + "\na".repeat(299), both.get(0).out.toString());
            assertEquals("b" + "\nb".repeat(299), both.get(1).out.toString());
            assertTrue(new String(server.getInputStream().readNBytes(server.getInputStream().available())).contains("runs s.yas"));
        } finally {
            server.destroy();
        }
    }

    @Test
    void portInUseIsReported() throws Exception {
        ServerSocket held = null;
        try {
            held = new ServerSocket(8940);
        } catch (IOException alreadyTaken) {
            // Something else holds the default port: it is in use all the same.
        }
        Result r = ZPEProcess.run(home, "", "-p", "--silent");
        if (held != null) {
            held.close();
        }
        assertEquals(1, r.status());
        assertTrue(r.err().contains("The port 8940 is already in use."), r.err());
    }
}
