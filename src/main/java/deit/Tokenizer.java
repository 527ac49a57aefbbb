/*
 * Enumerates the pieces of a string between occurrences of one delimiter char, looking one piece
 * ahead: findNext sets tokenEnd and found, and nextElement returns the text from pos to tokenEnd,
 * then steps past the delimiter and looks again.
 */
package deit;

import java.util.Enumeration;

public final class Tokenizer implements Enumeration {

    private String text;
    private char delimiter;
    private boolean found;
    private int tokenEnd = 0;
    private int pos = 0;

    public Tokenizer(String text, char delimiter) {
        this.text = text;
        this.delimiter = delimiter;
        findNext();
    }

    private void findNext() {
        int pos = this.pos;
        int end = text.length();

        if (pos >= end) {
            found = false;
            return;
        }

        do {
            // Reaching the end makes the remaining text the next piece while found keeps its value
            // from the previous scan; e.g. "a,b" yields "a" then "b", and "a,,b" yields an empty
            // piece between them.
            if (pos >= end) {
                tokenEnd = end;
                break;
            }

            if (delimiter == text.charAt(pos++)) {
                tokenEnd = pos - 1;
                found = true;
                return;
            }
        } while (true);
    }

    public final boolean hasMoreElements() {
        return found;
    }

    /**
     * Returns null once the pieces are used up; a trailing delimiter adds no empty piece.
     */
    public final Object nextElement() {
        if (found) {
            String s = text.substring(pos, tokenEnd);
            pos = tokenEnd + 1;
            findNext();
            return s;
        } else {
            return null;
        }
    }
}
