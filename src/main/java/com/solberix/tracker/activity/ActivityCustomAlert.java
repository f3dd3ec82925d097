package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.NotificationsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity to show the custom alert. Custom alert allows user to select four 
 * options of custom alarms. 
 * Daily 
 * Weekly 
 * Monthly
 * Every X days. Users can select one custom alert. Users can pick the time and 
 * days for the custom alert.
 */

public class ActivityCustomAlert extends SuperActivity {

  /*
   * alarmInfo is an arraylist containing all fields necessary for storing and
   * retrieving a alarm. For now the following values are present in this
   * member they are as follows 1) Alarm Name 2) Alarm ID [This is used for
   * generating unique IDs for each alarm and will help in deleting the
   * correct alarm] 3) Alarm selected row 4) Alarm selected day 5) Alarm
   * selected hour 6) Alarm selected minute 7) Alarm selected AM/PM. Please
   * use the ALARM_* constants to identify the values from the arraylist.
   * The list is stored via NotificationsUtils.convertArrayToString.
   */
  private ArrayList<String> alarmInfo;
  /*
   * pickerValuesArray holds one map of picker values (day, hour, min, ampm)
   * for each custom alert type.
   */
  private ArrayList<Map<String, String>> pickerValuesArray;
  /*
   * These variables are used to determine whether user is editing or
   * creating a new custom alert.
   */
  private boolean isEditing;
  private String originalAlarmName;
  /*
   * This represents which custom alert user has selected. There are four
   * possible options for custom alert. They are as follows 1) Daily
   * 2) Weekly 3) Monthly 4) X Days
   */
  private int selectedRow;
  /*
   * These values are selected from the pickers. Use the 'selectedRow'
   * to determine which custom alert they belong to.
   */
  private int pickerSelectedDay;
  private int pickerSelectedHour;
  private int pickerSelectedMin;
  private int pickerSelectedAMPM;

  /*
   * Widgets in ActivityCustomAlert. Some of the user interface in this
   * activity is done through widgets like TextView, EditText, Buttons etc
   */
  private EditText alarmNameEditText;
  private Button deleteButton;
  private TextView dailyValueTextView;
  private TextView weeklyValueTextView;
  private TextView monthlyValueTextView;
  private TextView xDaysValueTextView;
  private ImageView dailyCheckImageView;
  private ImageView weeklyCheckImageView;
  private ImageView monthlyCheckImageView;
  private ImageView xDaysCheckImageView;

  private TimePicker timePicker;
  /*
   * We use NumberPicker for picking options of custom alert.
   */
  /*
   * Picker used for displaying days for Weekly Alert
   */
  private NumberPicker weeklyPicker;
  /*
   * Picker used for displaying days for Monthly Alert
   */
  private NumberPicker monthlyPicker;
  /*
   * Picker used for displaying days for X Days Alert
   */
  private NumberPicker everyPicker;
  /*
   * The following variables are used to assign identification to the
   * arraylist values
   */
  private final int ALARM_NAME = 0; /*
                                     * Name of the alarm given by user
                                     */
  private final int ALARM_TYPE = 2; /*
                                     * Type of alarm selected by user
                                     */
  private final int ALARM_DAY = 3; /* Day of the alarm given by user */
  private final int ALARM_HOUR = 4; /* Hour of the alarm given by user */
  private final int ALARM_MIN = 5; /*
                                    * Minute of the alarm given by user
                                    */
  private final int ALARM_AMPM = 6; /*
                                     * AM/PM of the alarm given by user
                                     */

  /*
   * This layout is used to display the pickers. NumberPicker is for
   * inputting day of week, day of month and every x days.
   * TimePicker is used for inputting time of the day
   */
  private View timePickerLayout;

  public static final int ALARM_ID = 1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_custom_alert);
    dailyValueTextView = (TextView) findViewById(R.id.textview_daily_value);
    weeklyValueTextView = (TextView) findViewById(R.id.textview_weekly_value);
    monthlyValueTextView = (TextView) findViewById(R.id.textview_monthly_value);
    xDaysValueTextView = (TextView) findViewById(R.id.textview_xdays_value);
    dailyCheckImageView = (ImageView) findViewById(R.id.imageview_image_daily);
    weeklyCheckImageView = (ImageView) findViewById(R.id.imageview_image_weekly);
    monthlyCheckImageView = (ImageView) findViewById(R.id.imageview_image_monthly);
    xDaysCheckImageView = (ImageView) findViewById(R.id.imageview_image_xdays);
    // Initially set the save button to disabled state with grey
    findViewById(R.id.button_custom_alert_save).setEnabled(false);
    ((Button) findViewById(R.id.button_custom_alert_save))
        .setTextColor(Color.GRAY);
    alarmNameEditText = (EditText) findViewById(R.id.edittext_alert_name);
    alarmNameEditText.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
        // The save button is enabled only while the name is non-empty, so a blank name can never
        // be saved.
        if (alarmNameEditText.getText().length() > 0) {
          findViewById(R.id.button_custom_alert_save).setEnabled(true);
          ((Button) findViewById(R.id.button_custom_alert_save))
              .setTextColor(Color.WHITE);
        } else {
          findViewById(R.id.button_custom_alert_save).setEnabled(false);
          ((Button) findViewById(R.id.button_custom_alert_save))
              .setTextColor(Color.GRAY);
        }
      }

      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
      }

    });
    deleteButton = (Button) findViewById(R.id.button_delete);
    initializePicker();
    pickerValuesArray = new ArrayList<Map<String, String>>();
    pickerSelectedDay = 0;
    pickerSelectedHour = 6;
    pickerSelectedMin = 0;
    pickerSelectedAMPM = 0;
    isEditing = false;
    Bundle extras = getIntent().getExtras();
    // Without extras, selectedRow stays 0 and no value text is shown until a row is picked.
    if (extras != null) {
      alarmInfo = (ArrayList<String>) extras.getSerializable("alarm_information");
      Log.d("ActivityCustomAlert", "onCreate->alarmInfo" + alarmInfo);
      if (alarmInfo != null) {
        originalAlarmName = alarmInfo.get(ALARM_NAME);
        alarmNameEditText.setText(alarmInfo.get(ALARM_NAME));
        isEditing = true;
        deleteButton.setVisibility(View.VISIBLE);
        // Stored values are the same indices the pickers use: day index, 0-11 hour index, minute,
        // and 0 for AM or 1 for PM.
        pickerSelectedDay = Integer.valueOf(alarmInfo.get(ALARM_DAY));
        pickerSelectedHour = Integer.valueOf(alarmInfo.get(ALARM_HOUR));
        pickerSelectedMin = Integer.valueOf(alarmInfo.get(ALARM_MIN));
        pickerSelectedAMPM = Integer.valueOf(alarmInfo.get(ALARM_AMPM));
        selectedRow = Integer.valueOf(alarmInfo.get(ALARM_TYPE));
      }

      // Called whenever extras exist; with no alarmInfo, selectedRow is 0 and the daily row shows
      // the default 07:00 AM.
      showAlarmValue();
    }
    // Runs after alarmInfo is read so the saved values can overwrite the defaults for the saved
    // alert type.
    setPickerMapValues();
  }

  @Override
  public void onResume() {
    super.onResume();
    applySkin();
  }

  @Override
  protected void applySkin() {
    skinName = ApplicationPeriodTrackerLite.getSkin();
    setBackgroundById(R.id.layout_custom_alert_titlebar);
    setBackgroundById(R.id.button_custom_alert_back);
    setBackgroundById(R.id.button_custom_alert_save);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  public void backClick(View view) {
    onBackPressed();
  }

  public void saveClick(View view) {
    String alarmName = alarmNameEditText.getText().toString();
    Log.d("saveClick", "alarmName" + alarmName);
    // Make sure that the name used for alarm is unique if not then show a
    // dialog to the user saying that the alarm name is clashing
    if (!(isEditing && originalAlarmName.equalsIgnoreCase(alarmName))
        && isAlarmNamePresent(alarmName)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      String textToShow = "Alarm is already present";
      builder.setMessage(textToShow);
      builder.setPositiveButton(R.string.button_ok, null);
      AlertDialog alert = builder.create();
      alert.show();
    } else {
      saveAlarm();
      onBackPressed();
    }
  }

  public void onClickDelete(View view) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    String textToShow = getString(R.string.delete_custom_alert);
    builder.setMessage(textToShow);
    builder.setNegativeButton(R.string.dialog_btn_cancel, null);
    builder.setPositiveButton(R.string.button_delete,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // alarmInfo is only non-null here when editing; the delete button is shown only in
            // that case.
            int alarmID = Integer.valueOf(alarmInfo.get(ALARM_ID));

            NotificationsUtils.deleteCustomAlarmFromManager(alarmID);
            removeAlarmFromPreferences();
            // Remove the stored name, not the possibly edited text
            ApplicationPeriodTrackerLite.removeCustomAlarm(originalAlarmName,
                "tag_alarmname_custom");
            onBackPressed();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  public void onClickDaily(View view) {
    dismissInputKeys();
    selectedRow = 0;
    setPickerColumnValues();
    setDailyDataForPicker();
    showPicker();
  }

  public void onClickWeekly(View view) {
    dismissInputKeys();
    selectedRow = 1;
    setPickerColumnValues();
    setWeeklyDataForPicker();
    showPicker();
  }

  public void onClickMonthly(View view) {
    dismissInputKeys();
    selectedRow = 2;
    setPickerColumnValues();
    setMonthlyDataForPicker();
    showPicker();
  }

  public void onClickXDays(View view) {
    dismissInputKeys();
    selectedRow = 3;
    setPickerColumnValues();
    setXDaysDataForPicker();
    showPicker();
  }

  public void onClickCancel(View view) {
    dismissPicker();
  }

  public void onClickSave(View view) {
    dismissPicker();
    Map<String, String> pickerMap;
    // The picker values are copied into the map for the current row only, so each alert type keeps
    // its own last choice.
    pickerMap = pickerValuesArray.get(selectedRow);
    pickerMap.put("day", "" + pickerSelectedDay);
    pickerMap.put("hour", "" + pickerSelectedHour);
    pickerMap.put("min", "" + pickerSelectedMin);
    pickerMap.put("ampm", "" + pickerSelectedAMPM);
    showAlarmValue();
    // Showing one row and clearing the rest keeps a single alert type marked as selected.
    hideAlarmValue();
  }

  private void dismissInputKeys() {
    TextView view = (TextView) findViewById(R.id.titlebar_custom_alert_text);
    InputMethodManager inputManager = (InputMethodManager) this
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  private void saveAlarm() {
    String alarmName = alarmNameEditText.getText().toString();
    Map<String, String> pickerMap = pickerValuesArray.get(selectedRow);
    int pickedDay = Integer.valueOf(pickerMap.get("day"));
    int pickedHour = Integer.valueOf(pickerMap.get("hour"));
    int pickedMin = Integer.valueOf(pickerMap.get("min"));
    int pickedAMPM = Integer.valueOf(pickerMap.get("ampm"));
    Log.d("CustomAlert", "saveAlarm->pickedDay--" + pickedDay);
    Log.d("CustomAlert", "saveAlarm->pickedHour--" + pickedHour);
    Log.d("CustomAlert", "saveAlarm->pickedMin--" + pickedMin);
    Log.d("CustomAlert", "saveAlarm->pickedAMPM--" + pickedAMPM);
    // The old scheduled alarm and its preference entry must be removed before alarmInfo is
    // overwritten below, because both are found through the old ID and the old serialized list.
    if (isEditing) { // Editing the same custom alert from the user --> So
                     // remove the old entry
      NotificationsUtils.deleteCustomAlarmFromManager(Integer.valueOf(alarmInfo
          .get(ALARM_ID)));
      removeAlarmFromPreferences();
      // The name registry is only touched when the name actually changes, compared ignoring case.
      if (!originalAlarmName.equalsIgnoreCase(alarmName)) {
        ApplicationPeriodTrackerLite.removeCustomAlarm(originalAlarmName,"tag_alarmname_custom");
        ApplicationPeriodTrackerLite.addCustomAlarm(alarmName,"tag_alarmname_custom");
        // Updating the original name with the new name for removal in the
        // next iteration of save
        originalAlarmName = alarmName;
      }
    } else { // Creating a new alert so create a new arraylist for it

      // Seven slots match the ALARM_* indices 0-6; set() on a shorter list would throw.
      alarmInfo = new ArrayList<String>(7);
      alarmInfo.add("");
      alarmInfo.add("");
      alarmInfo.add("");
      alarmInfo.add("");
      alarmInfo.add("");
      alarmInfo.add("");
      alarmInfo.add("");
      ApplicationPeriodTrackerLite.addCustomAlarm(alarmName,"tag_alarmname_custom");
    }

    int hourForAlarm;
    // The stored hour is a 0-11 index; this turns it into a 12-hour value where 12 becomes 0, so
    // index 11 with PM passes hour 0 and index 6 passes hour 7.
    if (pickedHour == 11) {
      hourForAlarm = 0;
    } else {
      hourForAlarm = pickedHour + 1;
    }
    // Log the information about the time picker
    Log.d("CustomAlert", "saveAlarm->pickedDay--" + pickedDay);
    Log.d("CustomAlert", "saveAlarm->pickedHour--" + pickedHour);
    Log.d("CustomAlert", "saveAlarm->pickedMin--" + pickedMin);
    Log.d("CustomAlert", "saveAlarm->pickedAMPM--" + pickedAMPM);

    // Unique ID so that the alarms can be told apart and deleted later
    int alarmID = NotificationsUtils.generateCustomAlarmID();

    // Time to save the alarm in the alarm system !!!

    switch (selectedRow) {
    case 0:
      NotificationsUtils.dailyCustomAlert(alarmID, hourForAlarm, pickedMin,
          pickedAMPM, alarmName, this);

      break;
    case 1:

      // Picker index 0 is Sunday, passed on as day 1
      NotificationsUtils.weeklyCustomAlert(alarmID, pickedDay + 1,
          hourForAlarm, pickedMin, pickedAMPM, alarmName);
      break;
    case 2:
      Calendar calendar = Calendar.getInstance();
      int month = calendar.get(Calendar.MONTH);
      // Month is taken from the current date at save time; pickedDay + 1 turns picker index 0-30
      // into day of month 1-31.
      NotificationsUtils.monthlyCustomAlert(alarmID, month, pickedDay + 1,
          hourForAlarm, pickedMin, pickedAMPM, alarmName,
          getApplicationContext());
      break;
    case 3:
      // Picker index 0 is "Every 2 Days", so the interval passed is index + 2; index 88 gives 90
      // days.
      NotificationsUtils.xdaysCustomAlert(alarmID, pickedDay + 2,
          hourForAlarm, pickedMin, pickedAMPM, alarmName);
      break;
    default:
      break;
    }
    // Save the picker information to arraylist and save it to the
    // preferences
    alarmInfo.set(ALARM_ID, "" + alarmID);
    alarmInfo.set(ALARM_NAME, alarmName);
    alarmInfo.set(ALARM_TYPE, "" + selectedRow);
    alarmInfo.set(ALARM_DAY, "" + pickedDay);
    alarmInfo.set(ALARM_HOUR, "" + pickedHour);
    alarmInfo.set(ALARM_MIN, "" + pickedMin);
    alarmInfo.set(ALARM_AMPM, "" + pickedAMPM);
    Log.d("ActivityCustomAlarm",
        "saveAlarm->alarm string for preferences"
            + NotificationsUtils.convertArrayToString(alarmInfo));
    saveAlarmToPreferences();
  }

  private void setPickerMapValues() {
    // One map per alert type, in row order 0-3; the row indices used throughout depend on this
    // order.
    Map<String, String> pickerMap1 = new HashMap<String, String>();
    pickerMap1.put("day", "0");
    pickerMap1.put("hour", "6");
    pickerMap1.put("min", "0");
    pickerMap1.put("ampm", "0");
    Map<String, String> pickerMap2 = new HashMap<String, String>();
    // Use the default values: first day option, 07:00 AM
    pickerMap2.put("day", "0");
    pickerMap2.put("hour", "6");
    pickerMap2.put("min", "0");
    pickerMap2.put("ampm", "0");
    Map<String, String> pickerMap3 = new HashMap<String, String>();
    pickerMap3.put("day", "0");
    pickerMap3.put("hour", "6");
    pickerMap3.put("min", "0");
    pickerMap3.put("ampm", "0");
    Map<String, String> pickerMap4 = new HashMap<String, String>();
    // Use the default values: first day option, 07:00 AM
    pickerMap4.put("day", "0");
    pickerMap4.put("hour", "6");
    pickerMap4.put("min", "0");
    pickerMap4.put("ampm", "0");
    pickerValuesArray.add(pickerMap1);
    pickerValuesArray.add(pickerMap2);
    pickerValuesArray.add(pickerMap3);
    pickerValuesArray.add(pickerMap4);
    if (alarmInfo != null) {
      // Only the saved type gets the stored values; the other types keep the defaults.
      int savedType = Integer.valueOf(alarmInfo.get(ALARM_TYPE));
      Map<String, String> savedMap = pickerValuesArray.get(savedType);
      savedMap.put("day", alarmInfo.get(ALARM_DAY));
      savedMap.put("hour", alarmInfo.get(ALARM_HOUR));
      savedMap.put("min", alarmInfo.get(ALARM_MIN));
      savedMap.put("ampm", alarmInfo.get(ALARM_AMPM));
    }

  }

  private void showAlarmValue() {
    String strAmPm = (pickerSelectedAMPM == 0 ? "AM" : "PM");
    String strValue;
    switch (selectedRow) {
    case 0:
      // Hour index + 1 gives the 12-hour clock value, so index 11 shows as 12.
      strValue = String.format("%02d:%02d %s", pickerSelectedHour + 1,
          pickerSelectedMin, strAmPm);
      dailyValueTextView.setText(strValue);
      dailyCheckImageView.setVisibility(View.VISIBLE);
      break;
    case 1:
      strValue = String.format(
          "%s, %02d:%02d %s",
          NotificationsUtils.getDayOfWeekStringWithInt(pickerSelectedDay + 1),
          pickerSelectedHour + 1, pickerSelectedMin, strAmPm);
      weeklyValueTextView.setText(strValue);
      weeklyCheckImageView.setVisibility(View.VISIBLE);
      break;
    case 2:
      strValue = String.format("Day %d, %02d:%02d %s", pickerSelectedDay + 1,
          pickerSelectedHour + 1, pickerSelectedMin, strAmPm);
      monthlyValueTextView.setText(strValue);
      monthlyCheckImageView.setVisibility(View.VISIBLE);
      break;
    case 3:
      // Adds 2 to match the "Every 2 Days" offset of the every-X-days picker.
      strValue = String.format("Every %d Days, %02d:%02d %s",
          pickerSelectedDay + 2, pickerSelectedHour + 1, pickerSelectedMin,
          strAmPm);
      xDaysValueTextView.setText(strValue);
      xDaysCheckImageView.setVisibility(View.VISIBLE);
      break;
    default:
      break;
    }
  }

  private void hideAlarmValue() {
    switch (selectedRow) {
    case 0:
      weeklyValueTextView.setText("");
      weeklyCheckImageView.setVisibility(View.GONE);
      monthlyValueTextView.setText("");
      monthlyCheckImageView.setVisibility(View.GONE);
      xDaysValueTextView.setText("");
      xDaysCheckImageView.setVisibility(View.GONE);
      break;
    case 1:
      dailyValueTextView.setText("");
      dailyCheckImageView.setVisibility(View.GONE);
      monthlyValueTextView.setText("");
      monthlyCheckImageView.setVisibility(View.GONE);
      xDaysValueTextView.setText("");
      xDaysCheckImageView.setVisibility(View.GONE);
      break;
    case 2:
      dailyValueTextView.setText("");
      dailyCheckImageView.setVisibility(View.GONE);
      weeklyValueTextView.setText("");
      weeklyCheckImageView.setVisibility(View.GONE);
      xDaysValueTextView.setText("");
      xDaysCheckImageView.setVisibility(View.GONE);
      break;
    case 3:
      dailyValueTextView.setText("");
      dailyCheckImageView.setVisibility(View.GONE);
      weeklyValueTextView.setText("");
      weeklyCheckImageView.setVisibility(View.GONE);
      monthlyValueTextView.setText("");
      monthlyCheckImageView.setVisibility(View.GONE);
      break;
    default:
      break;
    }
  }

  private void initializePicker() {
    timePickerLayout = findViewById(R.id.picker_custom_alarm);
    timePickerLayout.setVisibility(View.GONE);
    initializeSystemPickers();
  }

  private void showPicker() {
    if (timePickerLayout.getVisibility() == View.GONE) {
      timePickerLayout.setVisibility(View.VISIBLE);
    }
  }

  private void dismissPicker() {
    if (timePickerLayout.getVisibility() == View.VISIBLE) {
      timePickerLayout.setVisibility(View.GONE);
    }
  }

  private void setPickerColumnValues() {
    Map<String, String> pickerMap;
    // Loads the values saved for this row into the working fields, then syncs the pickers to them,
    // so switching rows does not carry over another row's values.
    pickerMap = pickerValuesArray.get(selectedRow);
    pickerSelectedDay = Integer.valueOf(pickerMap.get("day"));
    pickerSelectedHour = Integer.valueOf(pickerMap.get("hour"));
    pickerSelectedMin = Integer.valueOf(pickerMap.get("min"));
    pickerSelectedAMPM = Integer.valueOf(pickerMap.get("ampm"));
    setSystemPickerColumnValues();
  }

  private void setDailyDataForPicker() {
    setDailyDataForSystemPicker();
  }

  private void setWeeklyDataForPicker() {
    setWeeklyDataForSystemPicker();
  }

  private void setMonthlyDataForPicker() {
    setMonthlyDataForSystemPicker();
  }

  private void setXDaysDataForPicker() {
    setXDaysDataForSystemPicker();
  }

  private void initializeSystemPickers() {
    weeklyPicker = (NumberPicker) findViewById(R.id.picker_weekly);
    weeklyPicker.setVisibility(View.VISIBLE);
    weeklyPicker.setMaxValue(6);
    weeklyPicker.setMinValue(0);
    weeklyPicker.setValue(0);
    weeklyPicker.setWrapSelectorWheel(true);
    String[] selection = { "Sunday", "Monday", "Tuesday", "Wednesday",
        "Thursday", "Friday", "Saturday" };
    weeklyPicker.setDisplayedValues(selection);
    weeklyPicker
        .setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    weeklyPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // All three day pickers write the same field; only the picker for the selected row is
        // visible, so only its value counts.
        pickerSelectedDay = newVal;
      }
    });

    // Initialize the monthly picker
    monthlyPicker = (NumberPicker) findViewById(R.id.picker_monthly);
    monthlyPicker.setVisibility(View.VISIBLE);
    // Index i holds "Day i+1", so values 0-30 map to days 1-31.
    String[] monthlySelection = new String[31];
    for (int i = 1; i <= 31; i++) {
      monthlySelection[i - 1] = "Day " + i;
    }
    monthlyPicker.setMaxValue(monthlySelection.length - 1);
    monthlyPicker.setMinValue(0);
    monthlyPicker.setWrapSelectorWheel(true);
    monthlyPicker.setValue(0);
    monthlyPicker.setDisplayedValues(monthlySelection);
    monthlyPicker
        .setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    monthlyPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        pickerSelectedDay = newVal;
      }
    });

    // Initialize the Every X Days picker
    everyPicker = (NumberPicker) findViewById(R.id.picker_every);
    everyPicker.setVisibility(View.VISIBLE);
    // 89 entries for 2 to 90 days; index i holds i + 2.
    String[] xDaysSelection = new String[89];
    for (int i = 2; i <= 90; i++) {
      xDaysSelection[i - 2] = "Every " + i + " Days";
    }
    everyPicker.setMaxValue(xDaysSelection.length - 1);
    everyPicker.setMinValue(0);
    everyPicker.setWrapSelectorWheel(true);
    everyPicker.setValue(0);
    everyPicker.setDisplayedValues(xDaysSelection);
    everyPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    everyPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        pickerSelectedDay = newVal;
      }
    });

    timePicker = (TimePicker) findViewById(R.id.timePicker);
    // Matches the default hour index 6 with AM used in the picker maps.
    timePicker.setCurrentHour(7);
    timePicker.setCurrentMinute(0);
    timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
      @Override
      public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        int ampm = 0;
        // TimePicker gives 0-23; stored hour is a 0-11 index for clock hours 1-12 plus an AM/PM
        // flag. Examples: 7 -> index 6 AM, 12 -> index 11 PM, 15 -> index 2 PM, 0 -> index 11 AM.
        pickerSelectedHour = hourOfDay - 1;
        if (hourOfDay >= 12) {
          ampm = 1;
          if (hourOfDay == 12)
            pickerSelectedHour = hourOfDay - 1;
          else
            pickerSelectedHour = hourOfDay - 12 - 1;
        } else {
          if (hourOfDay == 0)
            pickerSelectedHour = 11;
        }
        Log.d("onTimeSet", "parentActivity.ampm->" + ampm);
        Log.d("onTimeSet", "parentActivity.hourOfDay->" + hourOfDay);
        Log.d("onTimeSet", "parentActivity.pickedHour->" + pickerSelectedHour);
        pickerSelectedAMPM = ampm;
        pickerSelectedMin = minute;
      }
    });

  }

  private void setDailyDataForSystemPicker() {
    // Daily alerts need only a time, so the whole day-picker container is hidden.
    findViewById(R.id.layout_numberpickers_container).setVisibility(View.GONE);
  }

  private void setWeeklyDataForSystemPicker() {
    View numberPickerContainer = findViewById(R.id.layout_numberpickers_container);
    numberPickerContainer.setVisibility(View.VISIBLE);
    weeklyPicker.setVisibility(View.VISIBLE);
    monthlyPicker.setVisibility(View.GONE);
    everyPicker.setVisibility(View.GONE);
  }

  private void setMonthlyDataForSystemPicker() {
    View numberPickerContainer = findViewById(R.id.layout_numberpickers_container);
    numberPickerContainer.setVisibility(View.VISIBLE);
    weeklyPicker.setVisibility(View.GONE);
    monthlyPicker.setVisibility(View.VISIBLE);
    everyPicker.setVisibility(View.GONE);
  }

  private void setXDaysDataForSystemPicker() {
    View numberPickerContainer = findViewById(R.id.layout_numberpickers_container);
    numberPickerContainer.setVisibility(View.VISIBLE);
    weeklyPicker.setVisibility(View.GONE);
    monthlyPicker.setVisibility(View.GONE);
    everyPicker.setVisibility(View.VISIBLE);
  }

  private void setSystemPickerColumnValues() {
    // Daily (row 0) has no day picker, so only the time is set for it.
    if (selectedRow == 1) {
      weeklyPicker.setValue(pickerSelectedDay);
    } else if (selectedRow == 2) {
      monthlyPicker.setValue(pickerSelectedDay);
    } else if (selectedRow == 3) {
      everyPicker.setValue(pickerSelectedDay);
    }
    // Inverse of the time listener mapping: index 6 AM -> 7, index 2 PM -> 15, index 11 PM -> 12,
    // index 11 AM -> 0. Changes to either mapping must be mirrored in the other.
    int currentHour = pickerSelectedHour + 1;
    if (pickerSelectedAMPM == 1) {
      currentHour = pickerSelectedHour + 12 + 1;
      if (pickerSelectedHour == 11)
        currentHour = 12;
    } else {
      if (pickerSelectedHour == 11)
        currentHour = 0;
    }
    Log.d("onTimeSet", "parentActivity.pickerSelectedAMPM->"
        + pickerSelectedAMPM);
    Log.d("onTimeSet", "parentActivity.currentHour->" + currentHour);
    timePicker.setCurrentHour(currentHour);
    timePicker.setCurrentMinute(pickerSelectedMin);
    timePicker.invalidate();
  }

  /**
   * Helper function to determine whether the alarm with the given name is
   * already present
   * 
   * @param alarmName
   * @return true if alarm is present false other wise
   */
  private boolean isAlarmNamePresent(String alarmName) {
    return NotificationsUtils.isAlarmNamePresent(alarmName,
        "tag_alarmname_custom");
  }

  /**
   * Save the alarm in the preferences. User created custom alert and other
   * information relating to the alert is stored in the preferences.
   */
  private void saveAlarmToPreferences() {
    NotificationsUtils.saveCustomAlarmToPreferences(NotificationsUtils
        .convertArrayToString(alarmInfo));
  }

  /**
   * Removes the alarm from preferences. The custom alert and other
   * information relating to the alert is removed from the preferences
   */
  private void removeAlarmFromPreferences() {
    NotificationsUtils.removeAlarmFromPreferences(NotificationsUtils
        .convertArrayToString(alarmInfo));
  }
}
