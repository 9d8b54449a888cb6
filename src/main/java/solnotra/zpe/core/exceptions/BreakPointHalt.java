package solnotra.zpe.core.exceptions;

/**
 * Halts a YASS program at a breakpoint.
 */
public class BreakPointHalt extends Exception {
    /**
     * Checked, so any method that can stop at a breakpoint must declare it.
     */
    public BreakPointHalt(String message) {
        super(message);
    }
}
