package com.solberix.tracker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.solberix.tracker.activity.ActivitySplash;
import com.solberix.tracker.engines.PregnancyModeManager;

import java.util.Map;

/**
 * Builds the widget RemoteViews off the main thread through JobIntentService.
 */
public class UpdateWidgetService extends JobIntentService {
    /**
     * The job id must stay the same for every enqueue of this service.
     */
    static final int JOB_ID = 1000;

    static void enqueueWork(Context context, Intent work) {
        Log.d("UpdateWidgetService","enqueueWork");
        enqueueWork(context, UpdateWidgetService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        startUpdatingWidgetViews(intent);
        stopSelf();
    }

    private void startUpdatingWidgetViews(Intent intent){
        Log.d("UpdateWidgetService","startUpdatingWidgetViews");
        // The values below come from static state in the application class, so the method exits if
        // it has not been created.
        if(ApplicationPeriodTrackerLite.getInstance()==null) return;
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
        RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
        int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        // Nothing is drawn if the caller passed no widget ids.
        if(allWidgetIds == null)
            return;

        for (int widgetId : allWidgetIds) {
            //In pregnancy mode, show the current pregnancy week and day
            if(PregnancyModeManager.isPregnancyMode()) {
                remoteViews.setViewVisibility(R.id.layout_widget_pregnancy, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.textview_widget_day_label, View.GONE);
                remoteViews.setViewVisibility(R.id.textview_widget_day, View.GONE);
                int daysLeft = PregnancyModeManager.getDaysToBaby();
                // Pregnancy is counted as 280 days. For example, 100 days left gives 180 days
                // elapsed, shown as W25 D5. More than 280 days left is clamped to W0 D0.
                int daysHappened = (280 - daysLeft);
                if(daysHappened < 0) daysHappened = 0;
                int pDay = daysHappened%7;
                int pWeek = daysHappened/7;
                remoteViews.setTextViewText(R.id.textview_widget_pregnancy_weeks, "W"+String.valueOf(pWeek));
                remoteViews.setTextViewText(R.id.textview_widget_pregnancy_days, "D"+String.valueOf(pDay));
            }
            else {
                remoteViews.setViewVisibility(R.id.layout_widget_pregnancy, View.GONE);
                remoteViews.setViewVisibility(R.id.textview_widget_day, View.VISIBLE);

                //If today is fertile day, show the flowers on the widget, if not, hide them.
                if(!ApplicationPeriodTrackerLite.isFertileDay()) {
                    remoteViews.setViewVisibility(R.id.widget_flowers, View.GONE);
                }
                else {
                    remoteViews.setViewVisibility(R.id.widget_flowers, View.VISIBLE);
                }

                // Both map values are read with toString(), so a missing key throws.
                Map<String, Object> widgetInfo = ApplicationPeriodTrackerLite.getWidgetUpdateInfo();

                int dayCount = Integer.valueOf(widgetInfo.get("day_count").toString());

                boolean isPeriodStarted = Boolean.valueOf(widgetInfo.get("is_period_status").toString());

                remoteViews.setTextViewText(R.id.textview_widget_day, String.valueOf(dayCount));
                // Dark text is the default. Red is used only for a negative count when no period
                // is in progress.
                remoteViews.setTextColor(R.id.textview_widget_day, 0xff3d0e00);

                if(isPeriodStarted) {
                    remoteViews.setViewVisibility(R.id.textview_widget_day_label, View.VISIBLE);
                }
                else {
                    remoteViews.setViewVisibility(R.id.textview_widget_day_label, View.GONE);

                    if(dayCount<0) {
                        remoteViews.setTextColor(R.id.textview_widget_day, 0xffa3010d);
                    }
                }
            }

            //Install the activity to open the app
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), 0,
                            new Intent(getApplicationContext(), ActivitySplash.class),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent for every widget.
            remoteViews.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

            widgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }
}
