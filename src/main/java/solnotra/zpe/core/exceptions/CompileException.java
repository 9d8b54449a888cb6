package solnotra.zpe.core.exceptions;

/**
 * A syntax error found while YASS code is compiled. The line, when known, leads the message.
 */
public class CompileException extends Exception {
    private final Integer line;

    public CompileException(Integer line, String message) {
        super(line == null ? message : "Error on line " + line + ": " + message);
        this.line = line;
    }

    /**
     * @return the line of the error, or null when it is not known
     */
    public Integer getLine() {
        return line;
    }
}
