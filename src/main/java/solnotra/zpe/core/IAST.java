package solnotra.zpe.core;

import java.io.IOException;
import java.io.Serializable;

/**
 * A node of the YASS parse tree.
 */
public class IAST implements Serializable {
    public byte type;
    public String id = "";
    public IAST left;
    public IAST middle;
    public IAST next;
    public Object value;
    public int line;

    public byte[] toBytes() throws IOException { throw new UnsupportedOperationException("PENDING"); }
    public static IAST fromBytes(byte[] bytes) throws IOException { throw new UnsupportedOperationException("PENDING"); }
}
