/*
 * Checks that the argument map pairs each flag with the value after it, keeps a flag with no value
 * as a null entry, and leaves out -args and everything after it.
 */
package solnotra;

import org.junit.jupiter.api.Test;

import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

class HelperFunctionsTest {

    @Test
    void mapsFlagsToTheirValuesAndStopsAtArgs() throws Exception {
        HashMap<String, String> map = HelperFunctions.generateArgumentMap(
                new String[]{"-r", "a.yas", "--silent", "-level", "2", "-args", "-k", "x"});
        assertEquals("a.yas", map.get("-r"));
        assertTrue(map.containsKey("--silent"));
        assertNull(map.get("--silent"));
        assertEquals("2", map.get("-level"));
        // The size of 3 counts only -r, --silent and -level.
        assertFalse(map.containsKey("-args"));
        assertFalse(map.containsKey("-k"));
        assertEquals(3, map.size());
    }
}
