package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The app's button (the error screen's "try again"); its colours are set through ViewHelper's tint.
 */
public class KitButton extends AppCompatButton {

    /**
     * Behaves as AppCompatButton; the colours come from ViewHelper's tint, not from this class.
     */
    public KitButton(Context context) {
        super(context);
    }

    public KitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
