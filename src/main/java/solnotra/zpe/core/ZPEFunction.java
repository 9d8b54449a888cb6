package solnotra.zpe.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A YASS function.
 */
public class ZPEFunction {
    public String name;
    public int scope;
    public Map<String, ZPEFunction> functionMap = new LinkedHashMap<>();
}
