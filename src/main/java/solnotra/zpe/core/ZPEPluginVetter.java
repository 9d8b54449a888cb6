/*
 * Scans every .class entry of a plugin jar with ASM and matches each call and each method handle
 * against a fixed table of risky APIs, keyed by "owner.name". vet opens the jar and gives one
 * shared findings list to a fresh Scanner for each class. It then hashes the whole jar with
 * SHA-256 and returns the absolute path, the hash and the findings as a VetReport. Matching
 * ignores the descriptor, so every overload of a listed method counts. The report's overall result
 * is the highest Severity found, which depends on the declaration order of Severity.
 */
package solnotra.zpe.core;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads the classes of a plugin jar and reports its calls into risky APIs: starting processes,
 * ending the Java process, loading native code, reflection, networking and deleting files.
 */
public class ZPEPluginVetter {

    /**
     * How risky a call is, from least to most.
     */
    public enum Severity { MEDIUM, HIGH }

    /**
     * The kinds of risky call the vetter knows, each with its severity and what it does.
     */
    public enum Kind {
        PROCESS(Severity.HIGH, "starts a process"),
        EXIT(Severity.HIGH, "ends the Java process"),
        NATIVE(Severity.HIGH, "loads native code"),
        REFLECTION(Severity.MEDIUM, "uses reflection"),
        NETWORK(Severity.MEDIUM, "opens a network connection"),
        FILE_DELETION(Severity.MEDIUM, "deletes files");

        /**
         * VetFinding.getSeverity reads this, and so does VetReport.getResult; the description ends
         * the sentence that getMessage builds.
         */
        final Severity severity;
        final String description;

        Kind(Severity severity, String description) {
            this.severity = severity;
            this.description = description;
        }
    }

    /* The risky methods, as "owner.name" in the class files' internal form. */
    private static final Map<String, Kind> RISKY = Map.ofEntries(
            Map.entry("java/lang/Runtime.exec", Kind.PROCESS),
            Map.entry("java/lang/ProcessBuilder.start", Kind.PROCESS),
            Map.entry("java/lang/System.exit", Kind.EXIT),
            Map.entry("java/lang/Runtime.exit", Kind.EXIT),
            Map.entry("java/lang/Runtime.halt", Kind.EXIT),
            Map.entry("java/lang/System.load", Kind.NATIVE),
            Map.entry("java/lang/System.loadLibrary", Kind.NATIVE),
            Map.entry("java/lang/Runtime.load", Kind.NATIVE),
            Map.entry("java/lang/Runtime.loadLibrary", Kind.NATIVE),
            Map.entry("java/lang/Class.forName", Kind.REFLECTION),
            Map.entry("java/lang/reflect/Method.invoke", Kind.REFLECTION),
            Map.entry("java/lang/reflect/Constructor.newInstance", Kind.REFLECTION),
            Map.entry("java/lang/reflect/AccessibleObject.setAccessible", Kind.REFLECTION),
            Map.entry("java/lang/reflect/Field.setAccessible", Kind.REFLECTION),
            Map.entry("java/lang/reflect/Method.setAccessible", Kind.REFLECTION),
            Map.entry("java/lang/reflect/Constructor.setAccessible", Kind.REFLECTION),
            Map.entry("java/net/Socket.<init>", Kind.NETWORK),
            Map.entry("java/net/ServerSocket.<init>", Kind.NETWORK),
            Map.entry("java/net/DatagramSocket.<init>", Kind.NETWORK),
            Map.entry("java/net/URL.openConnection", Kind.NETWORK),
            Map.entry("java/net/URL.openStream", Kind.NETWORK),
            Map.entry("java/net/http/HttpClient.send", Kind.NETWORK),
            Map.entry("java/net/http/HttpClient.sendAsync", Kind.NETWORK),
            Map.entry("java/io/File.delete", Kind.FILE_DELETION),
            Map.entry("java/io/File.deleteOnExit", Kind.FILE_DELETION),
            Map.entry("java/nio/file/Files.delete", Kind.FILE_DELETION),
            Map.entry("java/nio/file/Files.deleteIfExists", Kind.FILE_DELETION));

    /**
     * One call into a risky API.
     */
    public static class VetFinding {
        /**
         * The kind fixes both the severity and the wording of the message.
         */
        private final Kind kind;
        /**
         * The API class in dotted form, such as java.net.Socket.
         */
        private final String owner;
        /**
         * The call as shown in messages: "new java.net.Socket" for a constructor, or
         * "java.lang.Runtime.exec" for a method.
         */
        private final String called;
        /**
         * The calling class in dotted form, taken from the class file's own name.
         */
        private final String className;
        /**
         * Only the method name, with no descriptor, so overloads share it and constructors appear
         * as <init>.
         */
        private final String methodName;

        VetFinding(Kind kind, String owner, String called, String className, String methodName) {
            this.kind = kind;
            this.owner = owner;
            this.called = called;
            this.className = className;
            this.methodName = methodName;
        }

        public Kind getKind() {
            return kind;
        }

        public Severity getSeverity() {
            return kind.severity;
        }

        /**
         * @return the API class called, such as java.lang.System
         */
        public String getOwner() {
            return owner;
        }

        /**
         * @return the plugin class that makes the call
         */
        public String getClassName() {
            return className;
        }

        /**
         * @return the plugin method that makes the call
         */
        public String getMethodName() {
            return methodName;
        }

        public String getMessage() {
            // For example, an EXIT finding on java.lang.System.exit reads "calls
            // java.lang.System.exit, which ends the Java process."
            return "calls " + called + ", which " + kind.description + ".";
        }
    }

    /**
     * What vetting a jar found.
     */
    public static class VetReport {
        private final Path jarPath;
        private final String sha256;
        private final List<VetFinding> findings;

        VetReport(Path jarPath, String sha256, List<VetFinding> findings) {
            this.jarPath = jarPath;
            this.sha256 = sha256;
            // The report hands out a read-only view of the list that vet filled, so callers cannot
            // add or remove findings.
            this.findings = Collections.unmodifiableList(findings);
        }

        public Path getJarPath() {
            return jarPath;
        }

        /**
         * @return the SHA-256 of the jar file in hex
         */
        public String getSha256() {
            return sha256;
        }

        /**
         * @return the worst severity of the findings, or CLEAN when there are none
         */
        public String getResult() {
            // Enum::compareTo follows declaration order, so HIGH outranks MEDIUM: findings of
            // MEDIUM, HIGH and MEDIUM give "HIGH", and an empty list gives "CLEAN".
            return findings.stream().map(VetFinding::getSeverity).max(Enum::compareTo).map(Enum::name).orElse("CLEAN");
        }

        public List<VetFinding> getFindings() {
            return findings;
        }
    }

    /**
     * Reads every class of the jar and reports each call into a risky API.
     *
     * @throws UncheckedIOException when the jar cannot be read
     */
    public VetReport vet(Path jar) {
        // One list is shared by every Scanner, so findings follow jar entry order and, within a
        // class, instruction order.
        List<VetFinding> findings = new ArrayList<>();
        try (JarFile file = new JarFile(jar.toFile())) {
            for (JarEntry entry : Collections.list(file.entries())) {
                // Manifests and resources are skipped; only entries named as class files are
                // parsed.
                if (entry.getName().endsWith(".class")) {
                    try (InputStream in = file.getInputStream(entry)) {
                        // SKIP_DEBUG drops line numbers and local variable names, which the scan
                        // never reads. Each class gets a new Scanner so that its className belongs
                        // to that class alone.
                        new ClassReader(in).accept(new Scanner(findings), ClassReader.SKIP_DEBUG);
                    }
                }
            }
            // The hash reads the jar file a second time, separately from JarFile, and covers every
            // byte of it. HexFormat.of() writes lowercase hex, 64 characters for SHA-256.
            return new VetReport(jar.toAbsolutePath(), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(Files.readAllBytes(jar))), findings);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this branch only reflects a
            // broken runtime.
            throw new IllegalStateException(e);
        }
    }

    /* Adds a finding for each risky method a class calls or takes a method handle to. */
    private static class Scanner extends ClassVisitor {
        private final List<VetFinding> findings;
        /**
         * Set in visit, which ASM calls before any visitMethod for the same class.
         */
        private String className;

        Scanner(List<VetFinding> findings) {
            // ASM9 sets the ASM API level that this visitor declares it supports.
            super(Opcodes.ASM9);
            this.findings = findings;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            // For example, "com/example/Main" becomes "com.example.Main".
            className = name.replace('/', '.');
        }

        @Override
        public MethodVisitor visitMethod(int access, String method, String descriptor, String signature, String[] exceptions) {
            // The anonymous visitor captures the enclosing method's name, so each finding names
            // the plugin method it was found in.
            return new MethodVisitor(Opcodes.ASM9) {
                @Override
                public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                    // This covers every invoke opcode, so static, virtual, interface and
                    // invokespecial calls are all checked. Constructor calls arrive as
                    // invokespecial to <init>, which is why the table keys constructors on
                    // "<init>".
                    check(owner, name, method);
                }

                @Override
                public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrap, Object... arguments) {
                    // Lambdas and method references compile to invokedynamic with a Handle
                    // argument that points at the target. System::exit, for example, yields owner
                    // java/lang/System and name exit. Arguments that are not Handles are ignored,
                    // and so is the bootstrap handle.
                    for (Object argument : arguments) {
                        if (argument instanceof Handle h) {
                            check(h.getOwner(), h.getName(), method);
                        }
                    }
                }
            };
        }

        private void check(String owner, String name, String method) {
            // The key is built the same way as the table's keys, for example
            // "java/lang/System.exit".
            Kind kind = RISKY.get(owner + "." + name);
            if (kind != null) {
                String api = owner.replace('/', '.');
                // For example, java/net/Socket with name <init> gives "new java.net.Socket", while
                // java/lang/Runtime with name exec gives "java.lang.Runtime.exec".
                String call = name.equals("<init>") ? "new " + api : api + "." + name;
                findings.add(new VetFinding(kind, api, call, className, method));
            }
        }
    }
}
