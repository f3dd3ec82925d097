/*
 * Holds one record's lifestyle entries in five lists (exercise, nutrition, sleep, steps, water)
 * and turns them into display text, XML backup fragments, JSON arrays and numeric totals. The
 * lists are filled in one of three ways: copied from another instance, replaced through the
 * setters, or parsed from a JSON string by getLifestyleAttributes. The summary methods read the
 * totals computed by the getTotal methods and format them through string resources obtained from
 * CommonUtils.getCommonContext(). The getters hand out the live lists, so any caller that holds
 * one shares state with this object.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lifestyle {

    /*  Stores the lifestyle details */
    private ArrayList<Exercise> exerciseNoteList = new ArrayList<Exercise> ();
    /**
     * The lists are created once and never reassigned; every setter, loader and reset mutates them
     * in place, so a list reference obtained earlier still reflects later changes.
     */
    private ArrayList<Nutrition> nutritionNoteList = new ArrayList<Nutrition> ();
    private ArrayList<Sleep> sleepNoteList = new ArrayList<Sleep> ();
    private ArrayList<Step> stepNoteList = new ArrayList<Step> ();
    private ArrayList<Water> waterNoteList = new ArrayList<Water> ();

    /**
     * Makes this object hold the same entries as the given one; the entry objects themselves are
     * shared by reference, not duplicated.
     */
    public void setProperties(Lifestyle lifestyle) {

        // Clearing first makes the result a replacement rather than an append onto existing
        // entries.
        resetAllContents();

        exerciseNoteList.addAll(lifestyle.getExerciseNoteList());
        nutritionNoteList.addAll(lifestyle.getNutritionNoteList());
        sleepNoteList.addAll(lifestyle.getSleepNoteList());
        stepNoteList.addAll(lifestyle.getStepNoteList());
        waterNoteList.addAll(lifestyle.getWaterNoteList());
    }

    /**
     * Empties all five lists in place; hasContents() returns false afterwards.
     */
    public void resetAllContents(){
        exerciseNoteList.clear();
        nutritionNoteList.clear();
        sleepNoteList.clear();
        stepNoteList.clear();
        waterNoteList.clear();
    }

    /**
     * Returns the internal list itself, so adding to or removing from it changes this object
     * directly.
     */
    public ArrayList<Exercise> getExerciseNoteList() {
        return this.exerciseNoteList;
    }

    public ArrayList<Nutrition> getNutritionNoteList() {
        return this.nutritionNoteList;
    }

    public ArrayList<Sleep> getSleepNoteList() {
        return this.sleepNoteList;
    }

    public ArrayList<Step> getStepNoteList() {
        return this.stepNoteList;
    }

    public ArrayList<Water> getWaterNoteList() {
        return this.waterNoteList;
    }

    /**
     * The identity check matters because clearing the list and then adding from that same list
     * would leave it empty. A null argument throws NullPointerException from addAll after the list
     * has already been cleared.
     */
    public void setExerciseNoteList(final ArrayList<Exercise> exercises){
        if (exercises == exerciseNoteList) return;
        exerciseNoteList.clear();
        exerciseNoteList.addAll(exercises);
    }

    /**
     * Same copy rules as setExerciseNoteList, applied to the nutrition list.
     */
    public void setNutritionNoteList(final ArrayList<Nutrition> nutritions) {
        if (nutritions == nutritionNoteList) return;
        nutritionNoteList.clear();
        nutritionNoteList.addAll(nutritions);
    }

    /**
     * Same copy rules as setExerciseNoteList, applied to the sleep list.
     */
    public void setSleepNoteList(final ArrayList<Sleep> sleep) {
        if (sleep == sleepNoteList) return;
        sleepNoteList.clear();
        sleepNoteList.addAll(sleep);
    }

    /**
     * Same copy rules as setExerciseNoteList, applied to the step list.
     */
    public void setStepNoteList(final ArrayList<Step> steps) {
        if (steps == stepNoteList) return;
        stepNoteList.clear();
        stepNoteList.addAll(steps);
    }

    /**
     * Same copy rules as setExerciseNoteList, applied to the water list.
     */
    public void setWaterNoteList(final ArrayList<Water> waterIntake) {
        if (waterIntake == waterNoteList) return;
        waterNoteList.clear();
        waterNoteList.addAll(waterIntake);
    }

    /**
     * Joins the non-empty parts in a fixed order (sleep, calories consumed, steps with distance,
     * each exercise, water), then prefixes the lifestyle label. Returns "" when no part is
     * present. For example, a sleep part A and a water part B build "A, B, "; the trailing
     * separator is then trimmed, giving "<label>: A, B".
     */
    public String getLifeStyleCalendarSummaryNote() {
        final String COMMA_AND_SPACE = ", ";
        final String WHITE_SPACE = " ";
        float totalCaloriesConsumed = 0.0f;

        StringBuilder lifestyleStringBuilder = new StringBuilder();

        // An empty conversion result is treated as nothing to show, so the sleep part is omitted.
        String hoursSleep = Sleep.convertToHoursMinute(getTotalSleep());
        if(hoursSleep.length()>0) {
            lifestyleStringBuilder.append(CommonUtils.getCommonContext().getString(R.string.sleep_hours_calendar_display, hoursSleep));
            lifestyleStringBuilder.append(COMMA_AND_SPACE);
        }

        totalCaloriesConsumed = getTotalCaloriesConsumed();
        // Only a positive total is shown; the float is passed as the format argument of the
        // resource string.
        if(totalCaloriesConsumed>0) {
            lifestyleStringBuilder.append(CommonUtils.getCommonContext().getString(R.string.nutrition_calories_consumed_calendar_display, totalCaloriesConsumed));
            lifestyleStringBuilder.append(COMMA_AND_SPACE);
        }

        // Distance is added only inside this step check, so distance is never shown without a step
        // count.
        String stepStringDisplay = Step.getStepsCountString(getTotalSteps());
        if(stepStringDisplay.length() > 0) {
            lifestyleStringBuilder.append(stepStringDisplay);
            lifestyleStringBuilder.append(WHITE_SPACE);
            lifestyleStringBuilder.append("(");
            lifestyleStringBuilder.append(Step.getDistanceCountString(getTotalDistance()));
            lifestyleStringBuilder.append(")");
            lifestyleStringBuilder.append(COMMA_AND_SPACE);
        }

        // Every exercise adds its display text and a separator, even when that text is empty.
        for(int i = 0; i < exerciseNoteList.size(); ++i) {
            Exercise ex = exerciseNoteList.get(i);
            String calendarDisplay = ex.getCalendarDisplay();
            lifestyleStringBuilder.append(calendarDisplay).append(COMMA_AND_SPACE);
        }
        String waterString = Water.getWaterIntakeString(getTotalWaterAmount());
        if(waterString.length()>0) {
            lifestyleStringBuilder.append(waterString);
            lifestyleStringBuilder.append(WHITE_SPACE);
            lifestyleStringBuilder.append(CommonUtils.getCommonContext().getString(R.string.water_text));
            lifestyleStringBuilder.append(COMMA_AND_SPACE);
        }

        String returnValue = "";
        if(lifestyleStringBuilder.length() > 0) {
            returnValue = CommonUtils.getCommonContext().getString(R.string.lifestyle_text) + ": ";
            // Removes the final ", ". This is valid because every part appended above ends with
            // that two-character separator, so a non-empty builder is always at least two
            // characters long.
            lifestyleStringBuilder.delete(lifestyleStringBuilder.length() - 2, lifestyleStringBuilder.length());
            returnValue = returnValue + (lifestyleStringBuilder.toString());
        }
        return returnValue;
    }

    /**
     * Sleep part of the combined summary on its own, without a label or separator; returns "" when
     * there is nothing to show.
     */
    public String getSleepCalendarSummaryNote(){
        String hoursSleep = Sleep.convertToHoursMinute(getTotalSleep());
        return hoursSleep.length()>0?CommonUtils.getCommonContext().getString(R.string.sleep_hours_calendar_display, hoursSleep):"";
    }

    /**
     * Calories-consumed part on its own; returns "" unless the rounded total is greater than zero.
     */
    public String getCaloriesConsumedCalendarSummaryNote(){
         float totalCaloriesConsumed = getTotalCaloriesConsumed();
         return totalCaloriesConsumed>0?CommonUtils.getCommonContext().getString(R.string.nutrition_calories_consumed_calendar_display,totalCaloriesConsumed):"";
    }

    /**
     * Step count followed by distance in parentheses. No separator is appended here, so nothing
     * needs trimming.
     */
    public String getStepsCalendarSummaryNote(){
        final String WHITE_SPACE = " ";
        StringBuilder lifestyleStringBuilder = new StringBuilder();
        String stepStringDisplay = Step.getStepsCountString(getTotalSteps());
        if(stepStringDisplay.length() > 0) {
            lifestyleStringBuilder.append(stepStringDisplay);
            lifestyleStringBuilder.append(WHITE_SPACE);
            lifestyleStringBuilder.append("(");
            lifestyleStringBuilder.append(Step.getDistanceCountString(getTotalDistance()));
            lifestyleStringBuilder.append(")");
        }
        return lifestyleStringBuilder.toString();
    }

    /**
     * Joins the exercise display texts with ", " and trims the trailing separator. For example, X
     * and Y give "X, Y"; an empty list gives "".
     */
    public String getExerciseCalendarSummaryNote(){
        final String COMMA_AND_SPACE = ", ";
        StringBuilder lifestyleStringBuilder = new StringBuilder();
        for(int i = 0; i < exerciseNoteList.size(); ++i) {
            Exercise ex = exerciseNoteList.get(i);
            String calendarDisplay = ex.getCalendarDisplay();
            lifestyleStringBuilder.append(calendarDisplay).append(COMMA_AND_SPACE);
        }
        if(lifestyleStringBuilder.length()>0){
            lifestyleStringBuilder.delete(lifestyleStringBuilder.length() - 2, lifestyleStringBuilder.length());
        }
        return lifestyleStringBuilder.toString();
    }

    /**
     * Water amount text followed by the water label, or "" when the amount string is empty.
     */
    public String getWaterCalendarSummaryNote(){
        final String WHITE_SPACE = " ";
        StringBuilder lifestyleStringBuilder = new StringBuilder();
        String waterString = Water.getWaterIntakeString(getTotalWaterAmount());
        if(waterString.length()>0) {
            lifestyleStringBuilder.append(waterString);
            lifestyleStringBuilder.append(WHITE_SPACE);
            lifestyleStringBuilder.append(CommonUtils.getCommonContext().getString(R.string.water_text));
        }
        return lifestyleStringBuilder.toString();
    }

    /**
     * Emits a wrapper element only for categories that have entries, in the order sleep,
     * nutrition, exercise, steps, water, which differs from the order used by the summary text.
     * Each entry contributes its own XML text, and an empty object yields "".
     */
    public String getXMLBackupString(){
        StringBuilder builder = new StringBuilder();
        if(sleepNoteList.size()>0){
            builder.append("\t\t\t<sleep_infos>\n");
            for(final Sleep sleep:sleepNoteList){
                builder.append(sleep.getXMLBackupString());
            }
            builder.append("\t\t\t</sleep_infos>\n");
        }
        if(nutritionNoteList.size()>0){
            builder.append("\t\t\t<nutrition_infos>\n");
            for(final Nutrition nutrition:nutritionNoteList){
                builder.append(nutrition.getXMLBackupString());
            }
            builder.append("\t\t\t</nutrition_infos>\n");
        }
        if(exerciseNoteList.size()>0){
            builder.append("\t\t\t<exercise_infos>\n");
            for(final Exercise exercise:exerciseNoteList){
                builder.append(exercise.getXMLBackupString());
            }
            builder.append("\t\t\t</exercise_infos>\n");
        }
        if(stepNoteList.size()>0){
            builder.append("\t\t\t<step_infos>\n");
            for(final Step step:stepNoteList){
                builder.append(step.getXMLBackupString());
            }
            builder.append("\t\t\t</step_infos>\n");
        }
        if(waterNoteList.size()>0){
            builder.append("\t\t\t<water_infos>\n");
            for(final Water water:waterNoteList){
                builder.append(water.getXMLBackupString());
            }
            builder.append("\t\t\t</water_infos>\n");
        }
        return builder.toString();
    }

    /**
     * Despite its name, this mutates the object: each category is replaced only when its key text
     * appears in otherData, and is otherwise left unchanged. The string is parsed once per
     * category. A null argument throws NullPointerException from contains().
     */
    public void getLifestyleAttributes(String otherData) {
         getExerciseInfoAttributes(otherData);
         getNutritionInfoAttributes(otherData);
         getSleepInfoAttributes(otherData);
         getStepInfoAttributes(otherData);
         getWaterInfoAttributes(otherData);
    }

    /**
     * Entries whose JSON is null are skipped, so the array can be shorter than the list.
     * getJSONDetails() is called a second time to obtain the value that is stored.
     */
    public JSONArray getExerciseJSONObject() {
        JSONArray exerciseJSONArray = new JSONArray();
        for(Exercise exercise: exerciseNoteList) {
            if(exercise.getJSONDetails() != null)
                exerciseJSONArray.put(exercise.getJSONDetails());
        }
        return exerciseJSONArray;
    }

    /**
     * Collects each nutrition entry's JSON, skipping nulls, so the array can have fewer elements
     * than the list.
     */
    public JSONArray getNutritionJSONObject() {
        JSONArray nutritionJSONArray = new JSONArray();
        for(Nutrition nutrition: nutritionNoteList) {
            JSONObject otherDataJSON = nutrition.getOtherDataJSON();
            if(otherDataJSON != null)
                nutritionJSONArray.put(otherDataJSON);
        }
        return nutritionJSONArray;
    }

    /**
     * Same skip-null collection for sleep entries, with a debug log line for each object added.
     */
    public JSONArray getSleepJSONObject() {
        JSONArray sleepJSONArray = new JSONArray();
        for(Sleep sleep: sleepNoteList) {
            JSONObject otherDataJSON = sleep.getOtherDataJSON();
            if(otherDataJSON != null) {
                  DisplayLogger.instance().debugLog(false, "Lifestyle", "getSleepJSONObject-> " + otherDataJSON.toString());
                  sleepJSONArray.put(otherDataJSON);
            }
        }
        return sleepJSONArray;
    }

    /**
     * Same skip-null collection for step entries.
     */
    public JSONArray getStepJSONObject() {
        JSONArray stepJSONArray = new JSONArray();
        for(Step step: stepNoteList) {
            JSONObject otherDataJSON = step.getOtherDataJSON();
            if(otherDataJSON != null) {
                stepJSONArray.put(otherDataJSON);
            }
        }
        return stepJSONArray;
    }

    /**
     * Same skip-null collection for water entries.
     */
    public JSONArray getWaterJSONObject() {
        JSONArray waterJSONArray = new JSONArray();
        for(Water water: waterNoteList) {
            JSONObject otherDataJSON = water.getOtherDataJSON();
            if(otherDataJSON != null)
                waterJSONArray.put(otherDataJSON);
        }
        return waterJSONArray;
    }

    public static final float CALORIE_GOAL = 2000.0f;
    public static final int WATER_GOAL = 64, WATER_UNIT = 0, SLEEP_GOAL = 28800;
    public static final int STEPS_GOAL = 5000;

    /**
     * True as soon as any one of the five lists has at least one entry.
     */
    public boolean hasContents() {
        return (exerciseNoteList.size() > 0 ||
                nutritionNoteList.size() > 0 ||
                sleepNoteList.size() > 0 ||
                stepNoteList.size() > 0 ||
                waterNoteList.size() > 0);
    }

    /**
     * Each entry is rounded to the nearest whole number before it is summed, so the result is
     * always a whole value. For example, 100.4 and 200.6 become 100 + 201 = 301.
     */
    public float getTotalCaloriesConsumed() {
        float totalCaloriesConsumed = 0.0f;
        for(Nutrition nutrition: nutritionNoteList) {
            totalCaloriesConsumed += Math.round(nutrition.getCalories());
        }
        return totalCaloriesConsumed;
    }

    /**
     * Sums the per-entry durations in seconds into a long.
     */
    public long getTotalSleep() {
        long totalDuration = 0;
        for(Sleep sleep : sleepNoteList) {
            totalDuration += sleep.getSleepDurationInSeconds();
        }
        return totalDuration;
    }

    /**
     * Plain int sum of the step counts; an empty list gives 0.
     */
    public int getTotalSteps() {
        int totalCount = 0;
        for(Step step : stepNoteList) {
            totalCount += step.getCount();
        }
        return totalCount;
    }

    /**
     * Sums distances without rounding, unlike getTotalCaloriesConsumed.
     */
    public float getTotalDistance() {
        float totalDistance = 0.0f;
        for(Step s:stepNoteList){
            totalDistance += s.getDistance();
        }
        return totalDistance;
    }

    /**
     * Plain int sum of the water intake amounts.
     */
    public int getTotalWaterAmount() {
        int totalWater = 0;
        for(Water water : waterNoteList) {
            totalWater += water.getAmountIntake();
        }
        return totalWater;
    }

    /**
     * Sums calories burned without the per-entry rounding that is applied to calories consumed.
     */
    public float getTotalCaloriesBurned() {
        float totalCalories = 0.0f;
        for(Exercise exercise: exerciseNoteList) {
            totalCalories += exercise.getCalories();
        }
        return totalCalories;
    }

    /**
     * Sums exercise minutes as a float; an empty list gives 0.
     */
    public float getTotalExerciseMinutes() {
        float totalMinutes = 0.0f;
        for(Exercise exercise: exerciseNoteList) {
            totalMinutes += exercise.getMinutes();
        }
        return totalMinutes;
    }

    /**
     * The contains() test is a plain substring check, so the key text appearing anywhere, even
     * inside a value, triggers a full parse. If the text is not valid JSON, or the key is missing
     * or not an array, the JSONException is caught and printed, and the list keeps its old
     * entries.
     */
    private void getExerciseInfoAttributes(String otherData){
        if(otherData.contains("exercise_infos")) {
            try {
                JSONObject otherDataJSON = new JSONObject(otherData);
                JSONArray exerciseArray = otherDataJSON.getJSONArray("exercise_infos");
                int counter = 0;
                // The clear runs only after the array was found, so a failed lookup never wipes
                // existing data. A failure on a later element, however, leaves only the entries
                // parsed before it.
                exerciseNoteList.clear();
                while (exerciseArray!=null && counter < exerciseArray.length()) {
                    JSONObject exerciseObject = exerciseArray.getJSONObject(counter);
                    Exercise exercise = new Exercise();
                    exercise.setDetailsFromJSONObject(exerciseObject);
                    exerciseNoteList.add(exercise);
                    ++counter;
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same replace-or-keep rules as the exercise parser, applied to nutrition_infos.
     */
    private void getNutritionInfoAttributes(String otherData){
        if(otherData.contains("nutrition_infos")) {
            try {
                JSONObject otherDataJSON = new JSONObject(otherData);
                JSONArray nutritionArray = otherDataJSON.getJSONArray("nutrition_infos");
                int counter = 0;
                nutritionNoteList.clear();
                while (nutritionArray!=null && counter < nutritionArray.length()) {
                    JSONObject nutritionObject = nutritionArray.getJSONObject(counter);
                    Nutrition nutrition = new Nutrition();
                    nutrition.setDetailsFromJSONObject(nutritionObject);
                    nutritionNoteList.add(nutrition);
                    ++counter;
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same replace-or-keep rules as the exercise parser, applied to sleep_infos.
     */
    private void getSleepInfoAttributes(String otherData){
        if(otherData.contains("sleep_infos")) {
            try {
                JSONObject otherDataJSON = new JSONObject(otherData);
                JSONArray sleepArray = otherDataJSON.getJSONArray("sleep_infos");
                int counter = 0;
                sleepNoteList.clear();
                while (sleepArray!=null && counter < sleepArray.length()) {
                    JSONObject sleepObject = sleepArray.getJSONObject(counter);
                    Sleep sleep = new Sleep();
                    sleep.setDetailsFromJSONObject(sleepObject);
                    sleepNoteList.add(sleep);
                    ++counter;
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same replace-or-keep rules as the exercise parser, applied to step_infos.
     */
    private void getStepInfoAttributes(String otherData){
        if(otherData.contains("step_infos")) {
            try {
                JSONObject otherDataJSON = new JSONObject(otherData);
                JSONArray stepArray = otherDataJSON.getJSONArray("step_infos");
                int counter = 0;
                stepNoteList.clear();
                while ( stepArray!=null && counter < stepArray.length()) {
                    JSONObject stepObject = stepArray.getJSONObject(counter);
                    Step step = new Step();
                    step.setDetailsFromJSONObject(stepObject);
                    stepNoteList.add(step);
                    ++counter;
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same replace-or-keep rules as the exercise parser, applied to water_infos.
     */
    private void getWaterInfoAttributes(String otherData){
        if(otherData.contains("water_infos")) {
            try {
                JSONObject otherDataJSON = new JSONObject(otherData);
                JSONArray waterArray = otherDataJSON.getJSONArray("water_infos");
                int counter = 0;
                waterNoteList.clear();
                while (waterArray!=null && counter < waterArray.length()) {
                    JSONObject waterObject = waterArray.getJSONObject(counter);
                    Water water = new Water();
                    water.setDetailsFromJSONObject(waterObject);
                    waterNoteList.add(water);
                    ++counter;
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
