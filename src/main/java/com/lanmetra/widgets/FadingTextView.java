package com.lanmetra.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A title that cross-fades when its text changes: the old text fades out, then the new one fades in.
 * A view that isn't shown, or shows no text yet, takes the new text at once.
 */
public class FadingTextView extends AppCompatTextView {
    private static final long FADE_DURATION = 150;

    /** The text that shows once a running fade ends. */
    private String targetText;

    public FadingTextView(Context context) {
        super(context);
    }

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setText(final String text) {
        // While a fade runs, compare with the pending text, not the text on screen. Setting the
        // old text back mid-fade still fades back to it.
        if (targetText != null ? targetText.equals(text) : TextUtils.equals(getText(), text)) {
            return;
        }
        targetText = text;
        // Cancelling drops the running fade's end action; the fade below starts from the current
        // alpha.
        animate().cancel();

        if (!isShown() || TextUtils.isEmpty(getText())) {
            super.setText(text);
            setAlpha(1f);
            targetText = null;
            return;
        }

        animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Reads targetText when the fade ends, so the latest requested text is the one
                // set.
                FadingTextView.super.setText(targetText);
                targetText = null;
                animate().alpha(1f).setDuration(FADE_DURATION);
            }
        });
    }

    public void setForegroundColor(int color) {
        setTextColor(color);
    }
}
