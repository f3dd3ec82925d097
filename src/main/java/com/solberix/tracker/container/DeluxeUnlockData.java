/*
 * Process-wide holder, reached through getInstance, for the device ids enabled for deluxe unlock,
 * a limit-exceeded flag and an error message. Ids arrive as JSON array text, and isIdEnabled
 * matches against them without regard to case.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DeluxeUnlockData {
    private ArrayList<String> enabledDeviceIds = new ArrayList<>();
    private boolean isLimitExceeded;
    private String errorMessage = "";

    private static DeluxeUnlockData instance = null;

    protected DeluxeUnlockData() {

    }

    public static DeluxeUnlockData getInstance() {
        if (instance == null) {
            instance = new DeluxeUnlockData();
        }
        return instance;
    }

    /**
     * Appends to any ids already held rather than replacing them. The flag is set even when the
     * JSON cannot be parsed, and in that case the list is unchanged.
     */
    public void setAttributes(final String ids, final boolean isExceeded) {
        isLimitExceeded = isExceeded;
        try {
            final JSONArray idArray = new JSONArray(ids);
            for (int i = 0; idArray != null && i < idArray.length(); i++) {
                enabledDeviceIds.add(idArray.optString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears first, so unparsable text leaves the list empty.
     */
    public void updateIds(final String ids) {
        enabledDeviceIds.clear();
        try {
            final JSONArray idArray = new JSONArray(ids);
            for (int i = 0; idArray != null && i < idArray.length(); i++) {
                enabledDeviceIds.add(idArray.optString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateErrorMessage(final String errorMesg) {
        errorMessage = errorMesg;
    }

    /**
     * Returns false for an empty list; each element is compared case-insensitively, so "AB12"
     * matches "ab12".
     */
    public boolean isIdEnabled(final String id) {

        for (final String enableId : enabledDeviceIds) {
            if (enableId.equalsIgnoreCase(id)) {
                DisplayLogger.instance().debugLog(true, "DeluxeUnlockData", "---isIdEnabled->true");
                return true;
            }
        }
        return false;
    }

    public boolean hasLimitExceeded() {
        DisplayLogger.instance().debugLog(true, "DeluxeUnlockData", "---hasLimitExceeded->" + isLimitExceeded);
        return isLimitExceeded;

    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
