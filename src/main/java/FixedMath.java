/**
 * Integer fixed point with 16 fraction bits. Angles are fixed-point radians.
 */
public final class FixedMath {
    private static final int ONE = 1 << 16;
    public static final int PI_FIXED = 205887;
    private static final int HALF_PI = PI_FIXED >> 1;
    private static final int TWO_PI = PI_FIXED << 1;

    public static int toFixed(int i) {
        return i << 16;
    }

    /**
     * Rounds toward negative infinity.
     */
    public static int toInt(int f) {
        return f >> 16;
    }

    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /**
     * Taylor series to x^9 after folding the angle into [0, PI / 2].
     */
    public static int sin(int a) {
        a %= TWO_PI;
        if (a < 0) {
            a += TWO_PI;
        }
        if (a > PI_FIXED) {
            return -sin(a - PI_FIXED);
        }
        if (a > HALF_PI) {
            a = PI_FIXED - a;
        }
        int x2 = mul(a, a);
        int r = ONE - x2 / 72;
        r = ONE - mul(x2, r) / 42;
        r = ONE - mul(x2, r) / 20;
        r = ONE - mul(x2, r) / 6;
        return mul(a, r);
    }

    public static int cos(int a) {
        return sin(a + HALF_PI);
    }
}
