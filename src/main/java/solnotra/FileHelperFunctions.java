package solnotra;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Helpers for reading and writing text files.
 */
public class FileHelperFunctions {

    public static String readFileAsString(String path) throws IOException {
        // The one-argument form always reads UTF-8.
        return readFileAsString(path, "utf-8");
    }

    public static String readFileAsString(String path, String charset) throws IOException {
        // An unknown charset name throws an unchecked exception from Charset.forName rather than
        // an IOException. Bytes that are invalid in the charset make Files.readString throw an
        // IOException.
        return Files.readString(Path.of(path), Charset.forName(charset));
    }

    /**
     * Writes text to a file, adding to its end when append is true.
     */
    public static void writeFile(String path, String text, boolean append) throws IOException {
        if (append) {
            // Without CREATE, appending to a file that does not exist would fail.
            Files.writeString(Path.of(path), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } else {
            // The default options create the file or cut an existing one to empty before writing.
            Files.writeString(Path.of(path), text, StandardCharsets.UTF_8);
        }
    }
}
