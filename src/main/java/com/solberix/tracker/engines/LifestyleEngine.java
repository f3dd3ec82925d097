package com.solberix.tracker.engines;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.ExercisesSqliteHelper;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.WebServiceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestyleEngine {

    // Engine Instance
    private static LifestyleEngine instance;

    private ExercisesSqliteHelper helperInstance;

    // Context
    private Context context;

    // Versioning
    private int retrievedServerVersion;
    private static final String EXERCISE_STANDARD_VER_INFO_KEY = "exercise_standard_ver_info_key";

    // Web Service Handler
    private final RequestHandler requestHandler = new RequestHandler();
    private Map<String, NetworkRequest> requestsMap = new HashMap<String, NetworkRequest>();

    /**
     * Server request handler
     */
    private static class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Cancelled requests carry no response map, so they are skipped before msg.obj is cast
            // and read.
            if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                Map<String, Object> serverResponse = (Map<String, Object>) msg.obj;
                // Throws if the response map has no "http_status" entry, because toString is
                // called on it unguarded.
                int responseStatus = Integer.valueOf(serverResponse.get("http_status").toString());
                String requestKey = String.valueOf(serverResponse.get("request_name"));

                // Only 200 and 201 count as success; any other status goes to the error path and
                // never changes the stored version.
                if (responseStatus == 200 || responseStatus == 201) {
                    // A success without a body is dropped silently, though the request is still
                    // removed from the map below.
                    if (serverResponse.get("input_stream") != null) {
                        String response = serverResponse.get("input_stream").toString();
                        LifestyleEngine.getInstance().processCorrectResponse(requestKey, response);
                    }
                } else {
                    LifestyleEngine.getInstance().processErrorResponse();
                }

                //request has finished. Now we need to remove from the map
                WebServiceManager.removeServerRequest(LifestyleEngine.getInstance().requestsMap, requestKey, false);
            }
        }
    }

    /**
     * Get Engine instance
     */
    public static LifestyleEngine getInstance() {
        if (instance == null) {
            instance = new LifestyleEngine();
        }
        return instance;
    }

    //******************************************************************
    // Constructor
    //******************************************************************

    private LifestyleEngine() {
        context = CommonUtils.getCommonContext();
        helperInstance = ExercisesSqliteHelper.getInstance();
        // Opening the database here means later imports find it ready.
        helperInstance.getDatabase();
    }

    /**
     * Returns the requests Map.
     */
    public Map<String, NetworkRequest> getRequestsMap() {
        return requestsMap;
    }

    /**
     * Starts the Engine.
     */
    public void start() {
        // The bundled and server lists are only applied when the device language is English.
        if(CommonUtils.isLanguageEnglish()) {
            updateForExerciseList();
        }
    }

    /**
     * Stops the Engine.
     */
    public void stop() {
        WebServiceManager.cancelAllServerRequests(requestsMap);
    }

    /**
     * Fills database with default english exercise list from assets folder using the
     * ExercisesSqliteHelper
     */
    private boolean importDefaultExerciseList() {
        // An unreadable asset leaves this empty string, and the helper's return value decides
        // whether the version is advanced.
        String exercisesJSONFile = "";

        try {
            InputStream myInput = context.getAssets().open("exercises/exercises_list.json");
            exercisesJSONFile = CommonUtils.convertInputStreamToString(myInput);
            myInput.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return helperInstance.replaceContentsWithDataFromServer(exercisesJSONFile);
    }

    /**
     * Method checks if there're updates needed to local database.
     * 1) Updates current list of exercises with the one from the assets folder if that version is newer.
     * 2) Asks the server for its version number to check for a newer list.
     */
    private void updateForExerciseList() {
        int assetsVersionNumber = getAssetsStandardExerciseVersion();
        int currentVersionNumber = getCurrentExerciseVersion();

        //Case 1) If the assets version number is larger than the current version number
        if (assetsVersionNumber > currentVersionNumber) {
            boolean hasImportSucceeded = importDefaultExerciseList();
            if (hasImportSucceeded) {
                // The version is saved only after a successful import, so a failed import is
                // retried on the next start.
                setCurrentExerciseVersion(assetsVersionNumber);
            }
        }

        //Case 2 Check for new list from Server
        getExerciseListVersionFromServer();
    }

    /**
     * Method first retrieves the exercise list version number from
     * the server. This will determine if a new list is avaiable.
     */
    private void getExerciseListVersionFromServer() {
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            NetworkRequest request = WebServiceManager.getExerciseListVersion(requestHandler);
            // The key must match the name checked in processCorrectResponse, or the reply is
            // ignored.
            WebServiceManager.addServerRequest(requestsMap, "getExerciseListVersion", request);
        }
    }

    /**
     * Method downloads the exercise list from the given server URL.
     */
    private void downloadExerciseListFromServer(String URL) {
        NetworkRequest request = WebServiceManager.getExerciseList(URL, requestHandler);
        // The download keeps the version read from the earlier reply in retrievedServerVersion
        // until its response arrives.
        WebServiceManager.addServerRequest(requestsMap, "downloadURL", request);
    }

    /**
     * Receives a server request successful response. A newer version number triggers
     * the list download; a downloaded list replaces the stored exercises.
     */
    private void processCorrectResponse(String requestKey, String response) {

        if (requestKey.equalsIgnoreCase("getExerciseListVersion")) {
            try {
                JSONObject json = new JSONObject(response);

                // A reply without an integer "version" throws and is logged, so nothing is
                // downloaded.
                retrievedServerVersion = json.getInt("version");
                // Example: stored 3, server 5 starts a download; server 3 or lower does nothing.
                if (retrievedServerVersion > getCurrentExerciseVersion()) {
                    String downloadURL = json.getString("url");
                    downloadExerciseListFromServer(downloadURL);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (requestKey.equalsIgnoreCase("downloadURL")) {
            // The raw body is handed over as the new list, and the stored version moves to the
            // server number only on success.
            boolean hasImportSucceeded = helperInstance.replaceContentsWithDataFromServer(response);
            if (hasImportSucceeded) {
                setCurrentExerciseVersion(retrievedServerVersion);
            }
        }
        else if (requestKey.equalsIgnoreCase("requestCustomExercise")) {

        }
    }

    /**
     * Error response will be handled here
     */
    private void processErrorResponse() {
    }

    /**
     * Method gets the current standard exercise list version from the assets folder
     *
     * @return Version number in assets folder.
     */
    private int getAssetsStandardExerciseVersion() {
        int versionNumber = 0;
        try {
            InputStream infoInputStream = context.getAssets().open("exercises/exercises_list_info.json");

            String infoJSONFile = CommonUtils.convertInputStreamToString(infoInputStream);
            JSONObject json = new JSONObject(infoJSONFile);
            // Missing or non-numeric "version" gives 0, and any read or parse failure also returns
            // 0, so assets never win in that case.
            versionNumber = json.optInt("version");

            infoInputStream.close();

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return versionNumber;
    }

    /**
     * Method sets the version number of the current list of exercises stored on
     * shared preferences.
     *
     * @param newVersionNumber version number to store
     */
    private void setCurrentExerciseVersion(int newVersionNumber) {
        ApplicationPeriodTrackerLite.setIntValueToSharedPreferences(EXERCISE_STANDARD_VER_INFO_KEY, newVersionNumber);
    }

    /**
     * Method gets the version number of the current list of exercises stored on
     * shared preferences.
     */
    private int getCurrentExerciseVersion() {
        // Returns the helper's default when nothing has been stored yet, which is what the first
        // comparison runs against.
        return ApplicationPeriodTrackerLite.getIntValueFromSharedPreferencesWithEmptyDefault(EXERCISE_STANDARD_VER_INFO_KEY);
    }

}
