package solnotra.zpe.core;

/**
 * Version information of LAME, the expression evaluator of the runtime.
 */
public class LAMEX3 {
    /**
     * A compile-time constant, so classes using it hold a copy and must be recompiled when it
     * changes.
     */
    public static final String VERSION = "3.0";
}
