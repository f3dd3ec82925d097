/*
 * Parses a message's sender or recipient from JSON into a name, thumbnail URL, email and id, with
 * empty or 0 defaults. It derives a display name from the name or the email.
 */
package com.solberix.tracker.partner;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanionMessageUserInfo {
	private String companionName;
	private String companionProfileThumbnailUrl;
	private String email;
	private long id;

	public CompanionMessageUserInfo(String jsonData) {
		try{
			JSONObject json = new JSONObject(jsonData);
			// The name is blanked when its text reads "null" in any letter case. For example,
			// {"companion_name":"NULL"} gives "", so getDisplayName falls back to the email.
			companionName = json.optString("companion_name").equalsIgnoreCase("null") ? "" : json.optString("companion_name");
			companionProfileThumbnailUrl = json.has("companion_profile_thumbnail_url") ? json.optString("companion_profile_thumbnail_url"): "";
			email = json.has("email") ? json.optString("email") : "";
			id = json.has("id") ? json.optLong("id") : 0;
			
		}catch (JSONException e) {			
			companionName = "";
			companionProfileThumbnailUrl = "";
			email = "";
			id = 0;
		}
	}

	public String getCompanionName() {
		return companionName;
	}

	public String getCompanionProfileThumbnailUrl() {
		return companionProfileThumbnailUrl;
	}
	
	public String getEmail(){
		return email;
	}
	
	public long getId(){
		return id;
	}
	
	/**
	 * Returns the email when the name is empty. After a parse failure both are empty, so the
	 * result is "".
	 */
	public String getDisplayName(){		
		if(companionName.length() > 0)
			return companionName;
		else
			return email;
	}

}
