package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.NoEntryPointException;
import solnotra.zpe.core.exceptions.NonExecutableFileException;
import solnotra.zpe.core.exceptions.PasswordException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.io.PrintStream;

/**
 * The YASS runtime.
 */
public class ZPERuntimeEnvironment {
    public ZPEFunction globalFunction = new ZPEFunction();

    public ZPERuntimeEnvironment(int permissionLevel) { }
    public void setOut(PrintStream out) { throw new UnsupportedOperationException("PENDING"); }
    public void setTraverseAction(Runnable action) { throw new UnsupportedOperationException("PENDING"); }
    public byte[] parseToBytes(String code) { throw new UnsupportedOperationException("PENDING"); }
    public void openCompiledFile(String path, String password) throws Exception { throw new UnsupportedOperationException("PENDING"); }
    public ZPEType debug(String code, ZPEString[] args, boolean useEvents, int port) throws CompileException, ExitHalt, BreakPointHalt, IOException { throw new UnsupportedOperationException("PENDING"); }
    public ZPEType runOrCacheFile(String path, ZPEString[] args) throws CompileException, BreakPointHalt, ExitHalt, IOException { throw new UnsupportedOperationException("PENDING"); }
    public ZPEType interpret(String code, ZPEString[] args) throws CompileException, ExitHalt, BreakPointHalt { throw new UnsupportedOperationException("PENDING"); }
    public YASSCompiler.YASSCompiledExecutable readCompiledApplication(String path) { throw new UnsupportedOperationException("PENDING"); }
    public Object runApplication(String path, ZPEString[] args, String passcode) throws IOException, PasswordException, NoEntryPointException, BreakPointHalt, NonExecutableFileException, ExitHalt { throw new UnsupportedOperationException("PENDING"); }
}
