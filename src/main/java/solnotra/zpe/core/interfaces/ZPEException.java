package solnotra.zpe.core.interfaces;

/**
 * A general failure raised by a ZPE extension, such as a transpiler, with a message for the user.
 */
public class ZPEException extends Exception {
    /**
     * Checked, so transpile declares it and its callers must handle it.
     */
    public ZPEException(String message) {
        super(message);
    }
}
