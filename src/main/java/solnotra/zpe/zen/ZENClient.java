package solnotra.zpe.zen;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The client end of ZEN: sends YASS code to a ZEN server and reads its answer.
 */
public class ZENClient {
    private final String host;
    private final String key;
    private final int port;
    /**
     * This stays null until openConnection, so that must be called before sendZPECommand.
     */
    private ZENChannel channel;

    /**
     * @param key the key the server was started with
     * @param env the client's runtime; the code runs on the server, so it is not used
     */
    public ZENClient(String host, String key, int port, ZPERuntimeEnvironment env) {
        this.host = host;
        this.key = key;
        this.port = port;
    }

    /**
     * A client for a server without a key.
     */
    public ZENClient(String host, int port, ZPERuntimeEnvironment env) {
        this(host, null, port, env);
    }

    /**
     * Connects to the server.
     */
    public void openConnection() throws IOException {
        channel = new ZENChannel(new Socket(host, port), key);
    }

    /**
     * Runs code on the server.
     *
     * @return what it printed, what it returned and its error, one after the other; null when no
     * answer came (no connection, or the keys differ)
     */
    public String sendZPECommand(String code) {
        ZPEMap answer;
        try {
            // Map.of rejects null, so code must not be null. One request gets one answer, read
            // straight after it.
            channel.send(Map.of("command", code));
            answer = channel.receive();
        } catch (IOException e) {
            return null;
        }
        // null here means the server closed the connection.
        if (answer == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        // The parts come in this fixed order, and absent or blank ones are skipped. With output
        // "hi\n" and no result or error, the answer is "hi"; "ok" is never shown.
        for (String name : new String[]{"output", "result", "error"}) {
            ZPEType part = answer.get(name);
            String text = part == null ? "" : part.toString().stripTrailing();
            if (!text.isEmpty()) {
                parts.add(text);
            }
        }
        return String.join(System.lineSeparator(), parts);
    }

    /**
     * A prompt: each line typed is run on the server and its answer printed, until "exit".
     */
    public void openPersistentConnection() {
        try {
            openConnection();
        } catch (IOException e) {
            System.err.println("Could not connect to the ZENServer at " + host + ":" + port + ": " + e.getMessage());
            return;
        }
        System.out.println("Connected to " + host + ":" + port + ". Each line runs on the server; type exit to leave.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // try-with-resources closes the connection when the prompt ends, whether by exit, end of
        // input or a read error.
        try (ZENChannel open = channel) {
            System.out.print("> ");
            // "exit" with surrounding spaces also leaves, and so does the end of input. Blank
            // lines are not sent.
            for (String line; (line = input.readLine()) != null && !line.trim().equals("exit"); System.out.print("> ")) {
                if (!line.isBlank()) {
                    String answer = sendZPECommand(line);
                    System.out.println(answer == null ? "Failure." : answer);
                }
            }
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }
}
