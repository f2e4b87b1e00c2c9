/*
 * Tells a short tap from a press-and-hold on a view and reports the hold as a start, repeated
 * ticks and an end. ACTION_DOWN marks the view pressed and schedules holdTick after the long-press
 * timeout. The first run of holdTick starts the hold, and each later run reports it again. Every
 * run reposts itself until ACTION_UP or ACTION_CANCEL removes it.
 */
package com.lanmetra.util.touch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells a tap on a button from a hold: a touch released before the long-press timeout is a tap; a
 * longer one starts a hold, reported every {@link #HOLD_INTERVAL} ms while it lasts and ended on release.
 */
public abstract class HoldTouchListener implements View.OnTouchListener {
    private static final long HOLD_INTERVAL = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View heldView;
    private boolean holding;

    private final Runnable holdTick = new Runnable() {
        @Override
        public void run() {
            // The holding flag tells the first tick from the later ones, and tells the release
            // code whether a hold ran.
            if (!holding) {
                holding = true;
                onHoldStart(heldView);
            } else {
                onHold(heldView);
            }
            handler.postDelayed(this, HOLD_INTERVAL);
        }
    };

    public HoldTouchListener(Context context) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                heldView = v;
                holding = false;
                v.setPressed(true);
                handler.postDelayed(holdTick, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_UP:
            // A cancel ends a running hold just as a release does, but it never counts as a tap.
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(holdTick);
                v.setPressed(false);
                if (holding) {
                    holding = false;
                    onHoldEnd(v);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    onTap(v);
                }
                return true;
            default:
                // Other actions, moves included, are consumed without effect, so leaving the
                // view's area does not end a hold.
                return true;
        }
    }

    public abstract void onTap(View v);

    public abstract void onHoldStart(View v);

    public abstract void onHold(View v);

    public abstract void onHoldEnd(View v);
}
