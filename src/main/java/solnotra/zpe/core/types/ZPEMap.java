/*
 * Stores runtime values keyed by runtime values in a backing map that the constructor chooses: a
 * HashMap, unless a subclass passes another map. The String overloads wrap their text in ZPEString
 * and delegate to the ZPEType methods. An entry put under "a" is therefore found by get("a"),
 * because ZPEString compares its text. Equality and hash come from the entries alone.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A YASS map value. Text keys and values become strings.
 */
public class ZPEMap implements ZPEType {
    private final Map<ZPEType, ZPEType> entries;

    public ZPEMap() {
        this(new HashMap<>());
    }

    /**
     * The map is kept as given, so its iteration order becomes the order of entrySet and toString.
     */
    protected ZPEMap(Map<ZPEType, ZPEType> entries) {
        this.entries = entries;
    }

    public void put(ZPEType key, ZPEType value) {
        entries.put(key, value);
    }

    public void put(String key, ZPEType value) {
        put(new ZPEString(key), value);
    }

    public void put(String key, String value) {
        put(new ZPEString(key), new ZPEString(value));
    }

    public void put(String key, boolean value) {
        put(new ZPEString(key), new ZPEBoolean(value));
    }

    /**
     * Takes only the keys that stringPropertyNames lists, defaults included, and stores each value
     * as a string, replacing the entry of any equal key.
     */
    public void putAll(Properties properties) {
        for (String key : properties.stringPropertyNames()) {
            put(key, properties.getProperty(key));
        }
    }

    public ZPEType get(ZPEType key) {
        return entries.get(key);
    }

    public ZPEType get(String key) {
        return get(new ZPEString(key));
    }

    public boolean containsKey(ZPEType key) {
        return entries.containsKey(key);
    }

    public boolean containsKey(String key) {
        return containsKey(new ZPEString(key));
    }

    public Set<Map.Entry<ZPEType, ZPEType>> entrySet() {
        return entries.entrySet();
    }

    public int size() {
        return entries.size();
    }

    @Override
    public String toString() {
        return entries.entrySet().stream().map(e -> e.getKey() + " => " + e.getValue())
                .collect(Collectors.joining(", ", "[", "]"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZPEMap && ((ZPEMap) o).entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }
}
