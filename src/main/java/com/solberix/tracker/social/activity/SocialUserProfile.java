/*
 * Holds one social user's profile, built either from a loosely typed map of raw service values or
 * from an Android Parcel. The map constructor reads each known key and skips keys that are absent.
 * For most keys it also skips values that print as "null", and it converts numbers and booleans
 * from their string form. writeToParcel and the private Parcel constructor must handle the same
 * fields in the same order with matching write and read calls, because a Parcel carries no field
 * names. The other methods read state, apart from setFollowingCount: getters, a flat string map of
 * selected details, and three aligned views of the linked social accounts.
 */
package com.solberix.tracker.social.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.utils.SocialUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements Parcelable so a profile can cross Android component boundaries; CREATOR and the
 * private Parcel constructor rebuild it.
 */
public class SocialUserProfile implements Parcelable {


    private String uniqueID;
    private String lastName;
    private String email;
    private String firstName;
    private Date birthDate;
    private String city;
    private String country;
    private String state;
    private String biography;
    private int gender;
    private String photoURLString;
    private String photo196URLString;
    private String photo640URLString;
    private int followingCount;
    private int followersCount;
    private int postsCount;
    /**
     * Parceled both ways but never assigned by the map constructor; getDisplayName builds its text
     * from the name fields instead.
     */
    private String displayName;
    private String twitter;
    private String pinterest;
    private String instagram;
    private String tumblr;
    private String blog;
    private boolean isModerator;
    private int age;
    /**
     * The comma-separated age_filter entries, kept as raw strings.
     */
    private ArrayList<String> ageFilter;
    private boolean showAge;
    private int birthMonth;
    private int birthDay;
    private int conversationsCount;
    private float qualityScore;


    /**
     * If the map is null, no field is touched, so every field keeps its Java default. That
     * includes city, country, state and ageFilter, which otherwise get non-null defaults. Numbers
     * go through Integer.parseInt or Float.parseFloat on toString(), so a value such as "12.5" for
     * an integer key throws NumberFormatException and construction fails.
     */
    public SocialUserProfile(Map<Object, Object>  rawUserDataDict) {

        if (rawUserDataDict != null) {

            // Name fields stay null when missing or "null"; the name getters turn that into an
            // empty string.
            lastName = null;
            if (rawUserDataDict.get("last_name") != null && !rawUserDataDict.get("last_name").toString().equalsIgnoreCase("null")) {
                lastName = rawUserDataDict.get("last_name").toString();
            }

            firstName = null;
            if (rawUserDataDict.get("first_name") != null && !rawUserDataDict.get("first_name").toString().equalsIgnoreCase("null")) {
                firstName = rawUserDataDict.get("first_name").toString();
            }

            // Photo URLs, id and email are only checked for absence, so a value that prints as
            // "null" is stored as that text.
            if (rawUserDataDict.get("profile_thumbnail_url") != null) {
                photoURLString = rawUserDataDict.get("profile_thumbnail_url").toString();
            }

            if (rawUserDataDict.get("profile_196_image_url") != null) {
                photo196URLString = rawUserDataDict.get("profile_196_image_url").toString();
            }

            if (rawUserDataDict.get("profile_640_image_url") != null) {
                photo640URLString = rawUserDataDict.get("profile_640_image_url").toString();
            }

            // City, country and state fall back to an empty string rather than null whenever the
            // map itself is present.
            city = "";
            if (rawUserDataDict.get("city") != null && !rawUserDataDict.get("city").toString().equalsIgnoreCase("null")) {
                city = rawUserDataDict.get("city").toString();
            }

            country = "";
            if (rawUserDataDict.get("country") != null && !rawUserDataDict.get("country").toString().equalsIgnoreCase("null")) {
                country = rawUserDataDict.get("country").toString();
            }

            state = "";
            if (rawUserDataDict.get("state") != null && !rawUserDataDict.get("state").toString().equalsIgnoreCase("null")) {
                state = rawUserDataDict.get("state").toString();
            }


            if (rawUserDataDict.get("id") != null) {
                uniqueID = rawUserDataDict.get("id").toString();
            }

            if (rawUserDataDict.get("email") != null) {
                email = rawUserDataDict.get("email").toString();
            }

            birthDate = null;
            if (rawUserDataDict.get("birth_date") != null && !rawUserDataDict.get("birth_date").toString().equalsIgnoreCase("null")) {
                // The value must be an integer string. Only a positive number is handed to
                // SocialUtility for conversion, so "0" or "-5" leaves a null date, and non-integer
                // text throws NumberFormatException.
                String birthDateString = rawUserDataDict.get("birth_date").toString();
                // Like most fields here, a "null" string is screened out before parsing.
                if (Integer.parseInt(birthDateString)>0)
                    birthDate = SocialUtility.convertStringTimeToDate(birthDateString);
                else
                    birthDate = null;
            }

            if (rawUserDataDict.get("biography") != null && !rawUserDataDict.get("biography").toString().equalsIgnoreCase("null")) {
                biography = rawUserDataDict.get("biography").toString();
            }

            if (rawUserDataDict.get("gender") != null && !rawUserDataDict.get("gender").toString().equalsIgnoreCase("null")) {
                gender = Integer.parseInt(rawUserDataDict.get("gender").toString());
            }


            // Counts stay 0 when absent; text that is not a plain integer, e.g. "1,204", makes the
            // parse throw.
            if (rawUserDataDict.get("followings_count") != null && !rawUserDataDict.get("followings_count").toString().equalsIgnoreCase("null")) {
                followingCount = Integer.parseInt(rawUserDataDict.get("followings_count").toString());
            }

            if (rawUserDataDict.get("followers_count") != null && !rawUserDataDict.get("followers_count").toString().equalsIgnoreCase("null")) {
                followersCount = Integer.parseInt(rawUserDataDict.get("followers_count").toString());
            }

            if (rawUserDataDict.get("public_posts_count") != null && !rawUserDataDict.get("public_posts_count").toString().equalsIgnoreCase("null")) {
                postsCount = Integer.parseInt(rawUserDataDict.get("public_posts_count").toString());
            }

            // social networks
            twitter = null;
            // Each handle stays null unless present and not "null"; an empty string is stored but
            // then ignored by the three network methods, which require a length above zero.
            if (rawUserDataDict.get("twitter_username") != null && !rawUserDataDict.get("twitter_username").toString().equalsIgnoreCase("null")) {
                twitter = rawUserDataDict.get("twitter_username").toString();
            }

            pinterest = null;
            if (rawUserDataDict.get("pinterest_username") != null && !rawUserDataDict.get("pinterest_username").toString().equalsIgnoreCase("null")) {
                pinterest = rawUserDataDict.get("pinterest_username").toString();
            }

            instagram = null;
            if (rawUserDataDict.get("instagram_username") != null && !rawUserDataDict.get("instagram_username").toString().equalsIgnoreCase("null")) {
                instagram = rawUserDataDict.get("instagram_username").toString();
            }

            tumblr = null;
            if (rawUserDataDict.get("tumblr_username") != null && !rawUserDataDict.get("tumblr_username").toString().equalsIgnoreCase("null")) {
                tumblr = rawUserDataDict.get("tumblr_username").toString();
            }

            blog = null;
            if (rawUserDataDict.get("blog_url") != null && !rawUserDataDict.get("blog_url").toString().equalsIgnoreCase("null")) {
                blog = rawUserDataDict.get("blog_url").toString();
            }

            // Boolean.parseBoolean gives true only for "true" in any letter case, so "1", "yes" or
            // "null" all give false.
            if (rawUserDataDict.get("moderator") !=null)
                isModerator = Boolean.parseBoolean(rawUserDataDict.get("moderator").toString());


            // A "null" string is screened out here, like the other integer fields.
            if (rawUserDataDict.get("age") != null && !rawUserDataDict.get("age").toString().equalsIgnoreCase("null")) {
                age = Integer.parseInt(rawUserDataDict.get("age").toString());
            }
            // Created before the key check, so a present map always leaves a non-null, possibly
            // empty, list.
            ageFilter = new ArrayList<String>();
            if (rawUserDataDict.get("age_filter") != null && !rawUserDataDict.get("age_filter").toString().equalsIgnoreCase("null")) {
                // Split on commas with no trimming: "18,25" gives ["18","25"], "18, 25" gives
                // ["18"," 25"], and an empty string gives one empty entry.
                String[] components = rawUserDataDict.get("age_filter").toString().split(",");
                for (int x =0;x<components.length;x++)
                {
                    String obj = components[x];
                    ageFilter.add(obj);
                }
            }

            showAge = false;
            if (rawUserDataDict.get("show_age") != null && !rawUserDataDict.get("show_age").toString().equalsIgnoreCase("null")) {
                showAge = Boolean.parseBoolean(rawUserDataDict.get("show_age").toString());

            }

            // Month and day are stored as separate integers, independent of birthDate, and stay 0
            // when absent.
            if (rawUserDataDict.get("birth_month") != null  && !rawUserDataDict.get("birth_month").toString().equalsIgnoreCase("null")) {
                birthMonth = Integer.parseInt(rawUserDataDict.get("birth_month").toString());
            }

            if (rawUserDataDict.get("birth_day") != null  && !rawUserDataDict.get("birth_day").toString().equalsIgnoreCase("null")) {
                birthDay = Integer.parseInt(rawUserDataDict.get("birth_day").toString());
            }

            if (rawUserDataDict.get("conversations_count") != null  && !rawUserDataDict.get("conversations_count").toString().equalsIgnoreCase("null")) {
                conversationsCount = Integer.parseInt(rawUserDataDict.get("conversations_count").toString());
            }

            if (rawUserDataDict.get("quality_score") != null  && !rawUserDataDict.get("quality_score").toString().equalsIgnoreCase("null")) {
                qualityScore = Float.parseFloat(rawUserDataDict.get("quality_score").toString());
            }

        }

    }

    public String getUniqueID() {
        return uniqueID;
    }

    /**
     * Never returns null: a missing last name reads as an empty string, and getFirstName does the
     * same for the first name.
     */
    public String getLastName() {
        return lastName != null ? lastName : "";
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName != null ? firstName : "";
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getBiography() {
        return biography;
    }

    public int getGender() {
        return gender;
    }

    public String getPhotoURLString() {
        return photoURLString;
    }

    public String getPhoto196URLString() {
        return photo196URLString;
    }

    public String getPhoto640URLString() {
        return photo640URLString;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    /**
     * The only mutator; every other field keeps the value set at construction or unparceling.
     */
    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public int getPostsCount() {
        return postsCount;
    }

    /**
     * Rebuilt from the name fields on each call. With firstName "Ann" and no last name it returns
     * "Ann " with a trailing space; with neither name it returns a single space.
     */
    public String getDisplayName() {
        return String.format("%s %s",firstName != null ? firstName: "",lastName != null ? lastName : "");
    }

    public String getTwitterName() {
        return twitter;
    }

    public String getPinterest() {
        return pinterest;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getTumblr() {
        return tumblr;
    }

    public String getBlog() {
        return blog;
    }

    public boolean isModerator() {
        return isModerator;
    }

    public int getAge () { return age;}

    /**
     * Returns the stored list itself, so changes made by the caller alter this profile's filter.
     */
    public ArrayList<String> getAgeFilter () { return ageFilter;}

    public boolean showAge () { return showAge;}

    public int getBirthMonth () { return birthMonth;}

    public int getBirthDay () { return birthDay;}

    public int getConversationsCount () { return conversationsCount;}

    public float getQualityScore () { return qualityScore;}


    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uniqueID);
        out.writeString(lastName);
        out.writeString(email);
        out.writeString(firstName);
        // writeValue tags the type, so null and non-null dates both round-trip through readValue
        // and the cast in the Parcel constructor.
        out.writeValue(birthDate);
        out.writeString(city);
        out.writeString(country);
        out.writeString(state);
        out.writeString(biography);
        out.writeInt(gender);
        // The thumbnail, 196 and 640 photo URLs are all parceled.
        out.writeString(photoURLString);
        out.writeString(photo196URLString);
        out.writeString(photo640URLString);
        out.writeInt(followingCount);
        out.writeInt(followersCount);
        out.writeInt(postsCount);
        out.writeString(displayName);
        out.writeString(twitter);
        out.writeString(pinterest);
        out.writeString(instagram);
        out.writeString(tumblr);
        out.writeString(blog);
        // The booleans are boxed and written with writeValue, so they must be read back with
        // readValue and unboxed.
        out.writeValue(isModerator);
        out.writeInt(age);
        // writeList writes the size and then each entry, which readList restores on the reading
        // side.
        out.writeList(ageFilter);
        out.writeValue(showAge);
        out.writeInt(birthMonth);
        out.writeInt(birthDay);
        out.writeInt(conversationsCount);
        out.writeFloat(qualityScore);
    }

    /**
     * Android finds this static field by name to rebuild profiles from a Parcel; newArray only
     * allocates the typed array.
     */
    public static final Parcelable.Creator<SocialUserProfile> CREATOR
            = new Parcelable.Creator<SocialUserProfile>() {
        @Override
        public SocialUserProfile createFromParcel(Parcel in) {
            return new SocialUserProfile(in);
        }

        @Override
        public SocialUserProfile[] newArray(int size) {
            return new SocialUserProfile[size];
        }
    };

    /**
     * Private, so a parceled profile is rebuilt only through CREATOR; each read mirrors one write
     * in writeToParcel.
     */
    private SocialUserProfile(Parcel in) {
        uniqueID = in.readString();
        lastName = in.readString();
        email = in.readString();
        firstName = in.readString();
        birthDate = (Date)in.readValue(Date.class.getClassLoader());
        city = in.readString();
        country = in.readString();
        state = in.readString();
        biography = in.readString();
        gender = in.readInt();
        photoURLString = in.readString();
        photo196URLString = in.readString();
        photo640URLString = in.readString();
        followingCount = in.readInt();
        followersCount = in.readInt();
        postsCount = in.readInt();
        displayName = in.readString();
        twitter = in.readString();
        pinterest = in.readString();
        instagram = in.readString();
        tumblr = in.readString();
        blog = in.readString();
        isModerator = (Boolean)in.readValue(Boolean.class.getClassLoader());
        age = in.readInt();
        // The field has no initializer, so the list is always created here before readList appends
        // the parceled entries to it.
        if (ageFilter == null)
            ageFilter = new ArrayList<>();
        in.readList(ageFilter, ArrayList.class.getClassLoader());

        // Unboxing the cast relies on writeToParcel having stored a Boolean here, as it does for
        // both flags.
        showAge = (Boolean)in.readValue(Boolean.class.getClassLoader());
        birthMonth = in.readInt();
        birthDay = in.readInt();
        conversationsCount = in.readInt();
        qualityScore = in.readFloat();
    }

    /**
     * Flattens selected details to strings. Names come through their getters, so they are never
     * null. Numbers use Integer.toString, the flag becomes "true" or "false", and the filter list
     * uses List.toString form, e.g. "[18, 25]". Handles, biography and place fields go in as
     * stored and may be null values, which HashMap accepts. Id, email, photo URLs, counts and
     * birthDay are left out.
     */
    public Map<String,String> getUserInfoMap() {

        Map<String,String> userOptions = new HashMap<>();
        userOptions.put("firstName", this.getFirstName());
        userOptions.put("lastName", this.getLastName());
        userOptions.put("gender", Integer.toString(this.getGender()));
        userOptions.put("city", this.getCity());
        userOptions.put("country",this.getCountry());
        userOptions.put("state",this.getState());
        userOptions.put("biography", this.getBiography());
        userOptions.put("twitter",this.getTwitterName());
        userOptions.put("pinterest",this.getPinterest());
        userOptions.put("instagram", this.getInstagram());
        userOptions.put("tumblr", this.getTumblr());
        userOptions.put("blog", this.getBlog());
        userOptions.put("age",Integer.toString(this.getAge()));
        // Read straight from the field; an absent month appears as "0".
        userOptions.put("birthMonth",Integer.toString(this.birthMonth));
        userOptions.put("showAge",Boolean.toString(this.showAge()));
        userOptions.put("ageFilter",this.getAgeFilter().toString());
        return userOptions;
    }

    /**
     * Checks the same five handles, in the same order, as getSocialNetworkTitles and
     * getsocialNetworkEntries, so the result equals the size of each of those lists.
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
     * Index i here labels the entry at index i of getsocialNetworkEntries; with only instagram and
     * blog set, ["Instagram", "Blog url"] pairs with those two values.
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
     * Kept in step with getSocialNetworkTitles check for check, which is what keeps labels and
     * values aligned by position.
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
}
