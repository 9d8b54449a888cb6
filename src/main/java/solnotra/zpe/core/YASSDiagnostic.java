package solnotra.zpe.core;

/**
 * A problem found in YASS code.
 */
public class YASSDiagnostic {
    public String getSeverity() { throw new UnsupportedOperationException("PENDING"); }
    public int getLine() { throw new UnsupportedOperationException("PENDING"); }
    public String getMessage() { throw new UnsupportedOperationException("PENDING"); }
}
