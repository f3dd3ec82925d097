/*
 * Holds the current partner's status, email, name and shared data types in one process-wide
 * instance. setParameters fills it from a JSON response and clearInfo resets it. getDisplayName
 * prefers the name and falls back to the email. The name and email can also be copied to
 * application preferences or blanked there.
 */
package com.solberix.tracker.partner;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanionInfo {
	private int status = -1;
	private String email = "";
	private String name = "";
	private String sharedDataTypes = "";
	
	private static CompanionInfo instance;
	
	public static CompanionInfo getInstance(){
		if(instance == null){
			instance = new CompanionInfo();
		}
		return instance;
	}
	
	/**
	 * Missing keys become 0 or an empty string through optInt and optString, so {"email":"a@b"}
	 * gives status 0, not -1. Only a response that does not parse as a JSON object resets every
	 * field to the cleared values.
	 */
	public void setParameters(String response){
		try {
			JSONObject json = new JSONObject(response);
			status = json.optInt("status");
			email = json.optString("email");
			name = json.optString("companion_name");
			sharedDataTypes = json.optString("shared_data_types");
			
		} catch (JSONException e) {			
			status = -1;
			email = "";
			name = "";
			sharedDataTypes = "";
		}
	}
	
	public int getStatus() {
		return status;
	}

	public String getEmail() {
		return email;
	}
	
	public String getName(){
		return name;
	}
	
	public String getSharedDataTypes(){
		return sharedDataTypes;
	}
	
	public void clearInfo(){
		status = -1;
		email = "";
		name = "";
		sharedDataTypes = "";
	}
	
	/**
	 * An empty name, as after clearInfo or a failed parse, yields the email instead.
	 */
	public String getDisplayName(){
		if(name.length() > 0)
			return name;
		else
			return email;
	}

	public void savePartnerNameEmailToPreferences() {
		ApplicationPeriodTrackerLite.setCompanionPartnerEmail(email);
		ApplicationPeriodTrackerLite.setCompanionPartnerName(name);
	}
	
	public void clearPartnerNameEmailToPreferences() {
		ApplicationPeriodTrackerLite.setCompanionPartnerEmail("");
		ApplicationPeriodTrackerLite.setCompanionPartnerName("");
	}
	
}
