/*
 * Reads whole jar resources into exact-length byte arrays through load, which the other classes
 * share. An instance holds one resource named by number and hands out big-endian ints from it in
 * order through a cursor.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {
    private byte[] data;
    /**
     * Moves 4 bytes per readInt and is never checked against size, so reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private int pos;

    // Resource #id is the jar file "/<id>"; throws when it is not shipped.
    public ResourceLoader(int id) throws IOException {
        if ((data = load("/" + id, null)) == null) {
            throw new IOException("no resource " + id);
        }
    }

    public final int size() {
        return data.length;
    }

    public final int readInt() {
        pos += 4;
        return ByteReader.readInt(data, pos - 4);
    }

    // Whole jar file read to EOF, null when it is missing.
    public static byte[] load(String name, Class owner) {
        // Names starting with '/' resolve from the jar root; others resolve against the package of
        // owner, or of this class when owner is null.
        InputStream in = (owner == null ? ResourceLoader.class : owner).getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            byte[] buf = new byte[4096];
            int len = 0;
            int n;
            // The buffer doubles whenever it fills, so read always has room: a 5000-byte resource
            // fills 4096, grows to 8192, then takes 904 more.
            while ((n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
                if (len == buf.length) {
                    byte[] grown = new byte[len << 1];
                    System.arraycopy(buf, 0, grown, 0, len);
                    buf = grown;
                }
            }
            byte[] out = new byte[len];
            System.arraycopy(buf, 0, out, 0, len);
            return out;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                ;
            }
        }
    }
}
