/*
 * Keeps the stored TTC ovulation rows in step with changes to periods, notes and settings. Each
 * change handler works out the affected cycles as maps holding a "before" period start and an
 * optional "after" start. It deletes or marks dirty those cycles' ovulation rows, then passes the
 * maps to sendNotesForEvaluation. That method gathers the notes for each range and calls
 * TTCModule.get_ovulations in the shared TTCWebView. saveOvulationData takes a JSON result, stores
 * it in one database transaction, marks its cycles clean and notifies DataChangeManager.
 * ttcWebView stays null until startupInstance runs, so that call must come before any handler that
 * reaches the web view.
 */
package com.solberix.tracker.ttc.other;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DataChangeManager;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTCOvulationsUpdateManager {
    /**
     * Runs the JavaScript evaluation; set by startupInstance and cleared by cleanUpInstance.
     */
    private TTCWebView ttcWebView;
    private static TTCOvulationsUpdateManager instance;

    public static TTCOvulationsUpdateManager getInstance() {
        if (instance == null) {
            instance = new TTCOvulationsUpdateManager();
        }

        return TTCOvulationsUpdateManager.instance;
    }

    //main app methods
    public void startupInstance(Context c) {
        this.ttcWebView = TTCWebView.getInstance(c);
        // The client is attached before the page load starts so that its callbacks see that load.
        this.ttcWebView.setWebViewClient(TTCOvulationsUpdateManager.webviewClient);
        this.ttcWebView.startupWebView(TTCManager.TTC_HTML_URL);
    }

    public void cleanUpInstance() {
        // Only this manager's reference is dropped, so evaluation calls need startupInstance again
        // before they can reach the web view.
        this.ttcWebView = null;
    }

    private static final WebViewClient webviewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            if (url.equalsIgnoreCase(TTCManager.TTC_HTML_URL)) {
            }
        }
    };

    //main methods

    public void settingHasChanged(){

        int counter=0;
        Map<String, Periods> beforeAfterPeriod = null;
        ArrayList<Map<String, Periods>> periodsInfo = new ArrayList<>();
        Periods lastPeriod = null;
        // Ascending order matters because each map's "after" must be the next later period start.
        ArrayList<Periods> periods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPeriodsStartAsc();
        // A null or empty list skips the loop, and evaluation is still sent with an empty list, so
        // no notes are read and "all" is 0.
        while(periods != null && counter < periods.size()){
            Periods p = periods.get(counter);
            //mark all ovulations as dirty
            this.updateOvulationsTableWithChanges(p.getYyyymmdd(), "mark_dirty");

            // Each period fills in the "after" of the previous map, and every period except the
            // last opens a new map with a "before" period. The last one is added after the loop.
            if(beforeAfterPeriod != null){
                beforeAfterPeriod.put("after", p);
            }
            if(counter < periods.size() - 1){
                beforeAfterPeriod = new HashMap<>();
                beforeAfterPeriod.put("before", p);
                periodsInfo.add(beforeAfterPeriod);
            }

            counter++;
            if(counter == periods.size()){
                lastPeriod = p;
            }
        }

        // Example with periods A, B and C in that order: the loop builds {before A, after B} and
        // {before B, after C} and sets lastPeriod to C, and this step adds {before C}. With a
        // single period A, only this step's {before A} is added.
        if(lastPeriod != null){
            beforeAfterPeriod = new HashMap<String, Periods>();
            beforeAfterPeriod.put("before", lastPeriod);
            periodsInfo.add(beforeAfterPeriod);
        }

        this.sendNotesForEvaluation(periodsInfo);
    }

    public void noteHasChanged(int yyyymmddDate) {
        // Only the "before" start of the returned range is used to pick the cycle to mark dirty;
        // the whole map is passed on for note evaluation.
        Map<String, Periods> periods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodRangeForDate(yyyymmddDate);
        Periods beforePeriod = periods != null ? periods.get("before") : null;
        if (periods != null && beforePeriod != null) {
            ArrayList<Map<String, Periods>> periodsInfo = new ArrayList<>();
            periodsInfo.add(periods);
            int cycle = beforePeriod.getYyyymmdd();

            //mark all ovulations as dirty
            this.updateOvulationsTableWithChanges(cycle, "mark_dirty");
            this.sendNotesForEvaluation(periodsInfo);
        }
        else {
            // When no range or no earlier start is found, nothing is evaluated, and listeners get
            // nulls in place of the previous and latest ovulation.
            DataChangeManager.ovulationsInfoHasUpdated(null, null);
        }
    }

    public void noteHasMoved(int oldYyyymmddDate, int newYyyymmddDate) {
        Map<String, Periods> oldDatePeriods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodRangeForDate(oldYyyymmddDate);
        Map<String, Periods> newDatePeriods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodRangeForDate(newYyyymmddDate);

        // If either range lookup returns null, nothing is marked or evaluated, and listeners get
        // nulls as in noteHasChanged.
        if (oldDatePeriods != null && newDatePeriods != null) {
            ArrayList<Map<String, Periods>> periodsInfo = new ArrayList<>();
            Periods oldDateStart = oldDatePeriods.get("before");
            Periods newDateStart = newDatePeriods.get("before");

            if (oldDateStart != null && newDateStart != null) {
                // When the two dates fall in different cycles, both ranges are sent in ascending
                // order of their start and both cycles are marked dirty. When they share a cycle,
                // that cycle is sent and marked once.
                if (oldDateStart.getYyyymmdd() != newDateStart.getYyyymmdd()) {
                    if(oldDatePeriods.get("before").getYyyymmdd() < newDatePeriods.get("before").getYyyymmdd()){
                        periodsInfo.add(oldDatePeriods);
                        periodsInfo.add(newDatePeriods);
                    }
                    else{
                        periodsInfo.add(newDatePeriods);
                        periodsInfo.add(oldDatePeriods);
                    }

                    //mark all ovulations as dirty
                    this.updateOvulationsTableWithChanges(oldDateStart.getYyyymmdd(), "mark_dirty");
                    this.updateOvulationsTableWithChanges(newDateStart.getYyyymmdd(), "mark_dirty");

                } else {
                    //mark all ovulations as dirty
                    this.updateOvulationsTableWithChanges(oldDateStart.getYyyymmdd(), "mark_dirty");
                    periodsInfo.add(oldDatePeriods);
                }
            }
            else if(oldDateStart == null && newDateStart != null){
                //mark all ovulations as dirty
                this.updateOvulationsTableWithChanges(newDateStart.getYyyymmdd(), "mark_dirty");
                periodsInfo.add(newDatePeriods);
            }
            else if(oldDateStart != null && newDateStart == null){
                //mark all ovulations as dirty
                this.updateOvulationsTableWithChanges(oldDateStart.getYyyymmdd(), "mark_dirty");
                periodsInfo.add(oldDatePeriods);
            }

            this.sendNotesForEvaluation(periodsInfo);
        } else {
            DataChangeManager.ovulationsInfoHasUpdated(null, null);
        }
    }

    public void periodHasChanged(int type, int newYyyymmdd, int oldYyyymmdd) {
        // Type 0 adds and 1 edits; any other value deletes. oldYyyymmdd is read only on the edit
        // path.
        switch (type) {
            case 0:
                this.periodIsAdded(newYyyymmdd);
                break;
            case 1:
                this.periodIsEdited(newYyyymmdd, oldYyyymmdd);
                break;
            default:
                this.periodIsDeleted(newYyyymmdd);
                break;
        }
    }

    public void allDataHasChanged() {
		// A null list selects the all-notes branch with "all" set to 1 and an empty start list. No
		// rows are marked dirty here.
		this.sendNotesForEvaluation(null);
    }

    public void coverlineHasChanged(String ovulation, float newCoverline, int newOvulationDate) {
        DisplayLogger.instance().debugLog(true, "OvulationsUpdateManager", "coverlineHasChanged ovulation->" + ovulation);
        DisplayLogger.instance().debugLog(true, "OvulationsUpdateManager", "coverlineHasChanged newCoverline->" + newCoverline);
        DisplayLogger.instance().debugLog(true, "OvulationsUpdateManager", "coverlineHasChanged newOvulationDate->" + newOvulationDate);

        // A failed put is only printed, and the JavaScript call still goes ahead with whatever
        // options were set.
        JSONObject options = new JSONObject();
        try {
            options.put("platform", "android");
            options.put("all", 0);
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        Object[] paramData = {ovulation, newCoverline, newOvulationDate, options};
        // The argument order of ovulation, coverline, date and options is what
        // TTCModule.get_ovulation_with_coverline receives.
        this.ttcWebView.runJavascriptFunction("TTCModule.get_ovulation_with_coverline", paramData);
    }

    public void manualOvulationHasChanged(int manualOvulationDate) {
        Map<String, Periods> periods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodRangeForDate(manualOvulationDate);
        Periods beforePeriod = periods != null ? periods.get("before") : null;
        // Follows the same rule as noteHasChanged: the cycle that holds the manual ovulation date
        // is marked dirty and re-evaluated, and if there is no earlier start, listeners get nulls.
        if (periods != null && beforePeriod != null) {
            ArrayList<Map<String, Periods>> periodsInfo = new ArrayList<>();
            periodsInfo.add(periods);
            int cycle = beforePeriod.getYyyymmdd();

            //mark all ovulations as dirty
            this.updateOvulationsTableWithChanges(cycle, "mark_dirty");
            this.sendNotesForEvaluation(periodsInfo);
        }
        else {
            DataChangeManager.ovulationsInfoHasUpdated(null, null);
        }
    }

    public void appHasResumed(int cycle) {
        // If no period matches, "before" is null, so sendNotesForEvaluation uses 0 as the start
        // and adds no cycle to the start list. No rows are marked dirty on this path.
        Periods associatedPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDayAndType(cycle, 0);
        Periods nextPeriod = Periods.getPeriodStartAfterPeriodStartDate(cycle);

        Map<String, Periods> periods = new HashMap<>();
        periods.put("before", associatedPeriod);

        if (nextPeriod != null) {
            periods.put("after", nextPeriod);
        }

        ArrayList<Map<String, Periods>> periodsInfo = new ArrayList<>();
        periodsInfo.add(periods);

        this.sendNotesForEvaluation(periodsInfo);
    }

    /**
     * Each map gives one note range. The start is the "before" date, or 0 when it is missing. The
     * end is the day before the "after" start, or 0 when it is missing. The collected notes, the
     * start dates and the options go to TTCModule.get_ovulations.
     */
    private void sendNotesForEvaluation(ArrayList<Map<String, Periods>> periodsInfo) {
        DisplayLogger.instance().debugLog(true, "TTCOvulationsUpdateManager", "sendNotesForEvaluation->periodsInfo" + periodsInfo);
        String paramData;
        ArrayList<String> allNotes = new ArrayList<>();
        ArrayList<Integer> allStartPeriods = new ArrayList<>();
        JSONObject options = new JSONObject();

        if (periodsInfo != null) {
            for (Map<String, Periods> info : periodsInfo) {
                Periods start = info.get("before");
                Periods end = info.get("after");
                int startDate = 0;
                // A missing "before" keeps startDate at 0 and leaves it out of allStartPeriods.
                if (start != null) {
                    startDate = start.getYyyymmdd();
                    allStartPeriods.add(startDate);
                }

                int endDate = 0;
                if (end != null) {
                    //note: one day is removed from end date
                    Calendar endCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(end.getYyyymmdd());
                    // Calendar arithmetic handles month and year rollover, so an "after" start on
                    // the first of a month gives an end on the last day of the previous month.
                    endCalendar.add(Calendar.DAY_OF_MONTH, -1);
                    endDate = CalendarViewUtils.getYyyymmddFromCalendar(endCalendar);
                }

                // Notes are joined in the order of periodsInfo, and callers such as
                // settingHasChanged and noteHasMoved build that list in ascending cycle order. An
                // end of 0 makes notesForTTCEvaluation read from the start onward.
                ArrayList<String> notesReturned = this.notesForTTCEvaluation(startDate, endDate);
                if (notesReturned != null) {
                    allNotes.addAll(notesReturned);
                }

            }

            paramData = TTCManager.formatTTCDataParams(allNotes);
            try {
                options.put("platform", "android");
                options.put("all", 0);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // With both bounds at 0, every note is read. Setting "all" to 1 tells the JavaScript
            // side the data is not limited to some cycles.
            ArrayList<String> notesReturned = this.notesForTTCEvaluation(0, 0);
            paramData = TTCManager.formatTTCDataParams(notesReturned);
            try {
                options.put("platform", "android");
                options.put("all", 1);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // allStartPeriods is sent as the first argument even when empty, which happens on the
        // all-notes path.
        Object[] params = {allStartPeriods, paramData, options};
        //call javascript method
        this.ttcWebView.runJavascriptFunction("TTCModule.get_ovulations", params);
    }

    private void periodIsAdded(int yyyymmddDate) {
        ArrayList<Map<String, Periods>> periodsInfo = new ArrayList<>();
        Periods newPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDayAndType(yyyymmddDate, 0);
        Periods beforePeriod = Periods.getPeriodBeforePeriodStartDate(yyyymmddDate);

        // The earlier cycle now ends where the new period starts, so it is marked dirty and
        // re-evaluated up to the new start. Example with A and C stored and B added between them:
        // the maps are {A, B} and {B, C}, and only A is marked.
        if (beforePeriod != null) {
            //since this just added, we mark the dirty old period
            this.updateOvulationsTableWithChanges(beforePeriod.getYyyymmdd(), "mark_dirty");

            Map<String, Periods> beforeAfterInfo = new HashMap<>();
            beforeAfterInfo.put("before", beforePeriod);
            beforeAfterInfo.put("after", newPeriod);
            periodsInfo.add(beforeAfterInfo);
        }

        Map<String, Periods> info = new HashMap<>();
        // The new period's own cycle runs to the next start, or it stays open-ended when no later
        // start exists.
        info.put("before", newPeriod);

        Periods afterPeriod = Periods.getPeriodStartAfterPeriodStartDate(yyyymmddDate);
        if (afterPeriod != null) {
            info.put("after", afterPeriod);
        }

        periodsInfo.add(info);
        this.sendNotesForEvaluation(periodsInfo);
    }

    private void periodIsEdited(int newYyyymmddDate, int oldYyyymmddDate) {
        // The old cycle's row is deleted first, because its cycle is keyed by the old start date,
        // which no longer exists.
        this.updateOvulationsTableWithChanges(oldYyyymmddDate, "delete");
        ArrayList<Map<String, Periods>> periodsInfo = new ArrayList<>();

        //deal with new date first
        Periods newPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDay(newYyyymmddDate);
        Periods beforePeriodOfNewDate = Periods.getPeriodBeforePeriodStartDate(newYyyymmddDate);
        Periods afterPeriodOfNewDate = Periods.getPeriodStartAfterPeriodStartDate(newYyyymmddDate);

        // The new date is handled like an add: the previous cycle is marked dirty and closed at
        // the new start, and the new cycle runs to the following start.
        if (beforePeriodOfNewDate != null) {
            //since this just edited, we mark the dirty old period
            this.updateOvulationsTableWithChanges(beforePeriodOfNewDate.getYyyymmdd(), "mark_dirty");

            Map<String, Periods> beforeAfterInfo = new HashMap<>();
            beforeAfterInfo.put("before", beforePeriodOfNewDate);
            beforeAfterInfo.put("after", newPeriod);

            periodsInfo.add(beforeAfterInfo);
        }

        Map<String, Periods> newAfterInfo = new HashMap<>();
        newAfterInfo.put("before", newPeriod);

        if (afterPeriodOfNewDate != null) {
            newAfterInfo.put("after", afterPeriodOfNewDate);
        }

        periodsInfo.add(newAfterInfo);

        //reload old data
        Periods beforePeriodOfOldDate;
        beforePeriodOfOldDate = Periods.getPeriodBeforePeriodStartDate(oldYyyymmddDate);

        boolean insert = false;
        // The old date's previous cycle is added only when it is not the new date itself and not
        // the new date's previous cycle. Either of those is already in the list.
        if (beforePeriodOfOldDate != null && beforePeriodOfOldDate.getYyyymmdd() != newYyyymmddDate) {
            if (beforePeriodOfNewDate == null) {
                insert = true;
            }
            else {
                if (beforePeriodOfOldDate.getYyyymmdd() != beforePeriodOfNewDate.getYyyymmdd()) {
                    insert = true;
                }
            }
        }

        Map<String, Periods> beforeAfterInfo = null;
        if (insert) {
            //this represents the old date
            //since this just edited, we mark the dirty old period
            this.updateOvulationsTableWithChanges(beforePeriodOfOldDate.getYyyymmdd(), "mark_dirty");

            beforeAfterInfo = new HashMap<>();
            beforeAfterInfo.put("before", beforePeriodOfOldDate);

            Periods afterPeriodOfOldDate = Periods.getPeriodStartAfterPeriodStartDate(oldYyyymmddDate);
            if (afterPeriodOfOldDate != null) {
                beforeAfterInfo.put("after", afterPeriodOfOldDate);
            }
        }

        if (beforeAfterInfo != null) {
            boolean isLast = true;
            for (int i = 0; i < periodsInfo.size(); i++) {
                // The old cycle's map goes before the first map whose start is later, so the list
                // stays ascending. Example: with the new date's previous start D and the old
                // date's previous start A, where A is earlier, {A, …} lands at index 0 ahead of
                // {D, new}.
                if (periodsInfo.get(i).get("before").getYyyymmdd() > beforeAfterInfo.get("before").getYyyymmdd()) {
                    isLast = false;
                    periodsInfo.add(i, beforeAfterInfo);
                    break;
                }
            }

            if (isLast) {
                periodsInfo.add(beforeAfterInfo);
            }
        }

        this.sendNotesForEvaluation(periodsInfo);
    }

    private void periodIsDeleted(int yyyymmddDate) {
        // The deleted start's row is removed before neighbours are looked up, so its cycle is
        // never re-evaluated.
        this.updateOvulationsTableWithChanges(yyyymmddDate, "delete");
        DisplayLogger.instance().debugLog(true, "TTCOvulationsUpdateManager", "periodIsDeleted yyyymmddDate->" + yyyymmddDate);


        Periods beforePeriod = Periods.getPeriodBeforePeriodStartDate(yyyymmddDate);
        Periods afterPeriod = Periods.getPeriodStartAfterPeriodStartDate(yyyymmddDate);

        // The earlier cycle now stretches to the next remaining start and is re-evaluated. If no
        // earlier period exists, nothing is sent and no listener is notified.
        if (beforePeriod != null) {
            DisplayLogger.instance().debugLog(true, "TTCOvulationsUpdateManager", "periodIsDeleted beforePeriod->" + beforePeriod.getYyyymmdd());
            //this represents updated
            this.updateOvulationsTableWithChanges(beforePeriod.getYyyymmdd(), "mark_dirty");

            Map<String, Periods> beforeAfterInfo = new HashMap<>();
            beforeAfterInfo.put("before", beforePeriod);
            if (afterPeriod != null) {
                beforeAfterInfo.put("after", afterPeriod);
            }

            ArrayList<Map<String, Periods>> periodsInfo = new ArrayList<>();
            periodsInfo.add(beforeAfterInfo);
            this.sendNotesForEvaluation(periodsInfo);
        }
    }

    public void saveOvulationData(String ovulationData) {
        boolean savingSuccessful = false;
        NewDatabaseUtilities utilitiesInstance = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        // The last ovulation is read before the transaction so that listeners can compare it with
        // the one stored afterwards.
        TTCOvulation prevLastOvulation= utilitiesInstance.getLastTTCOvulation();

        try {
            try {
                utilitiesInstance.getDatabase().beginTransaction();

                JSONObject ovulationObject = new JSONObject(ovulationData);
                // The "ovulations" value is read as a string and parsed again as an array. Any
                // parse error is caught below and the transaction is not marked successful.
                JSONArray ovulations = new JSONArray(ovulationObject.optString("ovulations"));
                int status = ovulationObject.optInt("status");

                // A status above 0 stores each ovulation, and a status of 2 first clears every
                // stored one. A status of 0 or below, including a missing status that optInt reads
                // as 0, only marks the listed cycles clean.
                if (status > 0) {
                    //status 2: remove all stored ovulations before saving
                    if (status == 2) {
                        utilitiesInstance.removeAllTTCOvulations();
                    }

                    TTCOvulation ttcOvulation;
                    JSONObject ovulation;

                    for (int i = 0; i < ovulations.length(); i++) {
                        ovulation = ovulations.optJSONObject(i);
                        ttcOvulation = new TTCOvulation(ovulation);

                        int cycle = ttcOvulation.getCycle();
                        this.updateOvulationsTableWithChanges(cycle, "mark_clean");

                        // Works as an upsert keyed by cycle start: an existing row for the cycle
                        // is updated, otherwise a new one is inserted.
                        if (utilitiesInstance.ttcOvulationForDateExist(cycle)) {
                            utilitiesInstance.updateTTCOvulationWithDate(cycle, ttcOvulation);
                        }
                        else {
                            utilitiesInstance.insertTTCOvulation(ttcOvulation);
                        }

                    }
                }
                else {
                    TTCOvulation ttcOvulation;
                    JSONObject ovulation;

                    for (int i = 0; i < ovulations.length(); i++) {
                        ovulation = ovulations.optJSONObject(i);
                        ttcOvulation = new TTCOvulation(ovulation);
                        this.updateOvulationsTableWithChanges(ttcOvulation.getCycle(), "mark_clean");
                    }
                }
                // This line is reached only if no exception was thrown. endTransaction in the
                // finally block then commits, and on any earlier failure it rolls back every
                // change in this call.
                utilitiesInstance.getDatabase().setTransactionSuccessful();

                savingSuccessful = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        finally {
            utilitiesInstance.getDatabase().endTransaction();
        }

        // Listeners are notified only after a committed save, with the last ovulation from before
        // and after the save.
        if (savingSuccessful) {
            TTCOvulation lastOvulation = utilitiesInstance.getLastTTCOvulation();
            DataChangeManager.ovulationsInfoHasUpdated(prevLastOvulation, lastOvulation);
        }
    }

    /*############################################################################################################
        TTCOvulations Table Methods
    ############################################################################################################*/

    private void updateOvulationsTableWithChanges(int periodDate, String changeType) {
        // Dirty column value 1 marks a cycle for recomputation and 0 marks it clean. A change type
        // that matches none of the three branches does nothing.
        if (changeType.equalsIgnoreCase("delete")) {
            ApplicationPeriodTrackerLite.getDatabaseUtilities().deleteTTCOvulationForCycle(periodDate);
        }
        else if (changeType.equalsIgnoreCase("mark_dirty")) {
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateTTCOvulationDirtyColumn(periodDate, 1);
        }
        else if (changeType.equalsIgnoreCase("mark_clean")) {
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateTTCOvulationDirtyColumn(periodDate, 0);
        }
    }

    /*############################################################################################################
							TTCNotes Related Methods
	############################################################################################################*/

    private ArrayList<String> notesForTTCEvaluation(int yyyymmddStart, int yyyymmddEnd) {
        // Callers inside this class read notes for evaluation, so forChart is false.
        return this.notesForTTCEvaluation(yyyymmddStart, yyyymmddEnd, false);
    }

    public ArrayList<String> notesForTTCEvaluation(int yyyymmddStart, int yyyymmddEnd, boolean forChart) {
        DisplayLogger.instance().debugLog(false, "TTCManager", "notesForTTCEvaluation:start->" + yyyymmddStart + "--end->" + yyyymmddEnd);
        ArrayList<String> allNotes;
        // Both bounds at 0 read every note, and an end of 0 alone reads from the start onward. Any
        // other pair, including a start of 0 with a nonzero end, reads the notes between the
        // bounds.
        if (yyyymmddStart == 0 && yyyymmddEnd == 0) {
            allNotes = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCDataForAllNotesOrderByYYYYMMDDAsc(forChart);
        } else if (yyyymmddEnd == 0 && yyyymmddStart != 0)  {
            allNotes = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCDataForNotesFromDateOrderByYYYYMMDDAsc(yyyymmddStart, forChart);
        }
        else {
            allNotes = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCDataForNotesBetween(yyyymmddStart, yyyymmddEnd, forChart);
        }

        return allNotes;
    }

}
