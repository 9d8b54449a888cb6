package solnotra.zpe.core;

/**
 * The byte codes of YASS.
 */
public class YASSByteCodes {
    public String symbolToString(byte code) { throw new UnsupportedOperationException("PENDING"); }
}
