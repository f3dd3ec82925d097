package com.solberix.tracker.utils;

import android.content.Context;
import android.util.Pair;

import com.solberix.tracker.R;

import java.util.Locale;

public class HeightUtils {
    public static String getHeightUnitLabel(Context activityContext) {
        String label = "";
        if (TemperatureWeightUtils.isLbs()) {
            label = activityContext.getString(R.string.pregnancy_delivered_height_in);
        } else {
            label = activityContext.getString(R.string.pregnancy_delivered_height_cm);
        }
        return label;
    }

    public static String getHeightUnitAbbr(Context activityContext) {
        String label = "";
        if (TemperatureWeightUtils.isLbs()) {
            label = activityContext.getString(R.string.in_text);
        } else {
            label = activityContext.getString(R.string.cm_text);
        }
        return label;
    }

    //height entered in inches will be stored as inches in db
    //height entered in cm will be stored as inches in db
    public static float getHeightForDb(float height) {
        // Heights are kept in inches in the database; in metric mode 170 cm becomes about 66.93
        // in.
        return TemperatureWeightUtils.isLbs() ? height : heightCmToInches(height);
    }

    /**
     * Turns a stored inch value back into the user's unit, so 66.93 in shows as 170.00 in metric
     * mode.
     */
    public static float getHeight(float height) {
        return TemperatureWeightUtils.isLbs() ? height : heightInchesToCm(height);
    }

    public static String getHeightForString(float height) {
        // Uses the device locale, so the decimal mark may be a comma.
        return String.format(Locale.getDefault(), "%.2f", getHeight(height));
    }

    /**
     * @param heightFt Height in feet
     * @param heightIn Height in inches
     *
     * @return String Height in string format
     */
    public static String getFeetInchHeightString(int heightFt, int heightIn) {
        return getFeetHeightString(heightFt) + " " + getInchHeightString(heightIn);
    }

    public static String getInchHeightString(int heightIn) {
        return Integer.toString(heightIn) + "\"";
    }

    public static String getFeetHeightString(int heightFt) {
        return Integer.toString(heightFt) + "'";
    }

    /**
     * @param heightIn Height in inches
     *
     * @return Pair Height as feet and remaining inches
     */
    public static Pair<Integer, Integer> convertHeightToFeetInches(int heightIn) {
        int ft, inch;

        // 70 inches gives 5 ft and 10 in; a negative value gives negative parts.
        ft = heightIn / 12;
        inch = heightIn % 12;

        return new Pair<>(ft, inch);
    }

    public static int convertHeightToInches(int ft, int inch) {
        return ft * 12 + inch;
    }

    private static float heightCmToInches(float height) {
        return height / 2.54F;
    }

    private static float heightInchesToCm(float height) {
        return height * 2.54F;
    }
}
