/*
 * Lets the user pick how often account backups run (Monthly, Manual or, in the lite build,
 * Weekly), saving the choice through ApplicationPeriodTrackerLite and marking the chosen row with
 * its image and a bold label. onCreate reads the launch extras to decide whether the Back or the
 * Done button shows and whether the weekly rows appear, then highlights the stored schedule.
 * onResume re-applies the skin and re-checks whether the weekly option is open to the user, who
 * must be a patron subscriber. Non-subscribers see a message whose highlighted phrase is a link
 * routed through ClickHandler to the join-patron screen.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.utils.AccountBackupManager;
import com.solberix.tracker.utils.CommonUtils;

import java.lang.ref.WeakReference;

public class ActivityBackupSchedule extends SuperActivity {

	private ImageView imageMonthly;
	private ImageView imageManual;
    private ImageView imageWeekly;
	private TextView monthlyTextView;
	private TextView manualTextView;
    private TextView weeklyTextView;
	/**
	 * This flag and the next decide whether Done hands RESULT_OK back to the caller or opens
	 * ActivityBackup instead.
	 */
	private boolean loadedFromFirstLaunchSignup;
	private boolean loadedFromNoBackupReminder;
    /**
     * Passed to the link span in highlightLearnMore, so a tap on the phrase arrives here as a
     * message.
     */
    private final ClickHandler clickHandler = new ClickHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_schedule);
		
		imageMonthly = (ImageView) findViewById(R.id.image_monthly);
		imageManual = (ImageView) findViewById(R.id.image_manual);
        imageWeekly = (ImageView) findViewById(R.id.image_weekly);
		monthlyTextView = (TextView) findViewById(R.id.textview_monthly_schedule);
		manualTextView = (TextView) findViewById(R.id.textview_manual_schedule);
        weeklyTextView = (TextView) findViewById(R.id.textview_weekly_schedule);
		
		Button btnBack = (Button) findViewById(R.id.button_backup_schedule_back);
		Button btnDone = (Button) findViewById(R.id.button_backup_schedule_done);
		
		// Starts as "" so a launch without extras shows Done; if extras lack "from", getString
		// yields null, hence the null check below.
		String from = "";
		
		Bundle extras = getIntent().getExtras(); 
		if(extras != null)
		{
			from = extras.getString("from");
			loadedFromFirstLaunchSignup = extras.getBoolean("loaded_from_firstlaunchsignup");
			loadedFromNoBackupReminder = extras.getBoolean("loaded_from_no_backup_reminder");	
		}

		// matches compares the whole string as a pattern, so only the exact value "backup" shows
		// Back; any other value, or null, shows Done.
		if(from != null && from.matches("backup"))
		{
            btnBack.setVisibility(View.VISIBLE);
		}
		else
		{
            btnDone.setVisibility(View.VISIBLE);
		}

        // The weekly rows are shown only in the lite build; elsewhere GONE removes them from the
        // layout entirely.
        if (ApplicationPeriodTrackerLite.isLite()) {
            findViewById(R.id.layout_weekly).setVisibility(View.VISIBLE);
            findViewById(R.id.include_separator_weekly).setVisibility(View.VISIBLE);
            findViewById(R.id.textview_weekly_message).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_weekly).setVisibility(View.GONE);
            findViewById(R.id.include_separator_weekly).setVisibility(View.GONE);
            findViewById(R.id.textview_weekly_message).setVisibility(View.GONE);
        }

        updateUIChange();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.layout_backup_schedule_titlebar);
		setBackgroundById(R.id.button_backup_schedule_back);
		setBackgroundById(R.id.button_backup_schedule_done);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		applySkin();

        // Repeated on every resume so the subscription state is checked again, for example after
        // JoinPatronActivity closes.
        if (ApplicationPeriodTrackerLite.isLite()) {
            updateWeeklyUIChange();
        }
	}
	
	public void backClick(View v)
	{
		onBackPressed();
	}
	
	public void onClickMonthly(View v)
	{
		highlightMonthly();
		
		// The stored string must match what updateUIChange compares against, case-insensitively,
		// or the choice will not be highlighted on the next visit.
		ApplicationPeriodTrackerLite.setBackupSchedule("Monthly");
	}

	public void onClickManual(View v)
	{
		highlightManually();
	
		ApplicationPeriodTrackerLite.setBackupSchedule("Manual");
	}

    public void onClickDone(View v)
	{
		processScheduledBackupAfterLogout();
		
		// Callers that launched this screen for a result get RESULT_OK; any other launch moves on
		// to the backup screen with "from" set to "login".
		if (loadedFromFirstLaunchSignup || loadedFromNoBackupReminder) {
			setResult(RESULT_OK);
			finish();
		} else {
			Intent intent = new Intent(ActivityBackupSchedule.this, ActivityBackup.class);
			intent.putExtra("from", "login");
			startActivity(intent);
			finish();
		}
	}
	
	private void processScheduledBackupAfterLogout() {
		showLogs = true;
		displayLogs("processScheduledBackupAfterLogout");
		
		// The flag is cleared before the backup starts, so a second Done does not start it again.
		if (ApplicationPeriodTrackerLite.didUserLoginFromLogout()) {
			ApplicationPeriodTrackerLite.setDidUserLoginFromLogout(false);
			AccountBackupManager.getInstance().start();
		}
	}
	
	private void updateUIChange()
	{
		
		// Any stored value other than Monthly or Manual, such as "Weekly", is highlighted as
		// weekly in the lite build; in the full build no row is highlighted.
		if(ApplicationPeriodTrackerLite.getBackupSchedule().equalsIgnoreCase("Monthly"))
		{
			highlightMonthly();
		}
		else if(ApplicationPeriodTrackerLite.getBackupSchedule().equalsIgnoreCase("Manual"))
		{
			highlightManually();
		} 
		else if(ApplicationPeriodTrackerLite.isLite()) {
            highlightWeekly();
        }
	}
	private void highlightMonthly()
	{
		imageMonthly.setVisibility(View.VISIBLE);
		imageManual.setVisibility(View.GONE);
		monthlyTextView.setTypeface(null, Typeface.BOLD);
		manualTextView.setTypeface(null,Typeface.NORMAL);
        // The weekly views are only reset in the lite build, where that row is visible.
        if (ApplicationPeriodTrackerLite.isLite()) {
            imageWeekly.setVisibility(View.GONE);
            weeklyTextView.setTypeface(null, Typeface.NORMAL);
        }
	}
	
	private void highlightManually()
	{
		imageMonthly.setVisibility(View.GONE);
		imageManual.setVisibility(View.VISIBLE);
		monthlyTextView.setTypeface(null, Typeface.NORMAL);
		manualTextView.setTypeface(null, Typeface.BOLD);
        if (ApplicationPeriodTrackerLite.isLite()) {
            imageWeekly.setVisibility(View.GONE);
            weeklyTextView.setTypeface(null, Typeface.NORMAL);
        }
	}

    public void onClickWeekly(View v)
    {
        highlightWeekly();

        ApplicationPeriodTrackerLite.setBackupSchedule("Weekly");
    }

    private void highlightWeekly()
    {
        imageMonthly.setVisibility(View.GONE);
        imageManual.setVisibility(View.GONE);
        imageWeekly.setVisibility(View.VISIBLE);
        monthlyTextView.setTypeface(null, Typeface.NORMAL);
        manualTextView.setTypeface(null, Typeface.NORMAL);
        weeklyTextView.setTypeface(null, Typeface.BOLD);
    }

    private void updateWeeklyUIChange() {
        // Subscribers get a clickable weekly row, no patron-only tag and the message without its
        // link phrase; non-subscribers get the reverse plus the clickable link.
        if (PatronSubscriptionEngine.isPatronSubscriber()) {
            findViewById(R.id.layout_weekly).setClickable(true);
            findViewById(R.id.textview_item_patron_only).setVisibility(View.GONE);
            hideLearnMoreText();
        } else {
            findViewById(R.id.layout_weekly).setClickable(false);
            findViewById(R.id.textview_item_patron_only).setVisibility(View.VISIBLE);
            highlightLearnMore();
        }
    }

    private void highlightLearnMore() {
        String message = getString(R.string.weekly_backup_message);
        String textForBlue = getString(R.string.weekly_backup_highlight);
        SpannableString messageSpannable = new SpannableString(message);
        // When the highlight phrase is not found in the message, the pair is null and the message
        // is shown as plain text.
        Pair<Integer, Integer> greenIndexes = CommonUtils.getStartIndexOfString(textForBlue, message);
        if (greenIndexes != null) {
            CommonUtils.makeLinkClickable(messageSpannable, greenIndexes.first, greenIndexes.second, clickHandler);
            CommonUtils.highlightWithColor(messageSpannable, Color.rgb(86, 126, 35), greenIndexes.first, greenIndexes.second);
            CommonUtils.boldText(messageSpannable, greenIndexes.first, greenIndexes.second);
        }
        TextView textViewMessage = (TextView) findViewById(R.id.textview_weekly_message);
        textViewMessage.setText(messageSpannable);
        // LinkMovementMethod is what lets taps on the clickable span reach it; without it the
        // green text would not respond.
        textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void hideLearnMoreText() {
        String weeklyMessage = getString(R.string.weekly_backup_message);
        String learnMoreMessage = getString(R.string.weekly_backup_highlight);
        // Removes every occurrence of the link phrase, so subscribers see only the rest of the
        // message.
        weeklyMessage = weeklyMessage.replace(learnMoreMessage, "");
        TextView textViewMessage = (TextView) findViewById(R.id.textview_weekly_message);
        textViewMessage.setText(weeklyMessage);
    }

    private void loadJoinPatron()
    {
        Intent intent = new Intent(this, JoinPatronActivity.class);
        // The join URL is built for the "settings" source, and from_settings tells the join screen
        // where it was opened from.
        intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("settings"));
        intent.putExtra("from_settings", true);
        startActivity(intent);
    }

    /**
     * Static and holding the activity only weakly, so a queued message does not keep a closed
     * screen alive; every message opens the join screen, whatever its content.
     */
    private static class ClickHandler extends Handler
    {
        WeakReference<ActivityBackupSchedule> parentReference;

        public ClickHandler(ActivityBackupSchedule parent)
        {
            parentReference = new WeakReference<ActivityBackupSchedule>(parent);
        }

        @Override
        public void handleMessage(Message msg)
        {
            parentReference.get().loadJoinPatron();
        }
    }
}
