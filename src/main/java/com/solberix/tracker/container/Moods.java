/*
 * Holds one row of the moods table (id, name, image name, hidden and custom flags) and offers
 * static helpers that read that table through the application's shared SQLiteDatabase. The readers
 * run raw queries, walk the cursor and turn each row into a Moods object, a JSONObject built by
 * getJSONObject, or an XML fragment for backup. Each reader returns an empty string or empty list
 * when no database is available. getMostUsedMoods does not touch the database: it counts mood ids
 * in comma-separated strings the caller has already fetched and returns the top ones.
 */
package com.solberix.tracker.container;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Moods {
	private int id;
	private String name;
	private String imageName;
	private int hidden;
	private int custom;
	
	public Moods(){
		
	}
	
	public Moods(int id, String name, int hidden, int custom, String imageName){
		this.id = id;
		this.name = name;
		this.hidden = hidden;
		this.custom = custom;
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

	public int getCustom() {
		return custom;
	}
	
	public String getImageName() {
		return imageName;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setHidden(int hidden) {
		this.hidden = hidden;
	}

	public void setCustom(int custom) {
		this.custom = custom;
	}
	
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
	
	/**
	 * Null name and imageName are written as empty strings, so the object always carries all five
	 * keys; a JSONException is only printed, and the object built so far is still returned.
	 */
	public JSONObject getJSONObject(){
		JSONObject moodsJSON = new JSONObject();
		try {
			moodsJSON.put("name", name != null ? name : "");
			moodsJSON.put("id", id);
			moodsJSON.put("image_name", imageName != null ? imageName : "");
			moodsJSON.put("hidden", hidden);
			moodsJSON.put("custom", custom);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return moodsJSON;
	}
	
	/**
	 * Each moodsData entry is one comma-separated row of mood ids, and every token is counted, so
	 * an id listed twice in one row counts twice. Example: rows "1,2" and "2,3" give counts {1=1,
	 * 2=2, 3=1}; with mostUsedCount 2 the first two entries of the list from
	 * CommonUtils.entriesSortedByValues are returned.
	 */
	public static ArrayList<String> getMostUsedMoods(ArrayList<String> moodsData, int mostUsedCount){
		ArrayList<String> mostUsedMoodsIdList = new ArrayList<String>(mostUsedCount);
		// Maps each mood id token, as text, to the number of times it was seen.
		SortedMap<String, Integer> mostUsedMoods = new TreeMap<String, Integer>();
		
		int moodCount;
		String[] moodsArray;
		
		//Going through each row from DB
		for (String moodDataRow : moodsData){
			// An empty row still splits into one empty token, which is then counted like any id.
			moodsArray = moodDataRow.split(",");
			for (int i=0;i<moodsArray.length;i++){
				//Incrementing the occurrences
				if (mostUsedMoods.containsKey(moodsArray[i])){
					moodCount = mostUsedMoods.get(moodsArray[i]);
				}else{
					moodCount = 0;
				}
				moodCount++;
				mostUsedMoods.put(moodsArray[i], moodCount);
			}
		}
		
		//Sort the moods based on occurrences
		if (mostUsedMoods.size() > 1){
			List<Map.Entry<String, Integer>> sortedDataByTime = CommonUtils.entriesSortedByValues(mostUsedMoods);
			for (Map.Entry<String, Integer> entry:sortedDataByTime){
				// Checked before adding, so the result stops growing once it holds mostUsedCount
				// ids.
				if (mostUsedMoodsIdList.size() == mostUsedCount)
					break;
				mostUsedMoodsIdList.add(entry.getKey());
			}
		}else if (mostUsedMoods.size() == 1){
			//if Only 1 most used mood exist
			mostUsedMoodsIdList.add(mostUsedMoods.firstKey());
		}
		
		return mostUsedMoodsIdList;
	}
	
	/**
	 * Writes one <mood> element per row, ordered by name, each line prefixed with tabs. Only the
	 * name is wrapped in CDATA; image_name and the two flags are written raw, and the row id is
	 * not written. Returns an empty string when there is no database or no rows.
	 */
	public static String getBackupXMLString(){
		StringBuilder stringBuilder = new StringBuilder();
		Cursor cursor;
		String name, image_name;
		int hidden, custom;
		
		//get the database connection
		final SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		
		if (database != null){			
			//querying to the database
			cursor = database.rawQuery("SELECT * from moods ORDER BY name", null);
			
			//if cursor is not null
			if (cursor != null) {
				while(cursor.moveToNext()){
					name = cursor.getString(cursor.getColumnIndex("name"));
					hidden = cursor.getInt(cursor.getColumnIndex("hidden"));
					custom = cursor.getInt(cursor.getColumnIndex("custom"));
					image_name = cursor.getString(cursor.getColumnIndex("image_name"));
					
					stringBuilder.append("\t\t<mood>\n"); 
					stringBuilder.append("\t\t\t<name><![CDATA[" + name + "]]></name>\n");
					stringBuilder.append("\t\t\t<image_name>" + image_name + "</image_name>\n");
					stringBuilder.append("\t\t\t<hidden>" + hidden + "</hidden>\n");
					stringBuilder.append("\t\t\t<custom>" + custom + "</custom>\n");
					stringBuilder.append("\t\t</mood>\n");
				}
				cursor.close();
			} 
		}
		
		return stringBuilder.toString();
	}
	
	/**
	 * The id is passed as a bound argument rather than joined into the SQL. Only the first
	 * matching row is read; no match, no name column or no database all give an empty string.
	 */
	public static String getMoodNameById(String moodIdStr){
		String moodName = "";
        Cursor cursor;
        
        SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (database != null){
        	cursor = database.rawQuery("SELECT name from moods WHERE _id=?", new String[] {moodIdStr});
        	if (cursor != null){
        		// The cursor is closed on both branches so that a lookup with no matching row does
        		// not leave it open.
        		if (cursor.moveToNext()){
        			moodName = cursor.getColumnIndex("name") == -1 ? "":cursor.getString(cursor.getColumnIndex("name"));
        			cursor.close();
        		}else{
        			//if cursor can't read
        			cursor.close();	
        		}
        	}
        }        
        
		return moodName;
	}
	
	/**
	 * Columns missing from the result fall back to 0 or an empty string instead of failing, and
	 * the list follows ascending _id order.
	 */
	public static ArrayList<Moods> getAllMoodsOrderByIDAsc(){
		ArrayList<Moods> allMoodsList = new ArrayList<Moods>();
		Cursor cursor;
		
        SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (database != null){
        	cursor = database.rawQuery("SELECT * from moods ORDER BY _id", null);
        	
        	if (cursor != null){
        		
        		int id, hidden, custom;
        		String name, imageName;
        		while (cursor.moveToNext()){
        			id = cursor.getColumnIndex("_id") == -1 ? 0:cursor.getInt(cursor.getColumnIndex("_id"));
        			name = cursor.getColumnIndex("name") == -1 ? "":cursor.getString(cursor.getColumnIndex("name"));
        			hidden = cursor.getColumnIndex("hidden") == -1 ? 0:cursor.getInt(cursor.getColumnIndex("hidden"));
        			custom = cursor.getColumnIndex("custom") == -1 ? 0:cursor.getInt(cursor.getColumnIndex("custom"));
        			imageName = cursor.getColumnIndex("image_name") == -1 ? "":cursor.getString(cursor.getColumnIndex("image_name"));
        			
        			allMoodsList.add(new Moods(id, name, hidden, custom, imageName));
        		}
        		cursor.close();
        	}
        }        
        
		return allMoodsList;
	}
	
	/**
	 * Reads the same rows as getAllMoodsOrderByIDAsc, but stores each one through getJSONObject,
	 * so null names and image names become empty strings.
	 */
	public static JSONArray getAllMoodsInJSONArrayOrderByIDAsc(){
		JSONArray allMoodsList = new JSONArray();
		Cursor cursor;
		
        SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (database != null){
        	cursor = database.rawQuery("SELECT * from moods ORDER BY _id", null);
        	
        	if (cursor != null){
        		
        		int id, hidden, custom;
        		String name, imageName;
        		while (cursor.moveToNext()){
        			id = cursor.getColumnIndex("_id") == -1 ? 0:cursor.getInt(cursor.getColumnIndex("_id"));
        			name = cursor.getColumnIndex("name") == -1 ? "":cursor.getString(cursor.getColumnIndex("name"));
        			hidden = cursor.getColumnIndex("hidden") == -1 ? 0:cursor.getInt(cursor.getColumnIndex("hidden"));
        			custom = cursor.getColumnIndex("custom") == -1 ? 0:cursor.getInt(cursor.getColumnIndex("custom"));
        			imageName = cursor.getColumnIndex("image_name") == -1 ? "":cursor.getString(cursor.getColumnIndex("image_name"));
        			
        			allMoodsList.put(new Moods(id, name, hidden, custom, imageName).getJSONObject());
        		}
        		cursor.close();
        	}
        }        
        
		return allMoodsList;
	}
}
