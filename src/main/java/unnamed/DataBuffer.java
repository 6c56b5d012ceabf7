/*
 * Builds payloads in memory and holds helpers shared by all frames: the sequence counter, reading
 * of two-byte numbers and zero-padded clock text.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * A growing byte buffer. Numbers are big-endian; a string is as DataOutputStream.writeUTF writes it.
 */
public final class DataBuffer extends ByteArrayOutputStream {
    private static int sequence;

    public final void writeString(String s) {
        try {
            // writeUTF first writes a two-byte length, so "ab" becomes 00 02 61 62.
            new DataOutputStream(this).writeUTF(s);
        } catch (IOException e) {
        }
    }

    /** Two bytes when isShort, else four. */
    public final void writeInt(int v, boolean isShort) {
        // Keeps the low two or four bytes, high byte first; 0x12345678 written short gives 56 78.
        if (!isShort) {
            write(v >>> 24);
            write(v >>> 16);
        }
        write(v >>> 8);
        write(v);
    }

    /** Type, length, data; null data is empty. */
    public final void writeField(int type, byte[] data) {
        // For example, type 305 with three data bytes writes 01 31 00 03 and then the data.
        if (data == null) data = new byte[0];
        writeInt(type, true);
        writeInt(data.length, true);
        write(data);
    }

    /**
     * Declared without IOException, unlike OutputStream's version, so callers need no try.
     */
    public final void write(byte[] data) {
        write(data, 0, data.length);
    }

    /**
     * Shared by all threads, hence synchronized; the first value handed out is 1.
     */
    public static synchronized int nextSequence() {
        return ++sequence;
    }

    /** The two-byte number at offset. */
    public static int readInt(byte[] data, int offset) {
        // Reads unsigned, so the bytes 01 31 give 305.
        return ((data[offset] & 0xff) << 8) | (data[offset+1] & 0xff);
    }

    public static void putByte(byte[] data, int offset, int v) {
        data[offset] = (byte)v;
    }

    /** The time now as hh:mm, with the seconds when withSeconds. */
    public static String formatDate(boolean withSeconds) {
        Calendar c = Calendar.getInstance();
        String time = two(c.get(Calendar.HOUR_OF_DAY))+":"+two(c.get(Calendar.MINUTE));
        return withSeconds ? time+":"+two(c.get(Calendar.SECOND)) : time;
    }

    private static String two(int n) {
        // Pads to two digits, so 7 gives 07.
        return n < 10 ? "0"+n : ""+n;
    }
}
