/*
 * Holds a JSON object as a Hashtable of values plus a Vector of keys, which gives toString() its
 * insertion order. Parsing shares a one-element int array as a cursor. The text constructor reads
 * the opening brace, parseObject and parseValue recurse through nested objects and arrays, and
 * parseString handles both quote kinds and escapes, each advancing pos[0]. The get... methods
 * throw JsonException when a key is missing or has the wrong type, while the opt... methods return
 * a fallback or null. The static write and quote helpers produce the text, and JsonArray uses them
 * too.
 */
package deit;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A JSON object: keys in the order they were first put, values are String, Long, Double,
 * Boolean, JsonMap, JsonArray or NULL. Parses JSON text (single-quoted strings too) and writes
 * it back with toString().
 */
public final class JsonMap {

    /** The JSON null value. */
    public static final Object NULL = NullValue.INSTANCE;

    /**
     * Keys in order of first put; a key stays in place when its value is replaced and leaves only
     * through remove().
     */
    private final Vector keys = new Vector();
    private final Hashtable values = new Hashtable();

    public JsonMap() {
    }

    public JsonMap(String text) {
        // A one-element array, so the helpers can all move the same cursor.
        int[] pos = { 0 };
        if (next(text, pos) != '{') {
            throw new JsonException("JSON object expected");
        }
        parseObject(text, pos, this);
        // Only whitespace may follow the closing brace, so "{} x" fails here.
        skipSpace(text, pos);
        if (pos[0] < text.length()) {
            throw new JsonException("Unexpected text at " + pos[0]);
        }
    }

    public final boolean has(String key) {
        return values.containsKey(key);
    }

    public final void put(String key, Object value) {
        // A null value deletes the key, so the map never stores Java null; JSON null is stored as
        // NULL.
        if (value == null) {
            remove(key);
            return;
        }
        if (!values.containsKey(key)) {
            // Only new keys are appended, so replacing a value keeps its position.
            keys.addElement(key);
        }
        values.put(key, value);
    }

    public final void putInt(String key, int value) {
        put(key, new Long(value));
    }

    public final void putLong(String key, long value) {
        put(key, new Long(value));
    }

    public final void remove(String key) {
        keys.removeElement(key);
        values.remove(key);
    }

    private Object require(String key) {
        Object value = values.get(key);
        // A key stored with NULL is found, so only absent keys throw.
        if (value == null) {
            throw new JsonException("Key '" + key + "' not found");
        }
        return value;
    }

    /** Gives a string as it is and any other value as its JSON text. */
    public final String getString(String key) {
        Object value = require(key);
        return value instanceof String ? (String) value : value.toString();
    }

    public final String optString(String key, String fallback) {
        Object value = values.get(key);
        // Unlike getString, a JSON null gives the fallback here.
        if (value == null || value == NULL) {
            return fallback;
        }
        return value instanceof String ? (String) value : value.toString();
    }

    public final long getLong(String key) {
        return toLong(require(key), key);
    }

    public final int getInt(String key) {
        // Narrowing cast: a long outside the int range keeps only its low 32 bits.
        return (int) getLong(key);
    }

    public final int optInt(String key, int fallback) {
        Object value = values.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            // NULL, Boolean and non-numeric strings make toLong throw, so they give the fallback
            // too; the string "12" gives 12.
            return (int) toLong(value, key);
        } catch (JsonException e) {
            return fallback;
        }
    }

    /** The nested object at key, or null when there is none. */
    public final JsonMap getObject(String key) {
        Object value = values.get(key);
        // A missing key and a value of another type both give null.
        return value instanceof JsonMap ? (JsonMap) value : null;
    }

    public final JsonArray getJsonArray(String key) {
        Object value = require(key);
        if (!(value instanceof JsonArray)) {
            throw new JsonException("Key '" + key + "' is not an array");
        }
        return (JsonArray) value;
    }

    public final JsonArray optJsonArray(String key) {
        Object value = values.get(key);
        return value instanceof JsonArray ? (JsonArray) value : null;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer("{");
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.elementAt(i);
            if (i > 0) {
                sb.append(',');
            }
            quote(sb, key);
            sb.append(':');
            write(sb, values.get(key));
        }
        return sb.append('}').toString();
    }

    static long toLong(Object value, String what) {
        // Tries a Long first, then a Double truncated toward zero (2.9 gives 2, -2.9 gives -2),
        // then a string of digits; anything else, including the string "2.5", throws.
        if (value instanceof Long) {
            return ((Long) value).longValue();
        }
        if (value instanceof Double) {
            return (long) ((Double) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
            }
        }
        throw new JsonException("'" + what + "' is not a number");
    }

    static void write(StringBuffer sb, Object value) {
        if (value instanceof String) {
            quote(sb, (String) value);
        } else {
            // Numbers, Booleans, NULL and nested maps and arrays write themselves through
            // toString(), which recurses for containers.
            sb.append(value.toString());
        }
    }

    static void quote(StringBuffer sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < ' ') {
                        String hex = Integer.toHexString(c);
                        sb.append("\\u");
                        for (int k = hex.length(); k < 4; k++) {
                            sb.append('0');
                        }
                        sb.append(hex);
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    private static void skipSpace(String text, int[] pos) {
        // Every char up to and including space counts as whitespace, so all control chars are
        // skipped.
        while (pos[0] < text.length() && text.charAt(pos[0]) <= ' ') {
            pos[0]++;
        }
    }

    private static char next(String text, int[] pos) {
        skipSpace(text, pos);
        if (pos[0] >= text.length()) {
            throw new JsonException("Unexpected end of text");
        }
        // Returns the next non-space char and moves past it; callers that only peeked step back
        // with pos[0]--.
        return text.charAt(pos[0]++);
    }

    private static JsonMap parseObject(String text, int[] pos, JsonMap map) {
        // Peeks for an empty object; otherwise the char is put back so the loop reads it as the
        // key's opening quote.
        if (next(text, pos) == '}') {
            return map;
        }
        pos[0]--;
        while (true) {
            char q = next(text, pos);
            // A trailing comma such as {"a":1,} fails here, because '}' is not a quote.
            if (q != '"' && q != '\'') {
                throw new JsonException("Key expected at " + (pos[0] - 1));
            }
            String key = parseString(text, pos, q);
            if (next(text, pos) != ':') {
                throw new JsonException("':' expected at " + (pos[0] - 1));
            }
            // A duplicate key keeps its first position but takes the last value.
            map.put(key, parseValue(text, pos));
            char c = next(text, pos);
            if (c == '}') {
                return map;
            }
            if (c != ',') {
                throw new JsonException("',' or '}' expected at " + (pos[0] - 1));
            }
        }
    }

    private static Object parseValue(String text, int[] pos) {
        char c = next(text, pos);
        if (c == '{') {
            return parseObject(text, pos, new JsonMap());
        }
        if (c == '[') {
            JsonArray array = new JsonArray();
            if (next(text, pos) == ']') {
                return array;
            }
            pos[0]--;
            while (true) {
                array.add(parseValue(text, pos));
                c = next(text, pos);
                if (c == ']') {
                    return array;
                }
                if (c != ',') {
                    throw new JsonException("',' or ']' expected at " + (pos[0] - 1));
                }
            }
        }
        if (c == '"' || c == '\'') {
            return parseString(text, pos, c);
        }
        // Anything else is a bare word running up to a delimiter or whitespace, with its first
        // char put back. With [1,] the word after the comma is empty and fails as a bad value.
        int start = --pos[0];
        while (pos[0] < text.length() && ",:]} \t\r\n".indexOf(text.charAt(pos[0])) < 0) {
            pos[0]++;
        }
        String word = text.substring(start, pos[0]);
        if (word.equals("true")) {
            return Boolean.TRUE;
        }
        if (word.equals("false")) {
            return Boolean.FALSE;
        }
        if (word.equals("null")) {
            return NULL;
        }
        try {
            // Words without '.', 'e' or 'E' become Long, so 7 is a Long while 7.0 and 1e3 are
            // Doubles; a whole number beyond the long range fails as a bad value rather than
            // becoming a Double.
            if (word.indexOf('.') < 0 && word.indexOf('e') < 0 && word.indexOf('E') < 0) {
                return new Long(Long.parseLong(word));
            }
            return Double.valueOf(word);
        } catch (NumberFormatException e) {
            throw new JsonException("Bad value '" + word + "' at " + start);
        }
    }

    /**
     * Reads up to the quote char that opened the string; the other quote kind is plain text inside
     * it, so 'a"b' gives a"b.
     */
    private static String parseString(String text, int[] pos, char quote) {
        StringBuffer sb = new StringBuffer();
        while (true) {
            if (pos[0] >= text.length()) {
                throw new JsonException("Unterminated string");
            }
            char c = text.charAt(pos[0]++);
            if (c == quote) {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos[0] >= text.length()) {
                throw new JsonException("Unterminated string");
            }
            c = text.charAt(pos[0]++);
            switch (c) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (pos[0] + 4 > text.length()) {
                        throw new JsonException("Bad escape");
                    }
                    try {
                        sb.append((char) Integer.parseInt(text.substring(pos[0], pos[0] + 4), 16));
                    } catch (NumberFormatException e) {
                        throw new JsonException("Bad escape");
                    }
                    pos[0] += 4;
                    break;
                default:
                    // Any other escaped char stands for itself: \" gives ", \/ gives / and \q
                    // gives q.
                    sb.append(c);
            }
        }
    }
}
