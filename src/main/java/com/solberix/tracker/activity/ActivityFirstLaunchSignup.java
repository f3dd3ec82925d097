/*
 * First-launch screen that offers signup, login or skipping straight to the home screen. Signup
 * and login start child activities with request code 8000 and the "loaded_from_firstlaunchsignup"
 * extra, and their results come back to onActivityResult. There a success code sends the user
 * home, and result code 8000 asks whether to restore data, launching the restore screen with the
 * same request code so its result is handled by the same branch. On a deluxe build's first start
 * it also checks whether the free edition's launch intent resolves, and if so shows instructions
 * for moving data across.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityFirstLaunchSignup extends SuperActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_launch_signup);
		
		// Only deluxe builds on their first start look for the free edition.
		if(ApplicationPeriodTrackerLite.isDeluxe() == true){
			boolean is_first_start = ApplicationPeriodTrackerLite.isFirstStart();
			if(is_first_start == true){
				showTransportDataFromFreeInstruction();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_first_launch_titlebar);
		setBackgroundById(R.id.button_first_launch_cancel);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("ActivityFirstLaunch", "onActivityResult");
		
		// Request code 8000 is shared by the signup, login and restore launches, so all of their
		// results arrive here. Result codes other than RESULT_OK, 1500 and 8000 do nothing and
		// leave the user on this screen.
		if(requestCode == 8000){
			if(resultCode == RESULT_OK){
				Log.d("ActivityFirstLaunch", "onActivityResult");
				
				setResult(RESULT_OK);				
				jumpToHome();
			}else if(resultCode == 1500){
				Log.d("ActivityFirstLaunch", "onActivityResult");
				
				setResult(RESULT_OK);				
				jumpToHome();
			}else if(resultCode == 8000){
				// The restore screen is started with request code 8000 as well, so when it returns
				// RESULT_OK or 1500 this same method sends the user home.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage(getString(R.string.activity_backup_support_would_you_like));
				alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(ActivityFirstLaunchSignup.this, ActivityRestore.class);
						i.putExtra("loaded_from_firstlaunchsignup", true);
						
						startActivityForResult(i, 8000);
						dialog.dismiss();
					}
				});
				
				alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DisplayLogger.instance().debugLog(true, "FirstLaunchSignup", "no restore");
						
						// Declining the restore still reports RESULT_OK to whoever started this
						// screen before going home.
						setResult(RESULT_OK);

						jumpToHome();
					}
				});
				
				AlertDialog dialog = alertDialogBuilder.create();
				dialog.show();
			}
		}
	}
	
	// --------------------------------- button click listeners
	
	public void backClick(View v){
		onBackPressed();
	}
	
	public void performSkip(View v){
		// Skip reports RESULT_OK, starts home directly and finishes this screen, so Back does not
		// return to it.
		setResult(RESULT_OK);
		
		Intent i = new Intent(this, ActivityHome.class);
		startActivity(i);
		finish();
	}
	
	public void performSignup(View v){
		doSignup();
	}
	
	public void performLogin(View v){
		doLogin();
	}
	
	
	// --------------------------------- utils
	
	private void doSignup(){
		Intent i = new Intent(this, ActivityNewAccount.class);
		// The extra marks the child as opened from this screen, and request code 8000 routes its
		// result to onActivityResult.
		i.putExtra("loaded_from_firstlaunchsignup", true);
		
		startActivityForResult(i, 8000);
	}
	
	private void doLogin(){
		Intent i = new Intent(this, ActivityLogIn.class);
		i.putExtra("loaded_from_firstlaunchsignup", true);
		
		startActivityForResult(i, 8000);
	}
	
	/*
	 * Free -> Deluxe instruction
	 */
	private void showTransportDataFromFreeInstruction(){
		boolean isIntentSafe = false;
		
    	PackageManager packageManager = getPackageManager();
    	
    	Intent intent = packageManager.getLaunchIntentForPackage("com.solberix.tracker.lite");
        // If there is no launch intent, or no activity resolves it, the flag stays false and no
        // dialog is shown.
        if (intent != null) {
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            if (list.size() > 0) {
            	isIntentSafe = true;
            }else{
            	isIntentSafe = false;
            }
        }
        
        if(isIntentSafe == true){
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        	alertDialogBuilder.setMessage(getString(R.string.transport_free_data_to_deluxe_instruction));
        	alertDialogBuilder.setPositiveButton(getString(R.string.button_ok),null);
        	
        	AlertDialog dialog = alertDialogBuilder.create();
        	dialog.show();
        }
	}

	/**
	 * Each entry is compiled as a regular expression, not literal text. Every match of every
	 * pattern is recorded as a start/end pair: for example, pattern "Log in" on "Sign up or Log
	 * in" adds 11 and 17. A null list returns null, and no matches returns the text with no spans.
	 */
	private SpannableString boldTextWithChars(ArrayList<String> arrayOfCharsForBold, String fullText){
		
		ArrayList<Integer> arrayOfStartChars = new ArrayList<Integer>();
		SpannableString similar_dates_spannable = null;
		
		if(arrayOfCharsForBold != null){
			for(String charsForBold: arrayOfCharsForBold){
		    Pattern p = Pattern.compile(charsForBold);
			Matcher m = p.matcher(fullText);
			while (m.find()) {
		        int start = m.start();
		        int end = m.end();
		    
		        arrayOfStartChars.add(start);
		        arrayOfStartChars.add(end);
			}
			}
			
			similar_dates_spannable = new SpannableString(fullText);
			
			if(arrayOfStartChars != null && arrayOfStartChars.size() > 1){
			
			// Steps by 2 because even indexes hold starts and odd indexes hold the matching ends.
			for(int indexLoc = 0; indexLoc < arrayOfStartChars.size(); indexLoc += 2){	
			
			    int start = arrayOfStartChars.get(indexLoc);
			    int end = arrayOfStartChars.get(indexLoc + 1);
			    String matchString = fullText.substring(start, end);
			    
			    // The clickable span goes on first, then bold and white colour over the same
			    // range.
			    similar_dates_spannable = makeLinkClickable(similar_dates_spannable, start, end, matchString);
			    
			    similar_dates_spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, 0);
			    similar_dates_spannable.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, 0);
			
			}
			}
			
		}else
		{
			similar_dates_spannable = null;
		}
		
		return similar_dates_spannable;
	}
	
	/**
	 * Clicks on the bold text are passed here as messages, so the choice between signup and login
	 * is made in one place.
	 */
	Handler clickHandler = new Handler(){
		public void handleMessage(Message msg){
			if(msg != null){
				
				// The clicked text is compared case-insensitively with the first bold string
				// resource: equal opens signup, and anything else opens login.
				String actionType = msg.obj.toString();
				if(actionType.equalsIgnoreCase(getString(R.string.first_launch_message_bold1))== true){
					doSignup();
				}else{
					doLogin();
				}
			}
		}
	};
	
	private SpannableString makeLinkClickable(SpannableString similar_dates_spannable, int start, int end , final String matchString){
		
		// A null spannable is returned as is, with no span added. The span turns off underlining
		// and sends the matched text to clickHandler instead of acting on the click itself.
		if(similar_dates_spannable != null){
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Message msg = new Message();
				msg.obj = matchString;
				clickHandler.sendMessage(msg);
			}
			
			public void updateDrawState(TextPaint ds) {
			    ds.setUnderlineText(false);
			  }
		};
		
		similar_dates_spannable.setSpan(clickableSpan, start, end, 0);
		}
		
		return similar_dates_spannable;
	}
}
