/*
 * Describes one catalog exercise (std id, MET value, name, description, keywords, kind) and reads
 * and writes the "exercises" table of the database from ExercisesSqliteHelper's shared instance.
 * Instances come only from the two static factories, built either from separate values or from a
 * JSON object. The list queries turn each matching row into a new object through createWithParams.
 * The std_id lookups each read a single column. When the helper has no database, every database
 * method returns its default: -1, an empty list, 0 or "".
 */
package com.solberix.tracker.container;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.tracker.utils.ExercisesSqliteHelper;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class StandardExercise implements Serializable {

    /**
     * These names are used both to build the ContentValues for inserts and to look up cursor
     * columns by name, so they must match the table schema.
     */
    public static final String ID_COLUMN = "id";
    public static final String STD_ID_COLUMN = "std_id";
    public static final String MET_COLUMN = "met";
    public static final String NAME_COLUMN = "name";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final String KEYWORDS_COLUMN = "keywords";
    public static final String KIND_COLUMN = "kind";


    private static final String TABLE_NAME = "exercises";

    /**
     * An instance starts with these zero and empty values, and a factory then overwrites all six
     * fields through setParameters.
     */
    private int std_id = 0;
    private float met = 0;
    private String name = "";
    private String description = "";
    private String keywords = "";
    private int kind = 0;



    public static StandardExercise createWithParams(int std_id, float met, String name, String description, String keywords, int kind) {

        StandardExercise newExercise = new StandardExercise();
        newExercise.setParameters(std_id, met, name, description, keywords, kind);

        return newExercise;
    }

    /**
     * Missing keys become 0 for the ints and "" for the strings. A missing met becomes NaN,
     * because org.json's optDouble without a fallback returns NaN.
     */
    public static StandardExercise createWithJSONObject(JSONObject parameters) {
        StandardExercise newExercise = new StandardExercise();
        newExercise.setDetailsFromJSONObject(parameters);

        return newExercise;
    }



    /**
     * Private, so code outside this class has to use the factories.
     */
    private StandardExercise() {


    }

    private void setParameters(int std_id, float met, String name, String description, String keywords, int kind) {
        this.std_id = std_id;
        this.met = met;
        this.name = name;
        this.description = description;
        this.keywords = keywords;
        this.kind = kind;
    }

    public int getStdId() {
        return this.std_id;
    }

    public float getMet() {
        return this.met;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getKeywords() {
        return this.keywords;
    }

    public int getKind() {
        return this.kind;
    }

    public void setDetailsFromJSONObject(JSONObject detailInfo) {
        this.setParameters(detailInfo.optInt("std_id"), (float) detailInfo.optDouble("met"), detailInfo.optString("name"), detailInfo.optString("description"),
                detailInfo.optString("keywords"), detailInfo.optInt("kind"));
    }

    /**
     * The row is inserted without an id column. The return value is the new row id, or -1 when
     * there is no database. insertOrThrow throws an SQLException on failure instead of returning
     * -1.
     */
    public long save() {

        long newId = -1;

        ContentValues newExercise = new ContentValues();

        newExercise.put(StandardExercise.STD_ID_COLUMN, this.std_id);
        newExercise.put(MET_COLUMN, this.met);
        newExercise.put(NAME_COLUMN, this.name);
        newExercise.put(DESCRIPTION_COLUMN, this.description);
        newExercise.put(KEYWORDS_COLUMN, this.keywords);
        newExercise.put(KIND_COLUMN, this.kind);

        ExercisesSqliteHelper dbHelper = ExercisesSqliteHelper.getInstance();
        SQLiteDatabase db = dbHelper.getDatabase();

        if (db != null) {
            newId = db.insertOrThrow(TABLE_NAME, null, newExercise);
        }

        return newId;
    }

    /**
     * Reads every row of the table in cursor order. Column indexes are looked up by name for each
     * row. No database or an empty table gives an empty list.
     */
    public static ArrayList<StandardExercise> getAllList() {

        ArrayList<StandardExercise> allList = new ArrayList<StandardExercise>();
        ExercisesSqliteHelper dbHelper = ExercisesSqliteHelper.getInstance();
        SQLiteDatabase db = dbHelper.getDatabase();

        if (db != null) {
            Cursor c = db.rawQuery("SELECT * from " + TABLE_NAME, null);

            if (c != null) {

                while (c.moveToNext()) {

                    int std_id = c.getInt(c.getColumnIndex(StandardExercise.STD_ID_COLUMN));
                    float met = c.getFloat(c.getColumnIndex(StandardExercise.MET_COLUMN));
                    String name = c.getString(c.getColumnIndex(StandardExercise.NAME_COLUMN));
                    String description = c.getString(c.getColumnIndex(StandardExercise.DESCRIPTION_COLUMN));
                    String keywords = c.getString(c.getColumnIndex(StandardExercise.KEYWORDS_COLUMN));
                    int kind = c.getInt(c.getColumnIndex(StandardExercise.KIND_COLUMN));

                    StandardExercise newExercise = StandardExercise.createWithParams(std_id, met, name, description, keywords, kind);

                    allList.add(newExercise);

                }
                c.close();
            }
        }

        return allList;
    }

    /**
     * The text is wrapped in % on both sides and passed as a bound argument, so it is matched as a
     * substring anywhere in the name. For example, "run" matches a name containing "Running",
     * since SQLite's LIKE ignores ASCII case by default. Any % or _ inside searchText still act as
     * wildcards. The distinct flag collapses rows that are identical in every column.
     */
    public static ArrayList<StandardExercise> searchExerciseNamesWithSearchText(String searchText) {

        ArrayList<StandardExercise> allList = new ArrayList<StandardExercise>();
        ExercisesSqliteHelper dbHelper = ExercisesSqliteHelper.getInstance();
        SQLiteDatabase db = dbHelper.getDatabase();

        if (db != null) {
            String wildCardSearchText = "%" + searchText + "%";

            Cursor c = db.query(true, TABLE_NAME, null, StandardExercise.NAME_COLUMN + " LIKE ?",
                    new String[]{wildCardSearchText}, null, null, null, null);

            if (c != null) {

                while (c.moveToNext()) {

                    int std_id = c.getInt(c.getColumnIndex(StandardExercise.STD_ID_COLUMN));
                    float met = c.getFloat(c.getColumnIndex(StandardExercise.MET_COLUMN));
                    String name = c.getString(c.getColumnIndex(StandardExercise.NAME_COLUMN));
                    String description = c.getString(c.getColumnIndex(StandardExercise.DESCRIPTION_COLUMN));
                    String keywords = c.getString(c.getColumnIndex(StandardExercise.KEYWORDS_COLUMN));
                    int kind = c.getInt(c.getColumnIndex(StandardExercise.KIND_COLUMN));

                    StandardExercise newExercise = StandardExercise.createWithParams(std_id, met, name, description, keywords, kind);

                    allList.add(newExercise);

                }
                c.close();
            }
        }

        return allList;
    }

    /**
     * Same substring match as the name search but on the description column, and without distinct,
     * so duplicate rows are kept.
     */
    public static ArrayList<StandardExercise> searchExerciseDescriptionWithSearchText(String searchText) {

        ArrayList<StandardExercise> allList = new ArrayList<StandardExercise>();
        ExercisesSqliteHelper dbHelper = ExercisesSqliteHelper.getInstance();
        SQLiteDatabase db = dbHelper.getDatabase();

        if (db != null){

            String wildCardSearchText = "%" + searchText + "%";

            Cursor c = db.query(TABLE_NAME, null, StandardExercise.DESCRIPTION_COLUMN + " like ?",
                    new String[]{wildCardSearchText}, null, null, null, null);

            if (c != null) {
                while (c.moveToNext()) {
                    int std_id = c.getInt(c.getColumnIndex(StandardExercise.STD_ID_COLUMN));
                    float met = c.getFloat(c.getColumnIndex(StandardExercise.MET_COLUMN));
                    String name = c.getString(c.getColumnIndex(StandardExercise.NAME_COLUMN));
                    String description = c.getString(c.getColumnIndex(StandardExercise.DESCRIPTION_COLUMN));
                    String keywords = c.getString(c.getColumnIndex(StandardExercise.KEYWORDS_COLUMN));
                    int kind = c.getInt(c.getColumnIndex(StandardExercise.KIND_COLUMN));

                    StandardExercise newExercise = StandardExercise.createWithParams(std_id, met, name, description, keywords, kind);
                    allList.add(newExercise);

                }
                c.close();
            }

        }
        return allList;
    }

    /**
     * Same substring match, applied to the keywords column.
     */
    public static ArrayList<StandardExercise> searchExerciseKeywordsWithSearchText(String searchText) {

        ArrayList<StandardExercise> allList = new ArrayList<StandardExercise>();
        ExercisesSqliteHelper dbHelper = ExercisesSqliteHelper.getInstance();
        SQLiteDatabase db = dbHelper.getDatabase();

        if (db != null){

            Cursor c = db.query(TABLE_NAME, null, StandardExercise.KEYWORDS_COLUMN + " like ?",
                    new String[]{"%" + searchText + "%"}, null, null, null, null);

            if (c != null) {
                while (c.moveToNext()){
                    int std_id = c.getInt(c.getColumnIndex(StandardExercise.STD_ID_COLUMN));
                    float met = c.getFloat(c.getColumnIndex(StandardExercise.MET_COLUMN));
                    String name = c.getString(c.getColumnIndex(StandardExercise.NAME_COLUMN));
                    String description = c.getString(c.getColumnIndex(StandardExercise.DESCRIPTION_COLUMN));
                    String keywords = c.getString(c.getColumnIndex(StandardExercise.KEYWORDS_COLUMN));
                    int kind = c.getInt(c.getColumnIndex(StandardExercise.KIND_COLUMN));

                    StandardExercise newExercise = StandardExercise.createWithParams(std_id, met, name, description, keywords, kind);
                    allList.add(newExercise);
                }
                c.close();
            }

        }
        return allList;
    }

    /**
     * Reads only the met column for rows with this std_id. If several rows match, the last one
     * read wins. No match leaves 0.0.
     */
    public static float getMetValueForExercise(int std_id) {

        float met = 0.0f;

        ExercisesSqliteHelper dbHelper = ExercisesSqliteHelper.getInstance();
        SQLiteDatabase db = dbHelper.getDatabase();

        if (db != null){
            Cursor c = db.query( TABLE_NAME, new String[] { StandardExercise.MET_COLUMN },
                    StandardExercise.STD_ID_COLUMN + " = ?",  new String[] { Integer.toString(std_id) }, null, null, null, null);

            if (c != null){
                while (c.moveToNext()){
                    met = c.getFloat(c.getColumnIndex(StandardExercise.MET_COLUMN));
                }

                c.close();
            }
        }

        return met;

    }

    /**
     * Same single-column lookup for the name. With several matches the last row wins, and with
     * none the result is "".
     */
    public static String getNameForExercise(int std_id) {

        String name = "";

        ExercisesSqliteHelper dbHelper = ExercisesSqliteHelper.getInstance();
        SQLiteDatabase db = dbHelper.getDatabase();

        if (db != null){
            Cursor c = db.query( TABLE_NAME, new String[] { StandardExercise.NAME_COLUMN },
                    StandardExercise.STD_ID_COLUMN + " = ?",  new String[] { Integer.toString(std_id) }, null, null, null, null);

            if (c != null){
                while (c.moveToNext()){
                    name = c.getString(c.getColumnIndex(StandardExercise.NAME_COLUMN));
                }

                c.close();
            }
        }

        return name;

    }

}
