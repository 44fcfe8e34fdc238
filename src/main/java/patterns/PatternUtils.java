/*
 * Holds a single static conversion; the private constructor prevents instances.
 */
package patterns;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/**
 * Turns a drawn pattern into the string that is saved and compared.
 */
public final class PatternUtils {

    private PatternUtils() {
    }

    /**
     * Appends row * dotCount + column for each dot in order, e.g. "0124". A null or empty list
     * gives "".
     */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> dots) {
        if (dots == null || dots.isEmpty()) {
            return "";
        }
        // On a 3 by 3 grid, dots (0,0), (0,1) and (1,1) give 0, 1 and 4, so the string is "014".
        int dotCount = view.getDotCount();
        StringBuilder builder = new StringBuilder();
        for (PatternLockView.Dot dot : dots) {
            builder.append(dot.getRow() * dotCount + dot.getColumn());
        }
        return builder.toString();
    }
}
