/*
 * Drives HoldTouchListener and GestureTouchListener with MotionEvents on a plain View. It moves
 * the main looper's clock with idleFor so their delayed callbacks fire without real waiting. Each
 * overridden callback appends a word to calls, and the tests compare the exact sequence.
 */
package com.lanmetra.util.touch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchListenersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final View view = new View(context);
    private final List<String> calls = new ArrayList<>();

    private void touch(View.OnTouchListener listener, int action) {
        // Every event has time 0 and position (0,0); only the action differs between calls.
        listener.onTouch(view, MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private void idle(long millis) {
        // idleFor advances the looper clock and runs each message that falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aShortTouchSkipsAndAHeldOneScansUntilReleased() {
        HoldTouchListener listener = new HoldTouchListener(context) {
            @Override public void onTap(View v) { calls.add("tap"); }
            @Override public void onHoldStart(View v) { calls.add("start"); }
            @Override public void onHold(View v) { calls.add("hold"); }
            @Override public void onHoldEnd(View v) { calls.add("end"); }
        };
        touch(listener, MotionEvent.ACTION_DOWN);
        touch(listener, MotionEvent.ACTION_UP);
        idle(2000);
        // A quick down-and-up gives only a tap, and no hold callback fires even 2 s later.
        assertEquals(List.of("tap"), calls);

        calls.clear();
        touch(listener, MotionEvent.ACTION_DOWN);
        // 300 ms past the long-press timeout is enough for the hold to start and for exactly one
        // onHold before release, as the expected list shows.
        idle(ViewConfiguration.getLongPressTimeout() + 300);
        touch(listener, MotionEvent.ACTION_UP);
        idle(2000);
        assertEquals(List.of("start", "hold", "end"), calls);
    }

    @Test
    public void tapsCountWithinTheDelayAndAHoldIsALongPress() {
        GestureTouchListener listener = new GestureTouchListener(context) {
            @Override public void onTap(View v) { calls.add("tap"); }
            @Override public void onDoubleTap(View v) { calls.add("double"); }
            @Override public void onLongPress(View v) { calls.add("long"); }
        };
        touch(listener, MotionEvent.ACTION_DOWN);
        touch(listener, MotionEvent.ACTION_UP);
        touch(listener, MotionEvent.ACTION_DOWN);
        touch(listener, MotionEvent.ACTION_UP);
        // Two down-up pairs with no time between them give one "double" and no "tap"; the 1 s idle
        // lets any pending tap timer run out.
        idle(1000);
        touch(listener, MotionEvent.ACTION_DOWN);
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        // A press held past the long-press timeout gives "long", and the release adds nothing.
        touch(listener, MotionEvent.ACTION_UP);
        idle(1000);
        assertEquals(List.of("double", "long"), calls);

        calls.clear();
        // With tapDelay at 0, a single tap is reported on the up itself, with no idle needed.
        listener.tapDelay = 0;
        touch(listener, MotionEvent.ACTION_DOWN);
        touch(listener, MotionEvent.ACTION_UP);
        assertEquals(List.of("tap"), calls);
    }
}
