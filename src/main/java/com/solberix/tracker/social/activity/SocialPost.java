/*
 * Builds a post model from a server response map, turning the nested JSON strings for the user,
 * included links and media item into a UserProfile, a string map and three image URLs. Getters
 * expose the parsed fields, and setters change a few counters and flags. The fields also travel
 * between Android components as a Parcelable. writeToParcel and the private Parcel constructor
 * must handle every field in the same order with matching write and read calls. The post type
 * travels as an int through getIntOfContentType and getContentTypeWithInt.
 */
package com.solberix.tracker.social.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SocialUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialPost implements Parcelable {

	/**
	 * Mapped to and from the codes 0 to 3 by getContentTypeWithInt and getIntOfContentType rather
	 * than by ordinal(), so reordering these constants keeps the codes the same.
	 */
	enum PTPOST_TYPE
	{
		PTPOST_TYPE_STANDARD_QUESTION,
		PTPOST_TYPE_SURVEY_QUESTION,
		PTPOST_TYPE_TIP,
		PTPOST_TYPE_SURVEY_STYLE_QUESTION
	}	
	
	private String title;
	private String uniqueID;
	private UserProfile userInfo;
	private String groupID;
	private Date createdDate;
	private Date rankDate;
	private PTPOST_TYPE type;
	private Integer totalVotesCount;
	private Integer helpfulVotesCount;
	private boolean isClosed;
	private boolean isAnswered;
	private String reasonClosed;
	private boolean isDeleted;
	private boolean isBumpedDownALot;
	private float score;
	private Map<String,String> includedLinks;
	private String largeImageURLString;
	private String mediumImageURLString;
	private String smallImageURLString;
	private boolean hasMediaItem;
	/**
	 * Holds the same map that was passed to the constructor, not a copy, and getBody() returns it
	 * as is.
	 */
	private Map<Object,Object> postBody;
	private boolean premium;
	private int openness;
	private int bestAnswerId;
	
	/**
	 * A null body gives an empty post through initializeToNull. Otherwise title, id, group_id,
	 * created_at, ranked_at, post_type, votes_count, helpful_votes_count, closed, closed_reason,
	 * deleted, bumped_down_alot, quality_score, included_links and premium must be present,
	 * because each is read with toString() and no null check. The keys user, answered, media_item,
	 * openness and best_answer_id may be absent.
	 */
	public SocialPost(Map<Object,Object> aBody)
	{
		if (aBody != null)
		{
			postBody = aBody;
			
			//some elements can be null, we have to check them too and handle well
			//in case we set them to null.
			title = (aBody.get("title")).toString();
			uniqueID = (aBody.get("id")).toString();
			JSONObject userJson;
			try {
				// "user" holds a JSON object as text. If the key is absent, userInfo stays null;
				// if parsing fails, it is set to null.
				if(aBody.get("user") != null)
				{
					userJson = new JSONObject(aBody.get("user").toString());
					Map<Object,Object> userMap = SocialUtility.getMapOfJSonObject(userJson);
					userInfo  = new UserProfile(userMap);
				}
			} catch (JSONException e) {
				userInfo = null;
			}

			groupID = aBody.get("group_id").toString();
			createdDate = SocialUtility.convertStringTimeToDate(aBody.get("created_at").toString());
			rankDate = SocialUtility.convertStringTimeToDate(aBody.get("ranked_at").toString());
			// For example "2" gives PTPOST_TYPE_TIP, while an unmapped code such as 7 falls back
			// to PTPOST_TYPE_STANDARD_QUESTION.
			type = getContentTypeWithInt(Integer.parseInt(aBody.get("post_type").toString()));
			totalVotesCount = Integer.parseInt(aBody.get("votes_count").toString());
			helpfulVotesCount = Integer.parseInt(aBody.get("helpful_votes_count").toString());
			// parseBoolean is true only for the text "true" in any case, so values such as "1"
			// become false.
			isClosed = Boolean.parseBoolean(aBody.get("closed").toString());
			if(aBody.get("answered") != null)
				isAnswered = (Boolean)(aBody.get("answered"));
			reasonClosed     = aBody.get("closed_reason").toString();
			isDeleted        = Boolean.parseBoolean(aBody.get("deleted").toString());
			isBumpedDownALot = Boolean.parseBoolean(aBody.get("bumped_down_alot").toString());
			// Non-numeric text such as "" gives 0.0, but the key must still exist for toString()
			// to succeed.
			try
			{
				score = Float.parseFloat(aBody.get("quality_score").toString());
			}
			catch(NumberFormatException e)
			{
				score = 0.0f;
			}
			
			JSONObject includedLinksJson;
			
			try {
				includedLinksJson = new JSONObject(aBody.get("included_links").toString());
				includedLinks = SocialUtility.getMapOfJSonInStringKeys(includedLinksJson);
				// An empty links object is stored as null, so getIncludedLinks returns null both
				// for no links and for unparseable JSON.
				if (includedLinks.size() == 0)
					includedLinks = null;
			} catch (JSONException e) {
				includedLinks = null;
			}
			JSONObject mediaItemJson; 
			hasMediaItem = false;
			// The item is skipped when it is absent, an empty string or "{}", which leaves
			// hasMediaItem false and all three URLs null.
			if (aBody.get("media_item") != null && aBody.get("media_item").toString().length() > 0
					&& !aBody.get("media_item").toString().equals("{}")) {
				try {
					mediaItemJson = new JSONObject(aBody.get("media_item")
							.toString());

					Map<String, String> mediaItemMap = SocialUtility
							.getMapOfJSonInStringKeys(mediaItemJson);
					// hasMediaItem becomes true even when some URL keys are missing, and those
					// URLs are then null. On a parse error the flag stays false.
					if (mediaItemMap != null) {
						hasMediaItem = true;
						largeImageURLString = mediaItemMap.get("large_url");
						mediumImageURLString = mediaItemMap.get("medium_url");
						smallImageURLString = mediaItemMap.get("small_url");
					}

				} catch (JSONException e) {
					largeImageURLString  = null;
					mediumImageURLString = null;
					smallImageURLString  = null;
				}

			}
			premium = Boolean.valueOf(aBody.get("premium").toString());
			// openness and bestAnswerId stay 0 when their keys are absent.
			if(aBody.get("openness") != null)
				openness = Integer.parseInt(aBody.get("openness").toString());
			if(aBody.get("best_answer_id")!=null)
				bestAnswerId = Integer.parseInt(aBody.get("best_answer_id").toString());
		}
		else
		{
			initializeToNull();
		}
	}
	
	/**
	 * The type is reset through code 0 to a standard question. postBody is not touched here.
	 */
	private void initializeToNull()
	{
		title = null;
		uniqueID= null;
		userInfo = null;
		groupID= null;
		createdDate= null; 
		rankDate= null;
		type = getContentTypeWithInt(0);
	    totalVotesCount= 0;
	    helpfulVotesCount= 0;
	    isClosed= false;
	    isAnswered = false;
	    reasonClosed= null;
	    isDeleted= false;
	    isBumpedDownALot= false;
	    score=0.0f;
	    includedLinks = null;
	    largeImageURLString = null;
	    mediumImageURLString = null;
	    smallImageURLString = null;
	    hasMediaItem = false;
	    premium = false;
	    openness = 0;
	    bestAnswerId = 0;
	        
	}
	
	public Map<Object,Object> getBody()
	{
		return postBody;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getUniqueID()
	{
		return uniqueID;
	}
	
	public UserProfile getUserInfo()
	{
		return userInfo;
	}
	
	public String getGroupID()
	{
		return groupID;
	}
	
	public Date getCreatedDate()
	{
		return createdDate;
	}
	
	public Date geRankDate()
	{
		return rankDate;
	}
	
	public PTPOST_TYPE getType()
	{
		return type;
	}
	
	public Integer getTotalVotesCount() {
		return totalVotesCount;
	}

	public void setTotalVotesCount(Integer totalVotesCount) {
		this.totalVotesCount = totalVotesCount;
	}

	public Integer getHelpfulVotesCount() {
		return helpfulVotesCount;
	}

	public void setHelpfulVotesCount(Integer helpfulVotesCount) {
		this.helpfulVotesCount = helpfulVotesCount;
	}

	public boolean isClosed() {
		return isClosed;
	}

	public boolean isAnswered() {
		return isAnswered;
	}

	public void setIsClosed(Boolean isClosed) {
		this.isClosed = isClosed;
	}

	public void setIsAnswered(Boolean isAnswered) {
		this.isAnswered = isAnswered;
	}

	public String getReasonClosed() {
		return reasonClosed;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public boolean isBumpedDownALot() {
		return isBumpedDownALot;
	}

	public float getScore() {
		return score;
	}
	
	public Map<String, String> getIncludedLinks() {
		return includedLinks;
	}
	
	/**
	 * A TIP titled "Stretch" gives "Tip: Stretch", and a survey question gets the prefix "Survey:
	 * ". Standard and survey-style questions return the bare title, which may be null.
	 */
	public String getPostStringByPostType()
	{
		DisplayLogger.instance().debugLog(false, "SocialPost", "getPostStringByPostType->"+type);
		
		if(type == PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION)
			return String.format("Survey: %s", title);
		else if (type == PTPOST_TYPE.PTPOST_TYPE_TIP)
			return String.format("Tip: %s", title);
		else
			return title;
	}
	
	public String getLargeImageURLString()
	{
		return largeImageURLString;
	}
	
	public String getSmallImageURLString(){
		return smallImageURLString;
		
	}
	
	public String getMediumImageURLString(){
		return mediumImageURLString;
	}
	
	public boolean hasMediaItem()
	{
		return hasMediaItem;
	}
	
	public boolean isPremium()
	{
		return premium;
	}
	
	public int getOpenness()
	{
		return openness;
	}
	
	public int getBestAnswerId()
	{
		return bestAnswerId;
	}
	
	/**
	 * Any code outside 0 to 3 keeps the default set before the switch.
	 */
	private PTPOST_TYPE getContentTypeWithInt(int postType)
	{
		PTPOST_TYPE type = PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION;
		
		switch (postType) {
		case 0:
			type = PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION;
			break;
		case 1:
			type = PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION;
			break;
		case 2:
			type = PTPOST_TYPE.PTPOST_TYPE_TIP;
			break;
		case 3:
			type = PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION;
			break;
		}
		return type;
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		//write all the elements of the post one by one to the parcel,
		//also note the order of writes and reads should be exactly the
		//same.
		out.writeString(title);
		out.writeString(uniqueID); 
		out.writeValue(userInfo);
		out.writeString(groupID);
		out.writeValue(createdDate);
		out.writeValue(rankDate);
		// writeInt unboxes the two vote counts, so they must be non-null when this runs.
		out.writeInt(getIntOfContentType(type));
	    out.writeInt(totalVotesCount);
	    out.writeInt(helpfulVotesCount);
	    // Booleans are written as boxed objects, so the reader must use readValue and cast the
	    // result back to Boolean.
	    out.writeValue((Boolean)isClosed);
	    out.writeValue((Boolean)isAnswered);
	    out.writeString(reasonClosed);
	    out.writeValue((Boolean)isDeleted);
	    out.writeValue((Boolean)isBumpedDownALot);
	    out.writeFloat(score);
	    out.writeString(largeImageURLString);
	    out.writeString(mediumImageURLString);
	    out.writeString(smallImageURLString);
	    out.writeValue((Boolean)hasMediaItem);
	    // A null or empty links map is written as two empty lists.
	    writeMapToParcel(includedLinks,out);
	    out.writeValue((Boolean)premium);
	    out.writeInt(openness);
	    out.writeInt(bestAnswerId);
	    
	}
	
	/**
	 * Keys and values go into two parallel lists taken from keySet() and values() of the same map,
	 * which iterate in matching order, so index i in both lists belongs to one entry.
	 */
	private void writeMapToParcel(Map<String,String> mMap, Parcel dest) {
		  ArrayList<String> values = new ArrayList<String>();
		  ArrayList<String> keys =  new ArrayList<String>();
		    
		  if(mMap != null && mMap.size() > 0)
		  {
		    Set<String>  set = mMap.keySet();
		    Collection<String>  c = mMap.values();
		    
		    keys.addAll(set);
		    values.addAll(c);
		  }
		  
		  dest.writeList(keys);
		  dest.writeList(values);
		}
	
	/**
	 * Pairs keys.get(i) with values.get(i). Both lists always exist here, so the result is never
	 * null: a post whose includedLinks was null comes back from a parcel with an empty map.
	 */
	private Map<String,String> readParcelToMap(Parcel in)
	{
		Map<String,String>	mMap = null; 
	  ArrayList<String> keys =  new ArrayList<String>();
		in.readList(keys, ArrayList.class.getClassLoader());
	
	  ArrayList<String> values = new ArrayList<String>();
		in.readList(values, ArrayList.class.getClassLoader());
		
		  if(keys != null && values != null)
		  {
		    mMap = new HashMap<String,String>();
		    for(int i = 0; i < keys.size(); i++) {
		    	mMap.put(keys.get(i), values.get(i));
		    }

		  }
		  return mMap;
		}

	/**
	 * Android finds this static field by name to rebuild posts from a parcel.
	 */
	public static final Parcelable.Creator<SocialPost> CREATOR = new Parcelable.Creator<SocialPost>() {
		@Override
		public SocialPost createFromParcel(Parcel in) {
			return new SocialPost(in);
		}

		@Override
		public SocialPost[] newArray(int size) {
			return new SocialPost[size];
		}
	};

	/**
	 * Reads the fields in the order writeToParcel writes them. A read out of place shifts every
	 * later field. postBody is not parcelled and stays null.
	 */
	@SuppressWarnings("unchecked")
	private SocialPost(Parcel in) {
		
		//we have to note that order of reads should be exctly the
		//same as the order of writes!.
		title = in.readString();
		uniqueID = in.readString();
		userInfo = (UserProfile) in.readValue(UserProfile.class.getClassLoader());
		groupID = in.readString();
		createdDate = (Date)in.readValue(Date.class.getClassLoader());
		rankDate = (Date)in.readValue(Date.class.getClassLoader());
		type = getContentTypeWithInt(in.readInt());
		totalVotesCount = in.readInt();
	    helpfulVotesCount= in.readInt();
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
	    bestAnswerId = in.readInt();
		
	}
	
	/**
	 * This is the inverse of getContentTypeWithInt. A null type gives 0, so it comes back from a
	 * parcel as a standard question.
	 */
	public static int getIntOfContentType(PTPOST_TYPE type)
	{
		int t = 0;
		if (type == PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION)
			t = 0;
		else if (type == PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION)
			t = 1;
		else if (type == PTPOST_TYPE.PTPOST_TYPE_TIP)
			t = 2;
		else if (type == PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION)
			t = 3;
		
		return t;
		
	}

}
