/*
 * Represents one sleep entry as start and end Calendars plus a type code. A log id and a duration
 * in seconds are read, written and serialized only when the type is SLEEP_TYPE_FITBIT. Duration
 * comes from those stored seconds for Fitbit entries and from the two calendars for every other
 * type. Backup XML and JSON both store each end as separate yyyymmdd and hhmmss values, and JSON
 * loading rebuilds the calendars from them through CalendarViewUtils. Static helpers turn seconds
 * into "h:mm" text and localized hour strings.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Sleep implements Serializable {

    public static final String TYPE_NAME = "sleep";

    /**
     * Type codes are stored in the type field and written unchanged into the XML and JSON, so
     * their values must stay stable.
     */
    public static final int SLEEP_TYPE_RESERVED = 0;
    public static final int SLEEP_TYPE_CUSTOM = 1;
    public static final int SLEEP_TYPE_HEALTHKIT = 2;
    public static final int SLEEP_TYPE_FITBIT = 3;

    private Calendar startDateTime;
    private Calendar endDateTime;
    private int type;

    // used for Fitbit sleep entries.
    private String fbLogId;
    private long fbDuration;     // the seconds

    /**
     * No calendars are set yet, so getStartEndTime returns "" until both ends are assigned.
     */
    public Sleep() {
        startDateTime = null;
        endDateTime = null;
        type = SLEEP_TYPE_CUSTOM;
    }

    public Sleep(Calendar start, Calendar end, int type) {
        this.startDateTime = start;
        this.endDateTime = end;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Calendar getStartDateTime() {
        return startDateTime;
    }

    public Calendar getEndDateTime() {
        return endDateTime;
    }

    public void setStartDateTime(Calendar start) {
        this.startDateTime = start;
    }

    public void setEndDateTime(Calendar end) {
        this.endDateTime = end;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFbLogId(String value) {
        this.fbLogId = value;
    }

    public void setFbDuration(long duration) {
        this.fbDuration = duration;
    }

    /**
     * A Fitbit entry reports its stored fbDuration even when its calendars differ from it. Other
     * types compute the span from start to end.
     */
    public long getSleepDurationInSeconds(){

        return (this.type == SLEEP_TYPE_FITBIT)? this.fbDuration : CalendarViewUtils.getSecondsBetweenCalendars(this.startDateTime, this.endDateTime);

    }

    /**
     * Returns "" when either end is null. Otherwise it gives the two time strings joined by " - ".
     */
    public String getStartEndTime() {
        String startEndTimeStr = "";

        if (startDateTime != null && endDateTime != null) {
            startEndTimeStr = CalendarViewUtils.getTimeString(startDateTime, true);
            startEndTimeStr += " - ";
            startEndTimeStr += CalendarViewUtils.getTimeString(endDateTime, true);
        }

        return startEndTimeStr;
    }

    public String getFbLogId() {
        return fbLogId;
    }

    public long getFbDuration() {
        return fbDuration;
    }

    /**
     * The fb_log_id and fb_duration elements appear only for Fitbit entries, and the type element
     * always comes last. The tab depth places this block inside an enclosing backup structure.
     */
    public String getXMLBackupString() {
        String startYyyyMMDd = "\t\t\t\t\t<start_yyyymmdd>" + CalendarViewUtils.getYyyymmddFromCalendar(startDateTime) + "</start_yyyymmdd>\n";
        String startHhmmss = "\t\t\t\t\t<start_hhmmss>" + CalendarViewUtils.getHhmmssFromCalendar(startDateTime) + "</start_hhmmss>\n";
        String endYyyyMMDd = "\t\t\t\t\t<end_yyyymmdd>" + CalendarViewUtils.getYyyymmddFromCalendar(endDateTime) + "</end_yyyymmdd>\n";
        String endHhmmss = "\t\t\t\t\t<end_hhmmss>" + CalendarViewUtils.getHhmmssFromCalendar(endDateTime) + "</end_hhmmss>\n";
        String type_str = "\t\t\t\t\t<type>" + type + "</type>\n";

        StringBuilder exerciseBuilder = new StringBuilder();
        exerciseBuilder.append("\t\t\t\t<sleep_info>\n");
        exerciseBuilder.append(startYyyyMMDd);
        exerciseBuilder.append(startHhmmss);
        exerciseBuilder.append(endYyyyMMDd);
        exerciseBuilder.append(endHhmmss);
        if (this.type == SLEEP_TYPE_FITBIT) {
            String fbLogIdStr = "\t\t\t\t\t<fb_log_id>" + this.fbLogId + "</fb_log_id>\n";
            String fbDurationStr = "\t\t\t\t\t<fb_duration>" + this.fbDuration + "</fb_duration>\n";

            exerciseBuilder.append(fbLogIdStr);
            exerciseBuilder.append(fbDurationStr);
        }
        exerciseBuilder.append(type_str);

        exerciseBuilder.append("\t\t\t\t</sleep_info>\n");
        return exerciseBuilder.toString();
    }

    /**
     * Uses the same keys as the XML backup, including the Fitbit-only pair. Null is returned only
     * if a put throws JSONException.
     */
    public JSONObject getOtherDataJSON() {

        JSONObject object;
        try {
            object = new JSONObject();
            object.put("start_yyyymmdd", CalendarViewUtils.getYyyymmddFromCalendar(startDateTime));
            object.put("start_hhmmss", CalendarViewUtils.getHhmmssFromCalendar(startDateTime));
            object.put("end_yyyymmdd", CalendarViewUtils.getYyyymmddFromCalendar(endDateTime));
            object.put("end_hhmmss", CalendarViewUtils.getHhmmssFromCalendar(endDateTime));

            if (this.type == SLEEP_TYPE_FITBIT) {
                object.put("fb_log_id", this.fbLogId);
                object.put("fb_duration", this.fbDuration);
            }

            object.put("type", type);
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Missing date or time keys are read as 0 and still passed to the converters. A missing type
     * becomes 0, which is SLEEP_TYPE_RESERVED. For non-Fitbit types the Fitbit fields keep
     * whatever values they already had.
     */
    public void setDetailsFromJSONObject(JSONObject detailInfo) {
        if (detailInfo != null) {

            DisplayLogger.instance().debugLog(false, "Sleep", "setDetailsFromJSONObject-> " + detailInfo.toString());

            int startDate = detailInfo.optInt("start_yyyymmdd");
            int startTime = detailInfo.optInt("start_hhmmss");
            int endDate = detailInfo.optInt("end_yyyymmdd");
            int endTime = detailInfo.optInt("end_hhmmss");

            convertToStartDateTime(startDate, startTime);
            convertToEndDateTime(endDate, endTime);

            this.type = detailInfo.optInt("type");

            if (this.type == SLEEP_TYPE_FITBIT) {
                this.fbLogId = detailInfo.optString("fb_log_id");
                this.fbDuration = detailInfo.optLong("fb_duration");
            }

        }
    }

    public void convertToStartDateTime(int yymmdd, int hhmmss) {
        this.startDateTime = CalendarViewUtils.getCalendarFromYmdAndHms(yymmdd, hhmmss);
    }

    public void convertToEndDateTime(int yymmdd, int hhmmss) {
        this.endDateTime = CalendarViewUtils.getCalendarFromYmdAndHms(yymmdd, hhmmss);
    }

    /**
     * Whole hours come from integer division and the minutes from the fractional hour, rounded.
     * For example, 5400 gives 1.5 hours, so th is 1 and minutes are 30, which yields "1:30". 7199
     * gives th 1 and minutes of about 59.98, which round to 60 and carry over to "2:00". Zero or
     * negative input returns "".
     */
    public static String convertToHoursMinute(long secondsValue) {
        String timeValue = "";

        if (secondsValue > 0) {
            float hourValue = secondsValue / 3600.0f;
            int th = (int) secondsValue / 3600;

            float minuteValue = (hourValue - th) * 60;

            int roundedMinutes = Math.round(minuteValue);
            // rounding up to a full hour carries over into the hour part
            if (roundedMinutes >= 60) {
                th++;
                roundedMinutes = 0;
            }

            timeValue = String.format(Locale.getDefault(), "%d:%02d", th, roundedMinutes);
        }

        return timeValue;
    }

    /**
     * Wraps the "h:mm" text in the sleep_hours_value resource. An empty result for zero or
     * negative seconds is returned unchanged.
     */
    public static String getHoursMinuteDisplay(long secondsValue){
        
        DisplayLogger.instance().debugLog(true, "Sleep", "getHoursMinuteDisplay-> " + secondsValue);
        
        String timeValue = convertToHoursMinute(secondsValue);

        if (timeValue.length() > 0){
            timeValue = CommonUtils.getCommonContext().getString(R.string.sleep_hours_value, timeValue);
        }

        return timeValue;
    }

    /**
     * An hour value of exactly 1 uses the singular resource. Every other value, including 0, is
     * passed as text to the plural one.
     */
    public static String getHourString(int hour){
        return (hour == 1)? CommonUtils.getCommonContext().getString(R.string.sleep_1_hour_value) :  CommonUtils.getCommonContext().getString(R.string.sleep_hours_value, ""+hour); 
    }

    /**
     * Integer division truncates, so 5399 seconds gives 1.
     */
    public static int convertSecondsToHour(int seconds){
        return seconds / (60*60);
    }

    /**
     * For example, 8 hours gives 28800 seconds.
     */
    public static int convertHourToSeconds(int hour){
        return hour * (60*60);
    }

}
