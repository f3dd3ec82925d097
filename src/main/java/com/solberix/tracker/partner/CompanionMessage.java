/*
 * Parses one partner message from a JSON string into its content, timestamps, an optional map of
 * media URLs, numeric ids and the sender and recipient details. Each field falls back to an empty
 * string, 0 or null when its key is absent. A JSONException, whether from the outer object or the
 * nested media item, resets every field to those defaults, so no partly filled message survives.
 * Sender and recipient are parsed by CompanionMessageUserInfo.
 */
package com.solberix.tracker.partner;

import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SocialUtility;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanionMessage {
	private String content;
	private Date createdAt;
	private Date updatedAt;
	/**
	 * The getters read the keys small_url, medium_url and large_url. The map is null when the
	 * message has no media item.
	 */
	private Map <String,String> mediaItem;
	
	private long id;
	private long fromUserId;
	private long toUserId;
	private CompanionMessageUserInfo fromUser;
	private CompanionMessageUserInfo toUser;
	
	public CompanionMessage(String jsonData) {
		try{
			JSONObject json = new JSONObject(jsonData);
			content = json.has("content") ? json.optString("content"): "";
			DisplayLogger.instance().debugLog(true, "CompanionMessage", "message content->" + content);
			createdAt = json.has("created_at") ? SocialUtility.convertStringTimeToDate(json.optString("created_at")) : null;
			updatedAt = json.has("updated_at") ? SocialUtility.convertStringTimeToDate(json.optString("updated_at")) : null;
			// A media_item holding JSON null counts as absent. Otherwise its string form is parsed
			// again as an object, and a value that is not an object throws and clears the whole
			// message.
			mediaItem = json.has("media_item") && !json.isNull("media_item") ? SocialUtility.getMapOfJSonInStringKeys(new JSONObject(json.optString("media_item"))) : null;
			// Ids default to 0 when absent, so a 0 id cannot be told apart from a missing one.
			id = json.has("id") ? json.optLong("id") : 0;
			DisplayLogger.instance().debugLog(true, "CompanionMessage", "message id->" + id);
			fromUserId = json.has("from_user_id") ? json.optLong("from_user_id") : 0;
			toUserId = json.has("to_user_id") ? json.optLong("to_user_id") : 0;
			fromUser = json.has("from_user") ? new CompanionMessageUserInfo(json.optString("from_user")) : null;
			toUser = json.has("to_user") ? new CompanionMessageUserInfo(json.optString("to_user")) : null;
			
		}catch (JSONException e) {			
			content = "";
			createdAt = null;
			updatedAt = null;
			mediaItem = null;
			id = 0;
			fromUserId = 0;
			toUserId = 0;
			fromUser = null;
			toUser = null;
		}
	}

	public String getContent() {
		return content;
	}
	
	/**
	 * This is the only setter. Every other field is fixed once the constructor returns.
	 */
	public void setContent(String content){
		this.content = content;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * Each media getter returns null both when there is no media item and when that size's key is
	 * missing from it.
	 */
	public String getMediaItemSmallURL() {
		return mediaItem != null ? mediaItem.get("small_url") : null;
	}
	
	public String getMediaItemMediumURL() {
		return mediaItem != null ? mediaItem.get("medium_url") : null;
	}
	
	public String getMediaItemLargeURL() {
		return mediaItem != null ? mediaItem.get("large_url") : null;
	}
	
	public long getFromUserId() {
		return fromUserId;
	}
	
	public long getId(){
		return id;
	}

	public CompanionMessageUserInfo getFromUser() {
		return fromUser;
	}

	public CompanionMessageUserInfo getToUser() {
		return toUser;
	}
	
}
