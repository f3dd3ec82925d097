/*
 * Shows the title, initial and description of one TTC method, with a switch that turns the method
 * on or off. The method key and initial state come from the intent extras. Each toggle is stored
 * immediately, so leaving the screen needs no save step.
 */
package com.solberix.tracker.ttc.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.TTCManager;

public class ActivityTTCMethodDetails extends SuperActivity {
  private String methodType;
  private boolean typeValue;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_ttc_method_details);

    TextView tvTitleRight = (TextView) findViewById(R.id.textview_method_title);
    TextView tvTitleBelow = (TextView) findViewById(R.id.textview_method_description);
    Switch switchTTC = (Switch) findViewById(R.id.switch_method);
    TextView titleBarTV = (TextView) findViewById(R.id.textview_title);

    // This default applies only when the intent has no extras; extras without "method_type" make
    // getString return null.
    methodType = "BBTTTCMethodKey";
    Bundle b = getIntent().getExtras();
    if (b != null) {
      methodType = b.getString("method_type");
      // Without extras, typeValue keeps its default of false and the switch starts off.
      typeValue = b.getBoolean("type_value");
    }
    titleBarTV.setText(TTCManager.getTTCMethodInitial(methodType));
    switchTTC.setChecked(typeValue);

    // The listener is attached after setChecked, so setting the initial state does not trigger a
    // save.
    switchTTC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        typeValue = isChecked;
        saveMethodStatus();
      }
    });
    String methodTitle = TTCManager.getTTCMethodTitle(methodType);
    String methodDescription = TTCManager.getTTCMethodDescription(methodType);
    tvTitleRight.setText(methodTitle);
    tvTitleBelow.setText(methodDescription);
  }

  @Override
  protected void applySkin() {
    skinName = ApplicationPeriodTrackerLite.getSkin();
    setBackgroundById(R.id.layout_ttc_titlebar);
    setBackgroundById(R.id.button_ttc_home);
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
    super.onBackPressed();
  }

  /**
   * Leaves without storing anything, since each toggle is already saved.
   */
  public void homeClick(View v) {
    onBackPressed();
  }

  private void saveMethodStatus() {
    ApplicationPeriodTrackerLite.setTTCMethodStatus(methodType, typeValue, true);
  }
}
