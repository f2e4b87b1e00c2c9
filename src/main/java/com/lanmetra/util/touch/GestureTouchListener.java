/*
 * Turns raw touch events on a view into tap-count and long-press callbacks. Each ACTION_DOWN arms
 * the longPress runnable on a main-thread handler, and drifting past the touch slop or lifting
 * disarms it. Each ACTION_UP that ended no long press adds to a shared tap counter, then either
 * dispatches at once or posts tapsEnded. A new DOWN removes that pending dispatch, so the next tap
 * adds to the same count. Subclasses override the four empty hooks.
 */
package com.lanmetra.util.touch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells taps, double taps, triple taps and long presses on a view apart. A tap waits {@link #tapDelay}
 * ms for a further tap before it counts as a single tap; with a delay of 0 every tap is reported at
 * once as a single tap.
 */
public class GestureTouchListener implements View.OnTouchListener {
    /**
     * Protected so a subclass can shorten the wait, or set it to 0 to report taps without waiting.
     */
    protected long tapDelay = ViewConfiguration.getDoubleTapTimeout();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean longPressed;
    /**
     * Taps collected in the current sequence; dispatch, long press and cancel each reset it to 0.
     */
    private int taps;
    private View touchedView;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            // Setting longPressed makes the coming ACTION_UP add no tap, and clearing taps drops
            // any taps made before the hold.
            longPressed = true;
            taps = 0;
            onLongPress(touchedView);
        }
    };

    private final Runnable tapsEnded = new Runnable() {
        @Override
        public void run() {
            dispatchTaps();
        }
    };

    public GestureTouchListener(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedView = v;
                downX = event.getX();
                downY = event.getY();
                longPressed = false;
                // Removing the pending dispatch keeps the earlier taps in the counter, so a second
                // DOWN within tapDelay turns a single tap into a double.
                handler.removeCallbacks(tapsEnded);
                handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only movement beyond the slop cancels the long press; the later UP still counts
                // as a tap.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    handler.removeCallbacks(longPress);
                }
                return true;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPress);
                if (!longPressed) {
                    taps++;
                    // Example: with tapDelay 300, the first and second UP each post tapsEnded 300
                    // ms ahead; a third UP dispatches a triple tap at once.
                    if (taps >= 3 || tapDelay <= 0) {
                        dispatchTaps();
                    } else {
                        handler.postDelayed(tapsEnded, tapDelay);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPress);
                handler.removeCallbacks(tapsEnded);
                taps = 0;
                return true;
            default:
                return false;
        }
    }

    private void dispatchTaps() {
        int count = taps;
        taps = 0;
        if (count == 1) {
            onTap(touchedView);
        } else if (count == 2) {
            onDoubleTap(touchedView);
        } else if (count >= 3) {
            onTripleTap(touchedView);
        }
    }

    public void onTap(View v) {
    }

    public void onDoubleTap(View v) {
    }

    public void onTripleTap(View v) {
    }

    public void onLongPress(View v) {
    }
}
