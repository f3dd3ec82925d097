/*
 * Builds the JSON inputs a chart view needs: a params string and an options object. The params
 * string carries periods, settings, moods, symptoms, pills, ovulations and per-day notes; the
 * options object carries the chart kind, start date, value range, goal and y step. Callers first
 * run gatherDataForChart, which caches everything except notes in paramsExceptForNotes, and then
 * getDataForDisplayInChart, which picks the options builder by chart name and adds notes grouped
 * by the given period starts. The y-range limits are cached in fields across calls, with -1
 * meaning "not yet computed", and resetMaxMinValues or cleanup clears them. The other public
 * methods choose period ranges for paging left or right and compute goal strings and averages for
 * summary text.
 */
package com.solberix.tracker.charts.activity;

import android.support.v4.util.Pair;

import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.TTCOvulation;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class helps in managing data for displaying in charts.
 * It contains the methods to return the options Object containing data to be displayed
 * in chart as per the corresponding requests sent.
 */

public class ChartDataManager {

    /**
     * Created by getInstance on the first call; every caller then shares the cached ranges and
     * params held below.
     */
    private static ChartDataManager instance;
    /**
     * Cached y-range limits, where -1 means not computed yet. maxValueFloat is shared by
     * nutrition, exercise and exercise_min, so whichever of those is built first after a reset
     * fixes the value the other two reuse.
     */
    private float minWeight, maxWeight, minTemp, maxTemp, maxValueFloat;
    /**
     * Shared by steps, sleep and water in the same way: the first of them built after a reset or
     * cleanup sets it, and the others read it unchanged.
     */
    private int maxValueInt;
    /**
     * Base keys copied into every options object. Each builder copies it through a toString round
     * trip, so its own puts never change this instance.
     */
    private final JSONObject commonOptionsObject = new JSONObject();
    /**
     * Symptom id to color map, stored by setSymptomDataFromSelector and passed through unchanged
     * as symptoms_colors_map.
     */
    private JSONObject symptomIdColorMap;
    /**
     * Ids held as strings. getSymptomsOptions iterates this list and parses each id to an Integer,
     * so the list has to be set before a symptoms chart is requested.
     */
    private ArrayList<String> selectedSymptomIds;
    /**
     * Y label map for the symptoms chart, built once on demand and dropped by cleanup.
     */
    private JSONObject yLabelsObject;
    /**
     * The whole params payload except notes, built by gatherDataForChart. getDataParams copies it
     * before adding notes.
     */
    private JSONObject paramsExceptForNotes;

    private ChartDataManager() {
        //private cons to ensure only accessed through singleton factory method
        try {

            // These four keys appear in every chart's options, because every builder starts from a
            // copy of this object.
            commonOptionsObject.put("platform", "android");
            commonOptionsObject.put("mode", "continuous");
            commonOptionsObject.put("max_date_today", true);
            commonOptionsObject.put("fixed_height", true);
        } catch (JSONException j) {
            j.printStackTrace();
        }
        // Every limit starts at -1 as unset, so the first options request loads the stored values.
        minWeight = -1;
        maxWeight = -1;
        minTemp = -1;
        maxTemp = -1;
        maxValueFloat = -1;
        maxValueInt = -1;
    }

    public static ChartDataManager getInstance() {
        // The object is created once, on the first call, and returned on all later calls.
        if (instance == null) {
            instance = new ChartDataManager();
        }
        return instance;
    }

    /**
     * Makes the value of the max/min settings negative indicating that there are no values so far,
     * and drops the cached y labels and params.
     */
    public void cleanup() {
        // Does the same -1 reset as resetMaxMinValues and also drops the two cached JSON objects.
        // After this, symptom labels are rebuilt on next use, and params must be gathered again
        // before anything is displayed.
        minWeight = -1;
        maxWeight = -1;
        minTemp = -1;
        maxTemp = -1;
        maxValueFloat = -1;
        maxValueInt = -1;
        yLabelsObject = null;
        paramsExceptForNotes = null;
    }

    /**
     * Reset values for maximum and minimum settings of chart
     */
    public void resetMaxMinValues() {
        // Clears only the range limits. The cached y labels and params stay, so another chart kind
        // can be built without gathering params again.
        minWeight = -1;
        maxWeight = -1;
        minTemp = -1;
        maxTemp = -1;
        maxValueFloat = -1;
        maxValueInt = -1;
    }

    /**
     * Gathers the periods, settings and moods, symptoms, pills, ovulations for sending to the charts
     * as params data for chart
     *
     * @param chartName "weight", "symptoms", "temperature", etc.
     */
    public void gatherDataForChart(String chartName) {
        // Must run before getDataForDisplayInChart, because getDataParams reads the object this
        // call fills.
        gatherParamsDataExceptNotes(chartName);
    }

    /**
     * Collects the various chart options and returns the final values
     *
     * @param chartName "weight", "symptoms", etc.
     * @param startChartYyyymmdd date the chart starts on
     * @return Map containing the params (including notes), the options object and the sorted period dates
     */
    public Map<String, Object> getDataForDisplayInChart(String chartName,
                                                        ArrayList<Periods> selectedPeriods,
                                                        int startChartYyyymmdd) {

        JSONObject optionsObject = null;
        // Nine chart names are handled here; any other name leaves optionsObject null.
        switch (chartName) {
            case "symptoms":
                optionsObject = getSymptomsOptions(startChartYyyymmdd);
                break;
            case "weight":
                optionsObject = getWeightOptions(startChartYyyymmdd);
                break;
            case "temperature":
                optionsObject = getTemperatureOptions(startChartYyyymmdd);
                break;
            case "steps":
                optionsObject = getStepsOptions(startChartYyyymmdd);
                break;
            case "sleep":
                optionsObject = getSleepOptions(startChartYyyymmdd);
                break;
            case "nutrition":
                optionsObject = getNutritionOptions(startChartYyyymmdd);
                break;
            case "water":
                optionsObject = getWaterOptions(startChartYyyymmdd);
                break;
            case "exercise":
                optionsObject = getExerciseOptions(startChartYyyymmdd);
                break;
            case "exercise_min":
                optionsObject = getExerciseMinOptions(startChartYyyymmdd);
                break;
        }
        // Only the start date of each selected period is kept.
        ArrayList<Integer> periodDatesArray = new ArrayList<>(selectedPeriods.size());
        for (Periods p: selectedPeriods) {
            periodDatesArray.add(p.getYyyymmdd());
        }
        // getNotesParams relies on ascending order to pair each start with the next one, which
        // marks where a window ends.
        if (periodDatesArray.size() > 1) {
            Collections.sort(periodDatesArray);
        }
        // Notes are fetched on each call for the given periods; the rest of params comes from the
        // cache.
        String params = getDataParams(chartName, periodDatesArray);

        DisplayLogger.instance().debugLog(true, "ChartDataManager", "params->" + params);
        DisplayLogger.instance().debugLog(true, "ChartDataManager", "optionsObject->" + optionsObject.toString());
        // Keys are params (a JSON string), options_object (a JSONObject) and period_dates_array
        // (the sorted start dates).
        Map<String, Object> returnValue = new HashMap<>();
        returnValue.put("params", params);
        returnValue.put("options_object", optionsObject);
        returnValue.put("period_dates_array", periodDatesArray);
        return returnValue;
    }

    /**
     * Returns the cached params plus a notes array as one JSON string, or an empty string if
     * building the JSON throws.
     */
    private String getDataParams(String chartName, ArrayList<Integer> periodDatesArray) {
        String retVal = "";
        JSONArray notesArray = getNotesParams(chartName, periodDatesArray);
        try {
            // Copying through toString keeps notes out of the cached object, so repeated calls
            // don't pile up notes from earlier period sets.
            JSONObject paramsObject = new JSONObject(paramsExceptForNotes.toString());
            paramsObject.put("notes", notesArray);
            retVal = paramsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Builds one JSON entry for each stored note, window by window. Each period start opens a
     * window that ends the day before the next start, and the last window ends sixty days after
     * today. With starts on day 1 and day 29 of a span, the windows are day 1 to day 28 and day 29
     * to today plus sixty days. With no starts, a single window covers the sixty days up to today.
     */
    private JSONArray getNotesParams(String chartName, ArrayList<Integer> periodDatesArray) {

        JSONArray notesArray = new JSONArray();
        int size = periodDatesArray.size();
        // with no period logged, one window without a start date (below)
        for (int i = 0; i < Math.max(size, 1); i++) {
            // When the list is empty, the single pass gets a zero start, which selects the default
            // window below.
            int startYyyymmdd = size > 0 ? periodDatesArray.get(i) : 0;
            int endYyyymmdd;
            // Only a start that has a later start gets a real end; the last start is marked open
            // with 0.
            if (i + 1 < size) {
                endYyyymmdd = periodDatesArray.get(i + 1);
            } else {
                endYyyymmdd = 0;
            }

            //no start date: use the sixty days up to today
            if (startYyyymmdd == 0) {
                endYyyymmdd = CommonUtils.getTodayYyyyMmDd(); //today
                Calendar sixtyDaysAgo = CommonUtils.getTodayCalendar();
                sixtyDaysAgo.add(Calendar.DATE, -60);
                startYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(sixtyDaysAgo);
            } else {
                // The open last window reaches sixty days past today, not sixty days past the
                // period start.
                if (endYyyymmdd == 0) {
                    Calendar sixtyDaysLater = CommonUtils.getTodayCalendar();
                    sixtyDaysLater.add(Calendar.DATE, 60);
                    endYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(sixtyDaysLater);
                } else {
                    //end one day before the next period start
                    Calendar end = CalendarViewUtils.getCalendarFromYyyymmdd(endYyyymmdd);
                    end.add(Calendar.DATE, -1);
                    endYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(end);
                }
            }
            // Notes inside the window; getPtnotes2Between decides how the two bounds are treated.
            ArrayList<Ptnotes2> partialNotes = Ptnotes2.getPtnotes2Between(startYyyymmdd,endYyyymmdd);
            for (Ptnotes2 note : partialNotes) {
                JSONObject jsonObject = new JSONObject();
                try {
                    int swVal;
                    // First maps the chart name to an index, then maps the index to the single
                    // note field that chart plots. An unknown name gives -1, and the entry then
                    // holds only yyyymmdd.
                    switch (chartName) {
                        case "symptoms":
                            swVal = 0;
                            break;
                        case "weight":
                            swVal = 1;
                            break;
                        case "temperature":
                            swVal = 2;
                            break;
                        case "steps":
                            swVal = 3;
                            break;
                        case "sleep":
                            swVal = 4;
                            break;
                        case "nutrition":
                            swVal = 5;
                            break;
                        case "water":
                            swVal = 6;
                            break;
                        case "exercise":
                            swVal = 7;
                            break;
                        case "exercise_min":
                            swVal = 8;
                            break;
                        default:
                            swVal = -1;
                            break;
                    }
                    switch (swVal) {
                        case 0:
                            // Symptoms, weight and temperature are read from the note directly.
                            // The lifestyle cases below add their key only when hasLifestyleData
                            // is true, so some entries carry only a date.
                            jsonObject.put("symptoms", note.getSymptoms());
                            break;
                        case 1:
                            jsonObject.put("weight", note.getWeight());
                            break;
                        case 2:
                            jsonObject.put("temp", note.getTemp());
                            break;
                        case 3:
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_steps", note.getLifestyleNote().getTotalSteps());
                            }
                            break;
                        case 4:
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_sleep_secs", note.getLifestyleNote().getTotalSleep());
                            }
                            break;
                        case 5:
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_nutrition_kcals", note.getLifestyleNote().getTotalCaloriesConsumed());
                            }
                            break;
                        case 6:
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_water_fl_oz", note.getLifestyleNote().getTotalWaterAmount());
                            }
                            break;
                        case 7:
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_exercise_kcals", note.getLifestyleNote().getTotalCaloriesBurned());
                            }
                            break;
                        case 8:
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_exercise_mins", note.getLifestyleNote().getTotalExerciseMinutes());
                            }
                            break;
                    }
                    // Every entry gets its date, including entries whose metric was skipped.
                    jsonObject.put("yyyymmdd", note.getYyyymmdd());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Logs each entry before it is added.
                DisplayLogger.instance().debugLog(true, "CDM", "jsonObject->" + jsonObject.toString());
                // The entry is appended even if a put threw, so a partly filled object can reach
                // the array.
                notesArray.put(jsonObject);
            }
        }
        return notesArray;
    }

    /**
     * Gathers all the data for setting and params in advance
     */
    private void gatherParamsDataExceptNotes(String chartName) {
        // A new object replaces the old one on each call, so params always match the chart name
        // gathered most recently.
        paramsExceptForNotes = new JSONObject();
        try {
            // Starts from all stored settings; two more keys are added below.
            JSONObject settingObject = DbInfo.getAllDbInfoJSONObject();
            //add TTC status to check if TTC Mode is turned on or off
            settingObject.put("TTCModeKey", TTCManager.isTTCModeEnabled() ? 1 : 0);
            //add water unit if missing
            if (chartName.equalsIgnoreCase("water")) {
                // The water unit is filled in from DbInfo only for the water chart, and only when
                // the stored settings lack it, so an existing value is kept.
                if (!settingObject.has("WaterIntakeUnitKey")) {
                    settingObject.put("WaterIntakeUnitKey", DbInfo.getWaterIntakeUnit());
                }
            }
            // Each list is read fresh from storage. If a JSONException occurs part way, the keys
            // added before it stay in place.
            paramsExceptForNotes.put("periods", Periods.getAllPeriodsJSONArrayAsc());
            paramsExceptForNotes.put("settings", settingObject);
            paramsExceptForNotes.put("moods", Moods.getAllMoodsInJSONArrayOrderByIDAsc());
            paramsExceptForNotes.put("symptoms", Symptoms.getAllSymptomsJSONArrayOrderByIDAsc());
            paramsExceptForNotes.put("pills", Pill.getAllPillsJSONArrayOrderByIDAsc());
            paramsExceptForNotes.put("ovulations", TTCOvulation.getAllTTCOvulationsInJSONArray());
        } catch (JSONException j) {
            j.printStackTrace();
        }
    }

    /**
     * Set the selected symptom ids and their associated color from selector/picker
     * popup in the chart activity.
     *
     * @param selectedSymptomIds selected symptom ids
     * @param symptomIdColorMap   SymptomId to color code map in json form
     */
    public void setSymptomDataFromSelector(ArrayList<String> selectedSymptomIds,
                                             JSONObject symptomIdColorMap) {
        // Both references are stored as given and are read on the next symptoms options build.
        this.selectedSymptomIds = selectedSymptomIds;
        this.symptomIdColorMap = symptomIdColorMap;
    }

    /**
     * Returns the latest two period starts
     */
    public ArrayList<Periods> getPeriodsForStart() {
        // The two latest starts, which give the current cycle and the one before it as the first
        // view.
        return Periods.getLatestPeriodsStartOfCount(2);
    }

    /**
     * Gets the start periods from the period before fromYyyymmdd up to the cycle at or before toYyyymmdd.
     *
     * @param fromYyyymmdd date the preceding period is searched from
     * @param toYyyymmdd end date
     */
    public ArrayList<Periods> getPeriodsForLeft(int fromYyyymmdd, int toYyyymmdd) {
        // The capacity of two only sizes the list initially; it can hold more starts.
        ArrayList<Periods> selectedPeriods = new ArrayList<>(2);
        // With no period before fromYyyymmdd there is nothing further to the left, so the list
        // stays empty.
        Periods beforePeriod = Periods.getPeriodBeforePeriodStartDate(fromYyyymmdd);
        if (beforePeriod != null) {

            Periods c2;
            // The right edge is the cycle containing toYyyymmdd; if there is none, the most recent
            // start is used instead.
            c2 = Periods.getImmediateCycleBeforeOrEqual(toYyyymmdd);
            if (c2 == null) {
                c2 = Periods.getLastPeriodStart();
            }
            if (c2 != null) {

                // Adds every start between the two found starts, as getStartPeriodsBetween returns
                // them.
                selectedPeriods.addAll(Periods.getStartPeriodsBetween(beforePeriod.getYyyymmdd(), c2.getYyyymmdd()));
            }
        }
        return selectedPeriods;
    }

    /**
     * Gets the start periods from the cycle at or before fromYyyymmdd up to the period start after toYyyymmdd.
     *
     * @param fromYyyymmdd start date
     * @param toYyyymmdd date the following period is searched from
     */
    public ArrayList<Periods> getPeriodsForRight(int fromYyyymmdd, int toYyyymmdd) {
        ArrayList<Periods> selectedPeriods = new ArrayList<>(2);
        // The left edge is the cycle containing fromYyyymmdd; without one, the result is empty.
        Periods startPeriod = Periods.getImmediateCycleBeforeOrEqual(fromYyyymmdd);
        if (startPeriod != null) {

            // The right edge is the next start after toYyyymmdd, or the most recent start when
            // none follows.
            Periods endPeriod = Periods.getPeriodStartAfterPeriodStartDate(toYyyymmdd);
            if (endPeriod == null) {
                endPeriod = Periods.getLastPeriodStart();
            }
            if (endPeriod != null) {

                selectedPeriods.addAll(Periods.getStartPeriodsBetween(startPeriod.getYyyymmdd(), endPeriod.getYyyymmdd()));
            }
        }
        return selectedPeriods;
    }

    /**
     * The weight range runs from the lowest to the highest saved weight, with the top raised to
     * the goal when the goal is higher.
     */
    private JSONObject getWeightOptions(int startYyyymmdd) {

        // The goal is read on every call, so it stays current even while the range is cached.
        float goalWeight = DbInfo.getWeightGoal();
        // The range stays cached only when both ends are set. With no saved weights, minWeight
        // stays -1 and the scan runs again on the next call.
        if (minWeight == -1 || maxWeight == -1) {
            ArrayList<Float> allWeights = TemperatureWeightUtils.getAllWeightSaved();
            if (allWeights.size() > 1) {
                // Sorting puts the lowest weight first and the highest last. Weights 60 and 72
                // with a goal of 75 give min 60 and max 75.
                Collections.sort(allWeights);
                minWeight = allWeights.get(0);
                maxWeight = allWeights.get(allWeights.size() - 1);
            } else if (allWeights.size() == 1) {
                //either max or min
                minWeight = allWeights.get(0);
                maxWeight = allWeights.get(0);
            }
            // Runs even with no saved weights; maxWeight then becomes the larger of -1 and the
            // goal.
            maxWeight = maxWeight > goalWeight ? maxWeight : goalWeight;
        }
        JSONObject optionsObject = null;
        try {
            // A fresh copy of the common options for this chart.
            optionsObject = new JSONObject(commonOptionsObject.toString());
            optionsObject.put("kind", "weight");
            optionsObject.put("start_chart_on", startYyyymmdd);

            optionsObject.put("min_value", minWeight);
            optionsObject.put("max_value", maxWeight);
            optionsObject.put("goal", goalWeight);
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return optionsObject;
    }

    private JSONObject getTemperatureOptions(int startYyyymmdd) {
        // Caches like weight but has no goal. With no saved temperatures, both limits stay -1, are
        // sent as -1, and the scan runs again next time.
        if (minTemp == -1 || maxTemp == -1) {
            ArrayList<Float> allTemperatures = TemperatureWeightUtils.getAllTemperaturesSaved();
            Collections.sort(allTemperatures);
            if (allTemperatures.size() > 1) {
                Collections.sort(allTemperatures);
                minTemp = allTemperatures.get(0);
                maxTemp = allTemperatures.get(allTemperatures.size() - 1);
            } else if (allTemperatures.size() ==1) {
                //either max or min
                minTemp = allTemperatures.get(0);
                maxTemp = allTemperatures.get(0);
            }
        }
        JSONObject optionsObject = null;
        try {
            optionsObject = new JSONObject(commonOptionsObject.toString());
            optionsObject.put("kind", "temp");
            optionsObject.put("start_chart_on", startYyyymmdd);
            optionsObject.put("min_value", minTemp);
            optionsObject.put("max_value", maxTemp);
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return optionsObject;
    }

    private JSONObject getSymptomsOptions(int startYyyymmdd) {
        // Labels for levels 0 to 3 come from string resources once and are reused until cleanup.
        if (yLabelsObject == null) {
            yLabelsObject = new JSONObject();
            try {
                yLabelsObject.put("0", CommonUtils.getStringOfId(R.string.none));
                yLabelsObject.put("1", CommonUtils.getStringOfId(R.string.light));
                yLabelsObject.put("2", CommonUtils.getStringOfId(R.string.medium));
                yLabelsObject.put("3", CommonUtils.getStringOfId(R.string.heavy));
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }

        JSONArray symptomsToShow;
        JSONObject optionsObject = null;
        try {
            symptomsToShow = new JSONArray();
            // Each selected id string becomes an integer in symptoms_to_show.
            for (String id : selectedSymptomIds) {
                symptomsToShow.put(Integer.valueOf(id));
            }
            optionsObject = new JSONObject(commonOptionsObject.toString());
            optionsObject.put("kind", "symptoms");
            optionsObject.put("start_chart_on", startYyyymmdd);
            optionsObject.put("y_labels_map", yLabelsObject);
            optionsObject.put("symptoms_to_show", symptomsToShow);
            // The color map goes out exactly as setSymptomDataFromSelector received it.
            optionsObject.put("symptoms_colors_map", symptomIdColorMap);
        } catch (JSONException j1) {
            j1.printStackTrace();
        }
        return optionsObject;
    }

    private JSONObject getStepsOptions(int startYyyymmdd) {

        // The step range runs from 0 to the larger of the highest daily total and the goal, or to
        // the goal alone when there are no totals. A highest total of 12000 with a goal of 10000
        // gives 12000; a highest total of 8000 gives 10000.
        int stepGoal = DbInfo.getStepsGoal();
        DisplayLogger.instance().debugLog(true, "ChartDataManager", "maxValueInt->" + maxValueInt);
        DisplayLogger.instance().debugLog(true, "ChartDataManager", "stepGoal->" + stepGoal);
        // Skipped when maxValueInt is already set, including when sleep or water set it, since all
        // three share it.
        if (maxValueInt == -1) {

            ArrayList<Integer> allTotalStepNotes = Ptnotes2.getAllTotalStepNotes();
            // Sorted ascending, so the last element is the highest total.
            Collections.sort(allTotalStepNotes);
            if (allTotalStepNotes.size() > 1) {

                int stepItem = allTotalStepNotes.get(allTotalStepNotes.size()-1);
                maxValueInt = stepItem > stepGoal ? stepItem : stepGoal;
            } else if (allTotalStepNotes.size() == 1) {
                //max/min
                int stepItem = allTotalStepNotes.get(0);
                maxValueInt = stepItem > stepGoal ? stepItem : stepGoal;
            } else {
                maxValueInt = stepGoal;
            }
        }
        DisplayLogger.instance().debugLog(true, "ChartDataManager", "after assigning maxStep->" + maxValueInt);

        JSONObject optionsObject = null;
        try {
            optionsObject = new JSONObject(commonOptionsObject.toString());
            // The kind is sent as step even though the chart name is steps; y ticks fall every
            // 1000.
            optionsObject.put("kind", "step");
            optionsObject.put("start_chart_on", startYyyymmdd);
            optionsObject.put("min_value", 0);
            optionsObject.put("max_value", maxValueInt);
            optionsObject.put("goal", stepGoal);
            optionsObject.put("yincrement", 1000);
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return optionsObject;
    }

    private JSONObject getSleepOptions(int startYyyymmdd) {
        // Totals go out in notes as total_sleep_secs, and getLifestyleGoalString divides this goal
        // by 3600 for hours.
        int sleepGoal = DbInfo.getSleepGoal();
        DisplayLogger.instance().debugLog(true, "ChartDataManager", "maxValueInt->" + maxValueInt);
        if (maxValueInt == -1) {
            ArrayList<Long> allSleepNotes = Ptnotes2.getAllTotalSleepNotes();
            Collections.sort(allSleepNotes);
            if (allSleepNotes.size() > 1) {

                long sleepItem = allSleepNotes.get(allSleepNotes.size()-1);
                // Each long total is cast to int before it is compared with the goal.
                maxValueInt = (int) sleepItem > sleepGoal ? (int) sleepItem : sleepGoal;
            } else if (allSleepNotes.size() == 1) {
                //max/min
                long stepItem = allSleepNotes.get(0);
                maxValueInt = (int) stepItem > sleepGoal ? (int) stepItem : sleepGoal;
            } else {
                maxValueInt = sleepGoal;
            }
        }
        JSONObject optionsObject = null;
        try {
            optionsObject = new JSONObject(commonOptionsObject.toString());
            optionsObject.put("kind", "sleep");
            optionsObject.put("start_chart_on", startYyyymmdd);
            optionsObject.put("min_value", 0);
            optionsObject.put("max_value", maxValueInt);
            optionsObject.put("goal", sleepGoal);
            optionsObject.put("yincrement", 1);
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return optionsObject;
    }

    private JSONObject getNutritionOptions(int startYyyymmdd) {
        // Float range from 0 to the larger of the highest intake total and the calorie goal, or to
        // the goal alone when there are no totals.
        float nutritionGoal = DbInfo.getCalorieIntakeGoal();
        if (maxValueFloat == -1) {
            ArrayList<Float> allNutritionNotes = Ptnotes2.getAllTotalNutritionNotes();
            Collections.sort(allNutritionNotes);
            if (allNutritionNotes.size() > 1) {

                float nutritionItem = allNutritionNotes.get(allNutritionNotes.size()-1);
                maxValueFloat = nutritionItem > nutritionGoal ? nutritionItem : nutritionGoal;
            }  else if (allNutritionNotes.size() == 1) {
                //max and min
                float nutritionItem = allNutritionNotes.get(0);
                maxValueFloat = nutritionItem > nutritionGoal ? nutritionItem : nutritionGoal;
            } else {
                maxValueFloat = nutritionGoal;
            }
        }
        JSONObject optionsObject = null;
        try {
            optionsObject = new JSONObject(commonOptionsObject.toString());
            optionsObject.put("kind", "nutrition");
            optionsObject.put("start_chart_on", startYyyymmdd);
            optionsObject.put("min_value", 0);
            optionsObject.put("max_value", maxValueFloat);
            optionsObject.put("goal", nutritionGoal);
            // Y ticks fall every 1000.
            optionsObject.put("yincrement", 1000);
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return optionsObject;
    }

    private JSONObject getWaterOptions(int startYyyymmdd) {
        // Same scheme as steps but with the water goal; y ticks fall every 8 units of the stored
        // water amount.
        int waterGoal = DbInfo.getWaterIntakeGoal();
        if (maxValueInt == -1) {

            ArrayList<Integer> allWaterNotes = Ptnotes2.getAllTotalWaterNotes();
            Collections.sort(allWaterNotes);
            if (allWaterNotes.size() > 1) {

                int waterItem = allWaterNotes.get(allWaterNotes.size()-1);
                maxValueInt = waterItem > waterGoal ? waterItem : waterGoal;
            } else if (allWaterNotes.size() == 1) {
                //waterMax and waterMin
                int waterItem = allWaterNotes.get(0);
                maxValueInt = waterItem > waterGoal ? waterItem : waterGoal;
            } else {
                maxValueInt = waterGoal;
            }
        }
        JSONObject optionsObject = null;
        try {
            optionsObject = new JSONObject(commonOptionsObject.toString());
            optionsObject.put("kind", "water");
            optionsObject.put("start_chart_on", startYyyymmdd);
            optionsObject.put("min_value", 0);
            optionsObject.put("max_value", maxValueInt);
            optionsObject.put("goal", waterGoal);
            optionsObject.put("yincrement", 8);
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return optionsObject;
    }

    private JSONObject getExerciseOptions(int startYyyymmdd) {
        // No goal is used: the top is the highest calories-burned total, or 0 when there is none,
        // and goal is sent as 0.
        if (maxValueFloat == -1) {
            ArrayList<Float> allExerciseNotes = Ptnotes2.getAllTotalExerciseCaloriesBurnedNotes();
            Collections.sort(allExerciseNotes);
            if (allExerciseNotes.size() > 1) {

                maxValueFloat = allExerciseNotes.get(allExerciseNotes.size()-1);
            } else if (allExerciseNotes.size() == 1) {
                //max and min
                maxValueFloat = allExerciseNotes.get(0);
            } else {
                maxValueFloat = 0;
            }
        }
        JSONObject optionsObject = null;
        try {
            optionsObject = new JSONObject(commonOptionsObject.toString());
            optionsObject.put("kind", "exercise");
            optionsObject.put("start_chart_on", startYyyymmdd);
            optionsObject.put("min_value", 0);
            optionsObject.put("max_value", maxValueFloat);
            optionsObject.put("goal", 0);
            optionsObject.put("yincrement", 100);
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return optionsObject;
    }

    private JSONObject getExerciseMinOptions(int startYyyymmdd) {

        // Minutes version of the exercise range, with ticks every 15. It reads maxValueFloat, so a
        // value set by nutrition or exercise since the last reset is reused.
        if (maxValueFloat == -1) {
            ArrayList<Float> allExerciseNotes = Ptnotes2.getAllTotalExerciseMinutes();
            Collections.sort(allExerciseNotes);
            if (allExerciseNotes.size() > 1) {

                maxValueFloat = allExerciseNotes.get(allExerciseNotes.size()-1);
            } else if (allExerciseNotes.size() == 1) {
                //max and min
                maxValueFloat = allExerciseNotes.get(0);
            } else {
                maxValueFloat = 0;
            }
        }
        JSONObject optionsObject = null;
        try {
            optionsObject = new JSONObject(commonOptionsObject.toString());
            optionsObject.put("kind", "exercise_min");
            optionsObject.put("start_chart_on", startYyyymmdd);
            optionsObject.put("min_value", 0);
            optionsObject.put("max_value", maxValueFloat);
            optionsObject.put("goal", 0);
            optionsObject.put("yincrement", 15);
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return optionsObject;
    }

    /**
     * Returns goal for lifestyle charts like steps, weight, nutrition, sleep and water
     *
     * @param chartName name of the chart whose goal value is required
     *
     * @return the goal value for the specified chart, empty for other charts
     */
    public String getLifestyleGoalString (final String chartName) {

        //evaluate lifestyle goals for corresponding chart
        String returnValue;
        // Each case turns its goal into text; names without a goal give an empty string.
        switch (chartName) {
            case "steps":
                returnValue = DbInfo.getStepsGoal() + "";
                break;
            case "weight":
                returnValue = DbInfo.getWeightGoal() + "";
                break;
            case "nutrition":
                // The calorie goal is truncated to a whole number.
                returnValue = (int) DbInfo.getCalorieIntakeGoal()+ "";
                break;
            case "sleep":
                //get in hours
                returnValue = DbInfo.getSleepGoal() / 3600 + " ";
                break;
            case "water":
                // The water goal text comes from Water.getWaterIntakeString.
                returnValue = Water.getWaterIntakeString(DbInfo.getWaterIntakeGoal());
                break;
            default:
                returnValue = "";
                break;
        }
        return returnValue;
    }

    /**
     * @return a non decimal value indicating the average of steps in the current cycle
     */
    public int getAverageStepsForPeriod() {

        // Averages steps per day since the latest period start, counting today. A start nine days
        // ago gives a divisor of 10, so 65000 steps give 6500. Integer division drops the
        // remainder. With no period the result is 0, and when the divisor is not positive the
        // undivided sum is returned.
        int returnVal = 0;
        Periods latestPeriod = Periods.getLastPeriodStart();
        if (latestPeriod != null) {
            Calendar latestPeriodCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(latestPeriod.getYyyymmdd());
            int divisor = CalendarViewUtils.getDifferenceInDaysWithoutAbs(CommonUtils.getTodayCalendar(), latestPeriodCalendar);
            //consider today also
            divisor += 1;
            int endYyyymmdd = CommonUtils.getTodayYyyyMmDd();
            ArrayList<Ptnotes2> partialNotes = Ptnotes2.getPtnotes2Between(latestPeriod.getYyyymmdd(), endYyyymmdd);
            for (Ptnotes2 note : partialNotes) {

                Lifestyle lifestyleNote;
                // Days without a lifestyle note add nothing but still count in the divisor.
                if ((lifestyleNote = note.getLifestyleNote()) != null) {
                    returnVal += lifestyleNote.getTotalSteps();
                }
            }
            if (divisor > 0) {
                returnVal = returnVal / divisor;
            }
        }
        return returnVal;
    }

    /**
     * @return an int value indicating the calorie intake average for past month
     */
    public int getAverageCalorieIntakeForPastMonth() {

        // The window runs from 30 days ago to today.
        Calendar pastMonth = CommonUtils.getTodayCalendar();
        pastMonth.add(Calendar.DATE, -30);
        int pastMonthYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(pastMonth);
        int todayYyyymmdd = CommonUtils.getTodayYyyyMmDd();
        int totalIntake = 0;
        ArrayList<Ptnotes2> partialNotes = Ptnotes2.getNotesWithLifestyleBetween(pastMonthYyyymmdd, todayYyyymmdd);
        for (Ptnotes2 note: partialNotes) {
            Lifestyle lifestyleNote;
            if ((lifestyleNote = note.getLifestyleNote()) != null) {
                totalIntake += lifestyleNote.getTotalCaloriesConsumed();
            }
        }
        // Divides by a fixed 30, however many days had data; 54000 kcal gives 1800.
        return totalIntake / 30;
    }

    /**
     * @return an int value indicating the sleep average for past month
     */
    public int getAverageSleepForPastMonth() {

        // Seconds become whole hours before the division by 30: 756000 seconds give 210 hours and
        // 7 per day. Each division drops its remainder.
        Calendar pastMonth = CommonUtils.getTodayCalendar();
        pastMonth.add(Calendar.DATE, -30);
        int pastMonthYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(pastMonth);
        int todayYyyymmdd = CommonUtils.getTodayYyyyMmDd();
        int totalSleepSeconds = 0;
        ArrayList<Ptnotes2> partialNotes = Ptnotes2.getNotesWithLifestyleBetween(pastMonthYyyymmdd, todayYyyymmdd);
        for (Ptnotes2 note: partialNotes) {
            Lifestyle lifestyleNote;
            if ((lifestyleNote = note.getLifestyleNote()) != null) {
                totalSleepSeconds += lifestyleNote.getTotalSleep();
            }
        }
        //divide by 3600 to get hours then divide by 30 to get one day average
        return (totalSleepSeconds / 3600)/30;
    }

    /**
     * @return an int value indicating the water intake average for past month
     */
    public int getAverageWaterForPastMonth() {

        // Uses the same 30-day window and fixed divisor of 30, in the stored water unit; a total
        // of 1920 gives 64.
        Calendar pastMonth = CommonUtils.getTodayCalendar();
        pastMonth.add(Calendar.DATE, -30);
        int pastMonthYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(pastMonth);
        int todayYyyymmdd = CommonUtils.getTodayYyyyMmDd();
        int totalWater = 0;
        ArrayList<Ptnotes2> partialNotes = Ptnotes2.getNotesWithLifestyleBetween(pastMonthYyyymmdd, todayYyyymmdd);
        for (Ptnotes2 note: partialNotes) {
            Lifestyle lifestyleNote;
            if ((lifestyleNote = note.getLifestyleNote()) != null) {
                totalWater+= lifestyleNote.getTotalWaterAmount();
            }
        }
        return totalWater / 30;
    }

    /**
     * @return String representation for the calories burned from exercise for the current cycle
     */
    public String getExerciseChartDataForCurrentCycle() {

        // Builds a sentence with the average calories burned per day since the latest period start
        // and the names of the exercises done. Returns an empty string when there is no period or
        // no exercise.
        String averageString = "";
        float caloriesBurnedAverage = 0;
        StringBuilder exerciseNameBuilder = new StringBuilder();
        Periods latestPeriod = Periods.getLastPeriodStart();
        if (latestPeriod != null) {
            Calendar latestPeriodCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(latestPeriod.getYyyymmdd());
            // Days from the latest start to today, plus one so today counts.
            int divisor = CalendarViewUtils.getDifferenceInDaysWithoutAbs(CommonUtils.getTodayCalendar(), latestPeriodCalendar);
            //consider today also
            divisor += 1;
            int endYyyymmdd = CommonUtils.getTodayYyyyMmDd();
            ArrayList<Ptnotes2> partialNotes = Ptnotes2.getPtnotes2Between(latestPeriod.getYyyymmdd(), endYyyymmdd);
            for (Ptnotes2 note : partialNotes) {

                Lifestyle lifestyleNote;
                if ((lifestyleNote = note.getLifestyleNote()) != null) {
                    ArrayList<Exercise> exerciseNotes = lifestyleNote.getExerciseNoteList();
                    for (Exercise exerciseNote: exerciseNotes) {
                        // Sums the calories of every exercise entry across all days in the window.
                        caloriesBurnedAverage += exerciseNote.getCalories();
                        String exerciseName = exerciseNote.getName();
                        //don't add a duplicate exercise name
                        if (!exerciseNameBuilder.toString().contains(exerciseName)) {
                            exerciseNameBuilder.append(exerciseName);
                            exerciseNameBuilder.append(", ");
                        }
                    }
                }
            }

            // The float total is divided here; if the divisor is not positive, the raw sum stays.
            if (divisor > 0) {
                caloriesBurnedAverage = caloriesBurnedAverage / divisor;
            }

            // Example: "Run, Swim, Yoga, " loses its trailing comma and space. The last comma is
            // then removed and a space plus the and_text string is inserted at its place, giving
            // "Run, Swim" followed by that word and "Yoga".
            if (exerciseNameBuilder.length() > 0) {
                //remove very last comma
                exerciseNameBuilder = exerciseNameBuilder.delete(exerciseNameBuilder.length()-2, exerciseNameBuilder.length());
                //find last comma
                int lastCommaIndex = exerciseNameBuilder.lastIndexOf(",");
                // A single name has no comma left and is used as it is.
                if (lastCommaIndex != -1) {
                    String andString = " " + CommonUtils.getStringOfId(R.string.and_text);
                    exerciseNameBuilder = exerciseNameBuilder.replace(lastCommaIndex, lastCommaIndex+1, "");
                    exerciseNameBuilder.insert(lastCommaIndex, andString);
                }

                // The average is formatted to two decimals in the default locale, so the decimal
                // separator follows the device setting.
                averageString = CommonUtils.getCommonContext().getString(R.string.chart_exercise_burned_calories,
                        String.format(Locale.getDefault(), "%.2f", caloriesBurnedAverage), exerciseNameBuilder.toString());

            }
        }
        return averageString;
    }
    
    /**
     * Returns the exercise count and calories burned for each day of the current week. Keys are
     * the day offsets 0 to 6 from the locale's first day of the week, stored as strings. Only days
     * with at least one exercise get an entry, holding a pair of count and total calories.
     */
    public Map<String,Pair<Integer,Float>> getExerciseInformationForCurrentWeek() {

        Map<String, Pair<Integer, Float>> information = new HashMap<>();
        //walk from the first day of the current week through the following six days
        Calendar dayOfWeek = Calendar.getInstance();
        // Starting at midnight lets the inclusive millisecond comparison with endOfWeek stop after
        // the seventh day.
        dayOfWeek.set(Calendar.HOUR_OF_DAY, 0);
        dayOfWeek.clear(Calendar.MINUTE);
        dayOfWeek.clear(Calendar.SECOND);
        dayOfWeek.clear(Calendar.MILLISECOND);
        // Moves to the locale's first day of the current week.
        dayOfWeek.set(Calendar.DAY_OF_WEEK, dayOfWeek.getFirstDayOfWeek());
        Calendar endOfWeek = (Calendar) dayOfWeek.clone();
        endOfWeek.add(Calendar.DAY_OF_MONTH, 6);
        int dayCounter = 0;
        do {

            DisplayLogger.instance().debugLog(true, "CDM", "saving for daycounter->" + dayCounter);
            DisplayLogger.instance().debugLog(true, "CDM", "dayofweek->" + CalendarViewUtils.getYyyymmddFromCalendar(dayOfWeek));
            Ptnotes2 note;
            // Days without a lifestyle note are skipped but still advance dayCounter, so each key
            // stays tied to its weekday position.
            if ((note = Ptnotes2.getLifestyleNotesForDay(CalendarViewUtils.getYyyymmddFromCalendar(dayOfWeek)))!=null) {
                Lifestyle lifestyleNote;
                int numberOfExercise = 0;
                float totalCaloriesBurned = 0;
                lifestyleNote = note.getLifestyleNote();
                ArrayList<Exercise> exerciseNotes = lifestyleNote.getExerciseNoteList();
                for (Exercise exerciseNote: exerciseNotes) {

                    totalCaloriesBurned += exerciseNote.getCalories();
                    numberOfExercise++;
                }
                // A note with an empty exercise list adds no entry.
                if (numberOfExercise > 0) {
                    information.put("" + dayCounter, new Pair<>(numberOfExercise, totalCaloriesBurned));
                }
            }
            dayCounter++;
            //go ahead next day
            dayOfWeek.add(Calendar.DATE, 1);
        } while (dayOfWeek.getTimeInMillis() <= endOfWeek.getTimeInMillis());

        return information;
    }

}
