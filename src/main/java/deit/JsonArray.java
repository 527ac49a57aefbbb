/*
 * Keeps an ordered list of JSON values in a Vector, storing JsonMap.NULL in place of Java null so
 * that every slot holds an object. Index access is range-checked and fails with JsonException.
 * toString() writes each item through JsonMap.write, which quotes strings and lets nested values
 * write themselves.
 */
package deit;

import java.util.Vector;

/**
 * A JSON array of the same values a JsonMap holds.
 */
public final class JsonArray {

    private final Vector items = new Vector();

    public final int length() {
        return items.size();
    }

    public final void add(Object value) {
        items.addElement(value == null ? JsonMap.NULL : value);
    }

    public final Object get(int index) {
        if (index < 0 || index >= items.size()) {
            throw new JsonException("Index " + index + " out of range");
        }
        return items.elementAt(index);
    }

    public final void put(int index, Object value) {
        get(index);
        items.setElementAt(value == null ? JsonMap.NULL : value, index);
    }

    public final JsonMap getJsonMap(int index) {
        Object value = get(index);
        if (!(value instanceof JsonMap)) {
            throw new JsonException("Item " + index + " is not an object");
        }
        return (JsonMap) value;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            JsonMap.write(sb, items.elementAt(i));
        }
        return sb.append(']').toString();
    }
}
