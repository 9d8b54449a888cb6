package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * ZPEC: keeps the trees of source files in {@code zpec/<SHA-1 of the code>} under the install
 * path, so that the same code need not be parsed again.
 */
public class ZPEPerformanceEnhancedCache {

    private static File directory() {
        return new File(ZPEInstance.getInstallPath(), "zpec");
    }

    /**
     * @return the names of the cached trees, sorted
     */
    public static List<String> listCaches() {
        String[] names = directory().list();
        // The list is null when the folder does not exist yet, which gives an empty list.
        List<String> caches = new ArrayList<>(List.of(names == null ? new String[0] : names));
        caches.sort(null);
        return caches;
    }

    /**
     * @return the tree of the code: the cached one when there is one, else the parsed one, which
     * is then cached
     * @throws CompileException for a syntax error
     */
    public static IAST getTree(String code) throws CompileException {
        File cache;
        try {
            // The file is named by the lowercase hex SHA-1 of the UTF-8 code: 40 characters.
            // Identical code maps to the same file. SHA-1 is required on every Java platform, so
            // the catch should never run.
            cache = new File(directory(), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(code.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try {
            // Any read failure, a missing file included, is treated as a miss.
            return IAST.fromBytes(Files.readAllBytes(cache.toPath()));
        } catch (IOException e) {
            // A syntax error is thrown from here and nothing is cached.
            IAST tree = YASSParser.parse(code);
            try {
                // A failed write is only logged. The parsed tree is still returned, and the code
                // is parsed again next time.
                directory().mkdirs();
                Files.write(cache.toPath(), tree.toBytes());
            } catch (IOException ex) {
                ZPE.log("The ZPEC cache could not be written: " + ex.getMessage());
            }
            return tree;
        }
    }

    /**
     * Deletes every cached tree.
     */
    public static void purge() {
        for (String name : listCaches()) {
            // Failed deletions are ignored, so files that cannot be deleted stay.
            new File(directory(), name).delete();
        }
    }
}
