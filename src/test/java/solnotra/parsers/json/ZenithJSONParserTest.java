/*
 * Checks the JSON parser both ways: decoding nested arrays, objects, escapes and number forms,
 * encoding back into compact text, and refusing malformed input or numbers JSON cannot hold.
 */
package solnotra.parsers.json;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;

import static org.junit.jupiter.api.Assertions.*;

class ZenithJSONParserTest {

    @Test
    void readsNestedValuesEscapesAndNumbers() throws Exception {
        ZenithJSONParser parser = new ZenithJSONParser();
        ZPEMap map = (ZPEMap) parser.jsonDecode("{\"a\": [1, -2.5, 3e2, true, null], \"b\": {\"c\": \"q\\\"\\n\\u0041\"}}", false);
        ZPEList list = (ZPEList) map.get("a");
        assertEquals(new ZPENumber(-2.5), list.get(1));
        // 3e2 decodes to a number that prints as 300.
        assertEquals("300", list.get(2).toString());
        assertEquals("true", list.get(3).toString());
        assertEquals("q\"\nA", ((ZPEMap) map.get("b")).get("c").toString());
        // Decoding and then encoding gives back the same compact text, escapes included.
        assertEquals("{\"x\":[1,\"a\\\"b\\n\"]}", parser.jsonEncode(parser.jsonDecode("{\"x\":[1,\"a\\\"b\\n\"]}", true)));
    }

    @Test
    void refusesMalformedText() {
        ZenithJSONParser parser = new ZenithJSONParser();
        // In order, the inputs have a missing colon, an unclosed array, an unclosed string,
        // trailing text, a cut-off literal and an unknown escape; each bad string is also the
        // failure message.
        for (String bad : new String[]{"{\"a\" 1}", "[1, 2", "\"open", "{\"a\":1} x", "tru", "{\"a\":\"\\q\"}"}) {
            assertThrows(MalformedJSONException.class, () -> parser.jsonDecode(bad, false), bad);
        }
        ZPEMap map = new ZPEMap();
        map.put("n", new ZPENumber(Double.NaN));
        // NaN has no JSON form, so encoding it must fail.
        assertThrows(MalformedJSONException.class, () -> ZenithJSONParser.json_encode(map));
    }
}
