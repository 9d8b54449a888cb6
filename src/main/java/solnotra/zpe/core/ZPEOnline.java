package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * ZPE Online: the public YASS files of the web services.
 */
public class ZPEOnline {

    /**
     * @param path a path of the web services, such as /online/list
     * @return the JSON answer of the web services (at SERVICES_URL) to a GET of the path
     */
    static ZPEType get(String path) throws IOException, MalformedJSONException {
        // The path is appended to SERVICES_URL as it is, so it must start with "/".
        return new ZenithJSONParser().jsonDecode(HelperFunctions.readString(ZPEInstance.SERVICES_URL + path), false);
    }

    /**
     * @return the files of ZPE Online, each a map with the keys "name" and "hash"
     */
    public static ZPEList listAllFiles() throws Exception {
        // Throws ClassCastException when the answer is not a JSON list.
        return (ZPEList) get("/online/list");
    }

    /**
     * Downloads a file of ZPE Online and compiles it as a library into lib/NAME.yex, so that
     * scripts can import it.
     *
     * @param hash the hash of the file, as listed by listAllFiles
     * @return the "name" and the "code" of the file
     */
    public static Map<String, String> downloadAndCompileLibraryFile(String hash) throws Exception {
        // The hash is URL-encoded, so characters such as '&' or '+' cannot change the query.
        ZPEMap file = (ZPEMap) get("/online/file?hash=" + URLEncoder.encode(hash, StandardCharsets.UTF_8));
        // The result is immutable.
        Map<String, String> result = Map.of("name", file.get("name").toString(), "code", file.get("code").toString());
        // Compiled under the name the server gives, into the library folder that scripts import
        // from.
        ZPEInstaller.compileLibrary(result.get("name"), result.get("code"));
        return result;
    }
}
