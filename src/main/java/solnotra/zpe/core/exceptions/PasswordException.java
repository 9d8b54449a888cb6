package solnotra.zpe.core.exceptions;

/**
 * Raised when a compiled file needs a password that is missing or wrong.
 */
public class PasswordException extends Exception {
    /**
     * Checked, so code that opens a protected file must handle it.
     */
    public PasswordException(String message) {
        super(message);
    }
}
