package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEOrderedAssociativeArray;
import solnotra.zpe.core.types.ZPEString;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named group of methods and constants that scripts reach as {@code Name::method()} and
 * {@code Name::CONSTANT}.
 */
public class ZPEModule {

    /**
     * A method of a module, described in the manual by its header and entry.
     */
    public interface ZPEModuleMethod {
        ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException;

        String manualHeader();

        String manualEntry();

        int permissionLevel();

        byte[] returnTypes();

        String version();
    }

    private final String name;
    /**
     * Insertion order is kept, and it is the order in which functions are listed by toMap and
     * ZPEKit. Adding a name again replaces the earlier entry.
     */
    private final Map<String, ZPEModuleMethod> methods = new LinkedHashMap<>();
    private final Map<String, ZPEType> constants = new LinkedHashMap<>();

    public ZPEModule(String name) {
        this.name = name;
    }

    /**
     * Registers a method in the given module under the name scripts call it by.
     */
    public void addMethod(ZPEModule owner, String name, ZPEModuleMethod method) {
        // The method goes into the map of owner, which need not be this module.
        owner.methods.put(name, method);
    }

    public void addConstant(String name, ZPEType value) {
        constants.put(name, value);
    }

    public String getName() {
        return name;
    }

    public Map<String, ZPEModuleMethod> getMethods() {
        // The live map, so changes through it alter the module.
        return methods;
    }

    public Map<String, ZPEType> getConstants() {
        return constants;
    }

    public String getModuleDescription() {
        return "The " + name + " module.";
    }

    /**
     * @return the module as a map of its description, functions, structures and constants
     */
    public ZPEType toMap() {
        ZPEMap map = new ZPEOrderedAssociativeArray();
        map.put("description", getModuleDescription());
        map.put("functions", new ZPEList(methods.keySet()));
        // Modules list no structures here; this is always an empty list.
        map.put("structures", new ZPEList());
        ZPEMap constantMap = new ZPEOrderedAssociativeArray();
        // Copied into a new map, so the script sees the constants in declaration order.
        for (Map.Entry<String, ZPEType> e : constants.entrySet()) {
            constantMap.put(e.getKey(), e.getValue());
        }
        map.put("constants", constantMap);
        return map;
    }
}
