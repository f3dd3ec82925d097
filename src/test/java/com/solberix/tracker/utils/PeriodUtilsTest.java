package com.solberix.tracker.utils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The cycle rules every screen reads through PeriodUtils, on the database a new install opens
 * (res/raw/database_dump: default cycle 28, period 4, ovulation 14, ignore cycles under 10 or
 * over 60 days).
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodUtilsTest {

    @Before
    public void openTheInstallsDatabase() throws Exception {
        // The helper is cached in a static field; each test has its own install and database.
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
    }

    /**
     * Types as these tests use them: 0 starts a period, 1 ends one, 4 is a logged ovulation.
     */
    private static void log(int yyyymmdd, int type) {
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, type, 0, yyyymmdd));
    }

    private static int ymd(Calendar calendar) {
        return CalendarViewUtils.getYyyymmddFromCalendar(calendar);
    }

    @Test
    public void averageCycleDrivesTheProjectionUnlessLockedToTheDefault() {
        log(20240101, 0);
        log(20240129, 0);
        log(20240226, 0);

        // Both cycles are 28 days (Jan 1 to Jan 29, Jan 29 to Feb 26).
        assertEquals(28, ApplicationPeriodTrackerLite.getAverageCycleLength());
        // Feb 26 + 28 days = Mar 25, since February 2024 has 29 days.
        assertEquals(20240325, ymd(PeriodUtils.getProjectedPeriodDateAfterPeriod(20240226)));
        assertEquals(20240325, ymd(PeriodUtils.getNextPeriodCalendar()));
        assertEquals(20240101, PeriodUtils.getEarliestDateOfCycleForAverageCycleLength());

        ApplicationPeriodTrackerLite.setDefaultCycleLength(30);
        ApplicationPeriodTrackerLite.lockAverageCycleLengthToDefault(true);
        // Locked, the default 30 replaces the average: Feb 26 + 30 = Mar 27.
        assertEquals(20240327, ymd(PeriodUtils.getProjectedPeriodDateAfterPeriod(20240226)));
    }

    @Test
    public void aCycleOutsideTheValidRangeIsIgnoredAndLeftOutOfTheAverage() {
        log(20240101, 0);
        log(20240129, 0);
        log(20240205, 0); // 7 days after the one before: under the 10-day limit
        log(20240304, 0);

        // The cycle from Jan 29 lasts 7 days and is ignored. The one from Feb 5 lasts 28, so the
        // average of 28 and 28 is still 28.
        assertTrue(PeriodUtils.isCycleIgnored(20240129));
        assertFalse(PeriodUtils.isCycleIgnored(20240205));
        assertFalse(PeriodUtils.isCycleIgnored(20240304)); // the current cycle has not ended
        assertEquals(28, ApplicationPeriodTrackerLite.getAverageCycleLength());

        // With the limit at 5, the 7-day cycle counts: (28 + 7 + 28) / 3 = 21.
        DbInfo.setIgnoreLessCycleDays(5, true);
        assertFalse(PeriodUtils.isCycleIgnored(20240129));
        assertEquals(21, ApplicationPeriodTrackerLite.getAverageCycleLength());
    }

    @Test
    public void ovulationIsTheNextStartMinusTheLutealDaysOrALoggedOvulation() {
        log(20240101, 0);
        log(20240129, 0);

        // Jan 29 - 14 = Jan 15. The last period has no next start logged, so the projected one is
        // used: Jan 29 + 28 = Feb 26, minus 14 = Feb 12.
        assertEquals(20240115, PeriodUtils.getOvulationYyyymmddForPeriod(20240101, false));
        assertEquals(20240212, PeriodUtils.getOvulationYyyymmddForPeriod(20240129, false));
        ApplicationPeriodTrackerLite.setOvulation(12);
        // Jan 29 - 12 = Jan 17.
        assertEquals(20240117, PeriodUtils.getOvulationYyyymmddForPeriod(20240101, false));

        // With "predict using luteal" on, a logged ovulation sets the next period: ovulation + 12.
        ApplicationPeriodTrackerLite.setTTCPredictPeriodLuteal(true, true);
        log(20240216, 4);
        Map<String, Object> ovulation = PeriodUtils.getOvulationCalendarForPeriod(20240129, false);
        assertEquals("manual", ovulation.get("ovulation_type"));
        assertEquals(20240216, ymd((Calendar) ovulation.get("ovulation_date")));
        assertEquals(20240228, ymd(PeriodUtils.getNextPeriodCalendar()));
    }

    @Test
    public void aPeriodEndsOnItsLoggedEndOrAfterTheDefaultLength() {
        log(20240101, 0);
        log(20240105, 1);
        log(20240129, 0);

        assertEquals(20240105, PeriodUtils.getPeriodEndForPeriodStart(20240101).getYyyymmdd());
        assertNull(PeriodUtils.getPeriodEndForPeriodStart(20240129));
        // Both ends count: Jan 1 to Jan 5 is 5 days. Without a logged end, the default 4 applies.
        assertEquals(5, new Periods(0, 0, 0, 20240101).getPeriodLength());
        assertEquals(4, new Periods(0, 0, 0, 20240129).getPeriodLength());

        assertTrue(PeriodUtils.isDayPeriodDay(20240105));
        assertFalse(PeriodUtils.isDayPeriodDay(20240106));
        // The default 4 days from Jan 29 cover Jan 29 to Feb 1.
        assertTrue(PeriodUtils.isDayPeriodDay(20240201));
        assertFalse(PeriodUtils.isDayPeriodDay(20240202));
    }
}
