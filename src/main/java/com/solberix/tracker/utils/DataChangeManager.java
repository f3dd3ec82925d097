/*
 * Reacts after notes, period entries, settings, ovulation records or the whole database have
 * changed. Handlers mark companion data for upload and choose which reminder alarms to refresh
 * through updateAlarms. Where needed they update the home screen widget, and most then forward the
 * same event to the TTC data change manager when one exists. When no TTC manager is present,
 * period changes in the lite build with luteal prediction on recompute the luteal length from
 * manual ovulations and broadcast it. The class keeps no state of its own; it has only static
 * methods.
 */
package com.solberix.tracker.utils;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.activity.ActivityAlert;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.TTCOvulation;

import java.util.Calendar;

public class DataChangeManager {

    /**
     * Does nothing when the note reports isProcessChangeOnce. Otherwise it flags the upload and
     * hands the change to the TTC manager if present. Notes never touch alarms or the widget here.
     */
    public static void noteHasUpdated(Ptnotes2 updatedNote, Ptnotes2 prevNote, String changeType) {

        DisplayLogger.instance().debugLog(false,"DataChangeManager","noteHasUpdated isprocessonce->" +
                updatedNote.isProcessChangeOnce());
        if (!updatedNote.isProcessChangeOnce()) {

            ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);

            if(TTCManager.getDataChangeManager()!=null) {
                TTCManager.getDataChangeManager().notesHasUpdated(updatedNote,prevNote,changeType);
            }
        }

    }

    public static void periodHasUpdated(Periods mPeriod, Periods prevPeriod, String changeType) {
        // A true isProcessChangeOnce skips all handling, including the upload flag.
        if (!mPeriod.isProcessChangeOnce()) {
            {

                ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);

                int type = mPeriod.getType();

                // Type 0 entries refresh every alarm only when the change can affect the latest
                // period start. That is an add that is now latest, an edit where either the new or
                // the previous entry is latest, or any other change type where the entry is latest
                // or no period start remains.
                if (type == 0) { // period start
                    boolean shouldRefreshAlarms = false;
                    if (changeType.equalsIgnoreCase("add")) {
                        if (mPeriod.isLatestPeriodStart()) {
                            shouldRefreshAlarms = true;
                        }
                    } else if (changeType.equalsIgnoreCase("edit")) {
                        // prevPeriod must be non-null for edits; an edit that moves the latest
                        // start behind another still counts because the old entry was latest.
                        if (mPeriod.isLatestPeriodStart() || prevPeriod.isLatestPeriodStart()) {
                            shouldRefreshAlarms = true;
                        }
                    } else {
                        boolean currentLatest = mPeriod.isLatestPeriodStart();

                        if (currentLatest) {//current period is latest
                            shouldRefreshAlarms = true;
                        } else {
                            if (Periods.getLastPeriodStart() == null) {//no more periods
                                shouldRefreshAlarms = true;
                            }
                        }
                    }

                    if (shouldRefreshAlarms) {
                        updateAlarms("all");
                    }
                } else if(type == 4){ // ovulation/ fertility
                    DisplayLogger.instance().debugLog(false,"DataChangeManager","periodHasUpdated period type 4");
                    // Outside TTC mode, an ovulation or fertility entry refreshes those alarms
                    // only when its date lies in the current cycle.
                    if (!TTCManager.isTTCModeEnabled() && (PeriodUtils.isDateWithinCurrentCycle(mPeriod.getYyyymmdd()))) {
                        updateAlarms("ovulfertile");
                    }
                }

                ApplicationPeriodTrackerLite.updateWidget(CommonUtils.getCommonContext());

                updateCDHomepage();

                // With a TTC manager the event goes there. Otherwise the non-TTC luteal path runs,
                // and only for the lite build with luteal-based period prediction on.
                if (TTCManager.getDataChangeManager() != null) {
                    TTCManager.getDataChangeManager().periodHasUpdated(mPeriod, prevPeriod, changeType);
                } else {
                    if ((ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal() && ApplicationPeriodTrackerLite.isLite())) {
                        switch (type) {
                            case 0:
                            // Types 0 and 1 share this block. A positive measured luteal length
                            // wins, else the stored ovulation value is used, and a broadcast is
                            // sent only when they differ. Example: stored 14 and measured 12
                            // broadcasts 12, while measured 0 gives 14, equal to 14, so nothing is
                            // sent.
                            case 1: {
                                int ovulPredict = ApplicationPeriodTrackerLite.getOvulation();
                                int lutealDays = getLutealWithoutTTC();
                                int luteal = lutealDays > 0 ? lutealDays : ovulPredict;

                                if (luteal > 0) {
                                    if (ovulPredict != luteal) { // only broadcast when the value changed
                                        broadcastAdvancedCyclePredictionForNonTTCUsers(luteal);
                                    }
                                }
                            }
                            break;
                            case 4: {
                                // An ovulation dated on or after the latest period start refreshes
                                // both ovulation/fertility and period alarms; without any period
                                // start nothing happens.
                                Periods mLatest = Periods.getLastPeriodStart();
                                if (mLatest != null) {
                                    if (mPeriod.getYyyymmdd() >= mLatest.getYyyymmdd()) {
                                        ovulationsInfoHasUpdatedForPredictPeriodNonTTC();
                                    }
                                }
                            }
                            break;
                        }

                    }
                }
            }

        }
    }

    public static void settingHasUpdated(DbInfo settingObj) {
        String key = settingObj.getKey();

        // Pregnancy mode is handled before the isProcessChangeOnce check. It therefore always
        // flags the upload and refreshes the widget, and is never forwarded to the TTC manager; a
        // value of "1" also turns TTC off.
        if (key.equalsIgnoreCase("PregnancyModeEnabledKey")) {
            String pregValue = settingObj.getValue();
            if (pregValue.equalsIgnoreCase("1")) {
                //pregnancy mode turns TTC off
                TTCManager.disableTTC();
            }

            ApplicationPeriodTrackerLite.updateWidget(CommonUtils.getCommonContext());

            ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);

        } else {
            if (!settingObj.isProcessChangeOnce()) {

                ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);

                //Handled keys:
                //a) DefaultCycleKey
                //  with AlwaysDefaultCycleKey
                //b) DefaultOvulationKey
                //c) TTCPredictUsingLutealKey

                boolean alwaysUseDefaultCycle = false;
                // A new default cycle counts as always-default only when the stored
                // AlwaysDefaultCycleKey is 1; a change to AlwaysDefaultCycleKey itself always
                // does.
                if (key.equalsIgnoreCase("DefaultCycleKey")) {
                    if (ApplicationPeriodTrackerLite.getDatabaseUtilities()
                            .getDbInfo("AlwaysDefaultCycleKey") == 1) {
                        alwaysUseDefaultCycle = true;
                    }
                } else if (key.equalsIgnoreCase("AlwaysDefaultCycleKey")) {
                    alwaysUseDefaultCycle = true;
                }

                if (alwaysUseDefaultCycle) {

                    // In TTC mode without luteal prediction, only period alarms are refreshed,
                    // plus ovulation and fertility alarms when getLatestOvMaster returns 0. Every
                    // other case refreshes all alarms.
                    if (TTCManager.isTTCModeEnabled() && !ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal()) {
                        updateAlarms("period");
                        if (TTCManager.getLatestOvMaster() == 0)
                            updateAlarms("ovulfertile");
                    } else {
                        updateAlarms("all");
                    }

                    DisplayLogger.instance().debugLog(false,"DataChangeManager", "settingHasUpdated->" + key);

                    ApplicationPeriodTrackerLite.updateWidget(CommonUtils.getCommonContext());

                    DisplayLogger.instance().debugLog(false,"DataChangeManager", "settingHasUpdated->" + key);
                } else {
                    // A new default ovulation value always refreshes ovulation and fertility
                    // alarms. Period alarms follow only under luteal prediction, and only when an
                    // ovulation record exists: a TTC one with an id above 0 or, in the lite build,
                    // a manual ovulation dated after the latest period start.
                    if (key.equalsIgnoreCase("DefaultOvulationKey")) {
                        updateAlarms("ovulfertile");

                        if (ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal()) {

                            if (TTCManager.isTTCModeEnabled()) {
                                int latestOvulationId = TTCManager.getLatestOvMaster();
                                if (latestOvulationId > 0) {
                                    updateAlarms("period");
                                }
                            } else if (ApplicationPeriodTrackerLite.isLite()) {
                                Periods mLatestManualOvul = Periods.getLastManualOvulation();
                                Periods mLatest = Periods.getLastPeriodStart();
                                if (mLatestManualOvul != null && mLatest != null) {
                                    if (mLatestManualOvul.getYyyymmdd() > mLatest.getYyyymmdd()) {
                                        updateAlarms("period");
                                    }
                                }
                            }
                        }

                        ApplicationPeriodTrackerLite.updateWidget(CommonUtils.getCommonContext());

                    } else if (key.equalsIgnoreCase("TTCPredictUsingLutealKey")) {
                        // Uses the same period-alarm rule as DefaultOvulationKey. Here, though,
                        // the non-TTC branch does not check isLite, and ovulation and fertility
                        // alarms are not refreshed.
                        if (TTCManager.isTTCModeEnabled()) {
                            int latestOvulationId = TTCManager.getLatestOvMaster();
                            if (latestOvulationId > 0) {
                                updateAlarms("period");
                            }
                        } else {
                            Periods mLatestManualOvul = Periods.getLastManualOvulation();
                            Periods mLatest = Periods.getLastPeriodStart();
                            if (mLatestManualOvul != null && mLatest != null) {
                                if (mLatestManualOvul.getYyyymmdd() > mLatest.getYyyymmdd()) {
                                    updateAlarms("period");
                                }
                            }
                        }
                    }
                }

                // Reached for every non-pregnancy setting that is not process-once, whether or not
                // a key was handled above.
                if (TTCManager.getDataChangeManager() != null) {
                    TTCManager.getDataChangeManager().settingHasUpdated(settingObj);
                }
            }
        }
    }

    /**
     * Called from the non-TTC luteal path in periodHasUpdated; refreshes both alarm groups
     * unconditionally.
     */
    public static void ovulationsInfoHasUpdatedForPredictPeriodNonTTC(){
        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);

        updateAlarms("ovulfertile");
        updateAlarms("period");
    }

    public static void ovulationsInfoHasUpdated(TTCOvulation mPrevLastOvulation, TTCOvulation mLastOvulation) {
        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);

        // Alarms change only when a latest ovulation exists and hasDifferenceInData reports a
        // change from the previous one. The upload flag and the TTC forward happen regardless.
        if(mLastOvulation!=null && mLastOvulation.hasDifferenceInData(mPrevLastOvulation)){
            updateAlarms("ovulfertile");
            if(ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal()
                    && ApplicationPeriodTrackerLite.isLite()) {
                updateAlarms("period");
            }
        }

        if (TTCManager.getDataChangeManager() != null) {
            TTCManager.getDataChangeManager().ovulationsInfoHasUpdated(mPrevLastOvulation,mLastOvulation);
        }

    }

    /**
     * Treats a bulk change as affecting everything: widget, upload flag and all alarms.
     */
    public static void databaseHasUpdated() {
        DisplayLogger.instance().debugLog(false,"DataChangeManager", "databaseHasUpdated");

        ApplicationPeriodTrackerLite.updateWidget(CommonUtils.getCommonContext());

        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);
        updateAlarms("all");

        if (TTCManager.getDataChangeManager() != null) {
            TTCManager.getDataChangeManager().databaseHasUpdated();
        }

    }

    // Luteal length from the latest manual ovulation to the latest period start, without TTC
    private static int getLutealWithoutTTC() {
        // Stays 0, meaning no measurement, unless a manual ovulation exists and the first period
        // start after it is also the latest period start. The days are then counted from the
        // ovulation to that start, with the later calendar passed first, as in DataCycleUtil. For
        // example, an ovulation 13 days before the latest start gives 13.
        int lutealDays=0;
        Periods mLatestMOvulation = Periods.getLastManualOvulation();
        if (mLatestMOvulation != null) {
            Periods mPeriod = Periods.getPeriodStartAfterPeriodStartDate(mLatestMOvulation.getYyyymmdd());
            Periods mPStart = Periods.getLastPeriodStart();
            if (mPStart != null) {
                if (mPeriod != null &&
                        (mPeriod.getYyyymmdd() == mPStart.getYyyymmdd())) {
                    int difference = 0;
                    Calendar mCalOv = CalendarViewUtils.getCalendarFromYyyymmdd(mLatestMOvulation.getYyyymmdd());
                    Calendar mCalPeriodStart = CalendarViewUtils.getCalendarFromYyyymmdd(mPStart.getYyyymmdd());

                    difference = CalendarViewUtils.getDifferenceInDays(mCalPeriodStart, mCalOv);
                    lutealDays = difference;
                }
            }
        }
        DisplayLogger.instance().debugLog(true,"TTCManager", "lutealDays->" + lutealDays);

        return lutealDays;
    }


    private static void broadcastAdvancedCyclePredictionForNonTTCUsers(int luteal) {
        // send broadcast for updating luteal stats
        Intent intentLuteal = new Intent("TTCLutealChanged");
        // Receivers of the TTCLutealChanged local broadcast read the new length from the
        // luteal_value extra.
        intentLuteal.putExtra("luteal_value", luteal);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intentLuteal);
    }


    private static void updateAlarms(String type) {
       // "all" refreshes every alarm and "period" only period alarms. Any other value, including
       // "ovulfertile", refreshes ovulation and fertility alarms.
       if(type.equalsIgnoreCase("all")) {
            ActivityAlert.refreshAlarms(CommonUtils.getCommonContext());
        } else {
            if(type.equalsIgnoreCase("period")) {
                ActivityAlert.refreshPeriodAlarms();
            } else {
                ActivityAlert.refreshOvulationAlarms();
                ActivityAlert.refreshFertilityAlarms();
            }
        }
    }

    private static void updateCDHomepage() {
        // Sent with no extras after every handled period change.
        Intent intentLuteal = new Intent("UpdateCDHomepage");
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intentLuteal);
    }
}
