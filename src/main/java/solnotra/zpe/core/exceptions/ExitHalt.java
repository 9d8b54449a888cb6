package solnotra.zpe.core.exceptions;

/**
 * Ends a YASS program. The message is the exit status.
 */
public class ExitHalt extends Exception {
    public ExitHalt(int status) {
        // Status 3 gives the message "3"; the message is the only place the status is kept.
        super(String.valueOf(status));
    }
}
