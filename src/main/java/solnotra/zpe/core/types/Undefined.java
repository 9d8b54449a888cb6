package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * The value of anything that has not been given one. It prints as empty text.
 */
public final class Undefined implements ZPEType {
    /**
     * The only instance in the process, so undefined values can be compared with ==.
     */
    private static final Undefined INSTANCE = new Undefined();

    private Undefined() {
    }

    public static Undefined getInstance() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * Deserialising gives back the shared instance, which keeps == comparison working after
     * serialisation.
     */
    private Object readResolve() {
        return INSTANCE;
    }
}
