/*
 * Holds one logged exercise entry whose source is chosen by the type code: standard, custom,
 * HealthKit or Fitbit. The type decides which id fields are read from JSON, written to JSON and to
 * the XML backup, and which lookup supplies the display name. Calories can be derived from the MET
 * value, the weight converted to kilograms and the duration in hours. The display helpers then
 * round that stored value for localized text. The MET value and the name are resolved lazily on
 * first use and cached in their fields.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.R;
import com.solberix.tracker.lifestyle.FitbitExerciseDBHelper;
import com.solberix.tracker.lifestyle.HealthKitWorkoutInfo;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Exercise implements Serializable{
    public static final String LIFESTYLE_TYPE_NAME = "exercise";

    public static final String CALORIES_KEY = "calories";
    public static final String MINUTES_KEY = "minutes";
    public static final String TYPE_KEY = "type";
    public static final String HK_KEY = "hk_type";

    public static final String COMPUTE_MODE_KEY="compute_mode";
    /**
     * Holds a ComputeMode int value, AUTO (0) by default; it is serialized only for the standard
     * type.
     */
    private int computeMode = ComputeMode.AUTO.getIntValue();

    public static final String NAME_KEY = "name";

    /**
     * Custom (1) has no branch in the JSON, XML or name code, so it carries only minutes, calories
     * and type, and its name must come from setName.
     */
    public static final int EXERCISE_TYPE_STANDARD = 0;
    public static final int EXERCISE_TYPE_CUSTOM = 1;
    public static final int EXERCISE_TYPE_HEALTHKIT = 2;
    public static final int EXERCISE_TYPE_FITBIT = 3;
    
    /**
     * The int values, not the enum constants, are what the computeMode field, JSON and XML carry.
     */
    public enum ComputeMode {
    	AUTO(0),
    	MANUAL(1);
    	
    	private int intValue;
    	
    	ComputeMode(int intValue) {
    		this.intValue = intValue;
    	}
    	
    	public int getIntValue() {
    		return intValue;
    	}
    };

    private int stdId;
    private float minutes;
    private float calories;
    private int type;
    /**
     * A value of zero or below means not yet resolved; getMet then fills it from the standard
     * exercise table by stdId.
     */
    private float met;
    /**
     * Null until set or until getName resolves it; once non-null it is never looked up again.
     */
    private String name = null;

    //healthkit
    private int hkType;

    // fitbit
    private String fbLogId;
    private String fbActId;


    public void setPropertiesForStandard(int stdId, int computeMode, float minutes, float calories, int type) {
    	this.stdId = stdId;
    	this.computeMode = computeMode;
    	this.minutes = minutes;
    	this.calories = calories;	
    	this.type = type;
    	
    	// Called only for its side effect of caching met from stdId when met is not already
    	// positive, so computeCaloriesWithWeight has a value to use.
    	getMet();
    }
    public void setPropertiesForHealthKit(int hkType, float minutes, float calories, int type) {
    	this.hkType = hkType;
    	this.minutes = minutes;
    	this.calories = calories;
    	this.type = type;
    }
    public void setPropertiesForFitbit(String fbLogId, String fbActId, float minutes, float calories, int type) {
        this.fbLogId = fbLogId;
        this.fbActId = fbActId;
        this.minutes = minutes;
        this.calories = calories;
        this.type = type;
    }

    /**
     * The type defaults to 0 (standard) when the key is absent, and missing minutes or calories
     * become NaN through optDouble. A custom or unknown type leaves every field unchanged, and so
     * does a null object.
     */
    public void setDetailsFromJSONObject(JSONObject exerciseObject) {
        if (exerciseObject != null) {
            int type = exerciseObject.optInt(TYPE_KEY);
            if (type == EXERCISE_TYPE_STANDARD) {
                setPropertiesForStandard(exerciseObject.optInt("std_id"),
                        exerciseObject.optInt(COMPUTE_MODE_KEY),
                        (float)exerciseObject.optDouble(MINUTES_KEY),
                        (float)exerciseObject.optDouble(CALORIES_KEY),
                        type);
            } else if (type == EXERCISE_TYPE_HEALTHKIT) {
                setPropertiesForHealthKit(exerciseObject.optInt(HK_KEY),
                        (float)exerciseObject.optDouble(MINUTES_KEY),
                        (float)exerciseObject.optDouble(CALORIES_KEY),
                        type);
            } else if (type == EXERCISE_TYPE_FITBIT) {
                setPropertiesForFitbit(exerciseObject.optString(FitbitExercise.LOG_ID_KEY),
                        exerciseObject.optString(FitbitExercise.ACT_ID_KEY),
                        (float)exerciseObject.optDouble(MINUTES_KEY),
                        (float)exerciseObject.optDouble(CALORIES_KEY),
                        type);
            }

        }
    }
    
    public void setCalories(float calories) {
    	this.calories = calories;
    }
    
    public void setMinutes(float minutes) {
    	this.minutes = minutes;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setType(int type) {
    	this.type = type;
    }
    
    public void setMet(float met) {
    	this.met = met;
    }
    
    public void setComputeMode(int computeMode) {
    	this.computeMode = computeMode;
    }

    /**
     * Writes the type-specific ids first, then minutes, calories and type for every type. It
     * returns null if org.json rejects a value, for example NaN or infinite minutes or calories.
     */
    public JSONObject getJSONDetails() {
        try {
            JSONObject exerciseObject = new JSONObject();
            if (type ==  EXERCISE_TYPE_STANDARD) {
                exerciseObject.put("std_id", stdId);
                exerciseObject.put(COMPUTE_MODE_KEY, computeMode);
            } else if (type ==  EXERCISE_TYPE_HEALTHKIT) {
                exerciseObject.put(HK_KEY, hkType);
            } else if (type == EXERCISE_TYPE_FITBIT) {
                exerciseObject.put(FitbitExercise.LOG_ID_KEY, fbLogId);
                exerciseObject.put(FitbitExercise.ACT_ID_KEY, fbActId);
            }
            exerciseObject.put(MINUTES_KEY, minutes);
            exerciseObject.put(CALORIES_KEY, calories);
            exerciseObject.put(TYPE_KEY, type);
            return exerciseObject;

        } catch (JSONException e) {
            e.printStackTrace();

        }
        return null;
    }
    
	/**
	 * Emits a five-tab-indented block inside exercise_info. A custom or unknown type yields only
	 * the empty wrapper, since no branch adds its fields.
	 */
	public String getXMLBackupString() {
		String exerciseInfo = "";
		
        // minutes
        String minutesString = "\t\t\t\t\t<minutes>" + minutes + "</minutes>\n";
        String caloriesString = "\t\t\t\t\t<calories>" + calories + "</calories>\n";

        String typeString = "\t\t\t\t\t<type>" + type + "</type>\n";

        exerciseInfo += ("\t\t\t\t<exercise_info>\n");
        if (type == EXERCISE_TYPE_STANDARD) {
            String stdIdString = "\t\t\t\t\t<std_id>" + stdId + "</std_id>\n";
            String computeModeString = "\t\t\t\t\t<compute_mode>" + computeMode + "</compute_mode>\n";
            exerciseInfo += (minutesString + caloriesString + typeString + stdIdString + computeModeString);
        } else if (type == EXERCISE_TYPE_HEALTHKIT) {
            String hkIdString = "\t\t\t\t\t<hk_type>" + hkType + "</hk_type>\n";
            exerciseInfo += (minutesString + caloriesString + typeString + hkIdString);
        } else if (type == EXERCISE_TYPE_FITBIT) {
            // The Fitbit ids go in CDATA so their characters need no escaping. A null id is
            // written as the text "null" by string concatenation.
            String logIdStr = "\t\t\t\t\t<fb_log_id><![CDATA["+fbLogId+"]]></fb_log_id>\n";
            String actIdStr = "\t\t\t\t\t<fb_act_id><![CDATA["+fbActId+"]]></fb_act_id>\n";
            exerciseInfo += (minutesString + caloriesString + typeString + logIdStr + actIdStr);
        }
        exerciseInfo += ("\t\t\t\t</exercise_info>\n");
        
        return exerciseInfo;
    }
	
	/**
	 * The weight is taken from the past 30 days before beginDate and then converted by getWeight
	 * before the calculation.
	 */
	public void computeCalories(int beginDate) {
	    float weightGiven = TemperatureWeightUtils.getWeightForPast30DaysFromDateGiven(beginDate);
	    // the note stores pounds; computeCaloriesWithWeight takes the weight in the unit set
	    computeCaloriesWithWeight(TemperatureWeightUtils.getWeight(weightGiven));
	}
	
	public void computeCaloriesWithWeight(float weightGiven) {
	        // The boolean argument true is passed to the logger together with the weight value as
	        // received.
	        DisplayLogger.instance().debugLog(true, "Exercise","computeCalories weight given = " + weightGiven);
	    	if (TemperatureWeightUtils.isLbs()) {
	    		weightGiven = TemperatureWeightUtils.lbsToKg(weightGiven);
	    	}
	    	// Calories equal MET times kilograms times hours. With kg units, met 8, weight 70 and
	    	// 30 minutes: 8 × 70 × 0.5 = 280. The met field is read directly rather than through
	    	// getMet, so it must already be set, or the result is 0.
	    	calories = met * weightGiven * (minutes / 60);
	}

	public String getCaloriesString() {
		// Rounds to a whole number with ASCII digits, so 272.6 gives "273". Zero, negative and NaN
		// values all give "0", because the greater-than test is false for each.
		if (calories > 0) {
			return String.format(Locale.ENGLISH, "%.0f", calories);
		} else {
			return "0";
		}
	}

	public float getCalories(){ return calories;}
	
	public String getCaloriesValueWithCaloriesString() {
		// Rounds by formatting and parsing back, so 272.6 becomes 273.0 for the plural template.
		// The singular branch is chosen only when the stored value is exactly 1.0f.
		float rawCal = Float.valueOf(String.format(Locale.ENGLISH, "%.0f", calories));
		if (calories == 1.0f) {
			return CommonUtils.getStringOfId(R.string.calorie_value);
		} else {
            return CommonUtils.getStringOfIdWithParams(R.string.calories_value, rawCal);
		}
	}
	
	public String getCaloriesBurnedString() {
		if (calories == 1.0f) {
            return CommonUtils.getStringOfId(R.string.exercise_1_calorie_burned_value);
		} else if (calories == 0.0f) {
			return "";
		}else {
            return CommonUtils.getStringOfIdWithParams(R.string.exercise_calories_burned_value, calories);
		}
	}

	public float getMinutes() {
		return minutes;
	}
	
	public String getMinutesString() {
		if (minutes == 1.0f) {
            return CommonUtils.getStringOfId(R.string.exercise_1_minute_value);
		} else {
			// Rounds to a whole number before formatting, so 29.6 minutes gives 30.
			int mins = Integer.valueOf(String.format(Locale.ENGLISH, "%.0f", minutes));


            return CommonUtils.getStringOfIdWithParams(R.string.exercise_minutes_value, mins);
		}
	}
	
	public int getType() {
		return type;
	}
	
	public String getCalendarDisplay() {
		String str = "";
		if (calories == 1.0f) {
			str = getName() + " - " + CommonUtils.getStringOfId(R.string.calorie_value);
		} else {
			str = getName() + " - " + getCaloriesValueWithCaloriesString();
		}
		return str;
	}
	
	public float getMet() {
		// For non-standard types stdId keeps its default 0, so the lookup uses id 0.
		if (met <= 0.0f) {
			met = StandardExercise.getMetValueForExercise(stdId);
		}
		
		return met;
	}

	public String getName() {
        // A lookup that returns null leaves the cache empty, so it runs again on the next call.
        if (name == null) {
            if (type == EXERCISE_TYPE_STANDARD){
                name = StandardExercise.getNameForExercise(stdId);
            } else if (type == EXERCISE_TYPE_HEALTHKIT){
                name = HealthKitWorkoutInfo.getNameWithHkType(hkType);
            } else if (type == EXERCISE_TYPE_FITBIT) {
                name = FitbitExerciseDBHelper.getExerciseNameForActId(fbActId);
            }
        }
        return name;
	}
	
	public int getComputeMode() {
		return computeMode;
	}

    public String getFbActId() {
        return fbActId;
    }

    public String getFbLogId() {
        return fbLogId;
    }

    public void setFbActId(String fbActId) {
        this.fbActId = fbActId;
    }
}
