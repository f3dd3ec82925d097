/*
 * Models one row of the symptoms table (id, name, value map, image name, hidden and custom flags)
 * and groups the static helpers that read that table through the application's shared database.
 * Rows are read into Symptoms objects, JSON arrays or backup XML, always by iterating a cursor and
 * closing it afterwards; when the database is null each reader returns its empty result. Two
 * counting helpers take strings of comma-separated id:value pairs and rank ids by how often they
 * occur. Ids can also be resolved from either a number or a name.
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
import org.json.JSONObject;

public class Symptoms
{
	private int id;
	private String name;
	private String valueMap;
	private String imageName;
	private int hidden;
	private int custom;
	
	//	***************************************************************************************//
	//		Function: Construction methods
	//	***************************************************************************************//
	public Symptoms()
	{
		// A fresh instance has id -1 and custom 1. Rows read from the database get 0 for a missing
		// custom column instead.
		this.id = -1;
		this.name = "";
		this.valueMap = "";
		this.imageName = "";
		this.hidden = 0;
		this.custom = 1;
	}
	
	public Symptoms(int id, String name, String valueMap, String imageName, int hidden, int custom)
	{
		this.id = id;
		this.name = name;
		this.valueMap = valueMap;
		this.imageName = imageName;
		this.hidden = hidden;
		this.custom = custom;
	}
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValueMap() {
		return valueMap;
	}
	
	public String getImageName() {
		return imageName;
	}
	
	public int getHidden() {
		return hidden;
	}
	
	public int getCustom() {
		return custom;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setValueMap(String valueMap) {
		this.valueMap = valueMap;
	}
	
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
	
	public void setHidden(int hidden) {
		this.hidden = hidden;
	}
	
	public void setCustom(int custom) {
		this.custom = custom;
	}
	

	//	***************************************************************************************//
	//		Function: Get JSON object
	//	***************************************************************************************//
	public JSONObject getJSONObject()
	{
		// Null name or image name become "" so the keys are always present; valueMap and
		// hidden-to-boolean conversion are not done here, valueMap is simply not written. If a put
		// fails, the object is returned with the keys added so far.
		JSONObject object = new JSONObject();
		try
		{
			object.put("id", id);
			object.put("name", name != null ? name : "");
			object.put("image_name", imageName != null ? imageName : "");
			object.put("hidden", hidden);
			object.put("custom", custom);
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return object;
	}
	
	//	***************************************************************************************//
	//		Function: Get most used symptom ids
	//	***************************************************************************************//
	public static ArrayList<String> getMostUsedSymptomIds(ArrayList<String> symptomsData, int mostUsedCount)
	{
		// The capacity is mostUsedCount, so a negative count throws IllegalArgumentException
		// before any counting.
		ArrayList<String> result = new ArrayList<String>(mostUsedCount);
		
		// Keys are compared as strings, so "10" sorts before "9" in this map before the entries
		// are reordered by count.
		SortedMap<String, Integer> mostUsedSymptoms = new TreeMap<String, Integer>();
		
		for(String s : symptomsData)
		{
			//It contains comma separated id:value pairs, extract each 
			int symptomCount = 0;
			// Each input string adds one to the count of every id it contains. For example, the
			// strings "3:1,5:2" and "3:0" give id 3 a count of 2 and id 5 a count of 1.
			String[] symptomArray = s.split(",");
			for(int i = 0; i < symptomArray.length;i++)
			{
				//symptom id with value ,extract the id
				String symptomId = symptomArray[i].split(":")[0];
				symptomCount = 0;

				if(mostUsedSymptoms.containsKey(symptomId))
				{
					symptomCount = mostUsedSymptoms.get(symptomId).intValue();
				}
				symptomCount ++;
				mostUsedSymptoms.put(symptomId, symptomCount);
			}
		}
		
		
		if(mostUsedSymptoms.size() > 1)
		{
			 List<Map.Entry<String, Integer>> sortedSymptomsEntries = CommonUtils.entriesSortedByValues(mostUsedSymptoms);
			
			//add most used symptoms to tempList
			for (Map.Entry<String, Integer> item : sortedSymptomsEntries)
			{
				// Stops once mostUsedCount ids are collected, so a count of 0 returns an empty
				// list straight away.
				if(result.size() == mostUsedCount)
					return result;
				result.add(item.getKey());
			}
			return result;
		}
		else if(mostUsedSymptoms.size() == 1)
		{
			// A single distinct id is added directly without calling the sorter and without
			// comparing against mostUsedCount.
			result.add(mostUsedSymptoms.firstKey());
		}
		return result;
	}
	
	//	***************************************************************************************//
	//		Function: Extract and sort symptoms from symptoms data
	//	***************************************************************************************//
	public static List<Map.Entry<String, Integer>> extractAndSortSymptomValue(ArrayList<String> symptomsData)
	{
		SortedMap<String, Integer> mostUsedSymptoms = new TreeMap<String, Integer>();
		
		for(String s : symptomsData)
		{
			//It contains comma separated id:value pairs, extract each 
			int symptomCount = 0;
			String[] symptomArray = s.split(",");
			for(int i = 0; i < symptomArray.length;i++)
			{
				//symptom id with value ,extract the id
				String symptomId = symptomArray[i].split(":")[0];
				symptomCount = 0;

				if(mostUsedSymptoms.containsKey(symptomId))
				{
					symptomCount = mostUsedSymptoms.get(symptomId).intValue();
				}
				symptomCount ++;
				mostUsedSymptoms.put(symptomId, symptomCount);
			}
		}
		// Unlike getMostUsedSymptomIds, this counts the same way but returns every counted entry
		// with its count. It does no trimming and has no special case for zero or one ids.
		return CommonUtils.entriesSortedByValues(mostUsedSymptoms);
	}
	
	//	***************************************************************************************//
	//		Function: Get Backup XML String
	//	***************************************************************************************//
	public static String getBackupXMLString()
	{
		StringBuilder builder = new StringBuilder();

		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if(database != null)
		{
			Cursor c = database.rawQuery("SELECT * from symptoms ORDER BY name", null);
			
			if(c != null)
			{
				while(c.moveToNext())
				{
					// These columns are read by position lookup without the -1 checks used in
					// getAllSymptoms, so the table must contain all of them.
					String name = c.getString(c.getColumnIndex("name"));
					String value_map = c.getString(c.getColumnIndex("value_map"));
					// Underscores in the image name become hyphens in the backup, e.g. "a_b" is
					// written as "a-b".
					String image_name =  c.getString(c.getColumnIndex("image_name")).replace("_", "-"); 
					int hidden = c.getInt(c.getColumnIndex("hidden"));
					int custom = c.getInt(c.getColumnIndex("custom"));

					builder.append("\t\t<symptom>\n");

					// The name is wrapped in CDATA so characters like < or & in user text do not
					// break the XML. value_map and image_name are written unescaped.
					builder.append("\t\t\t<name><![CDATA["+name+"]]></name>\n");
					builder.append("\t\t\t<value_map>"+value_map+"</value_map>\n");
					builder.append("\t\t\t<image_name>"+image_name+"</image_name>\n");

					builder.append("\t\t\t<hidden>"+hidden+"</hidden>\n");
					builder.append("\t\t\t<custom>"+custom+"</custom>\n");

					builder.append("\t\t</symptom>\n");

				}

				c.close();
			}
		}
		return builder.toString();
	}
	
	//	***************************************************************************************//
	//		Function: Get symptom name by id
	//	***************************************************************************************//
	public static String getSymptomNameById(String id)
	{
		String name = "";
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

		if(database != null)
		{
			// The id is passed as a bound argument, not concatenated into the SQL. Only the first
			// matching row is used, and the result is "" when there is no match.
			Cursor c = database.rawQuery("SELECT name from symptoms WHERE _id = ? ",new String[] {id});
			if(c != null)
			{
				if(c.moveToNext())
				{
					name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));
				}
				c.close();
			}
		}
		return name;
	}
	
	//	***************************************************************************************//
	//		Function: Get all symptoms
	//	***************************************************************************************//
	public static ArrayList<Symptoms> getAllSymptoms()
	{
		ArrayList<Symptoms> tempList = new ArrayList<Symptoms>();
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if(database != null)
		{
			Cursor c = database.rawQuery("SELECT * from symptoms ORDER BY name", null);
			if(c != null)
			{
				while(c.moveToNext())
				{
					// Each missing column falls back to 0 or "" instead of throwing, so the list
					// can be built from older table layouts too.
					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					String name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));
					String value_map = c.getColumnIndex("value_map") == -1 ? "" : c.getString(c.getColumnIndex("value_map"));
					String image_name = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c.getColumnIndex("image_name"));
					int hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));
					int custom = c.getColumnIndex("custom") == -1 ? 0 : c.getInt(c.getColumnIndex("custom"));
					tempList.add(new Symptoms(id, name, value_map, image_name, hidden, custom));
				}
				c.close();
			}
		}
		return tempList;
	}
	
	//	***************************************************************************************//
	//		Function: Get all symptoms' json object
	//	***************************************************************************************//
	public static JSONArray getAllSymptomsJSONArrayOrderByIDAsc()
	{
		JSONArray tempList = new JSONArray();
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if(database != null)
		{
			// Rows are ordered by _id here, whereas the other readers order them by name. Each row
			// goes through getJSONObject, so value_map is read but does not appear in the array.
			Cursor c = database.rawQuery("SELECT * from symptoms ORDER BY _id", null);
			if(c != null)
			{
				while(c.moveToNext())
				{
					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					String name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));
					String value_map = c.getColumnIndex("value_map") == -1 ? "" : c.getString(c.getColumnIndex("value_map"));
					String image_name = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c.getColumnIndex("image_name"));
					int hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));
					int custom = c.getColumnIndex("custom") == -1 ? 0 : c.getInt(c.getColumnIndex("custom"));
					tempList.put(new Symptoms(id, name, value_map, image_name, hidden, custom).getJSONObject());
				}	
				c.close();
			}
		}
		return tempList;
	}
	
	//	***************************************************************************************//
	//		Function: Evaluate and return symptom id
	//	***************************************************************************************//
	public static int evaluateAndReturnSymptomId(String idOrName)
	{
		int symptomId = 0;

		try
		{
			// A numeric string such as "12" gives 12 directly. Anything that fails to parse,
			// including " 12" with a space or null, is looked up as a name through the database
			// utilities.
			symptomId = Integer.valueOf(idOrName);
		}
		catch(NumberFormatException e)
		{
			symptomId = ApplicationPeriodTrackerLite.getDatabaseUtilities().getSymptomIdByName(idOrName);
		}

		return symptomId;
	}
	
	//	***************************************************************************************//
	//		Function: Is symptom is flow id
	//	***************************************************************************************//
	public static boolean isSymptomIdFlow(String symtomName)
	{
		// Despite the method name, it takes a symptom name. It matches the fixed label
		// case-insensitively, so "flow notes" also counts, and a null argument throws
		// NullPointerException.
		return symtomName.equalsIgnoreCase("Flow Notes");
	}
}
