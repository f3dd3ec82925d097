/*
 * Keeps the home-screen widget refreshed once a day. onUpdate schedules a daily repeating alarm
 * whose broadcast comes back to this provider with action ACTION_UPDATE_WIDGET. It skips that step
 * when a shared-preference flag and an existing matching PendingIntent show the alarm is already
 * set, then hands the widget IDs to ApplicationPeriodTrackerLite.broadCastUpdateWidget. onReceive
 * catches the alarm broadcast, collects every widget ID of this provider and reruns onUpdate.
 */
package com.solberix.tracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.Calendar;

public class MyWidgetProvider extends AppWidgetProvider {


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Despite its name, this flag is true once the daily alarm has been set and its broadcast
        // is still registered. The guard below runs the setup only while it is false.
        boolean isTimerNotCreated = ApplicationPeriodTrackerLite.getSharedPreferences().getBoolean("pt_app_widget_timer", false)
                && PendingIntent.getBroadcast(context, 0, new Intent(context, MyWidgetProvider.class).setAction("ACTION_UPDATE_WIDGET"), PendingIntent.FLAG_NO_CREATE) != null;

        if (!isTimerNotCreated) {
            Log.d("MyWidgetProvider", "created alarm");
            AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intentCalendar = new Intent(context, MyWidgetProvider.class);
            intentCalendar.setAction("ACTION_UPDATE_WIDGET");
            // Same class, action and request code 0 as the FLAG_NO_CREATE lookup above, so that
            // lookup finds this PendingIntent on later updates.
            PendingIntent pi = PendingIntent.getBroadcast(context,0, intentCalendar,0);

            // set alarm to fire 24 hours
            Calendar c = Calendar.getInstance();
            // The first trigger is 00:01:01 today, which is normally already past. AlarmManager
            // fires a past trigger time at once and then repeats every INTERVAL_DAY.
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 1);
            c.set(Calendar.SECOND, 1);
            c.set(Calendar.MILLISECOND, 0);
            mgr.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

            // remember that the alarm has been created
            ApplicationPeriodTrackerLite.getSharedPreferences().edit().putBoolean("pt_app_widget_timer", true).apply();
        }

        DisplayLogger.instance().debugLog(true, "MyWidgetProvider", "onUpdate");

        //Start the intent service update widget
        Log.d("MyWidgetProvider","onUpdate");
        ApplicationPeriodTrackerLite.broadCastUpdateWidget(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the daily alarm's action is handled here. Every intent still reaches
        // super.onReceive, which dispatches the standard widget broadcasts to onUpdate and the
        // other callbacks.
        if(intent.getAction().equals("ACTION_UPDATE_WIDGET")) {
            Log.d("MyWidgetProvider", "onReceive");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));

            // Refreshes all placed instances of this widget, since the alarm intent itself carries
            // no widget IDs.
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
        super.onReceive(context, intent);
    }

}
