package com.solberix.tracker.container;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device registered for push messages on the user's account, built from the JSON text of a
 * "remote_device" object: {id, token, app_id, operating_system}.
 */
public class RemoteDevice {
	private String id;
	private String token;
	private String appId;
	private String operatingSystem;
	
	/**
	 * Missing keys, and text that is not a JSON object, leave the fields as "", so the getters
	 * never return null.
	 */
	public RemoteDevice(String jsonString){
		JSONObject object;
		try {
			object = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			// An empty object makes every optString below fall back to "".
			object = new JSONObject();
		}
		
		// optString also returns numbers and booleans as text, so an id sent as 42 reads as "42".
		id = object.optString("id");
		token = object.optString("token");
		appId = object.optString("app_id");
		operatingSystem = object.optString("operating_system");
	}

	public String getId() {
		return id;
	}

	public String getToken() {
		return token;
	}

	public String getAppId() {
		return appId;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}
}
