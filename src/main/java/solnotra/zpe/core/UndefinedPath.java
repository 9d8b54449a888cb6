package solnotra.zpe.core;

/**
 * Stands for a path that has not been set.
 */
public final class UndefinedPath {
    private static final UndefinedPath INSTANCE = new UndefinedPath();

    /**
     * The private constructor makes INSTANCE the only object, so a check with == is enough.
     */
    private UndefinedPath() {
    }

    public static UndefinedPath getInstance() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "";
    }
}
