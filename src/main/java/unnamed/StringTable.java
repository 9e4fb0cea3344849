/*
 * Reads a string table from a stream: an unsigned 16-bit count, count + 1 short offsets, a 32-bit
 * byte length and that many UTF-8 bytes. Entries are then served as substrings between consecutive
 * offsets.
 */
package unnamed;

import java.io.DataInputStream;

public class StringTable {
    public  int     count;
    private String  str;
    private short[] offs;

    public StringTable(DataInputStream is) {
        try {
            count = is.readUnsignedShort();
            
            offs = new short[count + 1];

            for (int i = 0; i <= count; ++i) {
                offs[i] = is.readShort();
            }
            int len = is.readInt();
            byte[] b = new byte[len];
            is.readFully(b, 0, len);
            
            str     = new String(b, 0, len, "UTF-8");
            b       = null;
        } catch (Exception e) {
        }
        System.gc();
    }

    public String getString(int idx) {
        // Out-of-range indexes give an empty string.
        if (idx < 0 || idx >= count)
            return "";
        return str.substring(offs[idx], offs[idx + 1]);
    }
}
