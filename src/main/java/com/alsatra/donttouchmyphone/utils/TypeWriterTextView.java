/*
 * Shows a text by revealing one more character per tick on the main looper, with typer
 * rescheduling itself until the whole text is shown.
 */
package com.alsatra.donttouchmyphone.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that types its text one character at a time.
 */
public class TypeWriterTextView extends AppCompatTextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharSequence text = "";
    private int index;
    private long delayMs = 100;

    private final Runnable typer = new Runnable() {
        @Override
        public void run() {
            // E.g. for "abc" the ticks show "a", "ab", then "abc", and once index equals the
            // length nothing more is posted.
            setText(text.subSequence(0, ++index));
            if (index < text.length()) {
                handler.postDelayed(this, delayMs);
            }
        }
    };

    public TypeWriterTextView(Context context) {
        super(context);
    }

    public TypeWriterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        this.text = text;
        index = 0;
        setText("");
        // Dropping any pending tick stops an earlier animation, so its text cannot overwrite the
        // new one; empty text posts nothing.
        handler.removeCallbacks(typer);
        if (text.length() > 0) handler.postDelayed(typer, delayMs);
    }

    public void setCharacterDelay(long ms) {
        delayMs = ms;
    }
}
