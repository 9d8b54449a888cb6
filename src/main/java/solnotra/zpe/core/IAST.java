package solnotra.zpe.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A node of the YASS parse tree. {@code type} is a byte code of {@link YASSByteCodes}; {@code id}
 * is the name, operator, keyword or literal text (empty for structural nodes); {@code next} is the
 * following statement, argument or element; {@code value} holds a literal value or a child node.
 * How each kind of node uses left, middle and value is written beside it in {@link YASSParser}.
 */
public class IAST implements Serializable {
    /**
     * ast.bin holds this class serialised. Keeping this value and the field layout compatible is
     * what lets compiled files written earlier be read back.
     */
    private static final long serialVersionUID = 1L;

    public byte type;
    /**
     * The constructor overwrites this default with whatever id is given, including null.
     */
    public String id = "";
    public IAST left;
    public IAST middle;
    public IAST next;
    public Object value;
    public int line;

    public IAST(byte type, String id, int line) {
        this.type = type;
        this.id = id;
        this.line = line;
    }

    /**
     * Serialises the whole reachable tree: left, middle, next and value. A value that is not
     * Serializable makes writeObject throw NotSerializableException, an IOException.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        }
        return bytes.toByteArray();
    }

    public static IAST fromBytes(byte[] bytes) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (IAST) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("The bytes do not hold a YASS tree.", e);
        }
    }
}
