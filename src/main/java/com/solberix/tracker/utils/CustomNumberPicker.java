package com.solberix.tracker.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The number picker the picker layouts declare (it is built by inflation); the screens set its
 * range, values and listener.
 */
public class CustomNumberPicker extends NumberPicker {

	/**
	 * Only the inflation constructor is defined, matching how the layouts create the picker.
	 */
	public CustomNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
