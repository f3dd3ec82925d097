/*
 * Holds a group's name, id, moderator-application flag, premium flag and optional post settings,
 * and passes them between components as a Parcelable. The values are built from a server field
 * map, as SocialFeed does for its group key. The map constructor requires name and id, while the
 * flags and settings are optional. writeToParcel and the Parcel constructor share one field order.
 */
package com.solberix.tracker.social.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SocialUtility;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class SocialGroup implements Parcelable {
	private String name;
	private String uniqueID;
	private boolean moderatorApplicationOpen;
	private boolean premium;
	private SocialPostSettings postSettings;
	
	public SocialGroup( Map<Object, Object> body ) {
		DisplayLogger.instance().debugLog( false, "SocialGroup", "SocialGroup:body->" + body );

		// name and id are read without null checks, so a map missing either throws
		// NullPointerException to the caller.
		this.name = body.get( "name").toString();
		this.uniqueID = body.get( "id" ).toString();
		if( body.get( "application_open") != null ) {
			// parseBoolean gives true only for the text true in any case; any other text, or an
			// absent key, leaves false.
			this.moderatorApplicationOpen = Boolean.parseBoolean( body.get( "application_open").toString() );
		}
		if( body.get( "premium" ) != null ) {
			this.premium = Boolean.valueOf(  body.get( "premium" ).toString()  );
		}
		if( body.get( "post_settings") != null ) {
			final String postSettingsString = body.get( "post_settings" ).toString();
			try {
				final Map<Object, Object> map = SocialUtility.getMapOfJSonObject( new JSONObject( postSettingsString ) );
				if( map != null ) {
					this.postSettings =  new SocialPostSettings( map );
				}
			} catch( JSONException e ) {
				e.printStackTrace();
			}
		}
	}
	//Getter
	public String getName() {
		return this.name;
	}

	public String getUniqueID() {
		return this.uniqueID;
	}

	public boolean isModeratorApplicationOpen() {
		return this.moderatorApplicationOpen;
	}

	public boolean isPremium() {
		return this.premium;
	}

	public SocialPostSettings getPostSettings() {
		return this.postSettings;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		out.writeString( this.name );
		out.writeString( this.uniqueID );
		out.writeValue(this.moderatorApplicationOpen);
		out.writeValue(this.premium);
		// writeParcelable records the class so readParcelable can rebuild it with the given class
		// loader; a null postSettings is written as null.
		out.writeParcelable( this.postSettings, flags);
	}

	// De-serialize the SocialGroup
	public static final Parcelable.Creator<SocialGroup> CREATOR = new Parcelable.Creator<SocialGroup>() {
		public SocialGroup createFromParcel( Parcel in ) {
			return new SocialGroup( in );
		}
		public SocialGroup[] newArray( int size ) {
			return new SocialGroup[size];
		}
	};

	private SocialGroup( Parcel in ) {
		this.name = in.readString();
		this.uniqueID = in.readString();
		// The flags were written boxed, so they are read back as values and unboxed, in the same
		// order as writeToParcel.
		this.moderatorApplicationOpen = (boolean) in.readValue(Boolean.class.getClassLoader());
		this.premium = (boolean ) in.readValue(Boolean.class.getClassLoader());
		this.postSettings = (SocialPostSettings)in.readParcelable(SocialPostSettings.class.getClassLoader());
	}

}
