/*
 * Maps each day of a displayed month to its day number within a cycle. Period starts are loaded
 * from two average cycle lengths before the 15th of that month to two after it. Each cycle's days
 * are numbered from 1, and the number goes into the list slot of any matching day of the month.
 * Days that no cycle covers stay null.
 */
package com.solberix.tracker.utils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;

import java.util.ArrayList;
import java.util.Calendar;

public class DataCycleUtil {


    /**
     * CurrentMonth is a Calendar month index, and DaysInCurrentMonth sets the list size; slot m-1
     * holds day m. Example: an average cycle of 28 gives a dayCycle array of 628 entries and a
     * window of 56 days on each side of the 15th.
     */
    public static ArrayList<DataCycleContainer> getDayCycle(int DaysInCurrentMonth, int CurrentMonth, int CurrentYear) {


        ArrayList<DataCycleContainer> al = new ArrayList<>();
        DayCycle[] dayCycle = new DayCycle[ApplicationPeriodTrackerLite.getAverageCycleLength() + 600];

        for (int i = 0; i < DaysInCurrentMonth; i++) {
            al.add(null);
        }

        Calendar calInView = Calendar.getInstance();
        calInView.set(Calendar.MONTH, CurrentMonth);
        calInView.set(Calendar.YEAR, CurrentYear);

        calInView.set(Calendar.DAY_OF_MONTH, 15);
        calInView.add(Calendar.DAY_OF_YEAR, ApplicationPeriodTrackerLite.getAverageCycleLength() * 2);
        Calendar endDateCal = calInView;


        Calendar calInView2 = Calendar.getInstance();
        calInView2.set(Calendar.MONTH, CurrentMonth);
        calInView2.set(Calendar.YEAR, CurrentYear);

        calInView2.set(Calendar.DAY_OF_MONTH, 15);
        calInView2.add(Calendar.DAY_OF_YEAR, ApplicationPeriodTrackerLite.getAverageCycleLength() * -2);
        Calendar startDateCal = calInView2;

        ArrayList<Periods> startPeriods = Periods.getStartPeriodsBetween(CalendarViewUtils.getYyyymmddFromCalendar(startDateCal),
                CalendarViewUtils.getYyyymmddFromCalendar(endDateCal));

        // A start that has a following start numbers the days up to the day before that next
        // start; the last start in the window numbers one average cycle length instead. A cycle
        // whose length plus one is not below the array size is skipped.
        for (int x = 0; x < startPeriods.size(); x++) {

            Calendar c1 = CalendarViewUtils.getCalendarFromYyyymmdd(startPeriods.get(x).getYyyymmdd());


            if (x + 1 < startPeriods.size()) {

                Calendar c2 = CalendarViewUtils.getCalendarFromYyyymmdd(startPeriods.get(x + 1).getYyyymmdd());

                int difference = CalendarViewUtils.getDifferenceInDays(c2, c1);

                if (difference + 1 < dayCycle.length) {
                    // Slot y holds the date of cycle day y, and slot 0 is never used; a 30-day gap
                    // fills slots 1..30 while c1 advances one day per slot. After each new slot
                    // the whole month is rescanned against every filled slot, so a later matching
                    // slot overwrites a day already set.
                    for (int y = 1; y < difference + 1; y++) {
                        dayCycle[y] = new DayCycle();
                        dayCycle[y].date = CalendarViewUtils.getYyyymmddFromCalendar(c1);
                        dayCycle[y].number = y;
                        c1.add(Calendar.DATE, 1);
                        Calendar calFin = Calendar.getInstance();
                        calFin.set(Calendar.MONTH, CurrentMonth);
                        calFin.set(Calendar.YEAR, CurrentYear);

                        calFin.set(Calendar.DAY_OF_MONTH, 1);
                        for (int m = 1; m < DaysInCurrentMonth + 1; m++) {

                            int dateFin = CalendarViewUtils.getYyyymmddFromCalendar(calFin);
                            for (int u = 1; u < dayCycle.length; u++) {
                                if (dayCycle[u] != null) {
                                    if (dateFin == dayCycle[u].date) {
                                        al.set(m - 1, new DataCycleContainer(u, false));
                                    }
                                }
                            }
                            calFin.add(Calendar.DATE, 1);
                        }
                    }
                }
            } else {

                int difference = ApplicationPeriodTrackerLite.getAverageCycleLength();

                if (difference + 1 < dayCycle.length) {
                    for (int y = 1; y < difference + 1; y++) {
                        dayCycle[y] = new DayCycle();
                        dayCycle[y].date = CalendarViewUtils.getYyyymmddFromCalendar(c1);
                        dayCycle[y].number = y;
                        c1.add(Calendar.DATE, 1);
                        Calendar calFin = Calendar.getInstance();
                        calFin.set(Calendar.MONTH, CurrentMonth);
                        calFin.set(Calendar.YEAR, CurrentYear);

                        calFin.set(Calendar.DAY_OF_MONTH, 1);
                        for (int m = 1; m < DaysInCurrentMonth + 1; m++) {

                            int dateFin = CalendarViewUtils.getYyyymmddFromCalendar(calFin);
                            for (int u = 1; u < dayCycle.length; u++) {
                                if (dayCycle[u] != null) {
                                    if (dateFin == dayCycle[u].date) {
                                        al.set(m - 1, new DataCycleContainer(u, false));
                                    }
                                }
                            }
                            calFin.add(Calendar.DATE, 1);
                        }
                    }
                }
            }
        }
        return al;
    }


    /**
     * Holds a day number within the cycle plus a flag that this code always sets to false.
     */
    public static class DataCycleContainer {
        private int number;
        private boolean color;

        public DataCycleContainer(int num, boolean col) {
            number = num;
            color = col;
        }

        public int getNumber() {
            return number;
        }

        public boolean getColor() {
            return color;
        }
    }

    /**
     * date is a yyyymmdd integer as produced by getYyyymmddFromCalendar; the outer class reads
     * these private fields directly.
     */
    public static class DayCycle {
        private int date;
        private int number;
    }
}
