/*
 * Builds a conversation record from a map of raw server values and carries it between Android
 * components as a Parcelable. The map constructor converts each value with toString and then
 * parses it into numbers, booleans, dates and nested JSON for the user, links and media. Every key
 * it reads except media_item must be present and non-null, or toString throws
 * NullPointerException. Only nested JSON parse errors are caught and turned into null.
 * writeToParcel and the private Parcel constructor must keep the same field order and types, with
 * includedLinks written last as two parallel lists.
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
 * Holds the parts common to comments, questions and answers.
 */

public class SocialConversation implements Parcelable {
    private boolean isSuggestion;
    private String uniqueID;
    private String content;

    private UserProfile userInfo;
    private Date createdDate;
    private Date updatedDate;
    private int totalVotesCount;
    private int helpfulVotesCount;
    private boolean isDeleted;
    private boolean isClosed;
    private float score;
    /**
     * String-to-string map parsed from the included_links JSON. It is null when that JSON fails to
     * parse or the source map was null.
     */
    private Map<String, String> includedLinks;

    /**
     * These three URLs are filled only when a media item parses; otherwise they stay null.
     */
    private String smallImageURLString;
    private String mediumImageURLString;
    private String largeImageURLString;

    private String postID;
    private String answerID;
    private String commentID;
    private String questionID;
    private String userID;
    private int abusedReportCount;
    private int privateConversationCount;

    private String closedReason;

    private boolean isLockedScore;
    private boolean hasMediaItem;

    /**
     * Parses every field from the map in turn. A non-numeric count or score makes parseInt or
     * parseFloat throw NumberFormatException and aborts construction. A null map takes the
     * initializeToNull path instead.
     */
    public SocialConversation(Map<Object, Object> conversation) {
        if (conversation != null) {
            uniqueID = conversation.get("id").toString();
            content = conversation.get("content").toString();

            try {
                // The user value is turned into a string and parsed again as a JSONObject. If that
                // text is not a valid JSON object, userInfo becomes null and construction
                // continues.
                Map<Object, Object> userInfoMap = SocialUtility.getMapOfJSonObject(new JSONObject(conversation.get("user").toString()));
                userInfo = new UserProfile(userInfoMap);
            } catch (JSONException e) {
                userInfo = null;
            }
            createdDate = SocialUtility.convertStringTimeToDate(conversation.get("created_at").toString());
            updatedDate = SocialUtility.convertStringTimeToDate(conversation.get("updated_at").toString());
            // For example, parseInt rejects the text "3.0", so counts must arrive as plain
            // integers.
            totalVotesCount = Integer.parseInt(conversation.get("votes_count").toString());
            helpfulVotesCount = Integer.parseInt(conversation.get("helpful_votes_count").toString());
            // parseBoolean returns true only for "true" in any letter case, so values such as "1"
            // or "yes" become false.
            isDeleted = Boolean.parseBoolean(conversation.get("deleted").toString());
            score = Float.parseFloat(conversation.get("quality_score").toString());

            try {
                includedLinks = SocialUtility.getMapOfJSonInStringKeys(new JSONObject(conversation.get("included_links").toString()));
            } catch (JSONException e) {
                includedLinks = null;
            }
            postID = conversation.get("post_id").toString();

            answerID = conversation.get("answer_id").toString();
            commentID = conversation.get("comment_id").toString();
            questionID = conversation.get("question_id").toString();
            userID = conversation.get("user_id").toString();
            isClosed = Boolean.parseBoolean(conversation.get("closed").toString());
            closedReason = conversation.get("closed_reason").toString();

            abusedReportCount = Integer.parseInt(conversation.get("abuse_reports_count").toString());
            isLockedScore = Boolean.parseBoolean(conversation.get("locked_score").toString());
            privateConversationCount = Integer.parseInt(conversation.get("private_conversations_count").toString());

            // The flag starts false so that it turns true only once the media JSON has parsed into
            // a non-null map.
            hasMediaItem = false;
            // A missing value, an empty string or the literal "{}" skips parsing, leaving the flag
            // false and the URLs null.
            if (conversation.get("media_item") != null && conversation.get("media_item").toString().length() > 0
                    && !conversation.get("media_item").toString().equals("{}")) {
                try {
                    JSONObject newJSObject = new JSONObject(conversation.get("media_item").toString());
                    Map<String, String> mediaItemMap = SocialUtility.getMapOfJSonInStringKeys(newJSObject);
                    if (mediaItemMap != null) {
                        hasMediaItem = true;
                        // A missing size key gives a null URL here even though hasMediaItem is
                        // already true.
                        largeImageURLString = mediaItemMap.get("large_url");
                        mediumImageURLString = mediaItemMap.get("medium_url");
                        smallImageURLString = mediaItemMap.get("small_url");
                    }
                } catch (JSONException e) {
                    // On a parse error hasMediaItem stays false, so callers see no media and no
                    // URLs.
                    largeImageURLString = null;
                    mediumImageURLString = null;
                    smallImageURLString = null;
                }
            }

        } else {
            initializeToNull();
        }
    }

    /**
     * Every field set here already holds its Java default in a new object. A null map therefore
     * yields a record whose strings, dates and links are null, whose counts are zero and whose
     * flags are false.
     */
    private void initializeToNull() {
        uniqueID = null;
        userInfo = null;
        createdDate = null;
        totalVotesCount = 0;
        helpfulVotesCount = 0;
        isDeleted = false;
        score = 0;
        includedLinks = null;
        updatedDate = null;
        questionID = null;
        userID = null;
        isClosed = false;
        closedReason = null;
        abusedReportCount = 0;
        isLockedScore = false;
        privateConversationCount = 0;
        largeImageURLString = null;
        mediumImageURLString = null;
        smallImageURLString = null;
        hasMediaItem = false;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public UserProfile getUserInfo() {
        return userInfo;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * The int field is boxed on return, so the result is never null.
     */
    public Integer getTotalVotesCount() {
        return totalVotesCount;
    }

    public Integer getHelpfulVotesCount() {
        return helpfulVotesCount;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isSuggestion() {
        return isSuggestion;
    }

    public float getScore() {
        return score;
    }

    public Map<String, String> getIncludedLinks() {
        return includedLinks;
    }

    public String getPostId() {
        return postID;
    }

    public String getCommentId() {
        return commentID;
    }

    public String getAnswerId() {
        return answerID;
    }

    public String getContent() {
        return content;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public String getQuestionID() {
        return questionID;
    }

    public String getLargeImageURLString() {
        return largeImageURLString;
    }

    public String getSmallImageURLString() {
        return smallImageURLString;
    }

    public String getMediumImageURLString() {
        return mediumImageURLString;
    }

    public boolean hasMediaItem() {
        return hasMediaItem;
    }

    public String getUserID() {
        return userID;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public String getClosedReason() {
        return closedReason;
    }

    public int getAbusedReportCount() {
        return abusedReportCount;
    }

    public boolean isLockedScore() {
        return isLockedScore;
    }

    public int getPrivateConversationCount() {
        return privateConversationCount;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // The write order here is the read order in the Parcel constructor. Moving, adding or
        // removing one write shifts every later read.
        out.writeString(uniqueID);
        out.writeString(content);
        // writeValue records a type tag before the object. Date goes through the Serializable
        // path, and UserProfile must be a type Parcel can write.
        out.writeValue(userInfo);
        out.writeValue(createdDate);
        out.writeValue(updatedDate);

        out.writeInt(totalVotesCount);
        out.writeInt(helpfulVotesCount);
        // Booleans are boxed and written with writeValue. The reader casts them back to Boolean.
        out.writeValue(isDeleted);
        out.writeFloat(score);
        out.writeString(postID);
        out.writeString(answerID);
        out.writeString(commentID);
        out.writeString(questionID);
        out.writeString(userID);
        out.writeValue(isClosed);
        out.writeString(closedReason);
        out.writeInt(abusedReportCount);
        out.writeValue(isLockedScore);
        out.writeInt(privateConversationCount);
        out.writeString(largeImageURLString);
        out.writeString(mediumImageURLString);
        out.writeString(smallImageURLString);
        out.writeValue(hasMediaItem);
        // The links are written last as two lists, keys first and then values.
        writeMapToParcel(includedLinks, out);
    }

    /**
     * Splits the map into a key list and a value list in the map's iteration order. keySet and
     * values of the same unchanged map iterate in matching order, so index i of one pairs with
     * index i of the other. For example, {a=x, b=y} writes [a, b] and then [x, y]. A null or empty
     * map writes two empty lists.
     */
    private void writeMapToParcel(Map<String, String> map, Parcel dest) {
        ArrayList<String> values = new ArrayList<String>();
        ArrayList<String> keys = new ArrayList<String>();

        if (map != null && map.size() > 0) {
            Set<String> mapKeys = map.keySet();
            Collection<String> mapValues = map.values();
            keys.addAll(mapKeys);
            values.addAll(mapValues);
        }
        dest.writeList(keys);
        dest.writeList(values);
    }

    /**
     * Reads the two lists in the order writeMapToParcel wrote them and zips them by index. Both
     * lists are created here, so the result is never null. A map that was null or empty before
     * parceling comes back as an empty HashMap.
     */
    private Map<String, String> readParcelToMap(Parcel parcel) {
        Map<String, String> map = null;
        ArrayList<String> keys = new ArrayList<String>();
        parcel.readList(keys, ArrayList.class.getClassLoader());

        ArrayList<String> values = new ArrayList<String>();
        parcel.readList(values, ArrayList.class.getClassLoader());
        if (keys != null && values != null) {
            map = new HashMap<>();
            for (int count = 0; count < keys.size(); count++) {
                // This relies on writeMapToParcel having written lists of equal length, so
                // values.get never runs past the end.
                map.put(keys.get(count), values.get(count));
            }
        }
        return map;
    }

    /**
     * Android finds this field by name to rebuild instances from a Parcel, so it must stay public
     * static final.
     */
    public static final Creator<SocialConversation> CREATOR = new Creator<SocialConversation>() {
        @Override
        public SocialConversation createFromParcel(Parcel in) {
            return new SocialConversation(in);
        }

        @Override
        public SocialConversation[] newArray(int size) {
            return new SocialConversation[size];
        }
    };

    /**
     * Reads each field with the same method type and in the same position that writeToParcel used.
     * Any change to one method needs the matching change in the other.
     */
    private SocialConversation(Parcel in) {
        uniqueID = in.readString();
        content = in.readString();
        userInfo = (UserProfile) in.readValue(UserProfile.class.getClassLoader());
        createdDate = (Date) in.readValue(Date.class.getClassLoader());
        updatedDate = (Date) in.readValue(Date.class.getClassLoader());
        totalVotesCount = in.readInt();
        helpfulVotesCount = in.readInt();
        // writeValue stored a non-null Boolean, so the cast and automatic unboxing to boolean
        // succeed.
        isDeleted = (Boolean) in.readValue(Boolean.class.getClassLoader());
        score = in.readFloat();
        postID = in.readString();
        answerID = in.readString();
        commentID = in.readString();
        questionID = in.readString();
        userID = in.readString();
        isClosed = (Boolean) in.readValue(Boolean.class.getClassLoader());
        closedReason = in.readString();
        abusedReportCount = in.readInt();
        isLockedScore = (Boolean) in.readValue(Boolean.class.getClassLoader());
        privateConversationCount = in.readInt();
        largeImageURLString = in.readString();
        mediumImageURLString = in.readString();
        smallImageURLString = in.readString();
        hasMediaItem = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // Read last to match writeToParcel, which yields an empty map in place of a null one.
        includedLinks = readParcelToMap(in);
    }
}
