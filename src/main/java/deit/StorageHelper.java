/*
 * Keeps each named file in its own RMS record store, with record 1 holding all of the file's
 * bytes. write() creates the store when needed and then adds or overwrites that record. read()
 * opens an existing store and returns its record, and delete() removes the whole store after
 * checking listRecordStores(). Record store failures are rethrown as IOException with the name and
 * cause in the message, and every store that is opened is closed before returning.
 */
package deit;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * VirtualDisk (RMS): named files kept in MIDP record stores, one store per file holding the
 * file's bytes in its first record.
 */
public final class StorageHelper {

    /**
     * Public and set only by init(), so callers must call init() first; until then it is null.
     */
    public static StorageHelper instance = null;

    public static void init() {
        if (instance == null) {
            instance = new StorageHelper();
        }
    }

    public final boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public final byte[] read(String name) throws IOException {
        RecordStore store = null;
        try {
            // With createIfNecessary false, reading a name that doesn't exist throws a
            // RecordStoreException, which is reported as IOException.
            store = RecordStore.openRecordStore(name, false);
            // An empty store gives an empty array, and so does a record stored with no data, for
            // which getRecord returns null.
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            return data == null ? new byte[0] : data;
        } catch (RecordStoreException e) {
            throw new IOException("read " + name + ": " + e);
        } finally {
            close(store);
        }
    }

    public final void write(String name, byte[] data) throws IOException {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // Record IDs in a new store start at 1, so the first addRecord creates the record that
            // read() and setRecord use.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            throw new IOException("write " + name + ": " + e);
        } finally {
            close(store);
        }
    }

    /** A file that isn't there is left as it is. */
    public final void delete(String name) throws IOException {
        if (!exists(name)) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            throw new IOException("delete " + name + ": " + e);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
}
