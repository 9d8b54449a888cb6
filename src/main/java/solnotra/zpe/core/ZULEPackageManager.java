package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;

/**
 * ZULE: downloads plugins and libraries from the web services.
 */
public class ZULEPackageManager {
    public static void installDefaultPlugins(boolean verbose) throws Exception { throw new UnsupportedOperationException("PENDING"); }
    public static void install(String name) throws Exception { throw new UnsupportedOperationException("PENDING"); }
    public static void list() throws MalformedJSONException { throw new UnsupportedOperationException("PENDING"); }
}
