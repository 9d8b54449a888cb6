package solnotra.zpe.zpe_pm;

import java.io.IOException;

/**
 * The client of ZPE-PM: sends a script to the server and streams back what it prints.
 */
public class ZPEPMClient {

    public interface ZPEPMStreamListener {
        void onStdout(String text);

        void onStderr(String text);

        void onEnd(boolean ok, String error, long execMs);
    }

    public ZPEPMClient() { throw new UnsupportedOperationException("PENDING"); }
    public void streamFile(String host, int port, String file, int timeoutMs, ZPEPMStreamListener listener) throws IOException { throw new UnsupportedOperationException("PENDING"); }
    public void streamFile(String host, int port, String file, ZPEPMStreamListener listener) throws IOException { throw new UnsupportedOperationException("PENDING"); }
}
