package solnotra.generic;

/**
 * A name and a value held together.
 */
public class JBPair<N, V> {
    private final N name;
    private final V value;

    public JBPair(N name, V value) {
        this.name = name;
        this.value = value;
    }

    public N getName() {
        return name;
    }

    public V getValue() {
        return value;
    }
}
