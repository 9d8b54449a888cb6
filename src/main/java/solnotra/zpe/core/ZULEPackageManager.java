package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * ZULE: downloads plugins and libraries from the web services. A plugin goes into the plugin
 * folder as NAME.jar, a library is compiled into lib/NAME.yex.
 */
public class ZULEPackageManager {

    /**
     * Installs every package that the repository marks as default.
     *
     * @param verbose true to print each package installed
     */
    public static void installDefaultPlugins(boolean verbose) throws Exception {
        for (ZPEType p : packages()) {
            // Compared as text, so only a value that prints exactly as "true" counts.
            if (((ZPEMap) p).get("default").toString().equals("true")) {
                install((ZPEMap) p, verbose);
            }
        }
    }

    /**
     * Installs the package of the repository with the given name.
     *
     * @throws IOException when the repository has no such package or cannot be reached
     */
    public static void install(String name) throws Exception {
        for (ZPEType p : packages()) {
            // The first package with that name wins.
            if (((ZPEMap) p).get("name").toString().equals(name)) {
                install((ZPEMap) p, true);
                return;
            }
        }
        throw new IOException("The ZULE repository has no package called " + name + ".");
    }

    /**
     * Prints the packages of the repository, one a line.
     *
     * @throws ZPERuntimeException when the repository cannot be reached
     */
    public static void list() throws MalformedJSONException {
        for (ZPEType t : packages()) {
            ZPEMap p = (ZPEMap) t;
            System.out.println(p.get("name") + " " + p.get("version") + " (" + p.get("type")
                    + (p.get("default").toString().equals("true") ? ", default" : "") + ")");
        }
    }

    private static ZPEList packages() throws MalformedJSONException {
        try {
            return (ZPEList) ZPEOnline.get("/zule/list");
        } catch (IOException e) {
            // Wrapped as unchecked, so callers declare only MalformedJSONException, which still
            // passes through for a malformed answer.
            throw new ZPERuntimeException("The ZULE repository could not be reached: " + e.getMessage());
        }
    }

    private static void install(ZPEMap p, boolean verbose) throws Exception {
        String name = p.get("name").toString();
        // The name is URL-encoded so that characters such as spaces or & cannot change the query.
        byte[] body = HelperFunctions.request(ZPEInstance.SERVICES_URL + "/zule/package?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8), null);
        // Any type other than "plugin" is taken as library source in UTF-8.
        if (p.get("type").toString().equals("plugin")) {
            // Files.write replaces an existing NAME.jar.
            Files.write(Path.of(ZPEInstance.PLUGIN_DIRECTORY, name + ".jar"), body);
        } else {
            ZPEInstaller.compileLibrary(name, new String(body, StandardCharsets.UTF_8));
        }
        if (verbose) {
            System.out.println("Installed " + p.get("type") + " " + name + " " + p.get("version") + ".");
        }
    }
}
