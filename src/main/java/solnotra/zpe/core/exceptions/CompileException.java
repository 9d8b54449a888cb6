package solnotra.zpe.core.exceptions;

/**
 * A syntax error found while YASS code is compiled. The line, when known, leads the message.
 */
public class CompileException extends Exception {
    private final Integer line;
    private final String detail;

    public CompileException(Integer line, String message) {
        super(line == null ? message : "Error on line " + line + ": " + message);
        this.line = line;
        this.detail = message;
    }

    /**
     * @return the message without the line
     */
    public String getDetail() {
        return detail;
    }

    /**
     * @return the line of the error, or null when it is not known
     */
    public Integer getLine() {
        return line;
    }
}
