package solnotra.zpe.core.exceptions;

/**
 * Raised when no transpiler is there for the language asked for.
 */
public class TranspilerNotFoundException extends Exception {
    /**
     * Checked, so code that picks a transpiler by language must handle it.
     */
    public TranspilerNotFoundException(String message) {
        super(message);
    }
}
