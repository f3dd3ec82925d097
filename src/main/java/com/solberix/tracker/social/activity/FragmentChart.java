/*
 * Fragment that reuses the charts activity layout inside another host. onCreateView inflates that
 * layout, removes its title bar and wires each of the six chart entries to its own public onClick
 * method. getDisplayMetrics reads the size of the hosting activity's default display.
 */
package com.solberix.tracker.social.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.R;

public class FragmentChart extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the container only supplies layout params; the fragment
		// framework adds the returned view itself.
		View v = inflater.inflate(R.layout.activity_charts, container, false);

		RelativeLayout titleLayout = (RelativeLayout) v.findViewById(R.id.layout_charts_titlebar);
		// GONE rather than INVISIBLE, so the title bar takes no space inside the fragment.
		titleLayout.setVisibility(View.GONE);

		TextView menstrualCycleView = (TextView) v.findViewById(R.id.chart_menstrual_cycle);
		// Listeners are set in code because android:onClick attributes in the layout are resolved
		// on the hosting activity, not on this fragment.
		menstrualCycleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This v is the tapped TextView, shadowing the inflated root view of the enclosing
				// method.
				onClickMenstrualCycle(v);
			}
		});

		TextView daysInPeriodView = (TextView) v.findViewById(R.id.chart_days_in_period);
		daysInPeriodView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDaysInPeriod(v);
			}
		});

		TextView temperatureView = (TextView) v.findViewById(R.id.chart_temperature);
		temperatureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickTemperature(v);
			}
		});

		TextView weightView = (TextView) v.findViewById(R.id.chart_weight);
		weightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickWeight(v);
			}
		});

		TextView moodsView = (TextView) v.findViewById(R.id.chart_moods);
		moodsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickMoods(v);
			}
		});

		TextView symptomsView = (TextView) v.findViewById(R.id.chart_symptoms);
		symptomsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSymptoms(v);
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void applyFragmentSkin() {

	}

	public void onClickMenstrualCycle(View v) {

	}

	public void onClickDaysInPeriod(View v) {

	}

	public void onClickTemperature(View v) {

	}

	public void onClickWeight(View v) {

	}

	public void onClickMoods(View v) {

	}

	public void onClickSymptoms(View v) {

	}

	/**
	 * getActivity() returns null while the fragment is detached, so this may only be called while
	 * attached, or it throws NullPointerException.
	 */
	public DisplayMetrics getDisplayMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		// getMetrics fills dm in place with the default display's size and density.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
}
