/*
 * Splits a string around each non-overlapping occurrence of a literal separator, collecting the
 * pieces in a Vector.
 */
package deit;

import java.util.Vector;

public final class StringUtil
{
    public static final String[] split(String pattern, String s)
    {
        Vector v = new Vector();
        // An empty separator gives an empty array.
        if (pattern.length() == 0)
        {
            String[] aString = new String[v.size()];
            v.copyInto(aString);
            return aString;
        }
        int lastIndex = 0;
        int index = 0;
        while ((index = s.indexOf(pattern, lastIndex)) != (-1))
        {
            v.addElement(s.substring(lastIndex, index));
            lastIndex = index + pattern.length();
        }
        // The tail is always added, so split(",", "a,,b,") gives "a", "", "b", "", and no match
        // gives just s.
        v.addElement(s.substring(lastIndex, s.length()));
        String[] aString = new String[v.size()];
        v.copyInto(aString);
        return aString;
    }
}
