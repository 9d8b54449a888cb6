package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPELibrary;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads the plugins in the plugins folder.
 */
public class ZPEPluginManager {
    public static Map<String, ZPELibrary> IMPORTED_PLUGINS = new LinkedHashMap<>();

    public static ZPESyntaxTranspiler getTranspiler(String language) { throw new UnsupportedOperationException("PENDING"); }
    public static boolean isTrustedPluginJar(File jar) { throw new UnsupportedOperationException("PENDING"); }
    public static Object loadPlugin(File jar, boolean trusted) throws Exception { throw new UnsupportedOperationException("PENDING"); }
    public static void traverseDirectory(String dir) { /* PENDING: issue 7 */ }
    public static String[] getTrustedPlugins() { throw new UnsupportedOperationException("PENDING"); }
    public static int getLibrary(File jar) { throw new UnsupportedOperationException("PENDING"); }
}
