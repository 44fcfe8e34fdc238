/*
 * Four callbacks for drawing a pattern: start, each change of the drawn dots, completion and
 * clearing.
 */
package listeners;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/**
 * Callbacks from {@link PatternLockView} while a pattern is drawn. The lists are copies of the
 * selected dots, in the order they were touched.
 */
public interface PatternListener {
    void onStarted();

    void onProgress(List<PatternLockView.Dot> nodes);

    void onComplete(List<PatternLockView.Dot> nodes);

    void onCleared();
}
