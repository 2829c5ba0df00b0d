/*
 * Integer and fixed-point helpers for game geometry: hit tests against rectangles, circles and the
 * screen, vector reflection built on approxHypot, a 4096-scaled lerp and screen scale, and a sine
 * table that buildSinTable also stores in sinTable. Random draws share one Random instance.
 */
import java.util.Random;

public class MathUtil
{
    private static final Random random = new Random();
    public static short[] sinTable;

    /**
     * bound must be positive, or Random.nextInt throws IllegalArgumentException.
     */
    public static int nextRandom(int bound)
    {
        return random.nextInt(bound);
    }

    public static boolean inRect(int x1, int y1, int x2, int y2, int px, int py)
    {
        return px >= x1 && px <= x2 && py >= y1 && py <= y2;
    }

    // Reflects the vector (x, y) about the normal (nx, ny).
    public static int[] reflect(int x, int y, long nx, long ny)
    {
        // With this length, the result approximates v - 2n(v·n)/|n|^2 using truncating divisions;
        // a zero normal gives length 0, and the division throws ArithmeticException.
        long length = approxHypot(nx, ny);
        long dot = (x * nx + y * ny) / length;
        int[] result = new int[2];
        result[0] = (int)(x - 2L * nx * dot / length);
        result[1] = (int)(y - 2L * ny * dot / length);
        return result;
    }

    public static boolean withinCircle(int cx1, int cy1, int r1, int cx2, int cy2, int r2)
    {
        long dx = cx2 - cx1;
        long dy = cy2 - cy1;
        long distSq = dx * dx + dy * dy;
        // Compares against half the radius sum: radii 10 and 6 give 8, so centres 6 apart pass
        // because 36 < 64.
        long rSum = r1 + r2 >> 1;
        return distSq < rSum * rSum;
    }

    public static boolean onScreen(int x, int y, int w, int h)
    {
        return x + w >= 0 && y + h >= 0 && x <= Resources.getScreenWidth() && y <= Resources.getScreenHeight();
    }

    public static boolean inRectCentered(int x, int y, int half)
    {
        return onScreen(x - half, y - half, half << 1, half << 1);
    }

    // Builds a 512-entry fixed-point sine table by recurrence; with cosine set the table starts a quarter turn later.
    public static short[] buildSinTable(int precisionBits, boolean cosine)
    {
        int shift = 0;
        short[] table = new short[512];
        int s0 = 1073741824;
        int s1 = 1073660973;
        int step = 65531;
        int inc = 2138;
        // Entries are computed with 30 fraction bits and shifted down, so precisionBits 12 shifts
        // each entry right by 18.
        int remainder = 30 - precisionBits;
        if (cosine)
        {
            shift = 128;
        }

        table[shift + 0] = (short)(s0 >> remainder);
        table[shift + 1] = (short)(s1 >> remainder);
        int idx = 2;
        int prev = s0;

        int tmp;
        for (int curr = s1; idx < 128; ++idx)
        {
            tmp = (curr >> 15) * step + ((curr >> 15) * inc + (curr & 32767) * step >> 15) - prev;
            // The shift binds looser than +, so the index is (shift + idx) & 511, which wraps the
            // cosine offset back into the 512 entries.
            table[shift + idx & 511] = (short)(tmp >> remainder);
            prev = curr;
            curr = tmp;
        }

        // Only the first 128 entries come from the recurrence; this loop and the next fill the
        // rest with negated copies.
        for (idx = 127; idx >= 0; --idx)
        {
            table[shift + 256 - idx & 511] = (short) - table[shift + idx & 511];
        }

        for (idx = 255; idx > 0; --idx)
        {
            table[shift + 256 + idx & 511] = (short) - table[shift + idx & 511];
        }

        sinTable = table;
        return table;
    }

    public static int lerp(int start, int end, int t)
    {
        // t is a fraction of 4096: t 2048 between 0 and 100 gives 50.
        return ((4096 - t) * start >> 12) + (t * end >> 12);
    }

    public static long approxHypot(long dx, long dy)
    {
        return approxHypotCore(dx, dy);
    }

    // Integer approximation of sqrt(dx * dx + dy * dy).
    private static long approxHypotCore(long dx, long dy)
    {
        if (dx < 0L)
        {
            dx = -dx;
        }

        if (dy < 0L)
        {
            dy = -dy;
        }

        long a = 0L;
        long b = 0L;
        if (dx < dy)
        {
            a = dx;
            b = dy;
        }
        else
        {
            a = dy;
            b = dx;
        }

        // Here b is the larger magnitude. For dx 3 and dy 4 this gives 5351, minus 160 since 4 <
        // 48, then (5191 + 512) >> 10 = 5.
        long result = b * 1007L + a * 441L;
        if (b < a << 4)
        {
            result -= b * 40L;
        }

        return result + 512L >> 10;
    }

    public static int getScale()
    {
        // A portrait 240x320 screen yields 4096, and a landscape 320x240 screen yields
        // 4096*240/320 = 3072.
        int ref = Resources.getScreenWidth() > Resources.getScreenHeight() ? 320 : 240;
        return 4096 * Math.min(Resources.getScreenWidth(), Resources.getScreenHeight()) / ref;
    }
}
