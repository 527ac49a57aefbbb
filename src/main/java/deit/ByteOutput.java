/*
 * Writes DataOutputStream values into an in-memory buffer; byteCount and toByteArray read that
 * buffer's current contents.
 */
package deit;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class ByteOutput extends DataOutputStream {

    public ByteOutput() {
        super(new ByteArrayOutputStream());
    }

    public final int byteCount() {
        return ((ByteArrayOutputStream) out).size();
    }

    public final byte[] toByteArray() {
        return ((ByteArrayOutputStream) out).toByteArray();
    }
}
