/*
 * Holds a group category's id, name and premium flag, read from a server field map, and passes
 * them between components as a Parcelable. All three keys must be present, since each is read with
 * toString and no null check.
 */
package com.solberix.tracker.social.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.Map;

public class SocialGroupCategory implements Parcelable {
	private String uniqueID;
	private String name;
	private boolean premium;

	public SocialGroupCategory( Map<Object, Object> body ) {
		DisplayLogger.instance().debugLog( false, "SocialGroupCategory", "constructor->" + body );
		this.name = body.get( "name").toString();
		this.uniqueID = body.get( "id" ).toString();
		// Boolean.valueOf yields true only for the text true in any case.
		this.premium = Boolean.valueOf( body.get( "premium" ).toString() );
	}
	//Getter
	public String getName() {
		return this.name;
	}

	public String getUniqueID() {
		return this.uniqueID;
	}

	public boolean isPremium() {
		return this.premium;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		// Id is written before name, unlike the field order, and the Parcel constructor reads them
		// in this same order.
		out.writeString( this.uniqueID );
		out.writeString( this.name );
		out.writeValue( this.premium );
	}

	// De-serialize the SocialGroupCategory
	public static final Parcelable.Creator<SocialGroupCategory> CREATOR = new Parcelable.Creator<SocialGroupCategory>() {
		public SocialGroupCategory createFromParcel( Parcel in ) {
			return new SocialGroupCategory( in );
		}
		public SocialGroupCategory[] newArray( int size ) {
			return new SocialGroupCategory[size];
		}
	};

	private SocialGroupCategory( Parcel in ) {
		this.uniqueID = in.readString();
		this.name = in.readString();
		this.premium = (boolean) in.readValue( Boolean.class.getClassLoader() );
	}
}
