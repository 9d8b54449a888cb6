package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.types.ZPEMap;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The ZACs that run no YASS code, and the flags every ZAC shares, run as a user runs them.
 */
class ZPECommandLineTest {

    @TempDir
    Path home;

    /**
     * input is passed to the process as standard input.
     */
    private ZPEProcess.Result zpe(String input, String... args) throws Exception {
        return ZPEProcess.run(home, input, args);
    }

    @Test
    void startsWithTheListOfZacsWhenGivenNothing() throws Exception {
        // With no arguments the run lists the ZACs and exits with 0. It also creates the zpe
        // directory under home, with constants.properties and a plugins folder.
        ZPEProcess.Result r = zpe("");
        assertEquals(0, r.status());
        assertTrue(r.out().contains("You must specify a run command."), r.out());
        assertTrue(r.out().contains("-r $filepath [-level $permission] [-args $args...]"));
        assertTrue(Files.exists(home.resolve("zpe/constants.properties")));
        assertTrue(Files.isDirectory(home.resolve("zpe/plugins")));
    }

    @Test
    void printsTheVersionInEachForm() throws Exception {
        assertTrue(zpe("", "--version").out().startsWith("ZPE Programming Environment version 1.14.6."));
        assertTrue(zpe("", "--version", "--verbose").out().contains("ZPE CLI version                        : 1.8.1"));
        // Decodes the JSON output and checks that each listed key is present; values are not
        // checked.
        ZPEMap json = (ZPEMap) new ZenithJSONParser().jsonDecode(zpe("", "--version", "--json").out().trim(), false);
        for (String key : new String[]{"name", "version", "date", "major_version", "minor_version", "build", "build_date",
                "build_time", "parser_version", "zpe-pm_version", "zpe_cli_version", "yass_version", "zen_version"}) {
            assertTrue(json.containsKey(key), key);
        }
        assertEquals("1.14", zpe("", "--version", "--major").out().trim());
        assertEquals("6", zpe("", "--version", "--minor").out().trim());
    }

    @Test
    void printsCopyrightHelpChangesAndConfig() throws Exception {
        assertTrue(zpe("", "--copyright", "--silent").out().contains("Copyright (c) Sam Carter"));
        String help = zpe("", "-h", "--silent").out();
        assertTrue(help.contains("\"-h log\"        : command to view the ZPE Log."));
        // An unknown -h topic prints the same general help as -h alone.
        assertEquals(help, zpe("", "-h", "nonsense", "--silent").out());
        assertTrue(zpe("", "-h", "changes", "--silent").out().contains("St Andrewgate"));
        String config = zpe("", "-h", "config", "--silent", "--colorless").out();
        assertTrue(config.contains("  ERROR_LEVEL             : 1"), config);
        assertTrue(config.contains("  PI : 3.141592653589793"));
        assertTrue(config.contains(home.resolve("zpe/config.properties").toString()));
        assertTrue(config.contains(home.resolve("zpe/plugins").toString()));
    }

    @Test
    void showsTheLogOnceSomethingWasLogged() throws Exception {
        // Before anything is logged, -h log reports a missing log file and --log prints nothing. A
        // failed -u on a missing file then writes an entry naming that file.
        assertTrue(zpe("", "-h", "log", "--silent").out().contains("Log file not found."));
        assertEquals("", zpe("", "--log", "--silent").out());
        zpe("", "-u", "missing.yas", "--silent");
        assertTrue(zpe("", "-h", "log", "--silent").out().contains("missing.yas"));
        assertTrue(zpe("", "--log", "--silent").out().contains("missing.yas"));
    }

    @Test
    void writesListsAndSetsProperties() throws Exception {
        assertTrue(zpe("", "--configure", "--silent").out().contains("The default settings have been written"));
        assertTrue(zpe("", "--properties", "--silent", "--colorless").out().contains("ERROR_LEVEL : 1"));
        // -k with -v stores a value that the next --properties run lists.
        assertEquals("Value for ERROR_LEVEL is set to 2", zpe("", "--properties", "-k", "ERROR_LEVEL", "-v", "2", "--silent").out().trim());
        assertTrue(zpe("", "--properties", "--silent", "--colorless").out().contains("ERROR_LEVEL : 2"));
        // Given -k alone and a newline on standard input, the run reports the stored value.
        assertTrue(zpe("\n", "--properties", "-k", "ERROR_LEVEL", "--silent").out()
                .contains("The value for the property \"ERROR_LEVEL\" is \"2\""));
    }

    @Test
    void appliesTheSharedFlags() throws Exception {
        Path script = Files.writeString(home.resolve("s.yas"), "print(ZPE::get_property(\"NOPE\"))");
        // Without --silent a banner naming the environment is printed.
        assertTrue(zpe("", "-h", "keywords").out().contains("ZPE Programming Environment"));
        assertFalse(zpe("", "-h", "keywords", "--silent").out().contains("ZPE Programming Environment"));
        assertTrue(zpe("", "-h", "keywords", "--experimental").out().contains("Running in experimental mode!"));
        // An unknown property key warns on stderr at the default error level. --error 0 hides the
        // warning, and --error 2 turns it into an exception report.
        assertTrue(zpe("", "-r", script.toString(), "--silent").err().contains("ZPE WARNING : No key with the name NOPE"));
        ZPEProcess.Result quiet = zpe("", "-r", script.toString(), "--silent", "--error", "0");
        assertEquals("false", quiet.out().trim());
        assertFalse(quiet.err().contains("WARNING"));
        assertTrue(zpe("", "-r", script.toString(), "--silent", "--error", "2").err().contains("ZPE EXCEPTION"));
        // A non-numeric -level is rejected with a message on stdout.
        assertTrue(zpe("", "-h", "keywords", "--silent", "-level", "x").out().contains("The $permission_level argument must be numeric."));
    }
}
