package solnotra.zpe.core;

import solnotra.generic.JBPair;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.NonExecutableFileException;
import solnotra.zpe.core.exceptions.PasswordException;
import solnotra.zpe.core.types.ZPEMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Compiles YASS code into .yex executables. A .yex is a ZIP of {@code manifest.json} (name,
 * author, compiler_version, compiled_time, executable), {@code ast.bin} (the serialised tree,
 * AES-GCM encrypted when a password is given) and {@code files/NAME} for each stored file.
 */
public class YASSCompiler {

    /**
     * 12 bytes is the usual GCM IV length. The IV is stored as the first 12 bytes of an encrypted
     * ast.bin.
     */
    private static final int IV_LENGTH = 12;

    /**
     * The name and author stored in a compiled file.
     */
    public static class CompileDetails {
        public String name;
        public String author;
    }

    /**
     * A compiled file as read back: its manifest and its (possibly encrypted) tree.
     */
    public static class YASSCompiledExecutable {
        public String name;
        private String author;
        private String compilerVersion;
        private long compiledTime;
        private boolean executable;
        private byte[] ast;

        /**
         * @return the author stored at compile time
         */
        public String getAuthor() {
            return author;
        }

        /**
         * @return the version of ZPE that compiled the file
         */
        public String getCompilerVersion() {
            return compilerVersion;
        }

        /**
         * @return when the file was compiled, in milliseconds since the epoch
         */
        public long getCompiledTime() {
            return compiledTime;
        }

        /**
         * @return false for a library, which cannot be run as an application
         */
        public boolean isExecutable() {
            return executable;
        }

        /**
         * @param password the password the file was compiled with, or null
         * @return the program tree
         * @throws PasswordException when the password is missing or wrong
         */
        public IAST getTree(String password) throws PasswordException {
            try {
                // A null password means the tree was stored plain. Encrypted bytes read without a
                // password fail to deserialise, and a password given for a plain file fails in
                // decrypt.
                return IAST.fromBytes(password == null ? ast : decrypt(ast, password));
            } catch (IOException | GeneralSecurityException e) {
                // Every read failure, including a tree that is damaged rather than locked, is
                // reported as a password problem; the cause is not kept.
                throw new PasswordException(password == null ? "The compiled file is protected by a password. Provide it with -k."
                        : "The password for the compiled file is not correct.");
            }
        }
    }

    /**
     * Counts across every compile on this object and is never reset here.
     */
    public int replacedAliasesCount = 0;

    /**
     * Compiles code into a .yex file.
     *
     * @param notLibrary false to mark the file as a library, which cannot be run as an application
     * @param passcode the password that encrypts the tree, or null
     * @param files paths of files, or folders whose files keep their path, stored under files/
     * @return a pair whose name is the status: "0" written, "2" no function in the code (nothing
     * written); its value is the output file
     * @throws CompileException for a syntax error
     */
    public JBPair<String, String> compile(String code, String outFile, CompileDetails details, boolean notLibrary, String passcode, String[] files) throws CompileException {
        IAST tree = buildTree(code);
        boolean hasFunction = false;
        // Only top-level statements are checked, along the next chain of tree.left.
        for (IAST s = tree.left; s != null; s = s.next) {
            hasFunction |= s.type == YASSByteCodes.FUNCTION || s.type == YASSByteCodes.PRIVATE;
        }
        if (!hasFunction) {
            // Returned before the output is opened, so an existing outFile is left untouched.
            return new JBPair<>("2", outFile);
        }
        Map<String, Object> manifest = manifest(details.name);
        manifest.put("author", details.author);
        // True marks an application, false a library.
        manifest.put("executable", notLibrary);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(outFile))) {
            // The tree is serialised before any entry is written.
            byte[] ast = tree.toBytes();
            putEntry(zip, "manifest.json", new ZenithJSONParser().jsonEncode(manifest).getBytes(StandardCharsets.UTF_8));
            putEntry(zip, "ast.bin", passcode == null ? ast : encrypt(ast, passcode));
            for (String f : files == null ? new String[0] : files) {
                // A folder's files keep their path inside the folder given with -f
                Path path = Path.of(f).toAbsolutePath();
                try (Stream<Path> walk = Files.walk(path)) {
                    // Two files mapping to the same entry name make putNextEntry throw
                    // ZipException, which fails the whole compile.
                    for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                        putEntry(zip, "files/" + path.getParent().relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
                    }
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            // The partly written file is removed; whether the delete worked is not checked.
            new File(outFile).delete();
            throw new CompileException(null, "The compiled file could not be written: " + e.getMessage());
        }
        return new JBPair<>("0", outFile);
    }

    /**
     * Parses code, replaces the aliases in its calls (counted in replacedAliasesCount) and, when
     * ZPEInstance.OPTIMISE_COMPILES is on, folds arithmetic on literals.
     */
    IAST buildTree(String code) throws CompileException {
        IAST tree = YASSParser.parse(code);
        replaceAliases(tree);
        // Aliases are replaced before optimising, so folding sees the real function names.
        return ZPEInstance.OPTIMISE_COMPILES ? YASSParser.optimise(tree) : tree;
    }

    private void replaceAliases(IAST node) {
        // next chains are walked in a loop, and only left, middle and value recurse. Recursion
        // depth follows nesting, not statement count.
        for (; node != null; node = node.next) {
            String real = ZPEInstance.ALIASES.get(node.id);
            // Only CALL nodes are renamed, although the alias lookup runs for every node.
            if (node.type == YASSByteCodes.CALL && real != null) {
                node.id = real;
                replacedAliasesCount++;
            }
            replaceAliases(node.left);
            replaceAliases(node.middle);
            if (node.value instanceof IAST) {
                replaceAliases((IAST) node.value);
            }
        }
    }

    /**
     * @return a manifest holding the name, the compiler version and the time of now
     */
    static Map<String, Object> manifest(String name) {
        // A LinkedHashMap keeps the keys in the order they are put in, name first.
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("name", name);
        manifest.put("compiler_version", ZPE.getVersionNumber());
        // Milliseconds since the epoch.
        manifest.put("compiled_time", System.currentTimeMillis());
        return manifest;
    }

    /**
     * Writes one entry of a ZIP.
     */
    public static void putEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * @return the entries of a ZIP by name; a stream that is not a ZIP gives none
     */
    public static Map<String, byte[]> readEntries(InputStream in) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // readAllBytes reads to the end of the current entry only. A repeated name keeps
                // its last entry.
                entries.put(e.getName(), zip.readAllBytes());
            }
        } catch (ZipException e) {
            // A broken ZIP gives no entries, as a stream that is not a ZIP does, and read then
            // reports it as not compiled.
            entries.clear();
        }
        return entries;
    }

    /**
     * Reads a compiled file.
     *
     * @throws IOException when the file cannot be read
     * @throws NonExecutableFileException when it is not a compiled YASS file
     */
    public static YASSCompiledExecutable read(String path) throws IOException, NonExecutableFileException {
        Map<String, byte[]> entries;
        try (InputStream in = new FileInputStream(path)) {
            entries = readEntries(in);
        }
        // Both entries are required; stored files are optional.
        if (!entries.containsKey("manifest.json") || !entries.containsKey("ast.bin")) {
            throw new NonExecutableFileException(path + " is not a compiled YASS file.");
        }
        try {
            // A manifest whose top level is not an object fails the cast and is reported as
            // invalid.
            ZPEMap m = (ZPEMap) new ZenithJSONParser().jsonDecode(new String(entries.get("manifest.json"), StandardCharsets.UTF_8), false);
            YASSCompiledExecutable exe = new YASSCompiledExecutable();
            // A missing key becomes the text "null", not null.
            exe.name = String.valueOf(m.get("name"));
            exe.author = String.valueOf(m.get("author"));
            exe.compilerVersion = String.valueOf(m.get("compiler_version"));
            // JSON numbers may come back as doubles, such as "1.7E12", so the value is parsed as a
            // double and truncated. A missing time gives "null", which fails parsing and is
            // reported as an invalid manifest.
            exe.compiledTime = (long) Double.parseDouble(String.valueOf(m.get("compiled_time")));
            // Only the exact text "true" counts. A missing key gives false, a library.
            exe.executable = String.valueOf(m.get("executable")).equals("true");
            exe.ast = entries.get("ast.bin");
            return exe;
        } catch (MalformedJSONException | ClassCastException | NumberFormatException e) {
            throw new NonExecutableFileException(path + " has no valid manifest.");
        }
    }

    private static SecretKeySpec key(String password) throws GeneralSecurityException {
        // The SHA-256 digest is 32 bytes, giving an AES-256 key.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    private static byte[] encrypt(byte[] data, String password) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV per compile: GCM must never reuse an IV under the same key, and the
        // same tree and password give different bytes each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag. The output is IV (12 bytes), then ciphertext, then the 16-byte tag.
        cipher.init(Cipher.ENCRYPT_MODE, key(password), new GCMParameterSpec(128, iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(iv);
        out.writeBytes(cipher.doFinal(data));
        return out.toByteArray();
    }

    private static byte[] decrypt(byte[] data, String password) throws GeneralSecurityException {
        // Fewer than 12 bytes cannot even hold the IV.
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("Too short.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read back from the first 12 bytes. doFinal checks the tag and throws
        // AEADBadTagException on a wrong password or altered bytes.
        cipher.init(Cipher.DECRYPT_MODE, key(password), new GCMParameterSpec(128, Arrays.copyOf(data, IV_LENGTH)));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
