/*
 * Holds the static text, font, image and save-record state the rest of the program draws and
 * stores through. Strings come from per-language, per-chunk text files described by a header;
 * loadTexts builds offset and length tables so getText can point a TextBuffer into the loaded
 * bytes. Drawing needs setFont, setFontImage, makeFontHandle and setPainter before drawText,
 * drawTextOffsets or buildText, and the array buildText returns is the line table drawTextOffsets
 * reads. Save slot n is record n + 1 of the RecordStore "Program".
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class CharCodec {
    static int screenWidth;
    static int screenHeight;
    private static final byte[] EMPTY = new byte[0];
    private static byte[] header;
    private static int language;
    // [0] = chunk 4 (always loaded), [1] = the current other chunk.
    private static byte[][] texts = new byte[2][];
    /**
     * Per slot, two ints per string: its byte offset in texts[slot] and its length.
     */
    private static int[][] lines = new int[2][];
    /**
     * Id of the first string of the chunk held in each slot.
     */
    private static int[] firstIds = new int[2];
    private static Font nextFont;
    private static ImageBuffer fontImage;
    private static Font font;
    private static int colour;
    private static Graphics graphics;

    public static void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    // --- text: /hdr = u8 languages, u8 chunks, chunks x {u8 chunk, BE u16 firstId, BE u16 count}

    public static void setHeader(byte[] hdr) {
        header = hdr;
    }

    public static int validLanguage(int lang) {
        // header[0] is the language count; an id out of range falls back to 0 (three languages and
        // lang 5 give 0). setHeader must run first.
        return lang >= 0 && lang < (header[0] & 0xff) ? lang : 0;
    }

    public static void setLanguage(int lang) {
        language = lang;
    }

    // Loads /s<lang>_<chunk>.txt (one string per line); drops the previous non-4 chunk.
    public static void loadTexts(int chunk) {
        // Every chunk other than 4 shares slot 1, so loading chunk 7 drops chunk 2.
        int slot = chunk == 4 ? 0 : 1;
        // Cleared first so that a chunk absent from the header leaves the slot empty and getText
        // skips it.
        texts[slot] = null;
        for (int i = 0, n = header == null ? 0 : header[1] & 0xff; i < n; i++) {
            // Header entries are 5 bytes each after the 2-byte prefix: chunk at +0, first id at
            // +1, count at +3.
            int at = 2 + i * 5;
            if ((header[at] & 0xff) == chunk) {
                // The language in force at load time picks the file; a later setLanguage does not
                // reload.
                byte[] data = ResourceLoader.load("/s" + language + "_" + chunk + ".txt", null);
                int count = ByteReader.readValue(header, at + 3, false);
                int[] table = new int[count << 1];
                // Lines past the end of the data keep offset and length 0 and read as empty
                // strings; "ab\ncd" with count 2 gives (0,2) then (3,2).
                for (int id = 0, pos = 0; id < count && data != null && pos < data.length; id++) {
                    int end = pos;
                    while (end < data.length && data[end] != '\n') {
                        end++;
                    }
                    table[id << 1] = pos;
                    table[(id << 1) + 1] = end - pos;
                    // Only '\n' splits, so a '\r' before it stays part of the string.
                    pos = end + 1;
                }
                firstIds[slot] = ByteReader.readValue(header, at + 1, false);
                lines[slot] = table;
                // A missing file still marks the slot loaded, with every id in its range reading
                // as empty.
                texts[slot] = data == null ? EMPTY : data;
            }
        }
    }

    // Makes out a readRecord-only ASCII view of string id (empty when unknown).
    public static void getText(int id, TextBuffer out) {
        // These defaults give an empty view when the id falls in neither slot.
        out.data = EMPTY;
        out.offset = 0;
        out.length = 0;
        out.flags = 1;
        // Slot 0 is checked first, so chunk 4 wins if the two id ranges overlap.
        for (int s = 0; s < 2; s++) {
            int i = id - firstIds[s];
            if (texts[s] != null && i >= 0 && i < lines[s].length >> 1) {
                out.data = texts[s];
                out.offset = lines[s][i << 1];
                out.length = (short) lines[s][(i << 1) + 1];
                return;
            }
        }
    }

    public static short decode(short c) {
        return c;
    }

    public static short encode(short c) {
        // Codes of 256 or more become '?'.
        return c < 256 ? c : (short) '?';
    }

    // --- fonts: the phone's Font in the colour of pixel (0,0) of the font image

    // .rff = [style, size]; absent -> bold small.
    public static Object createFont(byte[] rff) {
        if (rff == null || rff.length < 2) {
            // A null or short descriptor gives the system face, bold, small.
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
        // The two bytes go to Font.getFont as style and size unchanged; values it does not accept
        // make it throw IllegalArgumentException.
        return Font.getFont(Font.FACE_SYSTEM, rff[0], rff[1]);
    }

    public static void setFont(Object f) {
        // Takes effect only at the next makeFontHandle; drawing keeps the font set there.
        nextFont = (Font) f;
    }

    public static void setFontImage(ImageBuffer img) {
        fontImage = img;
    }

    // A new {Font, Integer colour} handle, also made current for drawing.
    public static Object makeFontHandle() {
        int[] px = new int[1];
        // The colour is the top-left pixel of the font image, with alpha dropped by the mask
        // below; setFontImage must run first.
        fontImage.image.getRGB(px, 0, 1, 0, 0, 1, 1);
        font = nextFont;
        colour = px[0] & 0xffffff;
        // The same font and colour become the drawing state, so each call replaces what earlier
        // handles set.
        return new Object[] {font, new Integer(colour)};
    }

    public static void setPainter(Painter p) {
        graphics = p.graphics;
    }

    public static int lineHeight() {
        // Uses the font of the last makeFontHandle; before any call it is null.
        return font.getHeight();
    }

    /**
     * Copies the characters from..from+len minus every '|', the forced-break mark buildText uses,
     * so it is never drawn.
     */
    private static String chars(TextBuffer t, int from, int len) {
        StringBuffer sb = new StringBuffer(len);
        for (int i = from; i < from + len; i++) {
            if (t.charAt(i) != '|') {
                sb.append(t.charAt(i));
            }
        }
        return sb.toString();
    }

    private static void drawLine(String s, int x, int y, int anchor) {
        // drawLine always draws with TOP, so BOTTOM and VCENTER are turned into a move of y by a
        // full or half font height: height 12, VCENTER at y 100 draws from 94.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
        }
        // Only the horizontal bits are kept, with LEFT when none is set.
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        graphics.drawString(s, x, y, (h == 0 ? Graphics.LEFT : h) | Graphics.TOP);
    }

    public static void drawText(TextBuffer t, int start, int len, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.setColor(colour);
        drawLine(chars(t, start, len), x, y, anchor);
    }

    // lines: [0] = n, [1..n] = line starts, [n+1..2n] = line lengths.
    public static void drawTextOffsets(TextBuffer t, short[] lines, int first, int count, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.setColor(colour);
        for (int k = 0; k < count; k++) {
            drawLine(chars(t, lines[first + k], lines[lines[0] + first + k]), x, y + k * font.getHeight(), anchor);
        }
    }

    // Word wrap to maxWidth; '|' forces a break.
    public static short[] buildText(TextBuffer t, int len, short[] buf, int maxWidth) {
        // At most len lines can come out, so these arrays never overflow.
        short[] starts = new short[len + 1];
        short[] lens = new short[len + 1];
        int n = 0;
        int start = 0;
        while (start < len) {
            int end = start;
            int space = -1;
            int w = 0;
            char c;
            while (end < len && (c = t.charAt(end)) != '|') {
                if (c == ' ') {
                    space = end;
                }
                // A character that overflows ends the line unless it is the first one, so an
                // over-wide character still makes a one-character line and the scan always
                // advances.
                if ((w += font.charWidth(c)) > maxWidth && end > start) {
                    // The line is cut back to the last space after its start, or else split
                    // mid-word before the overflowing character.
                    if (space > start) {
                        end = space;
                    }
                    break;
                }
                end++;
            }
            starts[n] = (short) start;
            lens[n++] = (short) (end - start);
            // One '|' or space at the break is skipped; with widths of 1 and maxWidth 3, "ab cd"
            // gives lines (0,2) and (3,2).
            start = end < len && (t.charAt(end) == '|' || t.charAt(end) == ' ') ? end + 1 : end;
        }
        // buf is reused only when it holds 2n + 1 entries, otherwise a new array is returned, so
        // callers must keep the result.
        if (buf.length < (n << 1) + 1) {
            buf = new short[(n << 1) + 1];
        }
        buf[0] = (short) n;
        System.arraycopy(starts, 0, buf, 1, n);
        System.arraycopy(lens, 0, buf, n + 1, n);
        return buf;
    }

    // --- images

    public static ImageBuffer createBlankImage(int w, int h) {
        ImageBuffer buffer = new ImageBuffer();
        buffer.setImage(Image.createImage(w, h));
        return buffer;
    }

    public static ImageBuffer createImage(byte[] b, int len) {
        ImageBuffer buffer = new ImageBuffer();
        buffer.setImage(Image.createImage(b, 0, len));
        return buffer;
    }

    // --- save records: RecordStore "Program", record id = slot + 1

    public static byte[] readRecord(int slot) {
        RecordStore rs = null;
        try {
            byte[] d = (rs = RecordStore.openRecordStore("Program", false)).getRecord(slot + 1);
            // An empty record is reported as null, as a missing store or record is, since every
            // exception is turned into null.
            return d != null && d.length > 0 ? d : null;
        } catch (Exception e) {
            return null;
        } finally {
            // The store is closed on every path, including after a failed open.
            close(rs);
        }
    }

    public static void writeRecord(int slot, byte[] d) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Program", true);
            // setRecord needs an existing id, so empty records are appended until id slot + 1
            // exists: with next id 1 and slot 2, ids 1 to 3 are added, then 3 is set.
            while (rs.getNextRecordID() <= slot + 1) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(slot + 1, d, 0, d.length);
        } catch (Exception e) {
            // A failed write gives the caller no sign.
            ;
        } finally {
            close(rs);
        }
    }

    public static void clear(int slot) {
        // The record is emptied, not deleted, and readRecord treats an empty record as no save.
        writeRecord(slot, EMPTY);
    }

    /**
     * Close errors are ignored, and null is allowed for when the open failed.
     */
    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            ;
        }
    }
}
