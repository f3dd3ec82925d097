/*
 * Converts, formats and saves temperature and weight values for the app's notes. Each quantity has
 * one storage unit: temperatures go to the database in Celsius and weights in pounds. The user's
 * display unit is a 0/1 code saved under a key through the shared database utilities. Values read
 * from the database pass through getTemp or getWeight to reach the display unit, and values the
 * user types pass through the ForDb methods back to the storage unit. The unit flags are read
 * again on every call, so a setter takes effect on the next format. The query methods read the
 * ptnotes2 table directly, and a stored 0 counts as no entry.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TemperatureWeightUtils {
	
    private static final String TAG = "**** TemperatureWeightUtils:";
    /**
     * Unit codes saved as the value of the TEMPERATURE and WEIGHT keys. Both quantities use the
     * codes 0 and 1, so a code means nothing without its key.
     */
    public static final int TEMPERATURE_C_UNIT = 0;
    public static final int TEMPERATURE_F_UNIT = 1; 
    public static final int WEIGHT_LBS_UNIT = 0; 
    public static final int WEIGHT_KG_UNIT = 1; 
    public static final String TEMPERATURE = "TempUnitKey";
    public static final String WEIGHT = "WeightUnitKey";
    
    /**
     * Single-character Unicode degree signs, used as the unit suffix by
     * getTemperatureStringWithUnit.
     */
    public static final String DEGREE_CELSIUS_CHAR = "\u2103";
    public static final String DEGREE_FAHRENHEIT_CHAR = "\u2109";
    
	/*
	 * Methods for temperature
	 * */
	
	public static float getTemp(float temp) {
		float newTemp;
		// Stored temperatures are Celsius, so only the Fahrenheit preference needs a conversion;
		// for example 37 becomes 9*37/5+32 = 98.6.
		if(isCelsius()) {
			newTemp = temp;
		} else { //is fahrenheit
			newTemp = celsiusToFahrenheit(temp);
		}
		return newTemp;
	}
	
	/**
	 * With convert true, the stored Celsius value is first turned into the display unit. Either
	 * way the result has two decimals in the device locale, so the decimal separator may be a
	 * comma.
	 */
	public static String getTemperatureStringForUI(float temp, boolean convert) {
		String unitResult; 
		if(convert) {
			unitResult = String.format(Locale.getDefault(), "%.2f", getTemp(temp));	
		} else {
			unitResult = String.format(Locale.getDefault(), "%.2f", temp);
		}
		return unitResult;
	}

	public static String getTemperatureStringForUI(float temp){
		return getTemperatureStringForUI(temp, false);
	}
	
	/**
	 * Converts to the display unit and appends the matching degree sign; for example, 37 stored
	 * with Fahrenheit chosen gives 98.60, a space, and the Fahrenheit sign.
	 */
	public static String getTemperatureStringWithUnit(float temperature) {
		return getTemperatureStringForUI(temperature, true) + " " + getTemperatureDegreesLabel();
	}

	
	public static float getTemperatureForDb(float temperature){
		return getTemperatureForDb(temperature, isCelsius());
	}
	
	/**
	 * Inverse of getTemp: Fahrenheit input is brought back to Celsius before saving; for example
	 * 98.6 gives (98.6-32)*5/9 = 37.
	 */
	public static float getTemperatureForDb(float temperature, boolean isCelsius){
		float temperatureResult;
		if (isCelsius) temperatureResult = temperature;
		else temperatureResult = fahrenheitToCelsius(temperature);
		return temperatureResult;
	}
	
	/**
	 * Only code 0 counts as Celsius; any other stored value is treated as Fahrenheit.
	 */
	public static boolean isCelsius(){
		//only 2 kinds of temperature active
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(TEMPERATURE) == TEMPERATURE_C_UNIT;
	}
	
	public static void setCelsius(){
		setCelsius(false);
	}
	
	/**
	 * Reuses the existing row for the key when there is one, so only its value and flag change;
	 * otherwise it builds a new row with the key set. Either row is then passed to updateDbInfo,
	 * and setFahrenheit follows the same steps with code 1.
	 */
	public static void setCelsius(boolean processOnce){
		DbInfo dbinfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject(TEMPERATURE);
		if (dbinfo == null){
			dbinfo = new DbInfo();
			dbinfo.setKey(TEMPERATURE);
		}
		dbinfo.setValue("" + TEMPERATURE_C_UNIT); //always just 2 choices 0 = C / 1 = F
		dbinfo.setProcessChangeOnce(processOnce);
		ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbinfo);
	}
	
	public static void setFahrenheit(){
		setFahrenheit(false);
	}
	
    public static void setFahrenheit(boolean processOnce){
		DbInfo dbinfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject(TEMPERATURE);
		if (dbinfo == null){
			dbinfo = new DbInfo();
			dbinfo.setKey(TEMPERATURE);
		}
		dbinfo.setValue("" + TEMPERATURE_F_UNIT); //always just 2 choices 0 = C / 1 = F
		dbinfo.setProcessChangeOnce(processOnce);
		ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbinfo);
	}
	
	/*Always get temperatures using current unit*/
	public static String getTemperatureDegreesLabel(){
		return isCelsius() ? DEGREE_CELSIUS_CHAR : DEGREE_FAHRENHEIT_CHAR;
	}
	
	/**
	 * Returns a localized unit name from string resources, unlike getTemperatureDegreesLabel,
	 * which returns a bare symbol.
	 */
	public static String getSavedTemperatureUnitLabel(Context activityContext){
		return isCelsius() ? activityContext.getString(R.string.activity_others_temperature_c)
				: activityContext.getString(R.string.activity_others_temperature_f);
	}
	
    public static String getChartSummaryTemperature(Context context){
    	String temperatureStr = "";
    	//today's temperature
    	float tempToday = getTodayTemperature();
    	// A stored temperature of 0 or less means no reading, so the summary falls back to
    	// yesterday and, if that is also missing, stays empty.
    	if (tempToday > 0){
    		String tempDegrees = getTemperatureStringWithUnit(tempToday);
    		temperatureStr = context.getString(R.string.summary_chart_temp_today, tempDegrees);
    	} else {
    		//yesterday's temperature
    		float tempYesterday = getYesterdayTemperature();
    		if (tempYesterday > 0){
    			String cDegrees = getTemperatureStringWithUnit(tempYesterday);
        		temperatureStr = context.getString(R.string.summary_chart_temp_yesterday, cDegrees);
    		}
    	}
    	return temperatureStr;
    	
    }
    
	/**
	 * Returns the raw stored code, while isCelsius reduces the same value to a boolean.
	 */
	public static int getSavedTemperatureUnit(){
		// 0 = C / 1 = F
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(TEMPERATURE);
	} 
	
	/*
	 *Methods for weight
	 * */
	public static float getWeight(float weight) {
		float newWeight;
		// Stored weights are pounds, so only the kilogram preference converts; for example 150 lb
		// becomes 150/2.20462262, about 68.04 kg.
		if(isLbs()) {
			newWeight = weight;
		} else { 
			newWeight = lbsToKg(weight);
		}
		return newWeight;
	}
	
	public static String getWeightStringForUI(float weight, boolean convert) {
		String unitResult; 
		if(convert) unitResult = String.format(Locale.getDefault(), "%.2f", getWeight(weight));	
		else unitResult = String.format(Locale.getDefault(), "%.2f", weight);
		return unitResult;
	}
	public static String getWeightStringForUI(float weight){
		return getWeightStringForUI(weight, false);
	}
	
	/**
	 * Same as getWeightStringForUI but with one decimal, so 68.04 shows as 68.0.
	 */
	public static String getWeightStringForUIInSingleDecimal(float weight, boolean convert) {
		String unitResult; 
		if(convert) unitResult = String.format(Locale.getDefault(), "%.1f", getWeight(weight));	
		else unitResult = String.format(Locale.getDefault(), "%.1f", weight);
		return unitResult;
	}
	
	/**
	 * The label comes from the common application context, so no activity context is needed.
	 */
	public static String getWeightStringWithUnit(float weight) {
		return getWeightStringForUI(weight, true) + " " + getWeightMeasurementLabel(CommonUtils.getCommonContext());
	}


	public static float getWeightForDb(float weight){
		return getWeightForDb(weight, isLbs());
	}
	
	/**
	 * Kilogram input is multiplied back to pounds for storage; for example 70 kg is about 154.32
	 * lb.
	 */
	public static float getWeightForDb(float weight, boolean isLb){
		float weightResult;
		if (isLb) weightResult = weight;
		else weightResult = kgToLbs(weight);
		return weightResult;
	}
	
	/**
	 * Only code 0 counts as pounds; any other stored value is treated as kilograms.
	 */
	public static boolean isLbs(){
		//only 2 kinds of weight active
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(WEIGHT) == WEIGHT_LBS_UNIT;
	}
	
	public static void setLbs(boolean processOnce){
		DbInfo dbinfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject(WEIGHT);
		if (dbinfo == null){
			dbinfo = new DbInfo();
			dbinfo.setKey(WEIGHT);
		}
		dbinfo.setValue("" + WEIGHT_LBS_UNIT); //always just 2 choices 0 = lbs / 1 = kg
		dbinfo.setProcessChangeOnce(processOnce);
		ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbinfo);
	}
	
	public static void setLbs(){
		setLbs(false);
	}
	
    public static void setKg(boolean processOnce){
		DbInfo dbinfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject(WEIGHT);
		if (dbinfo == null){
			dbinfo = new DbInfo();
			dbinfo.setKey(WEIGHT);
		}
		dbinfo.setValue("" + WEIGHT_KG_UNIT); //always just 2 choices 0 = lbs / 1 = kg
		dbinfo.setProcessChangeOnce(processOnce);
		ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbinfo);
	}
	
	public static void setKg(){
		setKg(false);
	}
	
	public static String getWeightMeasurementLabel(Context activityContext){
		return isLbs() ? activityContext.getString(R.string.activity_data_weight_lbs)
				: activityContext.getString(R.string.activity_data_weight_kg);
	}
	
	public static String getSavedWeightUnitLabel(Context activityContext){
		return isLbs() ? activityContext.getString(R.string.activity_others_weight_lbs)
				: activityContext.getString(R.string.activity_others_weight_kg);
	}
	
	public static int getSavedWeightUnit(){
		// 0 = lbs / 1 = kg
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(WEIGHT);
	} 
	
	
	/*
	 *Conversion methods for weight and temperature
	 * */
	public static float celsiusToFahrenheit(float temp) {
		// temp is a float, so 9*temp/5 keeps its fraction; 100 gives 212.
		return (9*temp/5) + 32;
	}
	
	public static float fahrenheitToCelsius(float temp) {
		return (temp - 32) * 5 / 9;
	}
	
	public static float lbsToKg(float weight) {
		// The factor is pounds per kilogram, and the double result is narrowed back to float.
		return (float) (weight / 2.20462262);
	}
	
	public static float kgToLbs(float weight) {
		return (float) (weight * 2.20462262);
	}

	public static String getBabyWeightStringForUI(float weightLbs) {
		String result = "";
		// A positive weight is split into pounds and ounces or shown in kilograms, while zero or a
		// negative value gives a zero reading in the chosen unit.
		if(weightLbs > 0) {
			if(isLbs()){
			/*if user prefers lbs, the whole pounds are shown
			 * and the remaining fraction of a pound as ounces
			 * */
			int lbs = (int) (1 * weightLbs);
			// Ounces are the fractional pound times 16, truncated: 7.5 lb gives lbs 7 and oz 8,
			// while 7.99 gives oz 15.
			int oz = (int) ((weightLbs - lbs) * 16);
			// A single pound uses its own string resource, which takes only the ounces.
			if (lbs == 1) {
				result = CommonUtils.getCommonContext().getString(R.string.baby_weight_lb_oz, "" + oz);
			} else result = CommonUtils.getCommonContext().getString(R.string.baby_weight_lbs_oz, "" + lbs, "" + oz);
		} else {
			
			// In kilogram mode the stored pounds go through getWeight, so 7.5 lb shows as about
			// 3.4 with the kg label.
			float weightKgs = TemperatureWeightUtils.getWeight(weightLbs);
			result = String.format(Locale.getDefault(), "%.1f %s", weightKgs, CommonUtils.getStringOfId(R.string.activity_data_weight_kg));
		}
		} else {
			if(isLbs()){
				result = CommonUtils.getCommonContext().getString(R.string.baby_weight_lbs_oz, 
						"0", "0");
			} else result = String.format(Locale.getDefault(), "0 %s", CommonUtils.getStringOfId(R.string.activity_data_weight_kg));
		}
		return result;
	}
	
	
	
	public static String getChartSummaryWeight(){
		String weightStr = "";
		float latestWeight = getLatestWeightSaved();
		// Zero means no weight has been saved, which leaves the summary empty.
		if (latestWeight > 0) {
			String weightKm = TemperatureWeightUtils.getWeightStringWithUnit(latestWeight);
			weightStr = weightKm;
		}
		return weightStr;
	}
	
	/**
	 * Returns the most recent positive weight saved on or before the day 30 days ago. It returns 0
	 * when the database is unavailable or no such row exists.
	 */
	public static float getWeightFromPast30Days(){
		float gainLossWeight = 0;
		/*find weight saved with a current day
		 * less 30 days*/
		Calendar past30DaysCal = CommonUtils.getTodayCalendar();
		// The calendar's own day arithmetic handles month and year boundaries before the date is
		// packed into a yyyymmdd integer.
		past30DaysCal.add(Calendar.DAY_OF_MONTH, -30);
		int past30DaysYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(past30DaysCal);
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if(database != null){
			// yyyymmdd integers sort in date order, so DESC LIMIT 1 picks the latest qualifying
			// day; the date is bound as a parameter.
			String rawQuery = "SELECT * from ptnotes2 WHERE weight > 0 AND yyyymmdd <= ? ORDER BY yyyymmdd DESC LIMIT 1";
			Cursor cr = database.rawQuery(rawQuery, new String[]{""+past30DaysYyyymmdd});
			if(cr!= null){
				while (cr.moveToNext()) {
					// A missing weight column leaves the result at 0 instead of reading a bad
					// index.
					int index = cr.getColumnIndex("weight");
					if(index > -1){
						gainLossWeight = cr.getFloat(index);
						break;
					}
				}
				cr.close();
			}
			
			
		}
		
		return gainLossWeight;
	}
	
	/**
	 * Get latest weight saved on PtNotes2
	 */
	public static float getLatestWeightSaved(){
		float lastInputtedWeight = 0;
		if(ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase() != null){
			// Takes the newest row by date with a positive weight, and returns 0 when there is
			// none.
			String rawQuery = "SELECT * from ptnotes2 WHERE weight > 0 ORDER BY yyyymmdd DESC LIMIT 1";
			Cursor cr = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().rawQuery(rawQuery, null);
			
			if(cr!= null){
				if (cr.moveToNext()) {
					lastInputtedWeight = cr.getFloat(cr.getColumnIndex("weight"));
				}
				cr.close();
			}
		}
		
		
		return lastInputtedWeight;
	}
	
	/**
	 * Works like getWeightFromPast30Days, but the window is anchored at the given date and bounded
	 * on both sides. The result is the newest positive weight in the 30 days up to and including
	 * yyyymmddDate.
	 */
	public static float getWeightForPast30DaysFromDateGiven(int yyyymmddDate){
		float gainLossWeight = 0;
		/*find weight saved with a current day
		 * less 30 days*/
		Calendar past30DaysCal = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmddDate);
		past30DaysCal.add(Calendar.DAY_OF_MONTH, -30);
		int past30DaysYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(past30DaysCal);
		
		DisplayLogger.instance().debugLog(true, "NewDatabaseUtilities", "getWeightForPast30DaysFromDateGiven : startYyyymmdd = " + past30DaysYyyymmdd);
		DisplayLogger.instance().debugLog(true, "NewDatabaseUtilities", "getWeightForPast30DaysFromDateGiven : dateSelected = " + yyyymmddDate);
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if(database != null){
			//NOTE: Getting previous dates relative to the selected date (ie: today)
			String rawQuery = "SELECT * from ptnotes2 WHERE weight > 0 AND yyyymmdd BETWEEN ? AND ? ORDER BY yyyymmdd DESC LIMIT 1";
			// BETWEEN is inclusive at both ends, so a weight saved exactly 30 days before the
			// given date, or on it, counts.
			Cursor cr = database.rawQuery(rawQuery, new String[]{""+past30DaysYyyymmdd, ""+yyyymmddDate});
			if(cr!= null){
				while (cr.moveToNext()) {
					int index = cr.getColumnIndex("weight");
					if(index > -1){
						gainLossWeight = cr.getFloat(index);
						break;
					}
				}
				cr.close();
			}
			
			
		}
		
		return gainLossWeight;
	}
	
	/**
	 * Collects every positive stored weight, in pounds, in the order the query returns them; an
	 * unavailable database gives an empty list.
	 */
	public static ArrayList<Float> getAllWeightSaved(){
		ArrayList<Float> allWeightsArray = new ArrayList<Float>();
		if(ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase() != null){
			String rawQuery = "SELECT * from ptnotes2 WHERE weight > 0";
			Cursor cr = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().rawQuery(rawQuery, null);
			if(cr!= null){
				while (cr.moveToNext()) {
					float weightNote = cr.getFloat(cr.getColumnIndex("weight"));
					allWeightsArray.add(weightNote);
				}
				cr.close();
			}
		}
		return allWeightsArray;
	}
	
	/**
	 * Returns the first positive temperature found for today, in Celsius, or 0 if there is none.
	 */
	public static float getTodayTemperature(){
		float todayTemp = 0;
		String todayYyyymmdd = "" + CommonUtils.getTodayYyyyMmDd();
		if(ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase() != null){
			String rawQuery = "SELECT * from ptnotes2 WHERE temp > 0 AND yyyymmdd = ?";
			Cursor cr = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().rawQuery(rawQuery, new String[]{""+todayYyyymmdd});
			
			if(cr!= null){
				if (cr.moveToNext()) {
					todayTemp = cr.getFloat(cr.getColumnIndex("temp"));
				}
				cr.close();
			}
		}
		
		
		return todayTemp;
	}
	
	/**
	 * Same lookup as getTodayTemperature for the previous calendar day, which the chart summary
	 * falls back to.
	 */
	public static float getYesterdayTemperature(){
		float yesterdayTemp = 0;
		Calendar yesterdayCal = CommonUtils.getTodayCalendar();
		yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);
		String yesterdayYyyymmdd = "" + CalendarViewUtils.getYyyymmddFromCalendar(yesterdayCal);
		
		if(ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase() != null){
			String rawQuery = "SELECT * from ptnotes2 WHERE temp > 0 AND yyyymmdd = ?";
			Cursor cr = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().rawQuery(rawQuery, new String[]{""+yesterdayYyyymmdd});
			
			if(cr!= null){
				if (cr.moveToNext()) {
					yesterdayTemp = cr.getFloat(cr.getColumnIndex("temp"));
				}
				cr.close();
			}
		}
		
		
		return yesterdayTemp;
	}
	
	/**
	 * Loop to all notes on PtNotes2 then collect all saved temperatures and put it into ArrayList
	 */
	public static ArrayList<Float> getAllTemperaturesSaved(){
		ArrayList<Float> allTempsArray = new ArrayList<Float>();
		if(ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase() != null){
			// Values stay in Celsius, the storage unit, so display needs getTemp.
			String rawQuery = "SELECT * from ptnotes2 WHERE temp > 0";
			Cursor cr = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().rawQuery(rawQuery, null);
			if(cr!= null){
				while (cr.moveToNext()) {
					float tempNote = cr.getFloat(cr.getColumnIndex("temp"));
					allTempsArray.add(tempNote);
				}
				cr.close();
			}
		}
		return allTempsArray;
	}
		
}
