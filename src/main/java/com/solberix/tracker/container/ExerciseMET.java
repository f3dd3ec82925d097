/*
 * Holds one row of a MET table, made of an activity code, an integer MET value, a category and an
 * activity, and makes it Parcelable so Android components can pass it. The object is filled
 * through setProperties or rebuilt from a Parcel by CREATOR.
 */
package com.solberix.tracker.container;

import android.os.Parcel;
import android.os.Parcelable;

public class ExerciseMET implements Parcelable {
	private int code;
	private int mets;
	private String category;
	private String activity;
	
	public void setProperties(int code, int mets, String category, String activity) {
		this.code = code;
		this.mets = mets;
		this.activity = activity;
		this.category = category;
	}
	
	public int getCode() {
		return this.code;
	}
	
	public int getMets() {
		return this.mets;
	}
	
	public String getActivity() {
		return this.activity;
	}
	
	public String getCategory() {
		return this.category;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(code);
		dest.writeInt(mets);
		dest.writeString(category);
		dest.writeString(activity);
	}
	
	protected ExerciseMET(Parcel in) {
		code = in.readInt();
		mets = in.readInt();
		category = in.readString();
		activity = in.readString();
	}
	
	/**
	 * Required by Parcelable; Android uses it to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<ExerciseMET> CREATOR = new Parcelable.Creator<ExerciseMET>() {
		@Override
		public ExerciseMET createFromParcel(Parcel in) {
			return new ExerciseMET(in);
		}

		@Override
		public ExerciseMET[] newArray(int size) {
			return new ExerciseMET[size];
		}
	};

}
