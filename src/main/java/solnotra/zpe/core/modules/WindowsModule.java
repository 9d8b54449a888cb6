/*
 * Exposes Windows-specific operations to ZPE scripts as a module named "Windows". These cover the
 * registry, PowerShell, the CD tray, user and machine details, drives, Explorer, the wallpaper,
 * the battery and running processes. The constructor binds each script-visible name to a new
 * instance of a static nested command class. Each command's call does the work, while its other
 * methods supply manual text, a permission level, a return type and a version. Most commands start
 * external Windows tools, several through the shared runAndRead helper. Every call first checks
 * HelperFunctions.isWindows and returns a fallback value off Windows; process failures are caught
 * and turned into false, an empty string or partial results.
 */
package solnotra.zpe.core.modules;

import solnotra.HelperFunctions;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class WindowsModule extends ZPEModule
{
  public WindowsModule()
  {
    // The string passed to each addMethod below is the name scripts use, so changing it changes
    // the script API even though the command class stays the same.
    super("Windows");

    this.addMethod(this, "registry_get", new registry_get_Command());
    this.addMethod(this, "registry_exists", new registry_exists_Command());
    this.addMethod(this, "registry_set", new registry_set_Command());
    this.addMethod(this, "registry_delete", new registry_delete_Command());

    this.addMethod(this, "run_powershell", new run_powershell_Command());

    this.addMethod(this, "open_cd_tray", new open_cd_tray_Command());
    this.addMethod(this, "close_cd_tray", new close_cd_tray_Command());

    this.addMethod(this, "get_username", new get_username_Command());
    this.addMethod(this, "get_computer_name", new get_computer_name_Command());
    this.addMethod(this, "is_admin", new is_admin_Command());

    this.addMethod(this, "drive_letters", new drive_letters_Command());
    this.addMethod(this, "get_appdata", new get_appdata_Command());

    this.addMethod(this, "show_file_in_explorer", new show_file_in_explorer_Command());
    this.addMethod(this, "get_wallpaper", new get_wallpaper_Command());
    this.addMethod(this, "set_wallpaper", new set_wallpaper_Command());

    this.addMethod(this, "get_battery_status", new get_battery_status_Command());

    this.addMethod(this, "get_process_list", new get_process_list_Command());
  }

  /**
   * Starts the given command with its arguments passed separately, so no shell parses them. It
   * returns everything the process printed, as one string. run_powershell, open_cd_tray,
   * close_cd_tray and get_battery_status all rely on it.
   */
  static String runAndRead(String... command) throws IOException
  {
    // Merging stderr into stdout lets a single reader drain both streams, and any error text ends
    // up in the returned string.
    Process process = new ProcessBuilder(command)
            .redirectErrorStream(true)
            .start();

    StringBuilder output = new StringBuilder();

    // Output is decoded explicitly as UTF-8 here, while the other readers in this module use the
    // platform default charset.
    try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
    {
      String line;

      // readLine returns null only after the process closes its output, so this loop blocks until
      // the command has finished writing. The exit code is never read, so a failing command still
      // yields its text.
      while ((line = reader.readLine()) != null)
      {
        output.append(line).append("\n");
      }
    }

    // Lines are rejoined with "\n" and trimmed. For example, output lines "a" and "b" become
    // "a\nb\n", and trimming returns "a\nb".
    return output.toString().trim();
  }

  /**
   * Reads one named registry value by running "reg query" and picking the data column out of the
   * matching output line.
   */
  static class registry_get_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException
    {
      if (!HelperFunctions.isWindows())
      {
        return ZPEBoolean.FALSE();
      }

      // Fewer than two arguments gives an empty string rather than an error.
      if (parameters.length < 2)
      {
        return new ZPEString("");
      }

      String path = parameters[0].toString();
      String name = parameters[1].toString();

      try
      {
        // The /v switch limits the query to the single named value under the given key path.
        Process process = new ProcessBuilder("reg", "query", path, "/v", name)
                .redirectErrorStream(true)
                .start();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())))
        {
          String line;

          // Worked example: for the name "Version", the output line "Version    REG_SZ    1.2
          // beta" matches the first 8 characters "Version " ignoring case. Cutting off 7
          // characters and trimming leaves "REG_SZ    1.2 beta", and splitting that in two yields
          // the type "REG_SZ" and the data "1.2 beta".
          while ((line = reader.readLine()) != null)
          {
            line = line.trim();

            // Output lines look like: <name>    <type>    <value>. The name may hold spaces and
            // the registry ignores its case, so it is matched in any case and cut off before the
            // rest is split.
            if (line.regionMatches(true, 0, name + " ", 0, name.length() + 1))
            {
              // Splitting on whitespace with a limit of 2 keeps any spaces inside the value
              // intact in parts[1].
              String[] parts = line.substring(name.length()).trim().split("\\s+", 2);

              // A value with an empty data field yields fewer than two parts, so it falls
              // through and an empty string is returned.
              if (parts.length == 2)
              {
                // parts[0] is the registry type and is discarded; only the data text is returned.
                return new ZPEString(parts[1]);
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        // Failing to start reg, or an I/O error while reading, also produces an empty string, so
        // callers cannot tell a failure from an empty value.
        return new ZPEString("");
      }

      // Reached when no line matched, for example when reg printed only an error because the key
      // or value does not exist.
      return new ZPEString("");
    }

    @Override
    public String manualHeader()
    {
      return "registry_get ({string} path, {string} name)";
    }

    @Override
    public String manualEntry()
    {
      return "Gets a value from the Windows Registry.";
    }

    @Override
    public int permissionLevel()
    {
      // The registry commands that only read return 4, while registry_set and registry_delete
      // return 5.
      return 4;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.STRING};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  /**
   * Tests for a registry value through reg's exit status alone, without parsing its output.
   */
  static class registry_exists_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      if (!HelperFunctions.isWindows() || parameters.length < 2)
      {
        return ZPEBoolean.FALSE();
      }

      try
      {
        Process process = new ProcessBuilder(
                "reg",
                "query",
                parameters[0].toString(),
                "/v",
                parameters[1].toString()
        ).start();

        // waitFor blocks until reg exits. Exit code 0 means the query found the value; any other
        // code becomes false.
        return process.waitFor() == 0
                ? ZPEBoolean.TRUE()
                : ZPEBoolean.FALSE();
      }
      catch (Exception e)
      {
        // An interrupted wait or a failure to start reg is caught here and also reported as false.
        return ZPEBoolean.FALSE();
      }
    }

    @Override
    public String manualHeader()
    {
      return "registry_exists ({string} path, {string} name)";
    }

    @Override
    public String manualEntry()
    {
      return "Checks whether a Windows Registry value exists.";
    }

    @Override
    public int permissionLevel()
    {
      return 4;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.BOOLEAN};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  /**
   * Writes a registry value with "reg add", using the first three arguments as the key path, value
   * name and data.
   */
  static class registry_set_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      if (!HelperFunctions.isWindows() || parameters.length < 3)
      {
        return ZPEBoolean.FALSE();
      }

      try
      {
        // /f overwrites an existing value without reg prompting for confirmation. Because no /t is
        // given, reg stores the data with its default type.
        Process process = new ProcessBuilder(
                "reg",
                "add",
                parameters[0].toString(),
                "/v",
                parameters[1].toString(),
                "/d",
                parameters[2].toString(),
                "/f"
        ).start();

        // True only when reg exits with code 0, so an access denial or a malformed key path gives
        // false.
        return process.waitFor() == 0
                ? ZPEBoolean.TRUE()
                : ZPEBoolean.FALSE();
      }
      catch (Exception e)
      {
        return ZPEBoolean.FALSE();
      }
    }

    @Override
    public String manualHeader()
    {
      return "registry_set ({string} path, {string} name, {string} value)";
    }

    @Override
    public String manualEntry()
    {
      return "Sets a Windows Registry value.";
    }

    @Override
    public int permissionLevel()
    {
      return 5;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.BOOLEAN};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  /**
   * Removes one named value from a registry key with "reg delete".
   */
  static class registry_delete_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      if (!HelperFunctions.isWindows() || parameters.length < 2)
      {
        return ZPEBoolean.FALSE();
      }

      try
      {
        // Without /f, reg would ask for confirmation and wait on input that this process never
        // supplies.
        Process process = new ProcessBuilder(
                "reg",
                "delete",
                parameters[0].toString(),
                "/v",
                parameters[1].toString(),
                "/f"
        ).start();

        // Exit code 0 means the value was deleted; a missing value makes reg exit non-zero, so the
        // result is false.
        return process.waitFor() == 0
                ? ZPEBoolean.TRUE()
                : ZPEBoolean.FALSE();
      }
      catch (Exception e)
      {
        return ZPEBoolean.FALSE();
      }
    }

    @Override
    public String manualHeader()
    {
      return "registry_delete ({string} path, {string} name)";
    }

    @Override
    public String manualEntry()
    {
      return "Deletes a Windows Registry value.";
    }

    @Override
    public int permissionLevel()
    {
      return 5;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.BOOLEAN};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  /**
   * Runs an arbitrary PowerShell command string from the script and returns its combined console
   * output.
   */
  static class run_powershell_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      if (!HelperFunctions.isWindows() || parameters.length < 1)
      {
        return ZPEBoolean.FALSE();
      }

      try
      {
        // -NoProfile keeps profile scripts from running and adding to the output. The script's
        // command is passed as a single argument after -Command, so PowerShell itself parses it.
        // The exit status is not reported, so a PowerShell error shows up only as text in the
        // result.
        return new ZPEString(
                runAndRead(
                        "powershell",
                        "-NoProfile",
                        "-ExecutionPolicy",
                        "Bypass",
                        "-Command",
                        parameters[0].toString()
                )
        );
      }
      catch (Exception e)
      {
        // If PowerShell cannot be started or its output cannot be read, the result is an empty
        // string.
        return new ZPEString("");
      }
    }

    @Override
    public String manualHeader()
    {
      return "run_powershell ({string} command)";
    }

    @Override
    public String manualEntry()
    {
      return "Runs a PowerShell command and returns its output.";
    }

    @Override
    public int permissionLevel()
    {
      return 5;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.STRING};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  /**
   * Ejects a disc tray by driving the Windows Media Player COM object from PowerShell.
   */
  static class open_cd_tray_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      if (!HelperFunctions.isWindows())
      {
        return ZPEBoolean.FALSE();
      }

      try
      {
        // Item(0) selects the first drive in the player's CD-ROM collection. The output is read
        // only so that the call waits for PowerShell to finish, and it is then discarded.
        runAndRead(
                "powershell",
                "-NoProfile",
                "-Command",
                "Add-Type -AssemblyName presentationCore; $m = New-Object -ComObject WMPlayer.OCX.7; $m.cdromCollection.Item(0).Eject()"
        );

        // True means only that PowerShell ran and finished. The output is never inspected, so true
        // is returned even when no drive exists or the eject failed.
        return ZPEBoolean.TRUE();
      }
      catch (Exception e)
      {
        return ZPEBoolean.FALSE();
      }
    }

    @Override
    public String manualHeader()
    {
      return "open_cd_tray ()";
    }

    @Override
    public String manualEntry()
    {
      return "Opens the first available CD/DVD tray.";
    }

    @Override
    public int permissionLevel()
    {
      return 4;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.BOOLEAN};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  static class close_cd_tray_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      if (!HelperFunctions.isWindows())
      {
        return ZPEBoolean.FALSE();
      }

      try
      {
        // Eject toggles the tray, so the first recorder is asked to close it instead
        runAndRead(
                "powershell",
                "-NoProfile",
                "-Command",
                "$m = New-Object -ComObject IMAPI2.MsftDiscMaster2; $r = New-Object -ComObject IMAPI2.MsftDiscRecorder2; $r.InitializeDiscRecorder($m.Item(0)); $r.CloseTray()"
        );

        // As with open_cd_tray, true is returned once PowerShell finishes, whatever the COM calls
        // reported.
        return ZPEBoolean.TRUE();
      }
      catch (Exception e)
      {
        return ZPEBoolean.FALSE();
      }
    }

    @Override
    public String manualHeader()
    {
      return "close_cd_tray ()";
    }

    @Override
    public String manualEntry()
    {
      return "Attempts to close the first available CD/DVD tray.";
    }

    @Override
    public int permissionLevel()
    {
      return 4;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.BOOLEAN};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  /**
   * Returns the USERNAME environment variable as the JVM process sees it, without starting any
   * tool.
   */
  static class get_username_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      if (!HelperFunctions.isWindows())
      {
        return ZPEBoolean.FALSE();
      }

      return new ZPEString(System.getenv("USERNAME"));
    }

    @Override
    public String manualHeader()
    {
      return "get_username ()";
    }

    @Override
    public String manualEntry()
    {
      return "Gets the current Windows username.";
    }

    @Override
    public int permissionLevel()
    {
      return 1;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.STRING};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  static class get_computer_name_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      if (!HelperFunctions.isWindows())
      {
        return ZPEBoolean.FALSE();
      }

      // Reads COMPUTERNAME from the JVM process environment, so renaming the machine is not seen
      // until the environment changes.
      return new ZPEString(System.getenv("COMPUTERNAME"));
    }

    @Override
    public String manualHeader()
    {
      return "get_computer_name ()";
    }

    @Override
    public String manualEntry()
    {
      return "Gets the Windows computer name.";
    }

    @Override
    public int permissionLevel()
    {
      return 1;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.STRING};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  /**
   * Tests for administrator rights by whether a privileged command succeeds.
   */
  static class is_admin_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      if (!HelperFunctions.isWindows())
      {
        return ZPEBoolean.FALSE();
      }

      try
      {
        // "net session" only succeeds with administrator rights
        Process process = new ProcessBuilder(
                "net",
                "session"
        ).start();

        // Only the exit code is used; exit code 0 gives true, and any other code gives false.
        return process.waitFor() == 0
                ? ZPEBoolean.TRUE()
                : ZPEBoolean.FALSE();
      }
      catch (Exception e)
      {
        return ZPEBoolean.FALSE();
      }
    }

    @Override
    public String manualHeader()
    {
      return "is_admin ()";
    }

    @Override
    public String manualEntry()
    {
      return "Returns true if ZPE is running as administrator.";
    }

    @Override
    public int permissionLevel()
    {
      return 2;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.BOOLEAN};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  /**
   * Lists the file system roots the JVM reports for this machine.
   */
  static class drive_letters_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      ZPEList list = new ZPEList();

      if (!HelperFunctions.isWindows())
      {
        return ZPEBoolean.FALSE();
      }

      // A null array from listRoots is treated as no roots, which returns an empty list.
      File[] roots = File.listRoots();

      if (roots != null)
      {
        for (File root : roots)
        {
          // Each entry is a root path such as "C:\", not a bare letter, so scripts wanting just
          // "C" must strip the rest.
          list.add(new ZPEString(root.getAbsolutePath()));
        }
      }

      return list;
    }

    @Override
    public String manualHeader()
    {
      return "drive_letters ()";
    }

    @Override
    public String manualEntry()
    {
      return "Gets all available drive letters.";
    }

    @Override
    public int permissionLevel()
    {
      return 1;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.LIST};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  static class get_appdata_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      if (!HelperFunctions.isWindows())
      {
        return ZPEBoolean.FALSE();
      }

      // Reads APPDATA from the environment, which on Windows points to the roaming application
      // data folder.
      return new ZPEString(System.getenv("APPDATA"));
    }

    @Override
    public String manualHeader()
    {
      return "get_appdata ()";
    }

    @Override
    public String manualEntry()
    {
      return "Gets the roaming AppData directory.";
    }

    @Override
    public int permissionLevel()
    {
      return 1;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.STRING};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  /**
   * Opens Explorer with the given file or folder highlighted in its parent directory.
   */
  static class show_file_in_explorer_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      if (!HelperFunctions.isWindows() || parameters.length == 0)
      {
        return ZPEBoolean.FALSE();
      }

      try
      {
        // "/select," and the path are passed as separate array elements. The call does not wait
        // for Explorer, so true means only that the process was launched.
        Runtime.getRuntime().exec(new String[]{"explorer", "/select,", parameters[0].toString()});

        return ZPEBoolean.TRUE();
      }
      catch (Exception e)
      {
        return ZPEBoolean.FALSE();
      }
    }

    @Override
    public String manualHeader()
    {
      return "show_file_in_explorer ({string} path)";
    }

    @Override
    public String manualEntry()
    {
      return "Shows a file in Windows Explorer.";
    }

    @Override
    public int permissionLevel()
    {
      return 3;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.BOOLEAN};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  /**
   * Reads the wallpaper path that is stored under the current user's Desktop registry key.
   */
  static class get_wallpaper_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      if (!HelperFunctions.isWindows())
      {
        // Unlike most commands here, this one falls back to an empty string rather than false off
        // Windows, which matches its declared string return type.
        return new ZPEString("");
      }

      try
      {
        Process process = new ProcessBuilder(
                "reg",
                "query",
                "HKCU\\Control Panel\\Desktop",
                "/v",
                "WallPaper"
        ).start();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())))
        {
          String line;

          while ((line = reader.readLine()) != null)
          {
            line = line.trim();

            // This check is case-sensitive, unlike the name match in registry_get, so it relies on
            // reg printing the value name exactly as "WallPaper".
            if (line.startsWith("WallPaper"))
            {
              // A limit of 3 keeps spaces inside the path intact. For example, "WallPaper
              // REG_SZ    C:\My Pics\a.jpg" splits into the name, "REG_SZ" and "C:\My Pics\a.jpg".
              String[] parts = line.split("\\s+", 3);

              if (parts.length == 3)
              {
                return new ZPEString(parts[2]);
              }
            }
          }
        }
      }
      catch (Exception e)
      {
      }

      // Reached when no wallpaper is set, because an empty value yields only two parts, and also
      // after any failure.
      return new ZPEString("");
    }

    @Override
    public String manualHeader()
    {
      return "get_wallpaper ()";
    }

    @Override
    public String manualEntry()
    {
      return "Gets the current desktop wallpaper path.";
    }

    @Override
    public int permissionLevel()
    {
      return 2;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.STRING};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  /**
   * Sets the wallpaper by writing the path into the user's Desktop registry key and then asking
   * Windows to refresh.
   */
  static class set_wallpaper_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      if (!HelperFunctions.isWindows() || parameters.length == 0)
      {
        return ZPEBoolean.FALSE();
      }

      try
      {
        String path = parameters[0].toString();

        // waitFor makes the registry write finish before the refresh runs. Otherwise the refresh
        // could read the old value. The exit code of reg is not checked.
        Runtime.getRuntime().exec(new String[]{
                "reg",
                "add",
                "HKCU\\Control Panel\\Desktop",
                "/v",
                "WallPaper",
                "/t",
                "REG_SZ",
                "/d",
                path,
                "/f"
        }).waitFor();

        // Ask Windows to reload the user settings so the new wallpaper is applied
        Runtime.getRuntime().exec(new String[]{
                "RUNDLL32.EXE",
                "user32.dll,UpdatePerUserSystemParameters"
        });

        // True once both processes have been started. The refresh is not waited for, so the new
        // wallpaper may appear after this returns.
        return ZPEBoolean.TRUE();
      }
      catch (Exception e)
      {
        return ZPEBoolean.FALSE();
      }
    }

    @Override
    public String manualHeader()
    {
      return "set_wallpaper ({string} path)";
    }

    @Override
    public String manualEntry()
    {
      return "Sets the desktop wallpaper.";
    }

    @Override
    public int permissionLevel()
    {
      return 5;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.BOOLEAN};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  /**
   * Reports the battery charge percentage that PowerShell reads from WMI, as a map.
   */
  static class get_battery_status_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      ZPEMap map = new ZPEMap();

      if (!HelperFunctions.isWindows())
      {
        return ZPEBoolean.FALSE();
      }

      try
      {
        String output = runAndRead(
                "powershell",
                "-Command",
                "(Get-WmiObject Win32_Battery).EstimatedChargeRemaining"
        );

        // Integer.parseInt throws on empty or non-numeric output, for example when there is no
        // battery. The exception is caught below and leaves the map empty.
        int percent = Integer.parseInt(output.trim());

        // Both keys are added only after the parse succeeds, so the map holds either both entries
        // or none.
        map.put("percentage", new ZPENumber(percent));
        map.put("charging", ZPEBoolean.FALSE());
      }
      catch (Exception e)
      {
      }

      // Off Windows this method returns false, but on Windows it always returns a map, which may
      // be empty.
      return map;
    }

    @Override
    public String manualHeader()
    {
      return "battery_status ()";
    }

    @Override
    public String manualEntry()
    {
      return "Gets battery information.";
    }

    @Override
    public int permissionLevel()
    {
      return 2;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.MAP};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }

  /**
   * Collects running processes by reading tasklist output in CSV format.
   */
  static class get_process_list_Command implements ZPEModuleMethod
  {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env)
    {
      ZPEList list = new ZPEList();

      if (!HelperFunctions.isWindows())
      {
        return ZPEBoolean.FALSE();
      }

      try
      {
        // With /FO CSV, each output line is one process as quoted, comma-separated fields.
        Process process = new ProcessBuilder(
                "tasklist",
                "/FO",
                "CSV"
        ).start();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())))
        {
          String line;
          // Marks the first line, the CSV header row, so that it is left out of the result.
          boolean first = true;

          while ((line = reader.readLine()) != null)
          {
            // Skip the CSV header row
            if (first)
            {
              first = false;
              continue;
            }

            // Each row is kept as a raw CSV string; scripts must split the fields themselves.
            list.add(new ZPEString(line));
          }
        }
      }
      catch (Exception e)
      {
      }

      // If reading fails partway, the rows collected so far are still returned.
      return list;
    }

    @Override
    public String manualHeader()
    {
      return "process_list ()";
    }

    @Override
    public String manualEntry()
    {
      return "Gets a list of running processes.";
    }

    @Override
    public int permissionLevel()
    {
      return 3;
    }

    @Override
    public byte[] returnTypes()
    {
      return new byte[]{YASSByteCodes.LIST};
    }

    @Override
    public String version()
    {
      return "1.0";
    }
  }
}
