/*
 * Reads the raw android_help resource line by line into a TextView. Every line, including a blank
 * one, is followed by a newline, so the text keeps its original line breaks. The skin is applied
 * again on each resume, and the back button returns to the previous screen.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

public class ActivityNoAccountHelp extends SuperActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout is set before super.onCreate, unlike in the sibling activities.
		setContentView(R.layout.activity_no_account_help);
		super.onCreate(savedInstanceState);		
		StringBuilder messageBuilder = new StringBuilder();
		TextView messageTextView = ((TextView) findViewById(R.id.textView_message));
		InputStream inputStream = getResources().openRawResource(R.raw.android_help);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		try
		{
			String line = reader.readLine();
			Log.d("ActivityNoAccountHelp", "line->" + URLEncoder.encode(line, "UTF-8"));
			while (line != null)
			{
				// Both branches end with a newline, so a blank line adds one empty line of
				// spacing.
				if(line.length() == 0)
				{
					messageBuilder.append("\n");
				}
				else
				{
					messageBuilder.append(line);
					messageBuilder.append("\n");					
				}
				line = reader.readLine();
			}
			Log.d("ActivityNoAccountHelp", "messageBuilder.toString()->" + messageBuilder.toString());			
			messageTextView.setText(messageBuilder.toString());
		}
		catch (IOException e)
		{
			// A read failure leaves the TextView without text.
			e.printStackTrace();
		}
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_help_titlebar);
		setBackgroundById(R.id.button_help_back);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public void homeClick(View v)
	{
		onBackPressed();
	}
}
