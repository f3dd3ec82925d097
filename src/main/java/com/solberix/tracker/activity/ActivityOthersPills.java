/*
 * Lists stored pills below a leading add row; tapping any row opens ActivityEditPill, with the
 * chosen Pill as the "selected_pill" parcelable or with no pill when adding. The list is rebuilt
 * from the database on every onResume, so pills saved in the edit screen appear on return. Each
 * pill row carries its Pill object as its tag, which the click handler reads back instead of using
 * an index.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Pill;

import java.util.ArrayList;

public class ActivityOthersPills extends SuperActivity {

	/**
	 * Looked up again on every rebuild in iteratePills.
	 */
	LinearLayout layoutForInflateStatic;
	private ArrayList<Pill> pillsList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_others_pills);
		
		pillsList = new ArrayList<Pill>();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		applySkin();
		iteratePills();
	}

	@Override
	protected void applySkin() {

		skinName = ApplicationPeriodTrackerLite.getSkin();
		// titlebar
		setBackgroundById(R.id.layout_pills_titlebar);
		setBackgroundById(R.id.button_pills_back);

	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void backClick(View v) {
		// RESULT_OK is set before leaving so the caller sees a result from the back button.
		setResult(Activity.RESULT_OK);
		onBackPressed();
	}

	public void loadEditPage(Pill pill) {
		Bundle b = new Bundle();
		// For the add row the bundle stays empty, so the edit screen receives no selected_pill.
		if (pill != null)
			b.putParcelable("selected_pill", pill);

		Intent i = new Intent();
		i.putExtras(b);
		i.setClass(this, ActivityEditPill.class);

		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void iteratePills() {
		layoutForInflateStatic = (LinearLayout)findViewById(R.id.layout_for_inflate_static);
		final LayoutInflater inflaterStatic = getLayoutInflater();
		LinearLayout mainStatic = new LinearLayout(this);
		mainStatic.setOrientation(LinearLayout.VERTICAL);
		mainStatic.removeAllViews();
		// Clearing the container first keeps repeated resumes from stacking copies of the list.
		layoutForInflateStatic.removeAllViews();
		layoutForInflateStatic.addView(mainStatic);
		View rowViewStatic = inflaterStatic.inflate(R.layout.list_item_generic, null, true);
		rowViewStatic.setTag("add_edit_pills");
		rowViewStatic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadEditPage(null);
			}
		});
		((TextView)rowViewStatic.findViewById(R.id.textview_generic_name)).setText(getString(R.string.title_activity_activity_add_pill));
		((TextView)rowViewStatic.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
		mainStatic.addView(rowViewStatic);

		// pillsList is cleared and refilled from the database, so it always matches the rows drawn
		// in this pass.
		pillsList.clear();
		pillsList.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPills());

		if (pillsList.size() > 0) {
			View separatorViewStatic = inflaterStatic.inflate(R.layout.separator_line_lightgray, null, true);
			mainStatic.addView(separatorViewStatic);

			for (Pill s : pillsList) {
				rowViewStatic = inflaterStatic.inflate(R.layout.list_item_generic, null, true);
				// The Pill itself is the tag, so the click handler can recover it directly.
				rowViewStatic.setTag(s);
				rowViewStatic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Pill pill = (Pill) v.getTag();
						loadEditPage(pill);
					}
				});
				
				separatorViewStatic = inflaterStatic.inflate(R.layout.separator_line_lightgray, null, true);
				((TextView)rowViewStatic.findViewById(R.id.textview_generic_name)).setText(s.name);
				((TextView)rowViewStatic.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
				mainStatic.addView(rowViewStatic);
				mainStatic.addView(separatorViewStatic);
			}

			// Removes the separator added after the last pill so the list does not end with a
			// line.
			mainStatic.removeView(separatorViewStatic); 
		}

	}

}
