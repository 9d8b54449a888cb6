package solnotra.zpe.core.executables;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Reads the application bundled at the end of a native executable. A bundle is the executable
 * followed by the package's ZIP bytes, their length (8 bytes) and the magic word {@link #MAGIC}.
 */
public class ZPEBundledAppLoader {
    /**
     * The word that ends an executable with a bundled application.
     */
    public static final byte[] MAGIC = "ZPEBNDL1".getBytes(StandardCharsets.US_ASCII);
    /**
     * 8 bytes for the length as a long plus the 8 bytes of the magic word: 16 in all.
     */
    private static final int TRAILER_LENGTH = 8 + MAGIC.length;

    /**
     * @return the bundled package's ZIP bytes, or null when the file has none or cannot be read
     */
    public static byte[] loadBundledPayload(Path executable) {
        try (RandomAccessFile file = new RandomAccessFile(executable.toFile(), "r")) {
            long size = file.length();
            if (size < TRAILER_LENGTH) {
                return null;
            }
            file.seek(size - TRAILER_LENGTH);
            long length = file.readLong();
            byte[] magic = new byte[MAGIC.length];
            file.readFully(magic);
            // The length must be positive and fit before the trailer, so a plain executable or a
            // damaged trailer gives null.
            if (!Arrays.equals(magic, MAGIC) || length <= 0 || length > size - TRAILER_LENGTH) {
                return null;
            }
            byte[] payload = new byte[(int) length];
            // With size 1000 and length 100 the payload starts at byte 884 (1000 − 16 − 100).
            file.seek(size - TRAILER_LENGTH - length);
            file.readFully(payload);
            return payload;
        } catch (IOException e) {
            return null;
        }
    }
}
