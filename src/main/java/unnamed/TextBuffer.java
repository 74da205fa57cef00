/*
 * Holds text as bytes in one of two encodings and builds text into a preallocated array without
 * creating String objects. The low seven bits of flags select the encoding. Value 0 stores each
 * char as two bytes, high byte first. Any other value stores one byte per char and maps codes
 * above 127 through CharCodec. The top bit of flags marks a buffer as writable; only the capacity
 * constructor sets it, and every mutator returns silently on a read-only buffer. copyChars is the
 * shared step that append and format use to move runs of chars between buffers and convert their
 * encoding.
 */
package unnamed;

public final class TextBuffer {
    /**
     * Backing bytes; the append methods never grow them, so a writable buffer must be created with
     * enough capacity.
     */
    byte[] data;
    /**
     * Byte index in data where char 0 starts.
     */
    int offset;
    /**
     * Count in chars, not bytes; in two-byte mode the bytes used are length << 1.
     */
    short length;
    byte flags;
    /**
     * Scratch space for append(int), allocated on first use and reused.
     */
    private byte[] digits;

    /**
     * Returns the byte width of the run in the destination, e.g. 5 chars into two-byte mode give
     * 10. When the destination is two-byte and the source is not, each source byte above 127 is
     * decoded, and every char is written as two bytes. Runs in the same mode, and mode-1 runs into
     * any one-byte destination, are copied byte for byte.
     */
    private static int copyChars(byte[] src, int srcOff, byte[] dst, int dstOff, short count, int srcMode, int dstMode) {
        int width = dstMode == 0 ? count << 1 : count;
        if (srcMode != dstMode && (srcMode != 1 || dstMode == 0)) {
            for (int k = srcOff; k < srcOff + count; k++) {
                short c;
                if ((c = (short) (src[k] & 0xff)) > 127) {
                    c = CharCodec.decode(c);
                }
                dst[dstOff++] = (byte) (c >> 8);
                dst[dstOff++] = (byte) c;
            }
        } else {
            System.arraycopy(src, srcOff, dst, dstOff, width);
        }
        return width;
    }

    public TextBuffer() {}

    /**
     * Builds a read-only two-byte buffer from the first count chars.
     */
    public TextBuffer(char[] chars, int count) {
        flags = 0;
        offset = 0;
        length = (short) count;
        data = new byte[count << 1];
        for (int k = 0; k < count; k++) {
            int at = k << 1;
            data[at] = (byte) (chars[k] >> 8);
            data[at + 1] = (byte) chars[k];
        }
    }

    public TextBuffer(int capacity) {
        // -127 as a byte is 0x81: the writable bit plus encoding 1.
        flags = -127;
        data = new byte[capacity];
        offset = 0;
        length = 0;
    }

    private boolean isWritable() {
        if ((flags & ~0x7f) != 0) {
            return true;
        }
        return false;
    }

    public final TextBuffer append(TextBuffer other) {
        if (!isWritable()) {
            return this;
        }
        byte mode = (byte) (flags & 0x7f);
        byte otherMode;
        // An incompatible source is ignored; it is accepted only when the modes match, when the
        // source is mode 1, or when this buffer is two-byte.
        if ((otherMode = (byte) (other.flags & 0x7f)) != mode && otherMode != 1 && mode != 0) {
            return this;
        }
        // Turns the char length into a byte position in this buffer's encoding.
        int pos = mode == 0 ? length << 1 : length;
        copyChars(other.data, other.offset, this.data, this.offset + pos, other.length, otherMode, mode);
        length += other.length;
        return this;
    }

    public final TextBuffer append(String text) {
        if (!isWritable()) {
            return this;
        }
        short start = this.length;
        // The length is raised first, and setChar then fills each new slot by index.
        this.length += text.length();
        for (int i = 0; i < text.length(); i++) {
            setChar(start + i, text.charAt(i));
        }
        return this;
    }

    public final TextBuffer append(int value) {
        if (!isWritable()) {
            return this;
        }
        if (digits == null) {
            digits = new byte[11];
        }
        int start = 10;
        // Working in long lets Integer.MIN_VALUE be negated; its 10 digits plus a sign fit the
        // 11-byte scratch.
        long l = value;
        if (value < 0) {
            l = -l;
        }
        for (int d = 10; d >= 0; d--) {
            // All 11 places are filled from the right, and start ends at the leftmost nonzero
            // digit, or stays at 10 for value 0, which gives "0". For -42, the digits land at 9
            // and 10, start is 9 and the sign goes to 8, so len is 3.
            digits[d] = (byte) (l % 10L | 0x30L);
            l /= 10L;
            if (digits[d] != 48) {
                start = d;
            }
        }
        if (value < 0) {
            start--;
            digits[start] = 45;
        }
        short len = (short) (11 - start);
        byte mode = (byte) (flags & 0x7f);
        int pos = mode == 0 ? length << 1 : length;
        // Digits are plain ASCII, so they are copied as mode 1.
        copyChars(digits, start, this.data, this.offset + pos, len, 1, mode);
        length += len;
        return this;
    }

    public final void setChar(int index, char c) {
        if (!isWritable()) {
            return;
        }
        byte mode = (byte) (flags & 0x7f);
        short ch;
        // In one-byte modes, chars above 127 are encoded to a single byte.
        if ((ch = (short) c) > 127 && mode != 0) {
            ch = CharCodec.encode(ch);
        }
        int at = offset + (mode == 0 ? index << 1 : index);
        if (mode == 0) {
            data[at++] = (byte) (ch >> 8);
        }
        data[at] = (byte) ch;
    }

    public final char charAt(int index) {
        short ch;
        if ((ch = rawAt(index)) > 127 && (flags & 0x7f) != 0) {
            return (char) CharCodec.decode(ch);
        }
        return (char) ch;
    }

    /**
     * Returns the stored code unit without CharCodec decoding.
     */
    final short rawAt(int index) {
        if ((flags & 0x7f) == 0) {
            int at = offset + (index << 1);
            return (short) ((data[at] & 0xff) << 8 | data[at + 1] & 0xff);
        }
        return (short) (data[offset + index] & 0xff);
    }

    // replaces "\0".."\J" placeholders with the matching part; "\\" yields a backslash
    public final TextBuffer format(TextBuffer[] parts) {
        // The result starts in this buffer's encoding but switches to two-byte mode if any
        // non-null part has another mode other than 1. The result is read-only, because flags
        // holds only the mode.
        byte mode = (byte) (flags & 0x7f);
        TextBuffer result;
        (result = new TextBuffer()).flags = mode;
        result.offset = 0;
        int total = 0;
        for (int k = 0; k < parts.length; k++) {
            if (parts[k] != null) {
                // Each placeholder takes two chars in the source, so each part adds its length
                // minus two; e.g. "a\0b" with a two-char part needs 4 chars. This is only a
                // starting size: the array grows when needed and is trimmed at the end.
                total += parts[k].length - 2;
                byte pm;
                if ((pm = (byte) (parts[k].flags & 0x7f)) != result.flags && pm != 1) {
                    result.flags = 0;
                }
            }
        }
        int shift = result.flags == 0 ? 1 : 0;
        if (total < 0) {
            total = 0;
        }
        result.data = new byte[total + length << shift];
        int written = 0;
        int segStart = 0;
        int srcShift = mode == 0 ? 1 : 0;
        for (int p = 0; p < length; p++) {
            int srcIdx = offset + (p << srcShift);
            short c;
            if (mode == 0) {
                c = (short) ((data[srcIdx] & 0xff) << 8 | data[srcIdx + 1] & 0xff);
            } else {
                c = (short) (data[srcIdx] & 0xff);
            }
            // On a backslash, the literal run before it is copied first.
            if (c == 92) {
                short run = (short) (p - segStart);
                if (written + (run << shift) > result.data.length) {
                    byte[] grown = new byte[written + (run << shift)];
                    System.arraycopy(result.data, 0, grown, 0, written);
                    result.data = grown;
                }
                written += copyChars(data, offset + (segStart << srcShift), result.data, written, run, mode, result.flags);
                // segStart marks the backslash and p moves to the next char; if nothing below
                // matches, the backslash and that char stay in the next literal run.
                segStart = p++;
                if (p < length) {
                    int srcIdx2 = srcIdx + (1 << srcShift);
                    short c2;
                    if (mode == 0) {
                        c2 = (short) ((data[srcIdx2] & 0xff) << 8 | data[srcIdx2 + 1] & 0xff);
                    } else {
                        c2 = (short) (data[srcIdx2] & 0xff);
                    }
                    if (c2 == 92) {
                        // A second backslash starts the next run, so one backslash of the pair is
                        // kept, and the loop's increment steps past it.
                        segStart = p;
                    } else if (c2 >= 48 && c2 <= 90) {
                        // Codes 48 through 90 index parts from 0, so the selected part must exist
                        // and be non-null.
                        int which = c2 - 48;
                        if (written + (parts[which].length << shift) > result.data.length) {
                            byte[] grown = new byte[written + (parts[which].length << shift)];
                            System.arraycopy(result.data, 0, grown, 0, written);
                            result.data = grown;
                        }
                        written += copyChars(parts[which].data, parts[which].offset, result.data, written, parts[which].length, parts[which].flags & 0x7f, result.flags);
                        segStart = p + 1;
                    }
                }
            }
        }
        // The tail also covers a backslash at the very end, which is kept as a literal.
        short tail = (short) (length - segStart);
        if (written + (tail << shift) > result.data.length) {
            byte[] grown = new byte[written + (tail << shift)];
            System.arraycopy(result.data, 0, grown, 0, written);
            result.data = grown;
        }
        int end;
        // Trims the array when the starting size was larger than what was written.
        if ((end = written + copyChars(data, offset + (segStart << srcShift), result.data, written, tail, mode, result.flags)) < result.data.length) {
            byte[] trimmed = new byte[end];
            System.arraycopy(result.data, 0, trimmed, 0, end);
            result.data = trimmed;
        }
        // Converts bytes back to chars in the result's encoding.
        result.length = (short) (end >> shift);
        return result;
    }

    /**
     * Goes through charAt so one-byte codes above 127 come out decoded.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            buffer.append(charAt(i));
        }
        return buffer.toString();
    }

    public final int length() {
        return length;
    }

    public final int getEncoding() {
        return flags & 0x7f;
    }

    /**
     * Only the count changes; data is neither cleared nor grown, so a longer length exposes
     * whatever bytes already sit there.
     */
    public final void setLength(int value) {
        if (!isWritable()) {
            return;
        }
        length = (short) value;
    }
}
