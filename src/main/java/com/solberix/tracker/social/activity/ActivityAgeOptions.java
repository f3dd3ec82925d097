/*
 * Lets the user pick an age, a birth month and day, and whether the age is shown, then either
 * completes a signup or updates the existing profile on the server. onCreate takes its state from
 * the saved bundle or from the intent extras and the cached UserProfile, then sets up three
 * pickers; the month picker's listener caps the day picker through getMonthMaxDays. saveClick
 * calls performSignupNew or updateUserInfo, and each stores its NetworkRequest in
 * requestsPerformed under a name. RequestHandler receives the reply on the main thread, hides the
 * loading view, passes the reply to processCorrectResponse or processErrorResponse according to
 * that name, and then removes the entry.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CustomNumberPicker;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SocialUtility;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAgeOptions extends SuperActivity {

	/**
	 * Lower bound of the age picker. It is set to 10 in onCreate and restored from the bundle
	 * after recreation.
	 */
	private int minVal;

	/**
	 * Upper bound of the age picker, 120 unless restored.
	 */
	private int maxVal;

	/**
	 * Zero-based index into the months list. Requests send it as sel_month+1, so index 0 goes out
	 * as month 1.
	 */
	private int sel_month;

	/**
	 * One-based day of the month. updateDaysMaxValue keeps it no higher than the selected month's
	 * day count.
	 */
	private int sel_day;

	/**
	 * Age last chosen on the wheel or loaded from the profile. saveClick refuses values below 4.
	 */
	private int selectedAge;

    private Switch showAgeSwitch;

    private CustomNumberPicker ageNumberPicker;

	private CustomNumberPicker monthNumberPicker;

    private CustomNumberPicker dayNumberPicker;

	private View birthdayViewContainer;

	/**
	 * In-flight requests keyed "signup" or "updateUserWithInfo". The handler gets the same key
	 * back as request_name, which it uses both to choose how to process the reply and to remove
	 * the entry.
	 */
	private Map<String, NetworkRequest> requestsPerformed;

    /**
     * First and last name from the intent. When the map is non-null, the names are added to update
     * parameters and a finished update returns result code 3000.
     */
    private Map<String,String> nameUserInfo;

    /**
     * Multipart image data under the keys imageType, imageFilename and photoData. When it is
     * non-null, updateUserInfo sends the multipart form of the update.
     */
    private Map<String,Object> imageUserInfo;

	/**
	 * Result code returned when a TTC flow is left through back, or when this screen closes after
	 * the confirmation screen returns.
	 */
	private final int TTC_CANCEL_CODE = 10000;

	private boolean isFromSignup;

	/**
	 * Set when ActivityConfirmation returns 11000. onResume then closes this screen.
	 */
	private boolean isFromConfirmation;

	private String email;

	private String password;

	/**
	 * Holds the activity only weakly, so a reply that arrives after the activity has been
	 * collected is dropped.
	 */
	private final RequestHandler requestHandler = new RequestHandler(this);

	/**
	 * A value of zero sends the user to ActivityConfirmation after a successful signup; any other
	 * value goes straight to ActivitySocial.
	 */
	private int autoconfirm;

	private boolean isForTTC;

    private View loadingView;

    private TextView loadingTextView;

    private TextView monthDayValue;

    /**
     * True when a first name arrives outside signup. The update then includes a default,
     * skin-based profile picture.
     */
    private boolean fromUpdateProfileName;

    /**
     * True between onStart and onStop. It decides whether a finished update leaves through
     * onBackPressed, with its animation, or through finish.
     */
    private boolean activityActive;

    /**
     * Initial state of the show-age switch.
     */
    private boolean shouldShowAge;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_age_options);
		DisplayLogger.instance().debugLog(true,"ActivityAgeOptions","onCreate-->-");
        fromUpdateProfileName = false;
		minVal = 10;
		maxVal = 120;
		
		// Container for the month and day pickers. showMonthList shows it and onClickDone hides
		// it.
		birthdayViewContainer = findViewById(R.id.include_birthday_pickers);
		birthdayViewContainer.setBackgroundColor(Color.WHITE);
		
		// On restore, all state comes from the bundle and intent extras are ignored.
		if (savedInstanceState != null) {
			Log.d("ActivityEditor", "getting saved instance");
			minVal = savedInstanceState.getInt("minVal");
			maxVal = savedInstanceState.getInt("maxVal");
			selectedAge = savedInstanceState.getInt("selectedAge");
			sel_day = savedInstanceState.getInt("sel_day");
			sel_month = savedInstanceState.getInt("sel_month");
	        autoconfirm = savedInstanceState.getInt("autoconfirm");
	        isFromSignup = savedInstanceState.getBoolean("isFromSignup");
	        isFromConfirmation = savedInstanceState.getBoolean("isFromConfirmation");
            shouldShowAge = savedInstanceState.getBoolean("shouldShowAge");
            isForTTC = savedInstanceState.getBoolean("isForTTC");
            fromUpdateProfileName = savedInstanceState.getBoolean("fromUpdateProfileName");
	        email = savedInstanceState.getString("email");
	        password = savedInstanceState.getString("password");
            // Unchecked casts that rely on onSaveInstanceState having stored these maps. The image
            // map is absent after a name update, so imageUserInfo is null here and
            // getUserInfoForImage rebuilds it.
            imageUserInfo = (Map<String, Object>) savedInstanceState.getSerializable("imageUserInfo");
            nameUserInfo = (Map<String, String>) savedInstanceState.getSerializable("nameUserInfo");


		} else {
			Bundle mExtras = getIntent().getExtras();
			if (mExtras != null) {
				isForTTC = mExtras.getBoolean("for_ttc");
				isFromSignup = mExtras.getBoolean("from_signup");
	            email = mExtras.getString("email");
				password = mExtras.getString("password");
				autoconfirm = mExtras.getInt("autoconfirm");
                String firstName = mExtras.getString("firstName");
                String lastName = mExtras.getString("lastName");
                // The map is created whenever extras exist, even if both names are missing. Later
                // code therefore takes its name branches with whatever values the extras held.
                nameUserInfo = new HashMap<String,String>();
                nameUserInfo.put("firstName",firstName);
                nameUserInfo.put("lastName",lastName);
                // A first name that is given outside signup marks this screen as part of a
                // profile-name update.
                if(firstName != null && isFromSignup == false){
                    fromUpdateProfileName = true;
                }

			}

            // Replaced again right after this branch.
            requestsPerformed = new HashMap<String, NetworkRequest>();
			Button rightBarButton = (Button) findViewById(R.id.button_ageoptions_right);

            // Signup defaults: first month, day 1, age 0. Outside signup they are overwritten from
            // the cached profile when one exists.
            int selectedDayForMonth = 0;
            int selectedDay = 1;
            int selectedAge = 0;

            shouldShowAge = true;

			if (isFromSignup) {
				rightBarButton.setText(R.string.signup_complete_text);
			} else {
                rightBarButton.setText(R.string.button_save);
                UserProfile userProfile = UserAccountEngine.userInfo;
                if(userProfile != null){
                    selectedDayForMonth = userProfile.getBirthMonth();
                    selectedDay = userProfile.getBirthDay();
                    // A stored age of zero or less counts as no age yet, so the switch starts on.
                    if(userProfile.getAge() <= 0){
                        shouldShowAge = true;
                    }else{
                        shouldShowAge = userProfile.showAge();
                    }
                    selectedAge = userProfile.getAge();
                }
			}

            // The profile month is one-based and the picker index is zero-based. For example, a
            // stored month of 3 gives sel_month 2, and 0 or less falls back to index 0.
            sel_month = selectedDayForMonth > 0 ? selectedDayForMonth-1 : 0 ;
            sel_day = selectedDay;
            this.selectedAge = selectedAge;

			isFromConfirmation = false;

		}

        // Recreated on every onCreate, so a restored instance starts with no tracked requests.
        requestsPerformed = new HashMap<String, NetworkRequest>();

		monthNumberPicker = (CustomNumberPicker) birthdayViewContainer.findViewById(R.id.number_picker_one).findViewById(R.id.numberPicker);
		monthNumberPicker.setWrapSelectorWheel(true);
		// Picker values are the indices 0 to length-1, shown as month names.
		monthNumberPicker.setMaxValue(ApplicationPeriodTrackerLite.getMonthsList().length - 1);
		monthNumberPicker.setMinValue(0);
		monthNumberPicker.setDisplayedValues(ApplicationPeriodTrackerLite.getMonthsList());
		monthNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// The day picker is capped for the new month before sel_month is stored.
		monthNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int maxValue = getMonthMaxDays(newVal);
                updateDaysMaxValue(maxValue);
                sel_month = newVal;
            }

        });

		dayNumberPicker = (CustomNumberPicker) birthdayViewContainer.findViewById(R.id.number_picker_two).findViewById(R.id.numberPicker);
		dayNumberPicker.setWrapSelectorWheel(true);
		// Starts with the day count for month index 0. showMonthList sets the limit for the
		// current month before the pickers are shown.
		dayNumberPicker.setMaxValue(getMonthMaxDays(0));
		dayNumberPicker.setMinValue(1);
		dayNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		dayNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				sel_day = newVal;
			}

		});


		ageNumberPicker = (CustomNumberPicker) findViewById(R.id.custom_number_picker_age);
		// No wrapping, so the wheel stops at minVal and maxVal. selectedAge itself changes only
		// through the listener below or a restore.
		ageNumberPicker.setWrapSelectorWheel(false);
		ageNumberPicker.setMaxValue(maxVal);
		ageNumberPicker.setMinValue(minVal);
		ageNumberPicker.setValue(selectedAge);
		ageNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		ageNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				selectedAge = newVal;
			}

		});

        // updateBirthdayText indexes the months list with sel_month, so the value must be a valid
        // index by now.
        monthDayValue = (TextView) findViewById(R.id.textView_age_filter_value);
		updateBirthdayText();

        showAgeSwitch = (Switch)findViewById(R.id.toggle_show_hide_age);
        DisplayLogger.instance().debugLog(true,"ActivityAgeOptions","onCreate:shouldShowAge->"+shouldShowAge);
        showAgeSwitch.setChecked(shouldShowAge);

        loadingView = findViewById(R.id.layout_loading);
        // Kept hidden until a request starts. RequestHandler hides it again when any message
        // arrives.
        loadingView.setVisibility(View.INVISIBLE);

        loadingTextView = (TextView)findViewById(R.id.textView_loading);

        DisplayLogger.instance().debugLog(true,"ActivityAgeOptions","onCreate-->-");

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d("AgeOptions","onSaveInstanceState");
		// Writes every value that the restore branch of onCreate reads, under the same keys. A key
		// added here must also be read there, and the reverse.
		savedInstanceState.putInt("minVal", minVal);
		savedInstanceState.putInt("maxVal", maxVal);
		savedInstanceState.putInt("selectedAge", selectedAge);
		savedInstanceState.putInt("sel_day", sel_day);
		savedInstanceState.putInt("sel_month", sel_month);
        savedInstanceState.putInt("autoconfirm", autoconfirm);
        savedInstanceState.putBoolean("isFromSignup", isFromSignup);
        savedInstanceState.putBoolean("isFromConfirmation", isFromConfirmation);
        savedInstanceState.putBoolean("shouldShowAge", shouldShowAge);
        savedInstanceState.putBoolean("isForTTC", isForTTC);
        savedInstanceState.putBoolean("fromUpdateProfileName", fromUpdateProfileName);
        savedInstanceState.putString("email", email);
		savedInstanceState.putString("password", password);
        // The image map holds a Bitmap; for a name update it is rebuilt on save instead.
        if (!fromUpdateProfileName) {
            savedInstanceState.putSerializable("imageUserInfo",(Serializable) imageUserInfo);
        }
        // The map built in onCreate is a HashMap, so the Serializable cast holds. A null map is
        // stored as null.
        savedInstanceState.putSerializable("nameUserInfo",(Serializable) nameUserInfo);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();

        // After ActivityConfirmation returns 11000, this screen closes itself with TTC_CANCEL_CODE
        // as soon as it resumes.
        if(isFromConfirmation){
            Intent returnIntent = getIntent();
            setResult(TTC_CANCEL_CODE, returnIntent);
            onBackPressed();
        }
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the tracked requests when the screen leaves the foreground. The handler skips
        // messages whose what is REQUEST_CANCELLED, so their replies are not processed.
        if(requestsPerformed.size()>0){
            for (String requestName : requestsPerformed.keySet()) {
                if(requestsPerformed.containsKey(requestName)){
                    NetworkRequest performedReq = requestsPerformed.get(requestName);
                    performedReq.cancel(true);
                    requestsPerformed.remove(performedReq);
                }
            }
        }
    }

    @Override
	public void onStart() {
		super.onStart();
        activityActive = true;
	}
    @Override
    public void onStop() {
        super.onStop();
        Log.d("AgeOptions","onStop");
        activityActive = false;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("AgeOptions","onDestroy");

    }

	@Override
	protected void applySkin() {
        // skinName is re-read before the title bar and right button backgrounds are applied, so a
        // skin changed elsewhere shows when the user returns.
        skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_ageoptions_titlebar);
		setBackgroundById(R.id.button_ageoptions_right);
	}

	@Override
	public void onBackPressed() {
		Log.d("AgeOptions","onBackPressed");
		super.onBackPressed();

		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11000 is also the request code used to start ActivityConfirmation; here it is compared
        // with the result code.
        if(resultCode == 11000){
            isFromConfirmation = true;
        }
    }

	public void backClick(View v) {

		// Only the TTC flow reports a cancellation. Other callers receive the default result.
		if (isForTTC) {
			Intent returnIntent = getIntent();
			setResult(TTC_CANCEL_CODE, returnIntent);
		}
		onBackPressed();
	}

	public void saveClick(View v) {

        // An age under 4 opens an alert whose OK returns to ActivityHome with CLEAR_TOP, dropping
        // the screens above it. No request is sent.
        if(selectedAge < 4){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            String messageTxt = getString(R.string.age_below_13_alert_text);
            alertDialog.setMessage(messageTxt);

            alertDialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent mainIntent = new Intent(ActivityAgeOptions.this, ActivityHome.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                    overridePendingTransition(0, R.anim.dismiss_out);

                }
            });
            AlertDialog confirmAlert = alertDialog.create();
            confirmAlert.show();
        }else{

            // Signup creates the account with these values; otherwise the existing profile is
            // updated.
            if(isFromSignup){
                performSignupNew();
            }else{
                updateUserInfo();
            }
        }
	}

	public void showMonthList(View view) {

		// The order matters: month first, then the day limit for that month, then the day value,
		// so the day wheel never offers a day the month lacks.
		monthNumberPicker.setValue(sel_month);
		int maxValue = getMonthMaxDays(sel_month);
		updateDaysMaxValue(maxValue);
		dayNumberPicker.setValue(sel_day);

		birthdayViewContainer.setVisibility(View.VISIBLE);
	}

	public void onClickDone(View view) {
		// Hides the pickers and copies the chosen month and day into the summary text.
		birthdayViewContainer.setVisibility(View.GONE);
		updateBirthdayText();

	}

	private void updateBirthdayText() {
		String[] months = ApplicationPeriodTrackerLite.getMonthsList();
		// For example, sel_month 1 and sel_day 14 show the second month name followed by 14.
		String monthSelected = months[sel_month];
		int selectedDay = sel_day;
		monthDayValue.setText(String.format(Locale.getDefault(), "%s %s",monthSelected,selectedDay));
		monthDayValue.invalidate();
	}

	/**
	 * Only the message is shown; the title argument is not used.
	 */
	private void showAlertDialog(String message,String title){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(getString(R.string.button_ok),null);
		AlertDialog confirmAlert = alertDialog.create();
		confirmAlert.show();
	}

	void updateDaysMaxValue(int maxValue){
		DisplayLogger.instance().debugLog(true,"AgeOptions", "updateDaysMaxValue->maxValue" + maxValue);
		dayNumberPicker.setMaxValue(maxValue);
		// Clamps the stored day before it goes back into the picker. For example, day 31 followed
		// by a switch to index 3, which has 30 days, leaves sel_day at 30.
		if(sel_day > maxValue){
            sel_day = maxValue;
        }
        dayNumberPicker.setValue(sel_day);
	}

    // Builds the form-encoded user parameters from the current selections.
	private String getUserInfoFromUI(){

		// The first parameter has no leading "&", which is why there are two branches. With no
		// names, age 25, index 1, day 14 and the switch on, the result is
		// user[age]=25&user[birth_month]=2&user[birth_day]=14&user[show_age]=true.
		StringBuilder parameters = new StringBuilder();

        if(nameUserInfo != null){
            String fName = nameUserInfo.get("firstName");
            String lName = nameUserInfo.get("lastName");
            // The names go through UserAccountEngine.getEncodedString; the numbers and booleans
            // are appended as they are.
            parameters.append("user[first_name]=").append(UserAccountEngine.getEncodedString(fName));
            parameters.append("&user[last_name]=").append(UserAccountEngine.getEncodedString(lName));
            parameters.append("&user[age]=").append(Integer.toString(selectedAge));
        }else{
            parameters.append("user[age]=").append(Integer.toString(selectedAge));
        }

		parameters.append("&user[birth_month]=").append(Integer.toString(sel_month+1));
		parameters.append("&user[birth_day]=").append(Integer.toString(sel_day));

        String showHide = Boolean.toString(showAgeSwitch.isChecked());
        parameters.append("&user[show_age]=").append(showHide);

		// The language is sent only on signup, taken from the device locale's language code.
		if(isFromSignup){
            Locale locale = Locale.getDefault();
            String lang =  locale.getLanguage();
			parameters.append("&user[language]=").append(lang);
		}

		return parameters.toString();
	}

    private Map<String,Object>getUserInfoForImage(){
        // A name update always builds a fresh map with the skin's default picture, replacing any
        // earlier one. Otherwise the method returns the current map, which may be null.
        if(this.fromUpdateProfileName){
            Bitmap bmpImage = getDefaultProfileBasedOnSkin();
            imageUserInfo = new HashMap<String, Object>();
            imageUserInfo.put("imageType","user[photo]");
            imageUserInfo.put("imageFilename", "photo.jpeg");
            imageUserInfo.put("photoData", bmpImage);
        }
        return imageUserInfo;

    }

    public Map<String,String>getUserInfoForImageUpload(){
        // Carries the same fields as getUserInfoFromUI, as raw key/value pairs for the multipart
        // request. It has no language field and skips the encoding step, and the month is again
        // converted to a one-based value.
        Map<String,String> textParameters = new HashMap<String, String>();

        if(nameUserInfo != null) {
            textParameters.put("user[first_name]", nameUserInfo.get("firstName"));
            textParameters.put("user[last_name]", nameUserInfo.get("lastName"));
        }
        textParameters.put("user[age]", Integer.toString(selectedAge));

        textParameters.put("user[birth_month]",Integer.toString(sel_month+1));
        textParameters.put("user[birth_day]",Integer.toString(sel_day));

        String showHide = Boolean.toString(showAgeSwitch.isChecked());
        textParameters.put("user[show_age]",showHide);

        return textParameters;

    }

	private void updateUserInfo() {
        Log.d("ActivityAgeOptions","updateUserInfo");
        NetworkRequest requestUserUpdate;
		// Without a connection, only a notice is shown and nothing is sent.
		if(ApplicationPeriodTrackerLite.hasInternetConnection()){
            loadingView.setVisibility(View.VISIBLE);
            // A non-null image map selects the multipart overload; otherwise the form-encoded
            // string is sent.
            Map<String,Object> imageUserInfo = getUserInfoForImage();
            if(imageUserInfo != null){
                requestUserUpdate = UserAccountEngine.updateUserWithInfo(getUserInfoForImageUpload(), imageUserInfo,requestHandler);
            }else{
                requestUserUpdate = UserAccountEngine.updateUserWithInfo(getUserInfoFromUI(),requestHandler);
            }
            // Registered under the key that the handler later uses to choose how to process the
            // reply and to remove the entry.
            requestsPerformed.put("updateUserWithInfo",requestUserUpdate);
        }else{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            String messageTxt = getString(R.string.no_internet_text);
            alertDialog.setMessage(messageTxt);

            alertDialog.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog confirmAlert = alertDialog.create();
            confirmAlert.show();
        }
	}


    private void performSignupNew() {
        try{
            // The analytics event is logged before the request is sent, so it counts attempts
            // rather than successful signups.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("signup_complete", null);
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.progress_bar_please_wait));
            // The password is passed twice, as the password and as its confirmation.
            NetworkRequest requestSignup = UserAccountEngine.signup(email, password, password, getUserInfoFromUI(),requestHandler);
            requestsPerformed.put("signup",requestSignup);

        }catch (Exception e){
            e.printStackTrace();
            loadingView.setVisibility(View.INVISIBLE);
        }
    }


    private Bitmap getDefaultProfileBasedOnSkin(){
        skinName = ApplicationPeriodTrackerLite.getSkin();
        String imageUri = "";
        // Case-insensitive match of the current skin name. An unmatched name leaves imageUri
        // empty.
        if(skinName.equalsIgnoreCase("theme_beachyg_")){
            imageUri = "@drawable/beachy_icon";
        }else if(skinName.equalsIgnoreCase("theme_girlyg_")){
            imageUri = "@drawable/girly_icon";
        }else if(skinName.equalsIgnoreCase("theme_glamg_")) {
            imageUri = "@drawable/glam_icon";
        }else if(skinName.equalsIgnoreCase("theme_glowg_")) {
            imageUri = "@drawable/glow_icon";
        }else if(skinName.equalsIgnoreCase("theme_holidayg_")) {
            imageUri = "@drawable/holiday_icon";
        }else if(skinName.equalsIgnoreCase("theme_luxg_")) {
            imageUri = "@drawable/lux_icon";
        }else if(skinName.equalsIgnoreCase("theme_natureg_")) {
            imageUri = "@drawable/nature_icon";
        }else if(skinName.equalsIgnoreCase("theme_outdoorsyg_")) {
            imageUri = "@drawable/outdoorsy_icon";
        }else if(skinName.equalsIgnoreCase("theme_partyg_")) {
            imageUri = "@drawable/party_icon";
        }else if(skinName.equalsIgnoreCase("Period Tracker Original")) {
            imageUri = "@drawable/original_icon";
        }else if(skinName.equalsIgnoreCase("theme_retrog_")) {
            imageUri  = "@drawable/retro_icon";
        }else if(skinName.equalsIgnoreCase("theme_stageg_")) {
            imageUri = "@drawable/stage_icon";
        }


        // getIdentifier resolves the "@drawable/name" form against this package and returns 0 when
        // no resource matches.
        int imageResource = getResources().getIdentifier(imageUri, null, getPackageName());
        return BitmapFactory.decodeResource(getResources(),imageResource);
    }

    private int getMonthMaxDays(int monthNumber){
        // Uses zero-based month indices: 0, 2, 4, 6, 7, 9 and 11 give 31, index 1 gives 29 so that
        // any birthday including a leap day can be picked, and every other index gives 30. For
        // example, index 8 gives 30.
        int maxDays = 30;

        switch (monthNumber){
            case 0:
            case 2:
            case 4:
            case 6:
            case 7:
            case 9:
            case 11:
                maxDays = 31;
                break;
            case 1:
                maxDays = 29;
                break;
            default:
                maxDays = 30;
                break;
        }
        return maxDays;

    }
    private void processCorrectResponse(String requestName, String response){
        try {
            // Expects a body holding a "response" object. Any JSON failure in this method ends in
            // processErrorResponse.
            JSONObject responseJSONObj = new JSONObject(response);
            JSONObject requestResponse = responseJSONObj.getJSONObject("response");

            if(requestName.equalsIgnoreCase("signup")){
                // This status in the body is checked separately from the HTTP status, which has
                // already been accepted as 200 or 201.
                int statusCode = requestResponse.getInt("status");
                if(statusCode == 200){
                    // Stores the credentials and starts a login before moving on.
                    UserAccountEngine.saveEmailForBackup(email);
                    UserAccountEngine.saveUserPassword(password);

                    UserAccountEngine.loginToAccount(email, password);

                    if(autoconfirm == 0){
                        Intent confIntent = new Intent(ActivityAgeOptions.this, ActivityConfirmation.class);
                        confIntent.putExtra("signup_email_address", email);
                        // Started for a result so that onActivityResult can mark
                        // isFromConfirmation when the confirmation screen returns 11000.
                        startActivityForResult(confIntent, 11000);

                        overridePendingTransition(R.anim.push_in, R.anim.push_out);
                    } else {
                        Intent mainIntent = new Intent(ActivityAgeOptions.this, ActivitySocial.class);
                        // CLEAR_TOP removes the screens above an existing ActivitySocial.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                        overridePendingTransition(0, R.anim.dismiss_out);
                    }
                }else if(statusCode == 422){
                    // The error field is itself a JSON string. Only the first key found among
                    // email, password, password_confirmation and device_id chooses the message,
                    // and any other status in the body shows nothing.
                    String errRequest = requestResponse.getString("error");
                    if(errRequest != null && errRequest.length()>0){
                        try {
                            JSONObject errorReason = new JSONObject(errRequest);
                            if(errorReason != null){
                                if(errorReason.opt("email") != null){
                                    showAlertDialog(getString(R.string.activity_new_account_email_account), getString(R.string.signup_error));
                                }else if(errorReason.opt("password") != null){
                                    showAlertDialog(getString(R.string.activity_new_account_email_password_must),getString(R.string.signup_error));
                                }else if(errorReason.opt("password_confirmation") != null){
                                    showAlertDialog(getString(R.string.pasword_confirmation_blank_text),getString(R.string.signup_error));
                                }else if(errorReason.opt("device_id") != null){
                                    showAlertDialog(getString(R.string.activity_new_account_email_account),"");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }else if(requestName.equalsIgnoreCase("updateUserWithInfo")){
                if(UserAccountEngine.userInfo != null){
                    // Copies the server's returned fields into the cached profile, so other
                    // screens read the new values.
                    UserAccountEngine.userInfo.setParameters(SocialUtility.getMapOfJSonObject(requestResponse));
                }
                Intent returnIntent = getIntent();
                // 3000 when names came with the intent, 5000 otherwise.
                if(nameUserInfo != null) {
                    setResult(3000, returnIntent);
                }else{
                    setResult(5000, returnIntent);
                }
                // When the screen is not started, it finishes without the pop transition.
                if(activityActive){
                    onBackPressed();
                }else{
                    finish();
                }

            }

        } catch (JSONException ex) {
            ex.printStackTrace();
            processErrorResponse(requestName);
        }
    }

    private void processErrorResponse(String requestName){
        // Shows the same generic message whatever the request name.
        showAlertDialog(getString(R.string.activity_backup_custom_dialog_there_was),getString(R.string.error));
    }
	/**
	 * Static so that it holds no implicit reference to the activity; only the weak reference below
	 * reaches it.
	 */
	private static class RequestHandler extends Handler {
		WeakReference<ActivityAgeOptions> parentReference;

		public RequestHandler(ActivityAgeOptions parent) {
			this.parentReference = new WeakReference<ActivityAgeOptions>(parent);
		}


		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			ActivityAgeOptions parent = parentReference.get();
			if (parent == null) {
				return;
			}
            // The overlay is hidden for every message, cancelled ones included.
            parent.loadingView.setVisibility(View.INVISIBLE);
            if(msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED){
                // The reply map carries http_status, request_name and input_stream, the last being
                // the body as text.
                Map<String, Object> response = (Map<String, Object>) msg.obj;
                int statusCode = Integer.valueOf(response.get("http_status").toString());
                String requestName = String.valueOf(response.get("request_name"));
                // Both 200 and 201 count as success; any other HTTP status goes straight to the
                // generic error.
                if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
                    String strResponse = response.get("input_stream").toString();
                    parent.processCorrectResponse(requestName, strResponse);

                } else {
                    parent.processErrorResponse(requestName);

                }
                // Removed after processing, so the same key can be reused by a later request.
                parent.requestsPerformed.remove(requestName);
            }
		}

	}

}
