package deit;

import java.util.Enumeration;

/** Splits a string into multiple tokens, based on the given delimiter. */
public final class StringSplitter
implements Enumeration {

    private String text;
    private char delimiter;
    private boolean hasNext;
    private int tokenEnd = 0;
    private int position = 0;

    /** Construct a splitter.  This holds onto the text and keeps
     * dividing it into tokens until there are none left.
     * @param source The string in which to find tokens.
     * @param delim The delimiting character.
     */
    public StringSplitter (String source, char delim) {
        text = source;
        delimiter = delim;

        // Finds the first token's end at once, so a text with no delimiter yields no tokens at
        // all.
        findNextDelimiter ();
    } // StringSplitter ()

    /** Find next delimiter. */
    private void findNextDelimiter () {
        int tempPos = position;
        int textLen = text.length ();
        if (tempPos >= textLen) {
            hasNext = false;
            return ;
        }
        while (tempPos < textLen) {
            char value = text.charAt (tempPos++);
            if (delimiter == value) {
                // Found delimiter
                tokenEnd = tempPos - 1;
                hasNext = true;
                return ;
            }
        }
        // The last token runs to the end of the text; hasNext keeps its earlier value.
        tokenEnd = textLen;
    } // findNextDelimiter ()

    public final boolean hasMoreElements () {
        return hasNext;
    } // hasMoreElements ()

    /** Get next token.
     *
     * @return Next token, or null if there are none left.
     */
    public final Object nextElement () {
        if (hasNext) {
            String token = text.substring (position, tokenEnd);
            // Skips over the delimiter. A delimiter at the very end gives no trailing empty token.
            position = tokenEnd + 1;
            findNextDelimiter ();

            return token;
        } else
            return null;
    } // nextElement ()
} // StringSplitter
