package solnotra.zpe.zen;

import solnotra.zpe.core.IAST;

import java.io.IOException;

/**
 * A YASS web page turned into its tree, saved and loaded as a file.
 */
public class YASSExecutablePage {
    public YASSExecutablePage(IAST structure) { throw new UnsupportedOperationException("PENDING"); }
    public static void save(YASSExecutablePage page, String path) throws IOException { throw new UnsupportedOperationException("PENDING"); }
    public static YASSExecutablePage load(String path) throws IOException { throw new UnsupportedOperationException("PENDING"); }
    public IAST getStructure() { throw new UnsupportedOperationException("PENDING"); }
}
