package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEObject;

import java.util.Map;

/**
 * A plugin library: a jar in the plugins folder that names its implementation in
 * META-INF/services. Its functions are called from YASS by name and its structures are made with
 * {@code new}.
 */
public interface ZPELibrary {
    String getName();

    String getVersionInfo();

    /**
     * One flag per platform, so a library may report support for any mix of them.
     */
    boolean supportsLinux();

    boolean supportsMacOs();

    boolean supportsWindows();

    /**
     * @return the functions by the name scripts call them, or null for none
     */
    Map<String, ZPEPredefinedFunction> getFunctions();

    /**
     * @return the structures by the name scripts make them with, or null for none. Each class
     * has a public constructor without parameters.
     */
    Map<String, Class<? extends ZPEObject>> getObjects();
}
