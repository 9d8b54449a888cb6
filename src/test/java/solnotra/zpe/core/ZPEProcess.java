package solnotra.zpe.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs ZPE.main in a child JVM with the test class path and a home folder of its own, as a user
 * runs the jar, and collects what it printed.
 */
public class ZPEProcess {

    /**
     * The exit status and the output of a run.
     */
    public record Result(int status, String out, String err) {
    }

    /**
     * Starts ZPE without waiting; its input, output and errors are those of the returned process.
     */
    public static Process start(Path home, Path workDir, boolean display, String... args) throws IOException {
        // An existing config is kept, so a home that already points SERVICES_URL somewhere stays
        // as it is.
        Path config = home.resolve("zpe/config.properties");
        if (!Files.exists(config)) {
            // The services are this machine's: nothing listens on port 9, so every call is refused at once.
            Files.createDirectories(config.getParent());
            // ".*" does not cross a line end, so only the value of that one line is replaced.
            Files.writeString(config, solnotra.HelperFunctions.getResource("/files/config.properties").replaceAll("SERVICES_URL=.*", "SERVICES_URL=http://127.0.0.1:9"));
        }
        // user.home is set so the child reads and writes home/zpe and not the user's real one.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), ZPE.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir.toFile());
        if (!display) {
            // With DISPLAY gone, the child has no X display and GUI modes report that they are
            // headless.
            builder.environment().remove("DISPLAY");
        }
        return builder.start();
    }

    /**
     * Runs ZPE with the given standard input, without a display, and waits for it to end.
     */
    public static Result run(Path home, String input, String... args) throws IOException, InterruptedException {
        return run(home, false, input, args);
    }

    /**
     * Runs ZPE with the given standard input and waits for it to end.
     */
    public static Result run(Path home, boolean display, String input, String... args) throws IOException, InterruptedException {
        Process p = start(home, home, display, args);
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing the input gives the child end of input, so a read past the given text does not
        // wait forever.
        p.getOutputStream().close();
        // Both streams are drained into files on threads of their own, so a full pipe cannot stall
        // the child.
        File out = Files.createTempFile(home, "out", ".txt").toFile();
        File err = Files.createTempFile(home, "err", ".txt").toFile();
        Thread a = copy(p.getInputStream(), out);
        Thread b = copy(p.getErrorStream(), err);
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("ZPE did not end: " + String.join(" ", args));
        }
        // Joining makes sure both files are complete before they are read.
        a.join();
        b.join();
        return new Result(p.exitValue(), Files.readString(out.toPath()), Files.readString(err.toPath()));
    }

    private static Thread copy(java.io.InputStream in, File to) {
        Thread t = new Thread(() -> {
            try (in) {
                // REPLACE_EXISTING is needed because createTempFile already made the file.
                Files.copy(in, to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
        });
        t.start();
        return t;
    }
}
