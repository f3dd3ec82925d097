/*
 * Schedules custom reminder alarms with AlarmManager as broadcasts to AlarmReceiver, and holds
 * helpers for stored alarm lists and social push-notification data. Each schedule method builds a
 * Calendar for the chosen time and turns it into an offset from now with getAlarmInMilliseconds. A
 * time already past is moved forward by one period, and a PendingIntent keyed by the caller's
 * alarm ID is registered. deleteCustomAlarmFromManager cancels an alarm by rebuilding an intent
 * with that same ID. Push data lives in one static JSON object that callers fill with
 * setFCMDataDetail, read as a map with getSocialNotificationData and reset with clearFCMObject.
 */
package com.solberix.tracker.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solberix.tracker.AlarmReceiver;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsUtils {
    /**
     * Each alert kind puts one fixed notification ID into every intent it builds, so all alarms of
     * that kind share it. The alarmID request code is what keeps their PendingIntents apart.
     */
    private static final int DAILY_ALERT_NOT_ID = 1545;
    private static final int WEEKLY_ALERT_NOT_ID = 2545;
    private static final int MONTHLY_ALERT_NOT_ID = 3545;
    private static final int XDAYS_ALERT_NOT_ID = 4545;

    /**
     * The value is the hashCode of a fresh random UUID, so it can be any int, negative ones
     * included. It is later passed as the PendingIntent request code.
     */
    public static int generateCustomAlarmID() {
        return UUID.randomUUID().hashCode();
    }

    /**
     * hour is on the 12-hour Calendar.HOUR scale (0 to 11) and is combined with AM_PM (0 for AM, 1
     * for PM). For example, hour 7 with ampm 1 gives 19:00 today.
     */
    public static void dailyCustomAlert(int alarmID, int hour, int minute, int ampm, String alertText, Context context) {

        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        notificationIntent.putExtra("title", "Daily Alarm");
        notificationIntent.putExtra("text", alertText);
        notificationIntent.putExtra("not_id", DAILY_ALERT_NOT_ID);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar alertTime = Calendar.getInstance();
        alertTime.set(Calendar.HOUR, hour);
        alertTime.set(Calendar.MINUTE, minute);
        alertTime.set(Calendar.SECOND, 0);
        alertTime.set(Calendar.MILLISECOND, 0);
        alertTime.set(Calendar.AM_PM, ampm);

        // The result is an offset from now, not an absolute time, so the call below adds it back
        // to System.currentTimeMillis(). For example, at 08:30 an alarm for 07:00 gives minus 1.5
        // hours, and adding one day makes it 22.5 hours.
        long theAlarmTime = getAlarmInMilliseconds(alertTime);
        long repeatingTime = AlarmManager.INTERVAL_DAY;

        // PendingIntent matching ignores extras, so alarmID alone separates this alarm from other
        // broadcasts to AlarmReceiver. With flags 0, an existing match is reused as it is.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID, notificationIntent, 0);

        // A time already past today starts the next day.
        if (theAlarmTime <= 0) theAlarmTime += repeatingTime;
        // The zero check matters because getAlarmInMilliseconds returns 0 for the current minute,
        // and one day is added before this test.
        if (pendingIntent != null && theAlarmTime > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + theAlarmTime, repeatingTime, pendingIntent);
        }
    }

    /**
     * Unlike the daily and monthly versions, this method takes its Context from the application
     * instance, so that instance must already exist when it is called.
     */
    public static void weeklyCustomAlert(int alarmID, int day, int hour, int minute, int ampm, String alertText) {
        Context context = ApplicationPeriodTrackerLite.getInstance().getBaseContext();

        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        notificationIntent.putExtra("title", "Weekly Alarm");
        notificationIntent.putExtra("text", alertText);
        notificationIntent.putExtra("not_id", WEEKLY_ALERT_NOT_ID);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar alertTime = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 = Sunday to 7 = Saturday. The result stays within the current
        // week, so an earlier weekday gives a past time, which starts the next week.
        alertTime.set(Calendar.DAY_OF_WEEK, day);
        alertTime.set(Calendar.HOUR, hour);
        alertTime.set(Calendar.MINUTE, minute);
        alertTime.set(Calendar.SECOND, 0);
        alertTime.set(Calendar.MILLISECOND, 0);
        alertTime.set(Calendar.AM_PM, ampm);

        long theAlarmTime = getAlarmInMilliseconds(alertTime);

        // Seven days in milliseconds serves both as the repeat interval and as the step that moves
        // a past weekday into next week.
        long repeatingTime = AlarmManager.INTERVAL_DAY * 7;
        if (theAlarmTime <= 0) theAlarmTime += repeatingTime;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID, notificationIntent, 0);

        if (pendingIntent != null && theAlarmTime > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + theAlarmTime, repeatingTime, pendingIntent);
        }
    }

    /**
     * The Calendar.HOUR and AM_PM rules are the same as for dailyCustomAlert. Calendar is lenient,
     * so a day beyond the month's length, such as 31 in a 30-day month, rolls over into the
     * following month.
     */
    public static void monthlyCustomAlert(int alarmID, int month, int day, int hour, int minute, int ampm, String alertText, Context context) {

        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        notificationIntent.putExtra("title", "Monthly Alarm");
        notificationIntent.putExtra("text", alertText);
        // Unlike the repeating alerts, this intent carries the full schedule (type, alarmID,
        // month, day and time) as extras, so whoever receives the broadcast has everything needed
        // to compute a later date.
        notificationIntent.putExtra("type", "2");
        notificationIntent.putExtra("alarmID", alarmID);
        notificationIntent.putExtra("month", month);
        notificationIntent.putExtra("day", day);
        notificationIntent.putExtra("hour", hour);
        notificationIntent.putExtra("minute", minute);
        notificationIntent.putExtra("ampm", ampm);
        notificationIntent.putExtra("not_id", MONTHLY_ALERT_NOT_ID);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar alertTime = Calendar.getInstance();
        // MONTH is zero-based (0 = January). A month and day already past start a month later.
        alertTime.set(Calendar.MONTH, month);
        alertTime.set(Calendar.DAY_OF_MONTH, day);
        alertTime.set(Calendar.HOUR, hour);
        alertTime.set(Calendar.MINUTE, minute);
        alertTime.set(Calendar.SECOND, 0);
        alertTime.set(Calendar.MILLISECOND, 0);
        alertTime.set(Calendar.AM_PM, ampm);

        long theAlarmTime = getAlarmInMilliseconds(alertTime);
        // Only one month is added. A target more than a month behind the current date stays in the
        // past, and the guard below then schedules nothing.
        if (theAlarmTime <= 0) {
            alertTime.add(Calendar.MONTH, 1);
            theAlarmTime = getAlarmInMilliseconds(alertTime);
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID, notificationIntent, 0);

        if (pendingIntent != null && theAlarmTime > 0) {
            // The alarm is set once with set, not setRepeating, so it fires a single time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + theAlarmTime, pendingIntent);
        }

    }

    /**
     * Like weeklyCustomAlert, this method depends on the application instance for its Context.
     */
    public static void xdaysCustomAlert(int alarmID, int daysOfRepetition, int hour, int minute, int ampm, String alertText) {
        Context context = ApplicationPeriodTrackerLite.getInstance().getBaseContext();

        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        notificationIntent.putExtra("title", "Every X Days Alarm");
        notificationIntent.putExtra("text", alertText);
        notificationIntent.putExtra("not_id", XDAYS_ALERT_NOT_ID);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar alertTime = Calendar.getInstance();
        alertTime.set(Calendar.HOUR, hour);
        alertTime.set(Calendar.MINUTE, minute);
        alertTime.set(Calendar.SECOND, 0);
        alertTime.set(Calendar.MILLISECOND, 0);
        alertTime.set(Calendar.AM_PM, ampm);

        long theAlarmTime = getAlarmInMilliseconds(alertTime);
        // The repeat interval is the number of days times one day. A daysOfRepetition of 0 gives
        // an interval of 0. A time already past today starts one interval later.
        long repeatingTime = AlarmManager.INTERVAL_DAY * daysOfRepetition;
        // When daysOfRepetition is 0 and the time is past, the offset stays at or below zero, so
        // the guard below skips scheduling.
        if (theAlarmTime <= 0) theAlarmTime += repeatingTime;


        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID, notificationIntent, 0);

        if (pendingIntent != null && theAlarmTime > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + theAlarmTime, repeatingTime, pendingIntent);
        }
    }


    /**
     * The result is positive for a future time, 0 when the target falls in the current minute, and
     * negative for a past time. The seconds and milliseconds of now are zeroed so that
     * whole-minute targets compare evenly.
     */
    public static long getAlarmInMilliseconds(Calendar alertTime) {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        long currentTime = now.getTimeInMillis();
        long alarmTime = alertTime.getTimeInMillis();

        return alarmTime - currentTime;
    }

    /**
     * The rebuilt intent has the same component and the same request code as the scheduled one,
     * and extras play no part in matching. Because of that, it resolves to the same PendingIntent,
     * and cancel removes the alarm whichever alert kind created it.
     */
    public static void deleteCustomAlarmFromManager(int alarmID) {
        Context context = ApplicationPeriodTrackerLite.getInstance().getBaseContext();
        Intent notificationIntent = new Intent(context, AlarmReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID, notificationIntent, 0);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }

    }

    /**
     * General custom alarms are kept under the fixed key "tag_alarm_custom", and birth-control
     * alarms under TAG_BIRTH_CONTROL_CUSTOM_ALARM. The two lists therefore never mix.
     */
    public static void removeAlarmFromPreferences(String alarmInfo) {
        ApplicationPeriodTrackerLite.removeCustomAlarm(alarmInfo, "tag_alarm_custom");
    }

    public static void saveCustomAlarmToPreferences(String alarmInfo) {
        ApplicationPeriodTrackerLite.addCustomAlarm(alarmInfo, "tag_alarm_custom");
    }

    public static ArrayList<String> getCustomAlarmsFromPreferences() {
        return ApplicationPeriodTrackerLite.getCustomAlarmArray("tag_alarm_custom");
    }


    /**
     * Returns day of week
     * 1 == sunday
     * Saturday = 7
     */
    public static String getDayOfWeekStringWithInt(int index) {

        String day = "";

        switch (index) {
            case 1:
                day = ApplicationPeriodTrackerLite.getInstance().getString(R.string.sunday_long);
                break;
            case 2:
                day = ApplicationPeriodTrackerLite.getInstance().getString(R.string.monday_long);
                break;
            case 3:
                day = ApplicationPeriodTrackerLite.getInstance().getString(R.string.tuesday_long);
                break;
            case 4:
                day = ApplicationPeriodTrackerLite.getInstance().getString(R.string.wednesday_long);
                break;
            case 5:
                day = ApplicationPeriodTrackerLite.getInstance().getString(R.string.thursday_long);
                break;
            case 6:
                day = ApplicationPeriodTrackerLite.getInstance().getString(R.string.friday_long);
                break;
            case 7:
                day = ApplicationPeriodTrackerLite.getInstance().getString(R.string.saturday_long);
                break;
        }

        return day;
    }

    /**
     * Returns an ArrayList with comma separated words
     */
    public static ArrayList<String> getArrayFromCommaSeparatedString(String data) {
        // A null input gives null rather than an empty list.
        if (data == null) {
            return null;
        }

        ArrayList<String> convertedArray = null;
        // String.split never returns null, so any non-null input yields a list. Trailing empty
        // parts are dropped and nothing is trimmed. For example, "a, b,," gives "a" and " b",
        // while an empty string gives a list holding one empty string.
        String[] splittedString = data.split(",");
        if (splittedString != null) {
            convertedArray = new ArrayList<>();

            for (int i = 0; i < splittedString.length; ++i) {
                convertedArray.add(splittedString[i]);
            }

        }

        return convertedArray;
    }

    /**
     * Returns a comma separated string from input array
     */
    public static String convertArrayToString(ArrayList<String> arrayForConversion) {
        // A null list gives null, and an empty list gives an empty string.
        if (arrayForConversion == null) {
            return null;
        }
        String convertedString = null;
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < arrayForConversion.size(); ++i) {
            String element = arrayForConversion.get(i);
            stringBuilder.append(element);

            // A comma goes only between elements, never after the last one. An element that itself
            // contains a comma comes back as two entries from getArrayFromCommaSeparatedString.
            if ((i + 1) < arrayForConversion.size()) {
                stringBuilder.append(",");
            }
        }

        convertedString = stringBuilder.toString();

        return convertedString;
    }

    /**
     * The key chooses which stored list is searched, such as "tag_alarm_custom" or
     * TAG_BIRTH_CONTROL_CUSTOM_ALARM.
     */
    public static boolean isAlarmNamePresent(String alarmName, String customAlarmTypeTagKey) {
        return ApplicationPeriodTrackerLite.isCustomAlarmPresent(alarmName, customAlarmTypeTagKey);
    }

    public static String TAG_BIRTH_CONTROL_CUSTOM_ALARM = "birth_control_custom_alarm_key";
    //BIRTH CONTROL CUSTOM ALARM METHODS
    public static void removeBirthControlCustomAlarmFromPreferences(String alarmInfo) {
        ApplicationPeriodTrackerLite.removeCustomAlarm(alarmInfo, TAG_BIRTH_CONTROL_CUSTOM_ALARM);
    }

    public static void saveBirthControlCustomAlarmToPreferences(String alarmInfo) {
        ApplicationPeriodTrackerLite.addCustomAlarm(alarmInfo, TAG_BIRTH_CONTROL_CUSTOM_ALARM);
    }

    public static ArrayList<String> getBirthControlCustomAlarmsFromPreferences() {
        return ApplicationPeriodTrackerLite.getCustomAlarmArray(TAG_BIRTH_CONTROL_CUSTOM_ALARM);
    }

    /**
     * Static state shared by every caller. It stays null until the first setFCMDataDetail call,
     * and clearFCMObject sets it back to null.
     */
    private static JSONObject socialFCMDataObject;
    /**
     * Writing the same key again replaces the old value. A JSONException, for example from a
     * non-finite number, is printed and the value is not stored.
     */
    public static void setFCMDataDetail(String key, Object value){
        if (socialFCMDataObject == null){
            socialFCMDataObject = new JSONObject();
        }

        try {
            socialFCMDataObject.put(key,value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    private static Object getFCMDataDetail(String key) {
        Object returnValue = null;
        if (socialFCMDataObject != null){
            try {
                // JSONObject.get throws for a missing key. That exception is swallowed, so a
                // missing key and a cleared object both give null.
                returnValue = socialFCMDataObject.get(key);
            } catch (JSONException e) {
            }
        }

        return returnValue;
    }

    public static void clearFCMObject(){
        socialFCMDataObject = null;
    }

    /**
     * With no stored "type", the map comes back empty. For a known type, each id key listed in
     * that case must already have been stored, because a missing one returns null and toString
     * would throw. For example, type "post_answer" with post_id 12 and answer_id 5 gives
     * {type=post_answer, post_id=12, answer_id=5}. Values are the toString of the stored objects,
     * so the number 12 becomes "12". An unknown type gives a map that holds only "type".
     */
    public static Map<String, String> getSocialNotificationData() {
        Map<String, String> formDataMap = new HashMap<>();
        Object notificationTypeObject = getFCMDataDetail("type");
        if (notificationTypeObject != null) {
            String type = notificationTypeObject.toString();
            String postId = null;
            String commentId = null;
            String conversationId = null;
            String answerId = null;
            String userId = null;

            formDataMap.put("type",type);
            switch (type) {
                case "post":
                    postId = getFCMDataDetail("post_id").toString();
                    formDataMap.put("post_id",postId);
                    break;
                case "profile":
                    userId = getFCMDataDetail("user_id").toString();
                    formDataMap.put("user_id",userId);
                    break;
                case "post_conversation":
                    postId = getFCMDataDetail("post_id").toString();
                    conversationId = getFCMDataDetail("conversation_id").toString();

                    formDataMap.put("post_id",postId);
                    formDataMap.put("conversation_id",conversationId);

                    break;
                case "post_answer":
                    postId = getFCMDataDetail("post_id").toString();
                    answerId = getFCMDataDetail("answer_id").toString();

                    formDataMap.put("post_id",postId);
                    formDataMap.put("answer_id",answerId);
                    break;
                case "post_comment":
                    postId = getFCMDataDetail("post_id").toString();
                    commentId = getFCMDataDetail("comment_id").toString();

                    formDataMap.put("post_id",postId);
                    formDataMap.put("comment_id",commentId);
                    break;
                case "post_answer_conversation":
                    postId = getFCMDataDetail("post_id").toString();
                    answerId = getFCMDataDetail("answer_id").toString();
                    conversationId = getFCMDataDetail("conversation_id").toString();

                    formDataMap.put("post_id",postId);
                    formDataMap.put("answer_id",answerId);
                    formDataMap.put("conversation_id",conversationId);
                    break;
                case "post_comment_conversation":
                    postId = getFCMDataDetail("post_id").toString();
                    commentId = getFCMDataDetail("comment_id").toString();
                    conversationId = getFCMDataDetail("conversation_id").toString();

                    formDataMap.put("post_id",postId);
                    formDataMap.put("comment_id",commentId);
                    formDataMap.put("conversation_id",conversationId);

                    break;
                default:
                    break;

            }
        }

        return formDataMap;
    }

    public static boolean isTagSocialWebTag(String tag){
        // The check is case-insensitive against six fixed tags, and a null tag gives false.
        return tag != null
                && (tag.equalsIgnoreCase("WS_OWNPOST_NEWREPLY")
                || tag.equalsIgnoreCase("WS_OWNPOST_NEWMAINREPLY")
                || tag.equalsIgnoreCase("WS_NEW_FOLLOWER")
                || tag.equalsIgnoreCase("WS_FOLLOWEDPOST_NEWREPLIES")
                || tag.equalsIgnoreCase("WS_FOLLOWEDPOST_NEWMAINREPLIES")
                || tag.equalsIgnoreCase("WS_FOLLOWEDUSER_NEWPOST"));
    }

    public static boolean isTagNewFollowerTag(){

        // This reads the shared push data, so it returns false before any "tag" has been stored or
        // after clearFCMObject.
        Object tagObject = getFCMDataDetail("tag");
        return tagObject != null && tagObject.toString().equalsIgnoreCase("WS_NEW_FOLLOWER");
    }

    /**
     * Static flag that defaults to false. clearFCMObject does not reset it, so it keeps its value
     * until setIsSocialNotificationTapped is called.
     */
    private static boolean isSocialNotificationTapped;
    public static boolean isSocialNotificationTapped() {
        return isSocialNotificationTapped;
    }


    public static void setIsSocialNotificationTapped(boolean isSocialNotificationTapped) {
        NotificationsUtils.isSocialNotificationTapped = isSocialNotificationTapped;
    }
}
