package solnotra.zpe.zen;

import solnotra.zpe.core.ZPERuntimeEnvironment;

import java.io.IOException;

/**
 * The client end of ZEN: sends YASS code to a ZEN server and reads its answer.
 */
public class ZENClient {
    public ZENClient(String host, String key, int port, ZPERuntimeEnvironment env) { throw new UnsupportedOperationException("PENDING"); }
    public ZENClient(String host, int port, ZPERuntimeEnvironment env) { throw new UnsupportedOperationException("PENDING"); }
    public void openConnection() throws IOException { throw new UnsupportedOperationException("PENDING"); }
    public String sendZPECommand(String code) { throw new UnsupportedOperationException("PENDING"); }
    public void openPersistentConnection() { throw new UnsupportedOperationException("PENDING"); }
}
