package solnotra.zpe.core;

/**
 * The interactive YASS shell.
 */
public class YASSInteractiveInterpreter {
    public YASSInteractiveInterpreter() { throw new UnsupportedOperationException("PENDING"); }
}
