package solnotra.zpe.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A YASS function: its name, scope, parameters, body and documentation comment. The global
 * function of a runtime holds the program's functions in its {@code functionMap}.
 */
public class ZPEFunction implements Serializable {
    /**
     * fromNode only ever sets one of these two scope values.
     */
    public static final int PRIVATE_SCOPE = 0;
    public static final int PUBLIC_SCOPE = 2;

    public String name;
    public int scope;
    public List<String> parameters = new ArrayList<>();
    /**
     * Serializing a ZPEFunction works only if this tree, and every function in functionMap, is
     * serializable too.
     */
    public IAST body;
    public String documentation;
    /**
     * Keeps functions in the order they were put in.
     */
    public Map<String, ZPEFunction> functionMap = new LinkedHashMap<>();

    public ZPEFunction(String name, int scope) {
        this.name = name;
        this.scope = scope;
    }

    /**
     * @param definition a FUNCTION node, or a PRIVATE node holding one
     * @return the function it defines
     */
    public static ZPEFunction fromNode(IAST definition) {
        boolean isPrivate = definition.type == YASSByteCodes.PRIVATE;
        // A PRIVATE node holds the function in left. The parameters are a chain under middle,
        // linked through next.
        IAST node = isPrivate ? definition.left : definition;
        ZPEFunction f = new ZPEFunction(node.id, isPrivate ? PRIVATE_SCOPE : PUBLIC_SCOPE);
        for (IAST p = node.middle; p != null; p = p.next) {
            f.parameters.add(p.id);
        }
        f.body = node.left;
        // The documentation comment travels in value; anything there other than a String or null
        // throws ClassCastException.
        f.documentation = (String) node.value;
        return f;
    }
}
