/*
 * Holds a water intake amount, converts values between fluid ounces and millilitres, and builds
 * localized display text from the app's string resources. getConvertedWater and
 * getWaterIntakeString treat their input as fluid ounces, and they read the preferred unit from
 * DbInfo on each call, scaling by 30 when it is ML_TYPE. The amount is also written as an XML
 * backup fragment and as a JSON object under the key amount.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The water
 */
public class Water implements Serializable {

	public static final int FL_TYPE = 0;

	public static final int ML_TYPE = 1;

	public static final int FO_PER_GLASS = 8;

	public static final int FO_ML_CONVERSION_VALUE = 30;

	private int amountIntake;


	public int getAmountIntake() {
		return amountIntake;
	}

	public void setAmountIntake(int amountIntake) {
		this.amountIntake = amountIntake;
	}

	public String getXMLBackupString() {
		String xString = "";
		String amountString = "\t\t\t\t\t<amount>" + amountIntake + "</amount>\n";
		xString = "\t\t\t\t<water_info>\n";
		xString += amountString;
		xString += "\t\t\t\t</water_info>\n";
		return xString;
	}

	// JSON parsing
	public void setDetailsFromJSONObject(JSONObject infoObject) {
		if (infoObject != null) {
			// optInt gives 0 when amount is missing or not numeric, so the old value is
			// overwritten.
			this.amountIntake = infoObject.optInt("amount");
		}
	}

	public JSONObject getOtherDataJSON() {
		JSONObject jsonNote;
		try {
			jsonNote = new JSONObject();
			jsonNote.put("amount", amountIntake);
		} catch (JSONException e1) {
			// Null is returned on failure, so callers must check before use.
			jsonNote = null;
			e1.printStackTrace();
		}
		return jsonNote;
	}

	public static int getConvertedWater(int tentativeValue) {
		if (DbInfo.getWaterIntakeUnit() == ML_TYPE) {
			// Example: 8 fl oz become 240 ml; in fluid-ounce mode the value is returned unchanged.
			tentativeValue*= FO_ML_CONVERSION_VALUE; // Convert to ML value
		}
		return tentativeValue;
	}

	public static int getWaterInFlOz(int waterInMl) {
		// Integer division truncates, so 250 ml gives 8 fl oz.
		return waterInMl/ FO_ML_CONVERSION_VALUE;
	}

	public static String getWaterIntakeString(int totalWater) {
		String intakeString = "";
		// Zero or negative totals give an empty string; getZeroWaterString gives the formatted
		// zero instead.
		if (totalWater > 0) {
			int convertedWater = Water.getConvertedWater(totalWater);
			if(DbInfo.getWaterIntakeUnit()== Water.ML_TYPE) {
				intakeString = CommonUtils.getCommonContext().getString(R.string.water_ml_shortcut,convertedWater);
			} else {
				intakeString = CommonUtils.getCommonContext().getString(R.string.water_fl_oz_shortcut,convertedWater);
			}
		}
		return intakeString;
	}

	public static String getZeroWaterString() {
		String intakeString = "";
		if(DbInfo.getWaterIntakeUnit()== Water.ML_TYPE) {
			intakeString = CommonUtils.getCommonContext().getString(R.string.water_ml_shortcut,0);
		} else {
			intakeString = CommonUtils.getCommonContext().getString(R.string.water_fl_oz_shortcut,0);
		}
		
		return intakeString;
	}

	public static String  getWaterTodayString(int waterIntake) {
		String waterString;
		if(DbInfo.getWaterIntakeUnit()== Water.ML_TYPE) {
			// The value is formatted as given, with no unit conversion.
			waterString =  CommonUtils.getCommonContext().getString(R.string.summary_chart_water_ml_today,waterIntake);
		} else {
			waterString =  CommonUtils.getCommonContext().getString(R.string.summary_chart_water_fl_today,waterIntake);
		}
		return waterString;
	}

}
