/*
 * Adds no behaviour to AppCompatImageView; one constructor is for code and the other takes a
 * layout's attributes during inflation.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image view of the launch screen's layouts.
 */
public class BetterImageView extends AppCompatImageView {

    public BetterImageView(Context context) {
        super(context);
    }

    public BetterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
