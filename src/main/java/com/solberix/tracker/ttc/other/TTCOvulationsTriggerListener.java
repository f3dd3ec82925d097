/*
 * Turns broadcasts about changed tracker data into calls on the shared TTCOvulationsUpdateManager.
 * onReceive passes the extras to processReceivedMessage, which reads the data type, trigger type,
 * both dates and period_type, logs them, and picks one update method. Period changes go to manual
 * ovulation or add/edit/delete handling, note changes go to change or move handling, settings go
 * to a settings pass, and any other type triggers a full re-evaluation. getInstance lazily creates
 * one shared receiver.
 */
package com.solberix.tracker.ttc.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solberix.tracker.utils.DisplayLogger;

public class TTCOvulationsTriggerListener extends BroadcastReceiver {

    private static TTCOvulationsTriggerListener instance;

    public static TTCOvulationsTriggerListener getInstance() {
        if (instance == null) {
            instance = new TTCOvulationsTriggerListener();
        }

        return TTCOvulationsTriggerListener.instance;
    }

    public void destroyInstance() {
        // Only the static reference is cleared, so the next getInstance builds a new receiver.
        instance = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Broadcasts without extras are ignored and reach no update method.
        if (bundle != null) {
            processReceivedMessage(bundle);
        }
    }

    private void processReceivedMessage(Bundle bundle){
        String datatype  = bundle.getString("data_type");
        String triggerType = bundle.getString("trigger_type");
        // Bundle.getInt yields 0 for a missing key, so absent dates and period_type arrive as 0.
        int newDate = bundle.getInt("new_date");
        int oldDate = bundle.getInt("old_date");
        int extra = bundle.getInt("period_type");

        DisplayLogger.instance().debugLog(true, "TTCOvulationsTriggerListener", "onReceive:datetype->" + datatype);
        DisplayLogger.instance().debugLog(true, "TTCOvulationsTriggerListener", "onReceive:triggerType->" + triggerType);
        DisplayLogger.instance().debugLog(true, "TTCOvulationsTriggerListener", "onReceive:periodType->" + extra);
        DisplayLogger.instance().debugLog(true, "TTCOvulationsTriggerListener", "onReceive:newDate->" + newDate);

        if (datatype.equalsIgnoreCase("Period")) {
            // A period_type of 4 goes to the manual ovulation path with only newDate; any other
            // value is handled as a period change.
            if (extra == 4) {
                TTCOvulationsUpdateManager.getInstance().manualOvulationHasChanged(newDate);
            } else {
                // 0 = add, 1 = edit, 2 = delete
                int action = 2;
                // Any trigger other than add or edit keeps the default 2 and is handled as a
                // delete.
                if (triggerType.equalsIgnoreCase("add")) {
                    action = 0;
                } else if (triggerType.equalsIgnoreCase("edit")) {
                    action = 1;
                }

                TTCOvulationsUpdateManager.getInstance().periodHasChanged(action, newDate, oldDate);
            }
        } else if (datatype.equalsIgnoreCase("Note")) {
            // Add, edit and delete of a note all re-evaluate around newDate, while move passes
            // both dates; any other trigger does nothing.
            if (triggerType.equalsIgnoreCase("add") || triggerType.equalsIgnoreCase("edit") || triggerType.equalsIgnoreCase("delete")) {
                TTCOvulationsUpdateManager.getInstance().noteHasChanged(newDate);
            } else if (triggerType.equalsIgnoreCase("move")) {
                TTCOvulationsUpdateManager.getInstance().noteHasMoved(newDate, oldDate);
            }
        }
        else if(datatype.equalsIgnoreCase("Settings")){
            TTCOvulationsUpdateManager.getInstance().settingHasChanged();
        }
        else {
            TTCOvulationsUpdateManager.getInstance().allDataHasChanged();
        }
    }
}
