/*
 * Runs the app's trying-to-conceive (TTC) feature through static methods and static state only.
 * Method descriptions are read once from a raw JSON resource and cached, then used to build
 * titles, initials and choice lists. startTTC copies bundled script assets into a private "ttc"
 * directory and asks the server for a newer script version; the response flows through the shared
 * handler into processResponse, which may download and unzip a new bundle. enableTTC, startTTC,
 * stopTTC and disableTTC start and stop the ovulation update manager and register or unregister
 * its trigger listener, which is driven by the local "computation begin" broadcasts sent here. The
 * rest turns database records into JSON for the scripts and picks the homepage bubble text from
 * the period and ovulation dates.
 */
package com.solberix.tracker.ttc.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.container.TTCInfo;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.UserAccountEngine;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTCManager
{

    public static final String TTC_MODE_KEY = "TTCModeKey";
    public static final String TTC_BUBBLE_STATE = "ttc_bubble_state";
    /**
     * Method keys name the entries of the raw methods JSON and are the same keys passed to
     * getTTCMethodStatus and setTTCMethodStatus; CM and CO are merged in
     * getEnabledTTCMethodInitial, and BB, OK, CM and CO are the ones switched on by
     * setupTTCMethods.
     */
    public static final String FM_KEY = "FMTTCMethodKey";
    public static final String OW_KEY = "OVWTTCMethodKey";
    public static final String BB_KEY = "BBTTTCMethodKey";
    public static final String OK_KEY = "OPKTTCMethodKey";
    public static final String CM_KEY = "CMTTCMethodKey";
    public static final String FE_KEY = "FERNTTCMethodKey";
    public static final String CO_KEY = "COTTCMethodKey";
    public static final String VF_KEY = "IVFTTCMethodKey";
    public static final String II_KEY = "IUITTCMethodKey";
    public static final String AI_KEY = "AITTCMethodKey";
    public static final String COMPANION_TTC_MODE_KEY = "CompanionTTCModeKey";
    public static final String COMPANION_TTC_PREDICT_PERIODS_USING_LUTEAL = "CompanionTTCPredictUsingLutealKey";
    /**
     * Also written into the "settings" object of formatOtherData, with "1" or "0" taken from
     * getTTCPredictPeriodLuteal.
     */
    public static final String TTC_PREDICT_PERIODS_USING_LUTEAL = "TTCPredictUsingLutealKey";
    public static final String BROADCAST_TTC_CHANGE_LUTEAL = "TTCLutealChanged";
    public static final String BROADCAST_OVULATION_COMPUTATION_FINISHED = "OvulationComputationFinished";
    /**
     * Action sent by both broadcastTTCUpdate and broadcastForAllTTCUpdate, and the filter under
     * which TTCOvulationsTriggerListener is registered.
     */
    public static final String BROADCAST_OVULATION_COMPUTATION_BEGIN = "OvulationComputationBegin";
    /**
     * Sent by broadcastUpdateForTTCHomepageTip, which runs each time setTTCBubbleState stores a
     * new state.
     */
    public static final String BROADCAST_TTC_HOMEPAGE_TIP_STATE_CHANGED = "TTCHomepageTipStateChanged";
    public static final String BROADCAST_TTC_CHART_IMAGE_LOADED = "TTCChartImageLoaded";
    public static final String BROADCAST_TTC_CHART_IMAGE_COUNT = "TTCChartImageCount";
    /**
     * These four paths are built by getTTCFilePath during class initialization, so
     * getCommonContext must already return a usable context the first time TTCManager is touched.
     */
    public static final String TTC_CHART_HTML_URL = "file://"+getTTCFilePath("ttc_chart.html");
    public static final String TTC_CHART_PREVIEW_HTML_URL = "file://"+getTTCFilePath("ttc_chart_preview.html");
    public static final String TTC_HTML_URL = "file://"+getTTCFilePath("ttc.html");
    public static final String TTC_INFO_URL = getTTCFilePath("info.json");
    public static Uri screenshotUri;
    /**
     * Reset to false by both startTTC and stopTTC.
     */
    public static boolean hasSetupInApp = false;
    private static final boolean enableLogger = true;
    /**
     * Filled lazily by getTtcMethodInformation and kept for the life of the process.
     */
    private static JSONObject ttcMethodInformation;
    /**
     * stopRequests cancels and clears netRequest, jsUpdateRequest and getScriptRequest;
     * processResponse clears jsUpdateRequest and getScriptRequest once their responses arrive.
     */
    private static NetworkRequest ttcFirstTimeEnrollmentRequest,netRequest,jsUpdateRequest,getScriptRequest;
    /**
     * The no-argument Handler constructor binds to the Looper of the current thread, so this
     * handler runs on whichever thread first initializes TTCManager.
     */
    private static final TTCRequestHandler requestHandler = new TTCRequestHandler();
    private static boolean testPhase = false;

    /**
     * Receives the result of every NetworkRequest started here and passes successful bodies to
     * processResponse, keyed by the request name given to GeneralHttpClient.
     */
    private static class TTCRequestHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Cancelled requests carry no response map, so they end here before the cast below.
            if(msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED)
                return;


            // The response map is expected to carry "http_status", "request_name" and
            // "input_stream".
            Map<String, Object> resp = (Map<String, Object>) msg.obj;

            int status = Integer.valueOf(resp.get("http_status").toString());
            final String requestType=String.valueOf(resp.get("request_name"));

            DisplayLogger.instance().debugLog(enableLogger, "ActivitySettings", "sendEmailHandler result->" + status);

            // Only 200 and 201 reach processResponse; every other status is logged and dropped
            // without any callback.
            if(status == 200 || status == 201)
            {
                Object line = resp.get("input_stream");
                processResponse(line,requestType);
            }
        }
    }

    /**
     * Registered for the user-state broadcast in startTTC and unregistered in stopTTC; on each
     * state change it disables TTC if the user is now logged out.
     */
    private static BroadcastReceiver userStateChangeReceiver =
            new BroadcastReceiver()
            {
                @Override
                public void onReceive( Context context, Intent intent )
                {
                    updateTTCWithUserStatus();
                }
            };

    public static Context getCommonContext()
    {
        return CommonUtils.getCommonContext();
    }

    /**
     * In app mode 2 the stored mode flag is returned directly; in any other mode the flag counts
     * only when doesTTCExist is true, otherwise the result is false.
     */
    public static boolean isTTCModeEnabled()
    {
        boolean enabled = false;
        int appMode = ApplicationPeriodTrackerLite.getAppMode();
        if(appMode == 2)
        {
            enabled = ApplicationPeriodTrackerLite.getTTCModeStatus();
        }
        else if(ApplicationPeriodTrackerLite.doesTTCExist())
        {
            enabled = ApplicationPeriodTrackerLite.getTTCModeStatus();
        }

        return enabled;
    }

    /**
     * The first call reads the raw resource; because readTTCMethodsInformation returns an empty
     * object rather than null on failure, a failed read is cached too and never retried.
     */
    public static JSONObject getTtcMethodInformation()
    {
        if(ttcMethodInformation == null)
        {
            ttcMethodInformation = readTTCMethodsInformation();
            printLogs("startTTC->ttcMethodInformation =" +ttcMethodInformation);
        }
        return ttcMethodInformation;
    }

    /**
     * Returns "" when the key has no entry; otherwise the "title" value is the name of a string
     * resource, looked up by name in the app package.
     */
    public static String getTTCMethodTitle(String key)
    {
        JSONObject methodSpecificInfo = getTtcMethodInformation().optJSONObject(key);

        String textTitle = "";

        if(methodSpecificInfo != null)
        {
            String title = methodSpecificInfo.optString("title");

            int id = getCommonContext().getResources().getIdentifier(title, "string", getCommonContext().getPackageName());
            textTitle = getCommonContext().getString(id);
        }

        return textTitle;
    }

    /**
     * Unlike the title and description, the initial is used as it stands in the JSON, with no
     * resource lookup.
     */
    public static String getTTCMethodInitial(String key)
    {
        JSONObject methodSpecificInfo = getTtcMethodInformation().optJSONObject(key);

        String textInitial = "";

        if(methodSpecificInfo != null)
        {
            textInitial = methodSpecificInfo.optString("initial");
        }

        return textInitial;
    }


    /**
     * Same lookup as getTTCMethodTitle, but reading the "desc" entry.
     */
    public static String getTTCMethodDescription(String key)
    {
        JSONObject methodSpecificInfo = getTtcMethodInformation().optJSONObject(key);

        String textTitle = "";

        if(methodSpecificInfo != null)
        {
            String title = methodSpecificInfo.optString("desc");

            int id = getCommonContext().getResources().getIdentifier(title, "string", getCommonContext().getPackageName());
            textTitle = getCommonContext().getString(id);
        }

        return textTitle;
    }


    /**
     * Keys come out in the JSONObject's own iteration order; this list feeds
     * getEnabledTTCMethodInitial's ordering indirectly, formatOtherData's settings and
     * setupTTCMethods.
     */
    public static ArrayList<String> getTTCMethodKeys()
    {
        ArrayList<String> list = new ArrayList<String>();

        if(getTtcMethodInformation()!=null)
        {
            Iterator<String> iter = getTtcMethodInformation().keys();

            while (iter!=null && iter.hasNext())
            {
                String key = iter.next();
                list.add(key);
            }
        }

        return list;
    }

    /**
     * Returns null when the key has no entry; otherwise one localized string per element of the
     * "choices" array, each element naming a string resource.
     */
    public static String[] getTTCMethodChoices(String key)
    {

        JSONObject methodSpecificInfo = getTtcMethodInformation().optJSONObject(key);

        String[] choices = null;

        if(methodSpecificInfo != null)
        {
            JSONArray results = methodSpecificInfo.optJSONArray("choices");
            choices = new String[results.length()];

            for (int i=0; i < results.length(); i++)
            {
                try
                {
                    String choice = results.getString(i);

                    int id = getCommonContext().getResources().getIdentifier(choice, "string", getCommonContext().getPackageName());
                    String textChoice = getCommonContext().getString(id);

                    choices[i] = textChoice;
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

        }

        return choices;
    }

    /**
     * value is used directly as an index into the localized choices; "" is returned only when the
     * key has no entry.
     */
    public static String getTTCMethodChoice(String key,int value)
    {
        String[] methodSpecificInfo = getTTCMethodChoices(key);
        String choice = "";
        if(methodSpecificInfo != null)
        {
            choice = methodSpecificInfo[value];
        }

        return choice;
    }


    /**
     * Builds a comma-separated list of enabled methods; for example with BB and OK enabled and
     * initials "B" and "O", the builder holds "B, O, " and the trailing ", " is cut to give "B,
     * O". With nothing enabled the result is "".
     */
    public static String getEnabledTTCMethodInitial()
    {
        String enabledTTCTextMethod;

        if(getTtcMethodInformation()!=null)
        {
            StringBuilder text = new StringBuilder();

            Iterator<String> iter = getTtcMethodInformation().keys();

            while (iter!=null && iter.hasNext())
            {
                String key = iter.next();

                JSONObject methodSpecificInfo = getTtcMethodInformation().optJSONObject(key);

                if(methodSpecificInfo != null)
                {
                    String initial = methodSpecificInfo.optString("initial");
                    // The cervix label comes from a string resource instead of the JSON "initial"
                    // because it stands for CM and CO together.
                    final String coInital=getCommonContext().getString(R.string.activity_others_fertility_cervix);

                    // The CM entry shows the shared label when either CM or CO is enabled; the CO
                    // entry itself is skipped by the next branch, so the label appears at most
                    // once.
                    if(key.equalsIgnoreCase(CM_KEY))
                    {
                        text.append((ApplicationPeriodTrackerLite.getTTCMethodStatus(key) || ApplicationPeriodTrackerLite.getTTCMethodStatus(CO_KEY))? coInital+", ":"");
                    }
                    else if (!key.equalsIgnoreCase(CO_KEY))
                    {
                        text.append(ApplicationPeriodTrackerLite.getTTCMethodStatus(key) ? initial + ", "
                                : "");
                    }
                }
            }

            enabledTTCTextMethod = text.toString();

            if (enabledTTCTextMethod.endsWith(", ")) {
                enabledTTCTextMethod = enabledTTCTextMethod.substring(0,
                        enabledTTCTextMethod.length() - 2);
            }
        }
        else
        {
            enabledTTCTextMethod = "";
        }

        return enabledTTCTextMethod;

    }

    public static String getOnOffValue(boolean valueOn)
    {
        return valueOn ? getCommonContext().getString(
                R.string.on_text) : getCommonContext().getString(
                R.string.off_text);
    }

    public static int getValueColor(boolean valueOn)
    {
        return valueOn ? Color.BLUE : Color.GRAY;
    }



    /**
     * Returns null whenever TTC mode is off, so callers must check before using the manager.
     */
    public static TTCDataChangeManager getDataChangeManager()
    {
        TTCDataChangeManager manager = null;
        boolean hasTTC = isTTCModeEnabled();
        if(hasTTC)
        {
            manager = TTCDataChangeManager.getInstance();
        }

        return manager;
    }

    /**
     * Produces one JSON string holding every record from formatOtherData plus a "notes" array;
     * returns "" on any exception.
     */
    public static String formatTTCDataParams(ArrayList<String> notesData)
    {
        String finalData = "";

        try
        {
            JSONArray notesJSONArray = new JSONArray();

            for(int index = 0; notesData != null && index < notesData.size(); index++)
            {
                String note = notesData.get(index);
                // Each note must be the text of a JSON object; one bad note makes the whole result
                // "".
                notesJSONArray.put(new JSONObject(note));
            }

            // formatOtherData returns null on failure, which makes this put throw; the catch below
            // then leaves finalData as "".
            JSONObject jsonOtherData = formatOtherData();
            jsonOtherData.put("notes",notesJSONArray);

            finalData = jsonOtherData.toString();
        }
        catch (Exception e)
        {

        }

        return finalData;
    }

    /**
     * Collects periods, pills, symptoms, moods, stored settings and ovulations from the database
     * into one JSON object; any failure returns null instead of a partial object.
     */
    private static JSONObject formatOtherData()
    {
        JSONObject jsonOtherData = null;

        try
        {

            JSONArray periodsJSONArray = new JSONArray();
            JSONArray pillsJSONArray = new JSONArray();
            JSONArray movesJSONArray = new JSONArray();
            JSONArray symptomsJSONArray = new JSONArray();
            JSONObject settingsJSONArray = new JSONObject();
            JSONArray ovulationJSONArray = new JSONArray();

            ArrayList<Periods> periodList = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPeriods();
            for (Periods period: periodList)
            {
                periodsJSONArray.put(new JSONObject(period.dataToTTC()));
            }

            ArrayList<Pill> pillList = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPillsOrderByIDAsc();
            for(Pill pill: pillList)
            {
                pillsJSONArray.put(new JSONObject(pill.dataToTTC()));
            }

            ArrayList<Symptoms> symptomsList = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllSymptomsOrderByIDAsc();
            for (Symptoms symptom : symptomsList)
            {
                symptomsJSONArray.put(new JSONObject(symptom.dataToTTC()));
            }

            ArrayList<Moods> moodList = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllMoodsOrderByIDAsc();
            for (Moods mood: moodList)
            {
                movesJSONArray.put(new JSONObject(mood.dataToTTC()));
            }

            ArrayList<DbInfo> dbInfoList = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllDbInfo();
            for (DbInfo info: dbInfoList)
            {
                // Every stored key-value pair goes into the settings object; an entry with the
                // same key as a method key or the luteal key is overwritten by the puts that
                // follow.
                settingsJSONArray.put(info.getKey(),info.getValue());
            }

            ArrayList<String> ttcKeys = TTCManager.getTTCMethodKeys();

            for (String key:ttcKeys)
            {
                boolean methodEnabled = ApplicationPeriodTrackerLite.getTTCMethodStatus(key);
                // Method flags are stored as the strings "1" and "0", not booleans.
                settingsJSONArray.put(key,(methodEnabled)? "1":"0");
            }

            settingsJSONArray.put(TTC_PREDICT_PERIODS_USING_LUTEAL ,
                    (ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal()? "1":"0"));
            ArrayList<TTCOvulation> ovulationList = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllTTCOvulations();
            for (TTCOvulation ovulation : ovulationList)
            {
                ovulationJSONArray.put(new JSONObject(ovulation.getJSONValue()));
            }

            jsonOtherData = new JSONObject();
            jsonOtherData.put("periods",periodsJSONArray);
            jsonOtherData.put("moods",movesJSONArray);
            jsonOtherData.put("symptoms",symptomsJSONArray);
            jsonOtherData.put("pills",pillsJSONArray);
            jsonOtherData.put("settings",settingsJSONArray);
            jsonOtherData.put("ovulations",ovulationJSONArray);
        }
        catch (Exception e) {
            jsonOtherData = null;
        }

        return jsonOtherData;
    }

    /**
     * Asks the ovulation listener to recompute for one data change; the start date goes into
     * "new_date" and the end date into "old_date".
     */
    public static void broadcastTTCUpdate(String datatype,int yyyymmddStart,int yyyymmddEnd,int updateContext,String updateReason)
    {
        DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "broadcastTTCUpdate");

        Intent intent = new Intent(BROADCAST_OVULATION_COMPUTATION_BEGIN);
        intent.putExtra("data_type", datatype);
        intent.putExtra("trigger_type",updateReason);
        intent.putExtra("new_date", yyyymmddStart);
        intent.putExtra("old_date", yyyymmddEnd);

        // "period_type" is added only for period changes; the type check ignores case.
        if(datatype.equalsIgnoreCase("Period"))
        {
            intent.putExtra("period_type", updateContext);
        }

        LocalBroadcastManager.getInstance(CommonUtils.getCommonContext()).sendBroadcast(intent);
    }

    /**
     * Sends the same action with no dates, putting the reason into "data_type"; enableTTC uses it
     * with "all".
     */
    public static void broadcastForAllTTCUpdate(String updateReason)
    {
        DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "broadcastForAllTTCUpdate");

        Context context = ApplicationPeriodTrackerLite.getInstance().getApplicationContext();
        Intent intent = new Intent(BROADCAST_OVULATION_COMPUTATION_BEGIN);
        intent.putExtra("data_type",updateReason);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns "" when there is no period start; otherwise picks a message from a chain of date
     * comparisons in which the first match wins.
     */
    public static String getBubbleText()
    {
        String bubbleText = "";

        Periods lastPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().
                getLastPeriodStart();

        if (lastPeriod != null)
        {
            Calendar calendar = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd());
            Calendar calendarNext = PeriodUtils.getNextPeriodCalendar();

            // Pregnancy test values are read for the span from the last period start to the
            // predicted next period; only the first value is used.
            ArrayList<Integer> values = ApplicationPeriodTrackerLite.getDatabaseUtilities().
                    getPregTestForDates(lastPeriod.getYyyymmdd(),
                            CalendarViewUtils.getYyyymmddFromCalendar(calendarNext));

            int pregTest = 0;

            if (values.size() > 0)
            {
                pregTest = values.get(0);
            }

            DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "getBubbleText: pregTest->" + pregTest);

            Calendar calendarToday = Calendar.getInstance();

            // Days left until the predicted next period: milliseconds are cut to whole seconds,
            // turned into a double and rounded; for example 216,000,000 ms is 216,000 s, 2.5 days,
            // which rounds to 3.
            int days = (int) Math.round((calendarNext.getTimeInMillis()-calendarToday.getTimeInMillis())/1000*1.0/60/60/24);
            // A pregnancy test value of 2 replaces all the date-based messages.
            if (pregTest == 2)
            {
                bubbleText = getCommonContext().getString(
                        R.string.ttc_bubble_pregnancy_test_positive);
            }
            else
            {
                Map<String, Object> infoMap = PeriodUtils.
                        getOvulationCalendarForPeriod(lastPeriod.getYyyymmdd(), true);

                Calendar calOvulation = (Calendar) infoMap.get("ovulation_date");
                // The ov_master type decides which chain runs below; the check ignores case.
                boolean fertileDate = infoMap.get("ovulation_type")
                        .toString().equalsIgnoreCase("ov_master") ? true : false;

                // The fertile window runs from five days before ovulation to one day after; for an
                // ovulation on the 15th that is the 10th to the 16th.
                Calendar calTemp = (Calendar) calOvulation.clone();
                calTemp.add(Calendar.DATE, -5);
                Calendar calFertileStart = calTemp;

                calTemp = (Calendar)calOvulation.clone();
                calTemp.add(Calendar.DATE, +1);
                Calendar calFertileEnd=calTemp;

                calTemp = (Calendar)calendar.clone();
                calTemp.add(Calendar.DATE, ApplicationPeriodTrackerLite.getCurrentPeriodLengthLimit());
                Calendar calDefaultLengthEnd=calTemp;

                // All three differences are measured from today without taking the absolute value,
                // so their sign sets the branch.
                int diffStartFertil = CalendarViewUtils.getDifferenceInDaysWithoutAbs(calendarToday, calFertileStart);
                int diffStartOvulation=CalendarViewUtils.getDifferenceInDaysWithoutAbs(calendarToday, calOvulation);
                int diffOvulationEnd=CalendarViewUtils.getDifferenceInDaysWithoutAbs(calendarToday, calFertileEnd);

                 // A negative difference to the fertile start selects the countdown message, which
                 // shows the cycle day and the days left to the fertile window.
                 if(diffStartFertil<0)
                {
                    // The +1 makes the cycle day one-based; if the helper reports 3 days since the
                    // period start, diffStart is 4.
                    int diffStart = CalendarViewUtils.getDifferenceInDays(
                            calendar, calendarToday) + 1;

                    int diffFertile = CalendarViewUtils.getDifferenceInDays(
                            calFertileStart,calendarToday);

                    // A difference of exactly 1 uses the singular string; every other value uses
                    // the plural one.
                    if(diffFertile == 1)
                    {
                        bubbleText = String
                                .format(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()
                                                .getString(
                                                        R.string.ttc_bubble_day1tofertile_sing
                                                ),diffStart,diffFertile);
                    }
                    else
                    {
                        bubbleText = String
                                .format(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()
                                                .getString(
                                                        R.string.ttc_bubble_day1tofertile
                                                ),diffStart,diffFertile);
                    }
                }
                else if (fertileDate)
                {
                    // With a confirmed ovulation the checks run from the fertile days through the
                    // day before, the day of and the day after ovulation, and then to the waiting
                    // period.
                    if(diffStartFertil >= 0 && diffStartOvulation<-1)
                    {
                        bubbleText = getCommonContext().getString(
                                R.string.ttc_bubble_fertiledays);
                    }
                    else if(diffStartOvulation==-1)
                    {
                        bubbleText = getCommonContext().getString(
                                R.string.ttc_bubble_1daybeforeovmasterday);
                    }
                    else if(diffStartOvulation==0)
                    {
                        bubbleText = getCommonContext().getString(
                                R.string.ttc_bubble_ovmasterday);
                    }
                    else if(diffOvulationEnd<=0)
                    {
                        bubbleText = getCommonContext().getString(
                                R.string.ttc_bubble_1dayafterovmasterday);
                    }
                    else if(diffOvulationEnd>=1 && days >0)
                    {
                        bubbleText = getCommonContext().getString(
                                R.string.ttc_bubble_2daysafterovmasterday,diffStartOvulation,days);
                    }
                    else
                    {
                        bubbleText = getCommonContext().getString(
                                R.string.ttc_bubble_take_pregnancy,diffStartOvulation);

                    }

                }
                else if (diffStartFertil >= 0 && diffOvulationEnd<=0)
                {
                    bubbleText = getCommonContext().getString(
                            R.string.ttc_bubble_fertiledays);
                }
                else if(diffOvulationEnd>=1 && diffOvulationEnd<6) {

                    bubbleText = getCommonContext().getString(
                            R.string.ttc_bubble_noovmaster_1to5dayspastfertile);

                }
                else if(diffOvulationEnd>=6 && days >0)
                {
                    bubbleText = getCommonContext().getString(
                            R.string.ttc_bubble_noovmaster_6dayspastfertile,days);
                }
                else
                {
                    bubbleText = getCommonContext().getString(
                            R.string.ttc_bubble_take_pregnancy,diffStartOvulation);
                }


            }
        }



        return bubbleText;
    }

    /**
     * Stores the state first so that receivers of the broadcast read the new value.
     */
    public static void setTTCBubbleState(boolean state)
    {
        ApplicationPeriodTrackerLite.setTTCBubbleState(state);
        broadcastUpdateForTTCHomepageTip();
    }

    public static void broadcastUpdateForTTCHomepageTip()
    {
        Context context = ApplicationPeriodTrackerLite.getInstance().getApplicationContext();
        Intent intent = new Intent(BROADCAST_TTC_HOMEPAGE_TIP_STATE_CHANGED);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Tips are shown only while TTC mode is on and the stored bubble state is true.
     */
    public static boolean shouldDisplayHomepageTips()
    {
        boolean hasTTC = isTTCModeEnabled();
        if(hasTTC)
        {
            return ApplicationPeriodTrackerLite.getTTCBubbleState();
        }
        return false;
    }

    /**
     * Days between the last period start and the latest ovulation date; it stays 0 when TTC mode
     * is off, when there is no ovulation record, or when there is no period.
     */
    public static int getLutealWithTTC()
    {
        int lutealDays = 0;

        boolean ttcModeOn = isTTCModeEnabled();

        if (ttcModeOn)
        {
            int ovMasterYyyymmdd = getLatestOvMaster();

            if(ovMasterYyyymmdd > 0)
            {
                Periods period = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPeriodStart();

                if(period!=null)
                {

                    Calendar periodStartDate = CalendarViewUtils.getCalendarFromYyyymmdd(period.getYyyymmdd());
                    Calendar ovMasterDate = CalendarViewUtils.getCalendarFromYyyymmdd(ovMasterYyyymmdd);
                    lutealDays = CalendarViewUtils.getDifferenceInDays(periodStartDate,ovMasterDate);
                }
            }
        }

        DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "lutealDays->" + lutealDays);

        return lutealDays;
    }

    /**
     * Returns 0 when no ovulation record exists; getLutealWithTTC relies on that to skip the
     * calculation.
     */
    public static int getLatestOvMaster()
    {
        int ovDate = 0;

        TTCOvulation ovulation = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastTTCOvulation();

        if(ovulation != null)
        {
            ovDate = ovulation.getOvMaster();
        }

        return ovDate;
    }

    /**
     * Returns the ovulation date stored for the record matching selectedDate, or 0 when there is
     * none.
     */
    public static int getOvMasterForDate(int selectedDate)
    {
        DisplayLogger.instance().debugLog(false, "TTCManager", "getOvMasterForDate period day: ->"+selectedDate);

        int ovDate=0;
        TTCOvulation ovulation = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulationForDate(selectedDate);

        if(ovulation!=null)
        {
            DisplayLogger.instance().debugLog(false, "TTCManager", "getOvMasterForDate ovmaster: ->"+ovulation.getOvMaster());

            ovDate=ovulation.getOvMaster();

        }
        return  ovDate;

    }

    /**
     * Queues recomputation for ovulation records marked dirty, keyed by their cycle value.
     */
    private static void processOvulationsMarkedDirty()
    {
        ArrayList<TTCOvulation> ovulations = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllTTCOvulationsMarkedDirty();
        for(int index = 0; ovulations != null && index < ovulations.size(); index++)
        {
            TTCOvulation ovulation = ovulations.get(index);

            // The list is re-checked so that only records whose dirty flag is exactly 1 are
            // queued.
            if(ovulation.getDirty() == 1)
            {
                TTCOvulationsUpdateManager.getInstance().appHasResumed(ovulation.getCycle());
            }
        }
    }

    /**
     * Queues a computation for each period start that has no ovulation record yet, walking the
     * starts newest first.
     */
    private static void processOvulationsForNewPeriods()
    {
        ArrayList<Periods> periods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPeriodsStartDesc();
        for(int index = 0; periods != null && index < periods.size(); index++)
        {
            Periods period = periods.get(index);
            if(!ApplicationPeriodTrackerLite.getDatabaseUtilities().ttcOvulationForDateExist(period.getYyyymmdd()))
            {
                TTCOvulationsUpdateManager.getInstance().appHasResumed(period.getYyyymmdd());
            }
        }
    }

    /**
     * Only English-language devices can show TTC, and only outside app mode 2; a non-English
     * language also switches TTC off here, so this check has a side effect.
     */
    public static boolean canShowTTC()
    {
        boolean canShow;
        if (CommonUtils.isLanguageEnglish())
        {
            canShow = ApplicationPeriodTrackerLite.getAppMode() != 2;

            if (canShow)
            {
                DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "canShowTTC "+ canShow);
            }
        }
        else
        {
            canShow = false;
            disableTTC();

            DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "canShowTTC "+ false);
        }

        return canShow;

    }

    /**
     * Order matters: bundled files are copied first so a local info.json exists when the version
     * response is compared, then the logout receiver is registered, and ovulations start only if
     * TTC data exists.
     */
    public static void startTTC()
    {
        if (canShowTTC())
        {
            DisplayLogger.instance().debugLog(enableLogger, "**** TTCManager", "startTTC");

            hasSetupInApp = false;
            addTTCFiles();
            getTTCScriptVersionUpdate();

            LocalBroadcastManager.getInstance(getCommonContext()).registerReceiver(
                    userStateChangeReceiver,
                    new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));

            if (ApplicationPeriodTrackerLite.doesTTCExist()) {
                TTCManager.startupTTCOvulations();
            }
        }
    }

    /**
     * Undoes startTTC under the same canShowTTC check, and also cancels any pending script
     * requests.
     */
    public static void stopTTC()
    {
        if (canShowTTC())
        {
            DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "stopTTC");

            hasSetupInApp = false;

            LocalBroadcastManager.getInstance(getCommonContext()).unregisterReceiver(userStateChangeReceiver);

            pauseTTCOvulations();

            stopRequests();
        }
    }

    /**
     * Turns TTC on: seeds default methods the first time, sets the mode, timeline, day-cycle and
     * luteal preferences, starts the update manager and requests a full recompute.
     */
    public static void enableTTC()
    {
        addTTCRelatedInfo();
        DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "enableTTC");

        ApplicationPeriodTrackerLite.setTTCModeStatus(true);
        ApplicationPeriodTrackerLite.setTTCCycleTimelineStatus(true);
        ApplicationPeriodTrackerLite.setTTCPredictPeriodLuteal(false,true);
        ApplicationPeriodTrackerLite.setShowDayCycle(true);

        TTCOvulationsUpdateManager.getInstance().startupInstance(
                ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
        // The listener is registered before broadcastForAllTTCUpdate runs so that it receives the
        // "all" request.
        LocalBroadcastManager.getInstance(TTCManager.getCommonContext()).registerReceiver(
                TTCOvulationsTriggerListener.getInstance(),
                new IntentFilter(BROADCAST_OVULATION_COMPUTATION_BEGIN));

        broadcastForAllTTCUpdate("all");

    }

    /**
     * Default methods are seeded only while doesTTCExist is false, so later enables keep the
     * user's own choices.
     */
    private static void addTTCRelatedInfo()
    {
        if( !ApplicationPeriodTrackerLite.doesTTCExist() )

        {
            DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "addTTCRelatedInfo");
            setupTTCMethods();

        }
    }

    /**
     * Only the BB, OK, CM and CO keys are enabled; the rest keep their current status.
     */
    private static void setupTTCMethods()
    {
        ArrayList<String> keys = TTCManager.getTTCMethodKeys();

        for(String key : keys)
        {
            if(key.equalsIgnoreCase(BB_KEY) || key.equalsIgnoreCase(OK_KEY)
                    || key.equalsIgnoreCase(CM_KEY) || key.equalsIgnoreCase(CO_KEY)) {

                DisplayLogger.instance().debugLog(enableLogger, "**** TTCManager", "setupTTCMethods:key=" + key);
                
                ApplicationPeriodTrackerLite.setTTCMethodStatus(key, true, false);

            }

        }

    }


    /**
     * Cleanup runs only if the mode was on, but the mode flag is cleared in every case.
     */
    public static void disableTTC()
    {
        if(isTTCModeEnabled())
        {
            DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "disableTTC");

            TTCOvulationsUpdateManager.getInstance().cleanUpInstance();
            LocalBroadcastManager.getInstance(getCommonContext()).unregisterReceiver(TTCOvulationsTriggerListener.getInstance());

        }

        ApplicationPeriodTrackerLite.setTTCModeStatus(false);
    }

    /**
     * Only the logged-out status disables TTC; other status changes are ignored.
     */
    private static void updateTTCWithUserStatus()
    {
        if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT)
        {
            disableTTC();
        }
    }

    /**
     * Posts the device id to the enrollment endpoint; processResponse passes the "ttc_info" field
     * of the reply to TTCInfo.
     */
    public static void requestTTCFirstTimeEnrollment()
    {
        DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "requestTTCFirstTimeEnrollment");

        String device_id = ApplicationPeriodTrackerLite.getAndroidId();
        String params = "device_id="+device_id;

        try
        {
            final String TTC_ENROLL_URL_PATH = "api/v2/ttc/enroll.json";
            String uri = CommonUtils.getHostServer() + TTC_ENROLL_URL_PATH;

            ttcFirstTimeEnrollmentRequest = new NetworkRequest(requestHandler);
            ttcFirstTimeEnrollmentRequest.execute(new GeneralHttpClient(uri, params,
                    "POST","TTC_FIRST_TIME_ENROLLMENT"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Starts the update manager, registers the trigger listener, then queues dirty records and
     * periods with no ovulation, in that order, so the queued work has a running manager.
     */
    private static void startupTTCOvulations()
    {
        DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "startupTTCOvulations");

        if(isTTCModeEnabled())
        {
            TTCOvulationsUpdateManager.getInstance().startupInstance(
                    ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
            LocalBroadcastManager.getInstance(getCommonContext()).registerReceiver(
                    TTCOvulationsTriggerListener.getInstance(),
                    new IntentFilter(BROADCAST_OVULATION_COMPUTATION_BEGIN));

            processOvulationsMarkedDirty();
            processOvulationsForNewPeriods();
        }

    }

    /**
     * Mirrors startupTTCOvulations and does nothing while TTC mode is off.
     */
    private static void pauseTTCOvulations()
    {
        DisplayLogger.instance().debugLog(true, "TTCManager", "pauseTTCOvulations");

        if(isTTCModeEnabled())
        {
            DisplayLogger.instance().debugLog(true, "TTCManager", "ttc enabled pause");


            TTCOvulationsUpdateManager.getInstance().cleanUpInstance();
            LocalBroadcastManager.getInstance(getCommonContext()).unregisterReceiver(
                    TTCOvulationsTriggerListener.getInstance());
        }
    }

    /**
     * Files live in the app-private "ttc" directory, which getDir creates if it is missing.
     */
    private static String getTTCFilePath(String fileName)
    {
        File commonDirectory = getCommonContext().getDir("ttc", Context.MODE_PRIVATE);
        File finalFile = new File(commonDirectory,fileName);
        return finalFile.getAbsolutePath();
    }


    /**
     * Reads only the first line of info.json as a JSON object; a missing file, an unreadable line
     * or a missing "version" gives 0, so any positive remote version counts as newer.
     */
    private static int getCurrentTTCScriptVersion()
    {
        int scriptVersion = 0;
        DisplayLogger.instance().debugLog(false, "TTCManager", "getCurrentTTCScriptVersion->exists");

        try
        {
            BufferedReader reader = new BufferedReader
                    (new InputStreamReader(new FileInputStream(TTC_INFO_URL)));

            String line = reader.readLine();

            DisplayLogger.instance().debugLog(false, "TTCManager", "getCurrentTTCScriptVersion->"+line);

            if(line != null)
            {
                JSONObject object = new JSONObject(line);
                scriptVersion = object.optInt("version");

                DisplayLogger.instance().debugLog(true, "TTCManager", "getCurrentTTCScriptVersion->"+scriptVersion);
            }
            reader.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return scriptVersion;
    }

    /**
     * First step of the script update: fetches the service description, whose reply is handled
     * under the name TTC_JS_UPDATE.
     */
    private static void getTTCScriptVersionUpdate()
    {
        try
        {
            String uri = "https://ttc-scripts.example/service_desc.json";
            String params = null;

            DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "getTTCScriptVersionUpdate->");

            jsUpdateRequest = new NetworkRequest(requestHandler);
            jsUpdateRequest.execute(new GeneralHttpClient(uri, params,
                    "GET","TTC_JS_UPDATE"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Second step: downloads the bundle from the URL in the service description; the reply is
     * handled under the name GET_TTC_SCRIPT.
     */
    private static void getTTCScript(String url)
    {
        try
        {
            String uri = url;
            String params = null;

            DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "getTTCScript->"+url);
            getScriptRequest = new NetworkRequest(requestHandler);
            getScriptRequest.execute(new GeneralHttpClient(uri, params,
                    "GET","GET_TTC_SCRIPT"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Dispatches on the request name given to GeneralHttpClient; names are compared without regard
     * to case.
     */
    private static void processResponse( Object line,String requestType )
    {

        DisplayLogger.instance().debugLog(true, "TTCManager", "processResponse:line->"+line);
        DisplayLogger.instance().debugLog(true, "TTCManager", "processResponse:requestType->"+requestType);
        if (requestType.equalsIgnoreCase("TTC_JS_UPDATE") )
        {

            jsUpdateRequest=null;
            try
            {
                JSONObject jsonObject = new JSONObject(line.toString());

                if(jsonObject != null)
                {
                    // The version and URL come from the "ttcjs_service_description" object; a
                    // reply without it ends the update quietly.
                    JSONObject jsObject = (JSONObject) jsonObject.opt("ttcjs_service_description");
                    if(jsObject != null)
                    {
                        int scriptVersion = jsObject.optInt("version");
                        String url= jsObject.optString("url");

                        int oldVersion = getCurrentTTCScriptVersion();

                        DisplayLogger.instance().debugLog(true, "TTCManager", "processResponse:url->" + url);
                        DisplayLogger.instance().debugLog(true, "TTCManager", "processResponse:scriptVersion->" + scriptVersion);

                        // The bundle is fetched only when the remote version is strictly greater
                        // than the local one; equal versions do nothing.
                        if(scriptVersion > oldVersion)
                        {
                            getTTCScript(url);
                        }
                    }
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
        else if (requestType.equalsIgnoreCase("GET_TTC_SCRIPT"))
        {
            getScriptRequest=null;

            if(line!=null)
            {
                // The response value is used as the name of a file in the app's private file area
                // that holds the downloaded zip.
                updateTTCFiles(line.toString());

            }
        }
        else if (requestType.equalsIgnoreCase("TTC_FIRST_TIME_ENROLLMENT"))
        {

            // A successful enrollment replaces the TTCInfo parameters with the reply's "ttc_info"
            // text, or "" if that field is absent.
            if(line != null)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(line.toString());
                    TTCInfo ttcInfo = TTCInfo.getInstance();
                    ttcInfo.setParams(jsonObject.optString("ttc_info"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Copies every file under the "ttc" asset folder into the private directory, but only when
     * that directory is empty, so files unzipped by an update are never overwritten.
     */
    private static void addTTCFiles()
    {

        DisplayLogger.instance().debugLog(true, "TTCManager", "addTTCFiles->");
        File commonDirectory = getCommonContext().getDir("ttc", Context.MODE_PRIVATE);

        if(commonDirectory != null && commonDirectory.list().length == 0)
        {
            try
            {
                String children[] = getCommonContext().getAssets().list
                        ("ttc");
                if (children.length > 0)
                {
                    for (String filename : children)
                    {

                        DisplayLogger.instance().debugLog(true, "TTCManager", "addTTCFiles ->file" + filename);

                        File finalFile = new File(commonDirectory, filename);
                        DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "filename->" + finalFile.getAbsolutePath());
                        // Each asset is read fully into memory, then written in one call.
                        FileOutputStream fout = new FileOutputStream
                                (finalFile.getAbsoluteFile());
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int count;

                        DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "copying during add" + finalFile.getAbsolutePath());
                        InputStream inputStream = getCommonContext().getAssets()
                                .open("ttc/" + filename);
                        while ((count = inputStream.read(
                                buffer)) != -1)
                        {
                            baos.write(buffer, 0, count);
                        }

                        byte finalBuffer[] = baos.toByteArray();
                        fout.write(finalBuffer);
                        fout.close();
                        inputStream.close();
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }

    }

    /**
     * Replaces the private script files with the contents of the downloaded zip, then deletes the
     * zip.
     */
    private static void updateTTCFiles(String line)
    {

        File commonDirectory = getCommonContext().getDir("ttc", Context.MODE_PRIVATE);

        // Existing files are deleted first, so a failed unzip leaves the directory empty; the next
        // addTTCFiles call then refills it from the bundled assets.
        if(commonDirectory.exists() && commonDirectory.isDirectory())
        {
            String children[] = commonDirectory.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(commonDirectory, children[i]).delete();
            }
        }

        try
        {
            FileInputStream  fileInputStream =
                    getCommonContext().openFileInput (line.toString());
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fileInputStream));

            try
            {
                ZipEntry ze;
                int count;

                while ((ze = zis.getNextEntry()) != null)
                {
                    String filename = ze.getName();
                    File finalFile = new File(commonDirectory, filename);

                    // skip entries that would be written outside the ttc directory
                    if (!finalFile.getCanonicalPath().startsWith(commonDirectory.getCanonicalPath() + File.separator))
                    {
                        continue;
                    }

                    DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "copying during update->"+ finalFile.getAbsolutePath());
                    FileOutputStream fout = new FileOutputStream
                            (finalFile.getAbsoluteFile());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];

                    // Reading from the ZipInputStream stops at the end of the current entry, so
                    // each output file gets just that entry's bytes.
                    while ((count = zis.read(buffer)) != -1)
                    {
                        baos.write(buffer, 0, count);
                    }

                    byte finalBuffer[] = baos.toByteArray();

                    fout.write(finalBuffer);
                    fout.close();
                }
            }
            finally
            {
                zis.close();
            }

        }
        catch (Exception e)
        {
            Log.e("Decompress", "unzip", e);
        }
        finally
        {
            // The downloaded zip is removed whether or not the unzip worked.
            File tempFile = getCommonContext().getFileStreamPath(line.toString());
            if(tempFile!=null && tempFile.exists())
            {
                tempFile.delete();
            }
        }

    }

    /**
     * Cancels each pending request that still has a handle and clears it, so a later start creates
     * fresh requests.
     */
    private static void stopRequests()
    {

        if(netRequest!=null)
        {
            netRequest.cancel( true );
            netRequest = null;
        }

        if(jsUpdateRequest!=null)
        {
            jsUpdateRequest.cancel( true );
            jsUpdateRequest = null;
        }

        if(getScriptRequest!=null)
        {
            getScriptRequest.cancel( true );
            getScriptRequest = null;
        }

    }

    private static void printLogs(String logMessage)
    {
        DisplayLogger.instance().debugLog(true, "**** TTCManager", logMessage);
    }

    /**
     * Reads the raw ttc_methods resource line by line and joins the lines without separators
     * before parsing.
     */
    private static JSONObject readTTCMethodsInformation()
    {
        JSONObject ttcMethodsInformation = new JSONObject();
        InputStream inputStream = getCommonContext().getResources().openRawResource(R.raw.ttc_methods);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try
        {
            line = reader.readLine();

            while (line!=null)
            {
                stringBuilder.append(line);
                line = reader.readLine();
            }

            ttcMethodsInformation = new JSONObject(stringBuilder.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            printLogs( "getTTCMethodsInformation->exception =" + e.getMessage());
        }

        // On any read or parse error an empty object is returned, so the getters give "", null or
        // an empty list instead of failing.
        return ttcMethodsInformation;

    }

}
