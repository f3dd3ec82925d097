package com.solberix.tracker.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solberix.tracker.R;

/**
 * Builds the app's one-button information and error dialogs.
 */
public class AlertDialogMaker {

	/**
	 * Same dialog with a null listener, so OK only closes it. The builder is returned unshown, so
	 * callers can add to it before calling show().
	 */
	public static AlertDialog.Builder getNeutralCustomDialog(Context context, String title, String message) {
		return getNeutralCustomDialog(context, title, message, null);
	}

	/**
	 * The single button reads OK; a null listener lets the button just close the dialog.
	 */
	public static AlertDialog.Builder getNeutralCustomDialog(Context context, String title, String message,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNeutralButton(context.getString(R.string.button_ok), listener);
		return builder;
	}
}
