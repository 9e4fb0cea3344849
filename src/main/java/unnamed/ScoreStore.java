/*
 * Keeps a 24-byte block in one record of an MIDP record store, loading it on construction and
 * writing it back only on save. Callers address numbered entries of a table in the block through a
 * packed int descriptor, and readValue and writeValue store values low byte first. created tells
 * whether load had to make the record, so the caller can seed defaults.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class ScoreStore {
    /**
     * Record ID 1, the first ID a record store gives out, and so the record that addRecord creates
     * in an empty store.
     */
    private int position;
    public boolean created;
    private byte[] data = new byte[24];

    public ScoreStore() {
        this.position = 1;
        this.created = false;
        this.load();
    }
    
    public void save() {
        RecordStore recordStore = null;
        try {
            // If the store cannot be opened, save returns without writing, and the in-memory block
            // is kept.
            recordStore = RecordStore.openRecordStore("soul_v1", true);
        }
        catch (Exception ex) { }
        if (recordStore == null) {
            return;
        }
        try {
            // Overwrites the whole record with the current 24 bytes.
            recordStore.setRecord(this.position, this.data, 0, this.data.length);
        }
        catch (Exception ex2) { }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex3) { }
    }
    
    private void load() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("soul_v1", true);
        }
        catch (Exception ex) { }
        if (recordStore == null) {
            return;
        }
        try {
            // An empty store gets a zero-filled record, and created is set so the caller writes
            // default values.
            if (recordStore.getNumRecords() == 0) {
                this.created = true;
                this.data = null;
                this.data = new byte[24];
                recordStore.addRecord(this.data, 0, 24);
            }
            else {
                this.data = null;
                this.data = recordStore.getRecord(this.position);
                this.created = false;
            }
        }
        catch (Exception ex2) { }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex3) { }
    }
    
    // bits 16-27 of a descriptor: number of entries
    public int extractEntryCount(final int n) {
        return n >> 16 & 0xFFF;
    }
    
    // bits 28-30 of a descriptor: bytes per entry
    public int extractEntrySize(final int n) {
        return n >> 28 & 0x7;
    }
    
    // bits 0-15 of a descriptor: first byte of the table
    public int extractStart(final int n) {
        return n & 0xFFFF;
    }
    
    public int readValue(final int n, final int n2) {
        int i = 0;
        final int count = this.extractEntrySize(n);
        final int start = this.extractStart(n);
        // Byte position of entry n2; positions at or past 24 read as 0, and an entry crossing byte
        // 24 is cut short.
        final int n3 = n2 * count + start;
        if (n3 >= 24) {
            return 0;
        }
        int n4 = n3;
        int n5 = 0;
        while (n4 < 24 && n5 < count) {
            // Masks each byte to 0-255 and shifts it by 8 bits per position: bytes 0x00, 0x28,
            // 0x00, 0x00 give 0x2800 = 10240.
            i += (((this.data[n4] + 256 & 0xFF) << (n5 << 3)));
            ++n4;
            ++n5;
        }
        return i;
    }
    
    public void writeValue(int n, final int n2, final int n3) {
        final int count = this.extractEntrySize(n2);
        final int start = this.extractStart(n2);
        final int n4 = n3 * count + start;
        if (n4 >= 24) {
            return;
        }
        int n5 = n4;
        int n6 = 0;
        while (n5 < 24 && n6 < count) {
            // Writes the low byte first: 10240 becomes 0x00, 0x28, 0x00, 0x00, the layout
            // readValue expects.
            this.data[n5] = (byte)(n & 0xFF);
            n >>= 8;
            ++n5;
            ++n6;
        }
    }
}
