/*
 * Reads a set of optional numeric and boolean settings from a response map and passes them between
 * Android components as a Parcelable. The map constructor sets only the keys that are present, so
 * an absent key leaves the Java default of 0 or false. writeToParcel and the Parcel constructor
 * must handle all thirteen fields in the same order. Ints go through writeInt and readInt, and
 * booleans are boxed through writeValue and readValue.
 */
package com.solberix.tracker.social.activity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class SocialPostSettings implements Parcelable {

	private int surveyOpenness;
	private boolean hideFromFollowingFeed;
	private boolean blockChatNotifications;
	private boolean hideNewPost;
	private int questionOpenness;
	private boolean serverErrorFollow;
	private int surveyStyleQuestionOpenness;
	private boolean hideFollowGroup;
	private int maxPostsPerDay;
	private int tipOpenness;
	private boolean serverErrorOnNewPost;
	private boolean deletePostAfter1Week;
	private int postTypesGroup;
	
	/**
	 * The map itself must not be null. Integer values are parsed from their text, so a value such
	 * as "abc" throws NumberFormatException and stops construction. A boolean becomes true only
	 * for the text "true" in any case, so "1" reads as false. A key that is present with a null
	 * value is treated the same as a missing key.
	 */
	public SocialPostSettings(Map<Object,Object> result) {
		if(result.get("survey_openness") != null)
		{
			surveyOpenness = Integer.valueOf(result.get("survey_openness").toString());
		}
		if(result.get("hide_from_following_feed") != null)
			hideFromFollowingFeed = Boolean.valueOf(result.get("hide_from_following_feed").toString());
		if (result.get("block_chat_notifications") != null)
			blockChatNotifications = Boolean.valueOf(result.get("block_chat_notifications").toString());
		if (result.get("hide_new_post") != null)
			hideNewPost = Boolean.valueOf(result.get("hide_new_post").toString());
		if(result.get("question_openness") != null)		
			questionOpenness = Integer.valueOf(result.get("question_openness").toString());
		if(result.get("server_error_follow") != null)		
			serverErrorFollow = Boolean.valueOf(result.get("server_error_follow").toString());
		if(result.get("survey_style_question_openness") != null)		
			surveyStyleQuestionOpenness = Integer.valueOf(result.get("survey_style_question_openness").toString());
		if(result.get("hide_follow_group") != null)		
			hideFollowGroup = Boolean.valueOf(result.get("hide_follow_group").toString());
		if(result.get("max_posts_per_day") != null)		
			maxPostsPerDay = Integer.valueOf(result.get("max_posts_per_day").toString());
		if(result.get("tip_openness") != null)		
			tipOpenness = Integer.valueOf(result.get("tip_openness").toString());
		if(result.get("server_error_on_new_post") != null)		
			serverErrorOnNewPost = Boolean.valueOf(result.get("server_error_on_new_post").toString());
		if(result.get("delete_post_after_1_week") != null)		
			deletePostAfter1Week = Boolean.valueOf(result.get("delete_post_after_1_week").toString());
		if(result.get("post_types_group") != null)
			postTypesGroup = Integer.valueOf(result.get("post_types_group").toString());
	}

	public int getSurveyOpenness() {
		return surveyOpenness;
	}
	
	public boolean getHideFromFollowingFeed() {
		return hideFromFollowingFeed;
	}

	public boolean getBlockChatNotifications() {
		return blockChatNotifications;
	}
	
	public boolean getHideNewPost() {
		return hideNewPost;
	}
	
	public int getQuestionOpenness() {
		return questionOpenness;
	}

	public boolean getServerErrorFollow() {
		return serverErrorFollow;
	}
	
	public int getSurveyStyleQuestionOpenness() {
		return surveyStyleQuestionOpenness;
	}
	
	public boolean getHideFollowGroup(){
		return hideFollowGroup;
	}
	
	public int getMaxPostsPerDay(){
		return maxPostsPerDay;
	}
	
	public int getTipOpenness(){
		return tipOpenness;
	}
	
	public boolean getServerErrorOnNewPost() {
		return serverErrorOnNewPost;
	}

	public boolean getDeletePostAfter1Week()
	{
		return deletePostAfter1Week;
	}

	public int getPostTypesGroup() {
		return postTypesGroup;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order interleaves ints and boxed booleans in field-declaration order, and the Parcel
	 * constructor repeats that order exactly.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(surveyOpenness);
		out.writeValue((Boolean)hideFromFollowingFeed);
		out.writeValue((Boolean)blockChatNotifications);
		out.writeValue((Boolean)hideNewPost);
		out.writeInt(questionOpenness);
		out.writeValue((Boolean)serverErrorFollow);
		out.writeInt(surveyStyleQuestionOpenness);
		out.writeValue((Boolean)hideFollowGroup);
		out.writeInt(maxPostsPerDay);
		out.writeInt(tipOpenness);
		out.writeValue((Boolean) serverErrorOnNewPost);
		out.writeValue((Boolean)deletePostAfter1Week);
		out.writeInt(postTypesGroup);
	}

	/**
	 * Android finds this static field by name to rebuild settings from a parcel. It delegates to
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<SocialPostSettings> CREATOR = new Parcelable.Creator<SocialPostSettings>() {
		@Override
		public SocialPostSettings createFromParcel(Parcel in) {
			return new SocialPostSettings(in);
		}

		@Override
		public SocialPostSettings[] newArray(int size) {
			return new SocialPostSettings[size];
		}
	};

	/**
	 * Each readValue result is unboxed into a primitive boolean, so a Boolean must have been
	 * written at that position. Reading a field out of step with writeToParcel misreads every
	 * field after it.
	 */
	@SuppressWarnings("unchecked")
	public SocialPostSettings(Parcel in) {
		
		//we have to note that order of reads should be exctly the
		//same as the order of writes!.
		surveyOpenness = in.readInt();
		hideFromFollowingFeed = (Boolean) in.readValue(Boolean.class.getClassLoader());
		blockChatNotifications = (Boolean) in.readValue(Boolean.class.getClassLoader());
		hideNewPost = (Boolean) in.readValue(Boolean.class.getClassLoader());
		questionOpenness= in.readInt();
	    serverErrorFollow = (Boolean) in.readValue(Boolean.class.getClassLoader());
	    surveyStyleQuestionOpenness = in.readInt();
	    hideFollowGroup = (Boolean) in.readValue(Boolean.class.getClassLoader());
	    maxPostsPerDay = in.readInt();
	    tipOpenness = in.readInt();
	    serverErrorOnNewPost= (Boolean) in.readValue(Boolean.class.getClassLoader());
	    deletePostAfter1Week= (Boolean) in.readValue(Boolean.class.getClassLoader());
	    postTypesGroup = in.readInt();
	}
}
