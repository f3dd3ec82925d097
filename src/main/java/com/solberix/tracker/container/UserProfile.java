/*
 * Holds one user's profile and companion settings, filled from a key/value map of server fields
 * and carried between Android components as a Parcelable. setParameters reads each known key,
 * treats the text "null" in any case as absent, and converts numbers and flags. It also passes the
 * nested payloads ttc_info, companion_info and fitbit_account_info to shared singletons, so a call
 * changes state outside this object. cleanup resets the fields and clears two of those singletons.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order,
 * and only that subset survives a parcel round trip.
 */
package com.solberix.tracker.container;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.partner.CompanionInfo;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SocialUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class UserProfile implements Parcelable {

	// private vars
	private String	uniqueID;
	private String	lastName;
	private String	email;
	private String	firstName;
	private String	token;
	private String	photoURLString;
	private String	photo196URLString;
	private String	photo640URLString;
	private String	city;
	private String	country;
	private String	state;
	private Date	birthDate;
	private String	biography;
	private String	twitter;
	private String	pinterest;
	private String	instagram;
	private String	tumblr;
	private String	blog;
	private int		age;
	private boolean	showAge;
	/**
	 * Entries split from the comma-separated age_filter text and kept as strings; null after
	 * cleanup.
	 */
	private ArrayList<String>	ageFilter;
	private int		birthMonth;
	private int		birthDay;
	private int		gender;
	private int		followingCount;
	private int		followersCount;
	private int		postsCount;
	private int		conversationsCount;
	/**
	 * setParameters never assigns this field; only the parcel code reads or writes it, and
	 * getDisplayName builds its text from firstName and lastName instead.
	 */
	private String	displayName;
	private boolean	isModerator;
	private boolean	canModerate;
	private float qualityScore;
	private int			backupsCount;
	private int		ttcModeStatus;
	private int		pregnancyModeStatus;
	private boolean	companionDisabled;
	/**
	 * Rebuilt from the remote_devices JSON array on every setParameters call; null after cleanup.
	 */
	private ArrayList<RemoteDevice>	remoteDevices;
	
	// companion
	private int			companionStatus;
	/**
	 * Raw shared_data_types text, stored without parsing; an empty string when the key is absent.
	 */
	private String	companionDataTypesShared;
	private boolean	companionRequirePasswordChange;
	private int			companionMessagesUnreadCount;
	private String	companionPhotoURLString;
	private String	companionPhoto196URLString;
	private String	companionPhoto640URLString;
	private String	companionName;

	/**
	 * The photo
	 */
	private Bitmap photoBitmap = null;

	/**
	 * Builds the profile entirely from the map; a null map leaves every field at its Java default,
	 * because setParameters skips it.
	 */
	public UserProfile(Map<Object, Object> params) {
		DisplayLogger.instance().debugLog(false, "UserProfile", "constructor->" + params);

		this.setParameters(params);
	}

	/**
	 * Restores the fields written by writeToParcel in exactly that order; reordering either side
	 * misreads every later value. Fields not written there, such as the 196 and 640 photo URLs,
	 * companion fields, remote devices and backupsCount, keep their defaults.
	 */
	private UserProfile(Parcel in) {
		this.uniqueID = in.readString();
		this.lastName = in.readString();
		this.email = in.readString();
		this.firstName = in.readString();
		this.token = in.readString();
		// readValue gives back the Date that writeValue serialized, or null when birthDate was
		// null.
		this.birthDate = (Date) in.readValue(Date.class.getClassLoader());
		this.city = in.readString();
		this.country = in.readString();
		this.state = in.readString();
		this.biography = in.readString();
		this.gender = in.readInt();
		this.photoURLString = in.readString();
		this.followingCount = in.readInt();
		this.followersCount = in.readInt();
		this.postsCount = in.readInt();
		this.displayName = in.readString();
		this.twitter = in.readString();
		this.pinterest = in.readString();
		this.instagram = in.readString();
		this.tumblr = in.readString();
		this.blog = in.readString();
		// writeValue boxed the boolean, so readValue returns a Boolean that is unboxed here.
		this.isModerator = (Boolean)in.readValue(Boolean.class.getClassLoader());
		this.age = in.readInt();
		// On a fresh object ageFilter is null, so a new list is made for readList to fill.
		if (this.ageFilter == null) {
			this.ageFilter = new ArrayList<String>();
		}
		in.readList(this.ageFilter, ArrayList.class.getClassLoader());
		this.showAge = (Boolean)in.readValue(Boolean.class.getClassLoader());
		this.birthMonth = in.readInt();
		this.birthDay = in.readInt();
		this.conversationsCount = in.readInt();
		this.qualityScore = in.readFloat();
		this.ttcModeStatus = in.readInt();
		this.pregnancyModeStatus = in.readInt();
	}

	/**
	 * Some fields are reset before their check: names, token, place fields, social handles,
	 * birthDate, ageFilter, showAge, remoteDevices and several companion fields. These end up
	 * null, empty or false when the key is missing. All other fields keep their previous values,
	 * so a partial map updates only the keys it contains. Numeric text goes through
	 * Integer.parseInt or Float.parseFloat, which throw NumberFormatException on non-numeric text.
	 */
	public void setParameters(Map<Object, Object> params) {
		if (params != null) {

			// A value whose text is "null" in any case counts as missing, so the field stays null;
			// most keys below follow this pattern.
			this.lastName = null;
			if (params.get("last_name") != null) {
				if (!params.get("last_name").toString().equalsIgnoreCase("null")) {
					this.lastName = params.get("last_name").toString();
				}
			}

			this.firstName = null;
			if (params.get("first_name") != null) {
				if (!params.get("first_name").toString().equalsIgnoreCase("null")) {
					this.firstName = params.get("first_name").toString();
				}
			}
			
			this.token = null;
			if (params.get("token") != null) {
				if (!params.get("token").toString().equalsIgnoreCase("null")) {
					this.token = params.get("token").toString();
				}
			}

			// Photo URLs are copied without the "null"-text check and are not cleared when the key
			// is absent.
			if (params.get("profile_thumbnail_url") != null)
				this.photoURLString = params.get("profile_thumbnail_url").toString();
			
			if (params.get("profile_196_image_url") != null)
				this.photo196URLString = params.get("profile_196_image_url").toString();

			if (params.get("profile_640_image_url") != null)
				this.photo640URLString = params.get("profile_640_image_url").toString();

			// Place fields default to an empty string rather than null, as cleanup also does.
			this.city = "";
			if (params.get("city") != null) {
				if (!params.get("city").toString().equalsIgnoreCase("null")) {
					this.city = params.get("city").toString();
				}
			}

			this.country = "";
			if (params.get("country") != null) {
				if (!params.get("country").toString().equalsIgnoreCase("null")) {
					this.country = params.get("country").toString();
				}
			}

			this.state = "";
			if (params.get("state") != null) {
				if (!params.get("state").toString().equalsIgnoreCase("null")) {
					this.state = params.get("state").toString();
				}
			}

			// id and email keep their old values when the key is absent.
			if (params.get("id") != null)
				this.uniqueID = params.get("id").toString();
			
			if (params.get("email") != null)
				this.email = params.get("email").toString();

			this.birthDate = null;
			if (params.get("birth_date") != null) {
				String bDayString = params.get("birth_date").toString();
				// The value must be an integer string. "0" or a negative number leaves birthDate
				// null, and a positive one goes to SocialUtility for conversion. Text such as
				// "null" throws NumberFormatException here.
				if(Integer.parseInt(bDayString) > 0) {
					this.birthDate = SocialUtility.convertStringTimeToDate(bDayString);
				} else {
					birthDate = null;
				}
			}

			// biography has no reset, so a missing key keeps the previous text.
			if (params.get("biography") != null) {
				if (!params.get("biography").toString().equalsIgnoreCase("null")) {
					this.biography = params.get("biography").toString();
				}
			}

			if (params.get("gender") != null) {
				if (!params.get("gender").toString().equalsIgnoreCase("null")) {
					// gender, the counts, birth month and day, conversations and quality score
					// keep their old values when the key is absent.
					this.gender = Integer.parseInt(params.get("gender").toString());
				}
			}

			if (params.get("followings_count") != null) {
				if (!params.get("followings_count").toString().equalsIgnoreCase("null")) {
					this.followingCount = Integer.parseInt(params.get("followings_count").toString());
				}
			}

			if (params.get("followers_count") != null) {
				if (!params.get("followers_count").toString().equalsIgnoreCase("null")) {
					this.followersCount = Integer.parseInt(params.get("followers_count").toString());
				}
			}

			if (params.get("public_posts_count") != null) {
				if (!params.get("public_posts_count").toString().equalsIgnoreCase("null")) {
					this.postsCount = Integer.parseInt(params.get("public_posts_count").toString());
				}
			}

			// Social handles are reset to null first, so an absent key clears them.
			this.twitter = null;
			if (params.get("twitter_username") != null) {
				if (!params.get("twitter_username").toString().equalsIgnoreCase("null")) {
					this.twitter = params.get("twitter_username").toString();
				}
			}

			this.pinterest = null;
			if (params.get("pinterest_username") != null) {
				if (!params.get("pinterest_username").toString().equalsIgnoreCase("null")) {
					this.pinterest = params.get("pinterest_username").toString();
				}
			}

			this.instagram = null;
			if (params.get("instagram_username") != null) {
				if (!params.get("instagram_username").toString().equalsIgnoreCase("null")) {
					this.instagram = params.get("instagram_username").toString();
				}
			}

			this.tumblr = null;
			if (params.get("tumblr_username") != null) {
				if (!params.get("tumblr_username").toString().equalsIgnoreCase("null")) {
					this.tumblr = params.get("tumblr_username").toString();
				}
			}

			this.blog = null;
			if (params.get("blog_url") != null) {
				if (!params.get("blog_url").toString().equalsIgnoreCase("null")) {
					this.blog = params.get("blog_url").toString();
				}
			}

			// 1 gives true and any other integer gives false; there is no "null"-text check, so
			// non-numeric text throws.
			if (params.get("moderator") != null)
				this.isModerator = (Integer.valueOf(params.get("moderator").toString()) == 1) ? true : false;

			DisplayLogger.instance().debugLog(false, "UserProfile", "moderator->" + isModerator);

			if (params.get("age") != null)
				this.age = Integer.parseInt(params.get("age").toString());

			// Example: "18,25,30" gives three entries, while an empty string gives one empty
			// entry, because String.split keeps a lone empty field.
			this.ageFilter = new ArrayList<String>();
			if (params.get("age_filter") != null) {
				if (!params.get("age_filter").toString().equalsIgnoreCase("null")) {
					String[] ageArray = params.get("age_filter").toString().split(",");
					for(int i=0; i < ageArray.length; i++) {
						String item = ageArray[i];
						this.ageFilter.add(item);
					}
				}
			}

			// A Boolean value is read by its text. Any other value must be an integer string in
			// which only 1 means true, so 0 or 2 give false.
			this.showAge = false;
			if (params.get("show_age") != null) {
				if (!params.get("show_age").toString().equalsIgnoreCase("null")) {
					if(params.get("show_age").getClass() == Boolean.class) {
						this.showAge = Boolean.parseBoolean(params.get("show_age").toString());
					} else {
						this.showAge = (Integer.valueOf(params.get("show_age").toString())) == 1 ? true : false;
					}
				}
			}

			if (params.get("birth_month") != null) {
				if (!params.get("birth_month").toString().equalsIgnoreCase("null")) {
					this.birthMonth = Integer.parseInt(params.get("birth_month").toString());
				}
			}

			if (params.get("birth_day") != null) {
				if (!params.get("birth_day").toString().equalsIgnoreCase("null")) {
					this.birthDay = Integer.parseInt(params.get("birth_day").toString());
				}
			}
			
			if (params.get("conversations_count") != null) {
				if (!params.get("conversations_count").toString().equalsIgnoreCase("null")) {
					this.conversationsCount = Integer.parseInt(params.get("conversations_count").toString());
				}
			}

			if (params.get("quality_score") != null) {
				if (!params.get("quality_score").toString().equalsIgnoreCase("null")) {
					this.qualityScore = Float.parseFloat(params.get("quality_score").toString());
				}
			}
			
			// The raw ttc_info text goes to the TTCInfo singleton, so every holder of that
			// instance sees the update; this object keeps none of it.
			if(params.get("ttc_info") != null) {
				String paramsInfo = params.get("ttc_info").toString();
				TTCInfo info = TTCInfo.getInstance();
				info.setParams(paramsInfo);
			}
			
			// The list is replaced on each call, so devices from an earlier map are dropped. When
			// the key is present its value is expected to be non-null, because toString is called
			// on it directly.
			this.remoteDevices = new ArrayList<RemoteDevice>();
			if(params.containsKey("remote_devices")) {
				String remoteDevicesString = params.get("remote_devices").toString();
				try {
					// Each element is read as an object, and its remote_device string wraps a new
					// RemoteDevice; optString gives an empty string when that field is missing.
					// Malformed array text throws from the JSONArray constructor before any device
					// is added, so the list stays empty.
					JSONArray array = new JSONArray(remoteDevicesString);
					for(int i = 0; i < array.length(); i++) {
						 String item = array.optJSONObject(i).optString("remote_device");
						 this.remoteDevices.add(new RemoteDevice(item));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// companionStatus keeps its previous value when absent; setCompanionStatus can also
			// change it directly.
			if (params.get("companion_status") != null) {
				if (!params.get("companion_status").toString().equalsIgnoreCase("null")) {
					this.companionStatus = Integer.parseInt(params.get("companion_status").toString());
				}
			}
			
			this.companionDataTypesShared = "";
			if (params.get("shared_data_types") != null) {
				if (!params.get("shared_data_types").toString().equalsIgnoreCase("null")) {
					this.companionDataTypesShared = params.get("shared_data_types").toString();
				}
			}
			if (params.get("require_password_change") != null) {
				if (!params.get("require_password_change").toString().equalsIgnoreCase("null")) {
					// Boolean.valueOf gives true only for the text "true" in any case, so "1"
					// gives false.
					this.companionRequirePasswordChange = Boolean.valueOf(params.get("require_password_change").toString());
				}
			}
			
			// Like ttc_info, this payload goes to a shared singleton instead of this object.
			if (params.get("companion_info") != null) {
				String companionInfo = params.get("companion_info").toString();
				CompanionInfo.getInstance().setParameters(companionInfo);
			}
			
			// Like the other keys in this method, a key mapped to null is skipped.
			if (params.get("companion_messages_unread_count") != null) {
				if (!params.get("companion_messages_unread_count").toString().equalsIgnoreCase("null")) {
					this.companionMessagesUnreadCount = Integer.parseInt(params.get("companion_messages_unread_count").toString());
				}
			}

			if (params.get("companion_profile_thumbnail_url") != null)
				this.companionPhotoURLString = params.get("companion_profile_thumbnail_url").toString();
			
			if (params.get("companion_profile_196_image_url") != null)
				this.companionPhoto196URLString = params.get("companion_profile_196_image_url").toString();

			if (params.get("companion_profile_640_image_url") != null)
				this.companionPhoto640URLString = params.get("companion_profile_640_image_url").toString();
			
			this.companionName = null;
			if (params.get("companion_name") != null) {
				if (!params.get("companion_name").toString().equalsIgnoreCase("null")) {
					this.companionName = params.get("companion_name").toString();
				}
			}
			
			// Uses the same Boolean-or-integer rule as show_age, and resets to false when absent.
			companionDisabled = false;
			if(params.get("companion_disabled") != null && !params.get("companion_disabled").toString().equalsIgnoreCase("null")) {
		        if(params.get("companion_disabled").getClass() == Boolean.class) {
		            this.companionDisabled = Boolean.parseBoolean(params.get("companion_disabled").toString());
		        } else {
		            this.companionDisabled = (Integer.valueOf(params.get("companion_disabled").toString())) == 1 ? true : false;
		        }
			}
			
			//Backups count
			if(params.get("backups_count") != null && !params.get("backups_count").toString().equalsIgnoreCase("null")){
				// Integer.valueOf throws on other non-numeric text.
				this.backupsCount = Integer.valueOf(params.get("backups_count").toString());
			}
			
			// Fitbit details go to the FitbitProfile singleton; containsKey is used here, so a
			// present key needs a non-null value.
			if (params.containsKey("fitbit_account_info")) {
				String fitbitAccountInfo = params.get("fitbit_account_info").toString();
				FitbitProfile.getInstance().setFitbitInfo(fitbitAccountInfo);
			}
			
			// Uses the same Boolean-or-integer rule as show_age, and resets to false when absent.
			canModerate = false;
			if(params.get("can_moderate") != null && !params.get("can_moderate").toString().equalsIgnoreCase("null")) {
				if(params.get("can_moderate").getClass() == Boolean.class) {
					this.canModerate = Boolean.parseBoolean(params.get("can_moderate").toString());
		        } else {
		        this.canModerate = (Integer.valueOf(params.get("can_moderate").toString())) == 1 ? true : false;
		        }
			}
			
			// ttc_mode and pregnancy_mode have no "null"-text check and keep their old values when
			// absent.
			if (params.get("ttc_mode") != null) {
				this.ttcModeStatus = Integer.parseInt(params.get("ttc_mode").toString());
			}
			
			if (params.get("pregnancy_mode") != null) {
				this.pregnancyModeStatus = Integer.parseInt(params.get("pregnancy_mode").toString());
			}
		}
	}

	/**
	 * Clears the profile along with the TTCInfo and CompanionInfo singletons. Fields not listed
	 * here keep their values: companionName, companionDisabled, backupsCount, the two mode
	 * statuses, the photo bitmap and FitbitProfile state. ageFilter and remoteDevices become null,
	 * so later readers must handle null.
	 */
	public void cleanup() {
		this.lastName = null;
		this.firstName = null;
		this.token = null;
		this.photoURLString = null;
		this.photo196URLString = null;
		this.photo640URLString = null;
		this.city = "";
		this.country = "";
		this.state = "";
		this.uniqueID = null;
		this.email = null;
		this.birthDate = null;
		this.biography = null;
		this.gender = 0;
		this.followingCount = 0;
		this.followersCount = 0;
		this.postsCount = 0;
		this.twitter = null;
		this.pinterest = null;
		this.instagram = null;
		this.tumblr = null;
		this.blog = null;
		this.isModerator = false;
		this.age = 0;
		this.ageFilter = null;
		this.showAge = false;
		this.birthMonth = 0;
		this.birthDay = 0;
		this.conversationsCount = 0;
		this.qualityScore = 0;
		this.remoteDevices = null;
		TTCInfo.getInstance().cleanup();
		this.companionStatus = 0;
		this.companionDataTypesShared = "";
		this.companionRequirePasswordChange = false;
		this.companionMessagesUnreadCount = 0;
		this.companionPhotoURLString = null;
		this.companionPhoto196URLString = null;
		this.companionPhoto640URLString = null;
		CompanionInfo.getInstance().clearInfo();
		this.canModerate = false;
	}
	
	/********************************************************************
	 * GETTER'S
	 ********************************************************************/
	/**
	 * @return the uniqueID
	 */
	public String getUniqueID() {
		return this.uniqueID;
	}
	
	/**
	 * @return the lastName
	 */
	public String getLastName() {
		// Null comes back as an empty string, unlike getEmail or getBiography, which may return
		// null.
		return this.lastName != null ? this.lastName : "";
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return this.email;
	}

	/**
	 * @return the firstName
	 */
	public String getFirstName() {
		return this.firstName != null ? this.firstName : "";
	}

	public String getToken() {
		return this.token != null ? this.token : "";
	}


	/**
	 * @return the city
	 */
	public String getCity() {
		// An empty string, not null, once setParameters has run on a non-null map or cleanup has
		// run.
		return this.city;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return this.state;
	}

	/**
	 * @return the country
	 */
	public String getCountry() {
		return this.country;
	}

	/**
	 * @return the biography
	 */
	public String getBiography() {
		return this.biography;
	}

	/**
	 * @return the gender
	 */
	public int getGender() {
		return this.gender;
	}

	/**
	 * @return the postsCount
	 */
	public int getPostsCount() {
		return this.postsCount;
	}

	/**
	 * @return the twitterName
	 */
	public String getTwitterName() {
		// May be null; the social network helpers below skip null or empty handles.
		return this.twitter;
	}

	public String getPinterest() {
		return this.pinterest;
	}

	public String getInstagram() {
		return this.instagram;
	}

	public String getTumblr() {
		return this.tumblr;
	}

	public String getBlog() {
		return this.blog;
	}

	public int getAge() {
		return this.age;
	}

	/**
	 * Returns the list itself, so a caller's changes alter this profile; null after cleanup.
	 */
	public ArrayList<String> getAgeFilter() {
		return this.ageFilter;
	}

	public float getQualityScore() {
		return this.qualityScore;
	}

	public String getDisplayName() {
		// Example: firstName "Ann" with lastName null gives "Ann " with a trailing space, and both
		// null give a single space.
		return String.format("%s %s",firstName != null ? firstName: "",lastName != null ? lastName : "");
	}

	public int getFollowersCount() {
		return followersCount;
	}

	public int getFollowingCount() {
		return followingCount;
	}

	public void setFollowingCount(int followingCount) {
		this.followingCount = followingCount;
	}

	public int getConversationsCount () { return conversationsCount;}

	public boolean showAge () { return showAge;}

	public int getBirthDay () { return birthDay;}

	public int getBirthMonth () { return birthMonth;}

	public String getPhoto640URLString() {
		return photo640URLString;
	}

	/**
	 * Counts handles that are non-null and non-empty; for example, twitter "x" with blog "" gives
	 * 1.
	 */
	public int getSocialNetworksCount()
	{
		int networks = 0;

		if (twitter != null && twitter.length()>0)
		{
			networks++;
		}

		if (pinterest != null && pinterest.length()>0)
		{
			networks++;
		}

		if (instagram != null && instagram.length()>0)
		{
			networks++;
		}

		if (tumblr != null && tumblr.length()>0)
		{
			networks++;
		}

		if (blog != null && blog.length()>0)
		{
			networks++;
		}

		return networks;
	}

	/**
	 * Titles are added in the same fixed order as getsocialNetworkEntries, so index i in one list
	 * matches index i in the other.
	 */
	public ArrayList<String> getSocialNetworkTitles()
	{
		ArrayList<String> array = new ArrayList<>();
		if (twitter != null && twitter.length()>0)
		{
			array.add("Twitter");
		}

		if (pinterest != null && pinterest.length()>0)
		{
			array.add("Pinterest");
		}

		if (instagram != null && instagram.length()>0)
		{
			array.add("Instagram");
		}

		if (tumblr != null && tumblr.length()>0)
		{
			array.add("Tumblr");
		}

		if (blog != null && blog.length()>0)
		{
			array.add("Blog url");
		}

		return array;

	}

	/**
	 * Returns the handles matching getSocialNetworkTitles, filtered by the same non-empty test.
	 */
	public ArrayList<String> getsocialNetworkEntries()
	{
		ArrayList<String> array = new ArrayList<>();
		if (twitter != null && twitter.length()>0)
		{
			array.add(twitter);
		}

		if (pinterest != null && pinterest.length()>0)
		{
			array.add(pinterest);
		}

		if (instagram != null && instagram.length()>0)
		{
			array.add(instagram);
		}

		if (tumblr != null && tumblr.length()>0)
		{
			array.add(tumblr);
		}

		if (blog != null && blog.length()>0)
		{
			array.add(blog);
		}

		return array;

	}
	
	
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	
	// companion
	public int getCompanionStatus() {
		return companionStatus;
	}

	public void setCompanionStatus(int mCompanionStatus) {
		this.companionStatus = mCompanionStatus;
	}
	
	public String getCompanionDataTypesShared() {
		return companionDataTypesShared;
	}

	public void setCompanionDataTypesShared(String mCompanionDataTypesShared) {
		this.companionDataTypesShared = mCompanionDataTypesShared;
	}
	
	public boolean getCompanionRequirePasswordChange() {
		return companionRequirePasswordChange;
	}
	
	public int getCompanionMessagesUnreadCount() {
		return companionMessagesUnreadCount;
	}
	
	public String getCompanionPhotoURLString() {
		return companionPhotoURLString;
	}

	public String getCompanionName() {
		return companionName != null ? companionName : "";
	}
	
	public void setCompanionName(String name) {
		this.companionName = name;
	}
	
	public boolean isCompanionDisabled() {
		return companionDisabled;
	}

	public ArrayList<RemoteDevice> getRemoteDevices() {
		return remoteDevices;
	}
	
	public boolean isCanModerate(){
		return this.canModerate;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.uniqueID);
		out.writeString(this.lastName);
		out.writeString(this.email);
		out.writeString(this.firstName);
		out.writeString(this.token);
		// writeValue accepts null and serializes a Date.
		out.writeValue(this.birthDate);
		out.writeString(this.city);
		out.writeString(this.country);
		out.writeString(this.state);
		out.writeString(this.biography);
		out.writeInt(this.gender);
		out.writeString(this.photoURLString);
		out.writeInt(this.followingCount);
		out.writeInt(this.followersCount);
		out.writeInt(this.postsCount);
		out.writeString(this.displayName);
		out.writeString(this.twitter);
		out.writeString(this.pinterest);
		out.writeString(this.instagram);
		out.writeString(this.tumblr);
		out.writeString(this.blog);
		out.writeValue(this.isModerator);
		out.writeInt(this.age);
		out.writeList(this.ageFilter);
		out.writeValue(this.showAge);
		out.writeInt(this.birthMonth);
		out.writeInt(this.birthDay);
		out.writeInt(this.conversationsCount);
		out.writeFloat(this.qualityScore);
		out.writeInt(this.ttcModeStatus);
		out.writeInt(this.pregnancyModeStatus);
	}
	
	// static fields
	public static final Parcelable.Creator<UserProfile>	CREATOR = new Parcelable.Creator<UserProfile>() {
																		@Override
																		public UserProfile createFromParcel(Parcel in) {
																			// Android uses this CREATOR to rebuild profiles from
																			// a Parcel through the private constructor.
																			return new UserProfile(in);
																		}
																	
																		@Override
																		public UserProfile[] newArray(int size) {
																			return new UserProfile[size];
																		}
																	};

	/**
	 * Builds a string map of profile fields. Text fields with no value, such as biography and the
	 * social handles, are stored as null values. ageFilter must be non-null, as it is after
	 * setParameters on a non-null map but not after cleanup, because its toString is taken
	 * directly and renders like [18, 25].
	 */
	public Map<String, String> getUserInfoMap() {
		Map<String, String> map = new HashMap<>();
		map.put("firstName", getFirstName());
		map.put("lastName", getLastName());
		map.put("token", getToken());
		map.put("gender", Integer.toString(getGender()));
		map.put("city", getCity());
		map.put("country", getCountry());
		map.put("state", getState());
		map.put("biography", getBiography());
		map.put("twitter", getTwitterName());
		map.put("pinterest", getPinterest());
		map.put("instagram", getInstagram());
		map.put("tumblr", getTumblr());
		map.put("blog", getBlog());
		map.put("age", Integer.toString(getAge()));
		map.put("birthMonth", Integer.toString(this.birthMonth));
		map.put("showAge", Boolean.toString(this.showAge));
		map.put("ageFilter", getAgeFilter().toString());
		map.put("ttc_mode", Integer.toString(getTtcModeStatus()));
		map.put("pregnancy_mode", Integer.toString(getPregnancyModeStatus()));
		return map;
	}

	public int getBackupsCount() {
		return backupsCount;
	}
	
	public void setBackupsCount(int backupsCount) {
		this.backupsCount = backupsCount;
	}

	public int getTtcModeStatus() {
		return ttcModeStatus;
	}

	public int getPregnancyModeStatus() {
		return pregnancyModeStatus;
	}

	public String getPhotoURLString() {
		return photoURLString;
	}

	/**
	 * The bitmap lives only in memory: it is not parceled, and cleanup leaves it in place.
	 */
	public void setPhotoBitmap(Bitmap photoBitmap) {
		this.photoBitmap = photoBitmap;
	}

	public Bitmap getPhotoBitmap() {
		return photoBitmap;
	}
}
