package solnotra.zpe.core.exceptions;

/**
 * A fault raised while YASS code runs.
 */
public class ZPERuntimeException extends RuntimeException {
    /**
     * Unchecked, so it passes through methods that declare nothing, as packages() does.
     */
    public ZPERuntimeException(String message) {
        super(message);
    }
}
