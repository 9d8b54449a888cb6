/*
 * Holds YASS values in an ordered ArrayList that can be added to, read and replaced by index, and
 * iterated. Bulk adds turn non-YASS objects into strings. Equality and hash follow the items in
 * order.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A YASS list value.
 */
public class ZPEList implements ZPEType, Iterable<ZPEType> {
    private final List<ZPEType> items = new ArrayList<>();

    public ZPEList() {
    }

    /**
     * Makes a list of the given items; text items become strings.
     */
    public ZPEList(Collection<?> items) {
        addAll(items);
    }

    public void add(ZPEType item) {
        items.add(item);
    }

    /**
     * Adds every item; text items become strings.
     */
    public void addAll(Collection<?> values) {
        for (Object o : values) {
            // Other objects become strings of their String.valueOf text, so 5 becomes the string
            // "5" and null becomes "null".
            items.add(o instanceof ZPEType ? (ZPEType) o : new ZPEString(String.valueOf(o)));
        }
    }

    public ZPEType get(int index) {
        // An index outside 0 to size-1 throws IndexOutOfBoundsException.
        return items.get(index);
    }

    public void set(int index, ZPEType value) {
        items.set(index, value);
    }

    public int size() {
        return items.size();
    }

    @Override
    public Iterator<ZPEType> iterator() {
        return items.iterator();
    }

    @Override
    public String toString() {
        // Items are joined with ", " inside brackets, e.g. strings a and b print as [a, b].
        return items.stream().map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZPEList && ((ZPEList) o).items.equals(items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
