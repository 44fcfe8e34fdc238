// Stand-in for the pattern-lock view library (com.andrognito.patternlockview), which cannot be
// had. This is a small real View written from the app's callers only, not the library's source.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import listeners.PatternListener;

/**
 * A 3x3 grid of dots. The user drags a finger across the dots and listeners are told as the
 * pattern starts, grows, completes and is cleared.
 */
public class PatternLockView extends View {
    /**
     * The grid is always three dots a side here. The library's view takes its dot count from an
     * attribute, and getDotCount returns that.
     */
    private static final int DOT_COUNT = 3;

    private final List<PatternListener> listeners = new ArrayList<>();
    private final List<Dot> selected = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean stealthMode;

    public PatternLockView(Context context) {
        this(context, null);
    }

    /**
     * Colours are fixed here, and attrs is only passed on to View. The library's view reads its
     * dot sizes and colours from these attributes.
     */
    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.GRAY);
        selectedPaint.setColor(0xFF1565C0);
        linePaint.setColor(0xFF1565C0);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Adds a listener for pattern events. */
    public void addPatternLockListener(PatternListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** Clears the selected dots, redraws and calls onCleared on the listeners. */
    public void clearPattern() {
        selected.clear();
        invalidate();
        for (PatternListener listener : new ArrayList<>(listeners)) {
            listener.onCleared();
        }
    }

    /** In stealth mode the path and the selected-dot colour are not drawn. */
    public void setInStealthMode(boolean inStealthMode) {
        stealthMode = inStealthMode;
        invalidate();
    }

    /** Number of dots in each row and column. */
    public int getDotCount() {
        return DOT_COUNT;
    }

    /** Side of one square cell. The grid is centred in the view; drawing and hits share this. */
    private float cell() {
        return Math.min(getWidth(), getHeight()) / (float) DOT_COUNT;
    }

    private float centerX(int column) {
        return (getWidth() - cell() * DOT_COUNT) / 2f + cell() * (column + 0.5f);
    }

    private float centerY(int row) {
        return (getHeight() - cell() * DOT_COUNT) / 2f + cell() * (row + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        linePaint.setStrokeWidth(cell() / 12f);
        for (int i = 1; !stealthMode && i < selected.size(); i++) {
            Dot a = selected.get(i - 1);
            Dot b = selected.get(i);
            canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()),
                    centerX(b.getColumn()), centerY(b.getRow()), linePaint);
        }
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                Paint paint = !stealthMode && indexOf(row, column) >= 0 ? selectedPaint : dotPaint;
                canvas.drawCircle(centerX(column), centerY(row), cell() / 10f, paint);
            }
        }
    }

    private int indexOf(int row, int column) {
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i).getRow() == row && selected.get(i).getColumn() == column) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Selects the not-yet-selected dot within a third of a cell of the point, if any, and calls
     * onProgress with a copy of the selection.
     */
    private void selectAt(float x, float y) {
        float radius = cell() / 3f;
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius && indexOf(row, column) < 0) {
                    selected.add(new Dot(row, column));
                    invalidate();
                    for (PatternListener listener : new ArrayList<>(listeners)) {
                        listener.onProgress(new ArrayList<>(selected));
                    }
                    return;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selected.clear();
                invalidate();
                for (PatternListener listener : new ArrayList<>(listeners)) {
                    listener.onStarted();
                }
                selectAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Historical points keep a fast swipe from skipping a dot between two events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    selectAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                selectAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (!selected.isEmpty()) {
                    // One copy for all listeners, since a listener may call clearPattern().
                    List<Dot> pattern = new ArrayList<>(selected);
                    for (PatternListener listener : new ArrayList<>(listeners)) {
                        listener.onComplete(pattern);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** One dot of the grid, by row and column from the top left. */
    public static class Dot {
        private final int row;
        private final int column;

        public Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }
}
