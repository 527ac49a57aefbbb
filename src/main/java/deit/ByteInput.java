/*
 * Reads DataInputStream values from an in-memory byte array.
 */
package deit;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ByteInput extends DataInputStream {

    public ByteInput(byte[] b) {
        super(new ByteArrayInputStream(b));
    }
}
