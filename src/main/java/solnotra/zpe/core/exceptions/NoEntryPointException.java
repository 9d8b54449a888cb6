package solnotra.zpe.core.exceptions;

/**
 * Raised when a compiled file is run as an application but has no main function.
 */
public class NoEntryPointException extends Exception {
    /**
     * Checked, so code that runs a file as an application must handle it.
     */
    public NoEntryPointException(String message) {
        super(message);
    }
}
