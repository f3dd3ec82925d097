/*
 * Provides small static helpers: JSON-to-map conversion forwarded to CommonUtils, parsing of UTC
 * timestamp strings, compact elapsed-time labels, a fixed age-filter list, square bitmap cropping,
 * a no-internet alert and JPEG encoding for upload. The only shared state is the static
 * croppedBitmap. getCroppedImage overwrites it and resetCroppedBitmap clears it, so callers read
 * the field after cropping rather than getting a return value.
 */
package com.solberix.tracker.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ParseException;

import com.solberix.tracker.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class SocialUtility {
	/**
	 * Holds the last crop result. It is null after a reset, after a null input, or when bitmap
	 * creation throws.
	 */
	public static Bitmap croppedBitmap=null;
	
	public static Map<Object, Object> getMapOfJSonObject(JSONObject object) {
		return CommonUtils.getMapOfJSonObject(object);
	}
	
	public static Map<String, String> getMapOfJSonInStringKeys(JSONObject object) {
		return CommonUtils.getMapOfJSonInStringKeys(object);
	}

	public static Date convertStringTimeToDate(String sTime) {
		
		Date convertedDate = null;
		// Every Z is replaced, so "...T10:15:30Z" becomes "...T10:15:30 GMT", and the quoted '
		// GMT' in the pattern consumes that suffix. The zone comes from setTimeZone(UTC).
		// Unparseable input yields null, and sTime must be non-null.
		sTime = sTime.replace("Z", " GMT");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss' GMT'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			convertedDate = format.parse(sTime);
		} catch (ParseException e) {
			
			e.printStackTrace();
		} catch (java.text.ParseException e) {
			
			e.printStackTrace();
		}
		
		return convertedDate;
	}
	
	public static String shortened_displayTimeFromTime(Date aLocalTime) {
		
		String sText = "";
		long difference, divisor = 1, time_since_time;
		String time_period;
		if ( aLocalTime == null) {
			return sText;
		}
		
		Date now = new Date();
		
		// The elapsed seconds choose the largest unit reached. For example, 90000 s is at least
		// 86400, so the label is 90000/86400 = 1 with d, giving "1d", and the remainder is
		// dropped.
		time_since_time = (now.getTime() - aLocalTime.getTime()) /  (1000);
		if (time_since_time >= 604800) {
			time_period = "w";
			divisor = 604800;
		} else if (time_since_time >= 86400) {
			time_period = "d";
			divisor = 86400;
		} else if(time_since_time >= 3600) {
			time_period = "h";
			divisor = 3600;
		} else if (time_since_time >= 60) {
			time_period = "m";
			divisor = 60;
		} else {
			time_period = "s";
			divisor = 1;
		}
		
		difference = time_since_time / divisor ;
		// A future time gives negative seconds, which fall to the seconds branch and are clamped
		// here to "0s".
		if ( time_since_time < 0 ) {
			difference = 0;
		} 
		sText = difference + time_period;
		
		return sText;
	}
	
	public static ArrayList<String> ageFiltersValues() {
		ArrayList<String> agesList = new ArrayList<String>();
		agesList.add("13-17");
		agesList.add("18-24");
		agesList.add("25-34");
		agesList.add("35+");
		
		return agesList;
	}
	
	public static void getCroppedImage(final Bitmap bitmapForCropping, final Matrix currentMatrix,
			final float matrixHeightWidth, final float squareHeightWidth, final float currentMinScale) {
		CustomLogger.saveLog("UtilitiesHelper->getCroppedImage start ");
		if (bitmapForCropping != null) {
			CustomLogger.saveLog("UtilitiesHelper->bitmap not null ");
			
			//note: real cropHeigt is the same as cropWidth, since this square! 
			float cropWidth = matrixHeightWidth / currentMinScale;
			float cropHeigt = matrixHeightWidth / currentMinScale;
			
			float[] values = new float[9];
			currentMatrix.getValues(values);
			
			float cutX = values[2];
			float cutY = values[5];
			
			cutX = -cutX / currentMinScale;
			
			// Values 2 and 5 are the matrix x and y translations. Before scaling, y is shifted by
			// half the gap between the two sides. With sides 800 and 600 at scale 2, a y
			// translation of -100 becomes -200, so cutY is 100, and an x translation of -100 gives
			// cutX 50.
			cutY -= (squareHeightWidth - matrixHeightWidth) / 2;
			cutY = -cutY / currentMinScale;
			CustomLogger.saveLog("UtilitiesHelper->createBitmap +");			
			
			try {
				// The floats are truncated to ints. A region outside the source makes createBitmap
				// throw, which leaves croppedBitmap null.
				croppedBitmap = Bitmap.createBitmap(bitmapForCropping, (int) cutX, (int) cutY, (int) cropWidth, (int) cropHeigt, null, true);
			} catch (Exception e) {
				croppedBitmap = null;
			}
			CustomLogger.saveLog("UtilitiesHelper->createBitmap -");	
		} else {
			croppedBitmap = null;
		}
		
		CustomLogger.saveLog("UtilitiesHelper->getCroppedImage end ");
	}
	
	public static void showNoInternetDialog(Context ctx) {
		AlertDialog.Builder noInternetbuilder = new AlertDialog.Builder(ctx);
		noInternetbuilder.setMessage(ctx.getString(R.string.no_internet_text));
		noInternetbuilder.setPositiveButton(ctx.getString(R.string.button_ok), null);
		AlertDialog noInternetDialog = noInternetbuilder.create();
		noInternetDialog.show();
	}
	
	public static void resetCroppedBitmap() {
		croppedBitmap = null;
	}
	
	public static ByteArrayInputStream generateStreamToUpload(int type, Bitmap chosenImageBitmap) {
		Bitmap bitmap = null;
		int scaleW = 196, scaleH = 196;
		ByteArrayInputStream bInputStream = null;
		
		// Types 0, 1 and 2 select square bounds of 196, 640 or 1280. Any other type keeps the
		// initial 196.
		switch(type) {
		case 0:
			
			scaleW = 196;
			scaleH = 196;
			break;
		case 1:
			scaleW = 640;
			scaleH = 640;
			break;
		case 2:
			scaleW = 1280;
			scaleH = 1280;
			break;
		}
		
		bitmap = BitmapManipulatorUtil.decodeSampledBitmapFromBitmap(chosenImageBitmap, scaleW, scaleH);
		
		if (bitmap != null) {
			ByteArrayOutputStream bytearroutstream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytearroutstream);
			
			if (bytearroutstream != null) {
				byte[] barray = bytearroutstream.toByteArray();
				bInputStream = new ByteArrayInputStream(barray);
			}
			// The encoded bytes already live in the byte array, so the stream does not depend on
			// this bitmap. The method returns null when decoding yields no bitmap.
			bitmap.recycle();			
		}
		
		return bInputStream;
	}
}
