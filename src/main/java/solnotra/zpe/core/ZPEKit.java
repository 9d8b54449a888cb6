package solnotra.zpe.core;

import solnotra.codeeditor.CodeEditorView;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.TranspilerNotFoundException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.swing.text.SimpleAttributeSet;

/**
 * The front door to the ZPE core.
 */
public class ZPEKit {
    public static Map<String, ZPEModule> getRuntimeModules(ZPERuntimeEnvironment env) { throw new UnsupportedOperationException("PENDING"); }
    public static Map<String, ZPEModule> getBuiltinModules() { throw new UnsupportedOperationException("PENDING"); }
    public static Map<String, ZPEModule> getImportedModules() { throw new UnsupportedOperationException("PENDING"); }
    public static String[] getBuiltInStructuresNames() { throw new UnsupportedOperationException("PENDING"); }
    public static List<String> getAllFunctions() { throw new UnsupportedOperationException("PENDING"); }
    public static ZPEPredefinedFunction getFunction(String name) { throw new UnsupportedOperationException("PENDING"); }
    public static String getFunctionVersion(String name) { throw new UnsupportedOperationException("PENDING"); }
    public static String getFunctionManualHeader(String name) { throw new UnsupportedOperationException("PENDING"); }
    public static String getFunctionManualEntry(String name) { throw new UnsupportedOperationException("PENDING"); }
    public static String getFunctionManualEntryAsStyledHtml(String entry, boolean wrap) { throw new UnsupportedOperationException("PENDING"); }
    public static String getFunctionManualEntryAsHtml(String name) { throw new UnsupportedOperationException("PENDING"); }
    public static Collection<String> getAllPluginNames() { throw new UnsupportedOperationException("PENDING"); }
    public static List<String> getImportedLibraries() { throw new UnsupportedOperationException("PENDING"); }
    public static Properties getZPEProperties() { throw new UnsupportedOperationException("PENDING"); }
    public static HashMap<String, SimpleAttributeSet> getKeywordSet(CodeEditorView view) { throw new UnsupportedOperationException("PENDING"); }
    public static String[] getBuiltInFunctions() { throw new UnsupportedOperationException("PENDING"); }
    public static String[] getKeywords() { throw new UnsupportedOperationException("PENDING"); }
    public static List<String> getTypeKeywords() { throw new UnsupportedOperationException("PENDING"); }
    public static boolean validateCode(String code) throws CompileException { throw new UnsupportedOperationException("PENDING"); }
    public static void interpret(ZPERuntimeEnvironment env, String code, ZPEType[] args, boolean optimise, Map<String, ZPEType> variables, boolean keepState) throws CompileException, BreakPointHalt, ExitHalt { throw new UnsupportedOperationException("PENDING"); }
    public static byte getFunctionReturnType(String name) { throw new UnsupportedOperationException("PENDING"); }
    public static String getFunctionCategory(String name) { throw new UnsupportedOperationException("PENDING"); }
    public static ZPEType runCode(IAST tree, HashMap<String, ZPEType> params, int permissionLevel) throws ExitHalt, BreakPointHalt { throw new UnsupportedOperationException("PENDING"); }
    public static ZPEType runCode(ZPERuntimeEnvironment env, String code, ZPEString[] args) throws CompileException, ExitHalt, BreakPointHalt { throw new UnsupportedOperationException("PENDING"); }
    public static List<YASSDiagnostic> analyseCode(String code) { throw new UnsupportedOperationException("PENDING"); }
    public static void compileNativeBinary(String program, String appName, String outPath, boolean wait) { throw new UnsupportedOperationException("PENDING"); }
    public static String convertCode(String code, String className, ZPESyntaxTranspiler transpiler) throws CompileException, TranspilerNotFoundException, ZPEException { throw new UnsupportedOperationException("PENDING"); }
    public static Map<Integer, String> getByteCodes() { throw new UnsupportedOperationException("PENDING"); }
    public static List<String> getFunctionDocumentation(ZPEFunction function) { throw new UnsupportedOperationException("PENDING"); }
    public static String cleanUpString(String code) { throw new UnsupportedOperationException("PENDING"); }
    public static List<String> parseToString(String code) { throw new UnsupportedOperationException("PENDING"); }
    public static String getCodeTree(String code) throws CompileException { throw new UnsupportedOperationException("PENDING"); }
    public static String unfold(String code, boolean asHtml) { throw new UnsupportedOperationException("PENDING"); }
}
