package com.solberix.tracker.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reports: Settings → Reports builds the notes report, cycle by cycle, and hands it to an
 * email chooser; a report above 50,000 characters goes as a file attachment instead.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobTest {

    @Before
    public void aNewInstall() throws Exception {
        // The helper is cached in a static field; each test has its own install and database.
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
    }

    private static NewDatabaseUtilities db() {
        return ApplicationPeriodTrackerLite.getDatabaseUtilities();
    }

    private static void saveNote(int yyyymmdd, String remark) {
        Ptnotes2 note = new Ptnotes2();
        note.setYyyymmdd(yyyymmdd);
        note.setRemark(remark);
        db().insertNote(note);
    }

    /** Exports (the report is built on the main thread once a worker thread asks for it) and returns the email. */
    private static Intent export(ActivityReports reports) throws InterruptedException {
        Screens.tap(reports, R.string.activity_reports_export);
        Intent chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(reports).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals(reports.getString(R.string.mail_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        return email;
    }

    @Test
    public void settingsReportsMailsTheNotesCycleByCycle() throws Exception {
        db().insertPeriod(new Periods(0, 0, 0, 20240101));
        db().insertPeriod(new Periods(0, 1, 0, 20240105));
        db().insertPeriod(new Periods(0, 0, 0, 20240129));
        Ptnotes2 cramps = new Ptnotes2();
        cramps.setYyyymmdd(20240102);
        cramps.setRemark("tired");
        cramps.setSymptoms("4:2");
        db().insertNote(cramps);
        saveNote(20240203, "better");

        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        Screens.tap(settings, R.string.activity_settings_reports);
        ActivityReports reports = Screens.follow(settings);

        Intent email = export(reports);
        assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));
        List<String> lines = new ArrayList<>();
        for (String line : email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().split("\n")) {
            if (line.trim().length() > 0) {
                lines.add(line.trim());
            }
        }
        assertEquals(Arrays.asList("Period Start: Jan 29, 2024", "Period End: N/A", "Cycle Length: N/A", "Notes:", "Feb 3 - better",
                "Period Start: Jan 1, 2024", "Period End: Jan 5, 2024", "Cycle Length: 28", "Notes:", "Jan 2 - tired",
                "Symptoms: Cramps (Heavy)"), lines);
    }

    @Test
    public void aReportAboveTheLimitIsAttachedAsAFileWhenStorageCanBeWritten() throws Exception {
        StringBuilder remark = new StringBuilder();
        while (remark.length() < 1000) {
            remark.append("a long day ");
        }
        for (int day = 1; day <= 50; day++) {
            saveNote((day <= 25 ? 20240300 : 20240375) + day, remark.toString()); // March and April, no periods
        }
        ActivityReports reports = Robolectric.buildActivity(ActivityReports.class).setup().get();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent email = export(reports);
        assertNull(email.getCharSequenceExtra(Intent.EXTRA_TEXT));
        File notes = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("notes.html", notes.getName());
        assertEquals("ptracker_notes", notes.getParentFile().getName());
        // in the app's own folder of the storage, not in the storage that other apps share
        assertEquals(reports.getExternalFilesDir(null), notes.getParentFile().getParentFile());
        String html = new String(Files.readAllBytes(notes.toPath()), "UTF-8");
        assertTrue(html.length() > 50000);
        assertTrue(html, html.startsWith("<b>Period Start: </b>N/A<br><b>Period End: </b>N/A<br>"));
        // Leaving the screen removes the file.
        reports.backClick(null);
        assertFalse(notes.exists());

        // Without writable storage the user is told, and the email goes without the report.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        email = export(reports);
        assertEquals(reports.getString(R.string.export_notes_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(email.getCharSequenceExtra(Intent.EXTRA_TEXT));
    }
}
