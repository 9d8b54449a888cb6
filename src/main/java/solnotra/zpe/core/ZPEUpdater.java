package solnotra.zpe.core;

/**
 * Finds and installs new versions of ZPE from the web services.
 */
public class ZPEUpdater {
    public static ZPEUpdater getInstance() { throw new UnsupportedOperationException("PENDING"); }
    public static void checkForUpdateInBackground(boolean nightly) { /* PENDING: issue 9 */ }
    public boolean runUpdate(boolean nightly) throws Exception { throw new UnsupportedOperationException("PENDING"); }
    public boolean isUpdateAvailable() { throw new UnsupportedOperationException("PENDING"); }
    public void checkForUpdate(boolean nightly) { throw new UnsupportedOperationException("PENDING"); }
    public String getUpdateVersionNumber() { throw new UnsupportedOperationException("PENDING"); }
    public String getUpdateVersionName() { throw new UnsupportedOperationException("PENDING"); }
}
