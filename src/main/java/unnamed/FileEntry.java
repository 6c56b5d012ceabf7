package unnamed;

import java.io.InputStream;

/**
 * A file entry whose data is read from an input stream.
 */
public final class FileEntry extends DataItem {
    public String name;
    public String path;
    private InputStream stream;
    public int size;

    /**
     * Create new entry of data file
     *
     * @param bridge the owning bridge
     * @param parent parent item
     * @param name the entry name
     * @param path the entry path
     * @param stream the input stream with data file
     * @param size size in bytes
     */
    public FileEntry(Bridge bridge, Item parent, String name, String path, InputStream stream, int size) {
        super(0L, bridge, parent, 26);
        this.name = name;
        this.path = path;
        this.stream = stream;
        this.size = size;
    }

    // chunks hold up to 2048 bytes of data after a one-byte header
    public byte[] readChunk(int piece) {
        byte[] chunk;
        // Pieces below size/2048 are full and the last gets the remainder. For size 5000, pieces 0
        // and 1 get 2049 bytes and piece 2 gets 905 (904 data plus header).
        if (piece < (size / 2048))
            chunk = new byte[2048+1];
        else
            chunk = new byte[(size % 2048)+1];

        // Header byte 6 sits at index 0; data fills from index 1.
        DataBuffer.putByte(chunk, 0, 6);
        try {
            // A read error is ignored and leaves the data zero-filled. A short read is not
            // retried.
            stream.read(chunk, 1, chunk.length-1);
        } catch (Exception e) {
        }
        return chunk;
    }

    public final String getDisplayName() { return path; }
}
