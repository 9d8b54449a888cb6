package solnotra.zpe.zpe_pm;

import java.io.IOException;

/**
 * ZPE-PM: the daemon that runs scripts sent to it over sockets.
 */
public class ZPEPMServer {
    public static void start(int port, int verbosity) throws IOException { throw new UnsupportedOperationException("PENDING"); }
    public static void start(int verbosity) throws IOException { throw new UnsupportedOperationException("PENDING"); }
}
