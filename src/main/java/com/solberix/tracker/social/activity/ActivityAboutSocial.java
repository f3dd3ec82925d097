package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.util.ArrayList;

/**
 * Class ActivityAboutSocial, extends SuperActivity.
 * */
public class ActivityAboutSocial extends SuperActivity {
	private ArrayList<String> aboutList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_social);
		// Row order sets each row's tag index, and didSelectItemInList switches on that index, so
		// reordering this list needs the same change there.
		aboutList = new ArrayList<String>();
		aboutList.add("vendor.example blog");
		aboutList.add(getString(R.string.option_report_abuse));
		aboutList.add(getString(R.string.terms_of_service_text));
		iterateProfileRows();

	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// Runs again on resume, so it has to clear and rebuild the rows instead of appending to
		// them.
		iterateProfileRows();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_about_social_titlebar);
		setBackgroundById(R.id.button_about_social_back);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}

	public void backClick(View v) {
		onBackPressed();
	}

	private void iterateProfileRows() {
		Log.d("ActivityAboutSocial", "iterateProfileRows");
		View separatorViewStatic = null;
		LinearLayout layoutForInflateStatic = (LinearLayout) findViewById(R.id.layout_for_inflate_static);
		LayoutInflater inflaterStatic = getLayoutInflater();
		LinearLayout mainStatic = new LinearLayout(this);
		mainStatic.setOrientation(LinearLayout.VERTICAL);
		mainStatic.removeAllViews();
		// Clearing the host first keeps repeated calls from stacking duplicate copies of the list.
		layoutForInflateStatic.removeAllViews();
		layoutForInflateStatic.addView(mainStatic);
		int i = 0;
		for (String s : aboutList) {
			View rowViewStatic = inflaterStatic.inflate(
					R.layout.list_item_generic, null, true);
			// The position tag is what tells didSelectItemInList which row was tapped.
			rowViewStatic.setTag(i);
			rowViewStatic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					didSelectItemInList(v);
				}
			});
			TextView textView = (TextView) rowViewStatic
					.findViewById(R.id.textview_generic_name);
			textView.setText(s);
			mainStatic.addView(rowViewStatic);
			separatorViewStatic = inflaterStatic.inflate(
					R.layout.separator_line_lightgray, null, true);
			mainStatic.addView(separatorViewStatic);
			i++;
		}
		// Drops the trailing separator so no line shows under the last row; with an empty list the
		// value is null.
		mainStatic.removeView(separatorViewStatic);
	}

	// ////////////////////////
	// LISTVIEW HELPERS

	private void didSelectItemInList(View v) {
		// The tag is the Integer set in iterateProfileRows, read back through its string form.
		int i = Integer.valueOf(v.getTag().toString());
		switch (i) {
		case 0: {
			String blogURLString = "https://vendor.example/";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(blogURLString));
			startActivity(intent); 
			break;
		}
		case 1: {
			Intent intent = new Intent(this, ActivityAboutReportAbuse.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_in,
					R.anim.push_out);
			break;
		}
		case 2: {
			String termsURLString = "https://vendor.example/support/eula";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsURLString));
			startActivity(intent); 
			break;
		}
		// Any index beyond the three rows opens the report-abuse screen, the same as index 1.
		default: {
			Intent intent = new Intent(this, ActivityAboutReportAbuse.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_in,
					R.anim.push_out);
			break;
		}
		}
	}
}
