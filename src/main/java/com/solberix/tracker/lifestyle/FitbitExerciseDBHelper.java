/*
 * Stores exercise names keyed by an activity id string in the fitbit_exercises table and writes
 * them out as backup XML. Every method fetches the database from the application's database
 * utilities. When no database is available, each returns a neutral value: -1, 0 or an empty
 * string. isExercisePresent builds on getExerciseNameForActId.
 */
package com.solberix.tracker.lifestyle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

public class FitbitExerciseDBHelper {
    public static final String TABLE_NAME = "fitbit_exercises";

    public static long insertExercise(String actId,String name){

        ContentValues cv = new ContentValues();
        cv.put("act_id",actId);
        cv.put("name",name);
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if(db!=null) {
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, so callers get -1
            // both for an insert error and for a missing database.
            return db.insert(TABLE_NAME, null, cv);
        }
        return -1;

    }
    /**
     * Same as insertExercise, but the given _id is written too.
     */
    public static long insertExerciseWithId(int id,String actId,String name){

        ContentValues cv = new ContentValues();
        cv.put("_id",id);
        cv.put("act_id",actId);
        cv.put("name",name);
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if(db!=null) {
            return db.insert(TABLE_NAME,null,cv);
        }
        return -1;
    }

    public static int updateExercise(String actId,String name){
        ContentValues cv = new ContentValues();
        cv.put("name",name);
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if(db!=null) {
            // Only the name changes; the result is the number of rows whose act_id matched, and 0
            // when none did.
            return db.update(TABLE_NAME, cv, "act_id=?", new String[]{actId});
        }
        return 0;
    }

    public static boolean isExercisePresent(String actId){
        String name = getExerciseNameForActId(actId);
        // An act id whose stored name is empty counts as absent.
        return (name.length() > 0 );
    }

    public static String getExerciseNameForActId(String actId) {
        String name = "";
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if(db != null) {
            String query = "SELECT name from " + TABLE_NAME + " WHERE act_id = ?";
            Cursor c = db.rawQuery(query, new String[]{actId});
            if (c != null) {
                // If several rows share the act id, the name from the last row read wins.
                while (c.moveToNext()) {
                    name = c.getString(c.getColumnIndex("name"));
                }
                c.close();
            }
        }
        return name;
    }

    public static String getBackupXMLString(){
        StringBuilder xmlStringBuilder = new StringBuilder();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if(db != null) {
            // Only act_id and name are written out; _id is left out of the backup.
            String query = "SELECT * from " + TABLE_NAME;
            Cursor c = db.rawQuery(query, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String actId = c.getString(c.getColumnIndex("act_id"));
                    String name = c.getString(c.getColumnIndex("name"));
                    String actString = "<act_id>" + actId + "</act_id>";
                    // The name is wrapped in CDATA so markup characters in it stay literal, while
                    // act_id is written raw.
                    String nameString = "<name><![CDATA[" + name + "]]></name>";
                    xmlStringBuilder.append("<fitbit_exercise>");
                    xmlStringBuilder.append(actString);
                    xmlStringBuilder.append(nameString);
                    xmlStringBuilder.append("</fitbit_exercise>");
                }
                c.close();
            }
        }
        // One fitbit_exercise element per row, concatenated with no root element or separators; an
        // empty table or a missing database gives an empty string.
        return (xmlStringBuilder.toString());
    }
}
