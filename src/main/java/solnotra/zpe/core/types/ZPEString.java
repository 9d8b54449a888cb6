/*
 * Wraps one Java string, null allowed; printing gives the text itself, and equality and hash
 * follow the text, so two instances with the same text are one map key.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Objects;

/**
 * A YASS string value.
 */
public class ZPEString implements ZPEType {
    private final String value;

    public ZPEString(String value) {
        this.value = value;
    }

    public static ZPEString newStr(String value) {
        return new ZPEString(value);
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZPEString && Objects.equals(value, ((ZPEString) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
