/*
 * Loads numeric tables from resources.
 */
package unnamed;

public final class Resources {
    // Headerless signed 16-bit little-endian values, cols per row.
    public static short[][] loadTable(String name, int cols) {
        byte[] data = ResourceLoader.load(name, null);
        if (data == null) {
            return null;
        }
        // Row count rounds down, so trailing bytes are ignored: 26 bytes with 3 columns gives 26 /
        // 6 = 4 rows and drops 2 bytes.
        short[][] table = new short[data.length / (cols << 1)][cols];
        for (int r = 0; r < table.length; r++) {
            for (int c = 0; c < cols; c++) {
                table[r][c] = ByteReader.readShort(data, (r * cols + c) << 1, true);
            }
        }
        return table;
    }
}
