/*
 * Reads a resource file named by one character: a header of an unsigned entry count and one int
 * offset per entry, followed by the entry bytes. The first initialFrame entries are read into
 * memory once and decoded on demand by selectFrame or selectPatchedFrame, through a small
 * hit-counted image cache. Later entries are consumed in order from the open stream by nextImage,
 * nextStream and currentSize, which share frameIndex. Callers must read those entries in file
 * order and close the stream when finished.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ResourcePack {
    private char resourceType;
    public int frameCount;
    private int initialFrame;
    /**
     * Holds the in-memory entries; createFrame slices images out of it at their offsets.
     */
    private byte[] data;
    private int[] offsets;
    public Image image;
    private DataInputStream stream;
    /**
     * Index of the next entry to be read from the stream.
     */
    private int frameIndex;
    private int cacheSize;
    private Image[] cache;
    private short[] cacheKeys;
    private int[] cacheHits;
    private byte[] cacheVariants;
    private int cacheCursor;
    
    public ResourcePack(final char type, final int initialFrame, final int initialCache) {
        this.frameCount = 0;
        this.initialFrame = 0;
        this.cacheSize = 128;
        this.cacheCursor = 0;
        this.resourceType = type;
        this.initialFrame = initialFrame;
        this.frameIndex = 0;
        try {
            // Any failure here is swallowed, leaving frameCount at 0 and offsets null.
            this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.resourceType));
            this.frameCount = this.stream.readUnsignedByte();
            this.offsets = new int[this.frameCount];
            for (int i = 0; i < this.frameCount; ++i) {
                this.offsets[i] = this.stream.readInt();
            }
        }
        catch (Exception ex) { }
        // A cacheSize of 0 disables caching, and every selectFrame then decodes anew.
        this.cacheSize = initialCache;
        this.loadData();
        // Sequential reads start with the first entry that is not held in memory.
        this.frameIndex = this.initialFrame;
    }
    
    private void loadData() {
        if (this.initialFrame <= 0) {
            return;
        }
        try {
            // Reads bytes up to offsets[initialFrame], which covers the in-memory entries; the
            // stream is then positioned at entry initialFrame.
            this.data = new byte[this.offsets[this.initialFrame]];
            this.stream.readFully(this.data);
        }
        catch (Exception ex) {}
        if (this.cacheSize > 0) {
            this.cache = new Image[this.cacheSize];
            this.cacheKeys = new short[this.cacheSize];
            this.cacheHits = new int[this.cacheSize];
            this.cacheVariants = new byte[this.cacheSize];
            this.clearCache();
        }
    }
    
    public void close() {
        closeStream(this.stream);
        this.stream = null;
    }
    
    public static void closeStream(final DataInputStream dataInputStream) {
        if (dataInputStream != null) {
            try {
                dataInputStream.close();
            }
            catch (Exception ex) { }
        }
    }
    
    public DataInputStream nextStream() {
        // The index moves past the current entry before the caller reads it, so currentSize has to
        // be called first.
        ++this.frameIndex;
        return this.stream;
    }
    
    public Image nextImage() {
        Image image = null;
        try {
            // The size comes from the next entry's offset, so this needs frameIndex + 1 <
            // frameCount; the index advances even if decoding fails.
            final byte[] array = new byte[this.offsets[this.frameIndex + 1] - this.offsets[this.frameIndex]];
            this.stream.readFully(array);
            image = Image.createImage(array, 0, array.length);
        }
        catch (Exception ex) { }
        ++this.frameIndex;
        return image;
    }
    
    public int currentSize() {
        return this.offsets[this.frameIndex + 1] - this.offsets[this.frameIndex];
    }
    
    private Image getCachedImage(final int n, final byte[] array, final int n2) {
        if (this.cacheSize > 0) {
            for (int i = 0; i < this.cacheSize; ++i) {
                // An unpatched request (null array) matches a cached image of any palette variant;
                // a patched request needs the same variant too.
                if (this.cacheKeys[i] == n && (array == null || this.cacheVariants[i] == n2)) {
                    ++this.cacheHits[i];
                    return this.cache[i];
                }
            }
            // pick a free slot, otherwise the least used one
            int minHits = 99999;
            int slot = 0;
            int checked = 0;
            // Scans every slot once in a circle from cacheCursor: an empty slot (key -1) wins at
            // once, otherwise the slot with the fewest hits wins, the first one found on ties.
            int index = this.cacheCursor;
            while (checked < this.cacheSize) {
                if (index >= this.cacheSize) {
                    index = 0;
                }
                if (this.cacheKeys[index] == -1) {
                    slot = index;
                    break;
                }
                if (this.cacheHits[index] < minHits) {
                    minHits = this.cacheHits[index];
                    slot = index;
                }
                ++checked;
                ++index;
            }
            this.cache[slot] = this.createFrame(n, array, n2);
            // A new image starts at 1 hit, so images used often stay ahead of it when the next
            // slot is picked.
            this.cacheHits[slot] = 1;
            this.cacheKeys[slot] = (short)n;
            this.cacheVariants[slot] = (byte)n2;
            return this.cache[slot];
        }
        return this.createFrame(n, array, n2);
    }
    
    public void clearCache() {
        this.image = null;
        for (int i = 0; i < this.cacheSize; ++i) {
            // Key -1 marks a slot empty; this needs the arrays that loadData creates only when
            // initialFrame > 0 and cacheSize > 0.
            this.cacheKeys[i] = -1;
            this.cacheHits[i] = 0;
            this.cache[i] = null;
            this.cacheVariants[i] = -1;
        }
    }
    
    public void selectFrame(final int n) {
        this.image = null;
        this.image = this.getCachedImage(n, null, -1);
    }
    
    public void selectPatchedFrame(final int n, final byte[] array, final int n2) {
        this.image = null;
        this.image = this.getCachedImage(n, array, n2);
    }
    
    public Image createFrame(final int n, final byte[] array, final int n2) {
        Image image = null;
        try {
            final int n3 = this.offsets[n];
            final int n4 = this.offsets[n + 1] - this.offsets[n];
            // A zero-length entry gives null, as does a decode failure.
            if (n4 == 0) {
                return null;
            }
            if (array != null) {
                // patch the palette inside the stored image data before decoding
                final int n5 = array[0] * 3 + 4;
                System.arraycopy(array, n2 * n5 + 1, this.data, n3 + 41, n5);
            }
            image = Image.createImage(this.data, n3, n4);
        }
        catch (Exception ex) { }
        return image;
    }
    
    public int getFrameWidth(final int n) {
        // Only in-memory entries have a width; it reads the single byte at offset 19, which for a
        // PNG is the low byte of the IHDR width.
        if (n >= this.initialFrame) {
            return 0;
        }
        final int n2 = this.offsets[n];
        return (0xFF & this.data[n2 + 19]);
    }
}
