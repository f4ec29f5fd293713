/**
 * 16.16 fixed-point arithmetic: 65536 is one.
 */
public final class FixedPoint {
    public static final int toFixed(int value) {
        return value << 16;
    }
    // Drops the fraction.
    public static final int toInt(int fixed) {
        return fixed >> 16;
    }
    // The product is taken in a long so it does not overflow.
    public static final int mul(int a, int b) {
        return (int)((long)a * b >> 16);
    }
}
