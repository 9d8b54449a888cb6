package solnotra.zpe.zpe_pm;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.zen.ZENChannel;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * The client of ZPE-PM: sends a script to the server and streams back what it prints.
 */
public class ZPEPMClient {

    /**
     * Receives a script's output as it comes. Each text is one line, led by the line break that
     * ends the text before it; onEnd comes last, and the last line's break is the listener's.
     */
    public interface ZPEPMStreamListener {
        void onStdout(String text);

        void onStderr(String text);

        void onEnd(boolean ok, String error, long execMs);
    }

    /**
     * Sends the file to the server and passes on what comes back until the script ends.
     *
     * @param timeoutMs the longest wait to connect and for each message; 0 waits for ever
     * @throws ConnectException when no server answers on the port
     */
    public void streamFile(String host, int port, String file, int timeoutMs, ZPEPMStreamListener listener) throws IOException {
        String code = Files.readString(Path.of(file));
        try (Socket socket = new Socket()) {
            try {
                // A timed-out connect is reported as ConnectException, the same as a refused one,
                // so callers have one case for "no server".
                socket.connect(new InetSocketAddress(host, port), timeoutMs);
            } catch (SocketTimeoutException e) {
                throw new ConnectException(e.getMessage());
            }
            // A timeout of 0 lets each receive wait for ever; otherwise a silent server ends the
            // stream with SocketTimeoutException.
            socket.setSoTimeout(timeoutMs);
            ZENChannel channel = new ZENChannel(socket, null);
            channel.send(Map.of("file", file, "code", code));
            // The first line has no break before it; every later line, stdout or stderr, gets one,
            // so the two streams stay in step.
            String lineBreak = "";
            for (ZPEMap message; (message = channel.receive()) != null; ) {
                String type = message.get("type").toString();
                if (type.equals("end")) {
                    ZPEType error = message.get("error");
                    // The error is passed on only when it is a string; otherwise the listener gets
                    // null.
                    listener.onEnd(((ZPEBoolean) message.get("ok")).toBoolean(), error instanceof ZPEString ? error.toString() : null,
                            (long) ((ZPENumber) message.get("ms")).doubleValue());
                    return;
                }
                String text = lineBreak + message.get("text");
                lineBreak = System.lineSeparator();
                if (type.equals("stderr")) {
                    listener.onStderr(text);
                } else {
                    listener.onStdout(text);
                }
            }
            // Reached only when the stream ends without an "end" message.
            throw new IOException("The ZPE-PM server closed the connection before the script ended.");
        }
    }

    /**
     * Sends the file to the server and passes on what comes back, without a time limit.
     */
    public void streamFile(String host, int port, String file, ZPEPMStreamListener listener) throws IOException {
        streamFile(host, port, file, 0, listener);
    }
}
