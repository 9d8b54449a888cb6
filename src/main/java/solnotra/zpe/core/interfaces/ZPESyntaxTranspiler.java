package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.IAST;

/**
 * Turns the tree of a YASS program into the code of another language. Plugins provide them
 * through META-INF/services.
 */
public interface ZPESyntaxTranspiler {
    /**
     * @return the name of the language, as given to -t
     */
    String getLanguageName();

    /**
     * @param tree the program's tree
     * @param className the name of the class or module to write
     * @return the program in the other language
     */
    String transpile(IAST tree, String className) throws ZPEException;
}
