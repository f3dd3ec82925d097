/*
 * Builds an answer record from a server response map, holding its author, dates, vote counts,
 * status flags, quality score, media image URLs and included links, and moves it between Android
 * components as a Parcel. The map constructor reads each key, parsing the nested user,
 * included_links and media_item values as JSON strings; a null map falls back to default values.
 * writeToParcel and the private Parcel constructor, reached through CREATOR, must handle the
 * fields in the same order. The links map is flattened into two parallel lists so that it fits in
 * the parcel.
 */
package com.solberix.tracker.social.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.utils.SocialUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable lets the answer travel in Intents and Bundles; CREATOR rebuilds an instance from what
 * writeToParcel wrote.
 */
public class SocialAnswer implements Parcelable {
	// static 
	public static final int SURVEY_ANSWER 		= 0;
	public static final int SURVEY_STYLE_ANSWER = 1; 

	// member variables
	private String content;
	private String uniqueID;
	private UserProfile userInfo;
	private String postID; 
	private Date createdDate;
	private Date rankDate;
	private boolean isSuggestion; 
	private int totalVotesCount;
	private int helpfulVotesCount;
	private boolean isClosed;
	private boolean isAnswered;
	private String reasonClosed;
	private boolean isDeleted;
	private boolean isBumpedDownALot;
	private float score;
	private String largeImageURLString;
	private String mediumImageURLString;
	private String smallImageURLString; 
	private boolean hasMediaItem;
	private Map<String,String> includedLinks;
	private boolean premium;
	private int openness;
	private boolean chosenBestAnswer;
	private int answerType;

	// constructor
	public SocialAnswer(Map<Object,Object> inResponse){
		// populate the members from the response
		if(inResponse != null){
			// Keys read with get(...).toString() must be present, or a NullPointerException is
			// thrown; a vote count or score that is not numeric throws NumberFormatException.
			uniqueID 			= inResponse.get("id").toString();
			postID 				= inResponse.get("post_id").toString();
			content 			= inResponse.get("content").toString(); 

			try{
				// The user value is a JSON string turned into a map for UserProfile; malformed
				// JSON leaves userInfo null and the rest of the answer is still filled in.
				Map<Object,Object> userInfoMap = SocialUtility.getMapOfJSonObject(new JSONObject(inResponse.get("user").toString()));    
				userInfo = new UserProfile(userInfoMap);
			} catch (JSONException e) {
				userInfo = null;
			}

			createdDate 		= SocialUtility.convertStringTimeToDate(inResponse.get("created_at").toString());
			rankDate 			= SocialUtility.convertStringTimeToDate(inResponse.get("ranked_at").toString());
			totalVotesCount 	= Integer.parseInt(inResponse.get("votes_count").toString()); 
			helpfulVotesCount 	= Integer.parseInt(inResponse.get("helpful_votes_count").toString());
			isClosed 			= Boolean.parseBoolean(inResponse.get("closed").toString());

			// answered is optional but is cast straight to Boolean, so when present it must
			// already be a Boolean object; when absent, isAnswered keeps its default false.
			if(inResponse.get("answered") != null) {
				isAnswered = (Boolean) inResponse.get("answered");
			} 
			isSuggestion 		= Boolean.parseBoolean(inResponse.get("is_suggestion").toString());
			reasonClosed 		= inResponse.get("closed_reason").toString();
			isDeleted 			= Boolean.parseBoolean(inResponse.get("deleted").toString());
			isBumpedDownALot 	= Boolean.parseBoolean(inResponse.get("bumped_down_alot").toString());
			score 				= Float.parseFloat(inResponse.get("quality_score").toString());

			try {
				// A JSON parse failure gives an empty map, while a valid but empty object gives
				// null, so callers of getIncludedLinks must handle both cases.
				includedLinks = SocialUtility.getMapOfJSonInStringKeys(new JSONObject(inResponse.get("included_links").toString()));
				// an empty map is treated as no links
				if(includedLinks.size() == 0){
					includedLinks = null;
				}
			} catch (JSONException e) {
				includedLinks = new HashMap<String,String>();
			}

			hasMediaItem = false; 
			// The media item is parsed only when it is present, non-empty and not the literal {};
			// a value of {} therefore skips parsing and leaves hasMediaItem false with all three
			// URLs null.
			if( (inResponse.get("media_item") != null) && (inResponse.get("media_item").toString().length() > 0) && (!inResponse.get("media_item").toString().equals("{}")) ){
				try{
					JSONObject jsonOb = new JSONObject(inResponse.get("media_item").toString());
					Map<String,String> mediaItemMap = SocialUtility.getMapOfJSonInStringKeys(jsonOb);
					if(mediaItemMap != null) {
						hasMediaItem = true;
						largeImageURLString = mediaItemMap.get("large_url");
						mediumImageURLString = mediaItemMap.get("medium_url");
						smallImageURLString = mediaItemMap.get("small_url");		
					}
				}catch(JSONException e){
					// On malformed media JSON the URLs are cleared and hasMediaItem stays false.
					largeImageURLString  = null;
					mediumImageURLString = null;
					smallImageURLString  = null; 
				}
			} 
			// Boolean.valueOf on text gives true only for "true", ignoring case; any other text
			// gives false, but a missing key throws.
			premium = Boolean.valueOf(inResponse.get("premium").toString());

			// openness and answer_type are optional; when absent they stay 0.
			if(inResponse.get("openness") != null) {
				openness = Integer.parseInt(inResponse.get("openness").toString());
			}

			// answer type
			if(inResponse.get("answer_type") != null){
				answerType = Integer.parseInt(inResponse.get("answer_type").toString());
			}

			// chosen best answer
			if(inResponse.get("chosen_best_answer") != null){
				// Like answered, this value is cast directly and must be a Boolean when present.
				chosenBestAnswer = (Boolean) inResponse.get("chosen_best_answer");
			}

		} else { 
			// With no response, counts become 0 and flags false, and includedLinks becomes an
			// empty map; content and postID are not assigned and stay null.
			initializeMembers();
		}
	}

	private void initializeMembers(){
		uniqueID 			= null;
		userInfo 			= null; 
		createdDate 		= null;
		rankDate 			= null;
		totalVotesCount 	= 0;
		helpfulVotesCount 	= 0;
		isClosed 			= false;
		isAnswered          = false;
		reasonClosed 		= null;
		isDeleted 			= false;
		isBumpedDownALot 	= false;
		score 				= 0;
		includedLinks 		= new HashMap<String,String>();
		largeImageURLString = null;
		mediumImageURLString= null;
		smallImageURLString = null;
		hasMediaItem 		= false;
		openness  = 0;
		chosenBestAnswer = false;
		answerType = 0;
	}

	// functions 
	public String getUniqueID(){
		return uniqueID;
	}

	public UserProfile getUserInfo(){
		return userInfo;
	}

	public String getPostId(){
		return postID;
	}

	public Date getCreatedDate(){
		return createdDate;
	}

	public Date geRankDate(){
		return rankDate;
	}

	/**
	 * Counts are stored as int, so these getters box them, and passing null to the Integer setters
	 * throws NullPointerException on unboxing.
	 */
	public Integer getTotalVotesCount(){
		return totalVotesCount;
	}

	public void setTotalVotesCount(Integer tv){
		totalVotesCount = tv;
	}

	public Integer getHelpfulVotesCount(){
		return helpfulVotesCount;
	}

	public void setHelpfulVotesCount(Integer v){
		helpfulVotesCount = v;
	} 

	public void setChooseAsBestAnswer(boolean bestAnswer){
		chosenBestAnswer = bestAnswer;
	}

	public boolean isClosed(){
		return isClosed;
	}

	public boolean isAnswered(){
		return isAnswered;
	}

	public void setIsClosed(Boolean b){
		isClosed = b; 
	}

	public void setIsAnswered(Boolean b){
		isAnswered = b;
	}

	public String getReasonClosed(){
		return reasonClosed;
	}

	public boolean isDeleted(){
		return isDeleted;
	}

	public boolean isSuggestion(){
		return isSuggestion;
	}

	public boolean isBumpedDownALot(){
		return isBumpedDownALot;
	}

	public float getScore(){
		return score;
	}

	public Map<String,String> getIncludedLinks(){
		return includedLinks;
	}

	public String getContent(){
		return content;
	}

	public String getLargeImageURLString(){
		return largeImageURLString;
	}

	public String getSmallImageURLString(){
		return smallImageURLString;
	}

	public String getMediumImageURLString(){
		return mediumImageURLString;
	}

	public boolean hasMediaItem(){
		return hasMediaItem;
	}

	public boolean isPremium(){
		return premium;
	}

	public int getOpenness(){
		return openness;
	}

	public boolean isChosenBestAnswer(){
		return chosenBestAnswer;
	}

	public int getAnswerType(){
		return answerType;
	}

	public int describeContents() {		
		return 0;
	}

	/**
	 * Field order here must match the Parcel constructor exactly. Booleans and dates go through
	 * writeValue and are read back with readValue and a cast. A new field must be added at the
	 * same position in both methods.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(content);
		out.writeString(uniqueID); 
		out.writeValue(userInfo);
		out.writeString(postID);		
		out.writeValue(createdDate); // order is dependant, please remember.
		out.writeValue(rankDate);
		out.writeValue(isSuggestion);
		out.writeInt(totalVotesCount);
		out.writeInt(helpfulVotesCount);
		out.writeValue(isClosed);
		out.writeValue(isAnswered);
		out.writeString(reasonClosed);
		out.writeValue(isDeleted);
		out.writeValue(isBumpedDownALot);
		out.writeFloat(score);
		out.writeString(largeImageURLString);
		out.writeString(mediumImageURLString);
		out.writeString(smallImageURLString);
		out.writeValue(hasMediaItem);
		writeMapToParcel(includedLinks, out);
		out.writeValue(premium);
		out.writeInt(openness);
		out.writeValue(chosenBestAnswer);
		out.writeInt(answerType);		
	}

	/**
	 * The keys are written as one list and the values as a second list; keySet and values of the
	 * same map iterate in matching order, so index i pairs them up. For example, {a=x, b=y} writes
	 * [a, b] and then [x, y]. A null or empty map writes two empty lists.
	 */
	private void writeMapToParcel(Map<String, String> map, Parcel dest){
		ArrayList<String> valueList = new ArrayList<String>();
		ArrayList<String> keyList = new ArrayList<String>();
		if(map != null){
			if(map.size() > 0){
				Set<String> keySet = map.keySet();
				Collection<String> valuesCollection = map.values();
				keyList.addAll(keySet);
				valueList.addAll(valuesCollection); 
			}
		}

		dest.writeList(keyList);
		dest.writeList(valueList);
	}

	/**
	 * Zips the two lists back together by index into a HashMap, so a null includedLinks comes back
	 * as an empty map rather than null.
	 */
	private Map<String,String> readParcelToMap(Parcel in){
		Map<String,String> readMap = null; 
		ArrayList<String> keys   = new ArrayList<String>();
		in.readList(keys,  ArrayList.class.getClassLoader());
		ArrayList<String> values = new ArrayList<String>();
		in.readList(values, ArrayList.class.getClassLoader());

		if((keys!= null) && (values!=null)){
			readMap = new HashMap<String,String>(); 
			for(int i =0; i < keys.size(); i++){
				readMap.put(keys.get(i), values.get(i));
			}
		}
		return readMap;
	}

	// Parcelling part 
	public static final Parcelable.Creator<SocialAnswer> CREATOR = 
			new Parcelable.Creator<SocialAnswer>(){
		public SocialAnswer createFromParcel(Parcel in) { 
			// remember: order is dependant. 
			return new SocialAnswer(in); 
		}	

		public SocialAnswer[] newArray(int size) {
			return new SocialAnswer[size]; 
		} 
	};

	/**
	 * Reached only through CREATOR; it reads in the same order writeToParcel writes, and each
	 * Boolean cast unboxes a value that writeValue wrote.
	 */
	private SocialAnswer(Parcel in){
		content = in.readString();
		uniqueID = in.readString();
		userInfo = (UserProfile) in.readValue(UserProfile.class.getClassLoader());
		postID = in.readString();
		createdDate = (Date) in.readValue(Date.class.getClassLoader());
		rankDate = (Date) in.readValue(Date.class.getClassLoader());
		isSuggestion = (Boolean) in.readValue(Boolean.class.getClassLoader());
		totalVotesCount = in.readInt();
		helpfulVotesCount = in.readInt();
		isClosed = (Boolean) in.readValue(Boolean.class.getClassLoader());
		isAnswered = (Boolean) in.readValue(Boolean.class.getClassLoader());
		reasonClosed = in.readString();
		isDeleted = (Boolean) in.readValue(Boolean.class.getClassLoader());
		isBumpedDownALot = (Boolean) in.readValue(Boolean.class.getClassLoader());
		score = in.readFloat();
		largeImageURLString = in.readString();
		mediumImageURLString = in.readString();
		smallImageURLString = in.readString();
		hasMediaItem = (Boolean) in.readValue(Boolean.class.getClassLoader());
		includedLinks = readParcelToMap(in);
		premium = (Boolean) in.readValue(Boolean.class.getClassLoader());
		openness = in.readInt();
		chosenBestAnswer = (Boolean) in.readValue(Boolean.class.getClassLoader());
		answerType = in.readInt();
	}
}
