package com.solberix.tracker.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solberix.tracker.social.activity.UtilitiesHelper;

/**
 * Bitmap sizing and rotation for the screens outside the social package; the work is done by
 * UtilitiesHelper, which the social screens use directly.
 */
public class BitmapManipulatorUtil {

	/**
	 * These only pass calls on. Changes to sampling or rotation belong in UtilitiesHelper, so both
	 * groups of screens keep behaving alike.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		return UtilitiesHelper.calculateInSampleSize(options, reqWidth, reqHeight);
	}

	public static Bitmap decodeSampledBitmapFromBitmap(Bitmap bitmapSource, int reqWidth, int reqHeight) {
		return UtilitiesHelper.decodeSampledBitmapFromBitmap(bitmapSource, reqWidth, reqHeight);
	}

	public static Bitmap rotateBitmapWithPath(Bitmap b, String imagePath) {
		return UtilitiesHelper.rotateBitmapWithPath(b, imagePath);
	}
}
