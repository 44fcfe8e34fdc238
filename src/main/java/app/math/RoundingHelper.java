/*
 * Each method passes its argument straight to the same-named RoundingFunctions method and returns
 * that result unchanged, so any change to rounding belongs there.
 */
package app.math;

/**
 * Static entry points that delegate to {@link RoundingFunctions}.
 */
public final class RoundingHelper extends RoundingFunctions {

    public static int longToInt(long value) {
        return RoundingFunctions.longToInt(value);
    }

    public static int doubleToInt(double value) {
        return RoundingFunctions.doubleToInt(value);
    }

    public static int floatToInt(float value) {
        return RoundingFunctions.floatToInt(value);
    }

    public static long floatToLong(float value) {
        return RoundingFunctions.floatToLong(value);
    }
}
