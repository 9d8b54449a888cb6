package solnotra.zpe.zen;

import solnotra.FileHelperFunctions;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server end of ZEN: runs the YASS code that clients send. Each command runs in a new
 * runtime at the server's permission level, with the prepended file's text before it, and is
 * answered with {"ok", "output", "result", "error"}.
 */
public class ZENServer {
    /**
     * These are set in Start before any serving thread starts, so the threads see the values.
     */
    private int permissionLevel;
    private String key;
    private String prelude = "";

    /**
     * Listens on the port and serves each client in a thread of its own, until the process ends.
     *
     * @param key the key that both ends share, or null for plain text
     * @param prependFile the file whose text goes before every command, or null
     */
    public void Start(int port, int permissionLevel, String key, String prependFile) {
        this.permissionLevel = permissionLevel;
        this.key = key;
        try (ServerSocket server = new ServerSocket(port)) {
            if (prependFile != null) {
                // The prelude is read once, when the server starts. The added line separator puts
                // each command on a line of its own.
                prelude = FileHelperFunctions.readFileAsString(prependFile, "utf-8") + System.lineSeparator();
            }
            // The loop ends only when accept throws; the server socket is then closed.
            while (true) {
                Socket client = server.accept();
                // Each client gets its own thread, with no limit on how many.
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException e) {
            System.err.println("The ZENServer stopped: " + e.getMessage());
        }
    }

    /* Answers each command of one client until it leaves or sends a line that cannot be read. */
    private void serve(Socket socket) {
        try (ZENChannel channel = new ZENChannel(socket, key)) {
            for (ZPEMap request; (request = channel.receive()) != null; ) {
                ZPEType command = request.get("command");
                // A request without a command runs just the prelude.
                channel.send(run(command == null ? "" : command.toString()));
            }
        } catch (IOException ignored) {
            // The client left or used another key: the connection ends.
        }
    }

    /**
     * Runs one command in a new runtime.
     *
     * @return the answer: ok, what it printed, what it returned and its error
     */
    private Map<String, Object> run(String command) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Each command gets a new runtime, so nothing one command sets is seen by the next, even
        // from the same client.
        ZPERuntimeEnvironment env = new ZPERuntimeEnvironment(permissionLevel);
        env.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        Map<String, Object> answer = new LinkedHashMap<>();
        ZPEType result = null;
        String error = null;
        try {
            // Only Exceptions are caught. An Error such as StackOverflowError ends this client's
            // thread and closes its connection.
            result = env.interpret(prelude + command, null);
        } catch (ExitHalt ignored) {
            // exit() ends the command; what it printed is still the answer.
        } catch (Exception e) {
            error = e.getMessage();
        }
        // "ok" means no error message was recorded.
        answer.put("ok", error == null);
        answer.put("output", printed.toString(StandardCharsets.UTF_8));
        // An empty result is sent as null, so the client leaves it out.
        answer.put("result", result == null || result.toString().isEmpty() ? null : result.toString());
        answer.put("error", error);
        return answer;
    }
}
