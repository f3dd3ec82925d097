/*
 * Shows the chart key layout, reapplies the current skin to its title bar and back button on each
 * resume, and closes when homeClick runs.
 */
package com.solberix.tracker.ttc.chart;

import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

public class ActivityTTCChartSettingsKey extends SuperActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ttc_chart_settings_key);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    protected void applySkin() {
        // The skin name is read again on every resume, so a skin changed on another screen takes
        // effect when the user returns here.
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_ttc_chart_settings_key_titlebar);
        setBackgroundById(R.id.button_ttc_chart_settings_key_back);
    }

    public void homeClick(View v) {
        onBackPressed();
    }

}
