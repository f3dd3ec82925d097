package com.solberix.tracker.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touch events a list row passes in into swipes, double taps and long presses for its
 * listener.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	/**
	 * The numbers passed to onSwipe; a listener has to compare against these same values.
	 */
	private final static int SWIPE_UP = 1;
	private final static int SWIPE_DOWN = 2;
	private final static int SWIPE_LEFT = 3;
	private final static int SWIPE_RIGHT = 4;

	// A fling counts as a swipe when it covers this many pixels at this many pixels per second
	private final static int SWIPE_MIN_DISTANCE = 100;
	/**
	 * Both limits are raw pixels, not dp, so the same swipe covers less physical distance on a
	 * denser screen.
	 */
	private final static int SWIPE_MIN_VELOCITY = 100;

	private final GestureDetector detector;
	private final SimpleGestureListener listener;

	public SimpleGestureFilter(Activity context, SimpleGestureListener sgl) {
		// The filter is its own listener; nothing is detected unless the owner forwards events to
		// onTouchEvent.
		this.detector = new GestureDetector(context, this);
		this.listener = sgl;
	}

	public void onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
	}

	/**
	 * The longer of the two distances decides whether the swipe is horizontal or vertical.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Either event can arrive null, and then no swipe is reported.
		if (e1 == null || e2 == null) {
			return false;
		}
		float xDistance = e2.getX() - e1.getX();
		float yDistance = e2.getY() - e1.getY();

		// When the distances are equal, the swipe is treated as horizontal.
		if (Math.abs(xDistance) >= Math.abs(yDistance)) {
			if (Math.abs(xDistance) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
				listener.onSwipe(xDistance < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
				return true;
			}
		} else if (Math.abs(yDistance) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
			// Screen y grows downward, so a negative distance is a swipe up.
			listener.onSwipe(yDistance < 0 ? SWIPE_UP : SWIPE_DOWN);
			return true;
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		listener.onLongPress();
	}

	public static interface SimpleGestureListener {
		void onSwipe(int direction);

		void onDoubleTap();

		void onLongPress();
	}
}
