/*
 * Edits a FertilityData taken from the "fertility_data" extra: a switch for ovulated today, a
 * cervical mucus choice from 1 to 5 shown by a visible check image, and three choices from 1 to 3
 * (position, texture, opening) shown by swapping a layout background. Each of those three groups
 * has three flags. True means a tap selects that option, and false means it is the current choice
 * and a tap clears it. onCreate replays the stored values through the same click handlers using a
 * throwaway tagged View, so the flags and backgrounds start in step with the data. onBackPressed
 * copies the mucus value into the data and returns it as the activity result.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.FertilityData;

public class ActivityOthersFertility extends SuperActivity {

	private FertilityData fertilityData;
	/**
	 * 0 means nothing chosen; 1 to 5 map to the dry, sticky, creamy, watery and egg check images.
	 */
	private int cervicalMucusSelectedValue;
	/**
	 * Per-option flags for cervical position (P), texture (T) and opening (unprefixed); at most
	 * one flag per group is false.
	 */
	private boolean isP1 = true, isP2 = true, isP3 = true;
	private boolean isT1 = true, isT2 = true, isT3 = true;
	private boolean is1 = true, is2 = true, is3 = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_others_fertility);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fertilityData = (FertilityData) extras.getSerializable("fertility_data");
		}
		
		// Exists only to carry tag strings into the click handlers during restore.
		View v = new View(this);
		
		if (fertilityData != null) {
			((Switch) findViewById(R.id.toggle_ovulated_today)).setChecked(fertilityData.isOvulatedToday());
			
			cervicalMucusSelectedValue = fertilityData.getCervicalMucus();
			// 0 means unset, so no check image is shown.
			if (cervicalMucusSelectedValue != 0) {
				updateCervicalMucusRows(true, cervicalMucusSelectedValue);
			}
			
			if (fertilityData.getCervicalPosition() != 0) {
				v.setTag("" + fertilityData.getCervicalPosition());
				onClickPosition(v);
			}
			
			if (fertilityData.getCervicalTexture() != 0) {
				v.setTag("" + fertilityData.getCervicalTexture());
				onClickTexture(v);
			}
			
			if (fertilityData.getCervicalOpening() != 0) {
				v.setTag("" + fertilityData.getCervicalOpening());
				onClickOpening(v);
			}
		}
		else {
			// A fresh object keeps the switch listener and onBackPressed from ever seeing null
			// when no data came in.
			fertilityData = new FertilityData();
		}
		
		((Switch) findViewById(R.id.toggle_ovulated_today)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				fertilityData.setOvulatedToday(isChecked);
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void applySkin() {

		skinName = ApplicationPeriodTrackerLite.getSkin();
		// titlebar
		setBackgroundById(R.id.layout_about_titlebar);
		setBackgroundById(R.id.button_about_back);

	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Mucus is held only in the field while editing, so it is written here; the other values
		// go into fertilityData as they change.
		fertilityData.setCervicalMucus(cervicalMucusSelectedValue);

		// The launching intent is reused as the result carrier, with the edited data put back
		// under the same key.
		Intent intent = getIntent();
		intent.putExtra("fertility_data", fertilityData);
		setResult(Activity.RESULT_OK, intent);
		
		super.onBackPressed();
	}

	public void backClick(View v) {
		onBackPressed();
	}

	public void onClickLayout (View v) {
		int select = 0;
		try {
			// An unparseable tag leaves select at 0, which ends with no mucus option selected.
			select = Integer.parseInt(v.getTag().toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// The current check is always hidden first; with current 2, tapping 2 leaves it hidden and
		// resets to 0, while tapping 4 shows the watery image and stores 4.
		updateCervicalMucusRows(false, cervicalMucusSelectedValue);
		if (select != cervicalMucusSelectedValue) {
			cervicalMucusSelectedValue = select;
			updateCervicalMucusRows(true, select);
		}
		else
			cervicalMucusSelectedValue = 0;
	}

	private void updateCervicalMucusRows(boolean shouldCheck, int cmValue) {
		int imageId = 0;

		switch (cmValue) {
		case 1 : imageId = R.id.image_dry; break;
		case 2 : imageId = R.id.image_sticky; break;
		case 3 : imageId = R.id.image_creamy; break;
		case 4 : imageId = R.id.image_watery; break;
		case 5 : imageId = R.id.image_egg; break;
		}

		// Values outside 1 to 5 match no case, leave imageId at 0 and change nothing.
		if (imageId != 0) {
			View imageView = findViewById(imageId);
			if (shouldCheck)
				imageView.setVisibility(View.VISIBLE);
			else
				imageView.setVisibility(View.INVISIBLE);
		}
	}
	

	public void onClickPosition(View v) {
		LinearLayout layPosition = (LinearLayout)findViewById(R.id.layout_positions);

		int idNum = 0;
		try {
			// The tag must be a String here; the restore path in onCreate sets it with string
			// concatenation for that reason.
			idNum = Integer.parseInt((String) v.getTag());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// If any option is selected, the background and value reset to 0 first; the switch then
		// selects the tapped option only if it was not the selected one.
		if (!isP1 || !isP2 || !isP3) {
			layPosition.setBackgroundResource(R.drawable.bg_position0);
			fertilityData.setCervicalPosition(0);
		}

		switch (idNum) {
		case 1:
			// Example: with option 2 selected, tapping 1 resets, finds isP1 true, shows background
			// 1, stores 1, then sets isP1 false and isP2 back to true; tapping 1 again just flips
			// isP1 to true, leaving 0.
			if (isP1) {
				layPosition.setBackgroundResource(R.drawable.bg_position1);
				fertilityData.setCervicalPosition(1);
			}
			isP1 = !isP1;
			isP2 = true;
			isP3 = true;
			break;
		case 2:
			if (isP2) {
				layPosition.setBackgroundResource(R.drawable.bg_position2);
				fertilityData.setCervicalPosition(2);
			}
			isP2 = !isP2;
			isP1 = true;
			isP3 = true;
			break;
		case 3:
			if (isP3) {
				layPosition.setBackgroundResource(R.drawable.bg_position3);
				fertilityData.setCervicalPosition(3);
			}
			isP3 = !isP3;
			isP1 = true;
			isP2 = true;
			break;
		}
	}

	/**
	 * Follows the same select-or-clear flag pattern as onClickPosition, using isT1 to isT3 and the
	 * texture backgrounds.
	 */
	public void onClickTexture(View v) {
		LinearLayout layTexture = (LinearLayout)findViewById(R.id.layout_texture);

		int idNum = 0;
		try {
			idNum = Integer.parseInt((String) v.getTag());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		if (!isT1 || !isT2 || !isT3) {
			layTexture.setBackgroundResource(R.drawable.bg_texture0);
			fertilityData.setCervicalTexture(0);
		}

		switch (idNum) {
		case 1:				
			if (isT1) {
				layTexture.setBackgroundResource(R.drawable.bg_texture1);
				fertilityData.setCervicalTexture(1);

			}
			isT1 = !isT1;
			isT2 = true;
			isT3 = true;
			break;
		case 2:
			if (isT2) {
				layTexture.setBackgroundResource(R.drawable.bg_texture2);
				fertilityData.setCervicalTexture(2);
			}
			isT2 = !isT2;
			isT1 = true;
			isT3 = true;
			break;
		case 3:
			if (isT3) {
				layTexture.setBackgroundResource(R.drawable.bg_texture3);
				fertilityData.setCervicalTexture(3);
			}
			isT3 = !isT3;
			isT1 = true;
			isT2 = true;
			break;
		}
	}

	/**
	 * Follows the same select-or-clear flag pattern as onClickPosition, using is1 to is3 and the
	 * opening backgrounds.
	 */
	public void onClickOpening(View v) {
		LinearLayout layOpening = (LinearLayout)findViewById(R.id.layout_opening);

		int idNum = 0;
		try {
			idNum = Integer.parseInt((String) v.getTag());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		if (!is1 || !is2 || !is3) {
			layOpening.setBackgroundResource(R.drawable.bg_opening0);
			fertilityData.setCervicalOpening(0);
		}

		switch (idNum) {
		case 1:
			if (is1) {
				layOpening.setBackgroundResource(R.drawable.opening1);
				fertilityData.setCervicalOpening(1);
			}
			is1 = !is1;
			is2 = true;
			is3 = true;
			break;
		case 2:
			if (is2) {
				layOpening.setBackgroundResource(R.drawable.bg_opening2);
				fertilityData.setCervicalOpening(2);
			}
			is2 = !is2;
			is1 = true;
			is3 = true;
			break;
		case 3:
			if (is3) {
				layOpening.setBackgroundResource(R.drawable.bg_opening3);
				fertilityData.setCervicalOpening(3);
			}
			is3 = !is3;
			is1 = true;
			is2 = true;
			break;
		}
	}

}
