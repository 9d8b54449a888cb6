package solnotra.zpe.core.executables;

import solnotra.zpe.core.YASSCompiler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipOutputStream;

/**
 * A bundled application: a ZIP of {@code manifest.json} (name, wait, compiler_version,
 * compiled_time) and {@code ast.bin} (the serialised program tree).
 */
public class ZPEBundledAppPackage {
    private final String manifestJson;
    private final byte[] astBytes;

    /**
     * @param manifestJson the manifest, or null
     * @param astBytes the serialised program tree
     */
    public ZPEBundledAppPackage(String manifestJson, byte[] astBytes) {
        this.manifestJson = manifestJson;
        this.astBytes = astBytes;
    }

    /**
     * @return the package read from its ZIP bytes; a missing entry is null
     */
    public static ZPEBundledAppPackage fromZipBytes(byte[] zip) {
        try {
            Map<String, byte[]> entries = YASSCompiler.readEntries(new ByteArrayInputStream(zip));
            byte[] manifest = entries.get("manifest.json");
            // The manifest is decoded as UTF-8, matching toZipBytes; a ZIP without ast.bin gives a
            // package whose tree bytes are null.
            return new ZPEBundledAppPackage(manifest == null ? null : new String(manifest, StandardCharsets.UTF_8), entries.get("ast.bin"));
        } catch (IOException e) {
            // Rethrown unchecked, so a failed read surfaces as UncheckedIOException and callers
            // need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the package as ZIP bytes
     */
    public byte[] toZipBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the end of the ZIP, so the bytes are taken only after
        // this block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The manifest must not be null here, or getBytes throws NullPointerException.
            YASSCompiler.putEntry(zip, "manifest.json", manifestJson.getBytes(StandardCharsets.UTF_8));
            YASSCompiler.putEntry(zip, "ast.bin", astBytes);
        }
        return bytes.toByteArray();
    }

    /**
     * @return the serialised program tree
     */
    public byte[] getAstBytes() {
        // The array is returned as held, so changing it changes this package.
        return astBytes;
    }

    /**
     * @return the manifest JSON, or null when there is none
     */
    public String getManifestJson() {
        return manifestJson;
    }
}
