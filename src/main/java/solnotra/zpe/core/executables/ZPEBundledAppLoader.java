package solnotra.zpe.core.executables;

import java.nio.file.Path;

/**
 * Reads the application bundled at the end of a native executable.
 */
public class ZPEBundledAppLoader {
    public static byte[] loadBundledPayload(Path executable) { throw new UnsupportedOperationException("PENDING"); }
}
