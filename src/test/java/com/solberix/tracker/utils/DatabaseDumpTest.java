package com.solberix.tracker.utils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A new install builds its database from res/raw/database_dump and the app's own DB code reads
 * and writes through it.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseDumpTest {

    @Before
    public void openTheInstallsDatabase() throws Exception {
        // Drops the cached database helper so getDatabaseUtilities opens a new install built from
        // the dump.
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
    }

    @Test
    public void aNewInstallHasTheDefaultsAndKeepsANoteAndAPeriod() {
        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        assertEquals(28, ApplicationPeriodTrackerLite.getDefaultCycleLength());
        assertEquals(4, ApplicationPeriodTrackerLite.getDefaultPeriodLength());
        assertEquals(14, ApplicationPeriodTrackerLite.getOvulation());
        assertFalse(ApplicationPeriodTrackerLite.isAverageCycleLockedToDefault());

        Ptnotes2 note = new Ptnotes2();
        note.setYyyymmdd(20240102);
        note.setRemark("x");
        // Symptoms are kept as "id:value" text; split(":")[0] below reads the id back.
        note.setSymptoms(db.getSymptomIdByName("Cramps") + ":1");
        note.setMoods("" + db.getMoodIdByName("Happy"));
        note.setTemp(36.6f);
        db.insertNote(note);
        // Type 0 is a period start, as in PeriodUtilsTest.
        db.insertPeriod(new Periods(0, 0, 0, 20240101));

        // Read back through the static lookups, not through db, so both paths see the same rows.
        Ptnotes2 stored = Ptnotes2.getNotesForDay(20240102);
        assertEquals("x", stored.getRemark());
        // Floats are compared with a tolerance.
        assertEquals(36.6f, stored.getTemp(), 0.001f);
        String symptomId = stored.getSymptoms().split(":")[0];
        assertEquals("Cramps", Symptoms.getSymptomNameById(symptomId));
        assertEquals("symptom04_", db.getSymptomImageNameById(symptomId));
        assertEquals("Happy", Moods.getMoodNameById(stored.getMoods()));
        assertEquals(20240101, Periods.getLastPeriodStart().getYyyymmdd());
    }
}
