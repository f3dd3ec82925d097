/*
 * Settings screen with two switches, one hiding intimacy entries and one hiding ovulation and
 * fertility information. Each switch is loaded from ApplicationPeriodTrackerLite's stored value
 * and writes back to it on every toggle, so there is no separate save step. The skin is reapplied
 * on each resume.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

public class ActivityAbstinenceMode extends SuperActivity{
    private Switch btnHideIntimacy, btnHideOvul;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abstinence_mode);

        btnHideIntimacy = (Switch) findViewById(R.id.toggle_hide_intimacy);
        btnHideOvul = (Switch) findViewById(R.id.toggle_hide_ovul_fert);

        // The states are set before the listeners are attached, so loading them does not call the
        // setters.
        btnHideIntimacy.setChecked(ApplicationPeriodTrackerLite.isHideIntimacy());
        btnHideOvul.setChecked(ApplicationPeriodTrackerLite.isHideOvulAndFertility());

        btnHideIntimacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ApplicationPeriodTrackerLite.setHideIntimacy(isChecked);
            }
        });

        btnHideOvul.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ApplicationPeriodTrackerLite.setHideOvulAndFertility(isChecked);
            }
        });

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    public void backClick(View v)
    {
        onBackPressed();
    }

    @Override
    protected void applySkin() {
        // Reads the current skin into the inherited skinName field, then restyles the title bar
        // and the back button.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_abstinence_mode_titlebar);
        setBackgroundById(R.id.button_abstinence_mode_back);
    }

    @Override
    protected void onResume(){
        // Reapplying on every resume picks up a skin change made while this screen was in the
        // background.
        super.onResume();
        applySkin();
    }

}
