package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;

import java.util.List;

/**
 * ZPEC: keeps the trees of source files so that they need not be parsed again.
 */
public class ZPEPerformanceEnhancedCache {
    public static List<String> listCaches() { throw new UnsupportedOperationException("PENDING"); }
    public static IAST getTree(String code) throws CompileException { throw new UnsupportedOperationException("PENDING"); }
    public static void purge() { throw new UnsupportedOperationException("PENDING"); }
}
