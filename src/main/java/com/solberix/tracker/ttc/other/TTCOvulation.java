/*
 * Stores one ovulation record and converts it between an SQLite "ovulations" table, JSON objects
 * and indented XML fragments. An instance comes from the field constructor, the JSON constructor
 * or the all-zero default. getJSONObject writes the same fifteen keys that the JSON constructor
 * reads. The static methods fetch the database from ApplicationPeriodTrackerLite on every call and
 * turn the rows into XML text or a JSONArray of records. getCompanionXMLStringForRelatedPeriods
 * first queries the periods table and then calls getXMLStringForDate once for each matching period
 * date.
 */
package com.solberix.tracker.ttc.other;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTCOvulation {
    /**
     * Row key. getAllTTCOvulationsInJSONArray fills it from the "_id" column, and neither XML
     * writer outputs it.
     */
    private int mId;
    /**
     * getXMLStringForDate compares the cycle column with a period's yyyymmdd value, so in that
     * lookup this field holds a yyyymmdd-shaped integer.
     */
    private int mCycle;
    private int mOvMaster;
    private int mOvMasterType;
    private int mOvTemp;
    /**
     * Only this field and mOvTempManualCoverline are floats. Every other value is an int flag or
     * code.
     */
    private float mOvTempCoverline;
    private int mOvTempType;
    private int mOvTempManual;
    private float mOvTempManualCoverline;
    private int mOvWatch;
    private int mOvOpk;
    private int mOvFm;
    private int mOvFerning;
    private int mOvManual;
    /**
     * JSON output and hasDifferenceInData include this field, but neither XML writer does, so a
     * restore from XML cannot carry it.
     */
    private int mDirty;

    /**
     * Sets every field to zero explicitly. These are also the values Java would give the fields by
     * default.
     */
    public TTCOvulation(){
        mId = 0;
        mCycle = 0;
        mOvMaster = 0;
        mOvMasterType = 0;
        mOvTemp = 0;
        mOvTempCoverline = 0.0f;
        mOvTempType = 0;
        mOvTempManual = 0;
        mOvTempManualCoverline = 0.0f;
        mOvWatch = 0;
        mOvOpk = 0;
        mOvFm = 0;
        mOvFerning = 0;
        mOvManual = 0;
        mDirty = 0;
    }

    /**
     * Takes the arguments in the order watch, opk, fm, ferning, which differs from the JSON key
     * order. Several int parameters sit next to each other, so swapped arguments still compile and
     * silently move values between fields.
     */
    public TTCOvulation( int id, int cycle, int ovMaster, int ovMasterType, int ovTemp, float ovTempCoverline,
                         int ovTempType, int ovTempManual, float ovTempManualCoverline, int ovWatch, int ovOpk,
                         int ovFm, int ovFerning,
                         int ovManual, int dirty ){
        mId = id;
        mCycle = cycle;
        mOvMaster = ovMaster;
        mOvMasterType = ovMasterType;
        mOvTemp = ovTemp;
        mOvTempCoverline = ovTempCoverline;
        mOvTempType = ovTempType;
        mOvTempManual = ovTempManual;
        mOvTempManualCoverline = ovTempManualCoverline;
        mOvWatch = ovWatch;
        mOvOpk = ovOpk;
        mOvFm = ovFm;
        mOvFerning = ovFerning;
        mOvManual = ovManual;
        mDirty = dirty;
    }

    /**
     * With a null argument the object stays all zero. A missing int key reads as 0 through optInt.
     * A missing coverline key reads as NaN through optDouble, and NaN survives the cast to float.
     */
    public TTCOvulation(JSONObject jsonOvulation) {
        if (jsonOvulation != null) {
            mId = jsonOvulation.optInt("id");
            mCycle = jsonOvulation.optInt("cycle");
            mOvMaster = jsonOvulation.optInt("ov_master");
            mOvMasterType = jsonOvulation.optInt("ov_master_type");
            mOvTemp = jsonOvulation.optInt("ov_temp");
            // A NaN coverline compares unequal to every value, NaN included, so
            // hasDifferenceInData reports a difference for it even against an identical copy.
            mOvTempCoverline = (float) jsonOvulation.optDouble(("ov_temp_coverline"));
            mOvTempType = jsonOvulation.optInt("ov_temp_type");
            mOvTempManual = jsonOvulation.optInt("ov_temp_manual");
            mOvTempManualCoverline = (float) jsonOvulation.optDouble(("ov_temp_manual_coverline"));
            mOvWatch = jsonOvulation.optInt("ov_watch");
            mOvOpk = jsonOvulation.optInt("ov_opk");
            mOvFm = jsonOvulation.optInt("ov_fm");
            mOvFerning = jsonOvulation.optInt("ov_ferning");
            mOvManual = jsonOvulation.optInt("ov_manual");
            mDirty = jsonOvulation.optInt("dirty");
        }
    }

    /**
     * Id and cycle are the only fields that can change after construction. Every other value is
     * fixed by the constructor that built the object.
     */
    public void setId(int id) {
        mId = id;
    }
    public void setCycle(int cycle) {
        mCycle = cycle;
    }

    public int getId() {
        return mId;
    }
    public int getCycle() {
        return mCycle;
    }
    public int getOvMaster() {
        return mOvMaster;
    }
    public int getOvMasterType() {
        return mOvMasterType;
    }
    public int getOvTemp() {
        return mOvTemp;
    }
    public float getOvTempCoverline() {
        return mOvTempCoverline;
    }
    public int getOvTempType() {
        return mOvTempType;
    }
    public int getOvTempManual() {
        return mOvTempManual;
    }
    public float getOvTempManualCoverline() {
        return mOvTempManualCoverline;
    }
    public int getOvWatch() {
        return mOvWatch;
    }
    public int getOvOpk() {
        return mOvOpk;
    }
    public int getOvFerning() {
        return mOvFerning;
    }
    public int getOvFm() {
        return mOvFm;
    }
    public int getOvManual() {
        return mOvManual;
    }
    public int getDirty() {
        return mDirty;
    }

    /**
     * The keys written here match the ones the JSON constructor reads, so a record with finite
     * coverlines round-trips through JSON unchanged. Each float widens to double on put, and the
     * constructor narrows it back with a cast.
     */
    public JSONObject getJSONObject(){
        JSONObject jsonOvulation = new JSONObject();
        try {
            jsonOvulation.put("id", mId);
            jsonOvulation.put("cycle", mCycle);
            jsonOvulation.put("ov_master", mOvMaster);
            jsonOvulation.put("ov_master_type", mOvMasterType);
            jsonOvulation.put("ov_temp", mOvTemp);
            // Android's JSONObject.put(String, double) throws for NaN or infinite values. If this
            // coverline is NaN, the catch below swallows the exception, and the object is returned
            // holding only id through ov_temp, without the remaining keys.
            jsonOvulation.put("ov_temp_coverline", mOvTempCoverline);
            jsonOvulation.put("ov_temp_type", mOvTempType);
            jsonOvulation.put("ov_temp_manual", mOvTempManual);
            jsonOvulation.put("ov_temp_manual_coverline", mOvTempManualCoverline);
            jsonOvulation.put("ov_watch", mOvWatch);
            jsonOvulation.put("ov_fm", mOvFm);
            jsonOvulation.put("ov_ferning", mOvFerning);
            jsonOvulation.put("ov_opk", mOvOpk);
            jsonOvulation.put("ov_manual", mOvManual);
            jsonOvulation.put("dirty", mDirty);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonOvulation;
    }

    /**
     * Returns false when the argument is null, which treats a missing record as no change.
     * Otherwise it is true as soon as any one of the fifteen fields differs. The floats are
     * compared with exact !=, so a tiny rounding gap counts as a difference.
     */
    public boolean hasDifferenceInData(TTCOvulation otherTtcOvulation){

        boolean hasDifference = false;

        if (otherTtcOvulation != null) {
            if ((mId != otherTtcOvulation.getId())
                    || (mCycle != otherTtcOvulation.getCycle())
                    || (mOvMaster != otherTtcOvulation.getOvMaster())
                    || (mOvMasterType != otherTtcOvulation.getOvMasterType())
                    || (mOvTemp != otherTtcOvulation.getOvTemp())
                    || (mOvTempCoverline != otherTtcOvulation.getOvTempCoverline())
                    || (mOvTempType != otherTtcOvulation.getOvTempType())
                    || (mOvTempManual != otherTtcOvulation.getOvTempManual())
                    || (mOvTempManualCoverline != otherTtcOvulation.getOvTempManualCoverline())
                    || (mOvWatch != otherTtcOvulation.getOvWatch())
                    || (mOvOpk != otherTtcOvulation.getOvOpk())
                    || (mOvFm != otherTtcOvulation.getOvFm())
                    || (mOvFerning != otherTtcOvulation.getOvFerning())
                    || (mOvManual != otherTtcOvulation.getOvManual())
                    || (mDirty != otherTtcOvulation.getDirty())) {
                hasDifference = true;
            }
        }

        return hasDifference;
    }

    /**
     * Writes one record as an indented ovulation element and leaves out id and dirty. All values
     * are numbers, so nothing needs escaping. A float prints in Java's default form, so 0 becomes
     * "0.0" and 36.5f becomes "36.5".
     */
    public String getXMLBackupString(){
        StringBuilder backupString = new StringBuilder();
        backupString.append("\t\t<ovulation>\n");
        backupString.append("\t\t\t<cycle>" + mCycle + "</cycle>\n");
        backupString.append("\t\t\t<ov_master>" + mOvMaster + "</ov_master>\n");
        backupString.append("\t\t\t<ov_master_type>" + mOvMasterType + "</ov_master_type>\n");
        backupString.append("\t\t\t<ov_temp>" + mOvTemp + "</ov_temp>\n");
        backupString.append("\t\t\t<ov_temp_coverline>" + mOvTempCoverline + "</ov_temp_coverline>\n");
        backupString.append("\t\t\t<ov_temp_type>" + mOvTempType + "</ov_temp_type>\n");
        backupString.append("\t\t\t<ov_temp_manual>" + mOvTempManual + "</ov_temp_manual>\n");
        backupString.append("\t\t\t<ov_temp_manual_coverline>" + mOvTempManualCoverline + "</ov_temp_manual_coverline>\n");
        backupString.append("\t\t\t<ov_watch>" + mOvWatch + "</ov_watch>\n");
        backupString.append("\t\t\t<ov_opk>" + mOvOpk + "</ov_opk>\n");
        backupString.append("\t\t\t<ov_fm>" + mOvFm + "</ov_fm>\n");
        backupString.append("\t\t\t<ov_ferning>" + mOvFerning + "</ov_ferning>\n");
        backupString.append("\t\t\t<ov_manual>" + mOvManual + "</ov_manual>\n");
        backupString.append("\t\t</ovulation>\n");

        return backupString.toString();
    }

    /**
     * Exports every row of the ovulations table, sorted by cycle ascending, using the same tag
     * layout as getXMLBackupString. The result is an empty string when the database is null or the
     * table has no rows.
     */
    public static String getBackupXMLString(){
        StringBuilder backupString = new StringBuilder();

        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (db != null) {
            String selectQuery = "SELECT * FROM ovulations ORDER BY cycle ASC";
            Cursor c    = db.rawQuery(selectQuery, null);
            if (c != null) {
                while (c.moveToNext()) {

                    // getColumnIndex returns -1 when the column is absent. Each lookup then falls
                    // back to 0, so a table missing a column still produces every tag instead of
                    // throwing.
                    int cycle                       = (c.getColumnIndex("cycle") == -1 ? 0 : c.getInt(c.getColumnIndex("cycle")));
                    int ovMaster                    = (c.getColumnIndex("ov_master") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_master")));
                    int ovMasterType                = (c.getColumnIndex("ov_master_type") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_master_type")));
                    int ovTemp                      = (c.getColumnIndex("ov_temp") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp")));
                    // The ternary mixes an int 0 with a float branch, so the fallback becomes 0.0f
                    // and prints as "0.0".
                    float ovTempCoverline           = (c.getColumnIndex("ov_temp_coverline") == -1 ? 0 : c.getFloat(c.getColumnIndex("ov_temp_coverline")));
                    int ovTempType                  = (c.getColumnIndex("ov_temp_type") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp_type")));
                    int ovTempManual                = (c.getColumnIndex("ov_temp_manual") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp_manual")));
                    float ovTempManualCoverline     = (c.getColumnIndex("ov_temp_manual_coverline") == -1 ? 0 : c.getFloat(c.getColumnIndex("ov_temp_manual_coverline")));
                    int ovWatch                     = (c.getColumnIndex("ov_watch") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_watch")));
                    int ovFm                        = (c.getColumnIndex("ov_fm") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_fm")));
                    int ovOpk                       = (c.getColumnIndex("ov_opk") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_opk")));
                    int ovFerning                   = (c.getColumnIndex("ov_ferning") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_ferning")));
                    int ovManual                    = (c.getColumnIndex("ov_manual") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_manual")));

                    // This block repeats the tags of getXMLBackupString with local values. A tag
                    // added to one writer must be added to the other two XML writers to keep the
                    // formats in step.
                    backupString.append("\t\t<ovulation>\n");
                    backupString.append("\t\t\t<cycle>" + cycle + "</cycle>\n");
                    backupString.append("\t\t\t<ov_master>" + ovMaster + "</ov_master>\n");
                    backupString.append("\t\t\t<ov_master_type>" + ovMasterType + "</ov_master_type>\n");
                    backupString.append("\t\t\t<ov_temp>" + ovTemp + "</ov_temp>\n");
                    backupString.append("\t\t\t<ov_temp_coverline>" + ovTempCoverline + "</ov_temp_coverline>\n");
                    backupString.append("\t\t\t<ov_temp_type>" + ovTempType + "</ov_temp_type>\n");
                    backupString.append("\t\t\t<ov_temp_manual>" + ovTempManual + "</ov_temp_manual>\n");
                    backupString.append("\t\t\t<ov_temp_manual_coverline>" + ovTempManualCoverline + "</ov_temp_manual_coverline>\n");
                    backupString.append("\t\t\t<ov_watch>" + ovWatch + "</ov_watch>\n");
                    backupString.append("\t\t\t<ov_opk>" + ovOpk + "</ov_opk>\n");
                    backupString.append("\t\t\t<ov_fm>" + ovFm + "</ov_fm>\n");
                    backupString.append("\t\t\t<ov_ferning>" + ovFerning + "</ov_ferning>\n");
                    backupString.append("\t\t\t<ov_manual>" + ovManual + "</ov_manual>\n");
                    backupString.append("\t\t</ovulation>\n");
                }
                c.close();
            }
        }
        return backupString.toString();
    }

    /**
     * Picks periods with type 0, 1 or 3 whose yyyymmdd is at or after the given value, newest
     * first. For each one it appends the ovulation rows whose cycle equals that yyyymmdd. A period
     * with no matching ovulation row adds nothing. Two period rows sharing one yyyymmdd append the
     * same ovulation block twice.
     */
    public static String getCompanionXMLStringForRelatedPeriods(int date) {
        StringBuilder backupString = new StringBuilder();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (db != null) {
            String selectQuery = "SELECT * from periods WHERE (type = 0 OR type = 1 OR type = 3) AND yyyymmdd >= ? ORDER BY yyyymmdd DESC";
            // The integer is passed as a string bind argument rather than spliced into the SQL
            // text.
            Cursor c = db.rawQuery(selectQuery, new String[]{(date + "")});
            if (c != null) {
                while (c.moveToNext()) {
                    int yyyymmdd = (c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd")));
                    // Each period row opens its own nested query while the outer cursor is still
                    // open, so the number of queries grows with the number of matching periods.
                    backupString.append(getXMLStringForDate(yyyymmdd));
                }
                // The outer cursor closes only after every nested lookup has finished and closed
                // its own cursor.
                c.close();
            }
        }
        return backupString.toString();
    }

    /**
     * Returns the XML for the ovulation rows whose cycle equals the given value. The layout
     * matches getBackupXMLString, which also omits id and dirty. No match, or a null database,
     * yields an empty string.
     */
    public static String getXMLStringForDate(int yyyymmdd){
        StringBuilder backupString = new StringBuilder();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (db != null) {
            String selectQuery = "SELECT * FROM ovulations WHERE cycle=?";
            // The value is bound as text; an empty result simply leaves the loop with nothing
            // appended.
            Cursor c    = db.rawQuery(selectQuery, new String[]{yyyymmdd+""});
            if (c != null) {
                while (c.moveToNext()) {

                    int cycle                       = (c.getColumnIndex("cycle") == -1 ? 0 : c.getInt(c.getColumnIndex("cycle")));
                    int ovMaster                    = (c.getColumnIndex("ov_master") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_master")));
                    int ovMasterType                = (c.getColumnIndex("ov_master_type") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_master_type")));
                    int ovTemp                      = (c.getColumnIndex("ov_temp") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp")));
                    float ovTempCoverline           = (c.getColumnIndex("ov_temp_coverline") == -1 ? 0 : c.getFloat(c.getColumnIndex("ov_temp_coverline")));
                    int ovTempType                  = (c.getColumnIndex("ov_temp_type") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp_type")));
                    int ovTempManual                = (c.getColumnIndex("ov_temp_manual") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp_manual")));
                    float ovTempManualCoverline     = (c.getColumnIndex("ov_temp_manual_coverline") == -1 ? 0 : c.getFloat(c.getColumnIndex("ov_temp_manual_coverline")));
                    int ovWatch                     = (c.getColumnIndex("ov_watch") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_watch")));
                    int ovFm                        = (c.getColumnIndex("ov_fm") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_fm")));
                    int ovOpk                       = (c.getColumnIndex("ov_opk") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_opk")));
                    int ovFerning                   = (c.getColumnIndex("ov_ferning") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_ferning")));
                    int ovManual                    = (c.getColumnIndex("ov_manual") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_manual")));

                    backupString.append("\t\t<ovulation>\n");
                    backupString.append("\t\t\t<cycle>" + cycle + "</cycle>\n");
                    backupString.append("\t\t\t<ov_master>" + ovMaster + "</ov_master>\n");
                    backupString.append("\t\t\t<ov_master_type>" + ovMasterType + "</ov_master_type>\n");
                    backupString.append("\t\t\t<ov_temp>" + ovTemp + "</ov_temp>\n");
                    backupString.append("\t\t\t<ov_temp_coverline>" + ovTempCoverline + "</ov_temp_coverline>\n");
                    backupString.append("\t\t\t<ov_temp_type>" + ovTempType + "</ov_temp_type>\n");
                    backupString.append("\t\t\t<ov_temp_manual>" + ovTempManual + "</ov_temp_manual>\n");
                    backupString.append("\t\t\t<ov_temp_manual_coverline>" + ovTempManualCoverline + "</ov_temp_manual_coverline>\n");
                    backupString.append("\t\t\t<ov_watch>" + ovWatch + "</ov_watch>\n");
                    backupString.append("\t\t\t<ov_opk>" + ovOpk + "</ov_opk>\n");
                    backupString.append("\t\t\t<ov_fm>" + ovFm + "</ov_fm>\n");
                    backupString.append("\t\t\t<ov_ferning>" + ovFerning + "</ov_ferning>\n");
                    backupString.append("\t\t\t<ov_manual>" + ovManual + "</ov_manual>\n");
                    backupString.append("\t\t</ovulation>\n");
                }
                c.close();
            }
        }
        return backupString.toString();
    }

    /**
     * Builds one JSON object per row, sorted by cycle ascending. Unlike the XML writers it
     * includes "_id" and dirty. Each row goes through the field constructor and getJSONObject, so
     * the keys match what the JSON constructor reads back.
     */
    public static JSONArray getAllTTCOvulationsInJSONArray() {
        JSONArray jsonOvulationsArray = new JSONArray();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (db != null) {
            String selectQuery = "SELECT * FROM ovulations ORDER BY cycle ASC";
            Cursor c    = db.rawQuery(selectQuery, null);
            if (c != null) {
                while (c.moveToNext()) {

                    // Reads the key from the "_id" column even though the JSON output names it
                    // "id".
                    int id                          = (c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id")));
                    int cycle                       = (c.getColumnIndex("cycle") == -1 ? 0 : c.getInt(c.getColumnIndex("cycle")));
                    int ovMaster                    = (c.getColumnIndex("ov_master") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_master")));
                    int ovMasterType                = (c.getColumnIndex("ov_master_type") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_master_type")));
                    int ovTemp                      = (c.getColumnIndex("ov_temp") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp")));
                    float ovTempCoverline           = (c.getColumnIndex("ov_temp_coverline") == -1 ? 0 : c.getFloat(c.getColumnIndex("ov_temp_coverline")));
                    int ovTempType                  = (c.getColumnIndex("ov_temp_type") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp_type")));
                    int ovTempManual                = (c.getColumnIndex("ov_temp_manual") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp_manual")));
                    float ovTempManualCoverline     = (c.getColumnIndex("ov_temp_manual_coverline") == -1 ? 0 : c.getFloat(c.getColumnIndex("ov_temp_manual_coverline")));
                    int ovWatch                     = (c.getColumnIndex("ov_watch") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_watch")));
                    int ovFm                        = (c.getColumnIndex("ov_fm") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_fm")));
                    int ovOpk                       = (c.getColumnIndex("ov_opk") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_opk")));
                    int ovFerning                   = (c.getColumnIndex("ov_ferning") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_ferning")));
                    int ovManual                    = (c.getColumnIndex("ov_manual") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_manual")));
                    // dirty is read here and nowhere in the XML paths, so it is kept only through
                    // JSON.
                    int dirty                       = (c.getColumnIndex("dirty") == -1 ? 0 : c.getInt(c.getColumnIndex("dirty")));

                    // Arguments follow the constructor's order, with watch, opk, fm and ferning in
                    // that sequence. A NaN or infinite coverline in a row yields a partial object,
                    // as getJSONObject explains.
                    jsonOvulationsArray.put(new TTCOvulation( id, cycle, ovMaster, ovMasterType, ovTemp,
                            ovTempCoverline, ovTempType, ovTempManual, ovTempManualCoverline, ovWatch, ovOpk,
                            ovFm, ovFerning, ovManual, dirty ).getJSONObject());
                }
            }
            c.close();

        }
        // When the database is null the array is returned empty, never null.
        return jsonOvulationsArray;
    }
}
