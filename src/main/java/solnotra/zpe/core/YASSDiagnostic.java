package solnotra.zpe.core;

/**
 * A problem found in YASS code by the analyser: a syntax error is an "Error", a call to an
 * unknown function a "Warning".
 */
public class YASSDiagnostic {
    private final String severity;
    private final int line;
    private final String message;

    /**
     * Nothing here limits severity to "Error" or "Warning" or checks the line; all three are
     * stored as given.
     */
    public YASSDiagnostic(String severity, int line, String message) {
        this.severity = severity;
        this.line = line;
        this.message = message;
    }

    public String getSeverity() {
        return severity;
    }

    public int getLine() {
        return line;
    }

    public String getMessage() {
        return message;
    }
}
