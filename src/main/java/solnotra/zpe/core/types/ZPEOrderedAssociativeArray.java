package solnotra.zpe.core.types;

import java.util.LinkedHashMap;

/**
 * A YASS map that keeps its keys in the order they were put in.
 */
public class ZPEOrderedAssociativeArray extends ZPEMap {
    /**
     * A LinkedHashMap keeps first-insertion order. Putting an existing key again keeps its place.
     */
    public ZPEOrderedAssociativeArray() {
        super(new LinkedHashMap<>());
    }
}
