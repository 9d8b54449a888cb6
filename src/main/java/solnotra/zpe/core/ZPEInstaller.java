package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.core.exceptions.CompileException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Installs ZPE and its standard library into the install path.
 */
public class ZPEInstaller {

    /**
     * Compiles the standard library (/files/stdLib.yas) into lib/stdLib.yex.
     */
    public static void installStandardLibrary() throws Exception {
        // A compile error throws before the success message is printed.
        compileLibrary("stdLib", HelperFunctions.getResource("/files/stdLib.yas"));
        System.out.println("The standard library has been installed. Scripts use it with import \"stdLib\".");
    }

    /**
     * Copies the running jar into the install path as zpe.jar, writes the launcher script zpe
     * beside it and tells how to put the install path on the PATH.
     */
    public static void installZPE() {
        Path home = Path.of(ZPEInstance.getInstallPath()).toAbsolutePath();
        Path running = Path.of(ZPEInstance.getJarExecPath());
        try {
            // When ZPE runs from a class directory rather than a jar, this path is not a regular
            // file and nothing is installed.
            if (!Files.isRegularFile(running)) {
                throw new IOException("ZPE is not running from a jar file.");
            }
            Path jar = home.resolve("zpe.jar");
            // exists is checked first because isSameFile on a missing target throws. A jar that
            // already is the running one is not copied.
            if (!Files.exists(jar) || !Files.isSameFile(running, jar)) {
                Files.copy(running, jar, StandardCopyOption.REPLACE_EXISTING);
            }
            Path launcher = home.resolve("zpe");
            // home is absolute, so the launcher works from any folder. The jar path is quoted to
            // allow spaces, and "$@" hands every argument on unchanged. An existing launcher is
            // overwritten.
            Files.writeString(launcher, "#!/bin/sh\nexec java -jar \"" + jar + "\" \"$@\"\n");
            launcher.toFile().setExecutable(true);
            System.out.println("ZPE has been installed to " + home + ".");
            System.out.println("To start it with the command zpe, add that folder to your PATH, for example by adding this line to ~/.profile:");
            System.out.println("export PATH=\"$PATH:" + home + "\"");
        } catch (IOException e) {
            // Every I/O failure ends here with a message; nothing is rethrown.
            System.err.println("ZPE could not be installed to " + home + ": " + e.getMessage());
        }
    }

    /**
     * Compiles YASS code as a library into lib/NAME.yex.
     */
    static void compileLibrary(String name, String code) throws CompileException {
        YASSCompiler.CompileDetails details = new YASSCompiler.CompileDetails();
        details.name = name;
        // The directory ends in a slash, so the name "stdLib" gives the file stdLib.yex inside
        // LIBRARY_IMPORT_DIRECTORY.
        new YASSCompiler().compile(code, ZPEInstance.LIBRARY_IMPORT_DIRECTORY + name + ".yex", details, false, null, new String[0]);
    }
}
