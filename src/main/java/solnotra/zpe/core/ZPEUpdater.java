package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.core.types.ZPEMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Finds and installs new versions of ZPE from the web services. An update replaces zpe.jar in
 * the install path, never the jar that is running.
 */
public class ZPEUpdater {
    private static final ZPEUpdater INSTANCE = new ZPEUpdater();

    /* The latest version of the channel last checked; null before a check, empty after a failed one. */
    private String version, name = "", url;

    /**
     * @return the updater of this process
     */
    public static ZPEUpdater getInstance() {
        return INSTANCE;
    }

    /**
     * Checks for an update in a daemon thread, so that the start is neither delayed nor kept
     * alive, and writes the marker zpe.update in the install path when there is one, or removes
     * it when there is none. Nothing changes when the web services cannot be reached.
     */
    public static void checkForUpdateInBackground(boolean nightly) {
        Thread t = new Thread(() -> {
            // A separate updater, so this thread never changes the fields of the shared instance.
            ZPEUpdater u = new ZPEUpdater();
            u.checkForUpdate(nightly);
            Path marker = Path.of(ZPEInstance.INSTALL_PATH, "zpe.update");
            try {
                if (u.isUpdateAvailable()) {
                    Files.writeString(marker, u.version);
                } else if (u.url != null) {
                    Files.deleteIfExists(marker);
                }
            } catch (IOException e) {
                ZPE.log(e.getMessage());
            }
        }, "ZPE update check");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Downloads the latest version of a channel into zpe.jar in the install path, whether or not
     * it is newer.
     *
     * @return true when zpe.jar has been replaced
     * @throws IOException when the web services cannot be reached or give no version
     */
    public synchronized boolean runUpdate(boolean nightly) throws Exception {
        checkForUpdate(nightly);
        if (url == null) {
            throw new IOException("The ZPE Updater service gave no version to download.");
        }
        // The download goes to a .part file and is then moved over, so a failed request or write
        // leaves zpe.jar as it was.
        Path part = Path.of(ZPEInstance.INSTALL_PATH, "zpe.jar.part");
        Files.write(part, HelperFunctions.request(url, null));
        Files.move(part, Path.of(ZPEInstance.INSTALL_PATH, "zpe.jar"), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(Path.of(ZPEInstance.INSTALL_PATH, "zpe.update"));
        return true;
    }

    /**
     * @return true when the latest release (or the channel last checked) is newer than this ZPE
     */
    public synchronized boolean isUpdateAvailable() {
        // Only the release channel is checked, and only if no check has run yet; a failed check
        // leaves the version empty, so it is not retried here.
        if (version == null) {
            checkForUpdate(false);
        }
        // Testing url first keeps the empty version of a failed check away from isNewer.
        return url != null && isNewer(version, ZPE.getVersionNumber());
    }

    /**
     * Asks the web services for the latest version of the release or nightly channel.
     */
    public synchronized void checkForUpdate(boolean nightly) {
        // Reset first so that a failure leaves nothing from an earlier check; url is set last, so
        // a non-null url means all three fields came from one answer.
        version = "";
        name = "";
        url = null;
        try {
            ZPEMap latest = (ZPEMap) ZPEOnline.get("/update/latest?channel=" + (nightly ? "nightly" : "release"));
            version = latest.get("version").toString();
            name = latest.get("name").toString();
            url = latest.get("url").toString();
        } catch (Exception e) {
            // The services cannot be reached: the version stays empty and no url is known.
        }
    }

    /**
     * @return the latest version number found by the last check, empty when there was none
     */
    public String getUpdateVersionNumber() {
        return version == null ? "" : version;
    }

    /**
     * @return the name of the latest version found by the last check, possibly empty
     */
    public String getUpdateVersionName() {
        return name;
    }

    /**
     * @return true when the dotted version a is above b, comparing the parts as numbers
     */
    static boolean isNewer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing parts count as 0, so "1.2" equals "1.2.0", and "1.10" is newer than "1.9". A
            // part that is not a number throws NumberFormatException.
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d > 0;
            }
        }
        // Equal versions are not newer.
        return false;
    }
}
