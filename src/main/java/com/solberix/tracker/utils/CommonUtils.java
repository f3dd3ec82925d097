package com.solberix.tracker.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers used all over the app: the application context and its strings, screen
 * figures, today's date, text spans, JSON, permissions, device and app facts, remote config and
 * the server addresses. The hosts come from one setting, the system property tracker.host.
 */
public class CommonUtils {

	private static final String HOST_PROPERTY = "tracker.host";
	private static final String DEFAULT_HOST = "http://localhost:8080/";
	private static final String BUCKET = "ptracker";

	//	***************************************************************************************//
	//		Context and strings
	//	***************************************************************************************//
	public static Context getCommonContext() {
		return ApplicationPeriodTrackerLite.getInstance();
	}

	public static String getStringOfId(int resId) {
		return getCommonContext().getString(resId);
	}

	public static String getStringOfIdWithParams(int resId, Object... params) {
		return getCommonContext().getString(resId, params);
	}

	public static String getCAPSOfString(String text) {
		return text.toUpperCase(Locale.getDefault());
	}

	/**
	 * Reads a raw resource line by line, keeping its line breaks; an unreadable file gives what
	 * was read so far.
	 */
	public static String readRawFileContentInsertLineBreak(int rawId) {
		StringBuilder content = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(getCommonContext().getResources().openRawResource(rawId)));
		try {
			String line = reader.readLine();
			while (line != null) {
				content.append(line);
				content.append('\n');
				line = reader.readLine();
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return content.toString();
	}

	public static boolean isLanguageEnglish() {
		return Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.ENGLISH.getLanguage());
	}

	public static void displayLogs(boolean showLogs, String tag, String message) {
		DisplayLogger.instance().debugLog(showLogs, tag, message);
	}

	//	***************************************************************************************//
	//		Screen figures
	//	***************************************************************************************//
	public static float getDensity() {
		return getCommonContext().getResources().getDisplayMetrics().density;
	}

	public static int convertToPixels(int dp) {
		return (int) (dp * getDensity() + 0.5f);
	}

	public static int getDeviceWidth() {
		return getCommonContext().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getCommonContext().getResources().getDisplayMetrics().heightPixels;
	}

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 * Screen size in dp, e.g. "360x640dp".
	 */
	public static String getDeviceScreenMeasurement() {
		DisplayMetrics metrics = getCommonContext().getResources().getDisplayMetrics();
		return Math.round(metrics.widthPixels / metrics.density) + "x" + Math.round(metrics.heightPixels / metrics.density) + "dp";
	}

	public static Rect getTextRect(TextView textView, String text) {
		Rect bounds = new Rect();
		textView.getPaint().getTextBounds(text, 0, text.length(), bounds);
		return bounds;
	}

	public static void hideSoftKeys(EditText editText) {
		InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Native express ads need at least 280dp of width; narrower screens get the banner.
	 */
	public static boolean showNativeAds() {
		return getDeviceWidth() / getDensity() >= 280;
	}

	//	***************************************************************************************//
	//		Today
	//	***************************************************************************************//
	public static Calendar getTodayCalendar() {
		return Calendar.getInstance();
	}

	public static int getTodayYyyyMmDd() {
		return CalendarViewUtils.getYyyymmddFromCalendar(getTodayCalendar());
	}

	/**
	 * e.g. "Mar 5, 2024".
	 */
	public static String getStringWithCommaFromDate(Date date) {
		return new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(date);
	}

	//	***************************************************************************************//
	//		Spans
	//	***************************************************************************************//

	/**
	 * Start and end (exclusive) of the first occurrence of the part in the text, or null when it
	 * is not there.
	 */
	public static Pair<Integer, Integer> getStartIndexOfString(String part, String text) {
		int start = text.indexOf(part);
		if (start < 0) {
			return null;
		}

		return new Pair<Integer, Integer>(start, start + part.length());
	}

	public static SpannableString highlightWithColor(SpannableString text, int color, int start, int end) {
		text.setSpan(new ForegroundColorSpan(color), start, end, 0);
		return text;
	}

	public static void boldText(SpannableString text, int start, int end) {
		text.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
	}

	public static void underlineText(SpannableString text, int start, int end) {
		text.setSpan(new UnderlineSpan(), start, end, 0);
	}

	public static SpannableString strikeThroughText(SpannableString text, int start, int end) {
		text.setSpan(new StrikethroughSpan(), start, end, 0);
		return text;
	}

	/**
	 * A tap on the span sends the handler a message whose obj is the tapped text. The span draws
	 * nothing itself, so the colour and underline the caller sets stay as they are.
	 */
	public static SpannableString makeLinkClickable(SpannableString text, int start, int end, final Handler clickHandler) {
		final String linkText = text.subSequence(start, end).toString();
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Message msg = clickHandler.obtainMessage();
				msg.obj = linkText;
				clickHandler.sendMessage(msg);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
			}
		};
		text.setSpan(clickableSpan, start, end, 0);
		return text;
	}

	//	***************************************************************************************//
	//		JSON and streams
	//	***************************************************************************************//
	public static String convertInputStreamToString(InputStream inputStream) {
		StringBuilder content = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		try {
			String line = reader.readLine();
			while (line != null) {
				content.append(line);
				line = reader.readLine();
				if (line != null) {
					content.append('\n');
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return content.toString();
	}

	/**
	 * Null when the text is not a JSON object.
	 */
	public static JSONObject convertToJSONObject(String text) {
		if (text == null) {
			return null;
		}

		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static JSONObject createJSONObject(String key, String value) {
		try {
			JSONObject object = new JSONObject();
			object.put(key, value);
			return object;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The value as text (nested objects as their JSON text); "" when the key or the object is
	 * missing.
	 */
	public static String getStringValue(String key, JSONObject object) {
		return (object != null) ? object.optString(key, "") : "";
	}

	/**
	 * Every key with its value as parsed (nested JSONObject, JSONArray, JSONObject.NULL...).
	 */
	public static Map<Object, Object> getMapOfJSonObject(JSONObject object) {
		Map<Object, Object> map = new HashMap<Object, Object>();
		if (object != null) {
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, object.opt(key));
			}
		}

		return map;
	}

	public static Map<String, String> getMapOfJSonInStringKeys(JSONObject object) {
		Map<String, String> map = new HashMap<String, String>();
		if (object != null) {
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, object.optString(key));
			}
		}

		return map;
	}

	/**
	 * Entries with the highest value first; equal values keep the map's order.
	 */
	public static <K, V extends Comparable<? super V>> List<Map.Entry<K, V>> entriesSortedByValues(Map<K, V> map) {
		List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
			@Override
			public int compare(Map.Entry<K, V> first, Map.Entry<K, V> second) {
				return second.getValue().compareTo(first.getValue());
			}
		});
		return entries;
	}

	//	***************************************************************************************//
	//		Permissions and device
	//	***************************************************************************************//

	/**
	 * True when granted; otherwise the permission is asked for and the answer comes to the
	 * activity's onRequestPermissionsResult with this request code.
	 */
	public static boolean isReadExternalPermissionGranted(Activity activity, int requestCode) {
		return isPermissionGranted(activity, Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
	}

	public static boolean isWriteExternalPermissionGranted(Activity activity, int requestCode) {
		return isPermissionGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
	}

	private static boolean isPermissionGranted(Activity activity, String permission, int requestCode) {
		if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}

		ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
		return false;
	}

	public static boolean hasCameraHardware(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getAppSpecificPackageName() {
		return getCommonContext().getPackageName();
	}

	/**
	 * The edition's package name and its version name.
	 */
	public static Pair<String, String> getAppSpecificAppNameVersion() {
		try {
			PackageInfo packageInfo = getCommonContext().getPackageManager().getPackageInfo(getAppSpecificPackageName(), 0);
			return new Pair<String, String>(packageInfo.packageName, packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	//	***************************************************************************************//
	//		App state
	//	***************************************************************************************//

	/**
	 * The social pages are in English only and not for the partner (companion) mode.
	 */
	public static boolean canShowSocial() {
		return isLanguageEnglish() && ApplicationPeriodTrackerLite.getAppMode() != ApplicationPeriodTrackerLite.COMPANION_APP_MODE;
	}

	public static boolean isAppDataEmpty() {
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty();
	}

	//	***************************************************************************************//
	//		Remote config
	//	***************************************************************************************//

	/**
	 * URL values are stored as paths on the web host ("/blog.php") and come back as full URLs.
	 */
	public static String getFirebaseRemoteStringValue(String key) {
		String value = ApplicationPeriodTrackerLite.mFirebaseRemoteConfig.getString(key);
		if (value.startsWith("/")) {
			value = getWebSocialUrlHost() + value;
		}

		return value;
	}

	public static long getFirebaseRemoteLongValue(String key) {
		return ApplicationPeriodTrackerLite.mFirebaseRemoteConfig.getLong(key);
	}

	//	***************************************************************************************//
	//		Hosts
	//	***************************************************************************************//

	/**
	 * The API host, ending in "/", from the system property tracker.host.
	 */
	public static String getHostServer() {
		String host = System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
		return host.endsWith("/") ? host : host + "/";
	}

	/**
	 * The web page host, without a trailing "/".
	 */
	public static String getWebSocialUrlHost() {
		return getHostServer() + "web";
	}

	public static String getWebSocialUrlStringWithMethod(String page) {
		return getWebSocialUrlHost() + "/" + page;
	}

	/**
	 * The realtime (Pusher protocol) server: the host of the setting, on the port after its own,
	 * encrypted (wss) when the setting is https.
	 */
	public static URI getRealtimeServer() {
		URI host = URI.create(getHostServer());
		boolean encrypted = "https".equals(host.getScheme());
		return URI.create((encrypted ? "wss://" : "ws://") + host.getHost() + ":" + ((host.getPort() > 0 ? host.getPort() : encrypted ? 443 : 80) + 1));
	}

	public static String getBucket() {
		return BUCKET;
	}
}
