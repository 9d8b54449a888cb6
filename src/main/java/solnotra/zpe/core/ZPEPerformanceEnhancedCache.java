package solnotra.zpe.core;

import java.util.List;

/**
 * ZPEC: keeps the trees of source files so that they need not be parsed again.
 */
public class ZPEPerformanceEnhancedCache {
    public static List<String> listCaches() { throw new UnsupportedOperationException("PENDING"); }
    public static void purge() { throw new UnsupportedOperationException("PENDING"); }
}
