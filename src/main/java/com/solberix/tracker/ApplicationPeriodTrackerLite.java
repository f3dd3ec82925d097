/*
 * Acts as the process-wide static hub of the app. The constructor publishes this Application in a
 * static field. onCreate stamps the pause time, registers lifecycle callbacks, starts MMSDK for
 * the lite package and sets up Firebase Remote Config. Almost every other static method reads or
 * writes one key in the private "PeriodTrackerLite" preferences file, while cycle, period and
 * ovulation lengths live in the database behind a lazily created NewDatabaseUtilities. The rest
 * averages cycle lengths, decides fertile days, redraws home-screen widgets, builds ad requests
 * and passes GDPR consent to mediation SDKs. Every helper goes through the static instance, so
 * none may run before the Application constructor.
 */
package com.solberix.tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.view.View;
import android.widget.RemoteViews;

import com.aerserv.sdk.AerServSdk;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.solberix.tracker.activity.ActivitySplash;
import com.solberix.tracker.activity.LifecycleHandler;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.PTModulesEngine;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.AmazonClientManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are static, so the state lives as long as the process and is shared by every
 * activity, service and widget path that calls in.
 */
public class ApplicationPeriodTrackerLite extends MultiDexApplication {

	/**
	 * The app mode is stored under "app_mode" by setAppMode. getAppMode reports 1 as 0 when the
	 * language is not English, and mode 2 switches the TTC getters and setters to their
	 * "Companion"-prefixed keys.
	 */
	public static final int DATA_SHARE_APP_MODE = 1;
	public static final int COMPANION_APP_MODE = 2;
	public static final int STANDARD_APP_MODE = 0;

	/**
	 * These three keys index the database info table through getDbInfo/setDbInfo, not the
	 * preferences file.
	 */
	public final static String DEFAULT_PERIOD_LENGTH = "PeriodDaysKey";
	public final static String DEFAULT_CYCLE_LENGTH = "DefaultCycleKey";
	public final static String OVULATION = "DefaultOvulationKey";

	/**
	 * These public tag strings are not read anywhere in this class; callers use them as preference
	 * keys or labels of their own.
	 */
	public final static String TAG_ONLINE_USER = "user_o";
	public final static String TAG_TEMPERATURE = "temperature";
	public final static String TAG_WEIGHT = "weight";
	public static final String TAG_ALARM_CUSTOM = "tag_alarm_custom";
	public static final String TAG_ALARMNAME_CUSTOM = "tag_alarmname_custom";

	/**
	 * Changed only through increaseOpenActivities and decreaseOpenActivities and read back by
	 * getOpenActivities.
	 */
	private static int openActivities = 0;

	/**
	 * Starts true, so isFromBackground reports true on a cold start until performResumeOperation
	 * first clears it.
	 */
	private static boolean isApplicationFromBackground = true;

	public static final String DELUXE_EXPORT = "deluxe_export";
	public static final String TAG_PASSWORD_USER = "password_user_new";
	public static final String TAG = "PeriodTrackerLite";
	public final static String THEME_DEFAULT = "theme_natureg_";

	/**
	 * Private keys into the shared "PeriodTrackerLite" preferences file. Each is read and written
	 * only by its own getter/setter pair below.
	 */
	private static final String TAG_UPDATE = "tag_update";
	private static final String TAG_FIRST_START = "first_start";
	private static final String TAG_FIRST_TEMP = "first_temp";
	private static final String TAG_FIRST_WEIGHT = "first_weight";
	private static final String TAG_SECRET_QUESTION = "secret_q";
	private static final String TAG_SECRET_ANSWER = "secret_a";
	private static final String TAG_SCHEDULE = "schedule";
	private static final String TAG_MONTH_CHECK_YEAR = "month_check_year";
	/**
	 * The key string says day_of_month, but setMonthlyBackupTAGS stores its dayofyear argument
	 * under it.
	 */
	private static final String TAG_MONTH_CHECK_DAY_OF_YEAR = "month_check_day_of_month";
	private static final String TAG_PASSWORD = "password_tag";
	private static final String TAG_LOGIN_STATUS = "user_login_status";
	private static final String TAG_PASSWORD_PIN = "password_pin";
	private static final String TAG_HIDE_INTIMACY = "tag_hide_intimacy";
	private static final String TAG_HIDE_OVUL_AND_FERTILE = "tag_hide_ovul_and_fertile";
	/**
	 * TAG_APP_PAUSE and TAG_THEME are public, so callers can also read those entries directly from
	 * getSharedPreferences().
	 */
	public static final String TAG_APP_PAUSE = "tag_app_pause";
	public static final String TAG_THEME = "tag_theme";
	private static final String TAG_ALARM_PERIOD = "tag_alarm_period";
	private static final String TAG_ALARM_FERTILITY = "tag_alarm_fertility";
	private static final String TAG_ALARM_OVULATION = "tag_alarm_ovulation";
	private static final String TAG_SHOW_DAY_CYCLE = "tag_show_day_cycle";
	private static final String TAG_SEVEN_DAYS_CHECK = "seven_days_check";
	private static final String TAG_SEVEN_DAYS_CHECK_YEAR = "seven_days_check_year";
	private static final String TAG_SEVEN_DAYS_PERIOD_EXPIRED = "tag_seven_days_period_expired";
	private static final String TAG_BACKUP_STRING = "tag_backup_string";
	private static final String TAG_MON_SUN_CALENDAR = "tag_mon_sun_calendar";
	private static final String TAG_CLICKED_CALENDAR_ICON_NAME = "tag_clicked_calendar_icon_name";
	private static final String TAG_SET_LOCALE = "tag_set_locale";
	private static final String TAG_LOCK_LOCALE = "tag_lock_locale";

	/**
	 * Boolean key behind hasMigratedPassword/setHasMigratedPassword; it defaults to false when
	 * never written.
	 */
	private final static String TAG_MIGRATED_PASSWORD = "migrated_password_status";

	/**
	 * Both activity slots are set and read only through the accessors at the end of the class.
	 * Each stays null until a caller stores an activity.
	 */
	private static Activity topMostSocialActivity = null;
	private static Activity appTopMostActivity = null;
	private static boolean isHomePageInstanceCreated = false;

	/**
	 * Returned unchanged by getSocialVersion.
	 */
	private static final int SOCIAL_SERVICE_VERSION_NUMBER = 7;

	/**
	 * Created on first use by getDatabaseUtilities and reused for the rest of the process.
	 */
	private static NewDatabaseUtilities databaseUtilities;

	/**
	 * Both requests are null until a create method builds them, and cleanupAdRequests sets them
	 * back to null. Their getters hide them in the deluxe build.
	 */
	private static PublisherAdRequest publisherAdRequest;
	private static PublisherAdRequest calendarPublisherAdRequest;

	/**
	 * Assigned in initFirebaseRemoteConfig during onCreate. refreshFirebaseRemoteConfig
	 * dereferences it, so any resume must come after onCreate.
	 */
	public static FirebaseRemoteConfig mFirebaseRemoteConfig;


	/**
	 * Returned unchanged by getPTDataShareServiceVersion.
	 */
	private static final int PTDataShareServiceVersion = 7;

	/**
	 * Passed as the enable flag of debugLog by the isLite and lockLocaleToEN logging calls.
	 */
	private static final boolean enableLogger = true;

	/**
	 * Resolves the twelve month names through the instance's resources each time it is called, so
	 * they follow the locale active at that moment. Index 0 is January and index 11 is December.
	 */
	public static String[] getMonthsList() {
		final String[] months = new String[] { getStrFromStringsXML(R.string.january),
				getStrFromStringsXML(R.string.february), getStrFromStringsXML(R.string.march),
				getStrFromStringsXML(R.string.april), getStrFromStringsXML(R.string.may),
				getStrFromStringsXML(R.string.june), getStrFromStringsXML(R.string.july),
				getStrFromStringsXML(R.string.august), getStrFromStringsXML(R.string.september),
				getStrFromStringsXML(R.string.october), getStrFromStringsXML(R.string.november),
				getStrFromStringsXML(R.string.december) };

		return months;
	}

	public static long getAppPaused() {
		// The current time is only the fallback for a missing key. onCreate writes the key before
		// anything else, so after startup the stored pause time is returned.
		long defaultTime = System.currentTimeMillis();
		return getSharedPreferences().getLong(TAG_APP_PAUSE, defaultTime);
	}

	/**
	 * Written only by the constructor. Every static helper that touches resources, preferences or
	 * system services depends on it being non-null.
	 */
	private static ApplicationPeriodTrackerLite instance;
	public static String serverType = "Production";
	/**
	 * Built on first call to getAmazonClientMgr and kept for the process lifetime.
	 */
	private static AmazonClientManager awsClientManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Records the launch time under TAG_APP_PAUSE first, so getAppPaused has a real value from
		// the start.
		setAppPaused(System.currentTimeMillis());
		// The LifecycleHandler receives activity lifecycle callbacks for every activity in this
		// process.
		this.registerActivityLifecycleCallbacks(new LifecycleHandler());
		// MMSDK is started only when the package is the lite one. An MMException is printed and
		// startup carries on without it.
		if (isLite()) {
			try {
				MMSDK.initialize(this);
			} catch (MMException e) {
				e.printStackTrace();
			}
		}
		// Done last in onCreate. refreshFirebaseRemoteConfig, reached through resumeTasks, needs
		// mFirebaseRemoteConfig to exist already.
		initFirebaseRemoteConfig();
	}

	public static String getStrFromStringsXML(int resID) {
		// Dereferences the static instance, so calling this before the Application is constructed
		// throws a NullPointerException.
		return instance.getString(resID);
	}

	public static boolean isDeluxe() {
		// The build variant is decided only by the package name. A package other than the deluxe
		// and lite names makes both isDeluxe and isLite false.
		return getInstance().getPackageName().equals("com.solberix.tracker.deluxe");
	}

	public static boolean isLite() {
		// Logs every call through DisplayLogger and then answers by comparing the package name
		// with the lite package.
		if (getInstance().getPackageName().equals("com.solberix.tracker.lite")) {
			DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "isLite-> true");
			return true;
		} else {
			DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "isLite-> false");
			return false;
		}
	}

	public static boolean isDeluxeMode() {
		// Plain alias of isDeluxe, used by getSkin.
		return isDeluxe();
	}

	public static void setAppPaused(long time) {
		// Stores the time with apply, which writes to disk asynchronously while the in-memory
		// value is readable at once.
		getSharedPreferences().edit().putLong(TAG_APP_PAUSE, time).apply();
	}

	public ApplicationPeriodTrackerLite() {
		// Android builds the Application object before any other component of the process, which
		// is what lets the static getters work from activities and services.
		instance = this;
	}

	public static void setSkin(String theme) {
		getSharedPreferences().edit().putString(TAG_THEME, theme).apply();
	}

	public static String getSkin() {
		// Outside the deluxe build the stored theme is ignored and THEME_DEFAULT is always
		// returned. Deluxe falls back to THEME_DEFAULT only when nothing was saved.
		return !isDeluxeMode() ? THEME_DEFAULT : getSharedPreferences().getString(TAG_THEME, THEME_DEFAULT);
	}

	public static ApplicationPeriodTrackerLite getInstance() {
		return instance;
	}

	public static int getVersion() {
		// Returns the previously stored value, or 0 when the key has never been written.
		int result = getSharedPreferences().getInt(TAG_UPDATE, 0);
		// Any non-negative stored value is overwritten with 1730. The first call on a fresh
		// install therefore returns 0, and later calls return 1730.
		if (result >= 0) {
			getSharedPreferences().edit().putInt(TAG_UPDATE, 1730).apply();
		}
		return result;
	}

	public static boolean isFirstStart() {
		return getSharedPreferences().getBoolean(TAG_FIRST_START, true);
	}

	public static void setFirstStartFalse() {
		// Clearing the flag also switches temperature units to Fahrenheit. The getVersion call is
		// made only for its side effect of storing the version number.
		getSharedPreferences().edit().putBoolean(TAG_FIRST_START, false).apply();
		TemperatureWeightUtils.setFahrenheit();
		getVersion();
	}

	public static boolean isFirstTemp() {
		// Read-and-clear: this returns true once, on the first call, and false on every later
		// call. The same holds for isFirstWeight.
		boolean result = getSharedPreferences().getBoolean(TAG_FIRST_TEMP, true);
		if(result) {
			getSharedPreferences().edit().putBoolean(TAG_FIRST_TEMP, false).apply();
		}
		return result;
	}

	public static boolean isFirstWeight() {
		boolean result = getSharedPreferences().getBoolean(TAG_FIRST_WEIGHT, true);
		if (result) {
			getSharedPreferences().edit().putBoolean(TAG_FIRST_WEIGHT, false).apply();
		}
		return result;
	}

	public static String getSecretQuestion() {
		return getSharedPreferences().getString(TAG_SECRET_QUESTION, "");
	}

	public static void setSecretQuestion(String question) {
		getSharedPreferences().edit().putString(TAG_SECRET_QUESTION, question).apply();
	}

	public static void setSecretAnswer(String answer) {
		getSharedPreferences().edit().putString(TAG_SECRET_ANSWER, answer).apply();
	}

	public static boolean checkQuestion(String answer) {
		// The stored answer is compared ignoring case, so "Paris" matches "paris". A null argument
		// gives false, because equalsIgnoreCase(null) returns false.
		String right = getSharedPreferences().getString(TAG_SECRET_ANSWER, "");
		if (right.equalsIgnoreCase(answer)) {
			return true;
		} else
			return false;
	}

	public static SharedPreferences getSharedPreferences() {
		// One private preferences file holds every flag, counter and string this class manages.
		return instance.getSharedPreferences("PeriodTrackerLite", MODE_PRIVATE);
	}

	public static SharedPreferences getSharedPreferencesOfFile(String fileName, int modePrivate)
	{
		// Opens a different, named preferences file. getAmazonClientMgr uses it to keep AWS
		// credentials apart from the main file.
		return instance.getSharedPreferences(fileName, modePrivate);
	}

	public static boolean isPasswordProtected() {
		return getSharedPreferences().getBoolean(TAG_PASSWORD, false);
	}

	public static String getPasscode() {
		return getSharedPreferences().getString(TAG_PASSWORD_PIN, "");
	}

	public static void setPasswordProtect(boolean prot, String pin) {
		// The flag is written first and on its own. Turning protection off writes only the flag
		// and leaves the stored PIN as it was.
		getSharedPreferences().edit().putBoolean(TAG_PASSWORD, prot).apply();

		if(prot) {
			getSharedPreferences().edit().putString(TAG_PASSWORD_PIN, pin).apply();
		}
	}

	public static int getPasscodeAttempsNumber() {
		// Counts failed passcode entries under "PASSWORD_FAILED_ATTEMPS", the same key the setter
		// and setClearFailedAttempToOpenPasscode write.
		return getSharedPreferences().getInt("PASSWORD_FAILED_ATTEMPS", 0);
	}

	public static void setFailedAttemptsToOpenPasscode(int numberOfAttempts) {
		getSharedPreferences().edit().putInt("PASSWORD_FAILED_ATTEMPS", numberOfAttempts).apply();
	}

	public static void setClearFailedAttempToOpenPasscode() {
		setFailedAttemptsToOpenPasscode(0);
	}

	public static void setPasscodeDelayTimeEnd(Calendar endDelayTime) {

		// A null calendar is stored as 0, which getPasscodeDelayTimeEnd reads back as no delay at
		// all.
		long timeInMillis = 0;
		if (endDelayTime != null) {
			timeInMillis = endDelayTime.getTimeInMillis();
		}

		getSharedPreferences().edit().putLong("PASSWORD_FAILED_DELAY_END_MILLIS", timeInMillis).apply();
	}

	public static void setClearPasscodeDelayTimeEnd() {
		getSharedPreferences().edit().putLong("PASSWORD_FAILED_DELAY_END_MILLIS", 0).apply();
	}

	public static Calendar getPasscodeDelayTimeEnd() {

		Calendar requestDateTime = null;
		long savedTimeMillis = getSharedPreferences().getLong("PASSWORD_FAILED_DELAY_END_MILLIS", 0);

		// Only a positive stored value produces a Calendar. Both 0 and a missing key return null.
		if (savedTimeMillis > 0) {
			requestDateTime = Calendar.getInstance();
			requestDateTime.setTimeInMillis(savedTimeMillis);
		}

		return requestDateTime;
	}

	public static void setRealElapsedTimeForPasscodeDelay(long timeInMillis)
	{
		// Holds an elapsed-time reading for the passcode delay, with 0 returned when nothing was
		// stored.
		getSharedPreferences().edit().putLong("PASSWORD_FAILED_DELAY_ELAPSED_TIME", timeInMillis).apply();
	}

	public static long getRealElapsedTimeForPasscodeDelay()
	{
		return getSharedPreferences().getLong("PASSWORD_FAILED_DELAY_ELAPSED_TIME", 0);
	}

	public static void setRebootedRealElapsedTime()
	{
		// Read-modify-write of the reboot counter. For example, a stored 2 becomes 3 after one
		// call, and setClearRealElapsedTimeIsRebooted sets it back to 0.
		int rebootCount = getRealElapsedTimeIsRebootedCount() + 1;
		getSharedPreferences().edit().putInt("PASSWORD_ELAPSED_TIME_REBOOTED", rebootCount).apply();
	}

	public static void setClearRealElapsedTimeIsRebooted()
	{
		getSharedPreferences().edit().putInt("PASSWORD_ELAPSED_TIME_REBOOTED", 0).apply();
	}

	public static int getRealElapsedTimeIsRebootedCount()
	{
		return getSharedPreferences().getInt("PASSWORD_ELAPSED_TIME_REBOOTED", 0);
	}

	public static void saveSocialState() {
		// Saves UserAccountEngine's current status as an int. getSocialState returns 0 when
		// nothing was saved.
		getSharedPreferences().edit().putInt("SOCIAL_USERSTATE", UserAccountEngine.getIntOfCurrentStatus()).apply();
	}

	public static int getSocialState() {
		return getSharedPreferences().getInt("SOCIAL_USERSTATE", 0);
	}

	public static boolean hasShownGroupOnboard() {
		// The three onboarding flags start false and can only be turned on here. No method of this
		// class sets them back to false.
		return getSharedPreferences().getBoolean("ONBOARD_GROUP", false);
	}

	public static void setHasShownGroupOnboard() {
		getSharedPreferences().edit().putBoolean("ONBOARD_GROUP", true).apply();
	}

	public static boolean hasShownChatOnboard() {
		return getSharedPreferences().getBoolean("ONBOARD_CHAT", false);
	}

	public static void setHasShownChatOnboard() {
		getSharedPreferences().edit().putBoolean("ONBOARD_CHAT", true).apply();
	}

	public static boolean hasShownFeedOnboard() {
		return getSharedPreferences().getBoolean("ONBOARD_FEED", false);
	}

	public static void setHasShownFeedOnboard() {
		getSharedPreferences().edit().putBoolean("ONBOARD_FEED", true).apply();
	}

	public static boolean hasUserLoggedInMoreThanOnce() {
		return getSharedPreferences().getBoolean("HAS_LOGGED_MORE_THAN_ONCE", false);
	}

	public static void sethasUserLoggedInMoreThanOnce() {
		getSharedPreferences().edit().putBoolean("HAS_LOGGED_MORE_THAN_ONCE", true).apply();
	}

	public static boolean hasInternetConnection() {
		// getActiveNetworkInfo returns null when no network is active, so that case counts as
		// offline along with a network that is not yet connected.
		ConnectivityManager connMgr = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	public static boolean isSocialModerator() {
		return getSharedPreferences().getBoolean("SOCIAL_IS_MODERATOR_MODE", false);
	}

	public static void setIsSocialModerator(boolean flag) {
		getSharedPreferences().edit().putBoolean("SOCIAL_IS_MODERATOR_MODE", flag).apply();
	}

	public static NewDatabaseUtilities getDatabaseUtilities() {
		// The application context is used so the helper does not hold on to a short-lived
		// activity.
		if (databaseUtilities == null) {
			databaseUtilities = new NewDatabaseUtilities(instance.getApplicationContext());
		}

		return databaseUtilities;
	}

	public static int getCurrentPeriodExtensionDays() {
		return 7;
	}

	/**
	 * The limit is the default period length plus the fixed 7 extension days. For example, a
	 * default of 5 gives a limit of 12.
	 */
	public static int getCurrentPeriodLengthLimit() {
		return getDefaultPeriodLength() + getCurrentPeriodExtensionDays();
	}

	public static int getDefaultCycleLength() {
		// Read from the database info table through getDbInfo, as are getDefaultPeriodLength and
		// getOvulation.
		return getDatabaseUtilities().getDbInfo(DEFAULT_CYCLE_LENGTH);
	}

	public static void setDefaultCycleLength(int defaultCycleLength, boolean shouldProcessChangeOnce) {
		// The two-argument setters pass shouldProcessChangeOnce straight to setDbInfo, and the
		// one-argument forms call the shorter setDbInfo overload.
		getDatabaseUtilities().setDbInfo(DEFAULT_CYCLE_LENGTH, defaultCycleLength, shouldProcessChangeOnce);
	}

	public static void setDefaultCycleLength(int defaultCycleLength) {
		getDatabaseUtilities().setDbInfo(DEFAULT_CYCLE_LENGTH, defaultCycleLength);
	}

	public static int getDefaultPeriodLength() {
		return getDatabaseUtilities().getDbInfo(DEFAULT_PERIOD_LENGTH);
	}

	public static void setDefaultPeriodLength(int defaultPeriodLength, boolean shouldProcessChangeOnce) {
		getDatabaseUtilities().setDbInfo(DEFAULT_PERIOD_LENGTH, defaultPeriodLength, shouldProcessChangeOnce);
	}

	public static void setDefaultPeriodLength(int defaultPeriodLength) {
		getDatabaseUtilities().setDbInfo(DEFAULT_PERIOD_LENGTH, defaultPeriodLength);
	}

	public static int getOvulation() {
		return getDatabaseUtilities().getDbInfo(OVULATION);
	}

	public static void setOvulation(int ovulation, boolean shouldProcessChangeOnce) {
		getDatabaseUtilities().setDbInfo(OVULATION, ovulation, shouldProcessChangeOnce);
	}

	public static void setOvulation(int ovulation) {
		getDatabaseUtilities().setDbInfo(OVULATION, ovulation);
	}

	public static boolean isAverageCycleLockedToDefault() {
		// The lock is stored as an int, and only an exact 1 counts as locked.
		return getDatabaseUtilities().getDbInfo("AlwaysDefaultCycleKey") == 1;
	}

	public static UserProfile getLoggedUser() {
		// Returns UserAccountEngine's static userInfo object directly rather than a copy made
		// here.
		return UserAccountEngine.userInfo;
	}

	public static boolean hasMigratedPassword() {
		return getSharedPreferences().getBoolean(TAG_MIGRATED_PASSWORD, false);
	}

	public static void setHasMigratedPassword(boolean hasMigrated) {
		getSharedPreferences().edit().putBoolean(TAG_MIGRATED_PASSWORD, hasMigrated).apply();
	}

	public static void saveLoginStatusForBackup(String status) {
		getSharedPreferences().edit().putString(TAG_LOGIN_STATUS, status).apply();
	}

	public static String getLoginStatusForBackup() {
		return getSharedPreferences().getString(TAG_LOGIN_STATUS, "");
	}

	public static void lockAverageCycleLengthToDefault(boolean set, boolean shouldProcessChangeOnce) {
		// Stores true as 1 and false as 0, matching the == 1 test in
		// isAverageCycleLockedToDefault.
		getDatabaseUtilities().setDbInfo("AlwaysDefaultCycleKey", set ? 1 : 0, shouldProcessChangeOnce);
	}

	public static void lockAverageCycleLengthToDefault(boolean set) {
		getDatabaseUtilities().setDbInfo("AlwaysDefaultCycleKey", set ? 1 : 0);
	}

	public static void lockLocaleToEN(boolean set) {
		DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "lockLocaleToEN->" + set);
		getSharedPreferences().edit().putBoolean(TAG_LOCK_LOCALE, set).apply();
	}

	public static boolean isLocaleLockedToEN() {
		// Reads the flag twice, once for the log line and once for the result. Its default is
		// false.
		DisplayLogger.instance().debugLog(false, "ApplicationPeriodTrackerLite", "isLocaleLockedToEN->" + getSharedPreferences().getBoolean(TAG_LOCK_LOCALE, false));
		return getSharedPreferences().getBoolean(TAG_LOCK_LOCALE, false);
	}

	public static void saveLocale(String locale) {
		if("".matches(getLocale())) {
			
		}
		// Overwrites the string that getLocale returns, with no check on the new value.
		getSharedPreferences().edit().putString(TAG_SET_LOCALE, locale).apply();
	}

	public static void setAccountInActive(boolean flag) {
		// Stores the "CREATED_ACCOUNT" flag that hasActivationExpired combines with the account
		// status.
		getSharedPreferences().edit().putBoolean("CREATED_ACCOUNT", flag).apply();
	}

	public static boolean hasActivationExpired() {
		// Both conditions must hold: the account status is INVALID and the "CREATED_ACCOUNT" flag
		// was set to true.
		return UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID && getSharedPreferences().getBoolean("CREATED_ACCOUNT", false);
	}

	public static void setNoAccountNotificationStatusTapped(boolean flag) {
		getSharedPreferences().edit().putBoolean("NO_ACCOUNT_NOTIFICATION", flag).apply();
	}

	public static boolean isNoAccountNotificationStatusTapped() {
		return getSharedPreferences().getBoolean("NO_ACCOUNT_NOTIFICATION", false);
	}

	public static void setNoAccountNoficationLastShownDate(int dateYmd) {
		// The date is kept as a yyyyMMdd integer, the same form CommonUtils.getTodayYyyyMmDd
		// produces.
		getSharedPreferences().edit().putInt("NO_ACCOUNT_NOTIFICATION_LAST_DATE", dateYmd).apply();
	}

	public static int getNoAccountNoficationLastShownDate() {
		int today = CommonUtils.getTodayYyyyMmDd();
		// With no stored value the default is today's date, so callers see "last shown today" on a
		// fresh install.
		return getSharedPreferences().getInt("NO_ACCOUNT_NOTIFICATION_LAST_DATE", today);
	}

	public static String getLocale() {
		DisplayLogger.instance().debugLog(false, "ApplicationPeriodTrackerLite", "getLocale->" + getSharedPreferences().getString(TAG_SET_LOCALE, ""));
		return getSharedPreferences().getString(TAG_SET_LOCALE, "");
	}

	public static int getAverageCycleLength() {
		// When the user has locked the average, the stored default is returned without reading any
		// periods.
		if (isAverageCycleLockedToDefault()) {
			return getDefaultCycleLength();
		}

		// Walks the list returned by getStartPeriodsDesc from index 0. Each entry is paired with
		// the one just before it in the list.
		final ArrayList<Periods> periodsForAdding = getDatabaseUtilities().getStartPeriodsDesc();

		final ArrayList<Integer> cycleList = new ArrayList<>();
		for (int indexCounter = 0; indexCounter < periodsForAdding.size(); indexCounter++) {
			// This check runs before a length is added, so at most three lengths are collected.
			if (cycleList.size() >= 3) {
				break;
			}

			final Periods per = periodsForAdding.get(indexCounter);
			// A period of type 3 ends the walk, so that entry and every later entry in the list
			// are ignored.
			if (per.getType() == 3) {
				break;
			}

			// Index 0 has no earlier neighbour, so n periods can yield at most n-1 lengths.
			if (indexCounter > 0) {
				final Periods afterPeriod = periodsForAdding.get(indexCounter - 1);

				final int cycleLength = PeriodUtils.getCycleLength(per.getYyyymmdd(), afterPeriod.getYyyymmdd());

				// Lengths that PeriodUtils marks as outside the valid range are skipped, but the
				// walk goes on to the next pair.
				if (PeriodUtils.isCycleLengthOutsideValidRange(cycleLength)) {
					continue;
				}

				cycleList.add(Integer.valueOf(cycleLength));
			}
		}

		int calculatedAverage = 0;
		int sum = 0;

		if (cycleList.size() > 0) {
			for (Integer length : cycleList) {
				sum += length.intValue();
			}
			// The mean is rounded to the nearest day. For example, lengths of 28, 30 and 31 sum to
			// 89, and 89/3 = 29.67 rounds to 30.
			calculatedAverage = (int) Math.round((sum * 1.0) / cycleList.size());
		}

		// No usable lengths leaves the average at 0, so the stored default cycle length is
		// returned instead.
		if (calculatedAverage <= 0) {
			return getDefaultCycleLength();
		}

		return calculatedAverage;
	}

	public static boolean isFertileDay() {
		Calendar today = Calendar.getInstance();
		// Only a last start period of type 0 is considered. A null result or any other type gives
		// false.
		Periods lastStartPeriod = getDatabaseUtilities().getLastStartPregPeriod();
		if (lastStartPeriod != null && lastStartPeriod.getType() == 0) {
			// The ovulation day is worked out from that period's start date, and the result
			// depends on whether TTC mode is on.
			int ovulationYyymmdd = PeriodUtils.getOvulationYyyymmddForPeriod(lastStartPeriod.getYyyymmdd(), TTCManager.isTTCModeEnabled());

			Calendar ovulation = CalendarViewUtils.getCalendarFromYyyymmdd(ovulationYyymmdd);

			DisplayLogger.instance().debugLog(true, "Lite", "dayDiff->" + ovulationYyymmdd);

			// The signed day difference comes from getDifferenceInDaysWithoutAbs, so the window
			// below relies on that method's sign convention.
			int dayDiff = CalendarViewUtils.getDifferenceInDaysWithoutAbs(today, ovulation);

			DisplayLogger.instance().debugLog(true, "Lite", "dayDiff->" + dayDiff);

			// Both bounds are inclusive, giving a seven-day window: the five values -5 to -1, plus
			// 0 and 1.
			if (dayDiff >= -5 && dayDiff <= 1) {
				return true;
			}
		}
		return false;
	}

	public static Map<String, Object> getWidgetUpdateInfo() {
		// The map always holds two keys. "is_period_status" is a Boolean, and "day_count" is the
		// cycle day during a period or otherwise the days left.
		Map<String, Object> result = new HashMap<>();

		int cycleDay = PeriodUtils.getCycleDayNumber();
		if (PeriodUtils.isCycleDayWithinCurrentPeriodDays(cycleDay)) {
			result.put("is_period_status", true);
			result.put("day_count", cycleDay);
		} else {
			int daysLeft = PeriodUtils.getDaysLeft();
			result.put("is_period_status", false);
			result.put("day_count", daysLeft);
		}
		return result;
	}

	public static void updateWidget(Context _context) {
		// Collects the ids of every placed MyWidgetProvider widget and redraws them all.
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(_context);
		final ComponentName thisWidget = new ComponentName(_context, MyWidgetProvider.class);
		final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		broadCastUpdateWidget(_context, allWidgetIds);
	}

	public static void broadCastUpdateWidget(final Context _context, int[] appWidgetIDs) {
		// The intent only carries the widget ids. It is handed directly to
		// startUpdatingWidgetViews in this process, which reads nothing else from it.
		Intent intent = new Intent(_context.getApplicationContext(), UpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIDs);
		startUpdatingWidgetViews(intent);
	}

	public static void setBackupSchedule(String schedule) {
		getSharedPreferences().edit().putString(TAG_SCHEDULE, schedule).apply();
	}

	public static String getBackupSchedule() {
		// The literal "schedule" is the same key as TAG_SCHEDULE, and "Monthly" is returned when
		// no schedule was saved.
		return getSharedPreferences().getString("schedule", "Monthly");
	}

	public static void clearMonthlyBackup() {
		// Writes the same 2002 that getMonthlyBackupYear uses as its default, so a cleared state
		// reads the same as one never set.
		getSharedPreferences().edit().putInt(TAG_MONTH_CHECK_YEAR, 2002).apply();
	}

	public static void setMonthlyBackupTAGS(int year, int dayofyear) {
		// The year and the day are committed in two separate apply calls.
		getSharedPreferences().edit().putInt(TAG_MONTH_CHECK_YEAR, year).apply();
		getSharedPreferences().edit().putInt(TAG_MONTH_CHECK_DAY_OF_YEAR, dayofyear).apply();
	}

	public static int getMonthlyBackupYear() {
		return getSharedPreferences().getInt(TAG_MONTH_CHECK_YEAR, 2002);
	}

	public static int getMonthlyBackupDayOfYear() {
		return getSharedPreferences().getInt(TAG_MONTH_CHECK_DAY_OF_YEAR, 3);
	}

	public static boolean didUserLoginFromLogout() {
		// Delegates to the generic boolean helpers, so the flag defaults to false.
		return getBooleanValueFromSharedPreferencesWithFalseDefault("USER_LOGGED_IN_FROM_LOGOUT");
	}

	public static void setDidUserLoginFromLogout(boolean state) {
		setBooleanValueToSharedPreferences("USER_LOGGED_IN_FROM_LOGOUT", state);
	}

	public static boolean isHideIntimacy() {
		return getSharedPreferences().getBoolean(TAG_HIDE_INTIMACY, false);
	}

	public static boolean isHideOvulAndFertility() {
		return getSharedPreferences().getBoolean(TAG_HIDE_OVUL_AND_FERTILE, false);
	}

	public static void setHideIntimacy(boolean res) {
		getSharedPreferences().edit().putBoolean(TAG_HIDE_INTIMACY, res).apply();
	}

	public static void setHideOvulAndFertility(boolean res) {
		getSharedPreferences().edit().putBoolean(TAG_HIDE_OVUL_AND_FERTILE, res).apply();
	}

	public static void setAlarmPeriod(int value, String message) {
		// The int is appended to the key. For example, value 3 uses the key "tag_alarm_period3",
		// giving each value its own message slot. The fertility and ovulation alarms follow the
		// same scheme.
		getSharedPreferences().edit().putString(TAG_ALARM_PERIOD + value, message).apply();

	}

	public static String getAlarmPeriod(int value) {
		return getSharedPreferences().getString(TAG_ALARM_PERIOD + value, "");
	}

	public static void setAlarmFertility(int value, String message) {
		getSharedPreferences().edit().putString(TAG_ALARM_FERTILITY + value, message).apply();
	}

	public static String getAlarmFertility(int value) {
		return getSharedPreferences().getString(TAG_ALARM_FERTILITY + value, "");
	}

	public static void setAlarmOvulation(int value, String message) {
		getSharedPreferences().edit().putString(TAG_ALARM_OVULATION + value, message).apply();
	}

	public static String getAlarmOvulation(int value) {
		return getSharedPreferences().getString(TAG_ALARM_OVULATION + value, "");
	}

	public static void setShowDayCycle(boolean set) {
		getSharedPreferences().edit().putBoolean(TAG_SHOW_DAY_CYCLE, set).apply();
	}

	public static boolean isShowDayCycle() {
		return getSharedPreferences().getBoolean(TAG_SHOW_DAY_CYCLE, false);
	}

	public static void setSevenDaysCheck(int value) {
		getSharedPreferences().edit().putInt(TAG_SEVEN_DAYS_CHECK, value).apply();
	}

	public static int getSevenDaysCheck() {
		// Both seven-day check values read -2 when never written.
		return getSharedPreferences().getInt(TAG_SEVEN_DAYS_CHECK, -2);
	}

	public static void setSevenDaysCheckYear(int value) {
		getSharedPreferences().edit().putInt(TAG_SEVEN_DAYS_CHECK_YEAR, value).apply();
	}

	public static int getSevenDaysCheckYear() {
		return getSharedPreferences().getInt(TAG_SEVEN_DAYS_CHECK_YEAR, -2);
	}

	public static void setSevenDaysPeriodExpired(boolean set) {
		getSharedPreferences().edit().putBoolean(TAG_SEVEN_DAYS_PERIOD_EXPIRED, set).apply();
	}

	public static boolean isSevenDaysPeriodExpired() {
		return getSharedPreferences().getBoolean(TAG_SEVEN_DAYS_PERIOD_EXPIRED, false);
	}

	public static void setLastBackup(String date) {
		DisplayLogger.instance().debugLog(true, "**** ApplicationPTLite", "setLastBackup->"+ date);
		getSharedPreferences().edit().putString(TAG_BACKUP_STRING, date).apply();
	}

	public static String getLastBackup() {
		// "never" is the value shown until a backup date has been saved.
		return getSharedPreferences().getString(TAG_BACKUP_STRING, "never");
	}

	public static boolean isMonSunCalendar() {
		return getSharedPreferences().getBoolean(TAG_MON_SUN_CALENDAR, false);
	}

	public static void setMonSunCalendar(boolean res) {
		getSharedPreferences().edit().putBoolean(TAG_MON_SUN_CALENDAR, res).apply();
	}

	public static AmazonClientManager getAmazonClientMgr() {

		if(awsClientManager == null)
		{
			// The AmazonClientManager gets its own preferences file, separate from the main
			// "PeriodTrackerLite" file.
			awsClientManager = new AmazonClientManager(getSharedPreferencesOfFile("com.solberix.tracker.utils.AwsCredentials", Context.MODE_PRIVATE));
		}

		return awsClientManager;
	}

	public static int getSocialVersion() {
		return SOCIAL_SERVICE_VERSION_NUMBER;
	}

	public static boolean isFromBackground() {
		// Logs every read through DisplayLogger, then returns the flag kept by
		// applicationGoingToBackground.
		DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "isFromBackground()-->" + isApplicationFromBackground);
		return isApplicationFromBackground;
	}

	public static void applicationGoingToBackground(boolean flag) {
			DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "applicationGoingToBackground()-->" + flag);
			isApplicationFromBackground = flag;
	}

	public static void performResumeOperation() {
		DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "-------RESUMING------");
		// The tasks run before the flag is cleared, so code reached from resumeTasks still sees
		// isFromBackground as true.
		resumeTasks();
		applicationGoingToBackground(false);
	}

	public static void performToBackgroundOperation() {
		DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "-------SUSPENDING------");
		// The engines are stopped before the flag is set, mirroring the order used on resume.
		suspendTasks();
		applicationGoingToBackground(true);
	}

	private static void resumeTasks() {
		DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "------resumeTasks-----");
        // On resume the module engines start, then remote config is refreshed, and in the lite
        // build only the native custom ad is loaded.
        PTModulesEngine.startEnginges();
		refreshFirebaseRemoteConfig();
		if (isLite()) {
            DFPAdViewHelper.getSharedInstance().loadNativeCustomAd();
        }
	}

    private static void suspendTasks() {
		DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "------suspendTasks-----");
        // Stops the engines, and in the lite build only unloads the native ad that resumeTasks
        // loaded.
        PTModulesEngine.stopEngines();

		if (isLite()) {
			DFPAdViewHelper.getSharedInstance().unloadNativeCustomAd();
        }
    }

	public static String getAndroidId() {
		final String commonAndroidIDBugValue = "9774d56d682e549c";
		String uniqueID = android.provider.Settings.Secure.getString(getInstance().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		// A null ANDROID_ID, or one equal to commonAndroidIDBugValue, is treated as missing and
		// reported as an empty string.
		if ((null == uniqueID) || (uniqueID.compareTo(commonAndroidIDBugValue) == 0)) {
			uniqueID = "";
		}
		return uniqueID;
	}

	public static String getUUIDDeviceID() {
		final String UUID_FOR_DEVICE_ID = "UUID_FOR_DEVICE_ID";

		// null is the default here, so a missing key is told apart from any stored value.
		String uuidDeviceID = getSharedPreferences().getString(UUID_FOR_DEVICE_ID, null);

		if (uuidDeviceID == null) {
			// A random UUID is created and saved once. Every later call returns the same string
			// until the preferences are cleared.
			uuidDeviceID = UUID.randomUUID().toString();
			getSharedPreferences().edit().putString(UUID_FOR_DEVICE_ID, uuidDeviceID).apply();
		}

		DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "getUUIDDeviceID: " + uuidDeviceID);

		return uuidDeviceID;
	}

	/**
	 * Method to check if passed integer in yyyyMMdd format is
	 * more than 30 days in the future.
     */
	public static boolean isDateFarFromFuture(int periodYyyymmdd) {
		// SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls into
		// the next year rather than failing to parse.
		SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyyMMdd");
		try {
			Date periodDate = yyyymmdd.parse(Integer.toString(periodYyyymmdd));
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getDefault());
			cal.add(Calendar.DAY_OF_MONTH, 30); // adds 30 days
			// The limit keeps the current time of day, while the parsed date is midnight. A date
			// exactly 30 days ahead is therefore not after it, but 31 days ahead is.
			Date todayDatePlusMonth = cal.getTime();

			if (periodDate != null && todayDatePlusMonth != null) {
				if (periodDate.after(todayDatePlusMonth)) {
					return true;
				}
			}
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public static boolean removeCustomAlarm(String alarmName, String customAlarmTag) {
		// A list is stored as one ";"-joined string under customAlarmTag, and null comes back when
		// no string is stored.
		ArrayList<String> alarmSet = getCustomAlarmArray(customAlarmTag);
		boolean hasRemoved = false;

		DisplayLogger.instance().debugLog(true, "removeCustomAlarm", "alarmName " + alarmName);

		if (null != alarmSet) {
			if (alarmSet.contains(alarmName)) {
				// ArrayList.remove(Object) drops only the first matching name.
				alarmSet.remove(alarmName);
				hasRemoved = true;
			}
		}

		String convertToString = convertCustomArrayListToString(alarmSet);

		DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "removeCustomAlarm->convertToString " + convertToString);

		// An emptied list is written as null. Putting null in SharedPreferences removes the key,
		// so getCustomAlarmArray then returns null.
		if (null != convertToString && convertToString.length() > 0) {
			getSharedPreferences().edit().putString(customAlarmTag, convertToString).apply();
		} else {
			getSharedPreferences().edit().putString(customAlarmTag, null).apply();
		}

		return hasRemoved;
	}

	public static boolean addCustomAlarm(String alarmName, String customAlarmTag) {
		// Alarm names must not contain ";", because that character separates the stored entries.
		ArrayList<String> alarmSet = getCustomAlarmArray(customAlarmTag);

		boolean hasAdded = false;

		if (null == alarmSet) {
			alarmSet = new ArrayList<>();
			alarmSet.add(alarmName);
			hasAdded = true;
		} else {
			// A name already present is removed and appended again, which moves it to the end. For
			// example, stored "a;b" plus "a" becomes "b;a". The result is always true.
			if (alarmSet.contains(alarmName)) {
				alarmSet.remove(alarmName);
			}

			alarmSet.add(alarmName);
			hasAdded = true;
		}

		String convertToString = convertCustomArrayListToString(alarmSet);

		DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "addCustomAlarmName->convertToString " + convertToString);

		// The joined string is never null here, because the list always exists at this point.
		if (null != convertToString)
			getSharedPreferences().edit().putString(customAlarmTag, convertToString).apply();
		return hasAdded;
	}

	public static ArrayList<String> getCustomAlarmArray(String customAlarmTag) {
		ArrayList<String> alarmArray = null;
		String alarmSet = getSharedPreferences().getString(customAlarmTag, null);
		DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "getCustomAlarmArray->alarmSet--" + alarmSet);

		if (null != alarmSet) {
			// String.split drops trailing empty strings, so a stored value ending in ";" yields no
			// empty last entry.
			String[] convertedAlarmSet = alarmSet.split(";");
			alarmArray = new ArrayList<String>();

			for (int i = 0; i < convertedAlarmSet.length; i++) {
				DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "getCustomAlarmArray->convertedAlarmSet[i]--" + convertedAlarmSet[i]);
				alarmArray.add(convertedAlarmSet[i]);
			}
		}

		return alarmArray;
	}

	public static String convertCustomArrayListToString(ArrayList<String> list) {
		String convertedString = null;
		// Returns null only for a null list. An empty list gives an empty string.
		if (null != list) {
			StringBuilder arrayListBuilder = new StringBuilder();

			for (int i = 0; i < list.size(); i++) {
				DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "convertCustomArrayListToString->adding item--" + list.get(i));
				arrayListBuilder.append(list.get(i));
				arrayListBuilder.append(";");
			}

			if (arrayListBuilder.length() > 0) {
				// Removes the separator added after the last item. For example, ["a","b"] builds
				// "a;b;" and ends as "a;b".
				arrayListBuilder.deleteCharAt(arrayListBuilder.length() - 1);
			}

			convertedString = arrayListBuilder.toString();
			DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "convertCustomArrayListToString->convertedString length--" + convertedString.length());
		}

		return convertedString;
	}

	public static boolean isCustomAlarmPresent(String alarmName, String customAlarmTag) {
		boolean isPresent = false;
		ArrayList<String> alarmSet = getCustomAlarmArray(customAlarmTag);
		// Reads the stored list fresh on each call and reports whether the name is in it. A
		// missing list counts as not present.
		if (null != alarmSet) {
			if (alarmSet.contains(alarmName)) {
				isPresent = true;
			}
		}

		return isPresent;
	}

	public static String getClickedCalendarIconName() {
		return getSharedPreferences().getString(TAG_CLICKED_CALENDAR_ICON_NAME, "");
	}

	public static void setClickedCalendarIconName(String itemName) {
		getSharedPreferences().edit().putString(TAG_CLICKED_CALENDAR_ICON_NAME, itemName).apply();
	}

	public static boolean doesTTCExist() {
		// Tests whether the key exists at all, regardless of its value.
		return getSharedPreferences().contains("TTCModeKey");
	}

	public static boolean getTTCModeStatus() {
		// Companion mode keeps its own TTC flag, so switching modes never changes the other mode's
		// setting.
		return (getAppMode() == COMPANION_APP_MODE) ? getSharedPreferences().getBoolean("CompanionTTCModeKey", false) : getSharedPreferences().getBoolean("TTCModeKey", false);
	}

	public static void setTTCModeStatus(boolean ttcMode) {
		if (getAppMode() == COMPANION_APP_MODE) {
			getSharedPreferences().edit().putBoolean("CompanionTTCModeKey", ttcMode).apply();
		} else {
			getSharedPreferences().edit().putBoolean("TTCModeKey", ttcMode).apply();
		}
	}

	public static void setTTCMethodStatus(String ttcMethod, boolean status, boolean shouldBroadcastTTC) {
		DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "setTTCMethodStatus->" + ttcMethod);
		// The ttcMethod string itself is the preference key. The optional broadcast then tells TTC
		// listeners about the change.
		getSharedPreferences().edit().putBoolean(ttcMethod, status).apply();

		if(shouldBroadcastTTC) {
			TTCManager.broadcastForAllTTCUpdate("Settings");
		}
	}

	public static boolean getTTCMethodStatus(String ttcMethod) {
		return getSharedPreferences().getBoolean(ttcMethod, false);
	}

	public static void setShowDayCycleHomePage(boolean status) {
		getSharedPreferences().edit().putBoolean("CD_ON_HOMEPAGE_KEY", status).apply();
	}

	public static boolean getShowDayCycleHomePage() {
		// The cycle day is shown on the home page by default, unless it has been turned off.
		return getSharedPreferences().getBoolean("CD_ON_HOMEPAGE_KEY", true);
	}

	public static void setTTCPredictPeriodLuteal(boolean status, boolean processChangeOnce) {
		// In companion mode only the companion key is written, and no broadcast or widget refresh
		// happens.
		if (getAppMode() == COMPANION_APP_MODE) {
			getSharedPreferences().edit().putBoolean("CompanionTTCPredictUsingLutealKey", status).apply();
		} else {
			getSharedPreferences().edit().putBoolean("TTCPredictUsingLutealKey", status).apply();

			// Passing processChangeOnce as true suppresses the broadcast and the widget redraw.
			// resetOtherSharedPreferencesSettings relies on this.
			if(!processChangeOnce){
				TTCManager.broadcastForAllTTCUpdate("Settings");
				updateWidget(CommonUtils.getCommonContext());
			}
		}
	}

	public static boolean getTTCPredictPeriodLuteal() {
		return (getAppMode() == COMPANION_APP_MODE) ? getSharedPreferences().getBoolean("CompanionTTCPredictUsingLutealKey", false) :
				getSharedPreferences().getBoolean("TTCPredictUsingLutealKey", false);
	}

	public static void setTTCBubbleState(boolean state) {
		DisplayLogger.instance().debugLog(true, "TTCManager", "setTTCBubbleState->" + state);
		getSharedPreferences().edit().putBoolean("ttc_bubble_state", state).apply();
	}

	public static boolean getTTCBubbleState() {
		// The TTC bubble state defaults to true when never set.
		return getSharedPreferences().getBoolean("ttc_bubble_state", true);
	}

	public static String getTTCMethodNotificationFireDate(String methodType) {
		// methodType is used directly as the key. The fire-date and settings-info pairs below
		// therefore read and write the same entry for a given methodType.
		return getSharedPreferences().getString(methodType, "");
	}

	public static void setTTCMethodNotificationFireDate(String methodType, String notificationID) {
		getSharedPreferences().edit().putString(methodType, notificationID).apply();
	}

	public static String getTTCMethodNotificationSettingsInfo(String methodType) {
		return getSharedPreferences().getString(methodType, "");
	}

	public static void setTTCMethodNotificationSettingsInfo(String methodType, String notificationID) {
		getSharedPreferences().edit().putString(methodType, notificationID).apply();
	}

	public static boolean getTTCMethodNotificationStatus(String methodType) {
		// The TTC and non-TTC notification status helpers are identical: both use methodType as a
		// boolean key that defaults to false.
		return getSharedPreferences().getBoolean(methodType, false);
	}

	public static void setTTCMethodNotificationStatus(String methodType, boolean status) {
		getSharedPreferences().edit().putBoolean(methodType, status).apply();
	}

	public static boolean getNonTTCMethodNotificationStatus(String methodType) {
		return getSharedPreferences().getBoolean(methodType, false);
	}

	public static void setNonTTCMethodNotificationStatus(String methodType, boolean status) {
		getSharedPreferences().edit().putBoolean(methodType, status).apply();
	}

	public static String getTTCPregnancyNotificationFireDate() {
		return getSharedPreferences().getString("pregnancy_notification_firedate", "");
	}

	public static void setTTCPregnancyNotificationFireDate(String fireDate) {
		getSharedPreferences().edit().putString("pregnancy_notification_firedate", fireDate).apply();
	}

	public static String getTTCPregnancyNotificationSettingsInfo() {
		return getSharedPreferences().getString("pregnancy_notification_info", "");
	}

	public static void setTTCPregnancyNotificationSettingsInfo(String settingsInfo) {
		getSharedPreferences().edit().putString("pregnancy_notification_info", settingsInfo).apply();
	}

	public static String getTTCFertilityMedsNotificationFireDate() {
		return getSharedPreferences().getString("fert_meds_notification_firedate", "");
	}

	public static void setTTCFertilityMedsNotificationFireDate(String fireDate) {
		getSharedPreferences().edit().putString("fert_meds_notification_firedate", fireDate).apply();
	}

	public static String getTTCFertilityMedsNotificationSettingsInfo() {
		return getSharedPreferences().getString("fert_meds_notification_info", "");
	}

	public static void setTTCFertilityMedsNotificationSettingsInfo(String settingsInfo) {
		getSharedPreferences().edit().putString("fert_meds_notification_info", settingsInfo).apply();
	}

	public static boolean getTTCIntimacyNotification() {
		return getSharedPreferences().getBoolean("intimacy_notification_status", false);
	}

	public static void setTTCIntimacyNotification(boolean status) {
		getSharedPreferences().edit().putBoolean("intimacy_notification_status", status).apply();
	}

	public static String getIntimacyNotificationTime() {
		return getSharedPreferences().getString("intimacy_notification_time", "");
	}

	public static void setIntimacyNotificationTime(String time) {
		getSharedPreferences().edit().putString("intimacy_notification_time", time).apply();
	}

	public static boolean isUserLoggedInStatus() {
		// Only the ACTIVE status counts as logged in. Every other status returns false.
		if (UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
			DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "isUserLoggedInStatus false");
			return false;
		}
		
		DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "isUserLoggedInStatus true");
		return true;
	}

	public static void increaseOpenActivities() {
		openActivities++;
	}

	public static void decreaseOpenActivities() {
		openActivities--;
	}

	public static int getOpenActivities() {
		return openActivities;
	}

	public static void setAppMode(int appMode) {
		DisplayLogger.instance().debugLog(false, "ApplicationPeriodTrackerLite", "setAppMode->" + appMode);
		getSharedPreferences().edit().putInt("app_mode", appMode).apply();
	}

	public static int getAppMode() {
		// Mode 1 is reported as 0 when the language is not English, but the stored value stays 1.
		// For example, a stored 1 in a French locale reads as 0.
		int appMode = getSharedPreferences().getInt("app_mode", 0);

		if (1 == appMode && !CommonUtils.isLanguageEnglish()) {
			appMode = 0;
		}

		DisplayLogger.instance().debugLog(false, "ApplicationPeriodTrackerLite", "getAppMode->" + appMode);

		return appMode;
	}

	public static void setCompanionUnreadCount(int unreadCount) {
		getSharedPreferences().edit().putInt("companion_unread_count", unreadCount).apply();
	}

	public static int getCompanionUnreadCount() {
		return getSharedPreferences().getInt("companion_unread_count", 0);
	}

	public static void setCompanionDataChangesDetectedForUpload(boolean flag)
	{
		// Nothing is written unless getAppMode reports data-share mode, so the call is silently
		// ignored outside it or in a non-English locale.
		if(getAppMode() == DATA_SHARE_APP_MODE)
		{
			DisplayLogger.instance().debugLog(true, "**** ApplicationPeriodTrackerLite", "setCompanionDataChangesDetectedForUpload="+ flag);
			getSharedPreferences().edit().putBoolean("companion_data_change_detected", flag).apply();
		}
	}

	public static boolean getCompanionDataChangesDetectedForUpload()
	{
		return getSharedPreferences().getBoolean("companion_data_change_detected", false);
	}

	public static int getPTDataShareServiceVersion() {
		return PTDataShareServiceVersion;
	}

	public static void setLatestCompanionDataName(String latestDataName)
	{
		getSharedPreferences().edit().putString("companion_latest_data_name", latestDataName).apply();
	}

	public static String getLatestCompanionDataName()
	{
		return getSharedPreferences().getString("companion_latest_data_name", "");
	}

	public static boolean hasBackedUpCompanionData()
	{
		return getSharedPreferences().getBoolean("has_backed_up_companion_data", false);
	}

	public static void setHasBackedUpCompanionData(boolean status)
	{
		getSharedPreferences().edit().putBoolean("has_backed_up_companion_data", status).apply();
	}

	public static String getCompanionPartnerName()
	{
		return getSharedPreferences().getString("companion_partner_name", "");
	}

	public static void setCompanionPartnerName(String usrName)
	{
		getSharedPreferences().edit().putString("companion_partner_name", usrName).apply();
	}

	public static String getCompanionPartnerEmail() {
		return getSharedPreferences().getString("companion_partner_email", "");
	}

	public static void setCompanionPartnerEmail(String usrEmail)
	{
		getSharedPreferences().edit().putString("companion_partner_email", usrEmail).apply();
	}

	public static void setFirebaseTokenNew()
	{
		// Sets "firebase_token_new" to true, and nothing in this class reads it back or clears it.
		getSharedPreferences().edit().putBoolean("firebase_token_new", true).apply();
	}

	public static void resetOtherSharedPreferencesSettings()
	{
		setSecretQuestion("");
		setSecretAnswer("");
		setPasswordProtect(false, "");
		// TTC mode is reset only if the key already exists, so doesTTCExist stays false on
		// installs that never set it.
		if (ApplicationPeriodTrackerLite.doesTTCExist()) {
			setTTCModeStatus(false);
		}

		// true is passed so this reset does not broadcast a TTC update or redraw the widget.
		setTTCPredictPeriodLuteal(false, true);
	}

	public static void cleanupApp(){
		DisplayLogger.instance().debugLog(true, "**** ApplicationPeriodTrackerLite", "cleanupApp");
		// User data is emptied first, then the database info values go back to defaults, and
		// finally the preference settings are reset.
		ApplicationPeriodTrackerLite.getDatabaseUtilities().emptyUserData();
		getDatabaseUtilities().setDbInfoValuesToDefault();
		resetOtherSharedPreferencesSettings();
	}

	public static boolean getFirstTimeLoginStatus()
	{
		// The first-time login flag reads true until setFirstTimeLoginStatus stores something
		// else.
		return ApplicationPeriodTrackerLite.getSharedPreferences().getBoolean("first_time_login_key", true);
	}

	public static void setFirstTimeLoginStatus(boolean status)
	{
		ApplicationPeriodTrackerLite.getSharedPreferences().edit().putBoolean("first_time_login_key", status).apply();
	}

	public static void createAdRequestForEUWithConsent(boolean isNotPersonalized)
	{
		// The deluxe build builds no request, and each call replaces the previously built one.
		if (!isDeluxe()) {
			if (isNotPersonalized) {
				Bundle extras = new Bundle();
				// The "npa" = "1" extra, sent through AdMobAdapter, asks for non-personalized ads.
				extras.putString("npa", "1");
				publisherAdRequest = new PublisherAdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
			} else {
				publisherAdRequest = new PublisherAdRequest.Builder().build();
			}
		}
	}

	public static void createCalendarAdRequestForEUWithConsent(boolean isNotPersonalized)
	{
		if (!isDeluxe()) {
			if (isNotPersonalized) {
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				calendarPublisherAdRequest = new PublisherAdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
			} else {
				calendarPublisherAdRequest = new PublisherAdRequest.Builder().build();
			}
		}
	}

	public static void createAdRequest() {
		// Builds plain requests with no extras, replacing any previous ones. Both do nothing in
		// the deluxe build.
		if (!isDeluxe()) {
			publisherAdRequest = new PublisherAdRequest.Builder().build();
		}
	}

	public static void createCalendarAdRequest() {
		if (!isDeluxe()) {
			calendarPublisherAdRequest = new PublisherAdRequest.Builder().build();
		}
	}

	public static PublisherAdRequest getAdRequest()
	{
		// Returns null for deluxe, and also before a create method has run or after
		// cleanupAdRequests.
		return !isDeluxe() ? publisherAdRequest : null;
	}

	public static PublisherAdRequest getCalendarAdRequest()
	{
		return !isDeluxe() ? calendarPublisherAdRequest : null;
	}

	public static void cleanupAdRequests()
	{
		publisherAdRequest = null;
		calendarPublisherAdRequest = null;
	}

	public static boolean getAdsNeedsToGetConsent()
	{
		// Ads are treated as needing consent until false is stored.
		return ApplicationPeriodTrackerLite.getSharedPreferences().getBoolean("ads_needs_consent", true);
	}

	public static void setAdsNeedsToGetConsent(boolean needsConsent)
	{
		ApplicationPeriodTrackerLite.getSharedPreferences().edit().putBoolean("ads_needs_consent", needsConsent).apply();
	}

	public static void setEEAConsentForMediationSDKs(Context context)
	{
		JSONObject consentObj = new JSONObject();
		ConsentInformation consentInformation = ConsentInformation.getInstance(context);
		// Only PERSONALIZED counts as consent. Every other status, including unknown, takes the
		// else branch with consent flags set to false.
		if (consentInformation.getConsentStatus() == ConsentStatus.PERSONALIZED) {
			//Pass true to AerServSdk.setGdprConsentFlag which indicates that user has consented
			// to Personalized Ads
			AerServSdk.setGdprConsentFlag(context, true);

			//Update GDPR consent info to InMobi SDK for EEA / Ad-tracking users
			try {
				consentObj.put("gdpr_consent_available", "true"); // gdpr_consent_available = true
				consentObj.put("gdpr", "1");  // gdpr = 1 - to indicate gdpr applies

				InMobiConsent.updateGDPRConsent(consentObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Both branches mark GDPR as applying, with "gdpr" "1" for InMobi and consent required
			// for MMSDK. They differ only in the consent flags and the fixed IAB string each
			// passes.
			MMSDK.setConsentRequired(true);
			MMSDK.setConsentData("iab", "BOOrnTgOQ2FUVABABAENBSQAAAAeaABAAyA");//GDPR
		} else {
			//NOTE : If the consent is other than PERSONALIZED or if COnsent is not set then
			//set GDPR values as false
			AerServSdk.setGdprConsentFlag(context, false);

			//Update GDPR consent info to InMobi SDK
			try {
				consentObj.put("gdpr_consent_available", "false"); // gdpr_consent_available = false
				consentObj.put("gdpr", "1");  // gdpr = 1 - to indicate gdpr applies

				InMobiConsent.updateGDPRConsent(consentObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			MMSDK.setConsentRequired(true);
			MMSDK.setConsentData("iab", "BOOrnTgOQ2G8TABABAENBSAAAAAeaABAAyA");//GDPR
		}
	}

	public static void setNotEEAConsentForMediationSDKs(Context context)
	{
		// Outside the EEA, AerServ's flag is cleared, InMobi gets "gdpr" "0", and MMSDK is told no
		// consent is needed. No IAB string is set.
		AerServSdk.setGdprConsentFlag(context, false);


		JSONObject consentObj = new JSONObject();
		//Update GDPR consent info to InMobi SDK
		try {
			consentObj.put("gdpr_consent_available", "false"); // gdpr_consent_available = false
			consentObj.put("gdpr", "0");  // gdpr = 0 - to indicate gdpr doesn't applies

			InMobiConsent.updateGDPRConsent(consentObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		//Not in the EEA region
		MMSDK.setConsentRequired(false);
	}

	private static void initFirebaseRemoteConfig()
	{
		// Called from onCreate. Developer mode is off and the defaults come from the
		// remote_config_defaults XML resource.
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.setDeveloperModeEnabled(false)
				.build();
		mFirebaseRemoteConfig.setConfigSettings(configSettings);

		mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
	}

	private static void refreshFirebaseRemoteConfig()
	{
		// The deluxe build never fetches remote config.
		if (!isDeluxe()) {
			// cacheExpiration is the amount of time fetched data will be cached, in seconds.
			// If devmode is enabled(for testing purposes) then cacheexpiration will be set to zero so that
			// each fetch request will not be cached.
			long cacheExpiration = 3600; //Default time is 1 hour
			// initFirebaseRemoteConfig turns developer mode off, so under that setup the one-hour
			// cache applies.
			if (ApplicationPeriodTrackerLite.mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
				cacheExpiration = 0;
			}

			//Fetch values from Firebase Remote Config Backend
			mFirebaseRemoteConfig.fetch(cacheExpiration)
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							// Fetched values are activated only on success. A failed fetch keeps
							// the values already active, or the XML defaults.
							if (task.isSuccessful()) {
								mFirebaseRemoteConfig.activateFetched();
							}
						}
					});

		}

	}

	public static void setStringValueToSharedPreferences(String itemKey, String itemValue)
	{
		// The generic helpers all act on the main preferences file. The string and int getters
		// default to "" and 0, and the boolean getter defaults to false.
		getSharedPreferences().edit().putString(itemKey, itemValue).apply();
	}

	public static String getStringValueFromSharedPreferencesWithEmptyDefault(String _key)
	{
		return getSharedPreferences().getString(_key, "");
	}

	public static boolean doesItemExistInSharedPreferences(String itemKey)
	{
		return getSharedPreferences().contains(itemKey);
	}

	public static void setIntValueToSharedPreferences(String itemKey, int value)
	{
		getSharedPreferences().edit().putInt(itemKey, value).apply();
	}

	public static int getIntValueFromSharedPreferencesWithEmptyDefault(String _key)
	{
		return getSharedPreferences().getInt(_key, 0);
	}

	public static void setBooleanValueToSharedPreferences(String itemKey, boolean value)
	{
		getSharedPreferences().edit().putBoolean(itemKey, value).apply();
	}

	public static boolean getBooleanValueFromSharedPreferencesWithFalseDefault(String _key)
	{
		return getSharedPreferences().getBoolean(_key, false);
	}

	/**
	 * Updating widget layout with date and period status
	 *
	 * @param intent intent carrying the widget ids to update
	 */
	@SuppressLint("DefaultLocale")
	private static void startUpdatingWidgetViews(Intent intent) {
		// Returns silently when the Application has not been created yet.
		if (ApplicationPeriodTrackerLite.getInstance() != null) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ApplicationPeriodTrackerLite.getInstance());
			// One RemoteViews object is filled and reused for every widget id in the loop.
			RemoteViews remoteViews = new RemoteViews(ApplicationPeriodTrackerLite.getInstance().getPackageName(), R.layout.widget_layout);
			int[] appWidgetIDs = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

			if (appWidgetIDs != null) {
				for (int i = 0; i < appWidgetIDs.length; i++) {
					int currentWidgetId = appWidgetIDs[i];
					boolean isPeriodStatus;
					int dayCount;
					int dayOfPregnancy;
					// Pregnancy mode shows the weeks-and-days block and hides the cycle-day label
					// and number.
					if (PregnancyModeManager.isPregnancyMode()) {
						remoteViews.setViewVisibility(R.id.layout_widget_pregnancy, View.VISIBLE);
						remoteViews.setViewVisibility(R.id.textview_widget_day_label, View.GONE);
						remoteViews.setViewVisibility(R.id.textview_widget_day, View.GONE);
						int daysToBaby = PregnancyModeManager.getDaysToBaby();
						// The day of pregnancy is counted from a 280-day term and clamped at 0.
						// For example, 100 days to baby gives day 180, shown as W25 D5.
						dayOfPregnancy = 280 - daysToBaby;
						if (dayOfPregnancy < 0)
						{
							dayOfPregnancy = 0;
						}

						int numberOfWeeks = dayOfPregnancy/7;
						int numberOfDays = dayOfPregnancy-numberOfWeeks*7;
						remoteViews.setTextViewText(R.id.textview_widget_pregnancy_weeks, "W" + String.valueOf(numberOfWeeks));
						remoteViews.setTextViewText(R.id.textview_widget_pregnancy_days, "D" + String.valueOf(numberOfDays));

					} else {
						remoteViews.setViewVisibility(R.id.layout_widget_pregnancy, View.GONE);
						remoteViews.setViewVisibility(R.id.textview_widget_day, View.VISIBLE);
						// The flowers image shows only when isFertileDay is true.
						if (!isFertileDay()) {
							remoteViews.setViewVisibility(R.id.widget_flowers, View.GONE);
						} else {
							remoteViews.setViewVisibility(R.id.widget_flowers, View.VISIBLE);
						}

						Map<String, Object> updateWidgetHashMap = getWidgetUpdateInfo();
						// The map values are boxed objects, so they are turned back into int and
						// boolean by parsing their toString forms.
						dayCount = Integer.valueOf(updateWidgetHashMap.get("day_count").toString());
						isPeriodStatus = Boolean.valueOf(updateWidgetHashMap.get("is_period_status").toString());
						remoteViews.setTextViewText(R.id.textview_widget_day, String.valueOf(dayCount));
						// The default text colour is set first and kept unless the branch below
						// replaces it.
						remoteViews.setTextColor(R.id.textview_widget_day, 0xFF3D0E00);

						if (isPeriodStatus) {
							remoteViews.setViewVisibility(R.id.textview_widget_day_label, View.VISIBLE);
						} else {
							remoteViews.setViewVisibility(R.id.textview_widget_day_label, View.GONE);
							// Outside a period, a negative days-left count is drawn in the second
							// colour.
							if (dayCount < 0) {
								remoteViews.setTextColor(R.id.textview_widget_day, 0xFFA3010D);
							}
						}
					}

					PendingIntent pendingIntent = null;
					// Tapping the widget launches the app's splash activity
					Intent appIntent = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivitySplash.class);
					// Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one
					// PendingIntent, which is updated in place on each pass.
					pendingIntent = PendingIntent.getActivity(ApplicationPeriodTrackerLite.getInstance(), 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					remoteViews.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
					// Each widget id is pushed separately, with the same RemoteViews content.
					appWidgetManager.updateAppWidget(currentWidgetId, remoteViews);
				}
			}
		}
	}

	public static void setTopMostSocialActivity(Activity ac){
		// Replaces the stored activity reference with no checks, and null is also accepted.
		topMostSocialActivity = ac;
	}

	public static Activity getTopMostSocialActivity(){
		return topMostSocialActivity;
	}


	public static void setAppTopMostActivity(Activity ac){
		// Stores the activity that getAppTopMostActivity returns later, replacing any earlier one.
		appTopMostActivity = ac;
	}

	public static Activity getAppTopMostActivity(){
		return appTopMostActivity;
	}

	public static void setIsHomePageCreated(boolean status){
		// Plain static flag that stays false until a caller sets it.
		isHomePageInstanceCreated = status;
	}

	public static boolean getIsHomePageCreated() {
		return isHomePageInstanceCreated;
	}

}
