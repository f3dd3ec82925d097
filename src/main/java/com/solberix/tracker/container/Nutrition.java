/*
 * Holds a calorie amount and a source type for one nutrition entry, and converts it to and from
 * JSON, to an XML backup fragment and to localized display text. setDetailsFromJSONObject reads
 * the same "calories" and "type" keys that getOtherDataJSON writes. The static text helpers pick a
 * string resource by value: empty text for 0, a singular string for exactly 1, and a formatted
 * plural for anything else.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Nutrition implements Serializable{
    public static final String TYPE_NAME = "nutrition";
    
    public static final int NUTRITION_TYPE_RESERVED = 0;
    public static final int NUTRITION_TYPE_CUSTOM = 1;
    public static final int NUTRITION_TYPE_HEALTHKIT = 2;
    public static final int NUTRITION_TYPE_FITBIT = 3;
    
    private float calories = 0;
    
    /**
     * New objects start as NUTRITION_TYPE_CUSTOM until setType or setProperties changes the type.
     */
    private int type = NUTRITION_TYPE_CUSTOM;
    
    public Nutrition(){
    }
    
    public float getCalories() {
        return calories;
    }

    public void setCalories(float mCalories) {
        this.calories = mCalories;
    }
    
    public void setType(int newType){
        type = newType;
    }
    
    public void setProperties(float calories, int type){
        this.calories = calories;
        this.type = type;
    }
    
    public void setDetailsFromJSONObject(JSONObject infoObject){
        if (infoObject != null){
            // optDouble gives NaN and optInt gives 0 for missing keys, so an object without them
            // yields NaN calories and type NUTRITION_TYPE_RESERVED; a null argument leaves the
            // fields unchanged.
            setProperties((float)infoObject.optDouble("calories"), infoObject.optInt("type"));
        }
    }
    
    public String getCaloriesString(){
        return getCaloriesShortcutString(calories);
    }
    
    public int getType(){
        return type;
    }
    
    /**
     * Returns null, not a partly filled object, if either put fails.
     */
    public JSONObject getOtherDataJSON(){
        JSONObject otherInfoDataJSON = null;
        try {
            otherInfoDataJSON = new JSONObject();
            otherInfoDataJSON.put("calories", calories);
            otherInfoDataJSON.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
            otherInfoDataJSON = null;
        }
        return otherInfoDataJSON;
    }
    
    /**
     * Values use Java's default number formatting, so 250 calories are written as 250.0.
     */
    public String getXMLBackupString(){
        StringBuilder result = new StringBuilder();
        
        result.append("\t\t\t\t<nutrition_info>\n");
        
        // calories 
        result.append("\t\t\t\t\t<calories>" + calories + "</calories>\n");
        
        // type 
        result.append("\t\t\t\t\t<type>" + type + "</type>\n");
        
        result.append("\t\t\t\t</nutrition_info>\n");
        
        return result.toString();
    }

	/**
	 * The float comparisons are exact, so 0.5 or 1.5 takes the plural branch; for 2.5 the
	 * calories_value string is formatted with 2.5.
	 */
	public static String getCaloriesFullString(float calories){
		if (calories == 0)
			return "";
		else if (calories == 1)
			return CommonUtils.getCommonContext().getString(R.string.calorie_value);
		else
			return CommonUtils.getCommonContext().getString(R.string.calories_value, calories);
	}
	
	public static String getCaloriesShortcutString(float calories){
        if (calories == 0)
            return "";
        else if (calories == 1)
            return CommonUtils.getCommonContext().getString(R.string.nutrition_1_calorie_took_shortcut);
        else
            return CommonUtils.getCommonContext().getString(R.string.nutrition_calories_took_shortcut, calories);
    }
}
