/*
 * Runs a script in debug mode (-d) with a TCP port and --use_zpe_events, connects to it as a
 * client, and reads all it sends. The breakpoint report must reach both the console and the
 * client, listing each variable with its scope and value, and the client must also receive line
 * events. The process must exit with 0 without running past breakpoint(). Under -r the same script
 * stops at breakpoint() without printing a report.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZPEDebugModeTest {

    @Test
    void breakpointReportGoesToConsoleAndClientAndRunAloneHaltsSilently(@TempDir Path home) throws Exception {
        // The loop keeps the run going long enough for the client to connect.
        Files.writeString(home.resolve("b.yas"), String.join("\n",
                "$n = 0",
                "while ($n < 200000)",
                "  $n++",
                "end while",
                "function main($args)",
                "  $local = \"x\"",
                "  breakpoint()",
                "  print(\"not reached\")",
                "end function", ""));
        int port;
        // Binding port 0 and closing the socket at once yields a port that is free at that moment
        // for the debug server to take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The working directory is home, so the relative b.yas resolves there; closing standard
        // input leaves the process nothing to read.
        Process p = ZPEProcess.start(home, home, false, "-d", "b.yas", "-port", String.valueOf(port), "--use_zpe_events", "-args", "a");
        p.getOutputStream().close();
        String received;
        try (Socket client = connect(port)) {
            // Reads until the debug side closes the connection.
            received = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        for (String report : new String[]{out, received}) {
            assertTrue(report.contains("YASS Program Breakpoint:"), report);
            // The loop leaves $n at 200000 as a global, while $args and $local are listed with the
            // scope main.
            assertTrue(report.contains("$n [global] -> 200000"), report);
            assertTrue(report.contains("$args [main] -> [a]"), report);
            assertTrue(report.contains("$local [main] -> x"), report);
            assertFalse(report.contains("not reached"), report);
        }
        assertTrue(received.contains("line 3\n") && received.contains("line 7\n"), "line events");

        ZPEProcess.Result r = ZPEProcess.run(home, "", "-r", "b.yas");
        assertEquals(0, r.status(), r.err());
        assertFalse(r.out().contains("Breakpoint") || r.out().contains("not reached"), r.out());
    }

    private static Socket connect(int port) throws Exception {
        // Retries every 10 ms until the server accepts. The failure from the 2001st attempt, after
        // about 20 seconds, is rethrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i == 2000) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }
    }
}
