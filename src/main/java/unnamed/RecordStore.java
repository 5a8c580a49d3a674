package unnamed;

/**
 * The saved block, kept as one record of the MIDP record store. A key reads as (element size << 28)
 * | (element count << 16) | byte offset; a store that does not exist yet reads as zeros.
 */
public class RecordStore {
    private static final String NAME = "save";
    private byte[] data = new byte[22];

    public RecordStore() {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(NAME, true);
            if (store.getNumRecords() > 0) {
                byte[] saved = store.getRecord(1);
                System.arraycopy(saved, 0, this.data, 0, Math.min(saved.length, this.data.length));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // empty catch block
        }
    }

    public int readValue(int key) {
        return this.data[key & 0xffff];
    }

    public void writeValue(byte value, int key) {
        this.data[key & 0xffff] = value;
    }

    public int readScore(int key, int index) {
        int pos = (key & 0xffff) + index * (key >>> 28);
        return (this.data[pos] & 0xff) << 24 | (this.data[pos + 1] & 0xff) << 16 | (this.data[pos + 2] & 0xff) << 8 | this.data[pos + 3] & 0xff;
    }

    public void writeScore(int score, int key, int index) {
        int pos = (key & 0xffff) + index * (key >>> 28);
        for (int i = 3; i >= 0; --i) {
            this.data[pos + i] = (byte)score;
            score >>= 8;
        }
    }

    /** Writes the whole block back to the store. */
    public void flush() {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(NAME, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, this.data, 0, this.data.length);
            } else {
                store.addRecord(this.data, 0, this.data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // empty catch block
        }
    }
}
