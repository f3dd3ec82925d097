/*
 * Pairs a Fitbit activity id with its display name and stores that pair through
 * FitbitExerciseDBHelper. The key constants are the JSON keys that Exercise uses for its Fitbit
 * ids.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.lifestyle.FitbitExerciseDBHelper;

public class FitbitExercise {
    public static final String ACT_ID_KEY = "fb_act_id";
    public static final String LOG_ID_KEY = "fb_log_id";
    private String actId;
    private String name;
    /**
     * -1 until setProperties supplies a database row id; only insertWithId passes it to the
     * helper.
     */
    private int rowId = -1;

    public FitbitExercise() {
        actId = "";
        name = "";
    }


    public static FitbitExercise createFitbitExercise(int rowId, String actId, String name) {
        FitbitExercise exercise = new FitbitExercise();
        exercise.setProperties(rowId, actId, name);
        return exercise;
    }

    public void setProperties(int rowId, String actId, String name) {
        this.rowId = rowId;
        this.actId = actId;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void insert() {
        FitbitExerciseDBHelper.insertExercise(actId, name);
    }

    public void insertWithId() {
        FitbitExerciseDBHelper.insertExerciseWithId(rowId, actId, name);
    }

    /**
     * Passes only actId and name, so the helper receives no row id from this method.
     */
    public void update() {
        FitbitExerciseDBHelper.updateExercise(actId, name);
    }
}
