/*
 * Wraps the Desktop Window Manager call DwmSetWindowAttribute through JNA so Swing windows can get
 * rounded corners, a dark or light title bar and a system backdrop. Each public effect method
 * first checks nativeEffectsAvailable, which needs Windows 11 and the JNA classes. It then turns
 * the Window into an HWND and passes a 4-byte integer by reference. Failures are caught as
 * Throwable; two methods print the stack trace and setCornerPreference discards it.
 */
package solnotra.ui.os.windows;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;

import solnotra.HelperFunctions;

import java.awt.Window;

/**
 * An interface to make the use of .dll calls in Windows easier.
 *
 * This uses the Java Native Access library.
 */
public class WindowsEffects {

    /**
     * Attribute IDs and their values for DwmSetWindowAttribute, each passed as a 4-byte integer to
     * match the Integer.BYTES size argument.
     */
    public static final int DWMWA_WINDOW_CORNER_PREFERENCE = 33;
    public static final int DWMWCP_DEFAULT = 0;
    public static final int DWMWCP_DONOTROUND = 1;
    public static final int DWMWCP_ROUND = 2;
    public static final int DWMWCP_ROUNDSMALL = 3;
    public static final int DWMWA_USE_IMMERSIVE_DARK_MODE = 20;
    public static final int DWMWA_SYSTEMBACKDROP_TYPE = 38;
    public static final int DWMSBT_AUTO = 0;
    public static final int DWMSBT_NONE = 1;
    public static final int DWMSBT_MAINWINDOW = 2;
    public static final int DWMSBT_TRANSIENTWINDOW = 3;
    public static final int DWMSBT_TABBEDWINDOW = 4;

    public static WinDef.HWND getHWND(Window window) {
        // Native.getComponentPointer needs the window to be displayable, which is why
        // BalfAboutDialog calls into this class from windowOpened.
        return new WinDef.HWND(Native.getComponentPointer(window));
    }

    /**
     * Sets rounded corners, then the dark mode flag as 1 or 0, then the main-window backdrop; a
     * Throwable in one step skips the later steps.
     */
    public static void applyModernWindowsEffects(Window window, boolean darkMode) {
        if (!nativeEffectsAvailable()) return;
        try {
            WinDef.HWND hwnd = getHWND(window);

            // Use rounded corners
            IntByReference cornerPreference = new IntByReference(DWMWCP_ROUND);
            DwmApi.INSTANCE.DwmSetWindowAttribute(hwnd, DWMWA_WINDOW_CORNER_PREFERENCE, cornerPreference,
                    Integer.BYTES);

            // Sync dark mode with app theme
            IntByReference dark = new IntByReference(darkMode ? 1 : 0);
            DwmApi.INSTANCE.DwmSetWindowAttribute(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE, dark, Integer.BYTES);

            // Modern backdrop material (Windows 11)
            IntByReference backdrop = new IntByReference(DWMSBT_MAINWINDOW);
            DwmApi.INSTANCE.DwmSetWindowAttribute(hwnd, DWMWA_SYSTEMBACKDROP_TYPE, backdrop, Integer.BYTES);
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    public static void applyRoundedCorners(Window window) {

        if (!nativeEffectsAvailable()) return;

        try {
            // The corner preference is set twice: once through setCornerPreference and once inline.
            setCornerPreference(window, WindowsEffects.DWMWCP_ROUND);

            WinDef.HWND hwnd = getHWND(window);

            // setting corner preference

            IntByReference preference = new IntByReference(DWMWCP_ROUND);

            DwmApi.INSTANCE.DwmSetWindowAttribute(hwnd, DWMWA_WINDOW_CORNER_PREFERENCE, preference, Integer.BYTES);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Indicates whether native effects are available
     *
     * @return Whether native effects are available
     */
    public static boolean nativeEffectsAvailable() {

        // The OS check comes first, so JNA classes are only looked up on Windows 11.
        if(!HelperFunctions.isWindows11()){
            return false;
        }

        try {
            Class.forName("com.sun.jna.Native");
            Class.forName("com.sun.jna.platform.win32.WinDef$HWND");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }


    public interface DwmApi extends Library{
        /**
         * The dwmapi library is loaded when the interface is first initialised, on the first
         * INSTANCE use, so a load failure surfaces inside the callers' try blocks.
         */
        DwmApi INSTANCE = Native.load("dwmapi", DwmApi.class);

        int DwmSetWindowAttribute(WinDef.HWND hwnd, int attr, IntByReference pvAttribute, int cbAttribute);
    }

    /**
     * Accepts any of the DWMWCP_ values; unlike the other two effect methods, failures here
     * produce no output.
     */
    public static void setCornerPreference(Window window, int preferenceValue) {


        if (!nativeEffectsAvailable()) return;

        try {
            WinDef.HWND hwnd = getHWND(window);

            // creating the IntByReference
            IntByReference preference = new IntByReference(preferenceValue);

            DwmApi.INSTANCE.DwmSetWindowAttribute(hwnd, DWMWA_WINDOW_CORNER_PREFERENCE, preference, Integer.BYTES);
        } catch (Throwable e) {
        }
    }
}
