package solnotra.zpe.zen;

/**
 * The server end of ZEN: runs the YASS code that clients send.
 */
public class ZENServer {
    public ZENServer() { throw new UnsupportedOperationException("PENDING"); }
    public void Start(int port, int permissionLevel, String key, String prependFile) { throw new UnsupportedOperationException("PENDING"); }
}
