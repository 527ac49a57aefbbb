/*
 * Checks a StorageHelper round trip in the program's record stores: a file is absent, written
 * twice, read, deleted and read again.
 */
package deit;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StorageHelperTest {

    /** Runs in the MIDlet's class loader, against the host's record stores. */
    public static class WriteReadDelete implements Callable {
        public Object call() throws Exception {
            StorageHelper.init();
            StorageHelper disk = StorageHelper.instance;
            StringBuffer log = new StringBuffer();
            log.append(disk.exists("t.dat")).append(' ');
            disk.write("t.dat", "first".getBytes());
            // The second write replaces the first, so the read gives "second".
            disk.write("t.dat", "second".getBytes());
            log.append(disk.exists("t.dat")).append(' ').append(new String(disk.read("t.dat")));
            disk.delete("t.dat");
            log.append(' ').append(disk.exists("t.dat"));
            // Reading a deleted file must throw IOException, which is logged as "missing".
            try {
                disk.read("t.dat");
            } catch (java.io.IOException e) {
                log.append(" missing");
            }
            return log.toString();
        }
    }

    @Test
    public void fileIsWrittenReadFoundAndDeleted() throws Exception {
        assertEquals("false true second false missing", Host.run(WriteReadDelete.class));
    }
}
