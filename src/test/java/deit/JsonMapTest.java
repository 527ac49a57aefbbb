/*
 * Checks JsonMap and JsonArray from text to typed getters and back to text. The first test
 * compares the written text to a fixed string, then parses that text again to show it reads back
 * unchanged. The other tests cover absent keys, wrong types and malformed input, and each bad case
 * must raise JsonException.
 */
package deit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonMapTest {

    @Test
    public void nestedTextIsParsedAndWrittenBack() {
        // One input holds single-quoted keys and values, an escaped quote and newline, a null
        // element and empty containers.
        JsonMap map = new JsonMap("{'d':'12/4/2026', \"n\": -12, \"x\": 1.5, \"ok\": true,"
                + " \"list\": [ {\"id\": 2, \"s\": \"a\\\"b\\n\"}, null, [] ], \"e\": {}}");
        assertEquals("12/4/2026", map.getString("d"));
        assertEquals(-12, map.getInt("n"));
        assertEquals("-12", map.getString("n"));
        assertEquals("1.5", map.getString("x"));
        JsonArray list = map.getJsonArray("list");
        assertEquals(3, list.length());
        assertEquals("a\"b\n", list.getJsonMap(0).getString("s"));
        assertTrue(JsonMap.NULL.equals(list.get(1)));
        String text = map.toString();
        // The output uses double quotes and no spaces, and keeps the keys in their input order.
        assertEquals("{\"d\":\"12/4/2026\",\"n\":-12,\"x\":1.5,\"ok\":true,"
                + "\"list\":[{\"id\":2,\"s\":\"a\\\"b\\n\"},null,[]],\"e\":{}}", text);
        assertEquals(text, new JsonMap(text).toString());
    }

    @Test
    public void missingKeysAndWrongTypes() {
        JsonMap map = new JsonMap("{\"a\": \"x\", \"n\": null}");
        assertEquals(7, map.optInt("b", 7));
        assertEquals(7, map.optInt("a", 7));
        assertNull(map.optString("b", null));
        assertNull(map.optString("n", null));
        assertNull(map.getObject("a"));
        assertNull(map.optJsonArray("a"));
        try {
            map.getString("b");
            fail();
        } catch (JsonException expected) {
        }
        try {
            map.getJsonArray("a");
            fail();
        } catch (JsonException expected) {
        }
        // 1L << 40 is 1099511627776, past the int range, so this exercises the long path.
        map.putLong("w", 1L << 40);
        assertEquals(1L << 40, map.getLong("w"));
        map.remove("a");
        assertEquals("{\"n\":null,\"w\":1099511627776}", map.toString());
    }

    @Test
    public void badTextThrows() {
        // The bad inputs are empty text, a top-level array, a missing colon, a trailing comma, a
        // misspelled literal, an unclosed object and text after the close.
        String[] bad = { "", "[1]", "{\"a\" 1}", "{\"a\":1,}", "{\"a\":tru}", "{'a':'x", "{\"a\":1} x" };
        for (int i = 0; i < bad.length; i++) {
            try {
                new JsonMap(bad[i]);
                fail(bad[i]);
            } catch (JsonException expected) {
            }
        }
    }
}
