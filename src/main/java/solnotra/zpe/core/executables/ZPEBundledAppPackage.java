package solnotra.zpe.core.executables;

/**
 * A bundled application: its manifest and its program tree.
 */
public class ZPEBundledAppPackage {
    public static ZPEBundledAppPackage fromZipBytes(byte[] zip) { throw new UnsupportedOperationException("PENDING"); }
    public byte[] getAstBytes() { throw new UnsupportedOperationException("PENDING"); }
    public String getManifestJson() { throw new UnsupportedOperationException("PENDING"); }
}
