package solnotra.zpe.core.exceptions;

/**
 * Raised when a file is not a compiled YASS executable.
 */
public class NonExecutableFileException extends Exception {
    /**
     * Checked, so code that loads a compiled file must handle it.
     */
    public NonExecutableFileException(String message) {
        super(message);
    }
}
