package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.core.interfaces.ZPELibrary;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Loads the plugins in the plugins folder. A plugin is a jar that names its
 * {@link ZPELibrary} classes in META-INF/services, and may name {@link ZPESyntaxTranspiler}
 * classes the same way. A plugin is trusted when its jar is signed by a certificate whose SHA-256
 * fingerprint is listed in /files/trusted_plugins.txt.
 */
public class ZPEPluginManager {
    /**
     * The loaded plugin libraries by their names.
     */
    public static Map<String, ZPELibrary> IMPORTED_PLUGINS = new LinkedHashMap<>();

    /**
     * Holds library names, not jar names.
     */
    private static final Set<String> TRUSTED_PLUGINS = new LinkedHashSet<>();
    /**
     * Loaders stay open for the process so the classes of loaded plugins can still be loaded.
     * Keyed by absolute path, so loading the same jar again replaces its entry.
     */
    private static final Map<File, URLClassLoader> LOADERS = new LinkedHashMap<>();

    /**
     * @param language the name of a language, in any case
     * @return the transpiler to that language that a loaded plugin provides, or null when there is
     * none
     */
    public static ZPESyntaxTranspiler getTranspiler(String language) {
        // Makes sure the plugin folder has been read before searching.
        ZPEKit.getPlugins();
        for (Map.Entry<File, URLClassLoader> jar : LOADERS.entrySet()) {
            try {
                // Transpilers are made afresh on every call. The first jar in load order whose
                // transpiler matches the language, ignoring case, wins.
                for (ZPESyntaxTranspiler t : services(ZPESyntaxTranspiler.class, jar.getValue())) {
                    if (t.getLanguageName().equalsIgnoreCase(language)) {
                        return t;
                    }
                }
            } catch (ServiceConfigurationError e) {
                ZPE.log("A transpiler in " + jar.getKey().getName() + " could not be made: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * @return true when every entry of the jar, but its manifest and signature files, is signed by
     * a certificate whose SHA-256 fingerprint is in the trusted list; false for an unsigned or
     * unreadable jar
     */
    public static boolean isTrustedPluginJar(File jar) {
        Set<String> trusted = new LinkedHashSet<>();
        try {
            for (String line : HelperFunctions.getResource("/files/trusted_plugins.txt").split("\\R")) {
                // For example, "AB:CD:…" and "abcd…" give the same entry. Blank lines and lines
                // starting with '#' are skipped.
                String fingerprint = line.replace(":", "").trim().toLowerCase();
                if (!fingerprint.isEmpty() && !fingerprint.startsWith("#")) {
                    trusted.add(fingerprint);
                }
            }
        } catch (IOException e) {
            // Without the list, no jar is trusted.
            return false;
        }
        // true makes JarFile verify signatures. A tampered entry throws SecurityException while it
        // is read, and the jar then counts as untrusted.
        try (JarFile file = new JarFile(jar, true)) {
            boolean signed = false;
            for (JarEntry entry : Collections.list(file.entries())) {
                String name = entry.getName();
                // "META-INF/" is 9 characters. Only files directly in that folder are skipped,
                // such as the manifest and signature files. Entries below it, such as
                // META-INF/services, must be signed.
                if (entry.isDirectory() || name.startsWith("META-INF/") && name.indexOf('/', 9) < 0) {
                    continue;
                }
                // The signers of an entry are known once it has been read through.
                try (InputStream in = file.getInputStream(entry)) {
                    in.readAllBytes();
                }
                // One entry without a trusted signer is enough to reject the whole jar.
                if (!signedByTrusted(entry.getCodeSigners(), trusted)) {
                    return false;
                }
                signed = true;
            }
            // A jar with no checked entries gives false.
            return signed;
        } catch (IOException | SecurityException | GeneralSecurityException e) {
            return false;
        }
    }

    private static boolean signedByTrusted(CodeSigner[] signers, Set<String> trusted) throws GeneralSecurityException {
        for (CodeSigner signer : signers == null ? new CodeSigner[0] : signers) {
            // The first certificate of the path is the signer's own. Its DER bytes are hashed and
            // written in lowercase hex to match the list.
            byte[] certificate = signer.getSignerCertPath().getCertificates().get(0).getEncoded();
            if (trusted.contains(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the libraries a jar names in META-INF/services into {@link #IMPORTED_PLUGINS}.
     *
     * @param trusted whether the jar is a trusted plugin
     * @return the first library of the jar, or null when it names none
     * @throws IOException when the jar cannot be read or a library in it cannot be made
     */
    public static Object loadPlugin(File jar, boolean trusted) throws IOException {
        // The parent is the core's loader, so plugin classes see the same ZPELibrary and
        // ZPESyntaxTranspiler types.
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, ZPEPluginManager.class.getClassLoader());
        List<ZPELibrary> libraries;
        try {
            // A provider that cannot be made becomes an IOException, which traverseDirectory logs.
            libraries = services(ZPELibrary.class, loader);
        } catch (ServiceConfigurationError e) {
            loader.close();
            throw new IOException(e.getMessage(), e);
        }
        if (libraries.isEmpty()) {
            loader.close();
            return null;
        }
        // Only jars that provide a library keep their loader. Transpilers in a jar without a
        // library are therefore never found by getTranspiler.
        LOADERS.put(jar.getAbsoluteFile(), loader);
        for (ZPELibrary library : libraries) {
            // A library with a name already loaded replaces the earlier one, and its trust follows
            // the jar loaded last.
            IMPORTED_PLUGINS.put(library.getName(), library);
            if (trusted) {
                TRUSTED_PLUGINS.add(library.getName());
            } else {
                TRUSTED_PLUGINS.remove(library.getName());
            }
        }
        // Every library of the jar is registered, but only the first is returned.
        return libraries.get(0);
    }

    /**
     * @return true when the jar names a {@link ZPELibrary} class of its own in META-INF/services;
     * the class is not made, so none of the jar's code runs
     */
    public static boolean namesLibrary(File jar) {
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, ZPEPluginManager.class.getClassLoader())) {
            // Providers are only looked up, never instantiated, so their constructors do not run.
            return providers(ZPELibrary.class, loader).findAny().isPresent();
        } catch (IOException | ServiceConfigurationError e) {
            return false;
        }
    }

    /* The providers that the jar of the loader itself names, made. */
    private static <T> List<T> services(Class<T> type, URLClassLoader loader) {
        return providers(type, loader).map(ServiceLoader.Provider::get).toList();
    }

    /* The providers that the jar of the loader itself names, not made. */
    private static <T> Stream<ServiceLoader.Provider<T>> providers(Class<T> type, URLClassLoader loader) {
        // Providers whose class comes from a parent loader, such as the core or another jar, are
        // not counted as this jar's own.
        return ServiceLoader.load(type, loader).stream().filter(p -> p.type().getClassLoader() == loader);
    }

    /**
     * Loads every jar in a folder as a plugin. A jar that cannot be loaded is logged and left out.
     */
    public static void traverseDirectory(String dir) {
        File[] jars = new File(dir).listFiles((folder, name) -> name.endsWith(".jar"));
        // Null when the folder is missing or unreadable, in which case nothing is loaded.
        if (jars == null) {
            return;
        }
        // Sorted by path, so the load order, and with it which of two same-named libraries wins,
        // is the same on every run.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                loadPlugin(jar, isTrustedPluginJar(jar));
            } catch (IOException e) {
                ZPE.log("The plugin " + jar.getName() + " could not be loaded: " + e.getMessage());
            }
        }
    }

    /**
     * @return the names of the loaded plugins that are trusted
     */
    public static String[] getTrustedPlugins() {
        return TRUSTED_PLUGINS.toArray(new String[0]);
    }

    /**
     * Validates a plugin jar by loading it.
     *
     * @return 0 when it does not load as a plugin, 1 when it loads, 2 when it loads and is trusted
     */
    public static int getLibrary(File jar) {
        // Trust is checked before loading. A jar that loads is registered in IMPORTED_PLUGINS,
        // just as traverseDirectory would register it.
        boolean trusted = isTrustedPluginJar(jar);
        try {
            // A jar that names no library also gives 0.
            return loadPlugin(jar, trusted) == null ? 0 : trusted ? 2 : 1;
        } catch (IOException e) {
            return 0;
        }
    }
}
