/*
 * Checks RoundingHelper's rounding of halves, its clamping to the int and long ranges, and its
 * refusal of NaN for every conversion that takes a fraction.
 */
package app.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** Rounding rules through RoundingHelper. */
public class RoundingHelperTest {

    @Test
    public void roundsHalvesUpAndClampsToTheTargetRange() {
        assertEquals(3, RoundingHelper.doubleToInt(2.5));
        // Halves are expected to go toward positive infinity, so -2.5 gives -2, not -3.
        assertEquals(-2, RoundingHelper.doubleToInt(-2.5));
        assertEquals(-3, RoundingHelper.floatToInt(-2.6f));
        assertEquals(2L, RoundingHelper.floatToLong(1.5f));

        assertEquals(Integer.MAX_VALUE, RoundingHelper.doubleToInt(1e12));
        assertEquals(Integer.MIN_VALUE, RoundingHelper.doubleToInt(Double.NEGATIVE_INFINITY));
        assertEquals(Integer.MAX_VALUE, RoundingHelper.floatToInt(Float.POSITIVE_INFINITY));
        // -1e30f lies far below the long range, so the result must saturate at Long.MIN_VALUE
        // rather than wrap.
        assertEquals(Long.MIN_VALUE, RoundingHelper.floatToLong(-1e30f));
        assertEquals(Long.MAX_VALUE, RoundingHelper.floatToLong(Float.POSITIVE_INFINITY));

        assertEquals(Integer.MAX_VALUE, RoundingHelper.longToInt(Long.MAX_VALUE));
        // The subtraction happens in long, giving a value one below the int range that must clamp.
        assertEquals(Integer.MIN_VALUE, RoundingHelper.longToInt(Integer.MIN_VALUE - 1L));
        assertEquals(-7, RoundingHelper.longToInt(-7L));
    }

    @Test
    public void refusesNaN() {
        assertThrows(IllegalArgumentException.class, () -> RoundingHelper.doubleToInt(Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> RoundingHelper.floatToInt(Float.NaN));
        assertThrows(IllegalArgumentException.class, () -> RoundingHelper.floatToLong(Float.NaN));
    }
}
