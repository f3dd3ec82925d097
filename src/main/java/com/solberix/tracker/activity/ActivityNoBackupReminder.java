/*
 * Reminds the user that no backup account exists and offers signup or login, each started for a
 * result under request code 8000 with the reminder flag. Two phrases in the message are bold,
 * black and clickable; a click sends the phrase to ClickHandler, which starts signup for the first
 * phrase and login for any other. A RESULT_OK closes the reminder. A result code of 8000 offers a
 * restore when no periods, pills or notes are stored, and otherwise just closes.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityNoBackupReminder extends SuperActivity
{
	ClickHandler clickHandler = new ClickHandler(this);
	private TextView messageTextView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_backup_reminder);
		ArrayList<String> charsForBold = new ArrayList<String>();
		// Each phrase is later compiled as a regular expression, so characters such as '.' or '('
		// in these strings act as pattern syntax.
		charsForBold.add(getString(R.string.first_launch_message_bold1));
		charsForBold.add(getString(R.string.no_account_reminder_bold2));
		SpannableString messageStringBolded = boldTextWithChars(charsForBold, getString(R.string.no_account_reminder_message));
		messageTextView = (TextView) findViewById(R.id.textview_message1);
		messageTextView.setText(messageStringBolded);
		messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_no_backup_reminder_titlebar);
		setBackgroundById(R.id.button_no_backup_reminder_cancel);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Signup or login that finished with RESULT_OK closes the reminder.
		if(requestCode == 8000 && resultCode == RESULT_OK)
		{
			finish();
		}
		else
			if(requestCode == 8000 && resultCode == 8000)
			{
				// Data is treated as empty only when all three stores are empty.
				if(isAppDataEmpty())
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setMessage(getString(R.string.activity_backup_support_would_you_like));
					alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), 
							new DialogInterface.OnClickListener()
							{						
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// The restore screen is started under the same request code,
									// so its result comes back through this method.
									Intent intent = new Intent(ActivityNoBackupReminder.this, ActivityRestore.class);
									intent.putExtra("loaded_from_no_backup_reminder", true);
									startActivityForResult(intent, 8000);
									dialog.dismiss();
								}
							});
					alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel), 
							new DialogInterface.OnClickListener()
							{						
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Cancel goes to ActivityHome and closes the reminder.
									Intent intent = new Intent(ActivityNoBackupReminder.this, ActivityHome.class);
									startActivity(intent);
									dialog.dismiss();
									finish();
								}
							});
					AlertDialog dialog = alertDialogBuilder.create();
					dialog.show();
				}
				else
				{
					finish();
				}
			}
	}

	public void cancelClick(View v)
	{
		onBackPressed();
	}

	public void performSignup(View v)
	{
		doSignup();		
	}
	
	public void performLogin(View v)
	{
		doLogin();
	}

	private void doSignup()
	{
		Intent intent = new Intent(this, ActivityNewAccount.class);		
		intent.putExtra("loaded_from_no_backup_reminder", true);
		startActivityForResult(intent, 8000);
	}
	
	private void doLogin()
	{
		Intent intent = new Intent(this, ActivityLogIn.class);        		
		intent.putExtra("loaded_from_no_backup_reminder", true);
		startActivityForResult(intent, 8000);
	}

	/**
	 * Helper Method: Bold text with relevant chars
	 * @param charsForBold string characters to be bolded.
	 * @param text the text in which you want the bolding to be applied
	 * @return boldedSpannableString a SpannableString with only the target words/chars bold
	 */
	private SpannableString boldTextWithChars(ArrayList<String> charsForBold, String text)
	{
		// Stays null and is returned as null when charsForBold is null.
		SpannableString boldString = null;
		ArrayList<Integer> indexes = new ArrayList<Integer>();

		if(charsForBold != null)
		{
			for(String chars : charsForBold)
			{
				Pattern p = Pattern.compile(chars);
				Matcher m = p.matcher(text);

				// Every occurrence is recorded as a start/end pair; a phrase found twice adds four
				// indexes.
				while(m.find())
				{
					int start = m.start();
					int end = m.end();
					indexes.add(start);
					indexes.add(end);
				}
			}

			boldString = new SpannableString(text);

			if(indexes != null)
			{
				// At least two entries means at least one match, and the loop steps through the
				// pairs two at a time.
				if(indexes.size() > 1)
				{
					for(int indexLoc = 0; indexLoc < indexes.size(); indexLoc += 2)
					{
						int start = indexes.get(indexLoc);
						int end = indexes.get(indexLoc +1);
						final String matchString = text.substring(start, end);
						// Each match gets a clickable span, then bold, then black text on the same
						// range.
						boldString = makeLinkClickable(boldString, start, end, matchString);
						boldString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, 0);
						boldString.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, 0);
					}
				}
			}
		}
		return boldString;	
	}

	private SpannableString makeLinkClickable(SpannableString partialString, int start, int end, String text)
	{
		final String matchString = text; 
		if(partialString != null)
		{
			partialString.setSpan(new ClickableSpan()
			{
				@Override
				public void onClick(View v)
				{
					Message msg = new Message();
					msg.obj = matchString;
					// Clicks go through clickHandler, so handling reaches the activity only
					// through its weak reference.
					clickHandler.sendMessage(msg);
				}
				public void updateDrawState(TextPaint ds)
				{
					// The link underline is turned off so the phrase looks like plain bold text.
					ds.setUnderlineText(false);
				}
			}, start, end, 0);
		}
		return partialString;

	}
	
	/**
	 * Checks whether the app data is empty. 
	 * @return isEmpty denoting whether the app data is empty.
	 */
	private boolean isAppDataEmpty()
	{
		boolean isEmpty = false;
		if(Periods.getAllPeriods().size() == 0 &&
			ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPills().size() == 0 && 
			ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPtnotes2().size() == 0)
		{
			isEmpty = true;			
		}
		return isEmpty;
	}

	/**
	 * 	Static ClickHandler that holds a Weak Reference to the current object
	 */
	public static class ClickHandler extends Handler
	{
		private final WeakReference<ActivityNoBackupReminder> parentWeakReference;

		public ClickHandler(ActivityNoBackupReminder parent)
		{
			parentWeakReference = new WeakReference<>(parent);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ActivityNoBackupReminder parentActivity = parentWeakReference.get();
			if (msg != null)
			{
				String actionType = msg.obj.toString();
				// Only the first bold phrase, compared without case, starts signup; the second
				// phrase and any other text start login.
				if(actionType.equalsIgnoreCase(parentActivity.getString(R.string.first_launch_message_bold1)))
				{
					parentActivity.doSignup();	
				}
				else
				{					
					parentActivity.doLogin();
				}
			}
		}
	}
}
