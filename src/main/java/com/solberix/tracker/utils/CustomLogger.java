package com.solberix.tracker.utils;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps trace lines of the image steps in temp_file_log.txt of the app's files directory (the file
 * the profile editor clears), each line led by the time it was written, so a failing crop can be
 * followed afterwards.
 */
public class CustomLogger {

	private static final String LOG_FILE_NAME = "temp_file_log.txt";

	public static void saveLog(String log) {
		// The file is opened for appending and closed on every call, so lines from earlier runs
		// stay until it is cleared.
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + log + "\n";
		FileOutputStream outputStream = null;
		try {
			outputStream = CommonUtils.getCommonContext().openFileOutput(LOG_FILE_NAME, Context.MODE_APPEND);
			// The bytes are always UTF-8, whatever the platform default.
			outputStream.write(line.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
