/*
 * Integer math helpers: fixed-point sine, cosine and arctangent on a 512-unit circle with sine
 * scaled by 65536, a linear congruential random generator, an integer square root and easing
 * curves. The tables and seed are static and filled by GameEngine.initialize, so sin, cos, atan2
 * and table-backed sqrt need it to have run.
 */
package unnamed;

public final class MathUtil {
    static int[] sinTable;
    static byte[] atanTable;
    static long seed;
    static byte[] sqrtTable;
    static final int SQRT_TABLE_SIZE = 1226;

    /**
     * Sets octant bits 256 for negative x, 128 for negative y, and 64 when swapping so that the
     * smaller coordinate is over the larger. Then (smaller << 6) / larger, from 0 to 63, picks the
     * entry in that 64-byte segment. Example: x 1, y 2 reads entry 32 of segment 0. A failed
     * lookup leaves the angle at 0, and the result is doubled and wrapped to 0 to 511.
     */
    public static int atan2(final int x, final int y) {
        int angle = 0;
        int absX = x;
        int absY = y;
        try {
            int octant = 0;
            if (absX < 0) {
                octant = 256;
                absX = -absX;
            }
            if (absY < 0) {
                octant |= 0x80;
                absY = -absY;
            }
            if (absX == absY) {
                angle = atanTable[512 + (octant >> 6)] & 0x1ff;
            } else {
                if (absY < absX) {
                    octant |= 0x40;
                    int tmp = absX;
                    absX = absY;
                    absY = tmp;
                }
                if (absY == 0) {
                    angle = atanTable[octant] & 0x1ff;
                } else {
                    angle = atanTable[(absX << 6) / absY + octant] & 0x1ff;
                }
            }
        } catch (Exception e_) {
            // ignore
        }
        return angle << 1 & 0x1ff;
    }

    public static int sin(final int angle) {
        return sinTable[angle & 0x1ff];
    }

    public static int cos(final int angle) {
        // Reads a quarter turn (128 units) ahead of sin.
        return sinTable[angle + 128 & 0x1ff];
    }

    public static int dirToAngle(final int dir) {
        // Eight directions, 64 units apart, starting at 128. angleToDir rounds back by adding 32,
        // so dir 3 gives 320 and 320 gives 3.
        return (dir << 6) + 128 & 0x1ff;
    }

    public static int angleToDir(final int angle) {
        return (angle + 32 - 128 & 0x1ff) / 64 & 7;
    }

    public static int nextRandom() {
        // Linear congruential step; bits 16 to 47 of the seed are returned.
        seed = seed * 1103515245L + 12345L;
        return (int) (seed >> 16);
    }

    public static int randomBelow(final int range) {
        // A range of 0 gives 0.
        return range == 0 ? 0 : MathUtil.abs(nextRandom()) % range;
    }

    public static int randomRange(final int min, final int max) {
        // Returns values from min up to max-1 when max is above min.
        return min == max ? min : min + randomBelow(max - min);
    }

    /**
     * Non-positive input gives 1. Below the table size and unforced, the table answers. Otherwise
     * Newton's iteration from value runs until it stops falling, giving the floor root: 10 goes
     * 10, 5, 3, 3 and returns 3.
     */
    static int sqrt(final int value, final boolean force) {
        if (value <= 0) {
            return 1;
        }

        if (value < SQRT_TABLE_SIZE && !force) {
            return sqrtTable[value];
        }

        int x = value;
        int previous;
        do {
            previous = x;
        } while ((x = x + value / previous >> 1) < previous && x > 0);
        return previous;
    }

    public static int abs(final int x) {
        return x < 0 ? -x : x;
    }

    public static int max(final int a, final int b) {
        return a < b ? b : a;
    }

    public static int min(final int a, final int b) {
        return a > b ? b : a;
    }

    public static int clamp(final int value, final int lo, final int hi) {
        return max(min(value, hi), lo);
    }

    public static int bitCount(final int n) {
        int bits = 0;
        int remaining = n;
        for (int i = 0; i < 32 && remaining != 0; ++i) {
            if ((remaining & 1) != 0) {
                ++bits;
            }
            remaining >>>= 1;
        }

        return bits;
    }

    public static boolean inRect(final int px, final int py, final int x, final int y, final int width, final int height) {
        // Points on the edges count as inside.
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }

    public static int cosineInterp(final int t, final int a, final int b) {
        final int delta = b - a;
        // t from 0 to 3 is scaled to 0 to 256 and shaped by the cubic 3f²−2f³. For t 1, frac is 85
        // and f is 65, about a quarter of the way.
        final int frac = min(max((t << 8) / 3, 0), 256);
        final int f = frac * frac * (256 * 3 - (frac << 1)) >> 16;
        return a + f * delta / 256;
    }

    public static int linearInterp(final int t, final int total, final int a, final int b) {
        // t over total, clamped to 0 to 256, scales the difference.
        return a + min(max((t << 8) / total, 0), 256) * (b - a) / 256;
    }

    public static int bezierInterp(final int p0, final int p1, final int p2, final int t) {
        // Cubic Bézier over t from 0 to 8 with an implicit start of 0. 512 is 8 cubed, so t 8
        // gives exactly p2.
        return ((8 - t) * 3 * (8 - t) * t * p0 + (8 - t) * 3 * t * t * p1 + t * t * t * p2) / 512;
    }

    public static int stepX(final int amplitude, final int angle) {
        final int product = amplitude * sin(angle);
        // Rounds the 16.16 product toward zero.
        return product >= 0 ? product >> 16 : -(-product >> 16);
    }

    public static int stepY(final int amplitude, final int angle) {
        final int product = amplitude * cos(angle);
        // Same as stepX with cosine and negated, so a positive cosine gives a negative step.
        return product < 0 ? -product >> 16 : -(product >> 16);
    }
}
