/*
 * Attaches a touch listener to a view that hands every raw event to a ContentGestureListener and
 * to a GestureDetector, then returns false so the view still handles it. The detector reports
 * taps, at most one vertical scroll per 200 ms once a scroll step exceeds 50 pixels, and fast
 * flings while the view is scrolled away from its top. release stops both forwarding paths in
 * onTouch.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class TouchGestureHandler {
	
	public interface ContentGestureListener {
		void onContentTouch(View view, MotionEvent event);
		void onContentScrollFast();
		void onContentScrollVertical(boolean scrollUp);
		void onContentTapped();
	}
	
	private ContentGestureListener listener = null;
	private GestureDetector gestureDetector = null;
	private View touchView = null;
	
	/**
	 * If any argument is null it returns with nothing attached and every field left null.
	 */
	public TouchGestureHandler(Context context, View touchView, ContentGestureListener listener) {
		if (context == null || touchView == null || listener == null) return;

		this.listener = listener;		
		// listener must be assigned first: createGestureListener captures it in a WeakReference
		// when called, so a null there would leave every gesture callback silent.
		gestureDetector = new GestureDetector(context, createGestureListener());
		attachTo(touchView);
	}
	
	public void release() {
		listener = null;
		gestureDetector = null;
	}
	
	public void attachTo(View view) {
		touchView = view;
		touchView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (listener != null) {
					listener.onContentTouch(v, event);
				}
				if (gestureDetector != null) {
					gestureDetector.onTouchEvent(event);	
				}
				return false; // NOTE: allow any touch events to be propagated beyond
			}
		});
	}
	
	public GestureDetector.SimpleOnGestureListener createGestureListener() {
        final WeakReference<ContentGestureListener> listenerRef = new WeakReference<ContentGestureListener>(listener);
        return new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                ContentGestureListener callback = listenerRef.get();
                if (callback != null) {
                    callback.onContentTapped();
                }
                return true;
            }

            // Kept per gesture listener and cleared by a main-looper post 200 ms after firing, so
            // a sustained scroll reports once per window.
            private boolean scrollFired = false;

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                ContentGestureListener callback = listenerRef.get();
                // Example: distanceY 30 does nothing; distanceY -60 calls
                // onContentScrollVertical(true) and blocks further reports until the reset runs.
                if (!scrollFired && callback != null && Math.abs(distanceY) > 50F) {
                    // swipe vertical
                    callback.onContentScrollVertical(distanceY < 0F);
                    scrollFired = true;

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollFired = false;
                        }
                    }, 200);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                ContentGestureListener callback = listenerRef.get();

                // anything less than some threshold in either direction is not tracked
                final float threshold = 5000;
                if (callback != null) {
                    // Uses the most recently attached view; velocityY -6000 at scrollY 120 fires,
                    // while any fling at scrollY 0 does not.
                    int scrollY = touchView.getScrollY();
                    if (scrollY > 0 && Math.abs(velocityY) >= threshold) {
                        // fast scrolling
                        callback.onContentScrollFast();
                    }
                }
                return true;
            }
        };
    }
}
