/*
 * Loads a sprite and its animation table from two resources that share one base path, then draws
 * the frame an animation shows at a given tick and facing. A load method normalizes the path,
 * loads the ".spr" sprite and parses the ".anim" file into one flat short array. It returns null
 * unless both parts loaded. That array begins with one offset per animation, and each offset
 * points at a 12-entry header followed by the frame lists for each direction. drawFrame, duration
 * and hitTick all read the array through that offset.
 */
package unnamed;

public final class Animation {
    private Sprite sprite;
    private short[] frameData;
    private int animCount;

    public static Animation load(String path) {
        String base = normalizePath(path);
        Animation anim;
        (anim = new Animation()).sprite = Sprite.load(new StringBuffer().append(base).append(".spr").toString());
        anim.parse(new StringBuffer().append(base).append(".anim").toString());
        return validate(anim);
    }

    /**
     * shift gives the palette count as a power of two, e.g. 3 requests 8 palettes.
     */
    public static Animation load(String path, int shift) {
        int count = 1 << shift;
        String base = normalizePath(path);
        Animation anim;
        (anim = new Animation()).sprite = Sprite.loadPalettes(new StringBuffer().append(base).append(".spr").toString(), count);
        anim.parse(new StringBuffer().append(base).append(".anim").toString());
        return validate(anim);
    }

    /**
     * Adds a leading slash and strips a trailing ".anim", so "hero.anim" and "/hero" both give
     * base "/hero" for both resource names.
     */
    private static String normalizePath(String path) {
        if (!path.startsWith("/")) {
            path = new StringBuffer().append("/").append(path).toString();
        }
        if (path.endsWith(".anim")) {
            path = path.substring(0, path.length() - ".anim".length());
        }
        return path;
    }

    private static Animation validate(Animation anim) {
        // A missing sprite, or an unreadable .anim file that leaves frameData null, makes the
        // whole load return null.
        if ((anim.sprite != null && anim.frameData != null ? 0 : 1) != 0) {
            anim.sprite = null;
            anim.frameData = null;
            anim = null;
        }
        return anim;
    }

    private Animation() {}

    public final void draw(Painter graphics, int x, int y, int animIndex, int tick) {
        // Defaults to direction 6 and no flags.
        drawFrame(graphics, x, y, animIndex, tick, 6, 0);
    }

    public final void draw(Painter graphics, int x, int y, int animIndex, int tick, int direction) {
        drawFrame(graphics, x, y, animIndex, tick, direction, 0);
    }

    public final void draw(Painter graphics, int x, int y, int animIndex, int tick, int direction, int flags) {
        drawFrame(graphics, x, y, animIndex, tick, direction, flags);
    }

    private void drawFrame(Painter graphics, int x, int y, int index, int t, int dir, int flags) {
        short frame;
        // An index outside 0..animCount-1 draws nothing.
        if (index >= 0 && index < animCount) {
            short base = frameData[index];
            int k = 0;
            // look for the nearest direction that has frames, alternating both ways
            while (true) {
                short off;
                // Empty direction slots hold -1, and k widens the search by one each round, so for
                // dir 6 the order is 6, then 7 and 5, then 0 and 4, then 1 and 3, and last 2 once
                // k reaches 4.
                if ((off = frameData[base + ((dir + k & 7) + 4)]) < 0 && (off = frameData[base + ((dir - k & 7) + 4)]) < 0) {
                    if (k >= 4) {
                        frame = -1;
                        break;
                    }
                    k++;
                    if (off < 0) {
                        continue;
                    }
                }
                // fi counts whole frame durations elapsed; with 3 ticks per frame and t=14, fi is
                // 4.
                int fi = t / frameData[base + 1];
                short param = frameData[base + 3];
                switch (frameData[base]) {
                    case 0:
                        // Mode 0 plays once and holds the last frame: with 4 frames, min(4, 3)
                        // selects frame 3.
                        frame = frameData[off + MathUtil.min(fi, param - 1)];
                        break;
                    case 1:
                        // Mode 1 loops: 4 % 4 wraps back to frame 0.
                        frame = frameData[off + fi % param];
                        break;
                    default:
                        // Any other mode draws sprite frame 0 itself, not an entry of the
                        // direction list.
                        frame = 0;
                        break;
                }
                break;
            }
        } else {
            frame = -1;
        }
        if (frame != -1) {
            sprite.drawFrame(graphics, x, y, frame, flags, 20);
        }
    }

    /**
     * Total ticks for one pass, frame count times ticks per frame; the index must be valid and the
     * animation not released.
     */
    public final int duration(int index) {
        short offset = frameData[index];
        return frameData[offset + 3] * frameData[offset + 1];
    }

    /**
     * Tick at which the hit frame starts, e.g. hit frame 2 at 3 ticks per frame gives 6.
     */
    public final int hitTick(int index) {
        short offset = frameData[index];
        return frameData[offset + 2] * frameData[offset + 1];
    }

    /**
     * Returns -1 when the resource can't be read, which leaves frameData null, and 0 otherwise.
     * The first pass only sizes the table and the second fills it, so both passes must step
     * through each record by the same byte counts.
     */
    private int parse(String path) {
        byte[] content;
        if ((content = ByteReader.readResource(path)) == null) {
            return -1;
        }
        int pos = 0;
        pos++;
        pos += 2;
        pos++;
        // Files whose fourth byte is 2 or more carry one extra header byte before the animation
        // count.
        if ((content[3] & 0xff) >= 2) {
            pos++;
        }
        int start = pos;
        int cursor = start;
        this.animCount = ByteReader.readShort(content, cursor, true);
        cursor += 2;
        cursor += 2;
        // After the count, the parser skips two more bytes, then a table of two bytes per
        // animation, then another two bytes before the records begin.
        int scan = cursor + 2 * animCount;
        scan += 2;
        // first pass: compute the size of the frame table
        int total = animCount;
        for (int f = 0; f < animCount; f++) {
            // A record's first byte is a direction bitmask; its set bits give the number of
            // direction groups.
            int groups = MathUtil.bitCount(content[scan] & 0xff);
            scan += 6;
            short frames = ByteReader.readShort(content, scan, true);
            scan += 2;
            // Each animation needs 12 header entries plus one entry per frame per group; e.g. 2
            // groups of 3 frames need 18.
            total += 12 + groups * frames;
            // In the file, each group is one direction byte followed by one byte per frame index.
            scan += (frames + 1) * groups;
        }
        frameData = new short[total];
        int headerPos = start;
        headerPos += 2;
        headerPos += 2;
        int read = headerPos + 2 * animCount;
        read += 2;
        // second pass: each animation gets a 12-entry header (mode, ticks per frame, hit frame, frame count,
        // 8 direction offsets) followed by the frame indices of each direction
        short next = (short) animCount;
        for (int f = 0; f < animCount; f++) {
            short base = next;
            next += 12;
            // The index table at the front records where this animation's header starts.
            frameData[f] = base;
            int groups = MathUtil.bitCount(content[read] & 0xff);
            read += 2;
            // After the mask byte and one skipped byte, the record holds mode, hit frame, a
            // skipped byte, ticks per frame and then the two-byte frame count.
            frameData[base] = (short) (content[read] & 0xff);
            read++;
            frameData[base + 2] = (short) (content[read] & 0xff);
            read += 2;
            frameData[base + 1] = (short) (content[read] & 0xff);
            read++;
            short frames = ByteReader.readShort(content, read, true);
            frameData[base + 3] = frames;
            read += 2;
            // Directions with no group stay -1, which drawFrame treats as empty.
            for (int d = 0; d < 8; d++) {
                frameData[base + 4 + d] = -1;
            }
            for (int g = 0; g < groups; g++) {
                // The group's direction byte selects the header slot, and that slot points at the
                // frame list written next.
                frameData[base + 4 + content[read]] = next;
                read++;
                int n = 0;
                while (n < frames) {
                    frameData[next] = (short) (content[read] & 0xff);
                    n++;
                    read++;
                    next++;
                }
            }
        }
        return 0;
    }

    /**
     * After release, frameData is null, so draw, duration and hitTick must not be called.
     */
    public final void release() {
        if (sprite != null) {
            sprite.release();
        }
        frameData = null;
    }
}
