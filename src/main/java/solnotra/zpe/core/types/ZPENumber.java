/*
 * Keeps every number as a double, so the int constructor widens and intValue truncates toward
 * zero; for example, 2.9 gives 2 and -2.9 gives -2.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A YASS number value. Integral values print without a decimal part.
 */
public class ZPENumber implements ZPEType {
    private final double value;

    public ZPENumber(int value) {
        this.value = value;
    }

    public ZPENumber(double value) {
        this.value = value;
    }

    public int intValue() {
        return (int) value;
    }

    public double doubleValue() {
        return value;
    }

    @Override
    public String toString() {
        // Whole values below 1e15 print as integers: 3.0 prints "3", 2.5 prints "2.5", and 1e16
        // prints "1.0E16".
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZPENumber && ((ZPENumber) o).value == value;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }
}
