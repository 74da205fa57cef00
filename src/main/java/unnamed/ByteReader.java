/*
 * Turns whole jar resources, fetched through ResourceLoader.load, into images, 16-bit values,
 * little-endian int arrays and rows, and fixed-width byte rows, and packs or unpacks big-endian
 * ints for save records. A missing resource gives null from each array loader, -1 from
 * resourceSize, and an IOException from loadImage. Whether a save exists is asked of
 * CharCodec.readRecord.
 */
package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class ByteReader {
    static int tableSize;
    static int[] tableValues;

    public static byte[] readResource(String name) {
        return ResourceLoader.load(name, null);
    }

    // Byte size of a resource, -1 when it is missing.
    public static int resourceSize(String name) {
        byte[] data = ResourceLoader.load(name, null);
        // Returning -1 keeps a missing resource apart from an empty one, which gives 0.
        return data == null ? -1 : data.length;
    }

    public static ImageBuffer loadImage(String name) throws IOException {
        byte[] data = ResourceLoader.load(name, null);
        if (data == null) {
            throw new IOException(name);
        }
        ImageBuffer buffer = new ImageBuffer();
        buffer.setImage(Image.createImage(data, 0, data.length));
        return buffer;
    }

    public static short readShort(byte[] b, int off, boolean le) {
        // The cast sign-extends the unsigned result: bytes FF FF give 65535 from readValue and -1
        // here.
        return (short) readValue(b, off, le);
    }

    /**
     * The result is unsigned, 0..65535, and le picks the byte order: bytes 34 12 give 0x1234 when
     * le is true and 0x3412 otherwise.
     */
    public static int readValue(byte[] b, int off, boolean le) {
        if (le) {
            return b[off] & 0xff | (b[off + 1] & 0xff) << 8;
        }
        return (b[off] & 0xff) << 8 | b[off + 1] & 0xff;
    }

    // 32-bit big-endian, for save records.
    public static int readInt(byte[] b, int off) {
        // The first byte needs no mask because shifting it left by 24 pushes its sign-extended
        // bits out, so the result is a signed int.
        return b[off] << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    public static void writeInt(byte[] b, int off, int v) {
        // High byte first, so readInt at the same offset gives v back.
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    public static boolean hasSave(int slot) {
        // Because readRecord gives null for an empty record, a slot emptied by CharCodec.clear
        // counts as having no save.
        return CharCodec.readRecord(slot) != null;
    }

    private static int readIntLE(byte[] b, int off) {
        return b[off] & 0xff | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | b[off + 3] << 24;
    }

    // len/4 signed 32-bit little-endian values.
    public static int[] readInts(String name) {
        byte[] data = ResourceLoader.load(name, null);
        if (data == null) {
            return null;
        }
        // Trailing bytes that do not fill a whole int are dropped: a 10-byte resource gives 2
        // ints.
        int[] out = new int[data.length >> 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = readIntLE(data, i << 2);
        }
        return out;
    }

    // u8 row count, then per row: u8 n, n signed 32-bit little-endian values.
    public static int[][] readIntRows(String name) {
        byte[] data = ResourceLoader.load(name, null);
        if (data == null) {
            return null;
        }
        // Counts are used as read, so data shorter than they claim ends in
        // ArrayIndexOutOfBoundsException; bytes 01 02 followed by 8 bytes give one row of two
        // ints.
        int[][] rows = new int[data[0] & 0xff][];
        int pos = 1;
        for (int r = 0; r < rows.length; r++) {
            rows[r] = new int[data[pos++] & 0xff];
            for (int i = 0; i < rows[r].length; i++, pos += 4) {
                rows[r][i] = readIntLE(data, pos);
            }
        }
        return rows;
    }

    // Raw bytes in rows of w.
    public static byte[][] readByteRows(String name, int w) {
        byte[] data = ResourceLoader.load(name, null);
        if (data == null) {
            return null;
        }
        // Bytes past the last whole row are dropped (10 bytes with w = 4 give 2 rows), and w = 0
        // throws ArithmeticException.
        byte[][] rows = new byte[data.length / w][w];
        for (int r = 0; r < rows.length; r++) {
            System.arraycopy(data, r * w, rows[r], 0, w);
        }
        return rows;
    }
}
