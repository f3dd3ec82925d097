/*
 * Builds a feed entry from a loosely typed map of server fields and carries it between Android
 * components as a Parcelable. The constructor parses nested JSON strings for the author, links,
 * group and media item. Missing or malformed nested values are caught and leave the matching
 * fields null, but a non-numeric content type or age group is not caught. Content types travel as
 * integer codes, converted by getContentTypeWithInt and getIntOfContentType, which must stay
 * inverse to each other. writeToParcel and the private Parcel constructor must use the same field
 * order. Display helpers turn an entry into a labelled string or a bracketed link token.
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

@SuppressWarnings("ALL")
public class SocialFeed implements Parcelable {

	private String title;
	private String message;
	private UserProfile userInfo;
	private PTFEED_CONTENT_TYPE contentType;
	/**
	 * Empty string when the body lacked a usable group, but null after the no-argument constructor
	 * or a null body.
	 */
	private String groupName;	
	private Date createdDate;
	private String sourceID;
	private String targetID;
	/**
	 * Null when the map had no parseable included_links, but after a parcel round trip it is an
	 * empty map instead, since readParcelToMap always returns a map.
	 */
	private Map<String, String> includedLinks;
	private float score;
	private Date updatedDate;
	private Date rankedDate;
	private int ageGroup;
	private SocialGroup group;
	private String largeImageURLString, smallImageURLString, mediumImageURLString;
	/**
	 * True only when media_item held a non-empty JSON object that SocialUtility turned into a
	 * non-null map; each URL field is still null if its key was absent from that map.
	 */
	private boolean hasMediaItem;

	public SocialFeed( Map<Object, Object> body ) {
		if( body != null ) {
			try {
				// A missing from key makes toString throw NullPointerException, which is caught so
				// the feed is kept without an author.
				final Map<Object, Object> userMap = SocialUtility.getMapOfJSonObject( new JSONObject( body.get( "from" ).toString()) );
				this.userInfo = new UserProfile( userMap );
			} catch( JSONException | NullPointerException e ) {
				this.userInfo = null;
			}
			if( body.get( "content_type") != null ) {
				// Codes are mapped by getContentTypeWithInt, not by ordinal. A non-numeric value
				// throws NumberFormatException out of the constructor, and when the key is absent
				// contentType stays null.
				this.contentType = this.getContentTypeWithInt( Integer.parseInt( body.get( "content_type" ).toString() ) );
			}
			if( body.get( "title") != null ) {
				this.title = body.get( "title" ).toString();
			}
			if( body.get( "message") != null ) {
				this.message = body.get( "message" ).toString();
			}
			if( body.get( "age_group") != null ) {
				this.ageGroup = Integer.parseInt( body.get( "age_group" ).toString() );
			}
			// An unparsable score and an absent score both end as 0.
			if( body.get( "quality_score") != null && body.get( "quality_score").toString() !=null ) {
				try
				{
					this.score = Float.parseFloat(body.get( "quality_score").toString());
				}catch(NumberFormatException e)
				{
					this.score =0;
				}

			}else
			{
				this.score =0;
			}
			if( body.get( "source_id") != null ) {
				this.sourceID = body.get( "source_id" ).toString();
			}
			if( body.get( "target_id") != null ) {
				this.targetID = body.get( "target_id" ).toString();
			}
			if( body.get( "created_at") != null ) {
				this.createdDate = SocialUtility.convertStringTimeToDate( body.get( "created_at" ).toString() );
			}
			if( body.get( "updated_at") != null ) {
				this.updatedDate = SocialUtility.convertStringTimeToDate( body.get( "updated_at" ).toString() );
			}
			if( body.get( "ranked_at") != null ) {
				this.rankedDate = SocialUtility.convertStringTimeToDate( body.get( "ranked_at" ).toString() );
			}
			try {
				// Absent links throw NullPointerException on toString and bad JSON throws
				// JSONException; either leaves includedLinks null.
				this.includedLinks = SocialUtility.getMapOfJSonInStringKeys( new JSONObject( body.get( "included_links").toString() ));
			} catch( JSONException | NullPointerException e ) {
				this.includedLinks = null;
			}
			try {
				// SocialGroup's map constructor reads name and id without null checks, so a group
				// object missing either is also caught here as a NullPointerException.
				final Map<Object, Object> feedMap = SocialUtility.getMapOfJSonObject( new JSONObject( body.get( "group").toString() ));
				this.group = new SocialGroup( feedMap );
				this.groupName = group.getName();
			} catch( JSONException | NullPointerException e ) {
				this.group = null;
				this.groupName = "";
			}
			this.hasMediaItem = false;
			// The "{}" check keeps hasMediaItem false for an empty media object. For example, "{}"
			// gives false, while {"small_url":"s"} gives true with only smallImageURLString set.
			if( body.get( "media_item") != null && body.get( "media_item" ).toString().length() > 0 && !body.get( "media_item" ).toString().equals( "{}" ) ) {
				try {
					final JSONObject obj = new JSONObject( body.get( "media_item" ).toString() );
					final  Map<String, String> mediaItemMap = SocialUtility.getMapOfJSonInStringKeys( obj );
					if( mediaItemMap != null ) {
						this.hasMediaItem = true;
						this.largeImageURLString = mediaItemMap.get( "large_url" );
						this.mediumImageURLString = mediaItemMap.get( "medium_url" );
						this.smallImageURLString = mediaItemMap.get( "small_url" );
					}
				} catch( JSONException e ) {
					// A parse failure leaves hasMediaItem at the false set above.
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
	 * Defaults used for a null body and by the no-argument constructor. Code 7 maps to the
	 * survey-style question type, and message starts as an empty string rather than null.
	 */
	private void initializeToNull() {
		this.userInfo = null;
		this.contentType = this.getContentTypeWithInt( 7 );
		this.title = null;
		this.message = "";
		this.ageGroup = 0;
		this.score = 0.0f;
		this.groupName = null;
		this.sourceID = null;
		this.targetID = null;
		this.createdDate = null;
		this.updatedDate = null;
		this.rankedDate = null;
		this.includedLinks = null;
		this.group = null;
		this.largeImageURLString = null;
		this.mediumImageURLString = null;
		this.smallImageURLString = null;
		this.hasMediaItem = false;
	}

	/**
	 * Declaration order does not match the integer codes: UNDEFINED has ordinal 7 but code 9, and
	 * code 7 is the survey-style question. Because of this, ordinal() must not be used for
	 * conversion.
	 */
	public enum PTFEED_CONTENT_TYPE {
		PTFEED_CONTENT_ANSWER_TYPE,
		PTFEED_CONTENT_QUESTION_TYPE,
		PTFEED_CONTENT_SURVEY_QUESTION_TYPE,
		PTFEED_CONTENT_TIP_TYPE,
		PTFEED_CONTENT_COMMENT_TYPE,
		PTFEED_CONTENT_FOLLOWUSER_TYPE,
		PTFEED_CONTENT_CONVERSATION_TYPE,
		PTFEED_CONTENT_UNDEFINED_TYPE,
		PTFEED_CONTENT_SURVEY_STYLE_QUESTION_TYPE,
		PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE
	}

	public String getTitle() {
		return this.title;
	}

	public String getMessage() {
		return this.message;
	}

	public UserProfile getUserInfo() {
		return this.userInfo;
	}

	public PTFEED_CONTENT_TYPE getContentType() {
		return this.contentType;
	}

	public String getGroupName() {
		return this.groupName;
	}

	public Date getCreatedDate() {
		return this.createdDate;
	}

	public String getSourceId() {
		return this.sourceID;
	}

	public String getTargetId() {
		return this.targetID;
	}

	public Map<String, String> getLinks() {
		return this.includedLinks;
	}

	public float getScore() {
		return this.score;
	}

	public Date getUpdatedDate() {
		return this.updatedDate;
	}

	public Date getRankedDate() {
		return this.rankedDate;
	}

	public int getAgeGroup() {
		return this.ageGroup;
	}

	public SocialGroup getGroup() {
		return this.group;
	}

	public String getLargeImageURLString() {
		return this.largeImageURLString;
	}

	public String getSmallImageURLString() {
		return this.smallImageURLString;
	}

	public String getMediumImageURLString() {
		return this.mediumImageURLString;
	}

	public boolean hasMediaItem() {
		return this.hasMediaItem;
	}

	public void setTitle( String title ) {
		this.title = title;
	}

	public void setMessage( String msg ) {
		this.message = msg;
	}

	public void setUserInfo( UserProfile profile ) {
		this.userInfo = profile;
	}

	public void setContentType( PTFEED_CONTENT_TYPE type ) {
		this.contentType = type;
	}

	public void setGroupName( String name ) {
		this.groupName = name;
	}

	public void setCreatedDate( Date d ) {
		this.createdDate = d;
	}

	public void setSourceId( String sId ) {
		this.sourceID = sId;
	}

	public void setTargetId( String tId ) {
		this.targetID = tId;
	}

	public void setLinks( Map<String, String> links ) {
		this.includedLinks = links;
	}

	public void setScore(float s ) {
		this.score = s;
	}

	/**
	 * The prefix depends on the type, and the text is the message for answer, comment and
	 * survey-style answer types and the title for all others. For example, a tip titled Stretch
	 * gives "Tip: Stretch", and a follow-user entry gives only its title. A null text is formatted
	 * as the word null.
	 */
	public String getFeedStringWithFeedType() {
		String feedType;
		if( contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_QUESTION_TYPE ) {
			feedType = "Survey: ";
		} else if( contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE ) {
			feedType = "Survey answer: ";
		} else if( contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_TIP_TYPE ) {
			feedType = "Tip: ";
		} else if( contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE ) {
			feedType = "Tip comment: ";
		} else if( contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE ) {
			feedType = "Answer: ";
		} else {
			feedType = "";
		}
		final String feedString;
		if( contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE
				|| contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE 
				|| contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE ) {
			feedString = String.format( "%s%s", feedType, message );
		} else {
			feedString = String.format( "%s%s", feedType, title );
		}
		
		return feedString;
	}
	

	/**
	 * Unknown codes such as 12 or -1 fall through the switch and return the answer type, the same
	 * as code 0.
	 */
	public PTFEED_CONTENT_TYPE getContentTypeWithInt( int type ) {
		PTFEED_CONTENT_TYPE t = PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE;
		switch( type ) {
		case 0:
			t = PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE;
			break;
		case 1:
			t = PTFEED_CONTENT_TYPE.PTFEED_CONTENT_QUESTION_TYPE;
			break;
		case 2:
			t = PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_QUESTION_TYPE;
			break;
		case 3:
			t = PTFEED_CONTENT_TYPE.PTFEED_CONTENT_TIP_TYPE;
			break;
		case 4:
			t = PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE;
			break;
		case 5:
			t = PTFEED_CONTENT_TYPE.PTFEED_CONTENT_FOLLOWUSER_TYPE;
			break;
		case 6:
			t = PTFEED_CONTENT_TYPE.PTFEED_CONTENT_CONVERSATION_TYPE;
			break;
		case 7:
			t = PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_TYPE;
			break;
		case 8:
			t = PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE;
			break;
		case 9:
			t = PTFEED_CONTENT_TYPE.PTFEED_CONTENT_UNDEFINED_TYPE;
			break;
		}
		return t;
	}
	/**
	 * Inverse of getContentTypeWithInt. A null type matches no branch and returns 0, so
	 * writeToParcel records a missing type as the answer type.
	 */
	public int getIntOfContentType( PTFEED_CONTENT_TYPE type ) {
		int t = 0;
		if( PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE == type ) {
			t = 0;
		} else if( PTFEED_CONTENT_TYPE.PTFEED_CONTENT_QUESTION_TYPE == type ) {
			t = 1;
		} else if( PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_QUESTION_TYPE == type ) {
			t = 2;
		} else if( PTFEED_CONTENT_TYPE.PTFEED_CONTENT_TIP_TYPE == type ) {
			t = 3;
		} else if( PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE == type ) {
			t = 4;
		} else if( PTFEED_CONTENT_TYPE.PTFEED_CONTENT_FOLLOWUSER_TYPE == type ) {
			t = 5;
		} else if( PTFEED_CONTENT_TYPE.PTFEED_CONTENT_CONVERSATION_TYPE == type ) {
			t = 6;
		} else if( PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_TYPE == type ) {
			t = 7;
		} else if( PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE  == type ) {
			t = 8;
		} else if( PTFEED_CONTENT_TYPE.PTFEED_CONTENT_UNDEFINED_TYPE  == type ) {
			t = 9;
		}
		return t;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		// Fields are written in a fixed order that the private Parcel constructor reads back one
		// for one; adding or reordering a field here needs the same change there.
		out.writeValue( this.userInfo );
		out.writeInt( this.getIntOfContentType( this.contentType ) );
		out.writeString( this.title );
		out.writeString( this.message );
		out.writeInt( this.ageGroup );
		out.writeFloat( this.score );
		out.writeString( this.groupName );
		out.writeString( this.sourceID );
		out.writeString( this.targetID );
		out.writeValue( this.createdDate );
		out.writeValue( this.updatedDate );
		out.writeValue( this.rankedDate );
		this.writeMapToParcel( this.includedLinks, out );
		out.writeValue( this.group );
		out.writeString( this.largeImageURLString );
		out.writeString( this.mediumImageURLString );
		out.writeString( this.smallImageURLString );
		// Written boxed through writeValue, so the reader gets a Boolean back and unboxes it.
		out.writeValue( this.hasMediaItem );
	}

	// De-serialize the SocialFeed
	public static final Parcelable.Creator<SocialFeed> CREATOR = new Parcelable.Creator<SocialFeed>() {
		public SocialFeed createFromParcel( Parcel in ) {
			return new SocialFeed( in );
		}
		public SocialFeed[] newArray( int size ) {
			return new SocialFeed[size];
		}
	};

	/**
	 * Reads in exactly the order of writeToParcel. contentType is restored through
	 * getContentTypeWithInt, and includedLinks comes back as a map even if it was written as null.
	 */
	private SocialFeed( Parcel in ) {

		this.userInfo = (UserProfile) in.readValue( UserProfile.class.getClassLoader() );
		this.contentType = this.getContentTypeWithInt( in.readInt() );
		this.title = in.readString();
		this.message = in.readString();
		this.ageGroup = in.readInt();
		this.score = in.readFloat();
		this.groupName = in.readString();
		this.sourceID = in.readString();
		this.targetID = in.readString();
		this.createdDate = (Date) in.readValue( Date.class.getClassLoader() );
		this.updatedDate = (Date) in.readValue( Date.class.getClassLoader() );
		this.rankedDate = (Date) in.readValue( Date.class.getClassLoader() );
		this.includedLinks = this.readParcelToMap( in );
		this.group = (SocialGroup) in.readValue( SocialGroup.class.getClassLoader() );
		this.largeImageURLString = in.readString();
		this.mediumImageURLString = in.readString();
		this.smallImageURLString = in.readString();
		hasMediaItem = (boolean) in.readValue( Boolean.class.getClassLoader() );
	}


	public SocialFeed() {
		initializeToNull();
	}

	/**
	 * Stores the map as two parallel lists, keys then values, relying on keySet and values of the
	 * same map iterating in matching order. A null or empty map writes two empty lists.
	 */
	private void writeMapToParcel( Map<String, String> map, Parcel dest ){
		ArrayList<String> values = new ArrayList<String>();
		ArrayList<String> keys = new ArrayList<String>();
		if( map != null && map.size() > 0 ) {
			Set<String> keySet = map.keySet();
			Collection<String> valueCollection = map.values();
			keys.addAll( keySet );
			values.addAll( valueCollection );
		}
		dest.writeList( keys );
		dest.writeList( values );
	}
	
	/**
	 * Pairs the two lists by index. Both lists are created here and are never null, so the result
	 * is always a non-null, possibly empty HashMap.
	 */
	private Map<String, String> readParcelToMap( Parcel in ) {
		ArrayList<String> keys = new ArrayList<String>();
		in.readList( keys, ArrayList.class.getClassLoader() );
		ArrayList<String> values = new ArrayList<String>();
		in.readList( values, ArrayList.class.getClassLoader() );
		Map<String, String> map = null;
		if( keys != null && values != null ) {
			map = new HashMap<String, String>();
			for( int i = 0; i < keys.size(); i++ ) {
				map.put( keys.get( i ), values.get( i ) );
			}
		}
		return map;
	}

	/**
	 * Tip, question, survey, conversation and survey-style question entries link by source id;
	 * answer, comment and survey-style answer entries link by target id. Follow-user and undefined
	 * keep both parts empty, giving "[:]". For example, a tip with source id 42 gives
	 * "[Tip_Link:42]". The feed and its content type must be non-null, since switching on a null
	 * enum throws NullPointerException.
	 */
	public static String getLinkStringFromFeed( SocialFeed feed ) {
		String linkID = "";
		String linkType = "";
		switch( feed.getContentType() ) {
		case PTFEED_CONTENT_TIP_TYPE:
			linkType = "Tip_Link";
			linkID = feed.getSourceId();
			break;
		case PTFEED_CONTENT_ANSWER_TYPE:
			linkType = "Answer_Link";
			linkID = feed.getTargetId();
			break;
		case PTFEED_CONTENT_COMMENT_TYPE:
			linkType = "Comment_Link";
			linkID = feed.getTargetId();
			break;
		case PTFEED_CONTENT_QUESTION_TYPE:
			linkType = "Question_Link";
			linkID = feed.getSourceId();
			break;
		case PTFEED_CONTENT_SURVEY_QUESTION_TYPE:
			linkType = "Survey_Link";
			linkID = feed.getSourceId();
			break;
		case PTFEED_CONTENT_CONVERSATION_TYPE:
			linkType = "Conversation_Link";
			linkID = feed.getSourceId();
			break;
		case PTFEED_CONTENT_SURVEY_STYLE_QUESTION_TYPE:
			linkType = "SQuestion_Link";
			linkID = feed.getSourceId();
			break;
		case PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE:
			linkType = "SQAnswer_Link";
			linkID = feed.getTargetId();
			break;
		default:
			break;
		}

		return String.format( "[%s:%s]", linkType, linkID );
	}
}
