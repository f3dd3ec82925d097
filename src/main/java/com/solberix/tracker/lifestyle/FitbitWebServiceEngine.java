/*
 * Pulls nutrition, step, distance, sleep and exercise data from Fitbit through the host server's
 * proxy paths and merges it into the app's per-day notes database; it also sends the authorize and
 * disable calls to the server. Each enabled type is fetched from a base date derived from that
 * type's last-read date in shared preferences. Responses arrive on the shared RequestHandler,
 * which routes them by request name to processCorrectResponse. Steps are fetched before distance,
 * and the steps last-read date is advanced only by the distance response. Each sleep or exercise
 * page either queues the next page or marks today as read. A lazily built Authorization header and
 * a map of in-flight requests are shared across calls and reset on logout or when the app goes to
 * the background.
 */
package com.solberix.tracker.lifestyle;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.FitbitProfile;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Nutrition;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.container.Step;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.utils.WebServiceManager;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Held as a process-wide singleton. The static RequestHandler reaches back through getInstance()
 * for both response processing and request bookkeeping, so every data response lands on that one
 * instance.
 */
public class FitbitWebServiceEngine {
    /**
     * Local broadcast action sent after login when the Fitbit profile status is 5.
     */
    public static final String REFRESH_TOKEN_ERROR_NOTIFICATION = "PTFitbitRefreshTokenErrorNotification";

    private static FitbitWebServiceEngine instance;
    /**
     * Extra HTTP headers for Fitbit data calls. Built on first use from the profile token and set
     * back to null on logout and when going to the background, so the next call reads the current
     * token.
     */
    private Map<String, String> fitbitProperty;
    /**
     * Shared handler for every data request issued here. The authorize and disable calls instead
     * deliver to a handler supplied by the caller.
     */
    private RequestHandler requestHandler = new RequestHandler();
    /**
     * In-flight data requests keyed by request name. Entries are added when a fetch starts,
     * removed when its response arrives, and all cancelled by processBeforeAppGoesBackground.
     */
    private Map<String, NetworkRequest> requestsMap = new HashMap<String, NetworkRequest>();
    /**
     * Set true only when login finds profile status 5. Callers read and clear it through the
     * accessor pair below.
     */
    private boolean shouldListenToRefreshErrorNotification = false;

    public FitbitWebServiceEngine() {

    }

    public static FitbitWebServiceEngine getInstance() {
        if (instance == null) {
            instance = new FitbitWebServiceEngine();
        }

        return instance;
    }

    /**
     * Builds the map once as "Bearer " plus the profile token and then returns the same map, so a
     * token change is picked up only after fitbitProperty has been nulled.
     */
    private Map<String, String> getFitbitProperty() {
        if (fitbitProperty == null) {
            fitbitProperty = new HashMap<String, String>();
            String authString = "Bearer " + FitbitProfile.getInstance().getToken();
            DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine",  "constructor->Authorization header set");

            fitbitProperty.put("Authorization", authString);
        }

        return fitbitProperty;
    }

    // ./fitbit/authorize
    public NetworkRequest requestAuthorizeFitbit(Handler requestHandler, String requestName, String newDataType) throws UnsupportedEncodingException {
        String dataTypeString = FitbitProfile.getInstance().getEnabledTypesString();
        // Merges the new type into the comma list: with "sleep,step" enabled and new type
        // "nutrition" the server gets "sleep,step,nutrition". With nothing enabled it gets just
        // "nutrition", and an empty newDataType sends the enabled list unchanged.
        if (newDataType.length() > 0) {
            if (dataTypeString.length() > 0) {
                dataTypeString += "," + newDataType; // Append
            } else {
                dataTypeString = newDataType;
            }
        }

        String url = CommonUtils.getHostServer() + "api/v2/fitbit/authorize";
        // Form-style POST body. The type list goes in as built above; the operating system is
        // fixed and the app id is the package name.
        String params = "fitbit[enabled_types]=" + dataTypeString
                + "&fitbit[operating_system]=Android" + "&fitbit[app_id]=" + CommonUtils.getCommonContext().getPackageName();

        // The request runs asynchronously and its response goes to the handler passed in, not to
        // this class's RequestHandler. The returned NetworkRequest lets the caller keep track of
        // it.
        NetworkRequest mRequest = new NetworkRequest(requestHandler);
        mRequest.execute(new GeneralHttpClient(url, params, "POST", requestName));
        return mRequest;
    }

    // ./fitbit/disable
    public NetworkRequest requestDisableFitbitType(Handler requestHandler, String requestName, String disabledType) throws UnsupportedEncodingException {
        String url = CommonUtils.getHostServer() + "api/v2/fitbit/disable";
        // The disabled type is URL-encoded as UTF-8, which is the charset the declared
        // UnsupportedEncodingException refers to.
        String params = "fitbit[disabled_types]=" + URLEncoder.encode(disabledType, "UTF-8");

        NetworkRequest mRequest = new NetworkRequest(requestHandler);
        mRequest.execute(new GeneralHttpClient(url, params, "POST", requestName));
        return mRequest;
    }

    // ./fitbit/disable/all
    public NetworkRequest requestDisableFitbitAll(Handler requestHandler, String requestName) throws UnsupportedEncodingException {
        String url = CommonUtils.getHostServer() + "api/v2/fitbit/disable/all";
        // Null body: the endpoint is called with no parameters at all.
        String params = null;

        NetworkRequest mRequest = new NetworkRequest(requestHandler);
        mRequest.execute(new GeneralHttpClient(url, params, "POST", requestName));
        return mRequest;
    }


    //https://api.fitbit.com/1/user/-/foods/log/caloriesIn/date/2015-10-01/2015-10-30.json
    public NetworkRequest getFitbitNutritionRequest(String baseDate, String endDate) {
        // The range is formatted straight into the path under the host server's fitbit prefix.
        // Both dates are expected as yyyy-MM-dd strings, as produced by
        // getStringWithDashFromCalendar.
        String url = String.format(CommonUtils.getHostServer() + "fitbit/1/user/-/foods/log/caloriesIn/date/%s/%s.json", baseDate, endDate);
        String params = null;

        NetworkRequest mRequest = new NetworkRequest(requestHandler);
        // The request name given here comes back in the response map. RequestHandler uses it to
        // pick the parsing branch and to find the requestsMap entry to remove.
        GeneralHttpClient clientRequest = new GeneralHttpClient(url, params, "GET", "getFitbitNutritionRequest");
        // Attaches the cached Authorization header to this request.
        clientRequest.setAdditionalRequestProperty(getFitbitProperty());

        mRequest.execute(clientRequest);
        return mRequest;
    }

    //https://api.fitbit.com/1/user/-/activities/steps/date/2015-10-01/2015-10-30.json
    public NetworkRequest getFitbitStepsRequest(String baseDate, String endDate) {
        String url = String.format(CommonUtils.getHostServer() + "fitbit/1/user/-/activities/steps/date/%s/%s.json", baseDate, endDate);
        String params = null;

        NetworkRequest mRequest = new NetworkRequest(requestHandler);
        GeneralHttpClient clientRequest = new GeneralHttpClient(url, params, "GET", "getFitbitStepsRequest");
        clientRequest.setAdditionalRequestProperty(getFitbitProperty());

        mRequest.execute(clientRequest);
        return mRequest;
    }

    //https://api.fitbit.com/1/user/-/activities/distance/date/2015-10-01/2015-10-30.json
    public NetworkRequest getFitbitDistanceRequest(String baseDate, String endDate) {
        // Same range shape as the steps call. It is issued only after a steps response, with the
        // same base date, so both cover the same days.
        String url = String.format(CommonUtils.getHostServer() + "fitbit/1/user/-/activities/distance/date/%s/%s.json", baseDate, endDate);
        String params = null;

        NetworkRequest mRequest = new NetworkRequest(requestHandler);
        GeneralHttpClient clientRequest = new GeneralHttpClient(url, params, "GET", "getFitbitDistanceRequest");
        clientRequest.setAdditionalRequestProperty(getFitbitProperty());

        mRequest.execute(clientRequest);
        return mRequest;
    }

    //https://api.fitbit.com/1.2/user/-/sleep/list.json?afterDate=2015-11-13&sort=asc&limit=20&offset=0
    public NetworkRequest getFitbitSleepRequest(String afterDate) {
        // Only a start date is sent. The list comes 20 logs per page in ascending order, and the
        // pagination.next URL in each response is followed to get the rest.
        String url = String.format(CommonUtils.getHostServer() + "fitbit/1.2/user/-/sleep/list.json?afterDate=%s&sort=asc&limit=20&offset=0", afterDate);
        String params = null;

        NetworkRequest mRequest = new NetworkRequest(requestHandler);
        GeneralHttpClient clientRequest = new GeneralHttpClient(url, params, "GET", "getFitbitSleepRequest");
        clientRequest.setAdditionalRequestProperty(getFitbitProperty());

        mRequest.execute(clientRequest);
        return mRequest;
    }

    /**
     * Follows a pagination URL exactly as received, without prefixing the host server.
     */
    public NetworkRequest getFitbitSleepNextLogsRequest(String nextURL) {
        String url = nextURL;
        String params = null;
        NetworkRequest mRequest = new NetworkRequest(requestHandler);
        // Reuses the name getFitbitSleepRequest so the page's response goes through the same sleep
        // branch, which may request the page after it. Unlike the first page, this request is not
        // registered in requestsMap.
        GeneralHttpClient clientRequest = new GeneralHttpClient(url, params, "GET", "getFitbitSleepRequest");
        clientRequest.setAdditionalRequestProperty(getFitbitProperty());

        mRequest.execute(clientRequest);
        return mRequest;
    }

    //https://api.fitbit.com/1/user/-/activities/list.json?afterDate=2015-11-13&sort=asc&limit=20&offset=0
    public NetworkRequest getFitbitExerciseRequest(String afterDate) {
        // Same paging scheme as sleep: 20 activities per page, ascending, starting from afterDate.
        String url = String.format(CommonUtils.getHostServer() + "fitbit/1/user/-/activities/list.json?afterDate=%s&sort=asc&limit=20&offset=0", afterDate);
        String params = null;

        NetworkRequest mRequest = new NetworkRequest(requestHandler);
        GeneralHttpClient clientRequest = new GeneralHttpClient(url, params, "GET", "getFitbitExerciseRequest");
        clientRequest.setAdditionalRequestProperty(getFitbitProperty());

        mRequest.execute(clientRequest);
        return mRequest;
    }

    public NetworkRequest getFitbitExerciseNextRequest(String nextURL) {
        String url = nextURL;
        String params = null;
        NetworkRequest mRequest = new NetworkRequest(requestHandler);
        // Reuses the name getFitbitExerciseRequest so later pages are parsed by the exercise
        // branch as well.
        GeneralHttpClient clientRequest = new GeneralHttpClient(url, params, "GET", "getFitbitExerciseRequest");
        clientRequest.setAdditionalRequestProperty(getFitbitProperty());

        mRequest.execute(clientRequest);
        return mRequest;
    }

    /**
     * Any user status other than active or logged-out leaves Fitbit state untouched.
     */
    public void processUserStateChange() {
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            processAfterLogin();
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {
            processAfterLogout();
        }
    }

    private void processAfterLogin() {
        // Cleared first so that only the status-5 branch below leaves it set.
        shouldListenToRefreshErrorNotification = false;

        // Status 1 starts a fetch for every enabled type; status 5 broadcasts the refresh error;
        // status 0 does nothing. Any other status turns import off and forgets every last-read
        // date.
        if (FitbitProfile.getInstance().getStatus() == 1) {
            getLatestFitbitEnabledData();

        } else if (FitbitProfile.getInstance().getStatus() == 5) {
            shouldListenToRefreshErrorNotification = true;
            Intent intent = new Intent(REFRESH_TOKEN_ERROR_NOTIFICATION);
            LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);

        } else if (FitbitProfile.getInstance().getStatus() != 0) {
            FitbitProfile.getInstance().disableFitbitImportSettings();
            clearAllFitbitLastReadDate();
        }
    }

    private void processAfterLogout() {
        clearFitbitCredentials();
    }

    /**
     * Dropping the header and every last-read date means a later re-enable starts again from the
     * 93-day window in getBaseDate.
     */
    private void clearFitbitCredentials() {
        fitbitProperty = null;
        FitbitProfile.getInstance().disableFitbitImportSettings();
        clearAllFitbitLastReadDate();
    }

    /**
     * Drops only the cached header and cancels the registered requests. Last-read dates are kept,
     * so the next fetch resumes from them.
     */
    public void processBeforeAppGoesBackground() {
        fitbitProperty = null;
        WebServiceManager.cancelAllServerRequests(requestsMap);
    }

    public void processDisableAllSuccessResponseFromUser() {
        clearFitbitCredentials();
    }

    public void processDisableSuccessResponseFromUser(String typeForDisabling) {
        // Clearing the type's last-read date makes a later re-enable fetch the full 93-day window.
        // Types are compared case-insensitively; an unknown string is only removed from the
        // profile.
        FitbitProfile.getInstance().removeType(typeForDisabling);

        if (typeForDisabling.equalsIgnoreCase("nutrition")) {
            setNutritionLastDate("");
        } else if (typeForDisabling.equalsIgnoreCase("sleep")) {
            setSleepLastDate("");
        } else if (typeForDisabling.equalsIgnoreCase("exercise")) {
            setExerciseLastDate("");
        } else if (typeForDisabling.equalsIgnoreCase("step")) {
            setStepsLastDate("");
        }
    }

    public boolean isShouldListenToRefreshErrorNotification() {
        return shouldListenToRefreshErrorNotification;
    }

    public void setShouldListenToRefreshErrorNotification(boolean shouldListenToRefreshErrorNotification) {
        this.shouldListenToRefreshErrorNotification = shouldListenToRefreshErrorNotification;
    }

    /**
     * Issues one independent request per enabled type, and their responses may arrive in any
     * order.
     */
    private void getLatestFitbitEnabledData() {
        ArrayList<String> allTypes = FitbitProfile.getInstance().getEnabledTypesList();
        for (String type : allTypes) {
            getFitbitData(type);
        }
    }

    /**
     * Unknown type strings are skipped. Distance is not a type of its own; it is requested after
     * the steps response.
     */
    private void getFitbitData(String type) {
        if (type.equalsIgnoreCase("nutrition")) {
            getFitbitNutrition();
        } else if (type.equalsIgnoreCase("sleep")) {
            getFitbitSleep();
        } else if (type.equalsIgnoreCase("exercise")) {
            getFitbitExercise();
        } else if (type.equalsIgnoreCase("step")) {
            getFitbitSteps();
        }
    }

    private void getFitbitNutrition() {
        String lastReadDateString = getNutritionLastDate();
        Calendar today = CommonUtils.getTodayCalendar();
        // The range runs from getBaseDate up to today, both formatted as yyyy-MM-dd.
        Calendar baseDate = getBaseDate(lastReadDateString);

        NetworkRequest mRequest = getFitbitNutritionRequest(
                getStringWithDashFromCalendar(baseDate),
                getStringWithDashFromCalendar(today));
        // Registered under the same name as its request, so RequestHandler can remove it when the
        // response arrives.
        WebServiceManager.addServerRequest(requestsMap, "getFitbitNutritionRequest", mRequest);
    }

    private void getFitbitSleep() {
        String lastReadDateString = getSleepLastDate();
        // Sleep and exercise send only a start date; how far the fetch reaches is set by paging
        // instead.
        Calendar baseDate = getBaseDate(lastReadDateString);

        NetworkRequest mRequest = getFitbitSleepRequest(
                getStringWithDashFromCalendar(baseDate));
        WebServiceManager.addServerRequest(requestsMap, "getFitbitSleepRequest", mRequest);
    }

    private void getFitbitSteps() {
        String lastReadDateString = getStepsLastDate();
        Calendar today = CommonUtils.getTodayCalendar();
        Calendar baseDate = getBaseDate(lastReadDateString);

        NetworkRequest mRequest = getFitbitStepsRequest(
                getStringWithDashFromCalendar(baseDate),
                getStringWithDashFromCalendar(today));
        WebServiceManager.addServerRequest(requestsMap, "getFitbitStepsRequest", mRequest);
    }

    private void getFitbitDistance() {
        // Reads the steps last-read date rather than one of its own. That date is still unchanged
        // here because setStepsLastDate runs only after the distance response, so the distance
        // range matches the steps range just fetched.
        String lastReadDateString = getStepsLastDate();
        Calendar today = CommonUtils.getTodayCalendar();
        Calendar baseDate = getBaseDate(lastReadDateString);

        NetworkRequest mRequest = getFitbitDistanceRequest(
                getStringWithDashFromCalendar(baseDate),
                getStringWithDashFromCalendar(today));
        WebServiceManager.addServerRequest(requestsMap, "getFitbitDistanceRequest", mRequest);
    }

    private void getFitbitExercise() {
        String lastReadDateString = getExerciseLastDate();
        Calendar baseDate = getBaseDate(lastReadDateString);

        NetworkRequest mRequest = getFitbitExerciseRequest(
                getStringWithDashFromCalendar(baseDate));
        WebServiceManager.addServerRequest(requestsMap, "getFitbitExerciseRequest", mRequest);
    }

    /**
     * Picks the start of a fetch window. With no last-read date it is today minus 93 days.
     * Otherwise the window always reaches back at least 30 days: a read 10 days ago gives today
     * minus 30, and a read 45 days ago gives that date itself.
     */
    private Calendar getBaseDate(String lastReadDateString) {
        Calendar today = CommonUtils.getTodayCalendar();
        Calendar baseDate;

        // Empty is the shared-preference default and also what every reset writes, so first use
        // and a cleared type both land here.
        if (lastReadDateString.length() == 0) {
            baseDate = (Calendar) today.clone();
            baseDate.add(Calendar.DATE, -93);
        } else {
            // Exercise last-read values hold a full start timestamp.
            // SimpleDateFormat.parse(String) reads only the leading yyyy-MM-dd and ignores the
            // rest.
            Calendar lastReadDate = getDateCalendarFromStringWithDash(lastReadDateString);
            Calendar lastAvailableDate = (Calendar) today.clone();
            lastAvailableDate.add(Calendar.DATE, -30);
            // True when the last read is more recent than 30 days ago, in which case the 30-day
            // start is used.
            if (lastAvailableDate.before(lastReadDate)) {
                baseDate = lastAvailableDate;
            } else {
                baseDate = lastReadDate;
            }
        }

        return baseDate;
    }

    /**
     * Routes a successful response body by request name. A JSON error is printed and swallowed
     * before the last-read date is set, so the same window is fetched again next time.
     */
    private void processCorrectResponse(String response, String requestType) {
        DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine",  "processCorrectResponse requestType->" + requestType);
        if (requestType.equalsIgnoreCase("getFitbitNutritionRequest")) {
            try {
                JSONObject mainObject = new JSONObject(response);
                JSONArray allLogs = mainObject.getJSONArray("foods-log-caloriesIn");
                // getJSONArray throws on a missing key rather than returning null, so a missing
                // array ends in the catch below.
                if (allLogs != null) {
                    saveNutritionDataToNotesDb((allLogs));
                }
                // Marks today as read only after every entry was saved.
                setNutritionLastDate(getStringWithDashFromCalendar(CommonUtils.getTodayCalendar()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestType.equalsIgnoreCase("getFitbitSleepRequest")) {
            try {
                JSONObject mainObject = new JSONObject(response);
                JSONObject pagination = mainObject.optJSONObject("pagination");
                JSONArray allSleeps = mainObject.getJSONArray("sleep");
                // The sleep last-read date is set inside processSleepData, because it depends on
                // whether another page follows.
                processSleepData(pagination, allSleeps);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestType.equalsIgnoreCase("getFitbitStepsRequest")) {
            try {
                JSONObject mainObject = new JSONObject(response);
                JSONArray allLogs = mainObject.getJSONArray("activities-steps");
                if (allLogs != null) {
                    saveStepsDataToNotesDb((allLogs));
                }
                // Chains the distance fetch. The steps response never sets the steps last-read
                // date itself.
                getFitbitDistance();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestType.equalsIgnoreCase("getFitbitDistanceRequest")) {
            try {
                JSONObject mainObject = new JSONObject(response);
                JSONArray allLogs = mainObject.getJSONArray("activities-distance");
                if (allLogs != null) {
                    saveStepsDistanceToNotesDb((allLogs));
                }
                // The steps last-read date advances only here, once both steps and distance have
                // been saved.
                setStepsLastDate(getStringWithDashFromCalendar(CommonUtils.getTodayCalendar()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestType.equalsIgnoreCase("getFitbitExerciseRequest")) {
            try {
                JSONObject mainObject = new JSONObject(response);
                JSONObject pagination = mainObject.optJSONObject("pagination");
                JSONArray allExercises = mainObject.getJSONArray("activities");
                // Paging and the exercise last-read date are handled in processExerciseData.
                processExerciseData(pagination, allExercises);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only logs. The failed type keeps its last-read date, so the next fetch covers the same
     * window, and RequestHandler still removes the request afterwards.
     */
    private void processErrorResponse(String requestType, int error) {
        DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine",  "processErrorResponse requestType->" + requestType);
    }

    /**
     * Upserts one daily calorie value per array element into that day's note. There are three
     * cases: no note for the day inserts a new note, a note without lifestyle data gets a new
     * Lifestyle, and an existing lifestyle has its first type-3 nutrition entry updated or a new
     * one added.
     */
    private void saveNutritionDataToNotesDb(JSONArray allLogs) {
        DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine",  "saveNutritionDataToNotesDb");

        NewDatabaseUtilities utils = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        for (int i=0; i < allLogs.length(); i++) {
            JSONObject data = allLogs.optJSONObject(i);
            int calorie = data.optInt("value");
            String dateString = data.optString("dateTime");
            // optInt yields 0 for a missing or non-numeric value, so such days are skipped along
            // with real zero days, and an existing entry is never overwritten with 0.
            if (data.optInt("value") > 0) {
                Calendar dateCalendar = getDateCalendarFromStringWithDash(dateString);
                // The parsed day becomes a yyyymmdd int, which is the key Ptnotes2.getNotesForDay
                // looks up.
                int yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(dateCalendar);
                Ptnotes2 note = Ptnotes2.getNotesForDay(yyyymmdd);
                if (note == null) {
                    Lifestyle lifestyle = new Lifestyle();

                    Nutrition food = new Nutrition();
                    food.setProperties(calorie, 3);
                    ArrayList<Nutrition> allFoods = lifestyle.getNutritionNoteList();
                    allFoods.add(food);

                    Ptnotes2 newNote = new Ptnotes2();
                    newNote.setYyyymmdd(yyyymmdd);
                    newNote.modifyLifestyleNote(lifestyle);
                    utils.insertNote(newNote);

                } else {
                    Lifestyle lifestyle = note.getLifestyleNote();
                    if (lifestyle != null) {
                        // Find through list
                        boolean valueUpdated = false;

                        ArrayList<Nutrition> allFoods = lifestyle.getNutritionNoteList();
                        // Only the first type-3 entry is overwritten; entries of other types keep
                        // their values.
                        for (Nutrition f : allFoods) {
                            if (f.getType() == 3) {
                                f.setCalories(calorie);
                                valueUpdated = true;
                                break;
                            }
                        }

                        // Not found, insert
                        if (valueUpdated == false) {
                            Nutrition food = new Nutrition();
                            food.setProperties(calorie, 3);
                            allFoods.add(food);
                        }

                    } else {
                        lifestyle = new Lifestyle();
                        note.modifyLifestyleNote(lifestyle);

                        // Insert first one
                        Nutrition food = new Nutrition();
                        food.setProperties(calorie, 3);
                        ArrayList<Nutrition> allFoods = lifestyle.getNutritionNoteList();
                        allFoods.add(food);
                    }

                    // Every branch for an existing note ends with this save.
                    utils.updateNote(note);

                }
            }
        }
    }

    /**
     * Same three-way upsert as nutrition, applied to the count of the type-3 Step entry.
     */
    private void saveStepsDataToNotesDb(JSONArray allLogs) {
        DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine",  "saveStepsDataToNotesDb");

        NewDatabaseUtilities utils = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        for (int i=0; i < allLogs.length(); i++) {
            JSONObject data = allLogs.optJSONObject(i);
            int steps = data.optInt("value");
            String dateString = data.optString("dateTime");
            if (data.optInt("value") > 0) {
                Calendar dateCalendar = getDateCalendarFromStringWithDash(dateString);
                int yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(dateCalendar);
                Ptnotes2 note = Ptnotes2.getNotesForDay(yyyymmdd);
                if (note == null) {
                    Lifestyle lifestyle = new Lifestyle();

                    Step step = new Step();
                    step.setProperties(steps, 3);
                    ArrayList<Step> allSteps = lifestyle.getStepNoteList();
                    allSteps.add(step);

                    Ptnotes2 newNote = new Ptnotes2();
                    newNote.setYyyymmdd(yyyymmdd);
                    newNote.modifyLifestyleNote(lifestyle);
                    utils.insertNote(newNote);

                } else {
                    Lifestyle lifestyle = note.getLifestyleNote();
                    if (lifestyle != null) {
                        // Find through list
                        boolean valueUpdated = false;

                        ArrayList<Step> allFoods = lifestyle.getStepNoteList();
                        for (Step f : allFoods) {
                            if (f.getType() == 3) {
                                // Only the count changes, so a distance written earlier onto the
                                // same entry is kept.
                                f.setCount(steps);
                                valueUpdated = true;
                                break;
                            }
                        }

                        // Not found, insert
                        if (valueUpdated == false) {
                            Step step = new Step();
                            step.setProperties(steps, 3);
                            allFoods.add(step);
                        }

                    } else {
                        lifestyle = new Lifestyle();
                        note.modifyLifestyleNote(lifestyle);

                        // Insert first one
                        Step step = new Step();
                        step.setProperties(steps, 3);
                        ArrayList<Step> allSteps = lifestyle.getStepNoteList();
                        allSteps.add(step);
                    }

                    utils.updateNote(note);

                }
            }
        }
    }

    /**
     * Same upsert again, writing distance onto the type-3 Step entry. When the steps pass has
     * already created or updated that entry, one entry ends up holding both count and distance.
     */
    private void saveStepsDistanceToNotesDb(JSONArray allLogs) {
        DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine",  "saveStepsDistanceToNotesDb");

        NewDatabaseUtilities utils = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        for (int i=0; i < allLogs.length(); i++) {
            JSONObject data = allLogs.optJSONObject(i);

            // optDouble yields NaN for a missing value, and NaN > 0 is false, so such days are
            // skipped.
            double myStepsDistance = data.optDouble("value");
            String dateString = data.optString("dateTime");
            if (myStepsDistance > 0) {
                // For example, a value of 5.0 becomes 3.106855 before being stored as a float.
                myStepsDistance = myStepsDistance * 0.621371; // convert to miles
                Calendar dateCalendar = getDateCalendarFromStringWithDash(dateString);
                int yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(dateCalendar);
                Ptnotes2 note = Ptnotes2.getNotesForDay(yyyymmdd);
                if (note == null) {
                    Lifestyle lifestyle = new Lifestyle();

                    Step step = new Step();
                    step.setDistance((float) myStepsDistance);
                    step.setType(3);
                    ArrayList<Step> allSteps = lifestyle.getStepNoteList();
                    allSteps.add(step);

                    Ptnotes2 newNote = new Ptnotes2();
                    newNote.setYyyymmdd(yyyymmdd);
                    newNote.modifyLifestyleNote(lifestyle);
                    utils.insertNote(newNote);

                } else {
                    Lifestyle lifestyle = note.getLifestyleNote();
                    if (lifestyle != null) {
                        // Find through list
                        boolean valueUpdated = false;

                        ArrayList<Step> allSteps = lifestyle.getStepNoteList();
                        for (Step f : allSteps) {
                            if (f.getType() == 3) {
                                f.setDistance((float) myStepsDistance);
                                valueUpdated = true;
                                break;
                            }
                        }

                        // Not found, insert
                        if (valueUpdated == false) {
                            Step step = new Step();
                            step.setDistance((float) myStepsDistance);
                            step.setType(3);
                            allSteps.add(step);
                        }

                    } else {
                        lifestyle = new Lifestyle();
                        note.modifyLifestyleNote(lifestyle);

                        // Insert first one
                        Step step = new Step();
                        step.setDistance((float) myStepsDistance);
                        step.setType(3);
                        ArrayList<Step> allSteps = lifestyle.getStepNoteList();
                        allSteps.add(step);
                    }

                    utils.updateNote(note);
                }
            }
        }
    }



    /**
     * Upserts each sleep log into the note for its dateOfSleep, matching existing entries by log
     * id among type-3 sleeps. It then either requests the next page or records today as read.
     */
    private void processSleepData(JSONObject pagination, JSONArray allSleeps) {
        DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine",  "processSleepData");
        NewDatabaseUtilities dbUtils = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        String lastSleepDateOfSleep = "";
        for (int i=0; i < allSleeps.length() ; i++) {
            JSONObject sleep = allSleeps.optJSONObject(i);
            String dateOfSleep = sleep.optString("dateOfSleep");
            // Keeps the date of the last log on the page; with the ascending sort, that is the
            // latest one.
            if (i == (allSleeps.length() - 1)) {
                lastSleepDateOfSleep = dateOfSleep;
            }
            String startTime = sleep.optString("startTime");
            String endTime = sleep.optString("endTime");
            String logId = sleep.optString("logId");
            int duration = sleep.optInt("minutesAsleep"); // minutesAsleep ~ duration for Fitbit


            Calendar startDateTime = getDateTimeCalendarFromStringWithDash(startTime);
            Calendar endDateTime = getDateTimeCalendarFromStringWithDash(endTime);

            int sleepType = 3;
            Sleep newSleep = new Sleep(startDateTime, endDateTime, sleepType);
            // minutesAsleep is stored in seconds, so 420 minutes becomes 25200.
            newSleep.setFbDuration(duration * 60);
            newSleep.setFbLogId(logId);

            // Notes are keyed by dateOfSleep from the response, not by start time, so a sleep that
            // starts before midnight lands on the day the response gives.
            int newYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(getDateCalendarFromStringWithDash(dateOfSleep));

            Ptnotes2 note = Ptnotes2.getNotesForDay(newYyyymmdd);
            if (note == null) {
                Lifestyle lifestye = new Lifestyle();
                lifestye.getSleepNoteList().add(newSleep);
                note = new Ptnotes2();
                note.modifyLifestyleNote(lifestye);
                note.setYyyymmdd(newYyyymmdd);
                dbUtils.insertNote(note);

            } else {
                Lifestyle lifestyle = note.getLifestyleNote();
                if (lifestyle != null) {
                    boolean found = false;
                    String newLogId = newSleep.getFbLogId();
                    ArrayList<Sleep> allSleeps1 = lifestyle.getSleepNoteList();

                    for (Sleep sleeppp : allSleeps1) {
                        // Entries of any other type are never matched or changed.
                        if (sleeppp.getType() != 3) {
                            continue;
                        }

                        String sLogId = sleeppp.getFbLogId();

                        // Matching by log id lets repeated fetches of an overlapping window update
                        // entries instead of adding duplicates.
                        if (newLogId.equalsIgnoreCase(sLogId)) {
                            // Same Fitbit log, update the existing entry
                            sleeppp.setStartDateTime(newSleep.getStartDateTime());
                            sleeppp.setEndDateTime(newSleep.getEndDateTime());
                            sleeppp.setFbDuration(newSleep.getFbDuration());

                            found = true;
                            break;
                        }
                    }

                    // IF not found, insert into notes
                    if (!found) {
                        allSleeps1.add(newSleep);
                    }
                } else {
                    lifestyle = new Lifestyle();
                    lifestyle.getSleepNoteList().add(newSleep);
                    note.modifyLifestyleNote(lifestyle);
                }

                dbUtils.updateNote(note);

            }



        }

        // A non-empty next URL means more pages: the following page is requested and this page's
        // last date is stored, so an interrupted chain resumes from there. With no next page,
        // today is stored. An empty page that still has a next URL stores an empty string, which
        // getBaseDate treats as never read.
        String nextURL = pagination.optString("next");
        if (nextURL.length() > 0) {
            getFitbitSleepNextLogsRequest(nextURL);

        } else {
            lastSleepDateOfSleep = getStringWithDashFromCalendar(CommonUtils.getTodayCalendar());
        }
        setSleepLastDate(lastSleepDateOfSleep);
    }

    /**
     * Works like processSleepData for exercise logs, keyed by the day of each start time. It also
     * records each activity id and name through FitbitExerciseDBHelper.
     */
    private void processExerciseData(JSONObject pagination, JSONArray allExercises) {
        DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine",  "processExerciseData");
        NewDatabaseUtilities dbUtils = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        String lastSleepDateOfSleep = "";
        int exerciseCount = allExercises.length();
        for (int i=0; i < exerciseCount ; i++) {
            JSONObject exercise = allExercises.optJSONObject(i);
            String aId = exercise.optString("activityTypeId");
            String aName = exercise.optString("activityName");
            String logId = exercise.optString("logId");
            float duration = (float) exercise.optDouble("duration");

            // Insert-or-update keeps one row per activity id and refreshes its name.
            if (FitbitExerciseDBHelper.isExercisePresent(aId)) {
                FitbitExerciseDBHelper.updateExercise(aId, aName);
            } else {
                FitbitExerciseDBHelper.insertExercise(aId, aName);
            }

            String dateOfExercise = exercise.optString("startTime");
            // Holds the full startTime timestamp, not just a date; getBaseDate later parses only
            // its leading date.
            if (i == (exerciseCount - 1)) {
                lastSleepDateOfSleep = dateOfExercise;
            }

            Calendar startDateTime = getDateTimeCalendarFromStringWithDash(dateOfExercise);
            // A log whose start time cannot be parsed is skipped. Its activity id has already been
            // recorded above, and if it is the page's last log its start time still becomes the
            // stored last date.
            if (startDateTime == null) {
                continue;
            }

            Exercise newExercise = new Exercise();
            // Duration arrives in milliseconds, so 1800000 becomes 30.0 minutes.
            newExercise.setPropertiesForFitbit(logId, aId, duration / 60000f, (float) exercise.optDouble("calories"), 3);
            newExercise.setName(aName);

            int newYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(startDateTime);
            Ptnotes2 note = Ptnotes2.getNotesForDay(newYyyymmdd);

            if (note == null) {
                // Create a new note, save
                Lifestyle lifestye = new Lifestyle();
                lifestye.getExerciseNoteList().add(newExercise);
                note = new Ptnotes2();
                note.modifyLifestyleNote(lifestye);
                note.setYyyymmdd(newYyyymmdd);
                dbUtils.insertNote(note);

            } else {
                Lifestyle lifestyle = note.getLifestyleNote();
                if (lifestyle != null) {
                    boolean found = false;
                    String newLogId = logId;
                    ArrayList<Exercise> allExercises1 = lifestyle.getExerciseNoteList();

                    for (Exercise E : allExercises1) {
                        if (E.getType() != 3) {
                            continue;
                        }

                        String sLogId = E.getFbLogId();

                        if (newLogId.equalsIgnoreCase(sLogId)) {
                            // Same Fitbit log, update the existing entry
                            E.setMinutes(newExercise.getMinutes());
                            E.setCalories(newExercise.getCalories());
                            E.setFbActId(newExercise.getFbActId());
                            E.setName(newExercise.getName());

                            found = true;
                            break;
                        }
                    }

                    // IF not found, insert into notes
                    if (!found) {
                        allExercises1.add(newExercise);
                    }
                    // Applied again after the in-place edits, before the note is saved.
                    note.modifyLifestyleNote(lifestyle);
                } else {
                    lifestyle = new Lifestyle();
                    lifestyle.getExerciseNoteList().add(newExercise);
                    note.modifyLifestyleNote(lifestyle);
                }

                dbUtils.updateNote(note);

            }
        }

        // Same paging rule as sleep. An empty page that still has a next URL stores an empty last
        // date.
        String nextURL = pagination.optString("next");
        if (nextURL.length() > 0) {
            getFitbitExerciseNextRequest(nextURL);

        } else {
            lastSleepDateOfSleep = getStringWithDashFromCalendar(CommonUtils.getTodayCalendar());
        }
        // Writes the exercise last-read date: the last start time on the page, or today when no
        // page follows.
        setExerciseLastDate(lastSleepDateOfSleep);
    }

    /**
     * Built with the no-argument Handler constructor, so it delivers on the Looper of the thread
     * that first creates the engine. Being static, it reaches the engine only through
     * getInstance().
     */
    private static class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Cancelled requests return early without processing and without touching requestsMap.
            if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                return;
            }

            // The payload is expected to be a map with http_status, request_name and input_stream
            // entries.
            Map<String, Object> map = (Map<String, Object>) msg.obj;

            // The status is parsed from its string form. Only 200 and 201 count as success;
            // anything else goes to processErrorResponse.
            int stat = Integer.valueOf(map.get("http_status").toString()).intValue();
            String requestType = String.valueOf(map.get("request_name"));
            if (stat == HttpURLConnection.HTTP_OK || stat == HttpURLConnection.HTTP_CREATED) {

                String valueString = map.get("input_stream").toString();

                FitbitWebServiceEngine.getInstance().processCorrectResponse(valueString, requestType);

            } else {
                FitbitWebServiceEngine.getInstance().processErrorResponse(requestType, stat);
            }

            // Runs after both success and error. A follow-up queued during processing, such as
            // distance, is registered under its own name, so only the finished request is removed.
            WebServiceManager.removeServerRequest(FitbitWebServiceEngine.getInstance().requestsMap, requestType, false);
        }
    }

    /**
     * Writes empty strings rather than removing keys, matching the empty default the getters read
     * back, so getBaseDate treats every type as never read.
     */
    public void clearAllFitbitLastReadDate() {
        setNutritionLastDate("");
        setSleepLastDate("");
        setExerciseLastDate("");
        setStepsLastDate("");
    }

    /**
     * Each type has its own preference key; an empty value means that type was never read.
     */
    private String getNutritionLastDate() {
        return ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("fitbit_nutrition_last_read_date");
    }

    private void setNutritionLastDate(String val) {
        ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("fitbit_nutrition_last_read_date", val);
    }

    private String getSleepLastDate() {
        return ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("fitbit_sleep_last_read_date");
    }

    private void setSleepLastDate(String val) {
        ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("fitbit_sleep_last_read_date", val);
    }

    private String getExerciseLastDate() {
        return ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("fitbit_exercise_last_read_date");
    }

    private void setExerciseLastDate(String val) {
        ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("fitbit_exercise_last_read_date", val);
    }

    private String getStepsLastDate() {
        return ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("fitbit_steps_last_read_date");
    }

    private void setStepsLastDate(String val) {
        ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("fitbit_steps_last_read_date", val);
    }

    /**
     * Formats the calendar's date as yyyy-MM-dd in the default time zone. A fresh formatter per
     * call means no SimpleDateFormat state is shared between callers.
     */
    public static String getStringWithDashFromCalendar(Calendar calendar) {

        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
        String pattern = "yyyy-MM-dd";
        df.applyPattern(pattern);
        Date date2 = calendar.getTime();
        return df.format(date2);
    }

    /**
     * Parses a leading yyyy-MM-dd into a Calendar at local midnight. Trailing text is ignored, and
     * an unparsable string yields null rather than an exception.
     */
    public static Calendar getDateCalendarFromStringWithDash(String dateString) {

        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
        String pattern = "yyyy-MM-dd";
        df.applyPattern(pattern);

        try {
            Date today = df.parse(dateString);
            Calendar convertedCalendar = Calendar.getInstance();
            convertedCalendar.setTime(today);
            return convertedCalendar;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Picks a pattern by the string's form. A trailing Z or a +08:00 offset is matched as literal
     * text, so in every case the clock time is read as device local time, not converted from UTC
     * or from that offset.
     */
    public static Calendar getDateTimeCalendarFromStringWithDash(String dateString) {
        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateTimeInstance();

        // checking timezone to parse the time String
        if (dateString.contains("Z")) {
            // This pattern requires milliseconds; a Z-suffixed string without them fails to parse
            // and yields null.
            df.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        } else if (dateString.contains("+08:00")) {
            df.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'+08:00'");
        } else {
            // Used when neither marker is present. Anything after the seconds field, such as
            // fractional seconds, is ignored by parse(String).
            df.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
        }
        df.setTimeZone(TimeZone.getDefault());

        try {
            Date today = df.parse(dateString);
            Calendar convertedCalendar = Calendar.getInstance();
            convertedCalendar.setTime(today);
            return convertedCalendar;

        } catch (android.net.ParseException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Null on failure, which processExerciseData uses to skip the log.
        return null;
    }

}
