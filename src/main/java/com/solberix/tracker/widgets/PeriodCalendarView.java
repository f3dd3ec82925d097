/*
 * Draws the period-tracking marks onto the day cells of a month calendar: period and extension
 * lines, projected-period lines, fertile dots, ovulation icons, spotting and intimacy drawables,
 * cycle-day numbers and per-day note markers. createData must run before init, because init calls
 * drawLegends, which writes into the calendars and the periodState map that createData builds;
 * clearData drops them again. drawLegends walks the month's days in date order. For each day it
 * calls drawPeriod or drawFuture first, because these write the current state that drawFertility,
 * drawNotes and drawCycleDay then read, and that the next day's drawPeriod continues from.
 * showHideNoteIcon separately places one note marker per day cell, reusing tagged child views and
 * hiding the other two kinds.
 */
package com.solberix.tracker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.CalendarIconInformation;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.DottedLineView;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fills the cells of the CalendarView base; periodState, movement and the cell helpers are not
 * declared here and come from that base.
 */
public class PeriodCalendarView extends CalendarView {
    /**
     * Tag handed to setCellDrawable with the icon drawn for a manual or ov_master ovulation
     * status, so that view differs from the plain ovulation icon, which gets no tag.
     */
    public static final String OVULATED_TODAY = "ovulated_today";
    private final boolean enableLogger = false;
    /**
     * Latest period start, reloaded at the top of each drawLegends. Days after it count as past
     * the last period, and period starts on or before it are drawn as recorded periods while later
     * ones go through the projection check.
     */
    private Periods lastPeriodStart;

    /**
     * First and last day of the shown month: allocated in createData, set in drawLegends and
     * nulled by clearData, so drawLegends cannot run until createData has.
     */
    private Calendar calStartYyyymmdd;
    private Calendar calEndYyyymmdd;

    /**
     * Reset to false for each month in drawLegends and set in drawFertility once an ovulation icon
     * lands on a period or extension day; it then stays true for the rest of that month, moving
     * later ovulation icons and the fertile line lower.
     */
    private boolean isOverlappingWithPeriod;

    /**
     * The line height is converted through getPixelWithDensity, while the two top margins are
     * passed to getLayoutParams as they are; the overlap margin also serves, after conversion, as
     * the dotted extension line's height.
     */
    private final int PERIODFERTILE_LINEHEIGHT = 4;
    private final int PERIODFERTILE_LINE_TOP_MARGIN = 7;
    private final int PERIODFERTILE_LINEHEIGHT_OVERLAP_MARGIN = 8;
    /**
     * Used as both width and height of the black note dot, as FERTILE_DOT_RADIUS is for the
     * fertile dot, each through getPixelWithDensity.
     */
    private final int DOT_RADIUS = 6;
    private final int FERTILE_DOT_RADIUS = 9;

    /**
     * Taken once at the start of drawLegends, so every day of one redraw is compared with the same
     * today in drawPeriod's extension check.
     */
    private Calendar today;

    public PeriodCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Allocates the working calendars and the periodState map, seeded as if a period were running
     * on cycle day 1; drawLegends puts the same seed back before each month.
     */
    public void createData() {
        calStartYyyymmdd = Calendar.getInstance();
        calEndYyyymmdd = Calendar.getInstance();

        periodState = new HashMap();
        periodState.put("current_state", "in_period");
        periodState.put("cycle_day", 1);
        periodState.put("past_pregnancy", false);
    }

    /**
     * Releases the calendars and periodState and clears CalendarViewUtils' data; createData must
     * run again before the next drawing.
     */
    public void clearData() {
        calStartYyyymmdd = null;
        calEndYyyymmdd = null;

        periodState = null;

        CalendarViewUtils.clearData();
    }

    /**
     * Draws at once, so the calendars and periodState from createData must already exist.
     */
    @Override
    protected void init() {
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "init");
        drawLegends();
    }

    /**
     * Recomputes and draws every mark for the shown month. It loads the month's notes, then, when
     * a period start exists, loads period starts and ends for a window around the month and
     * projects periods across it, and finally visits the cells from the first day on. Each day's
     * drawing depends on the state the previous day left, so the loop must stay in date order.
     */
    private void drawLegends() {
        today = Calendar.getInstance();
        lastPeriodStart = Periods.getLastPeriodStart();
        //holds the cell of current day
        RelativeLayout cell;
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawLegends");

        //set start date
        calStartYyyymmdd.set(Calendar.YEAR, getCurrentYear());
        calStartYyyymmdd.set(Calendar.MONTH, getCurrentMonth());
        // Day 1 of the shown month; its yyyymmdd value opens both the note range and the range of
        // period starts.
        calStartYyyymmdd.set(Calendar.DATE, 1);

        int startYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(calStartYyyymmdd);

        //set last date
        calEndYyyymmdd.set(Calendar.YEAR, getCurrentYear());
        calEndYyyymmdd.set(Calendar.MONTH, getCurrentMonth());
        // Taking the maximum from the start calendar, already on the shown month, puts the end on
        // that month's last day, 28 to 31.
        calEndYyyymmdd.set(Calendar.DATE, calStartYyyymmdd.getActualMaximum(Calendar.DAY_OF_MONTH));
        int endYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(calEndYyyymmdd);

        // Notes for the whole month are loaded here, before any getNoteForDate call made by the
        // draw methods in the loop.
        CalendarViewUtils.getNotesForRange(startYyyymmdd, endYyyymmdd);

        // Starting the month in the in_period state lets drawPeriod, on the first days, continue a
        // period that began in the previous month instead of waiting for a start date inside this
        // month; cycle day 1 and the cleared overlap flag keep an earlier month's state out.
        periodState.put("current_state", "in_period");
        periodState.put("cycle_day", 1);
        periodState.put("past_pregnancy", false);
        isOverlappingWithPeriod = false;

        if (lastPeriodStart != null) {
            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView",
                    "drawLegends:lastPeriodStart->" + lastPeriodStart.getYyyymmdd());

            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawLegends recompute all data");
            //compute range for evaluation
            Calendar monthBefore = (Calendar) calStartYyyymmdd.clone();

            // The clone sits on day 1, so this is the first day of the previous month.
            monthBefore.add(Calendar.MONTH, -1);
            int monthBeforeYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(monthBefore);

            // Day 1 of the next month, then moved to that month's last day, so the evaluation
            // window runs from the previous month's first day to the next month's last day.
            Calendar monthAfter = (Calendar) calStartYyyymmdd.clone();
            monthAfter.add(Calendar.MONTH, 1);
            monthAfter.set(Calendar.DATE, monthAfter.getActualMaximum(Calendar.DAY_OF_MONTH));
            int monthAfterYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(monthAfter);

            // Period starts are loaded from this month's first day, while period ends are loaded
            // from the previous month's first day; both ranges stop at the next month's last day.
            CalendarViewUtils.getPeriodStartsForRange(startYyyymmdd, monthAfterYyyymmdd);
            CalendarViewUtils.getPeriodEndsForRange(monthBeforeYyyymmdd, monthAfterYyyymmdd);

            // The projection covers the same window, and ovulation dates are reset after it,
            // before the loop asks fertilityStatus about each day.
            CalendarViewUtils.computeProjectedPeriods(monthBefore, monthAfter, movement);

            CalendarViewUtils.resetOvulationDates();
        }
        // Cell i is taken as day i + 1 of the month, so the cell list must begin with the month's
        // first day.
        ArrayList<RelativeLayout> cells = getCells();

        for (int i = 0; i < getDaysInCurrentMonth(); i++) {
            cell = cells.get(i);

            int nearestPeriodDate = 0;
            boolean latestStatusIsPregnancy = false;

            Calendar dayInFocus = (Calendar) calStartYyyymmdd.clone();
            dayInFocus.add(Calendar.DATE, i);

            int dayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(dayInFocus);

            // Each day starts as not in a period under its own yyyymmdd key; drawPeriod overwrites
            // it with true for period and extension days.
            periodState.put(dayYyyymmdd + "", false);
            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "draw-->" + dayYyyymmdd);

            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "nearestPeriodDate-->" + nearestPeriodDate);

            if (lastPeriodStart != null) {
                // A day is under pregnancy status only when it is after the latest period start
                // and pregnancy mode is on or CalendarViewUtils reports that start as fresh from
                // pregnancy; fertility marks are skipped for such days.
                boolean pastLastPeriod = (dayYyyymmdd > lastPeriodStart.getYyyymmdd()) ? true : false;
                latestStatusIsPregnancy =
                        (pastLastPeriod && (PregnancyModeManager.isPregnancyMode()  ||
                         CalendarViewUtils.isFreshFromPregnancy(lastPeriodStart.getYyyymmdd()))) ?
                        true : false;
            }

            // getPeriodForDate gives two values: the nearest period start, 0 when there is none,
            // and a type. Type 0 leads to period drawing; any other type leads only to pregnancy
            // marks and notes.
            int[] periodValue = CalendarViewUtils.getPeriodForDate(dayYyyymmdd);
            nearestPeriodDate = periodValue[0];
            int periodType = periodValue[1];


            if (nearestPeriodDate > 0) {
                DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView",
                        "drawLegends nearestPeriodDate-->" + nearestPeriodDate);

                // drawPeriod or drawFuture must run before the other draws, because they set
                // current_state, which drawFertility, drawNotes and drawCycleDay read.
                if (periodType == 0) {
                    // A start on or before the latest recorded start is a recorded period, drawn
                    // with its end from PeriodUtils; a later start can only be a projected one.
                    if (nearestPeriodDate <= lastPeriodStart.getYyyymmdd()) {
                        Periods periodEnd = PeriodUtils.getPeriodEndForPeriodStart(nearestPeriodDate);
                        drawPeriod(cell, dayInFocus, nearestPeriodDate, periodEnd);
                    } else {
                        drawFuture(cell, dayInFocus, nearestPeriodDate);
                    }

                    drawFertility(cell, dayInFocus, latestStatusIsPregnancy);
                    drawNotes(cell, dayInFocus);
                    // In pregnancy mode, future cycle days are left out of the corner numbers.
                    boolean extendFuture = !PregnancyModeManager.isPregnancyMode() ? true : false;
                    drawCycleDay(cell, dayInFocus, nearestPeriodDate, extendFuture);
                } else {
                    // Outside type 0, pregnancy days are counted from the latest period start, but
                    // only when the nearest start is after it and pregnancy mode is on.
                    if (nearestPeriodDate > lastPeriodStart.getYyyymmdd() &&
                            PregnancyModeManager.isPregnancyMode()) {
                        drawCurrentPregnancy(cell, dayInFocus, lastPeriodStart.getYyyymmdd());
                        drawFertility(cell, dayInFocus, latestStatusIsPregnancy);
                    }
                    drawNotes(cell, dayInFocus);
                }

            } else {
                DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView",
                        "nearestPeriodDate-->" + nearestPeriodDate);
                // With no period start found, only fertility and notes are drawn and no cycle day
                // is shown.
                drawFertility(cell, dayInFocus, latestStatusIsPregnancy);
                drawNotes(cell, dayInFocus);
            }
        }
    }

    /**
     * Puts the note marker for each day of the shown month into its cell; days without a note are
     * left as they are.
     */
    public void showHideNoteIcon() {
        DisplayLogger.instance().debugLog(enableLogger, "showHideNoteIcon", "showHideNoteIcon");
        Calendar monthOnDisplay = Calendar.getInstance();

        monthOnDisplay.set(Calendar.YEAR, getCurrentYear());
        monthOnDisplay.set(Calendar.MONTH, getCurrentMonth());
        monthOnDisplay.set(Calendar.DATE, 1);
        // Days occupy the last two digits of the yyyymmdd value, so adding i to the first day's
        // value gives day i + 1 of the same month, for example the day-1 value plus 4 is day 5's.
        int dayItem = CalendarViewUtils.getYyyymmddFromCalendar(monthOnDisplay);
        ArrayList<RelativeLayout> cells = getCells();

        RelativeLayout cell;
        for (int i = 0; i < getDaysInCurrentMonth(); i++) {
            cell = cells.get(i);
            Ptnotes2 ptnote = CalendarViewUtils.getNoteForDate(dayItem + i);

            if (ptnote != null) {
                plotNoteIconsInCell(ptnote, cell);
            }
        }
    }

    /**
     * Shows the selected icon's image or text when the note matches it; otherwise shows the gray
     * dot if the note holds any of the listed data.
     */
    private void plotNoteIconsInCell(Ptnotes2 ptNote, RelativeLayout cell) {
        Map<String, String> iconInformationMap = getIconInformation(ptNote);

        if (!iconInformationMap.isEmpty()) {
            showNoteIconsInCell(iconInformationMap, cell);
        } else if (
            // check if the gray dot should be drawn
            (!ApplicationPeriodTrackerLite.isHideIntimacy() && ptNote.getIntimate() == 1) ||
            (!ApplicationPeriodTrackerLite.isHideOvulAndFertility() &&
             (ptNote.getCm() > 0 || ptNote.getCoOpening() > 0 ||
              ptNote.getCoPosition() > 0 || ptNote.getCoTexture() > 0) ||
              (ptNote.getPills().length() > 0) || (ptNote.getSymptoms().length() > 0) ||
              (ptNote.getRemark().length() > 0) || (ptNote.getMoods().length() > 0) ||
              (ptNote.getTemp() > 0.0) || (ptNote.getWeight() > 0.0) ||
              ApplicationPeriodTrackerLite.getDatabaseUtilities().
                                           periodOnDateExists(ptNote.getYyyymmdd(), 1)) ||
            ptNote.hasOtherData()) {
            // Because && binds tighter than ||, the hide-ovulation setting gates only the cervical
            // checks; pills, symptoms, remarks, moods, temperature, weight, periodOnDateExists
            // with 1 for the date, and other data each bring up the dot regardless of it.
            showGrayDot(cell);
        }
    }

    /**
     * Builds the marker for the icon last picked in the calendar: icon_type is image or text, and
     * icon_info holds the image name or the text. An empty map means no match, and it also results
     * when no icon name is stored.
     */
    private Map<String, String> getIconInformation(Ptnotes2 ptNote) {
        Map<String, String> iconInformationMap = new HashMap<>();

        String selectedIcon = ApplicationPeriodTrackerLite.getClickedCalendarIconName();
        if (selectedIcon.length() > 0) {
            CalendarIconInformation savedInformation = new CalendarIconInformation(selectedIcon);
            if(savedInformation != null) {
                String itemId = savedInformation.getItemID();
                String imageName = savedInformation.getImageName();
                String itemType = savedInformation.getType();
                // Type names match ignoring case. A weight or temperature type whose value is 0
                // fails its branch and falls through to the final pill branch, which compares the
                // item id with the pill list.
                if (itemType != null) {
                    if (itemType.equalsIgnoreCase("Symptom")) {
                        // Spaces are removed before splitting, and an entry matches when it starts
                        // with the item id and a colon, so id 3 matches 3:2 but not 31:2.
                        String symptoms[] = ptNote.getSymptoms().replace(" ", "").split(",");
                        for(String symptom: symptoms) {
                            if (symptom.startsWith(itemId + ":")) {
                                iconInformationMap.put("icon_type", "image");
                                iconInformationMap.put("icon_info", imageName);
                                break;
                            }
                        }
                    } else if (itemType.equalsIgnoreCase("Mood")) {
                        // Moods must equal the whole id, ignoring case, after spaces are removed.
                        String allMoodsStr = ptNote.getMoods().replace(" ", "");
                        String[] moods = allMoodsStr.split(",");
                        for(String mood: moods) {
                            if(mood.equalsIgnoreCase(itemId)) {
                                iconInformationMap.put("icon_type", "image");
                                iconInformationMap.put("icon_info", imageName);
                                break;
                            }
                        }
                    } else if (itemType.equalsIgnoreCase("exercise")) {
                        // Exercise, steps, sleep, calories and water each need lifestyle data with
                        // a positive total; exercise shows the image, while the others show the
                        // total as text.
                        if (ptNote.hasLifestyleData() && ptNote.getLifestyleNote().getTotalCaloriesBurned() > 0) {
                            iconInformationMap.put("icon_type", "image");
                            iconInformationMap.put("icon_info", imageName);
                        }
                    } else if (itemType.equalsIgnoreCase("weight") && ptNote.getWeight() > 0) {
                        iconInformationMap.put("icon_type", "text");
                        // Weight and temperature text comes from TemperatureWeightUtils with the
                        // second argument true.
                        iconInformationMap.put("icon_info", TemperatureWeightUtils.
                                                          getWeightStringForUIInSingleDecimal(ptNote.getWeight(), true));
                    } else if (itemType.equalsIgnoreCase("temperature") && ptNote.getTemp() > 0) {
                        iconInformationMap.put("icon_type", "text");
                        iconInformationMap.put("icon_info", TemperatureWeightUtils.getTemperatureStringForUI(ptNote.getTemp(), true));
                    } else if (itemType.equalsIgnoreCase("steps")) {
                        if (ptNote.hasLifestyleData() && ptNote.getLifestyleNote().getTotalSteps() > 0) {
                            iconInformationMap.put("icon_type", "text");
                            iconInformationMap.put("icon_info", "" + ptNote.getLifestyleNote().getTotalSteps());
                        }
                    } else if (itemType.equalsIgnoreCase("sleep")) {
                        if (ptNote.hasLifestyleData() && ptNote.getLifestyleNote().getTotalSleep() > 0) {
                            iconInformationMap.put("icon_type", "text");
                            iconInformationMap.put("icon_info", Sleep.convertToHoursMinute(ptNote.getLifestyleNote().getTotalSleep()));
                        }
                    } else if (itemType.equalsIgnoreCase("calories_consumed")) {
                        if (ptNote.hasLifestyleData() && ptNote.getLifestyleNote().getTotalCaloriesConsumed() > 0) {
                            iconInformationMap.put("icon_type", "text");
                            // Calories are cut to a whole number and printed with the default
                            // locale.
                            iconInformationMap.put("icon_info", String.format(Locale.getDefault(), "%d", (int) ptNote.getLifestyleNote().getTotalCaloriesConsumed()));
                        }
                    } else if (itemType.equalsIgnoreCase("water")) {
                        if (ptNote.hasLifestyleData() && ptNote.getLifestyleNote().getTotalWaterAmount() > 0) {
                            iconInformationMap.put("icon_type", "text");
                            iconInformationMap.put("icon_info", "" + ptNote.getLifestyleNote().getTotalWaterAmount());
                        }
                    } else {
                        // Any unrecognised type is treated as a pill. Pills match on the whole id,
                        // so an id of 3 does not match an entry "31".
                        String allPillsStr = ptNote.getPills().replace(" ", "");
                        String pills[] = allPillsStr.split(",");
                        for(String pill: pills) {
                            if(pill.equals(itemId)) {
                                iconInformationMap.put("icon_type", "image");
                                iconInformationMap.put("icon_info", imageName);
                                break;
                            }
                        }
                    }
                }
            }
        }

        return iconInformationMap;
    }

    /**
     * Turns the map into a view: an image name resolves to a drawable named name_calendar_icon in
     * the app package, and text is shown as it is. plotNoteIconsInCell calls this only with a
     * non-empty map, and every put in getIconInformation also sets icon_type.
     */
    private void showNoteIconsInCell(Map<String, String> iconInformationMap, RelativeLayout cell) {
        String iconType = iconInformationMap.get("icon_type");

        if (iconType.equalsIgnoreCase("image")) {
            String imageName = iconInformationMap.get("icon_info");
            int imageResource = getResources().getIdentifier("drawable/" + imageName + "_calendar_icon", null,
                                ApplicationPeriodTrackerLite.getInstance().getPackageName());
            showNoteIconWithImage(cell, imageResource);
        } else if (iconType.equalsIgnoreCase("text")) {
            String displayText = iconInformationMap.get("icon_info");
            showNoteIconWithText(cell, displayText);
        }
    }

    /**
     * Decides whether the day is a period or extension day of the period starting at
     * nearestPeriodDate, records the result in periodState and draws the line. Apart from the
     * start day, a day is checked only while the previous day left in_period or in_extension, so
     * once a period ends, later days stay undrawn until the next start date.
     */
    private void drawPeriod(RelativeLayout cell, Calendar day, int nearestPeriodDate, Periods periodEnd) {
        int dayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(day);

        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "dayYyyymmdd-->" + dayYyyymmdd);
        //determines if a date falls within period
        boolean isPeriodDay = false;
        boolean isExtension = false;
        int periodDayCount = 1;

        // The start day is always a period day, with count 1.
        if(nearestPeriodDate == dayYyyymmdd) {
            isPeriodDay = true;
            periodDayCount = 1;
        } else if (periodState.get("current_state").toString().equalsIgnoreCase("in_period") ||
                   (periodState.get("current_state").toString().equalsIgnoreCase("in_extension"))) {

            Calendar periodStartCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(nearestPeriodDate);

            // Reading getDifferenceInDaysWithoutAbs(a, b) as a minus b in days, the reading under
            // which drawCycleDay's future check matches its comment, a day counts while it is on
            // or before the recorded end, and its count is the days since the start plus 1.
            if (periodEnd != null) {
                int dayDiff = CalendarViewUtils.getDifferenceInDaysWithoutAbs(CalendarViewUtils.
                        getCalendarFromYyyymmdd(periodEnd.getYyyymmdd()), day);

                if (dayDiff >= 0) {
                    periodDayCount = CalendarViewUtils.getDifferenceInDays(periodStartCalendar, day) + 1;
                    isPeriodDay = true;
                }
            } else {
                // Without a recorded end, the expected last day is the start plus the default
                // length minus 1 plus the extension days. With length 5 and 2 extension days, that
                // is the start plus 6. A day at start plus 3 has dayDiff 3, which is at least 2,
                // so it is period day 6 - 3 + 1 = 4.
                int defaultPeriodLength = ApplicationPeriodTrackerLite.getDefaultPeriodLength() - 1;
                defaultPeriodLength += ApplicationPeriodTrackerLite.getCurrentPeriodExtensionDays();
                periodStartCalendar.add(Calendar.DATE, defaultPeriodLength);
                int dayDiff = CalendarViewUtils.getDifferenceInDaysWithoutAbs(periodStartCalendar, day);

                if (dayDiff >= ApplicationPeriodTrackerLite.getCurrentPeriodExtensionDays()) {
                    isPeriodDay = true;
                    periodDayCount = defaultPeriodLength - dayDiff + 1;
                } else if (dayDiff < ApplicationPeriodTrackerLite.getCurrentPeriodExtensionDays() &&
                        dayDiff >= 0 && CalendarViewUtils.getDifferenceInDaysWithoutAbs(today, day) >= 0 &&
                        CalendarViewUtils.getDifferenceInDaysWithoutAbs(today, day) <
                                ApplicationPeriodTrackerLite.getCurrentPeriodExtensionDays() &&
                        (CalendarViewUtils.getDifferenceInDaysWithoutAbs(periodStartCalendar, today) >= 0)) {
                    // The last extension days, start plus 5 and 6 in that example, become
                    // extension days only when the day is today or within the extension days
                    // before today and today has not passed the extended end; their count stays 1.
                    isExtension = true;
                }
            }
        }

        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView",
                "drawPeriod dayYyyymmdd->" + dayYyyymmdd);

        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView",
                "drawPeriod-->" + isPeriodDay);

        // The state written here carries over to the next day's call and is read by this day's
        // later draws.
        if(isExtension) {
            periodState.put("current_state", "in_extension");
        } else if(isPeriodDay) {
            periodState.put("current_state", "in_period");
        } else {
            periodState.put("current_state", "no_state");
        }

        // Stores the day's in-period flag and the count; drawFuture reads the stored count on the
        // following days.
        periodState.put(dayYyyymmdd + "", (isPeriodDay  || isExtension));
        periodState.put("cycle_day", periodDayCount);

        if(isPeriodDay || isExtension) {
            // Default line colour; a note's flow value of 2 or 0 picks one of two other colours,
            // and any other value keeps the default.
            int lineColor = 0xFFF98197;
            Ptnotes2 ptnote = CalendarViewUtils.getNoteForDate(dayYyyymmdd);
            if (ptnote != null) {
                switch (ptnote.getFlowValue()) {
                    case 2:
                        lineColor = 0xFFD50224;
                        break;
                    case 0:
                        lineColor = 0xFFFCCBD1;
                        break;
                    default:
                        lineColor = 0xFFF98197;
                        break;
                }

            }

            // The line starts after the corner number: 10 per digit, plus 2 for a solid period
            // line, so day 12 gives 22; extension lines use the width without the 2.
            int textWidth = (String.valueOf(periodDayCount).length() * 10) ;
            if (isPeriodDay) {
                textWidth += 2 ;
                drawPeriodLine(cell, lineColor, textWidth);
            } else if(isExtension) {
                drawExtensionLine(cell, lineColor, textWidth);
            }
        }
    }

    /**
     * Draws the grey projected line when CalendarViewUtils confirms the day belongs to the
     * projected period from nearestPeriodDate, and sets in_projected or no_state to match.
     */
    private void drawFuture(RelativeLayout cell, Calendar day, int nearestPeriodDate) {
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawFuture");

        boolean isFuture = CalendarViewUtils.isProjectedPeriod(day, nearestPeriodDate + "");

        if(isFuture) {
            periodState.put("current_state", "in_projected");
        } else {
            periodState.put("current_state", "no_state");
        }

        if (isFuture) {
            int cycleDay = (int) periodState.get("cycle_day");
            // Uses the cycle_day left by the last drawPeriod call, at 10 per digit plus 4, so a
            // stored 1 gives 14.
            int textWidth = (String.valueOf(cycleDay).length() * 10) + 4;
            drawPeriodLine(cell, 0xFF9E9B9B, textWidth);
        }
    }

    /**
     * Adds spotting and intimacy drawables for a day with a note, or the black note dot for a day
     * without a note when periodExistOn with 1 finds an entry among the loaded period ends.
     */
    private void drawNotes(RelativeLayout cell, Calendar day) {
        String currentState = periodState.get("current_state").toString();
        int dayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(day);

        Ptnotes2 ptnote = CalendarViewUtils.getNoteForDate(dayYyyymmdd);
        if(ptnote != null) {
            int flowValue = ptnote.getFlowValue();

            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView",
                    "drawNotes->currentState->" + currentState);

            // Spotting appears only outside a drawn period or extension, and only for a flow value
            // of 0 or more.
            if(!currentState.equalsIgnoreCase("in_period") && !currentState.equalsIgnoreCase("in_extension") &&
                 flowValue > -1) {
                setCellDrawable(cell, 4, new int[]{0, 0, 1, 0}, R.drawable.spotting);
            }

            if(!ApplicationPeriodTrackerLite.isHideIntimacy() && ptnote.getIntimate() == 1) {
                setCellDrawable(cell, 8, new int[]{0, 0, 3, 2}, R.drawable.heart);
            }
        } else {
            Periods periodEndForDay = PeriodUtils.periodExistOn(CalendarViewUtils.getPeriodEndsForEvaluation(),
                    dayYyyymmdd, 1);

            if(periodEndForDay != null) {
                drawNoteDot(cell);
            }
        }

        if(!ApplicationPeriodTrackerLite.isHideOvulAndFertility()) {
            ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(dayYyyymmdd, 4);
        }
    }

    /**
     * Does nothing when ovulation and fertility are hidden or the day is under pregnancy status.
     * An empty status draws nothing, fertile draws a dot, and any other status draws an ovulation
     * icon.
     */
    private void drawFertility(RelativeLayout cell, Calendar day, boolean isPregnancyOn) {
        if(ApplicationPeriodTrackerLite.isHideOvulAndFertility() || isPregnancyOn) {
            return;
        }

        String fertileStatus = CalendarViewUtils.fertilityStatus(day);

        //draw fertile dot or ovulation icon
        if(fertileStatus.length()>0) {
            if(fertileStatus.equalsIgnoreCase("fertile")) {
                drawFertileDot(cell);
            } else {
                // The overlap flag is set only here, from whether this day is in a period or
                // extension, and it is not cleared again within the month.
                if(!isOverlappingWithPeriod) {
                    String currentState = periodState.get("current_state").toString();
                    isOverlappingWithPeriod =
                            ((currentState.equalsIgnoreCase("in_period")) || (currentState.equalsIgnoreCase("in_extension")))
                            ? true : false;
                }
                DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView",
                        "drawFertility:isOverlappingWithPeriod->" + isOverlappingWithPeriod);
                int[] margins = {0, 3, 1, 0};
                if(isOverlappingWithPeriod) {
                    margins = new int[]{0, 5, 1, 0};
                }

                // manual and ov_master both get the manovulation drawable tagged OVULATED_TODAY;
                // any other status gets the plain ovulation drawable.
                if (fertileStatus.equalsIgnoreCase("manual")) {
                    setCellDrawable(cell, 6, margins, R.drawable.manovulation, OVULATED_TODAY);
                } else if (fertileStatus.equalsIgnoreCase("ov_master")) {
                    setCellDrawable(cell, 6, margins, R.drawable.manovulation, OVULATED_TODAY);
                } else {
                    setCellDrawable(cell, 6, margins, R.drawable.ovulation);
                }
            }
        }
    }

    /**
     * Picks the corner number. During a period, extension or projection, it counts the days since
     * nearestPeriodDate plus 1 and marks the day as a period day. Otherwise it shows the same
     * count only with the show-cycle-day setting on, and not for future days when extendFuture is
     * false.
     */
    private void drawCycleDay(RelativeLayout cell, Calendar day, int nearestPeriodDate, boolean extendFuture) {
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawCycleDay");
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawCycleDay nearestPeriodDate->" + nearestPeriodDate);
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawCycleDay day->" + CalendarViewUtils.getYyyymmddFromCalendar(day));

        int cycleDay = 0;
        boolean periodDay = false;
        boolean draw = true;
        String currentState = periodState.get("current_state").toString();

        if (currentState.equalsIgnoreCase("in_period") || currentState.equalsIgnoreCase("in_extension") ||
            currentState.equalsIgnoreCase("in_projected")) {
            // A day three days after the start gives 3 + 1 = 4.
            cycleDay = CalendarViewUtils.getDifferenceInDaysWithoutAbs(day,
                       CalendarViewUtils.getCalendarFromYyyymmdd(nearestPeriodDate)) + 1;

            periodDay = true;
        } else if(ApplicationPeriodTrackerLite.isShowDayCycle()) {
            cycleDay = CalendarViewUtils.getDifferenceInDaysWithoutAbs(day,
                      CalendarViewUtils.getCalendarFromYyyymmdd(nearestPeriodDate)) + 1;

            Calendar today = Calendar.getInstance();

            //if extendFuture is false and date is future
            //dont' draw
            if(!extendFuture && CalendarViewUtils.getDifferenceInDaysWithoutAbs(day, today)>0) {
                draw = false;
            }
        }

        if(draw) {
            drawCycleDay(cell, cycleDay, periodDay);
        }
    }

    /**
     * Shows the pregnancy day count, the days since nearestPeriodDate plus 1, for today and
     * earlier days, and only with the show-cycle-day setting on.
     */
    public void drawCurrentPregnancy(RelativeLayout cell, Calendar day, int nearestPeriodDate) {
        if(ApplicationPeriodTrackerLite.isShowDayCycle()) {
            Calendar today = Calendar.getInstance();

            //don't draw future dates
            if(CalendarViewUtils.getDifferenceInDaysWithoutAbs(day, today)<=0) {
                int diff = CalendarViewUtils.getDifferenceInDaysWithoutAbs(day,
                        CalendarViewUtils.getCalendarFromYyyymmdd(nearestPeriodDate)) + 1;

                drawCycleDay(cell, diff, false);
            }
        }
    }

    /**
     * Counts of 0 or less are not drawn, which covers the 0 left when neither branch of the other
     * overload applied.
     */
    private void drawCycleDay(RelativeLayout cell, int cycleDay, boolean periodDay) {
        if(cycleDay>0) {
            setCornerText(cell, cycleDay, periodDay, 12, new int[]{1,1,0,0});
        }
    }

    /**
     * Draws the fertile line, using the larger top margin once the month has an ovulation icon on
     * a period day.
     */
    private void drawFertileLine(RelativeLayout cell) {
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView",
                "drawFertileLine overlappingWithPeriod->" + isOverlappingWithPeriod);

        int marginTop = PERIODFERTILE_LINE_TOP_MARGIN;
        if(isOverlappingWithPeriod) {
            marginTop = PERIODFERTILE_LINEHEIGHT_OVERLAP_MARGIN;
        }

        setCellLineView(cell, 1, new int[]{0,marginTop, 0, 0}, getPixelWithDensity(PERIODFERTILE_LINEHEIGHT), 0xFF498001);
    }

    /**
     * Creates a new tagged fertile dot on each call, sized FERTILE_DOT_RADIUS on both sides.
     */
    private void drawFertileDot(RelativeLayout cell) {
        View dotView = new View(getContext());
        dotView.setTag("fertile_dot");
        dotView.setBackgroundResource(R.drawable.bg_fertile_dot);

        RelativeLayout.LayoutParams layoutParams = getLayoutParams(6, new int[]{0,5, 5, 0});
        layoutParams.height = getPixelWithDensity(FERTILE_DOT_RADIUS);
        layoutParams.width = getPixelWithDensity(FERTILE_DOT_RADIUS);

        setCellDrawable(cell, layoutParams, dotView, "fertile_dot");
    }

    /**
     * Solid line for period and projected days, drawn at the standard top margin.
     */
    private void drawPeriodLine(RelativeLayout cell, int color, int marginLeft) {
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawPeriodLine->" );

        int marginTop = PERIODFERTILE_LINE_TOP_MARGIN;
        setCellLineView(cell, 6, new int[]{marginLeft,marginTop, 0, 0}, getPixelWithDensity(PERIODFERTILE_LINEHEIGHT), color);
    }

    /**
     * Dotted line for extension days; it is as wide as the cell, while solid lines take the device
     * width from CommonUtils.
     */
    private void drawExtensionLine(RelativeLayout cell, int color, int marginLeft) {
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawExtensionLine");
        int height = getPixelWithDensity(PERIODFERTILE_LINEHEIGHT_OVERLAP_MARGIN);

        DottedLineView line = new DottedLineView(getContext());
        line.setAttributes(color, 6, height);
        RelativeLayout.LayoutParams periodLayoutParams = getLayoutParams(6,
                new int[]{marginLeft, PERIODFERTILE_LINE_TOP_MARGIN, 0, 0});

        periodLayoutParams.height = height;
        periodLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        setCellDrawable(cell, periodLayoutParams, line, null);
    }

    /**
     * Backs the solid period and fertile lines: a coloured view of the given height whose width is
     * the device width.
     */
    public void setCellLineView(RelativeLayout cell, int position, int[] margin, int height, int lineColor) {
        View v = new View(getContext());
        v.setBackgroundColor(lineColor);

        RelativeLayout.LayoutParams periodLayoutParams = getLayoutParams(position, margin);
        periodLayoutParams.height = height;
        periodLayoutParams.width = CommonUtils.getDeviceWidth();
        setCellDrawable(cell, periodLayoutParams, v, null);
    }

    /**
     * Reuses a note dot already in the cell by making it visible again, so repeated redraws do not
     * stack dots; a new one is created only when no child has the tag.
     */
    private void drawNoteDot(RelativeLayout cell) {
        View dotView = getBottomViewFromCellWithTag(cell, "note_dot");

        if (dotView == null) {
            dotView = new View(getContext());
            dotView.setTag("note_dot");
            dotView.setBackgroundResource(R.drawable.bg_black_dot);

            RelativeLayout.LayoutParams periodLayoutParams = getLayoutParams(2, new int[]{0,0, 0, 5});
            periodLayoutParams.height = getPixelWithDensity(DOT_RADIUS);
            periodLayoutParams.width = getPixelWithDensity(DOT_RADIUS);

            setCellDrawable(cell, periodLayoutParams, dotView, "note_dot");
        } else {
            dotView.setVisibility(View.VISIBLE);
        }
    }

    private void hideNoteDot(RelativeLayout cell) {
        hideViewFromCell(cell, "note_dot");
    }

    /**
     * Follows the same reuse pattern: an existing note_icon view gets the new image; otherwise the
     * icon is added and looked up again by tag so it can be sized to 12 dp.
     */
    private void drawImageIcon(RelativeLayout cell, int imageResource) {
        ImageView iconView = (ImageView) getBottomViewFromCellWithTag(cell, "note_icon");

        if (iconView != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(imageResource);
        } else {
            setCellDrawable(cell, 2, new int[]{0, 0, 0, 3}, imageResource, "note_icon");
            iconView = (ImageView) getBottomViewFromCellWithTag(cell, "note_icon");
        }

        if (iconView != null) {
            DisplayLogger.instance().debugLog(enableLogger,
                    "PeriodCalendarView", "drawNoteIcon icon " + iconView);

            int value = getPixelWithDensity(12);
            iconView.getLayoutParams().height = value;
            iconView.getLayoutParams().width = value;
        }
    }

    private void hideImageIcon(RelativeLayout cell) {
        hideViewFromCell(cell, "note_icon");
    }

    /**
     * Reuses or adds the text_view child, then brings it to the front, fixes its height at 20 dp,
     * lets its width follow the text and pads it 2 dp on each side.
     */
    private void drawTextIcon(RelativeLayout cell, String note) {
        TextView noteText = (TextView) getBottomViewFromCellWithTag(cell, "text_view");

        if (noteText != null) {
            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView",
                    "drawNoteIcon displaying icon view present");

            noteText.setVisibility(View.VISIBLE);
            noteText.setText(note);
        } else {
            setCellDrawable(cell, 7, new int[]{0, 0, 0, 0}, note, "text_view");
            noteText = (TextView) getBottomViewFromCellWithTag(cell, "text_view");
        }

        if(noteText != null) {
            noteText.bringToFront();
            noteText.getLayoutParams().height = getPixelWithDensity(20);
            noteText.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            noteText.setPadding(getPixelWithDensity(2), 0,
                                getPixelWithDensity(2), 0);
        }
    }

    private void hideTextIcon(RelativeLayout cell) {
        hideViewFromCell(cell, "text_view");
    }

    /**
     * Hidden views are set to GONE rather than removed, so the draw methods can find and reuse
     * them later.
     */
    private void hideViewFromCell(RelativeLayout cell, String tag) {
        View v = getBottomViewFromCellWithTag(cell, tag);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    /*To display any note icon with two exception
    1. if valid image icon is chosen by user then corresponding image is displayed but without gray dot
    2. if valid text data is chosen by user then corresponding text is displayed but without gray dot
    */
    private void showNoteIconWithImage(RelativeLayout cell, int imageResource) {
        drawImageIcon(cell, imageResource);
        // to hide text icon
        hideTextIcon(cell);
        // to hide note dot
        hideNoteDot(cell);
    }

    private void showNoteIconWithText(RelativeLayout cell, String textForDisplay) {
        drawTextIcon(cell, textForDisplay);
        // to hide image
        hideImageIcon(cell);
        // to hide note dot
        hideNoteDot(cell);
    }

    /**
     * The image and text markers are hidden, so the gray dot is the only note marker left visible.
     */
    private void showGrayDot(RelativeLayout cell) {
        drawNoteDot(cell);
        //to hide image icon
        hideImageIcon(cell);
        //to hide text view
        hideTextIcon(cell);
    }

    /**
     * Returns the first child in index order whose tag equals the given tag, ignoring case; lower
     * indexes are drawn first, so this is the bottom-most match. Children without a tag are
     * skipped, and null comes back when none match.
     */
    private View getBottomViewFromCellWithTag(RelativeLayout cell, String tag) {
        View view;
        for(int i=0; i < cell.getChildCount(); i++) {
            view = cell.getChildAt(i);
            if (view.getTag() != null) {
                String tagAtBack = view.getTag().toString();
                if (tagAtBack.equalsIgnoreCase(tag)) {
                    return view;
                }
            }
        }

        return null;
    }
}
