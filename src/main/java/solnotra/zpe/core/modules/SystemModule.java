/*
 * Exposes operating-system and desktop actions to scripts as a module named "System", with each
 * nested command class supplying its behaviour, manual text, permission level, return type and
 * version. The constructor registers every command under the name scripts call it by, then adds
 * text constants read from JVM system properties and the numeric command codes that shutdown reads
 * back. Commands that need a display check HelperFunctions.isHeadless first. Commands that use the
 * clipboard, pointer, keyboard, tray or outside programs catch their own failures and return FALSE
 * or an empty value. External programs are started through ProcessBuilder or Runtime.exec and,
 * apart from the macOS volume path, are not waited on, so TRUE means the program was launched.
 */
package solnotra.zpe.core.modules;

import solnotra.HelperFunctions;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.util.Map;

public class SystemModule extends ZPEModule{

    /**
     * Command codes for shutdown, also published as script constants below. shutdown tells them
     * apart only by == comparison, so the five values must stay distinct from one another.
     */
    static int RESTART = 170;
    static int SHUTDOWN = 171;
    static int ABORT_SHUTDOWN = 172;
    static int HIBERNATE = 173;
    static int SLEEP = 174;


    /**
     * The string given to addMethod is the name a script uses to call the command. Changing it
     * breaks existing scripts even if the class name stays the same.
     */
    public SystemModule(){
        super("System");
        this.addMethod(this, "mute", new mute_Command());
        this.addMethod(this, "set_volume", new set_volume_Command());
        this.addMethod(this, "copy_to_clipboard", new copy_to_clipboard_Command());
        this.addMethod(this, "get_clipboard", new get_clipboard_Command());
        this.addMethod(this, "get_mouse_position", new get_mouse_position_Command());
        this.addMethod(this, "key_press", new key_press_Command());
        this.addMethod(this, "lock_screen", new lock_screen_Command());
        this.addMethod(this, "notification", new notification_Command());
        this.addMethod(this, "shutdown", new shutdown_Command());
        this.addMethod(this, "get_environment_variables", new get_environment_variables_Command());
        this.addMethod(this, "is_native", new is_native_Command());
        this.addMethod(this, "is_headless", new is_headless_Command());
        this.addMethod(this, "is_command_line", new is_command_line());
        this.addMethod(this, "get_display_width", new get_display_width_Command());
        this.addMethod(this, "get_display_height", new get_display_height_Command());
        this.addMethod(this, "get_display_refresh_rate", new get_display_refresh_rate_Command());
        this.addMethod(this, "get_display_bit_depth", new get_display_bit_depth_Command());
        this.addMethod(this, "is_windows", new is_windows_Command());
        this.addMethod(this, "is_mac", new is_mac_Command());
        this.addMethod(this, "is_linux", new is_linux_Command());


        // Values are read once, when the module is built, so later changes to system properties
        // are not reflected. MAX_MEMORY and AVAILABLE_PROCESSORS are stored as strings, not
        // numbers; for example, eight processors become the text "8".
        this.addConstant("OS_NAME", ZPEString.newStr(System.getProperty("os.name")));
        this.addConstant("OS_ARCH", ZPEString.newStr(System.getProperty("os.arch")));
        this.addConstant("OS_VERSION", ZPEString.newStr(System.getProperty("os.version")));
        this.addConstant("JAVA_VERSION", ZPEString.newStr(System.getProperty("java.version")));
        this.addConstant("JAVA_VENDOR", ZPEString.newStr(System.getProperty("java.vendor")));
        this.addConstant("JAVA_HOME", ZPEString.newStr(System.getProperty("java.home")));
        this.addConstant("USER_HOME", ZPEString.newStr(System.getProperty("user.home")));
        this.addConstant("USER_NAME", ZPEString.newStr(System.getProperty("user.name")));
        this.addConstant("MAX_MEMORY", ZPEString.newStr(String.valueOf(Runtime.getRuntime().maxMemory())));
        this.addConstant("AVAILABLE_PROCESSORS", ZPEString.newStr(String.valueOf(Runtime.getRuntime().availableProcessors())));

        // Wraps the same ints that shutdown reads through intValue, so a script passing
        // System::RESTART reaches the RESTART branch there.
        this.addConstant("RESTART", new ZPENumber(RESTART));
        this.addConstant("SHUTDOWN", new ZPENumber(SHUTDOWN));
        this.addConstant("ABORT_SHUTDOWN", new ZPENumber(ABORT_SHUTDOWN));
        this.addConstant("HIBERNATE", new ZPENumber(HIBERNATE));
        this.addConstant("SLEEP", new ZPENumber(SLEEP));
    }

    /**
     * Ignores its parameters and always toggles, so two calls in a row restore the original mute
     * state. TRUE only means the helper process started.
     */
    static class mute_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            try {
                // toggleMute throws for an OS it does not recognise, and that exception becomes
                // FALSE here.
                toggleMute();
            } catch (Exception e) {
                return ZPEBoolean.FALSE();
            }

            return ZPEBoolean.TRUE();
        }

        @Override
        public String manualHeader() {
            return "mute ([{boolean} setTo])";
        }

        @Override
        public String manualEntry() {
            return "Mutes the system volume.";
        }

        @Override
        public int permissionLevel() {
            // Shares level 4 with set_volume and key_press. lock_screen and shutdown use 5, and
            // the read-only queries use 0.
            return 4;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.BOOLEAN};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class set_volume_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            try {
                // With no argument, nothing is changed and the result is FALSE.
                if (parameters.length == 0) {
                    return ZPEBoolean.FALSE();
                }

                // The argument is parsed from its text form. Text that is not an integer, such as
                // "abc", throws NumberFormatException, which the catch below turns into FALSE.
                int volume = Integer.parseInt(parameters[0].toString());
                // For example, 150 becomes 100, -5 becomes 0, and 40 stays 40.
                volume = Math.max(0, Math.min(100, volume)); // Clamp to [0, 100]

                // macOS is tested before Unix, so a Mac always takes the AppleScript path whatever
                // isUnix reports.
                if (HelperFunctions.isMac()) {
                    // runAppleScript waits and throws on a non-zero exit, so on macOS FALSE also
                    // covers a failed script. The pactl branch returns TRUE as soon as the process
                    // starts.
                    runAppleScript("set volume output volume " + volume);
                } else if (HelperFunctions.isUnix()) {
                    new ProcessBuilder("pactl", "set-sink-volume", "@DEFAULT_SINK@", volume + "%").start();
                } else if (HelperFunctions.isWindows()) {
                    // Windows reports FALSE without changing anything. An OS matching none of the
                    // three tests reaches TRUE without running a command.
                    return ZPEBoolean.FALSE();
                }

                return ZPEBoolean.TRUE();
            } catch (Exception e) {
                return ZPEBoolean.FALSE();
            }
        }

        @Override
        public String manualHeader() {
            return "volume ({number} level)";
        }

        @Override
        public String manualEntry() {
            return "Sets the system output volume (0–100).";
        }

        @Override
        public int permissionLevel() {
            return 4;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.BOOLEAN};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class copy_to_clipboard_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) {
            // Checked before Toolkit is touched, because the system clipboard is not available in
            // a headless JVM.
            if (HelperFunctions.isHeadless()) {
                return ZPEBoolean.FALSE();
            }

            try {
                if (parameters.length == 0) {
                    return ZPEBoolean.FALSE();
                } else {
                    // Any value is copied as its toString text, so a number is placed on the
                    // clipboard as digits.
                    StringSelection selection = new StringSelection(parameters[0].toString());
                    // A null owner means no callback is made when another program replaces the
                    // clipboard contents.
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
                    return ZPEBoolean.TRUE();
                }
            } catch (Exception ignored) {

            }
            return ZPEBoolean.FALSE();
        }

        @Override
        public String manualHeader() {
            return "copy_to_clipboard ({string} text)";
        }

        @Override
        public String manualEntry() {
            return "Copies text to the system clipboard.";
        }

        @Override
        public int permissionLevel() {
            return 3;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.BOOLEAN};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class get_clipboard_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) {
            // In headless mode this returns a boolean FALSE rather than a string, so callers see a
            // different type in that case.
            if (HelperFunctions.isHeadless()) {
                return ZPEBoolean.FALSE();
            }

            try {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                // getData throws when the clipboard holds no text, for example an image. The catch
                // below turns that into the empty string.
                String text = (String) clipboard.getData(DataFlavor.stringFlavor);
                return new ZPEString(text);
            } catch (Exception ignored) {

            }
            // Also reached on any failure, so an error cannot be told apart from clipboard text
            // that really is empty.
            return new ZPEString("");
        }

        @Override
        public String manualHeader() {
            return "get_clipboard ()";
        }

        @Override
        public String manualEntry() {
            return "Gets text from the system clipboard.";
        }

        @Override
        public int permissionLevel() {
            return 3;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.STRING};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class get_mouse_position_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) {
            if (HelperFunctions.isHeadless()) {
                return ZPEBoolean.FALSE();
            }

            try {
                // Any failure while reading the pointer falls to the catch and yields an empty map
                // with no x or y keys.
                Point p = MouseInfo.getPointerInfo().getLocation();
                ZPEMap map = new ZPEMap();
                // The result is a map such as {x: 640, y: 360} holding the pointer's screen
                // coordinates.
                map.put("x", new ZPENumber(p.x));
                map.put("y", new ZPENumber(p.y));
                return map;
            } catch (Exception ignored) {

            }
            return new ZPEMap();
        }

        @Override
        public String manualHeader() {
            return "mouse_position ()";
        }

        @Override
        public String manualEntry() {
            return "Gets the current mouse position.";
        }

        @Override
        public int permissionLevel() {
            return 3;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.MAP};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class key_press_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) {
            if (HelperFunctions.isHeadless()) {
                return ZPEBoolean.FALSE();
            }

            try {
                if (parameters.length == 0) {
                    return ZPEBoolean.FALSE();
                } else {
                    // The number is used as an AWT virtual key code; for example, 65 is
                    // KeyEvent.VK_A. A code Robot rejects throws, and the catch turns that into
                    // FALSE.
                    int keyCode = Integer.parseInt(parameters[0].toString());
                    // A new Robot is built on each call. If it cannot be created, the exception
                    // ends in FALSE.
                    Robot robot = new Robot();
                    robot.keyPress(keyCode);
                    // The release follows at once so the key is not left held down in the system.
                    robot.keyRelease(keyCode);
                    return ZPEBoolean.TRUE();
                }
            } catch (Exception ignored) {

            }
            return ZPEBoolean.FALSE();
        }

        @Override
        public String manualHeader() {
            return "key_press ({number} keyCode)";
        }

        @Override
        public String manualEntry() {
            return "Simulates a keyboard key press.";
        }

        @Override
        public int permissionLevel() {
            return 4;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.BOOLEAN};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class lock_screen_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) {
            try {
                // The command is only launched and not awaited, so TRUE does not confirm the
                // screen locked. On an OS matching none of the three tests, nothing runs and TRUE
                // is still returned.
                if (HelperFunctions.isWindows()) {
                    Runtime.getRuntime().exec("rundll32.exe user32.dll,LockWorkStation");
                } else if (HelperFunctions.isMac()) {
                    // The array form passes the whole AppleScript as one argument. It sends
                    // Control-Command-Q through System Events.
                    Runtime.getRuntime().exec(new String[]{
                            "osascript", "-e",
                            "tell application \"System Events\" to keystroke \"q\" using {control down, command down}"
                    });
                } else if (HelperFunctions.isUnix()) {
                    // The single-string exec splits on whitespace, which works here and on Windows
                    // because neither command has quoted arguments.
                    Runtime.getRuntime().exec("xdg-screensaver lock");
                }
                return ZPEBoolean.TRUE();
            } catch (Exception ignored) {

            }
            return ZPEBoolean.FALSE();
        }

        @Override
        public String manualHeader() {
            return "lock_screen ()";
        }

        @Override
        public String manualEntry() {
            return "Locks the current user session.";
        }

        @Override
        public int permissionLevel() {
            return 5;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.BOOLEAN};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class notification_Command implements ZPEModuleMethod {
        // One tray icon shows every notification, so calls do not add an icon each.
        private static TrayIcon trayIcon;

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) {
            if (HelperFunctions.isHeadless()) {
                return ZPEBoolean.FALSE();
            }

            try {
                // Fewer than two arguments give FALSE; any arguments after the second are ignored.
                if (parameters.length < 2) {
                    return ZPEBoolean.FALSE();
                } else {
                    String title = parameters[0].toString();
                    String message = parameters[1].toString();

                    // macOS goes through osascript and never touches the tray. TRUE there means
                    // only that osascript was started.
                    if (HelperFunctions.isMac()) {
                        // Both strings are escaped so an embedded quote or backslash cannot end
                        // the AppleScript string literal early.
                        String script = "display notification \"" + escapeAppleScript(message) + "\" with title \"" + escapeAppleScript(title) + "\"";
                        Runtime.getRuntime().exec(new String[]{"osascript", "-e", script});
                        return ZPEBoolean.TRUE();
                    }

                    // When the tray is unsupported, control falls out of this block to the final
                    // FALSE.
                    if (SystemTray.isSupported()) {
                        // The icon is created lazily, from a blank 16x16 transparent image, on the
                        // first tray notification.
                        if (trayIcon == null) {
                            SystemTray tray = SystemTray.getSystemTray();
                            TrayIcon icon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
                            // trayIcon is assigned only after add succeeds, so if add throws, the
                            // next call tries to create the icon again.
                            tray.add(icon);
                            trayIcon = icon;
                        }
                        trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
                        return ZPEBoolean.TRUE();
                    }
                }
            } catch (Exception ignored) {

            }
            return ZPEBoolean.FALSE();
        }

        @Override
        public String manualHeader() {
            return "notification ({string} title, {string} message)";
        }

        @Override
        public String manualEntry() {
            return "Displays a desktop notification.";
        }

        @Override
        public int permissionLevel() {
            return 3;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.BOOLEAN};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    public static class shutdown_Command implements ZPEModuleMethod {


        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) {

            // A null parameter array returns null, not a boolean.
            if (parameters == null) {
                return null;
            }

            // With no arguments the command defaults to SHUTDOWN.
            int command = SHUTDOWN;
            if (parameters.length >= 1) {
                // The cast sits outside the try below, so a first argument that is not a ZPENumber
                // throws ClassCastException to the caller instead of returning FALSE.
                command = ((ZPENumber) parameters[0]).intValue();
            }

            String[] cmd = null;

            if (HelperFunctions.isWindows()) {
                String time = "0";

                // The second argument's text is passed unchanged as the time argument. Without it,
                // Windows uses "0" and other systems use "now".
                if (parameters.length > 1) {
                    time = parameters[1].toString();
                }

                if (command == SHUTDOWN) {
                    cmd = new String[]{"shutdown", "/s", "/t", time};
                } else if (command == RESTART) {
                    cmd = new String[]{"shutdown", "/r", "/t", time};
                } else if (command == ABORT_SHUTDOWN) {
                    cmd = new String[]{"shutdown", "/a"};
                } else if (command == SLEEP) {
                    cmd = new String[]{"rundll32.exe", "powrprof.dll,SetSuspendState", "0,1,0"};
                } else if (command == HIBERNATE) {
                    cmd = new String[]{"shutdown", "/h"};
                } else {
                    // Any code other than the five constants is treated as SHUTDOWN.
                    cmd = new String[]{"shutdown", "/s", "/t", time};
                }
            } else {
                // Every OS other than Windows, macOS included, uses these dash-style shutdown
                // flags.
                String time = "now";

                if (parameters.length > 1) {
                    time = parameters[1].toString();
                }

                if (command == SHUTDOWN) {
                    cmd = new String[]{"shutdown", "-P", time};
                } else if (command == RESTART) {
                    cmd = new String[]{"shutdown", "-r", time};
                } else if (command == ABORT_SHUTDOWN) {
                    cmd = new String[]{"shutdown", "-c"};
                } else if (command == SLEEP) {
                    // On a system that is neither Mac nor Unix, cmd stays null, nothing runs, and
                    // TRUE is still returned.
                    if (HelperFunctions.isMac()) {
                        cmd = new String[]{"pmset", "sleepnow"};
                    } else if (HelperFunctions.isUnix()) {
                        cmd = new String[]{"systemctl", "suspend"};
                    }
                } else if (command == HIBERNATE) {
                    // This throw is outside the try, so HIBERNATE on these systems reaches the
                    // caller as a ZPERuntimeException rather than FALSE.
                    throw new ZPERuntimeException("Sleep/hibernate is not supported on this platform");
                } else {
                    cmd = new String[]{"shutdown", "-P", time};
                }
            }

            try {
                if (cmd != null) {
                    // The process is not awaited, so TRUE means the command was launched; FALSE
                    // means exec itself failed.
                    Runtime.getRuntime().exec(cmd);
                }
                return ZPEBoolean.TRUE();
            } catch (Exception ignored) {

            }
            return ZPEBoolean.FALSE();
        }

        @Override
        public String manualHeader() {
            return "shutdown ({number} command[, {number} minutes])";
        }

        @Override
        public String manualEntry() {
            return "Runs the shutdown command given an argument, __command__, which is a System:: constant (e.g. System::RESTART for restart). Use the System::SHUTDOWN/RESTART/SLEEP/HIBERNATE/ABORT_SHUTDOWN constants to specify the command.";
        }

        @Override
        public int permissionLevel() {
            return 5;
        }


        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.BOOLEAN};
        }

        /**
         * Reports zero required arguments, since both the command code and the time have defaults.
         */
        public int getMinimumParameters() {
            return 0;
        }

        @Override
        public String version() {
            return "2.0";
        }
    }

    public static class get_environment_variables_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) {
            ZPEMap vars = new ZPEMap();

            // The environment is read at call time, so the map is a fresh copy of the variables on
            // every call.
            Map<String, String> environment = System.getenv();

            for (String envName : environment.keySet()) {
                // Names and values are both stored as strings, and the map's key order follows the
                // JVM map's iteration order.
                vars.put(ZPEString.newStr(envName), ZPEString.newStr(environment.get(envName)));
            }

            return vars;
        }

        @Override
        public String manualHeader() {
            return "get_environment_variables ()";
        }

        @Override
        public String manualEntry() {
            return "Returns a map of all environment variables and their values. ";
        }


        @Override
        public int permissionLevel() {
            return 3;
        }


        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.MAP};
        }

        public int MinimumParameters() {
            return 0;
        }

        public String Category() {
            return "System";
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    public static class is_native_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] arguments, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // Reports HelperFunctions.isNativeImage directly; the query takes no arguments and
            // needs no permission.
            return new ZPEBoolean(HelperFunctions.isNativeImage());
        }

        @Override
        public String manualHeader() {
            return "is_native ()";
        }

        @Override
        public String manualEntry() {
            return "Returns whether the application is running in native image (ZPEX) mode.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.BOOLEAN};
        }

        public int MinimumParameters() {
            return 0;
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    public static class is_headless_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] arguments, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // Returns the same headless test that the desktop commands in this module use to
            // refuse work.
            return new ZPEBoolean(HelperFunctions.isHeadless());
        }

        @Override
        public String manualHeader() {
            return "is_headless ()";
        }

        @Override
        public String manualEntry() {
            return "Returns whether the application is running in headless mode.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.BOOLEAN};
        }

        public int MinimumParameters() {
            return 0;
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    public static class is_command_line implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] arguments, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // Uses ZPEHelperFunctions.isTrulyCommandLine rather than the HelperFunctions checks
            // used elsewhere in this module.
            return new ZPEBoolean(ZPEHelperFunctions.isTrulyCommandLine());
        }

        @Override
        public String manualHeader() {
            return "is_command_line ()";
        }

        @Override
        public String manualEntry() {
            return "Returns whether the application is running in command line mode.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.BOOLEAN};
        }

        public int MinimumParameters() {
            return 0;
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    public static class get_display_width_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // getScreenDevices throws in a headless JVM, and nothing here catches it, so the
            // exception reaches the caller.
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] screens = ge.getScreenDevices();
            // The loop returns on its first pass, so only the first device in the array is
            // reported. The result is 0 when there are no screens.
            for (GraphicsDevice screen : screens) {
                return new ZPENumber(screen.getDisplayMode().getWidth());
            }
            return new ZPENumber(0);
        }

        @Override
        public String manualHeader() {
            return "get_display_width ()";
        }

        @Override
        public String manualEntry() {
            return "Gets the width of the display.";
        }

        @Override
        public String version() {
            return "1.0";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }


        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.NUMBER};
        }
    }

    public static class get_display_height_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // Same first-screen rule as the width query: only the first device counts, 0 is
            // returned when there are none, and headless errors propagate.
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] screens = ge.getScreenDevices();
            for (GraphicsDevice screen : screens) {
                return new ZPENumber(screen.getDisplayMode().getHeight());
            }
            return new ZPENumber(0);
        }

        @Override
        public String manualHeader() {
            return "get_display_height ()";
        }

        @Override
        public String manualEntry() {
            return "Gets the height of the display.";
        }

        @Override
        public String version() {
            return "1.0";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.NUMBER};
        }
    }

    public static class get_display_refresh_rate_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] screens = ge.getScreenDevices();
            for (GraphicsDevice screen : screens) {
                // AWT reports an unknown refresh rate as DisplayMode.REFRESH_RATE_UNKNOWN, which
                // is 0, the same value returned when there are no screens.
                return new ZPENumber(screen.getDisplayMode().getRefreshRate());
            }
            return new ZPENumber(0);
        }

        @Override
        public String manualHeader() {
            return "get_display_refresh_rate ()";
        }

        @Override
        public String manualEntry() {
            return "Gets the refresh rate of the display.";
        }

        @Override
        public String version() {
            return "1.0";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }


        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.NUMBER};
        }
    }

    public static class get_display_bit_depth_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] screens = ge.getScreenDevices();
            for (GraphicsDevice screen : screens) {
                // A screen that mixes bit depths reports DisplayMode.BIT_DEPTH_MULTI, which is -1.
                return new ZPENumber(screen.getDisplayMode().getBitDepth());
            }
            return new ZPENumber(0);
        }

        @Override
        public String manualHeader() {
            return "get_display_bit_depth ()";
        }

        @Override
        public String manualEntry() {
            return "Gets the bit-depth of the display.";
        }

        @Override
        public String version() {
            return "1.0";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }


        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.NUMBER};
        }
    }

    public static class is_windows_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // Follows HelperFunctions.isWindows, the same test that picks the Windows branches in
            // set_volume, lock_screen and shutdown.
            return new ZPEBoolean(HelperFunctions.isWindows());
        }

        @Override
        public String manualHeader() {
            return "is_windows ()";
        }

        @Override
        public String manualEntry() {
            return "Determines whether the application is running on Windows.";
        }

        @Override
        public String version() {
            return "1.0";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }


        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.BOOLEAN};
        }
    }

    public static class is_mac_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            return new ZPEBoolean(HelperFunctions.isMac());
        }

        @Override
        public String manualHeader() {
            return "is_mac ()";
        }

        @Override
        public String manualEntry() {
            return "Determines whether the application is running on Mac OS X/macOS.";
        }

        @Override
        public String version() {
            return "1.0";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.BOOLEAN};
        }
    }

    public static class is_linux_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // Returns HelperFunctions.isUnix, so its answer follows that helper's test rather than
            // a check of the name "Linux".
            return new ZPEBoolean(HelperFunctions.isUnix());
        }

        @Override
        public String manualHeader() {
            return "is_linux ()";
        }

        @Override
        public String manualEntry() {
            return "Determines whether the application is running on Linux.";
        }

        @Override
        public String version() {
            return "1.0";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }


        @Override
        public byte[] returnTypes() {
            return new byte[]{YASSByteCodes.BOOLEAN};
        }
    }

    /**
     * Detects the OS from a lower-cased os.name substring instead of the HelperFunctions checks,
     * so its result can differ from theirs. For example, "Mac OS X" becomes "mac os x" and matches
     * "mac".
     */
    static void toggleMute() throws Exception {
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("win")) {
            // Windows (PowerShell hack: simulate key press)
            new ProcessBuilder("powershell", "-Command",
                    "(New-Object -ComObject WScript.Shell).SendKeys([char]173)"
            ).start();

        } else if (os.contains("mac")) {
            // Sets the muted flag to the opposite of the current setting, so repeated calls
            // alternate between muted and unmuted.
            new ProcessBuilder("osascript", "-e",
                    "set volume output muted not (output muted of (get volume settings))"
            ).start();

        } else if (os.contains("linux")) {
            // Uses the pactl toggle on the default sink, so it needs a PulseAudio-compatible sound
            // server, and the process is not awaited.
            new ProcessBuilder("pactl", "set-sink-mute", "@DEFAULT_SINK@", "toggle").start();

        } else {
            // For example, an os.name of "FreeBSD" lands here, and mute_Command turns the
            // exception into FALSE.
            throw new UnsupportedOperationException("Unsupported OS: " + os);
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again. For example, a"b\c becomes a\"b\\c.
     */
    private static String escapeAppleScript(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Blocks until osascript exits and throws on a non-zero exit code, so callers can report
     * failure instead of only a launch.
     */
    private static void runAppleScript(String script) throws Exception {
        Process process = new ProcessBuilder("osascript", "-e", script).start();
        int exit = process.waitFor();
        if (exit != 0) {
            throw new RuntimeException("AppleScript failed with exit code " + exit);
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).start();
        int exit = process.waitFor();
        if (exit != 0) {
            throw new RuntimeException("Command failed: " + String.join(" ", command));
        }
    }

    @Override
    public String getModuleDescription() {
        // Text returned by getModuleDescription as the module's description.
        return "Provides access to system-related functions.";
    }
}
