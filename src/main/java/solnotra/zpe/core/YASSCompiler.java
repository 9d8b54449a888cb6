package solnotra.zpe.core;

import solnotra.generic.JBPair;
import solnotra.zpe.core.exceptions.CompileException;

/**
 * Compiles YASS code into .yex executables.
 */
public class YASSCompiler {

    /**
     * The name and author stored in a compiled file.
     */
    public static class CompileDetails {
        public String name;
        public String author;
    }

    /**
     * What a compiled file says of itself.
     */
    public static class YASSCompiledExecutable {
        public String name;

        public String getAuthor() { throw new UnsupportedOperationException("PENDING"); }
        public String getCompilerVersion() { throw new UnsupportedOperationException("PENDING"); }
        public long getCompiledTime() { throw new UnsupportedOperationException("PENDING"); }
    }

    public int replacedAliasesCount = 0;

    public JBPair<String, String> compile(String code, String outFile, CompileDetails details, boolean notLibrary, String passcode, String[] files) throws CompileException { throw new UnsupportedOperationException("PENDING"); }
}
