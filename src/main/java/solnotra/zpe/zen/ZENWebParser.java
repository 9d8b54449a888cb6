package solnotra.zpe.zen;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.HashMap;

/**
 * Runs web pages with YASS blocks.
 */
public class ZENWebParser {
    public ZENWebParser(int permissionLevel) { throw new UnsupportedOperationException("PENDING"); }
    public IAST parseToIAST(String page) throws Exception { throw new UnsupportedOperationException("PENDING"); }
    public String runCompiledWebpage(IAST structure, HashMap<String, ZPEType> variables) { throw new UnsupportedOperationException("PENDING"); }
    public String parse(String page, HashMap<String, ZPEType> variables) { throw new UnsupportedOperationException("PENDING"); }
}
