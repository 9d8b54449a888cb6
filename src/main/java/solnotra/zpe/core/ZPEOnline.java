package solnotra.zpe.core;

import solnotra.zpe.core.types.ZPEList;

import java.util.Map;

/**
 * ZPE Online: the public YASS files of the web services.
 */
public class ZPEOnline {
    public static ZPEList listAllFiles() throws Exception { throw new UnsupportedOperationException("PENDING"); }
    public static Map<String, String> downloadAndCompileLibraryFile(String hash) throws Exception { throw new UnsupportedOperationException("PENDING"); }
}
