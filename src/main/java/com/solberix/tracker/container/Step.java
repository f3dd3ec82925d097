/*
 * Holds one step record: a count, a distance and a source type code. The fields go out as a
 * tab-indented XML fragment for backups and as a JSON object keyed count, distance and type, and
 * setDetailsFromJSONObject reads those keys back. The static helpers build localized display
 * strings from the shared application context's resources, so that context must exist before they
 * run.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class Step implements Serializable
{
	public static final String TYPE_NAME = "step";
	
	public static final int STEP_TYPE_RESERVED = 0;
	public static final int STEP_TYPE_CUSTOM = 1;
	public static final int STEP_TYPE_HEALTHKIT = 2;
	public static final int STEP_TYPE_FITBIT = 3;
	
	private int count = 0;
	private float distance;
	private int type = STEP_TYPE_FITBIT;
	
	
	public void setProperties(int count, int type)
	{
		this.count = count;
		this.type = type;
	}
	public void setCount(int count)
	{
		this.count = count;
	}
	
	public void setDistance(float distance)
	{
		this.distance = distance;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public String getXMLBackupString()
	{
		String countString = "\t\t\t\t\t<count>"+count+"</count>\n";
		String distanceString = "\t\t\t\t\t<distance>"+distance+"</distance>\n";
		String typeString = "\t\t\t\t\t<type>"+type+"</type>\n";
		
		String entire = "\t\t\t\t<step_info>\n" +
				countString + 
				distanceString +
				typeString+
				"\t\t\t\t</step_info>\n";

		return entire;
	}

	/**
	 * Missing keys give 0 for count and type and NaN for distance, because optDouble returns NaN
	 * for an absent key; a null object changes nothing.
	 */
	public void setDetailsFromJSONObject(JSONObject infoObject)
	{
		if(infoObject != null)
		{
			setProperties(infoObject.optInt("count"), 
					infoObject.optInt("type"));
			setDistance((float)infoObject.optDouble("distance"));
		}
	}
	
	/**
	 * JSONObject.put rejects NaN or infinite doubles with a JSONException, so a NaN distance makes
	 * this method return null instead of an object.
	 */
	public JSONObject getOtherDataJSON()
	{
		try
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("count", count);
			jsonObject.put("distance", distance);
			jsonObject.put("type", type);
			return jsonObject;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public int getType()
	{
		return type;
	}
	public int getCount()
	{
		return count;
	}
	
	public float getDistance()
	{
		return distance;
	}
	
	public static String getStepsCountString(int steps)
	{
		String stepsTook = "";
		
		if (steps == 0) {		
			stepsTook = "";
		} else if (steps == 1) {	
			stepsTook = CommonUtils.getCommonContext().getString(R.string.steps_1_took_value);
		} else {
			stepsTook = CommonUtils.getCommonContext().getString(R.string.steps_took_value,steps);
		}
		return stepsTook;
	}
	
	public static String getDistanceCountString(float distance)
	{
		String distanceString = "";
		if (distance == (float)0.0) {
			distanceString = CommonUtils.getCommonContext().getString(R.string.steps_miles_took_value,0.0);
		} else if (distance == (float)1.0) {
			distanceString = CommonUtils.getCommonContext().getString(R.string.steps_1_mile_took_value);
		} else {
			// BigDecimal holds the float's exact binary value, and HALF_EVEN rounds that value.
			// For example, 2.35f is stored as 2.3499999..., so it shows 2.3. 1.04f shows 1.0 but
			// still uses this plural text, because only an exact 1.0f gets the singular one.
			BigDecimal bd = new BigDecimal(distance);
			float distanceForDisplay = (float) bd.setScale(1, RoundingMode.HALF_EVEN).doubleValue();
			distanceString = CommonUtils.getCommonContext().getString(R.string.steps_miles_took_value,distanceForDisplay);
		}
		return distanceString;
	}
}
