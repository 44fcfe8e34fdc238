/*
 * Static conversions that narrow long, double and float values to int or long by clamping, after
 * rounding wherever a fraction is possible.
 */
package app.math;

/**
 * Rounds to the nearest whole number, halves up (as Math.round). Values beyond the target range,
 * infinities included, give its MIN or MAX; NaN is refused.
 */
public abstract class RoundingFunctions {

    public static int longToInt(long value) {
        if (value > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (value < Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return (int) value;
    }

    public static int doubleToInt(double value) {
        requireNumber(value);
        // Math.round saturates at the long range, infinities included; longToInt narrows further.
        return longToInt(Math.round(value));
    }

    public static int floatToInt(float value) {
        // Every float widens to double exactly, so -2.6f rounds to -3 the same way, and a NaN
        // float stays NaN and is still refused.
        return doubleToInt(value);
    }

    public static long floatToLong(float value) {
        requireNumber(value);
        // The cast picks Math.round(double), which returns long; Math.round(float) returns int and
        // would clamp 1e12f to Integer.MAX_VALUE.
        return Math.round((double) value);
    }

    private static void requireNumber(double value) {
        if (Double.isNaN(value)) throw new IllegalArgumentException("NaN cannot be rounded");
    }
}
