/*
 * Wraps a Java boolean as an immutable YASS value whose equality and hash follow the wrapped
 * value.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A YASS boolean value.
 */
public class ZPEBoolean implements ZPEType {
    private final boolean value;

    public ZPEBoolean(boolean value) {
        this.value = value;
    }

    /**
     * Each call makes a new instance, so compare results with equals rather than ==.
     */
    public static ZPEBoolean TRUE() {
        return new ZPEBoolean(true);
    }

    public static ZPEBoolean FALSE() {
        return new ZPEBoolean(false);
    }

    public boolean toBoolean() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZPEBoolean && ((ZPEBoolean) o).value == value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }
}
