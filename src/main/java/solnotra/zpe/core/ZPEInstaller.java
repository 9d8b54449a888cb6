package solnotra.zpe.core;

/**
 * Installs ZPE and its standard library into the install path.
 */
public class ZPEInstaller {
    public static void installStandardLibrary() throws Exception { throw new UnsupportedOperationException("PENDING"); }
    public static void installZPE() { throw new UnsupportedOperationException("PENDING"); }
}
