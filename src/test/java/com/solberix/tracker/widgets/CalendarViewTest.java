package com.solberix.tracker.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CalendarViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The month grid the calendar screen draws: where the days fall for either week start, and which
 * date a tap or a month move reports.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

    private CalendarView calendarView;
    private final List<Integer> reported = new ArrayList<Integer>();
    private final List<RelativeLayout> reportedCells = new ArrayList<RelativeLayout>();
    private int monthClicks;

    @Before
    public void createTheCalendar() {
        calendarView = new CalendarView(RuntimeEnvironment.getApplication(), null);
        calendarView.setOnDateSelectedListener(new CalendarView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(RelativeLayout cell, int yyyymmdd) {
                reportedCells.add(cell);
                reported.add(yyyymmdd);
            }
        });
        calendarView.setOnMonthClickedListener(new CalendarView.OnMonthClickedListener() {
            @Override
            public void onMonthClicked() {
                monthClicks++;
            }
        });
    }

    /** Row 0 is the first week of the grid (the header and the day initials come before it). */
    private int weekOf(RelativeLayout cell) {
        // Children 0 and 1 are the header and the day initials.
        return calendarView.indexOfChild((View) cell.getParent()) - 2;
    }

    private int columnOf(RelativeLayout cell) {
        return ((ViewGroup) cell.getParent()).indexOfChild(cell);
    }

    private String firstDayInitial() {
        ViewGroup initials = (ViewGroup) calendarView.getChildAt(1);
        return ((TextView) initials.getChildAt(0)).getText().toString();
    }

    @Test
    public void theMonthIsLaidOutFromTheChosenWeekStart() {
        // September 2024 starts on a Sunday and has 30 days.
        ApplicationPeriodTrackerLite.setMonSunCalendar(false);
        // false means Sunday first. With false, goToDate reports nothing.
        calendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(20240915), false);

        ArrayList<RelativeLayout> cells = calendarView.getCells();
        assertEquals(30, cells.size());
        assertEquals(30, calendarView.getDaysInCurrentMonth());
        assertEquals(CalendarViewUtils.getDayInitial(0), firstDayInitial());
        assertEquals(0, weekOf(cells.get(0)));
        assertEquals(0, columnOf(cells.get(0)));
        // Sep 30, 2024 is a Monday: fifth week (row 4), second column in a Sunday-first week.
        assertEquals(4, weekOf(cells.get(29)));
        assertEquals(1, columnOf(cells.get(29)));
        // The two rows before the grid plus five weeks.
        assertEquals(2 + 5, calendarView.getChildCount());

        ApplicationPeriodTrackerLite.setMonSunCalendar(true);
        calendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(20240915), false);

        cells = calendarView.getCells();
        assertEquals(CalendarViewUtils.getDayInitial(1), firstDayInitial());
        assertEquals(0, weekOf(cells.get(0)));
        // Monday first, Sunday Sep 1 takes the last column alone, so Sep 2 opens row 1 and Sep 30
        // opens row 5, which makes six weeks.
        assertEquals(6, columnOf(cells.get(0)));
        assertEquals(1, weekOf(cells.get(1)));
        assertEquals(0, columnOf(cells.get(1)));
        assertEquals(5, weekOf(cells.get(29)));
        assertEquals(2 + 6, calendarView.getChildCount());
        // Nothing was reported, because both goToDate calls passed false.
        assertTrue(reported.isEmpty());
    }

    @Test
    public void aTapReportsTheDateOfTheTappedCell() {
        ApplicationPeriodTrackerLite.setMonSunCalendar(true);
        // With true, the date and its cell are reported at once.
        calendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(20240301), true);
        assertEquals(Integer.valueOf(20240301), reported.get(0));
        assertSame(calendarView.getCells().get(0), reportedCells.get(0));

        // Cells start at day 1, so index 17 is the 18th.
        RelativeLayout eighteenth = calendarView.getCells().get(17);
        eighteenth.performClick();

        assertEquals(Integer.valueOf(20240318), reported.get(1));
        assertSame(eighteenth, reportedCells.get(1));
        assertEquals(20240318, calendarView.getCurrentYyyymmdd());
        // 18 March 2024 is a Monday: the first column of a Monday-first week
        assertEquals(0, columnOf(eighteenth));
    }

    @Test
    public void movingMonthsKeepsTheDayWithinTheMonthAndReportsOnlyWhenAsked() {
        calendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(20240131), false);

        // Jan 31 has no counterpart in 2024's 29-day February, so the day becomes 29. Months count
        // from 0 as in Calendar.
        calendarView.nextMonth(false);
        assertEquals(20240229, calendarView.getCurrentYyyymmdd());
        assertEquals(1, calendarView.getCurrentMonth());
        assertEquals(2024, calendarView.getCurrentYear());
        assertEquals(29, calendarView.getCells().size());
        assertTrue(reported.isEmpty());

        // Going back keeps day 29 rather than returning to 31; its cell is index 28.
        calendarView.prevMonth(true);
        assertEquals(Integer.valueOf(20240129), reported.get(0));
        assertSame(calendarView.getCells().get(28), reportedCells.get(0));

        // The header's arrows move the month and report the new day; its title reports a month
        // click.
        ViewGroup header = (ViewGroup) calendarView.getChildAt(0);
        // Child 0 is the back arrow: Jan 29 moves to Dec 29, 2023.
        header.getChildAt(0).performClick();
        assertEquals(Integer.valueOf(20231229), reported.get(1));
        header = (ViewGroup) calendarView.getChildAt(0);
        header.getChildAt(1).performClick();
        // Child 1 is the title; a tap on it counts as a month click.
        assertEquals(1, monthClicks);
    }
}
