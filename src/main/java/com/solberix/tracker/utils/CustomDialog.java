package com.solberix.tracker.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solberix.tracker.R;

/**
 * A titled message dialog with one OK button that closes it.
 */
public class CustomDialog extends AlertDialog {

	public CustomDialog(Activity activity, String title, String message) {
		super(activity);
		setTitle(title);
		setMessage(message);
		// Neutral, like AlertDialogMaker's OK. The listener only dismisses, so callers learn
		// nothing of the tap.
		setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
}
