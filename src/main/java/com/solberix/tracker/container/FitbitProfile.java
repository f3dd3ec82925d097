/*
 * Keeps Fitbit import settings in one lazily created shared instance, parsed from a JSON string.
 * The enabled types are kept twice, as a comma-joined string and as a list, and each mutator here
 * updates both.
 */
package com.solberix.tracker.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FitbitProfile {
    private static FitbitProfile instance;
    private String token;
    private String enabledTypesString;
    private int status;
    private ArrayList<String> enabledTypesList;
    public FitbitProfile() {
        token = "";
        enabledTypesString = "";
        status = 0;
        enabledTypesList = new ArrayList<String>();
    }

    /**
     * Creates the shared instance on first call. Later calls return the same object, so every
     * caller sees the same settings.
     */
    public static FitbitProfile getInstance() {
        if(instance == null) {
            instance = new FitbitProfile();
        }
        return instance;
    }

    /**
     * The status is always stored, but the token and types are read only when it equals 1; other
     * statuses keep the previous token and types. If a key is missing, getString throws and the
     * exception is printed, leaving the fields assigned before the failing key.
     */
    public void setFitbitInfo(String fitbitInfoString) {
        try {
            JSONObject fitbitInfoJSON = new JSONObject(fitbitInfoString);
            status = fitbitInfoJSON.optInt("status");
            if (status == 1) {
                token = fitbitInfoJSON.getString("access_token");
                enabledTypesString = fitbitInfoJSON.getString("enabled_types");
                refreshEnabledTypesList();
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getStatus() {
        return status;
    }
    public String getToken() { return token;}
    public String getEnabledTypesString() { return enabledTypesString; }
    /**
     * Returns the live list, so changes made through it are not reflected in enabledTypesString.
     */
    public ArrayList<String> getEnabledTypesList() { return enabledTypesList; }


    /**
     * The string is rebuilt from the list: removing "steps" from [steps, sleep] gives "sleep".
     * Only the first matching entry is removed.
     */
    public void removeType(String type) {
        if (isTypeEnabled(type)) {
            enabledTypesList.remove(type);
            StringBuilder types = new StringBuilder();
            for(String aType : enabledTypesList) {
                types.append(aType);
                types.append(",");
            }
            // Drops the trailing comma; the length check avoids a delete on an empty builder once
            // the last type has been removed.
            if (types.length() > 0){ types.delete(types.length() -1, types.length()); }
            enabledTypesString = types.toString();
        }
    }

    public void disableFitbitImportSettings() {
        token = "";
        clearEnabledTypes();
    }
    public void clearEnabledTypes() {
        enabledTypesList.clear();
        enabledTypesString = "";
    }


    public boolean isTypeEnabled(String type) {
        return enabledTypesList.size() > 0 && enabledTypesList.contains(type);
    }


    private void refreshEnabledTypesList() {
        enabledTypesList.clear();
        // This guard is needed because splitting "" on commas yields one empty entry. Otherwise a
        // blank setting would enable an empty type.
        if (enabledTypesString.length() > 0) {
            List<String> enabledTypes = new LinkedList<String>(Arrays.asList(enabledTypesString.split(",")));
            enabledTypesList.addAll(enabledTypes);
        }
    }
}
