package com.solberix.tracker.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

/**
 * About screen opened from ActivitySupport: the app's name and its version, read from the package
 * as ActivityFAQ reads it.
 */
public class ActivityAbout extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// If the package lookup fails, the version is left empty.
		String versionName = "";
		try {
			// Flag 0 asks for no extra package details; only the version name is read.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.textview_about_version)).setText(getString(R.string.activity_about_version, versionName));
	}

	public void backClick(View sender) {
		onBackPressed();
	}

	@Override
	protected void applySkin() {
		// The skin is read first so that both backgrounds are drawn in the current skin.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_about_titlebar);
		setBackgroundById(R.id.button_about_back);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The skin is applied again on every return, so a skin changed on another screen shows
		// here.
		applySkin();
	}
}
