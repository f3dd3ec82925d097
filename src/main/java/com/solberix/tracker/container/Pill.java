package com.solberix.tracker.container;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import java.io.StringReader;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One row of the pills table. It travels to the pill editor as a Parcelable.
 */
public class Pill implements Parcelable {
	private int id;
	public String name;
	private int hidden;
	private String imageName;
	
	public Pill(int id, String name, int hidden, String imageName){
		this.id = id;
		this.name = name;
		this.hidden = hidden;
		this.imageName = imageName;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getHidden() {
		return hidden;
	}

	public String getImageName() {
		return imageName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setHidden(int hidden) {
		this.hidden = hidden;
	}

	private JSONObject getJSONObject(){
		JSONObject pillJSON = new JSONObject();
		try {
			// Null name and imageName are written as "" so the keys are always present, as for
			// moods and symptoms.
			pillJSON.put("id", id);
			pillJSON.put("name", name != null ? name : "");
			pillJSON.put("image_name", imageName != null ? imageName : "");
			pillJSON.put("hidden", hidden);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pillJSON;
	}

	public static Pill getPillWithName(String name){
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getPillWithName(name);
	}

	/**
	 * Builds the <pill> elements for a backup, sorted by name; _id is not written. A pill's image
	 * name is its name as typed, so both are user text and go inside CDATA. Returns "" when there
	 * is no database.
	 */
	public static String getBackupXMLString(){
		StringBuilder stringBuilder = new StringBuilder();
		Cursor cursor;
		String name, image_name;
		int hidden;
		
		final SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		
		if (database != null){
			// Rows come out sorted by name, so the backup lists pills alphabetically; _id is not
			// read.
			cursor = database.rawQuery("SELECT * from pills ORDER BY name", null);
			
			if (cursor != null) {
				while(cursor.moveToNext()){
					name = cursor.getString(cursor.getColumnIndex("name"));
					hidden = cursor.getInt(cursor.getColumnIndex("hidden"));
					image_name = cursor.getString(cursor.getColumnIndex("image_name"));
					
					stringBuilder.append(getPillXMLString(name, image_name, hidden));
				}
				cursor.close();
			}
		}
		
		return stringBuilder.toString();
	}

	/**
	 * Element layout shared by the backup and by addPillsRestoreWithCData. The two-tab indent
	 * places it inside a <pills> block, and hidden is written as a plain number.
	 */
	private static String getPillXMLString(String name, String image_name, int hidden){
		return "\t\t<pill>\n"
				+ "\t\t\t<name><![CDATA[" + name + "]]></name>\n"
				+ "\t\t\t<image_name><![CDATA[" + image_name + "]]></image_name>\n"
				+ "\t\t\t<hidden>" + hidden + "</hidden>\n"
				+ "\t\t</pill>\n";
	}

	/**
	 * Same rows and defaults as the other containers' ...OrderByIDAsc lists, each pill in its
	 * JSON form.
	 */
	public static JSONArray getAllPillsJSONArrayOrderByIDAsc(){
		JSONArray allPillsList = new JSONArray();
		Cursor cursor;
		
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null){
			cursor = database.rawQuery("SELECT * from pills ORDER BY _id", null);
			
			if (cursor != null){
				int id, hidden;
				String name, imageName;
				while (cursor.moveToNext()){
					// A missing column gives 0 or "" instead of an exception, so every row still
					// yields all four keys.
					id = cursor.getColumnIndex("_id") == -1 ? 0:cursor.getInt(cursor.getColumnIndex("_id"));
					name = cursor.getColumnIndex("name") == -1 ? "":cursor.getString(cursor.getColumnIndex("name"));
					hidden = cursor.getColumnIndex("hidden") == -1 ? 0:cursor.getInt(cursor.getColumnIndex("hidden"));
					imageName = cursor.getColumnIndex("image_name") == -1 ? "":cursor.getString(cursor.getColumnIndex("image_name"));
					
					// A NULL name or image name read from a row becomes "" in getJSONObject.
					allPillsList.put(new Pill(id, name, hidden, imageName).getJSONObject());
				}
				cursor.close();
			}
		}
		
		return allPillsList;
	}

	/**
	 * Prepares downloaded backup or companion XML for the import, which empties the pills table
	 * first. Notes name their pills (<note><pills><pill>name</pill></pills>), and the import looks
	 * each name up in the pills table, so every pill a note names must be defined in a top-level
	 * <pills> block. For each named pill that no such block defines, a pill element for the
	 * restore is written (name in CDATA, the name as image name, shown), and these go in a new
	 * <pills> block placed before <notes>. Text that does not parse, or that needs no pill, is
	 * returned as it is.
	 */
	public static String addPillsRestoreWithCData(String xmlString){
		// definedPills holds the names from top-level pill definitions. notePills keeps the order
		// of first mention, so each missing pill is written once, in the order notes name it.
		Set<String> definedPills = new HashSet<String>();
		Set<String> notePills = new LinkedHashSet<String>();
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xmlString));
			
			boolean inNote = false;
			boolean inNotePills = false;
			boolean inPillDefinition = false;
			
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT){
				if (eventType == XmlPullParser.START_TAG){
					String tagName = parser.getName();
					
					if (tagName.equals("note")){
						inNote = true;
					} else if (tagName.equals("pills") && inNote){
						inNotePills = true;
					} else if (tagName.equals("pill") && inNotePills){
						// A note's pill holds only the name; nextText leaves the parser on its end
						// tag.
						notePills.add(parser.nextText());
					} else if (tagName.equals("pill") && !inNote){
						// Branch order matters: a <pill> inside a note's <pills> is taken above. A
						// <pill> inside a note but outside its <pills> matches neither branch.
						inPillDefinition = true;
					} else if (tagName.equals("name") && inPillDefinition){
						// nextText returns the element's text, CDATA content included, so a
						// defined name compares equal with the same name in a note.
						definedPills.add(parser.nextText());
					}
				} else if (eventType == XmlPullParser.END_TAG){
					String tagName = parser.getName();
					
					if (tagName.equals("note")){
						inNote = false;
					} else if (tagName.equals("pills")){
						// Any closing </pills> clears the flag; outside a note it was already
						// false.
						inNotePills = false;
					} else if (tagName.equals("pill")){
						inPillDefinition = false;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse failure hands back the input untouched, so the import still sees the
			// original text.
			return xmlString;
		}
		
		StringBuilder pillsForRestore = new StringBuilder();
		for (String pillName : notePills){
			// An empty name is what a note keeps for a pill that was deleted on the sending side.
			if (pillName.length() > 0 && !definedPills.contains(pillName)){
				pillsForRestore.append(getPillXMLString(pillName, pillName, 0));
			}
		}
		
		// Plain text search for the first literal "<notes>". Without one, nothing is inserted even
		// when pills are missing.
		int notesIndex = xmlString.indexOf("<notes>");
		if (pillsForRestore.length() == 0 || notesIndex < 0){
			return xmlString;
		}
		
		// The trailing "\n\t" restores the indent "<notes>" had, giving
		// "...\t<pills>\n\t\t<pill>...\t</pills>\n\t<notes>...".
		return xmlString.substring(0, notesIndex)
				+ "<pills>\n" + pillsForRestore.toString() + "\t</pills>\n\t"
				+ xmlString.substring(notesIndex);
	}

	@Override
	public int describeContents() {
		// 0: the parcel carries no file descriptors.
		return 0;
	}

	/**
	 * The field order here must match the read order in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(hidden);
		dest.writeString(imageName);
	}

	protected Pill(Parcel in) {
		id = in.readInt();
		name = in.readString();
		hidden = in.readInt();
		imageName = in.readString();
	}

	/**
	 * Android looks this field up by the name CREATOR to rebuild a Pill from a parcel.
	 */
	public static final Parcelable.Creator<Pill> CREATOR = new Parcelable.Creator<Pill>() {
		@Override
		public Pill createFromParcel(Parcel in) {
			return new Pill(in);
		}

		@Override
		public Pill[] newArray(int size) {
			return new Pill[size];
		}
	};
}
