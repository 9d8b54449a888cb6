package solnotra.zpe.zpe_pm;

import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.zen.ZENChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

/**
 * ZPE-PM: the daemon that runs scripts sent to it over sockets. A client sends {"file", "code"};
 * the script runs in its own runtime and thread, each line it prints is sent as
 * {"type":"stdout","text"} at once, an error as {"type":"stderr","text"}, and last comes
 * {"type":"end","ok","error","ms"}.
 */
public class ZPEPMServer {
    /**
     * The port used when none is given.
     */
    public static final int DEFAULT_PORT = 8940;

    /**
     * Serves on the default port until the process ends.
     *
     * @param verbosity 1 and up logs each request
     */
    public static void start(int verbosity) throws IOException {
        start(DEFAULT_PORT, verbosity);
    }

    /**
     * Serves on the port until the process ends.
     *
     * @param verbosity 1 and up logs each request
     * @throws java.net.BindException when the port is taken
     */
    public static void start(int port, int verbosity) throws IOException {
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("ZPE-PM is listening on port " + port + ".");
            while (true) {
                Socket client = server.accept();
                // Each client gets its own thread, so a long script never holds up accept.
                new Thread(() -> serve(client, verbosity)).start();
            }
        }
    }

    private static void serve(Socket socket, int verbosity) {
        try (ZENChannel channel = new ZENChannel(socket, null)) {
            ZPEMap request = channel.receive();
            // A client that closes before sending a request gets nothing back.
            if (request == null) {
                return;
            }
            if (verbosity >= 1) {
                System.out.println("[" + LocalTime.now().withNano(0) + "] " + socket.getRemoteSocketAddress() + " runs " + request.get("file"));
            }
            LineSender lines = new LineSender(channel);
            ZPERuntimeEnvironment env = new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);
            env.setOut(new PrintStream(lines, true, StandardCharsets.UTF_8));
            long start = System.nanoTime();
            String error = null;
            try {
                env.interpret(String.valueOf(request.get("code")), null);
            } catch (ExitHalt e) {
                // exit(0) counts as success; any other status becomes the error.
                if (!e.getMessage().equals("0")) {
                    error = "The script exited with status " + e.getMessage() + ".";
                }
            } catch (Exception e) {
                error = e.getMessage();
            }
            // The time is taken before the rest is sent, so it covers only the run.
            long ms = (System.nanoTime() - start) / 1_000_000;
            // The last unfinished line is sent before any stderr and the end message, which keeps
            // the order the client relies on.
            lines.sendRest();
            if (error != null) {
                channel.send(Map.of("type", "stderr", "text", error));
            }
            // Map.of rejects null values, so the error, which is null on success, is put into the
            // copy.
            Map<String, Object> end = new HashMap<>(Map.of("type", "end", "ok", error == null, "ms", ms));
            end.put("error", error);
            channel.send(end);
        } catch (IOException ignored) {
            // The client left: the connection ends.
        }
    }

    /* The out stream of a script: sends each line it prints as a stdout message. */
    private static class LineSender extends OutputStream {
        private final ZENChannel channel;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineSender(ZENChannel channel) {
            this.channel = channel;
        }

        @Override
        public void write(int b) throws IOException {
            // In UTF-8 the byte 0x0A only ever stands for '\n', so splitting bytes here never
            // breaks a character. The break itself is not sent.
            if (b == '\n') {
                send();
            } else {
                line.write(b);
            }
        }

        /* Sends what was printed after the last line break, if anything. */
        void sendRest() throws IOException {
            // An empty rest is not sent, but an empty line between two breaks is, since write
            // sends it directly.
            if (line.size() > 0) {
                send();
            }
        }

        private void send() throws IOException {
            String text = line.toString(StandardCharsets.UTF_8);
            line.reset();
            // A trailing '\r' is dropped, so "\r\n" and "\n" line ends give the same text.
            channel.send(Map.of("type", "stdout", "text", text.endsWith("\r") ? text.substring(0, text.length() - 1) : text));
        }
    }
}
