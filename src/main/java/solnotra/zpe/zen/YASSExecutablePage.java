package solnotra.zpe.zen;

import solnotra.zpe.core.IAST;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A YASS web page turned into its tree (see {@link ZENWebParser#parseToIAST}), saved and loaded
 * as a file of the serialised tree.
 */
public class YASSExecutablePage {
    private final IAST structure;

    public YASSExecutablePage(IAST structure) {
        this.structure = structure;
    }

    /**
     * Writes the page's tree to the file.
     */
    public static void save(YASSExecutablePage page, String path) throws IOException {
        // Files.write creates the file, or truncates an existing one before writing.
        Files.write(Path.of(path), page.structure.toBytes());
    }

    /**
     * Reads a page that {@link #save} wrote.
     *
     * @throws IOException when the file does not hold a page
     */
    public static YASSExecutablePage load(String path) throws IOException {
        // The whole file is read into memory before the tree is rebuilt from its bytes.
        return new YASSExecutablePage(IAST.fromBytes(Files.readAllBytes(Path.of(path))));
    }

    /**
     * @return the page's tree
     */
    public IAST getStructure() {
        return structure;
    }
}
