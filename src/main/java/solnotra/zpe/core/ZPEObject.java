package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An instance of a structure: an id, named properties that scripts read and set with
 * {@code ->}, and native methods that scripts call with {@code ->name(...)}.
 */
public class ZPEObject implements ZPEType {
    private final String id;
    private final Map<String, ZPEType> properties = new LinkedHashMap<>();
    private final Map<String, ZPEModule.ZPEModuleMethod> methods = new LinkedHashMap<>();

    public ZPEObject(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Called by {@code new Name(args)} after the structure is made. Structures that take
     * arguments override it.
     */
    public void construct(ZPEType[] arguments, ZPERuntimeEnvironment env) {
    }

    public ZPEType getProperty(String name) {
        ZPEType value = properties.get(name);
        // A missing property reads as Undefined, never null. A property set to null also reads as
        // Undefined.
        return value == null ? Undefined.getInstance() : value;
    }

    public void setProperty(String name, ZPEType value) {
        // Setting an existing name replaces its value but keeps its first position.
        properties.put(name, value);
    }

    public Map<String, ZPEType> getProperties() {
        return properties;
    }

    public void addMethod(String name, ZPEModule.ZPEModuleMethod method) {
        methods.put(name, method);
    }

    public ZPEModule.ZPEModuleMethod getMethod(String name) {
        // Null when no method has that name.
        return methods.get(name);
    }

    @Override
    public String toString() {
        return id + " " + properties;
    }
}
