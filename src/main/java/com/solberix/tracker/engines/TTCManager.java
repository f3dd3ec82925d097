/*
 * Static hub for TTC mode. It decides whether the mode may be shown or is on, reads per-method
 * metadata from a bundled JSON resource and resolves its string resource names, and builds
 * home-page bubble text from the last period, the projected next period and ovulation dates.
 * startTTC, enableTTC, stopTTC and disableTTC start or tear down the ovulation update manager and
 * register or unregister its trigger listener; that listener is driven by the
 * OvulationComputationBegin local broadcasts sent from here. A separate chain keeps the HTML/JS
 * chart files in a private ttc directory current: addTTCFiles seeds them from assets, and
 * getTTCScriptVersionUpdate asks the server for a version. The shared TTCRequestHandler then
 * routes each response to processResponse, which may download and unzip a newer bundle. All state
 * is static and shared by every caller.
 */
package com.solberix.tracker.engines;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.container.TTCInfo;
import com.solberix.tracker.ttc.other.TTCDataChangeManager;
import com.solberix.tracker.ttc.other.TTCOvulation;
import com.solberix.tracker.ttc.other.TTCOvulationsTriggerListener;
import com.solberix.tracker.ttc.other.TTCOvulationsUpdateManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.PeriodUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class TTCManager
 *        <p/>
 *        Class to manage all TTC features
 */
public class TTCManager {
    public static final int TTC_FERTILITY_ALARM_ID = 1200000000;
    public static final String FERTILITY_NOTIFICATION_SETTINGS_INFO = "fert_meds_notification_info";
    public static final String FERTILITY_NOTIFICATION_STATUS = "fert_meds_notification_status";
    public static final String FERTILITY_NOTIFICATION_FIREDATE = "fert_meds_notification_firedate";
    public static final String PREGNANCY_NOTIFICATION_SETTINGS_INFO = "pregnancy_notification_info";
    public static final String PREGNANCY_NOTIFICATION_STATUS = "pregnancy_notification_status";
    public static final String PREGNANCY_NOTIFICATION_FIREDATE = "pregnancy_notification_firedate";

    /**
     * Preference keys for the per-method on/off status, and also the top-level keys expected in
     * the ttc_methods raw resource. setupTTCMethods, getEnabledTTCMethodInitial and
     * getComputedOvulationDate compare against these values case-insensitively.
     */
    public static final String AI_KEY = "AITTCMethodKey";
    public static final String VF_KEY = "IVFTTCMethodKey";
    public static final String BB_KEY = "BBTTTCMethodKey";
    public static final String OK_KEY = "OPKTTCMethodKey";
    public static final String CM_KEY = "CMTTCMethodKey";
    public static final String CO_KEY = "COTTCMethodKey";
    public static final String FM_KEY = "FMTTCMethodKey";
    public static final String FE_KEY = "FERNTTCMethodKey";
    public static final String OW_KEY = "OVWTTCMethodKey";
    public static final String II_KEY = "IUITTCMethodKey";



    public static final String TTC_BUBBLE_STATE = "ttc_bubble_state";
    public static final String TTC_MODE_KEY = "TTCModeKey";
    public static final String TTC_PREDICT_PERIODS_USING_LUTEAL = "TTCPredictUsingLutealKey";
    public static final String BROADCAST_TTC_HOMEPAGE_TIP_STATE_CHANGED = "TTCHomepageTipStateChanged";
    public static final String BROADCAST_TTC_CHART_IMAGE_LOADED = "TTCChartImageLoaded";
    public static final String BROADCAST_TTC_CHANGE_LUTEAL = "TTCLutealChanged";
    /**
     * BEGIN is the action the ovulation trigger listener is registered for in enableTTC and
     * startupTTCOvulations, and both broadcast methods below send it.
     */
    public static final String BROADCAST_OVULATION_COMPUTATION_FINISHED = "OvulationComputationFinished";
    public static final String BROADCAST_OVULATION_COMPUTATION_BEGIN = "OvulationComputationBegin";
    public static final String BROADCAST_TTC_CHART_IMAGE_COUNT = "TTCChartImageCount";
    public static final String COMPANION_TTC_MODE_KEY = "CompanionTTCModeKey";
    public static final String COMPANION_TTC_PREDICT_PERIODS_USING_LUTEAL = "CompanionTTCPredictUsingLutealKey";
    public static final int TTC_PREGNANCY_ALARM_ID = 1100000000;
    public static Uri screenshotUri;
    public static final String TTC_CHART_HTML_URL = "file://" + getTTCFilePath("ttc_chart.html");
    public static final String TTC_CHART_PREVIEW_HTML_URL = "file://" + getTTCFilePath("ttc_chart_preview.html");
    public static final String TTC_HTML_URL = "file://" + getTTCFilePath("ttc.html");
    public static final String TTC_INFO_URL = getTTCFilePath("info.json");
    private static final boolean enableLogger = true;
    /**
     * Handles to in-flight requests so that stopRequests can cancel them; processResponse clears
     * the update and script handles once their responses arrive.
     */
    private static NetworkRequest netRequest;
    private static NetworkRequest jsUpdateRequest;
    private static NetworkRequest getScriptRequest;
    private static NetworkRequest ttcFirstTimeEnrollmentRequest;
    private static boolean hasSetupInApp;
    private static boolean testPhase = false;
    /**
     * Cache for the method metadata, filled on first use by getTtcMethodInformation.
     */
    private static JSONObject ttcMethodInformation;
    /**
     * Registered in startTTC and unregistered in stopTTC for the user account state broadcast; on
     * receipt it disables TTC if the user is logged out.
     */
    private static BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTTCWithUserStatus();
        }
    };
    /**
     * A single handler shared by every network request started here. It is built at class load
     * with the no-argument Handler constructor, so it is bound to the looper of the thread that
     * first loads TTCManager, and responses are handled on that thread.
     */
    private static final TTCRequestHandler requestHandler = new TTCRequestHandler();

    /**
     * @return Common Context
     */
    public static Context getCommonContext() {
        return CommonUtils.getCommonContext();
    }

    /**
     * @return if ttc mode is enabled
     */
    public static boolean isTTCModeEnabled() {
        // In app mode 2 the stored TTC status is returned directly. In any other mode the status
        // counts only once TTC data has been set up (doesTTCExist), so a true flag without that
        // setup still reports false.
        if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
            return ApplicationPeriodTrackerLite.getTTCModeStatus();
        } else {
            if (ApplicationPeriodTrackerLite.doesTTCExist()) {
                return ApplicationPeriodTrackerLite.getTTCModeStatus();

            } else
                return false;
        }
    }

    /**
     * @return json encoded information about the different ways one can achieve TTC
     */
    public static JSONObject getTtcMethodInformation() {
        // Loaded lazily and kept for the life of the process. readTTCMethodsInformation returns an
        // empty object rather than null when reading or parsing fails, so after the first call the
        // cache is non-null and lookups on it simply find no methods.
        if (ttcMethodInformation == null) {
            ttcMethodInformation = readTTCMethodsInformation();
            printLogs("startTTC->ttcMethodInformation =" + ttcMethodInformation);
        }
        return ttcMethodInformation;
    }
    /**
     * @param ttc
     * @return String title of the ttc method given as param
     */
    public static String getTTCMethodTitle(String ttc) {
        String title;
        //extract title
        JSONObject ttcObject = getTtcMethodInformation().optJSONObject(ttc);
        // The metadata stores a string resource name, not display text. The name is turned into an
        // id at runtime with getIdentifier against the app package and then localized with
        // getString. A key absent from the metadata yields an empty title.
        if (ttcObject != null) {
            String titleID = ttcObject.optString("title");
            int resourceId = getCommonContext().getResources().getIdentifier(titleID, "string", getCommonContext().getPackageName());
            title = getCommonContext().getString(resourceId);
        } else
            title = "";

        return title;
    }

    /**
     * @param ttc
     * @return title initial for title passed in as param
     */
    public static String getTTCMethodInitial(String ttc) {
        String initial;
        //extract initial
        JSONObject ttcObject = getTtcMethodInformation().optJSONObject(ttc);
        // Unlike title and description, the initial is used exactly as stored in the JSON, with no
        // resource lookup; a missing key or field gives an empty string.
        if (ttcObject != null) {
            initial = ttcObject.optString("initial");
        } else
            initial = "";

        return initial;
    }

    /**
     * @param ttc
     * @return description for ttc method passed in as param
     */
    public static String getTTCMethodDescription(String ttc) {
        String description;
        //extract description
        JSONObject ttcObject = getTtcMethodInformation().optJSONObject(ttc);
        // Same name-to-resource lookup as getTTCMethodTitle, applied to the "desc" field.
        if (ttcObject != null) {
            String descID = ttcObject.optString("desc");
            int resourceId = getCommonContext().getResources().getIdentifier(descID, "string", getCommonContext().getPackageName());
            description = getCommonContext().getString(resourceId);
        } else
            description = "";

        return description;

    }

    /**
     * @return array of keys for ttc methods
     */
    private static ArrayList<String> getTTCMethodKeys() {
        // Collects the top-level metadata keys in the order the JSON object yields them.
        // formatOtherData and setupTTCMethods iterate this list, so the methods they cover are
        // whatever the resource defines.
        ArrayList<String> ttcKeys = new ArrayList<String>();
        if (getTtcMethodInformation() != null) {
            String id;
            Iterator<String> ids = getTtcMethodInformation().keys();
            while (ids != null && ids.hasNext()) {
                id = ids.next();
                ttcKeys.add(id);
            }
        }
        return ttcKeys;
    }

    /**
     * @param key for the ttc choice expected
     * @return array of the choices defined for the key passed in as param
     */
    public static String[] getTTCMethodChoices(String key) {
        String[] choices;
        JSONObject ttcObject = getTtcMethodInformation().optJSONObject(key);
        // Each entry of the "choices" array is a string resource name that is resolved to
        // localized text. An entry that cannot be read as a string leaves its slot null while the
        // rest are still filled. An unknown key returns null, not an empty array.
        if (ttcObject != null) {
            JSONArray rawChoices = ttcObject.optJSONArray("choices");
            choices = new String[rawChoices.length()];
            String choice;
            for (int i = 0; i < rawChoices.length(); i++) {
                try {
                    choice = rawChoices.getString(i);
                    int resourceId = getCommonContext().getResources().getIdentifier(choice, "string", getCommonContext().getPackageName());
                    String localizedChoices = getCommonContext().getString(resourceId);
                    choices[i] = localizedChoices;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else
            choices = null;

        return choices;
    }

    /**
     * @param key   ttc key expected
     * @param index of desired choice
     * @return requested choice
     */
    public static String getTTCMethodChoice(String key, int index) {
        // index must lie within the choices array of a known key; with three choices, for example,
        // index 2 gives the third localized label. An unknown key returns an empty string instead.
        String[] choices = getTTCMethodChoices(key);
        return choices != null ? choices[index] : "";
    }

    /**
     * @return initial describing TTC
     */
    public static String getEnabledTTCMethodInitial() {
        String ini;
        // Builds a comma-separated summary of the enabled methods. The CM and CO keys share one
        // label: the cervix string is appended when the CM key is reached if either of the two is
        // on, and the CO key is skipped on its own, so that label appears at most once.
        if (getTtcMethodInformation() != null) {
            boolean state;
            String key;
            StringBuilder stringBuilder = new StringBuilder();
            Iterator<String> keys = getTtcMethodInformation().keys();
            while (keys != null && keys.hasNext()) {
                key = keys.next();
                JSONObject ttcObject = getTtcMethodInformation().optJSONObject(key);
                if (ttcObject != null) {
                    ini = ttcObject.optString("initial");
                    String coIni = getCommonContext().getString(R.string.activity_others_fertility_cervix);
                    if (key.equalsIgnoreCase("CMTTCMethodKey")) {
                        stringBuilder.append(ApplicationPeriodTrackerLite.getTTCMethodStatus(key) || ApplicationPeriodTrackerLite.getTTCMethodStatus("COTTCMethodKey") ? (coIni + ", ") : "");
                    } else if (!key.equalsIgnoreCase("COTTCMethodKey")) {
                        state = ApplicationPeriodTrackerLite.getTTCMethodStatus(key);
                        stringBuilder.append(state ? (ini + ", ") : "");
                    }
                }
            }
            // For example, if the keys come as BB, then CM, then OPK, and BB and CO are on, the
            // builder holds the BB initial and the cervix label, each followed by a comma and
            // space. The trailing separator is trimmed below. With nothing enabled the result is
            // empty.
            ini = stringBuilder.toString();
            if (ini.endsWith(", "))
                ini = ini.substring(0, ini.length() - 2);

        } else
            ini = "";

        return ini;
    }

    /**
     * @param value
     * @return text to display for given value
     */
    public static String getOnOffValue(boolean value) {
        // Maps a boolean to localized on/off text; getValueColor gives the matching display color.
        return value ? getCommonContext().getString(R.string.on_text) : getCommonContext().getString(R.string.off_text);
    }

    /**
     * @param value
     * @return color for given value
     */
    public static int getValueColor(boolean value) {
        // Packed ARGB ints: opaque blue for true, opaque mid grey for false.
        return value ? 0xFF0000FF : 0xFF888888;
    }

    /**
     * @return TTCDataChangeManager its the manager for changes in the db
     */
    public static TTCDataChangeManager getDataChangeManager() {
        // Returns null while TTC mode is off, so callers must check before using the data change
        // manager.
        return isTTCModeEnabled() ? TTCDataChangeManager.getInstance() : null;
    }

    /**
     * @param allNotes
     * @return data in JSON format that contains all tracked data for user
     */
    public static String formatTTCDataParams(ArrayList<String> allNotes) {
        // Each note string is parsed as its own JSON object and collected into a "notes" array
        // beside the data from formatOtherData. Any failure is caught and leaves the result as an
        // empty string, including a malformed note or formatOtherData returning null. A null list
        // just produces an empty notes array.
        String paramString = "";
        try {
            JSONArray noteObjects = new JSONArray();
            String note;
            int index = 0;
            while (allNotes != null && index < allNotes.size()) {
                note = allNotes.get(index++);
                noteObjects.put(new JSONObject(note));
            }
            JSONObject params = formatOtherData();

            params.put("notes", noteObjects);
            paramString = params.toString();
        } catch (Exception e) {

        }
        return paramString;
    }

    /**
     * @return JSONObject that contains all periods, moods, symptoms, pills
     */
    private static JSONObject formatOtherData() {
        JSONObject params = null;
        try {
            // Settings start from the stored DbInfo values, then gain one entry per method key.
            // The method and luteal flags are the strings "1"/"0", whereas the TTC mode flag is
            // put as the int 1 or 0.
            JSONObject settingObjects = DbInfo.getAllDbInfoJSONObject();
            ArrayList<String> ttcKeys = getTTCMethodKeys();
            boolean status;
            for (String key : ttcKeys) {
                status = ApplicationPeriodTrackerLite.getTTCMethodStatus(key);
                settingObjects.put(key, status ? "1" : "0");
            }
            settingObjects.put(TTC_MODE_KEY, isTTCModeEnabled() ? 1 : 0);
            settingObjects.put(TTC_PREDICT_PERIODS_USING_LUTEAL, ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal() ? "1" : "0");

            // Each collection comes in ascending order from its own container class. Any exception
            // from those reads or from the puts makes the whole method return null.
            params = new JSONObject();
            params.put("periods", Periods.getAllPeriodsJSONArrayAsc());
            params.put("moods", Moods.getAllMoodsInJSONArrayOrderByIDAsc());
            params.put("symptoms", Symptoms.getAllSymptomsJSONArrayOrderByIDAsc());
            params.put("pills", Pill.getAllPillsJSONArrayOrderByIDAsc());
            params.put("settings", settingObjects);
            params.put("ovulations", TTCOvulation.getAllTTCOvulationsInJSONArray());

        } catch (Exception e) {
            params = null;
        }

        return params;

    }

    /**
     * @param dataType
     * @param newDateYyyyMmDd
     * @param oldDateYyyyMmDd
     * @param periodType
     * @param triggerType
     *        <p/>
     *        broadcast to ovulation trigger listener, that there of a change in data and it need to adjust
     */
    public static void broadcastTTCUpdate(String dataType, int newDateYyyyMmDd, int oldDateYyyyMmDd, int periodType, String triggerType) {
        DisplayLogger.instance().debugLog(true, "TTCManager", "broadcastTTCUpdate");
        // Per-date change notification: the listener registered for this action receives the data
        // type, the trigger type and both date ints as given. period_type is added only when the
        // data type is "Period" (compared case-insensitively).
        Intent intent = new Intent(BROADCAST_OVULATION_COMPUTATION_BEGIN);
        intent.putExtra("data_type", dataType);
        intent.putExtra("trigger_type", triggerType);

        intent.putExtra("new_date", newDateYyyyMmDd);
        intent.putExtra("old_date", oldDateYyyyMmDd);
        if (dataType.equalsIgnoreCase("Period"))
            intent.putExtra("period_type", periodType);

        LocalBroadcastManager.getInstance(getCommonContext()).sendBroadcast(intent);

    }

    /**
     * @param dataType
     *        <p/>
     *        broadcast for all data change within the db (versus for a specific date)
     */
    public static void broadcastForAllTTCUpdate(String dataType) {
        DisplayLogger.instance().debugLog(true, "TTCManager", "broadcastForAllTTCUpdate");
        // Sends the same action with only data_type and no date extras; enableTTC calls it with
        // "all" after registering the listener.
        Intent intent = new Intent(BROADCAST_OVULATION_COMPUTATION_BEGIN);
        intent.putExtra("data_type", dataType);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);

    }

    /**
     * @return contextual string based on ovulation details
     */
    public static String getBubbleText() {
        String bubbleText = "";
        // The bubble is computed only when a last start record exists and its type is not 3;
        // otherwise the result stays empty.
        Periods lastPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastStartPregPeriod();
        if (lastPeriod != null && lastPeriod.getType() != 3) {
            Calendar lastPeriodCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd());
            Calendar projectedPeriodCalendar = PeriodUtils.getNextPeriodCalendar();
            //text depends on positive pregnancy test aswell
            boolean hasPositivePregnancy = false;
            // Only the first pregnancy-test note between the last period start and the projected
            // next period is considered. It counts as positive when its test value is 2, no later
            // period record exists after its date, and no type-3 period record sits on that same
            // date.
            ArrayList<Ptnotes2> pregTestValues = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPregTestNotesForDates(lastPeriod.getYyyymmdd(), CalendarViewUtils.getYyyymmddFromCalendar(projectedPeriodCalendar));
            if (pregTestValues.size() > 0) {
                Ptnotes2 pregTestValue = pregTestValues.get(0);
                if (pregTestValue != null) {
                    if (pregTestValue.getPregTest() == 2) {
                        //check that theres no period at the given position
                        if (Periods.getPeriodPregAfterDate(pregTestValue.getYyyymmdd()) == null) {
                            if (ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(pregTestValue.getYyyymmdd(), 3))
                                hasPositivePregnancy = false;
                            else
                                hasPositivePregnancy = true;
                        }
                    }
                }
            }

            Calendar today = Calendar.getInstance();
            //days until the projected period
            double diffSeconds = (projectedPeriodCalendar.getTimeInMillis() - today.getTimeInMillis()) / 1000;
            double diffMinutes = diffSeconds * 1.0 / 60;
            double diffHours = diffMinutes / 60;
            double diffDays = diffHours / 24;
            int daysLeft = (int) Math.round(diffDays);
            if (hasPositivePregnancy) {
                bubbleText = getCommonContext().getString(R.string.ttc_bubble_pregnancy_test_positive);
            } else {
                String day = getCommonContext().getString(R.string.day);
                String days = getCommonContext().getString(R.string.days);
                // Ovulation comes from PeriodUtils for the last period. An "ov_master" ovulation
                // type selects the first set of branches below, and any other type selects the
                // second.
                Map<String, Object> ovulationInfo =PeriodUtils.getOvulationCalendarForPeriod(lastPeriod.getYyyymmdd(),true);
                Calendar ovulationDay = (Calendar)ovulationInfo.get("ovulation_date");
                boolean hasOvMaster = ovulationInfo.get("ovulation_type").toString().equalsIgnoreCase("ov_master");

                //fertility window
                Calendar fertileStart = (Calendar) ovulationDay.clone();
                fertileStart.add(Calendar.DAY_OF_MONTH, -5);
                Calendar fertileEnd = (Calendar) ovulationDay.clone();
                fertileEnd.add(Calendar.DAY_OF_MONTH, 1);

                //end of lpl
                Calendar endOfPeriodDays = (Calendar) lastPeriodCalendar.clone();
                endOfPeriodDays.add(Calendar.DAY_OF_MONTH, ApplicationPeriodTrackerLite.getCurrentPeriodLengthLimit());
                // Each difference is today measured against the given day, without taking the
                // absolute value. The branches below treat a negative value as today being before
                // that day and 0 as the same day.
                int daysAfterFertileStart = CalendarViewUtils.getDifferenceInDaysWithoutAbs(today, fertileStart);
                int daysAfterOvul = CalendarViewUtils.getDifferenceInDaysWithoutAbs(today, ovulationDay);
                int daysAfterFertileEnd = CalendarViewUtils.getDifferenceInDaysWithoutAbs(today, fertileEnd);
                if(daysAfterFertileStart <0)
                {
                    //add text for today vs fertile start days
                    //etc there are xx days till your fertile window
                    int periodDayCount = CalendarViewUtils.getDifferenceInDays(lastPeriodCalendar,today)+1;
                    int daysBeforeFertile =  CalendarViewUtils.getDifferenceInDays(fertileStart,today);
                    if(daysBeforeFertile == 1)
                        bubbleText = getCommonContext().getString(R.string.ttc_bubble_day1tofertile, periodDayCount,daysBeforeFertile , day);
                    else
                        bubbleText = getCommonContext().getString(R.string.ttc_bubble_day1tofertile, periodDayCount,daysBeforeFertile , days);

                }else {

                    if (hasOvMaster) {
                        //using dates confirmed at the point an ov master was created
                        //if within fertile days
                        if (daysAfterFertileStart >= 0 && daysAfterOvul < -1) {
                            bubbleText = getCommonContext().getString(R.string.ttc_bubble_fertiledays);
                        } else if (daysAfterOvul == -1) {
                            bubbleText = getCommonContext().getString(R.string.ttc_bubble_1daybeforeovmasterday);
                        } else if (daysAfterOvul == 0) {
                            bubbleText = getCommonContext().getString(R.string.ttc_bubble_ovmasterday);
                        } else if (daysAfterFertileEnd <= 0) {
                            bubbleText = getCommonContext().getString(R.string.ttc_bubble_1dayafterovmasterday);
                        } else if (daysAfterFertileEnd >= 1 && daysLeft > 0) {
                            //if next period wont be pregnancy
                            if (daysAfterOvul == 1)
                                bubbleText = getCommonContext().getString(R.string.ttc_bubble_2daysafterovmasterday, daysAfterOvul, day, daysLeft, days);
                            else
                                bubbleText = getCommonContext().getString(R.string.ttc_bubble_2daysafterovmasterday, daysAfterOvul, days, daysLeft, days);
                        } else {
                            // Once the projected period is today or past, so daysLeft is not
                            // positive, the message suggests a pregnancy test and cites the days
                            // since ovulation.
                            if (daysAfterOvul == 1)
                                bubbleText = getCommonContext().getString(R.string.ttc_bubble_take_pregnancy, daysAfterOvul, day);
                            else
                                bubbleText = getCommonContext().getString(R.string.ttc_bubble_take_pregnancy, daysAfterOvul, days);
                        }
                    } else {
                        //if within fertile days
                        if (daysAfterFertileStart >= 0 && daysAfterFertileEnd <= 0) {
                            bubbleText = getCommonContext().getString(R.string.ttc_bubble_fertiledays);
                        } else if (daysAfterFertileEnd >= 1 && daysAfterFertileEnd < 6) {
                            bubbleText = getCommonContext().getString(R.string.ttc_bubble_noovmaster_1to5dayspastfertile);
                        } else if (daysAfterFertileEnd >= 6 && daysLeft > 0) {
                            //if next period wont be pregnancy
                            if (daysLeft == 1)
                                bubbleText = getCommonContext().getString(R.string.ttc_bubble_noovmaster_6dayspastfertile, daysLeft, day);
                            else
                                bubbleText = getCommonContext().getString(R.string.ttc_bubble_noovmaster_6dayspastfertile, daysLeft, days);
                        } else {
                            if (daysAfterOvul == 1)
                                bubbleText = getCommonContext().getString(R.string.ttc_bubble_take_pregnancy, daysAfterOvul, day);
                            else
                                bubbleText = getCommonContext().getString(R.string.ttc_bubble_take_pregnancy, daysAfterOvul, days);
                        }
                    }
                }
            }
        }
        return bubbleText;
    }

    /**
     * @param value
     *        <p/>
     *        boolean state for whether to show or not show the TTC bubble
     */
    public static void setTTCBubbleState(boolean value) {
        // Persists the flag first, then broadcasts so that any home page listener refreshes its
        // tip at once.
        ApplicationPeriodTrackerLite.setTTCBubbleState(value);
        //refresh home page tip
        broadcastUpdateForTTCHomepageTip();
    }

    /**
     * broadcast to message update bubble tip
     */
    public static void broadcastUpdateForTTCHomepageTip() {
        Intent intent = new Intent(BROADCAST_TTC_HOMEPAGE_TIP_STATE_CHANGED);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * @return boolean for if the bubble tip should be displayed
     */
    public static boolean shouldDisplayHomepageTips() {
        //only show if ttc is enabled and state is true
        return isTTCModeEnabled() ? ApplicationPeriodTrackerLite.getTTCBubbleState() : false;
    }

    /**
     * @return integer value for luteal length with ttc
     */
    public static int getLutealWithTTC() {
        // Luteal length is the day difference between the latest ov master and the last period
        // start. It is 0 when TTC mode is off, when the latest ovulation record has no ov master,
        // or when no period start exists. For example, an ov master 14 days before the last period
        // start gives 14.
        int lutealDays = 0;
        if (isTTCModeEnabled()) {
            int latestOvMaster = getLatestOvMaster();
            if (latestOvMaster > 0) {
                Periods newPeriod = Periods.getLastPeriodStart();
                if (newPeriod != null) {
                    lutealDays = CalendarViewUtils.getDifferenceInDays(CalendarViewUtils.getCalendarFromYyyymmdd(newPeriod.getYyyymmdd()), CalendarViewUtils.getCalendarFromYyyymmdd(latestOvMaster));
                }
            }
        }
        DisplayLogger.instance().debugLog(true, "TTCManager", "lutealDays->"+lutealDays);
        return lutealDays;

    }

    /**
     * @return the last ov master date
     */
    public static int getLatestOvMaster() {
        // Uses the most recent ovulation record. 0 means no record exists, and getLutealWithTTC
        // treats any non-positive value as absent.
        TTCOvulation latestOvulation = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastTTCOvulation();
        return latestOvulation != null?latestOvulation.getOvMaster():0;
    }
    /**
     * @param periodYyyymmdd period start date
     * @return the ov master date stored for the given date
     */
    public static int getOvMasterForDate(int periodYyyymmdd) {
        DisplayLogger.instance().debugLog(false, "TTCManager", "getOvMasterForDate period day: ->"+periodYyyymmdd);
        int ovMasterResult = 0;
        // Looks up the ovulation record keyed by the period start date; 0 is returned when there
        // is none.
        TTCOvulation ttcOvulation = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulationForDate(periodYyyymmdd);
        if (ttcOvulation != null){
            DisplayLogger.instance().debugLog(false, "TTCManager", "getOvMasterForDate ovmaster: ->"+ttcOvulation.getOvMaster());
            ovMasterResult =  ttcOvulation.getOvMaster();
        }
        return ovMasterResult;
    }

    /**
     * grab all ovulation objects that have been marked dirty
     */
    private static void processOvulationsMarkedDirty() {
        // Each dirty record's cycle value is handed to the update manager's appHasResumed. The
        // dirty flag is checked again per record, so only records with dirty equal to 1 are passed
        // on, whatever the query returns.
        ArrayList<TTCOvulation> allOvulations = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllTTCOvulationsMarkedDirty();
        int index = 0;
        TTCOvulation ovulation;
        while (allOvulations != null && index < allOvulations.size()) {
            ovulation = allOvulations.get(index++);
            if (ovulation.getDirty() == 1)
                TTCOvulationsUpdateManager.getInstance().appHasResumed(ovulation.getCycle());
        }
    }

    /**
     * grab all periods that havent been adjusted
     */
    private static void processOvulationsForNewPeriods() {
        // Walks the period starts newest first and passes each start date that has no ovulation
        // record yet to appHasResumed; starts that already have a record are left alone.
        ArrayList<Periods> allPeriodStart = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPeriodsStartDesc();
        int index = 0;
        Periods period;
        while (allPeriodStart != null && index < allPeriodStart.size()) {
            period = allPeriodStart.get(index++);
            if (!ApplicationPeriodTrackerLite.getDatabaseUtilities().ttcOvulationForDateExist(period.getYyyymmdd()))
                TTCOvulationsUpdateManager.getInstance().appHasResumed(period.getYyyymmdd());
        }
    }

    ///////////////////////////
    ////
    ///// Start TTC Specific Methods
    /////
    ///////////////////////////

    /**
     * @return whether TTC can be shown
     */
    public static boolean canShowTTC() {
        boolean result = false;
        //Check for English
        if (CommonUtils.isLanguageEnglish() || ApplicationPeriodTrackerLite.isLite()) {
            if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
                DisplayLogger.instance().debugLog(true, "TTCManager", "canShowTTC true");
                result = true;
            }
        } else {
            disableTTC();
            DisplayLogger.instance().debugLog(true, "TTCManager", "canShowTTC false");
        }
        return result;
    }

    /**
     * Function to start the manager for TTC
     */
    public static void startTTC() {
        // Order matters here. Default method statuses are written first. Next, the user-state
        // receiver is registered so that a logout disables TTC. Ovulation processing starts only
        // when TTC data already exists. stopTTC removes the registration and pauses the same work.
        if (canShowTTC()) {
            addTTCRelatedInfo();
            DisplayLogger.instance().debugLog(true, "**** TTCManager", "startTTC");
            hasSetupInApp = false;
            LocalBroadcastManager.getInstance(getCommonContext()).registerReceiver(userStateChangeReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));

            if (ApplicationPeriodTrackerLite.doesTTCExist()) {
                startupTTCOvulations();
            }
        }
    }

    /**
     * function to stop TTC events
     */
    public static void stopTTC() {
        // Gated by the same canShowTTC check as startTTC, so the receiver registered there is the
        // one unregistered here; pending version and script requests are cancelled as well.
        if (canShowTTC()) {
            DisplayLogger.instance().debugLog(true, "TTCManager", "stopTTC");
            hasSetupInApp = false;
            LocalBroadcastManager.getInstance(getCommonContext()).unregisterReceiver(userStateChangeReceiver);
            pauseTTCOvulations();
            stopRequests();
        }
    }

    /**
     * function to enable TTC as the current app mode
     */
    public static void enableTTC() {
        DisplayLogger.instance().debugLog(true, "TTCManager", "enableTTC");

        // Turning the mode on also switches on day-cycle display, both on the home page and in
        // general, and turns luteal-based period prediction off.
        ApplicationPeriodTrackerLite.setTTCModeStatus(true);
        ApplicationPeriodTrackerLite.setShowDayCycleHomePage(true);
        ApplicationPeriodTrackerLite.setTTCPredictPeriodLuteal(false, true);
        ApplicationPeriodTrackerLite.setShowDayCycle(true);

        // start ovulation update manager
        TTCOvulationsUpdateManager.getInstance().startupInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
        // The trigger listener must be registered before the "all" broadcast below; otherwise that
        // first full recomputation request would reach no receiver.
        LocalBroadcastManager.getInstance(getCommonContext()).registerReceiver(TTCOvulationsTriggerListener.getInstance(), new IntentFilter(BROADCAST_OVULATION_COMPUTATION_BEGIN));
        broadcastForAllTTCUpdate("all");
    }

    /**
     * function to set up initial structure for ttc methods once these structure has not been initialised
     */
    private static void addTTCRelatedInfo() {
        //setup tracked data for ttc methods
        if (!ApplicationPeriodTrackerLite.doesTTCExist() || !ApplicationPeriodTrackerLite.getSharedPreferences().contains(TTCManager.BB_KEY)) {
            // Runs when TTC data has never been set up, or when the BB method key is missing from
            // shared preferences, which means the default statuses have not been written yet.
            DisplayLogger.instance().debugLog(true, "TTCManager", "addTTCRelatedInfo");
            setupTTCMethods();
        }
    }

    /**
     * Function to handle setup data for ttc code
     */
    private static void setupTTCMethods() {
        String key;
        ArrayList<String> ttcKeys = getTTCMethodKeys();
        // Of all the method keys in the resource, only BB_KEY, OK_KEY, CM_KEY and CO_KEY are
        // switched on here; the other methods are not touched.
        for (String method : ttcKeys) {
            key = method;
            if (key.equalsIgnoreCase(BB_KEY) || key.equalsIgnoreCase(OK_KEY) || key.equalsIgnoreCase(CM_KEY) || key.equalsIgnoreCase(CO_KEY)) {
                DisplayLogger.instance().debugLog(true, "**** TTCManager", "setupTTCMethods:key=" + key);
                ApplicationPeriodTrackerLite.setTTCMethodStatus(key, true, false);
            }
        }

    }

    /**
     * Function to disable the current app mode
     */
    public static void disableTTC() {
        // Teardown happens only while the mode is on, matching the registration made by enableTTC
        // or startupTTCOvulations. The stored status is set to false in every case.
        if (isTTCModeEnabled()) {
            DisplayLogger.instance().debugLog(true, "TTCManager", "disableTTC");
            //  stop ovulation update manager
            TTCOvulationsUpdateManager.getInstance().cleanUpInstance();
            LocalBroadcastManager.getInstance(getCommonContext()).unregisterReceiver(TTCOvulationsTriggerListener.getInstance());
        }

        ApplicationPeriodTrackerLite.setTTCModeStatus(false);
    }

    /**
     * Callback method for changes in user status
     */
    private static void updateTTCWithUserStatus() {
        // Only a logged-out status disables TTC; other user state changes are ignored.
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT)
            disableTTC();
    }


    /**
     * Set up request for to enroll for ttc
     */
    public static void requestTTCFirstTimeEnrollment() {
        DisplayLogger.instance().debugLog(true, "TTCManager", "requestTTCFirstTimeEnrollment");
        //set up params
        String deviceID = ApplicationPeriodTrackerLite.getAndroidId();

        // Sent as a form-style POST body carrying only the device id. The reply is routed by the
        // TTC_FIRST_TIME_ENROLLMENT request name, and processResponse stores its "ttc_info" field
        // in TTCInfo.
        String params = "device_id=" + deviceID;
        try {
            String requestUri = CommonUtils.getHostServer() + "api/v2/ttc/enroll.json";
            ttcFirstTimeEnrollmentRequest = new NetworkRequest(requestHandler);
            ttcFirstTimeEnrollmentRequest.execute(new GeneralHttpClient(
                    requestUri,
                    params,
                    "POST",
                    "TTC_FIRST_TIME_ENROLLMENT"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * function to start up ttc ovulation manager
     */
    private static void startupTTCOvulations() {
        DisplayLogger.instance().debugLog(true, "TTCManager", "startupTTCOvulations");
        // Runs only while the mode is on. The update manager is started and the listener
        // registered before the dirty-record and new-period passes hand work to the manager
        // through appHasResumed.
        if (isTTCModeEnabled()) {
            // start ovulation update manager
            TTCOvulationsUpdateManager.getInstance().startupInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
            // add observer
            LocalBroadcastManager.getInstance(getCommonContext()).registerReceiver(TTCOvulationsTriggerListener.getInstance(), new IntentFilter(BROADCAST_OVULATION_COMPUTATION_BEGIN));
            //grab all ovulation objects marked dirty and process
            processOvulationsMarkedDirty();
            //grab all period dates and run through for checks
            processOvulationsForNewPeriods();
        }
    }

    /**
     * pause ttc ovulation manager from running
     */
    private static void pauseTTCOvulations() {
        DisplayLogger.instance().debugLog(true, "TTCManager", "pauseTTCOvulations");
        // Mirror of startupTTCOvulations, gated on the same mode check.
        if (isTTCModeEnabled()) {
            DisplayLogger.instance().debugLog(true, "TTCManager", "ttc enabled pause");
            // stop ovulation update manager
            TTCOvulationsUpdateManager.getInstance().cleanUpInstance();
            LocalBroadcastManager.getInstance(getCommonContext()).unregisterReceiver(TTCOvulationsTriggerListener.getInstance());
        }
    }


    ///////////////////////////
    ////
    ///// Start of TTC HTML container methods
    /////
    ///////////////////////////

    /**
     * function gives the file path for given file name
     *
     * @param fileName
     *                 Name of desired file
     * @return filePath
     */
    private static String getTTCFilePath(String fileName) {
        // getDir returns the app-private "ttc" directory, creating it if needed; all chart, info
        // and downloaded files live directly inside it.
        File ttcDirectory = getCommonContext().getDir("ttc", Context.MODE_PRIVATE);
        File saveFilePath = new File(ttcDirectory, fileName);
        return saveFilePath.getAbsolutePath();
    }

    /**
     * @return current version of TTC js script
     */
    private static int getCurrentTTCScriptVersion() {
        // Reads only the first line of the installed info.json and takes its "version" field. A
        // missing file, an empty file or bad JSON leaves 0, so any positive server or asset
        // version then counts as newer.
        int version = 0;

        DisplayLogger.instance().debugLog(false, "TTCManager", "getCurrentTTCScriptVersion->exists");
        //read json for version
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(TTC_INFO_URL)));
            String line = reader.readLine();
            DisplayLogger.instance().debugLog(false, "TTCManager", "getCurrentTTCScriptVersion->" + line);
            if (line != null) {
                JSONObject infoObject = new JSONObject(line);
                version = infoObject.optInt("version");
                DisplayLogger.instance().debugLog(true, "TTCManager", "getCurrentTTCScriptVersion->" + version);
            }

            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return version;
    }

    /**
     * @return version in assets folder
     */
    private static int getAssetTTCScriptVersion() {
        int version = 0;

        DisplayLogger.instance().debugLog(false, "TTCManager", "getCurrentTTCScriptVersion->exists");
        //read json for version
        BufferedReader reader = null;
        try {
            // Same first-line parse as getCurrentTTCScriptVersion, but on the copy bundled in
            // assets under ttc/info.json.
            InputStream infoInputStream = getCommonContext().getAssets().open("ttc/info.json");
            if (infoInputStream != null) {
                reader = new BufferedReader(new InputStreamReader(infoInputStream));
                String line = reader.readLine();
                if (line != null) {
                    JSONObject infoObject = new JSONObject(line);
                    version = infoObject.optInt("version");
                }

                reader.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return version;
    }

    /**
     * Check if there is an update for the ttc js script
     */
    public static void getTTCScriptVersionUpdate() {
        try {
            // First step of the update chain. The response, routed as TTC_JS_UPDATE, is compared
            // in processResponse with the installed version, and only a newer one leads to
            // getTTCScript.
            String requestUri = CommonUtils.getHostServer() + "gpttc/service_desc.json";
            String params = null;
            DisplayLogger.instance().debugLog(true, "TTCManager", "getTTCScriptVersionUpdate->");
            jsUpdateRequest = new NetworkRequest(requestHandler);
            jsUpdateRequest.execute(new GeneralHttpClient(
                    requestUri,
                    params,
                    "GET",
                    "TTC_JS_UPDATE"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Grab new ttc script
     *
     * @param url ttc js url
     */
    private static void getTTCScript(String url) {
        // The download is routed as GET_TTC_SCRIPT. processResponse treats the returned value as
        // the name of a file in app-private storage and unzips it with updateTTCFiles.
        String requestUri = url;
        String params = null;
        try {
            DisplayLogger.instance().debugLog(true, "TTCManager", "getTTCScript->" + url);
            getScriptRequest = new NetworkRequest(requestHandler);
            getScriptRequest.execute(new GeneralHttpClient(
                    requestUri,
                    params,
                    "GET",
                    "GET_TTC_SCRIPT"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @param line        processes the http response
     * @param requestType type of original request
     */
    private static void processResponse(Object line, String requestType) {
        DisplayLogger.instance().debugLog(true, "TTCManager", "processResponse:line->" + line);
        DisplayLogger.instance().debugLog(true, "TTCManager", "processResponse:requestType->" + requestType);
        // Responses are dispatched by request name, compared case-insensitively, and a null body
        // is ignored in each branch.
        if (requestType.equalsIgnoreCase("TTC_JS_UPDATE")) {
            jsUpdateRequest = null;
            if (line != null) {
                try {
                    JSONObject outerObject = new JSONObject(line.toString());
                    JSONObject retObject = (JSONObject) outerObject.opt("ttcjs_service_description");
                    if (retObject != null) {
                        // For example, server version 5 against an installed version of 4 fetches
                        // the script at the given url; an equal or lower server version does
                        // nothing.
                        int scriptVersion = retObject.optInt("version");
                        String url = retObject.optString("url");
                        int currentVersion = getCurrentTTCScriptVersion();
                        DisplayLogger.instance().debugLog(true, "TTCManager", "processResponse:url->" + url);
                        DisplayLogger.instance().debugLog(true, "TTCManager", "processResponse:scriptVersion->" + scriptVersion);
                        if (scriptVersion > currentVersion) {
                            getTTCScript(url);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestType.equalsIgnoreCase("GET_TTC_SCRIPT")) {
            getScriptRequest = null;
            if (line != null) {
                String filename = line.toString();
                updateTTCFiles(filename);
            }
        } else if (requestType.equalsIgnoreCase("TTC_FIRST_TIME_ENROLLMENT")) {
            if (line != null) {
                try {
                    JSONObject outerObject = new JSONObject(line.toString());
                    // The TTCInfo singleton receives the "ttc_info" string; if the field is
                    // missing, setParams gets an empty string.
                    TTCInfo info = TTCInfo.getInstance();
                    //extract the data from the given ttcinfo and store it with the parser
                    info.setParams(outerObject.optString("ttc_info"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Add ttc files to application
     */
    public static void addTTCFiles() {
        DisplayLogger.instance().debugLog(true, "TTCManager", "addTTCFiles->");
        // An empty ttc directory gets a full copy from assets. A non-empty one is wiped and
        // recopied only when the asset version is strictly higher than the installed one, so a
        // newer downloaded bundle is not replaced by older assets.
        File ttcDirectory = getCommonContext().getDir("ttc", Context.MODE_PRIVATE);
        if (ttcDirectory != null) {
            if (ttcDirectory.list().length == 0) {
                //not a valid version in internal
                //do normal process
                copyTTCFilesFromAssets(ttcDirectory);
            } else {
                //if you have valid version
                // copy only if asset file is newer
                if (hasUpdatedInAssetVersion()) {
                    deleteSavedTTCFiles(ttcDirectory);
                    copyTTCFilesFromAssets(ttcDirectory);
                }
            }
        }
    }

    /**
     * copy ttc files from assets folder to internal storage
     *
     * @param ttcDirectory target File directory
     */
    private static void copyTTCFilesFromAssets(File ttcDirectory) {
        try {
            InputStream is;
            // Each asset listed under ttc is read fully into memory, then written to a file of the
            // same name in the target directory, overwriting any existing file. An IO error stops
            // the loop and leaves the files copied so far.
            String[] ttcListPath = getCommonContext().getAssets().list("ttc");
            if (ttcListPath.length > 0) {
                for (String file : ttcListPath) {
                    DisplayLogger.instance().debugLog(true, "TTCManager", "addTTCFiles ->file" + file);
                    File saveFilePath = new File(ttcDirectory, file);
                    DisplayLogger.instance().debugLog(true, "TTCManager", "filename->" + saveFilePath.getAbsolutePath());
                    FileOutputStream fout = new FileOutputStream(saveFilePath.getAbsoluteFile());

                    int count;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];

                    DisplayLogger.instance().debugLog(true, "TTCManager", "copying during add" + saveFilePath.getAbsolutePath());
                    is = getCommonContext().getAssets().open("ttc/" + file);
                    while ((count = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, count);
                    }
                    byte[] bytes = baos.toByteArray();
                    fout.write(bytes);
                    fout.close();
                    is.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * clean up ttc files in internal storage
     *
     * @param ttcDirectory Directory to delete files from
     */
    private static void deleteSavedTTCFiles(File ttcDirectory) {
        // Deletes only the direct children of the directory, and does not report a child that
        // fails to delete.
        if (ttcDirectory.exists() && ttcDirectory.isDirectory()) {
            String[] children = ttcDirectory.list();
            for (int i = 0; i < children.length; i++) {
                new File(ttcDirectory, children[i]).delete();
            }
        }
    }

    /**
     * unzip downloaded file and insert in internal storage
     *
     * @param filename temp filename of download file
     */
    private static void updateTTCFiles(String filename) {
        String entryName_;
        FileOutputStream fout;

        File ttcDirectory = getCommonContext().getDir("ttc", Context.MODE_PRIVATE);

        // Existing files are cleared before extraction, so the directory ends up holding only
        // entries from the new archive.
        deleteSavedTTCFiles(ttcDirectory);

        try {
            int count;

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(getCommonContext().openFileInput(filename)));
            try {

                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {

                    entryName_ = ze.getName();

                    // An entry is written only if its canonical path lies inside the ttc
                    // directory. The appended separator matters: a path into a sibling directory
                    // whose name merely starts with the same characters fails the check, as does
                    // any entry climbing out with .. segments, and such entries are skipped.
                    File saveFilePath = new File(ttcDirectory, entryName_);
                    // skip entries that would be written outside the ttc directory
                    if (!saveFilePath.getCanonicalPath().startsWith(ttcDirectory.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    DisplayLogger.instance().debugLog(true, "TTCManager", "copying during update->" + saveFilePath.getAbsolutePath());
                    // Each entry's bytes are buffered fully in memory before the output file is
                    // written.
                    fout = new FileOutputStream(saveFilePath.getAbsoluteFile());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    while ((count = zis.read(buffer)) != -1) {
                        baos.write(buffer, 0, count);
                    }
                    byte[] bytes = baos.toByteArray();
                    fout.write(bytes);
                    fout.close();
                }

            } finally {
                zis.close();
            }
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        } finally {
            // The downloaded temporary file is removed whether or not extraction succeeded.
            File tempFile = getCommonContext().getFileStreamPath(filename);
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }

        }

    }

    /**
     * stop all pending requests for ttc
     */
    private static void stopRequests() {
        // Cancels each outstanding request held in these fields and clears the reference.
        if (netRequest != null) {
            netRequest.cancel(true);
            netRequest = null;
        }
        if (jsUpdateRequest != null) {
            jsUpdateRequest.cancel(true);
            jsUpdateRequest = null;
        }
        if (getScriptRequest != null) {
            getScriptRequest.cancel(true);
            getScriptRequest = null;
        }
    }

    /**
     * @return if assets has an updated version of the ttc files
     */
    private static boolean hasUpdatedInAssetVersion() {
        // Strictly greater: equal versions keep the installed files.
        int assetVersion = getAssetTTCScriptVersion();
        int currentVersion = getCurrentTTCScriptVersion();
        return assetVersion > currentVersion;
    }

    /**
     * @param line message to log
     */
    private static void printLogs(String line) {
        DisplayLogger.instance().debugLog(true, "**** TTCManager", line);
    }

    /**
     * @return JSONObject of ttc information
     */
    private static JSONObject readTTCMethodsInformation() {
        // The whole raw ttc_methods resource is joined line by line, with line breaks dropped, and
        // parsed as one JSON object. On failure, the empty object created first is returned.
        JSONObject ttcMethodsInformation = new JSONObject();
        InputStream inputStream = getCommonContext().getResources().openRawResource(R.raw.ttc_methods);

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();

        try {
            String line = reader.readLine();
            while (line != null) {
                stringBuilder.append(line);
                line = reader.readLine();
            }
            ttcMethodsInformation = new JSONObject(stringBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            printLogs("getTTCMethodsInformation->exception =" + e.getMessage());
        }
        return ttcMethodsInformation;
    }

    /**
     * @return array of ttc info for creating alerts
     */
    public static ArrayList<Map<String, String>> getAlertStringsForEnabledTTC() {
        ArrayList<Map<String, String>> ttcAlerts = null;
        // Reads the cached field directly, so it returns null until getTtcMethodInformation has
        // loaded the metadata. After that it holds one map, with the method key and its localized
        // alert title, for each method whose status is on.
        if (ttcMethodInformation != null) {
            ttcAlerts = new ArrayList<Map<String, String>>();
            String key;
            Iterator<String> keys = ttcMethodInformation.keys();
            while (keys != null && keys.hasNext()) {
                key = keys.next();
                JSONObject ttcObject = ttcMethodInformation.optJSONObject(key);
                if (ttcObject != null) {
                    String alertTitle = ttcObject.optString("alert_title");
                    int resourceId = getCommonContext().getResources().getIdentifier(alertTitle, "string", getCommonContext().getPackageName());

                    if (ApplicationPeriodTrackerLite.getTTCMethodStatus(key)) {
                        Map<String, String> info = new HashMap<String, String>();
                        info.put("ttc_method", key);
                        info.put("ttc_alert", getCommonContext().getString(resourceId));
                        ttcAlerts.add(info);
                    }
                }
            }
        }
        return ttcAlerts;
    }

    /**
     * @param key
     * @return alert text for given ttc method
     */
    public static String getTTCMethodAlertText(String key) {
        String alertMessage = "";
        JSONObject ttcObject = getTtcMethodInformation().optJSONObject(key);
        if (ttcObject != null) {
            // Resolved from a resource name, like the other text fields; an unknown key gives an
            // empty message.
            String alertString = ttcObject.optString("alert_string");
            int resourceId = getCommonContext().getResources().getIdentifier(alertString, "string", getCommonContext().getPackageName());
            alertMessage = getCommonContext().getString(resourceId);
        }
        return alertMessage;
    }

    /**
     * @param key
     * @return ttc method alert id
     */
    public static int getTTCMethodAlertID(String key) {
        int alertID = 0;
        JSONObject ttcObject = getTtcMethodInformation().optJSONObject(key);
        if (ttcObject != null) {
            // The "alert_id" field is stored as text and parsed as a decimal integer; an unknown
            // key returns 0.
            String alertString = ttcObject.optString("alert_id");
            alertID = Integer.valueOf(alertString);
        }
        return alertID;
    }

    /**
     * @param ttc
     * @return string describing alert for given ttc method
     */
    public static String getTTCMethodAlertDescription(String ttc) {
        //extract alert description
        String description;
        JSONObject ttcObject = getTtcMethodInformation().optJSONObject(ttc);
        if (ttcObject != null) {
            String alertDesc = ttcObject.optString("alert_desc");
            int resourceId = getCommonContext().getResources().getIdentifier(alertDesc, "string", getCommonContext().getPackageName());
            description = getCommonContext().getString(resourceId);

        } else
            description = "";

        return description;
    }

    /**
     * @param PeriodDay
     * @param ttcMethod
     * @return ov date for given ttc method on given day
     */
    public static int getComputedOvulationDate(int PeriodDay, String ttcMethod) {
        int OvDay = 0;
        // Picks the ovulation date matching the method from the record stored for that period
        // start. CM and CO both read the ov master date. Method keys with no branch here, and
        // periods with no record, give 0.
        TTCOvulation result = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulationForDate(PeriodDay);
        if (result != null) {
            if (ttcMethod.equalsIgnoreCase(TTCManager.BB_KEY)) {
                OvDay=result.getOvTemp();
            } else if (ttcMethod.equalsIgnoreCase(TTCManager.OK_KEY)) {
                OvDay=result.getOvOpk();
            } else if (ttcMethod.equalsIgnoreCase(TTCManager.CM_KEY) || ttcMethod.equalsIgnoreCase(TTCManager.CO_KEY)) {
                OvDay=result.getOvMaster();
            } else if (ttcMethod.equalsIgnoreCase(TTCManager.FM_KEY)) {
                OvDay=result.getOvFm();
            } else if (ttcMethod.equalsIgnoreCase(TTCManager.FE_KEY)) {
                OvDay=result.getOvFerning();
            } else if (ttcMethod.equalsIgnoreCase(TTCManager.OW_KEY)) {
                OvDay=result.getOvWatch();
            }
        }

        return OvDay;
    }

    /**
     * Class to handle http responses
     */
    private static class TTCRequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // Null messages and cancelled requests are dropped. msg.obj must be a map carrying
            // http_status, request_name and input_stream. Only 200 and 201 responses reach
            // processResponse; any other status is discarded.
            if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                Map<String, Object> resp = (Map) msg.obj;
                int status = Integer.valueOf(resp.get("http_status").toString());
                String requestType = String.valueOf(resp.get("request_name"));
                DisplayLogger.instance().debugLog(true, "ActivitySettings", "sendEmailHandler result->" + status);
                if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                    Object line = resp.get("input_stream");
                    TTCManager.processResponse(line, requestType);
                }
            }
        }
    }
}
