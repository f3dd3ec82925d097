/*
 * Turns an alarm broadcast into a status-bar notification whose title and text come from the
 * intent's "title" and "text" extras. When the title is "Monthly Alarm", it first has
 * NotificationsUtils schedule the same alarm again with the month advanced by one. It then gets
 * the NotificationManager, creating the alerts channel on API 26 and later. It builds a
 * notification that opens ActivitySplash and posts it under the ID from the "not_id" extra, or a
 * fixed fallback ID.
 */
package com.solberix.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solberix.tracker.activity.ActivitySplash;
import com.solberix.tracker.utils.NotificationsUtils;

//this class handles alerts
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without extras there is no title or text to show, so the broadcast is ignored.
        if(intent != null && intent.getExtras() != null) {
            String packageName = "Period Tracker Lite";
            // The product label chosen here becomes the ticker text set further down.
            if (ApplicationPeriodTrackerLite.isDeluxe()) {
                packageName = "Period Tracker Deluxe";
            }

            String packageTitle = intent.getExtras().getString("title");
            String packageText = intent.getExtras().getString("text");
            Log.d("AlarmReceiver","received contentText->"+packageText);

            // Only this title triggers rescheduling, and the comparison ignores case, so "monthly
            // alarm" matches too.
            if(packageTitle != null && packageTitle.toString().equalsIgnoreCase("Monthly Alarm")){

                // reset alarm in the next month
                int alarmID = intent.getExtras().getInt("alarmID");
                // getInt returns 0 for any absent key, so a monthly alarm sent without these
                // extras is rescheduled with zeros.
                int month = intent.getExtras().getInt("month");
                int day = intent.getExtras().getInt("day");
                int hour = intent.getExtras().getInt("hour");
                int minute = intent.getExtras().getInt("minute");
                int ampm = intent.getExtras().getInt("ampm");
                // The month is passed already incremented, e.g. an alarm carrying month 3 asks for
                // month 4; the other fields are forwarded unchanged.
                NotificationsUtils.monthlyCustomAlert(alarmID, month+1, day, hour, minute, ampm, packageText.toString(), context);
            }

            String channelId = context.getString(R.string.alerts_notification_channel_id);
            NotificationManager notificationManager;
            // Channels exist only from API 26. Creating a channel with an ID that already exists
            // does not add a second one, so doing it on every alarm does not duplicate it.
            if(Build.VERSION.SDK_INT >= 26) {
                notificationManager = context.getSystemService(NotificationManager.class);
                NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(R.string.alerts_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            Intent notificationIntent = new Intent(context, ActivitySplash.class);
            // Request code 0 with no flags means every alarm shares one PendingIntent for opening
            // the app.
            PendingIntent contentIntent =
                    PendingIntent.getActivity(context, 0, notificationIntent, 0);

            NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context, channelId);
            notBuilder.setContentTitle(packageTitle);
            notBuilder.setContentText(packageText);
            // API 21 to 25 gets the dedicated notification icon tinted green, while older releases
            // and API 26 and later use the app icon.
            if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 26) {
                notBuilder.setSmallIcon(R.drawable.icon_notification);
                notBuilder.setColor(Color.parseColor("#4a8000"));
            } else {
                notBuilder.setSmallIcon(R.drawable.icon);
            }

            notBuilder.setTicker(packageName);
            notBuilder.setAutoCancel(true);
            notBuilder.setContentIntent(contentIntent);
            notBuilder.setWhen(System.currentTimeMillis());
            //Build the notification:
            Notification notification = null;
            // build() exists from API 16; older releases use getNotification() instead.
            if (Build.VERSION.SDK_INT >= 16) {
                notification = notBuilder.build();
            } else {
                notification = notBuilder.getNotification();
            }

            // Device-default sound and vibration are OR-ed into whatever defaults are already set.
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            int notId = intent.getExtras().getInt("not_id");
            Log.d("AlarmReceiver","notId->"+notId);
            // A missing "not_id" reads as 0, so it and any negative ID use the fixed 1444. All
            // such notifications share that ID, so each one replaces the previous one.
            if(notId > 0) {
                notificationManager.notify(notId, notification);
            } else {
                int notificationId = 1444;
                notificationManager.notify(notificationId, notification);
            }
        }
    }
}
