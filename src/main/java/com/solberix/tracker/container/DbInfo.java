/*
 * Wraps one key/value row of the db_info settings table and provides static accessors for
 * individual settings stored there. Values are kept as strings, with "true" and "false" normalised
 * to "1" and "0" on the way in. Each setter looks up its key through the application's database
 * utilities, then inserts a new row when none exists or updates the row it found, passing a
 * process-change-once flag along. Getters fall back to a constant default or 0 when nothing is
 * stored. Two exporters walk the whole table to produce either backup XML fragments or a JSON
 * object.
 */
package com.solberix.tracker.container;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import org.json.JSONException;
import org.json.JSONObject;

public class DbInfo {
    private int id;
    private String key;
    private String value;
    /**
     * The setters set this flag and hand it on to insertDBInfo or updateDbInfo; this class only
     * stores it.
     */
    private boolean processChangeOnce;

    /**
     * These strings are the row keys in db_info, so renaming one leaves values already saved under
     * the old key unread.
     */
    private static final String CYCLE_IGNORE_LESS_KEY = "DefaultMinCycleKey";
    /**
     * The ignore-less and ignore-more getters return these defaults, 10 and 60, when the stored
     * lookup reports -1.
     */
    private static final int CYCLE_IGNORE_LESS_DEFAULT = 10;
    private static final String CYCLE_IGNORE_MORE_KEY = "DefaultMaxCycleKey";
    private static final int CYCLE_IGNORE_MORE_DEFAULT = 60;

    private static final String CYCLE_NONE_IGNORE_MORE_KEY = "HasNoneDefaultMaxCycleKey";

    public DbInfo() {
    }

    public DbInfo(int id, String key, String value) {
        this.id = id;
        this.key = key;
        // Goes through the same normalisation as setValue, so a row built with "TRUE" holds "1".
        filterValueFromBooleanToString(value);
    }

    // Getters
    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    // Setters
    public void setId(int id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        filterValueFromBooleanToString(value);
    }

    public void setProcessChangeOnce(boolean change) {
        this.processChangeOnce = change;
    }

    public boolean isProcessChangeOnce() {
        return this.processChangeOnce;
    }

    /**
     * For example, "true" gives 1, "42" gives 42, and "1.5" makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int convertValueToInt() {
        int returnValue;
        if (value.equalsIgnoreCase("true")) {
            returnValue = 1;
        }
        else if (value.equalsIgnoreCase("false")) {
            returnValue = 0;
        }
        else {
            returnValue =  Integer.parseInt(value);
        }
        return returnValue;
    }

    /**
     * The comparison is case-insensitive, so "False" becomes "0". Anything else, including numbers
     * and empty strings, is kept as given. The argument must be non-null, because equalsIgnoreCase
     * is called on it.
     */
    private void filterValueFromBooleanToString(String value) {
        if (value.equalsIgnoreCase("true")) {
            this.value = "1";
        }
        else if (value.equalsIgnoreCase("false")) {
            this.value = "0";
        }
        else {
            this.value = value;
        }
    }

    /**
     * The setters below, except setStepsGoal, repeat this insert-or-update pattern: fetch the row
     * object by key, create it with id 0 when absent, otherwise overwrite its value in place. For
     * example, lessDays + "" turns 21 into "21".
     */
    public static void setIgnoreLessCycleDays(int lessDays, boolean shouldProcessChangeOnce) {
        DbInfo object = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject(CYCLE_IGNORE_LESS_KEY);
        if (object == null) {
            object = new DbInfo(0, CYCLE_IGNORE_LESS_KEY, lessDays + "");
            object.setProcessChangeOnce(shouldProcessChangeOnce);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(object);
        }
        else {
            // setValue normalises again, so the stored text goes through the same boolean mapping
            // as a new row.
            object.setValue(lessDays + "");
            object.setProcessChangeOnce(shouldProcessChangeOnce);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(object);
        }
    }

    public static int getIgnoreLessCycleDays() {
        // -1 is treated as the not-stored signal. A stored value of -1 therefore cannot be told
        // apart from an unset key, and it also yields the default of 10.
        int returnValue = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(CYCLE_IGNORE_LESS_KEY);
        if (returnValue == -1) {
            returnValue = CYCLE_IGNORE_LESS_DEFAULT;
        }
        return returnValue;
    }

    public static void setIgnoreMoreCycleDays(int moreDays, boolean shouldProcessChangeOnce) {
        DbInfo object = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject(CYCLE_IGNORE_MORE_KEY);
        if (object == null) {
            object = new DbInfo(0, CYCLE_IGNORE_MORE_KEY, moreDays + "");
            object.setProcessChangeOnce(shouldProcessChangeOnce);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(object);
        }
        else {
            object.setValue(moreDays + "");
            object.setProcessChangeOnce(shouldProcessChangeOnce);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(object);
        }
    }

    public static int getIgnoreMoreCycleDays() {
        int returnValue = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(CYCLE_IGNORE_MORE_KEY);
        if (returnValue == -1) {
            returnValue = CYCLE_IGNORE_MORE_DEFAULT;
        }
        return returnValue;
    }

    /**
     * Unlike the other getters, this one has no default. The raw result goes straight to the
     * caller, including -1 for an unset key.
     */
    public static int hasSetNoneIgnoreMaxCycleValue() {
        return ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(CYCLE_NONE_IGNORE_MORE_KEY);
    }

    public static void setNoneIgnoreMaxCycleValue(int value, boolean shouldProcessChangeOnce) {
        DbInfo object = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject(CYCLE_NONE_IGNORE_MORE_KEY);
        if (object == null) {
            object = new DbInfo(0, CYCLE_NONE_IGNORE_MORE_KEY, value + "");
            object.setProcessChangeOnce(shouldProcessChangeOnce);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(object);
        }
        else {
            object.setValue(value + "");
            object.setProcessChangeOnce(shouldProcessChangeOnce);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(object);
        }
    }

    public static int getStepsGoal() {
        // Falls back to Lifestyle.STEPS_GOAL when the lookup reports -1.
        int returnValue = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo("StepsGoalKey");

        if (returnValue == -1) {
            returnValue = Lifestyle.STEPS_GOAL;
        }
        return returnValue;
    }

    public static void setStepsGoal(int stepsGoal) {
        DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("StepsGoalKey");
        if (dbInfo == null) {
            dbInfo = new DbInfo(0, "StepsGoalKey", Integer.toString(stepsGoal));
            dbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
        }
        else {
            // The existing row is updated through setDbInfo with the key, the int value and true,
            // instead of changing the fetched object as the other setters do.
            ApplicationPeriodTrackerLite.getDatabaseUtilities().setDbInfo("StepsGoalKey", stepsGoal, true);
        }
    }

    public static float getWeightGoal() {
        // Starts at 0, so a missing row yields 0 rather than a Lifestyle default. Stored text that
        // is not a float would make Float.valueOf throw NumberFormatException.
        float returnValue = 0;
        DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("WeightGoalKey");
        if (dbInfo != null) {
            returnValue = Float.valueOf(dbInfo.getValue());
        }
        return returnValue;
    }

    public static void setWeightGoal(float weightGoal) {
        DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("WeightGoalKey");

        if (dbInfo == null) {
            // Float.toString stores 62.5f as "62.5" and 60f as "60.0", and getWeightGoal reads
            // both back with Float.valueOf.
            dbInfo = new DbInfo(0, "WeightGoalKey", Float.toString(weightGoal));
            dbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
        }
        else {
            dbInfo.setValue(Float.toString(weightGoal));
            dbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
        }
    }

    public static int getHeightGoal() {
        int returnValue = 0;
        DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("HeightKey");

        if (dbInfo != null) {
            try {
                // The stored text may be decimal, for example "170.5". Integer.valueOf rejects it,
                // and the catch parses it as a float and truncates it to 170.
                returnValue = Integer.valueOf(dbInfo.getValue());
            }
            catch (java.lang.NumberFormatException e) {
                float heightValue = Float.valueOf(dbInfo.getValue());
                returnValue = (int)heightValue;
            }
        }
        return returnValue;
    }

    public static void setHeightGoal(int height) {
        DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("HeightKey");

        if (dbInfo == null) {
            dbInfo = new DbInfo(0, "HeightKey", Integer.toString(height));
            dbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
        }
        else {
            dbInfo.setValue(Integer.toString(height));
            dbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
        }
    }

    public static int getSleepGoal() {
        // Falls back to Lifestyle.SLEEP_GOAL when the lookup reports -1. The value is returned in
        // the same unit setSleepGoal stored it, with no conversion.
        int returnValue = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo("SleepGoalKey");

        if (returnValue == -1) {
            returnValue = Lifestyle.SLEEP_GOAL;
        }
        return returnValue;
    }

    public static void setSleepGoal(int seconds) {
        DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("SleepGoalKey");

        if (dbInfo == null) {
            dbInfo = new DbInfo(0, "SleepGoalKey", Integer.toString(seconds));
            dbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
        }
        else {
            dbInfo.setValue(Integer.toString(seconds));
            dbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
        }
    }

    public static float getCalorieIntakeGoal() {
        // A missing row and an empty stored string both keep Lifestyle.CALORIE_GOAL. Otherwise the
        // text is parsed as a float.
        float returnValue = Lifestyle.CALORIE_GOAL;
        DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("CalorieIntakeGoalKey");
        if ((dbInfo != null) && (dbInfo.getValue().length() != 0)) {
            returnValue = Float.valueOf(dbInfo.getValue());
        }
        return returnValue;
    }

    public static void setCalorieIntakeGoal(float goal) {
        DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("CalorieIntakeGoalKey");

        if (dbInfo == null) {
            dbInfo = new DbInfo(0, "CalorieIntakeGoalKey", Float.toString(goal));
            dbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
        }
        else {
            dbInfo.setValue(Float.toString(goal));
            dbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
        }
    }

    public static int getWaterIntakeGoal() {
        // Falls back to Lifestyle.WATER_GOAL when the lookup reports -1.
        int returnValue = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo("WaterIntakeGoalKey");

        if (returnValue == -1) {
            returnValue = Lifestyle.WATER_GOAL;
        }
        return returnValue;
    }

    public static void setWaterIntakeGoal(int amount) {
        DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("WaterIntakeGoalKey");

        if (dbInfo == null) {
            dbInfo = new DbInfo(0, "WaterIntakeGoalKey", Integer.toString(amount));
            dbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
        }
        else {
            dbInfo.setValue(Integer.toString(amount));
            dbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
        }
    }

    public static int getWaterIntakeUnit() {
        // Falls back to Lifestyle.WATER_UNIT when the lookup reports -1, so the unit and the goal
        // each default on their own.
        int returnValue = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo("WaterIntakeUnitKey");

        if (returnValue == -1) {
            returnValue = Lifestyle.WATER_UNIT;
        }
        return returnValue;
    }

    public static void setWaterIntakeUnit(int unit) {
        DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("WaterIntakeUnitKey");

        if (dbInfo == null) {
            dbInfo = new DbInfo(0, "WaterIntakeUnitKey", Integer.toString(unit));
            dbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
        }
        else {
            dbInfo.setValue(Integer.toString(unit));
            dbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
        }
    }

    /**
     * Produces one tab-indented <db_info> element per row, with <key> and <value> children and no
     * enclosing root element, so the caller must wrap the result. Key and value text is appended
     * exactly as read. Returns an empty string when the database is unavailable or the table has
     * no rows.
     */
    public static String getBackupXMLString() {
        StringBuilder xmlString = new StringBuilder();

        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (db != null) {
            // SELECT * reads every row. Column positions are looked up by name on each row, so the
            // column order of the table does not matter.
            Cursor cursor = db.rawQuery("SELECT * FROM db_info", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int keyIndex = cursor.getColumnIndex("key");
                    int valueIndex = cursor.getColumnIndex("value");

                    String key = cursor.getString(keyIndex);
                    String value = cursor.getString(valueIndex);

                    xmlString.append("\t\t<db_info>\n");
                    xmlString.append("\t\t\t<key>");
                    xmlString.append(key);
                    xmlString.append("</key>\n");
                    xmlString.append("\t\t\t<value>");
                    xmlString.append(value);
                    xmlString.append("</value>\n");
                    xmlString.append("\t\t</db_info>\n");
                }
                // The cursor is closed only after the loop has visited every row.
                cursor.close();
            }
        }

        return xmlString.toString();
    }

    /**
     * Builds a flat JSON object that maps each key to its string value. If the table holds a key
     * twice, the later row replaces the earlier one, because put overwrites an existing mapping.
     */
    public static JSONObject getAllDbInfoJSONObject() {
        JSONObject json = new JSONObject();

        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT * FROM db_info", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int keyIndex = cursor.getColumnIndex("key");
                    int valueIndex = cursor.getColumnIndex("value");

                    String key = cursor.getString(keyIndex);
                    String value = cursor.getString(valueIndex);

                    try {
                        json.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                cursor.close();
            }
        }
        return json;
    }
}
