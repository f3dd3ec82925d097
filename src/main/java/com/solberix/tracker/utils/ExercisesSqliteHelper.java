/*
 * Keeps one shared SQLite helper for an exercises table and can replace the table's whole contents
 * with a JSON array from a server. getDatabase opens the database once and caches the handle.
 * isDBEmpty, clearDatabase and replaceContentsWithDataFromServer all go through that handle. The
 * replace runs the clear and the save of each parsed StandardExercise inside one transaction, so a
 * parse or SQLite failure rolls the clear back.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.StandardExercise;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExercisesSqliteHelper extends SQLiteOpenHelper {

    private static ExercisesSqliteHelper instance;
    private final Context myContext;
    private SQLiteDatabase sqLiteDatabase;
    private final static String dbNameFromAssets = "empty_exercises_android.db";
    private static final String DB_NAME = "standard_exercises.db";
    private static final int DB_VERSION = 1;

    /**
     * Lazily builds the single instance from the application context, so it is not tied to any
     * activity.
     */
    public static ExercisesSqliteHelper getInstance() {
        if (instance == null) {
            instance = new ExercisesSqliteHelper(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.beginTransaction();

            // Runs only when the database file does not exist yet. The unique index on std_id
            // rejects a second row with the same server id.
            db.execSQL("CREATE TABLE exercises (_id integer PRIMARY KEY,\n" +
                    "                std_id integer,\n" +
                    "                met float,\n" +
                    "        kind integer,\n" +
                    "        name text,\n" +
                    "        description text,\n" +
                    "        keywords text\n" +
                    "        );");
            db.execSQL("CREATE UNIQUE INDEX idx_exercises_std_id ON exercises (std_id);");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public synchronized void close() {
        if(sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }
        super.close();
    }

    public SQLiteDatabase getDatabase() {

        // Opened once and then reused. If opening throws, the error is only printed and null is
        // returned, which is why every caller here checks for null.
        if (sqLiteDatabase == null) {
            try {
                sqLiteDatabase = this.getWritableDatabase();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        return sqLiteDatabase;
    }

    private ExercisesSqliteHelper(Context context) {
        super(context, DB_NAME,
                null, DB_VERSION);

        this.myContext = context;
    }

    public boolean isDBEmpty() {

        if(getDatabase() != null) {
            // Any row at all makes the table non-empty. The cursor is closed on both paths.
            Cursor exercisesCursor = getDatabase().rawQuery("SELECT * from exercises", null);
            if(exercisesCursor != null && exercisesCursor.getCount() > 0) {
                exercisesCursor.close();
                return false;
            }
            if(exercisesCursor != null) {
                exercisesCursor.close();
            }
        }
        return true;
    }

    public void clearDatabase() {
        if(getDatabase() != null) {
            getDatabase().delete("exercises", null, null);
        }
    }

    private void saveServerDataAsDBEntries(String exercisesJSONString) throws JSONException {

        // An empty string adds nothing. Each element must be a JSON object carrying an id, which
        // is copied to std_id before the object becomes a StandardExercise. A missing id makes get
        // throw JSONException.
        if(exercisesJSONString.length() > 0) {
            JSONArray exercisesArray = new JSONArray(exercisesJSONString);

            for(int i=0; i<exercisesArray.length(); i++) {

                JSONObject exerciseObject = exercisesArray.optJSONObject(i);
                exerciseObject.put("std_id", exerciseObject.get("id"));

                StandardExercise standardExercise = StandardExercise.createWithJSONObject(exerciseObject);
                standardExercise.save();
            }
        }

    }

    public boolean replaceContentsWithDataFromServer(String data) {
        boolean isSuccessful = false;
        SQLiteDatabase db = getDatabase();
        if(db != null) {
            try {
                db.beginTransaction();

                // The clear happens inside the transaction, so a later JSON or SQLite error undoes
                // the delete. Example: if the third of five objects lacks an id, endTransaction
                // runs without setTransactionSuccessful, the deleted rows return and the method
                // returns false.
                if(!isDBEmpty()) {
                    clearDatabase();
                }
                saveServerDataAsDBEntries(data);
                isSuccessful = true;
                db.setTransactionSuccessful();
            } catch (SQLiteException | JSONException e) {
                DisplayLogger.instance().debugLog(true, "ExerciseSqliteHelper", "replaceContentsWithDataFromServer exception->" + e.getMessage());
            } finally {
                db.endTransaction();
            }
        }

        return isSuccessful;
    }
}
