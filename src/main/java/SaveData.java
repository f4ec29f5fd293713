/*
 * Serialises values into a fixed 900-byte buffer kept as record 1 of a named record store, with
 * one shared position cursor. Reading takes loadFromStore, then the read methods. Writing takes
 * openForWrite, the write methods, then save, which writes the whole buffer and closes the store.
 */
import javax.microedition.rms.RecordStore;

public final class SaveData {
    RecordStore store;
    int capacity;
    String name = "";
    byte[] buffer;
    int position;
    byte mode;
    int recordCount;
    public SaveData(String name) {
        position = 0;
        mode = 0;
        capacity = 900;
        this.name = name;
        buffer = new byte[capacity];
    }
    /**
     * Returns the number of records, or -1 if opening or reading fails. With no records the buffer
     * keeps its earlier bytes, which are all zero on a fresh object.
     */
    public final int loadFromStore() {
        mode = 1;
        position = 0;
        try {
            store = RecordStore.openRecordStore(name, true);
            recordCount = store.getNumRecords();
            if (recordCount > 0) {
                store.getRecord(1, buffer, 0);
            }
        } catch (Exception e) {
            return -1;
        } finally {
            try { store.closeRecordStore(); } catch (Exception e) { }
        }
        return recordCount;
    }
    /**
     * The store is left open here; save is what closes it.
     */
    public final int openForWrite() {
        mode = 2;
        position = 0;
        try {
            store = RecordStore.openRecordStore(name, true);
            recordCount = store.getNumRecords();
        } catch (Exception e) {
            return -1;
        }
        return recordCount;
    }
    /**
     * An empty store gets a new record; otherwise record 1 is overwritten. Outside write mode
     * nothing is stored and true is still returned.
     */
    public final boolean save() {
        if (mode == 2) {
            try {
                if (recordCount == 0) {
                    store.addRecord(buffer, 0, buffer.length);
                } else {
                    store.setRecord(1, buffer, 0, buffer.length);
                }
            } catch (Exception e) {
                return false;
            } finally {
                try { store.closeRecordStore(); } catch (Exception e) { }
            }
        }
        mode = 0;
        return true;
    }
    public final byte readByte() {
        // Reads past capacity give 0 or an empty string, and writes past it are ignored.
        if (position >= capacity) {
            return 0;
        }
        return buffer[position++];
    }
    // ints are stored little-endian
    public final int readInt() {
        if (position + 4 > capacity) {
            return 0;
        }
        int value = 0;
        for (int n = 0; n < 4; ++n) {
            // Bytes 0x2C, 0x01, 0, 0 give 300.
            value |= (buffer[position++] & 255) << n * 8;
        }

        return value;
    }
    public final String readString(int size) {
        if (position + size > capacity) {
            return "";
        }
        String s = "";
        for (int i = 0; i < size; ++i) {
            // Each byte becomes one char, and a negative byte widens to a char above 0xFF00, so
            // only chars up to 127 come back unchanged after writeString.
            s += (char)buffer[position++];
        }

        return s;
    }
    public final void writeByte(byte b) {
        if (position >= capacity) {
            return;
        }
        buffer[position++] = b;
    }
    public final void writeInt(int i) {
        if (position + 4 > capacity) {
            return;
        }
        for (int n = 0; n < 4; ++n) {
            buffer[position++] = (byte)(i >> n * 8 & 255);
        }

    }
    public final void writeString(String s) {
        if (position + s.length() > capacity) {
            return;
        }
        for (int i = 0; i < s.length(); ++i) {
            buffer[position++] = (byte)s.charAt(i);
        }

    }
    // pads with spaces or truncates to exactly size characters
    public final void writeFixedString(String s, int size) {
        if (position >= capacity) {
            return;
        }
        // Only the start position is checked; if the padded string does not fit, writeString drops
        // all of it. Example: "Bob" with size 5 becomes "Bob  ".
        if (size > s.length()) {
            int n = size - s.length();
            for (int i = 0; i < n; ++i) {
                s = s + " ";
            }
        } else if (s.length() > size) {
            s = s.substring(0, size);
        }
        writeString(s);
    }
}
