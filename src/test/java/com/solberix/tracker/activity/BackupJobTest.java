package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;

import static com.solberix.tracker.activity.Screens.tap;
import static com.solberix.tracker.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud backup through its screens: Backup now uploads the data and shows when, and
 * after the data is wiped Restore lists the backups and brings the chosen one back; then the
 * schedule and its patron-only weekly row.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobTest extends ServerScreens {

    /**
     * Runs before each test, so each one starts with the folder set up by deviceDataFolder.
     */
    @Before
    public void theBackupFileFolder() {
        deviceDataFolder();
    }

    /**
     * Fetched on every call, so it always reaches the application's current helper.
     */
    private static NewDatabaseUtilities db() {
        return ApplicationPeriodTrackerLite.getDatabaseUtilities();
    }

    @Test
    public void backupNowShowsTheLastBackupAndRestoreBringsTheDataBackAfterAWipe() throws Exception {
        db().insertPeriod(new Periods(0, 0, 0, 20250301));
        db().insertPeriod(new Periods(0, 1, 0, 20250305));
        // The remark and the third argument, 1, are read back after the restore as the remark and
        // intimate value.
        db().insertNote(new Ptnotes2(0, 20250302, 1, "cramps all day", 0, 0, "", "", "", 0, 0, 0, 0, 0, ""));
        ApplicationPeriodTrackerLite.setBackupSchedule("Manual");
        appLogsIn(activatedAccount("secret1"), "secret1");

        ActivityBackup backup = Robolectric.buildActivity(ActivityBackup.class).setup().get();
        // The last-backup text fills in after the screen opens and stays empty until then.
        waitFor(() -> text(backup, R.id.textview_text_backup).length() > 0);
        assertEquals(backup.getString(R.string.activity_backup_custom_dialog_last_backup_never), text(backup, R.id.textview_text_backup));
        tap(backup, R.string.activity_backup_backup_now);
        // The argument is the dialog already seen, none yet here, so the wait returns a newer one;
        // later calls pass the previous dialog.
        AlertDialog done = waitForDialog(null);
        assertEquals(backup.getString(R.string.backup_successful), message(done));
        press(done, DialogInterface.BUTTON_NEUTRAL);
        // The screen must show last_backup, a space and today in the default locale's medium
        // style; anything after that is allowed.
        String today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        String lastBackup = text(backup, R.id.textview_text_backup);
        assertTrue(lastBackup, lastBackup.startsWith(backup.getString(R.string.last_backup) + " " + today));

        // the data is wiped; Restore lists the backup and brings it back
        db().emptyDatabase();
        tap(backup, R.string.activity_backup_restore);
        Intent restoreIntent = shadowOf(backup).getNextStartedActivity();
        assertStarts(ActivityRestore.class, restoreIntent);
        ActivityRestore restore = Robolectric.buildActivity(ActivityRestore.class, restoreIntent).setup().get();
        // The restore list loads after the screen opens, and its first row has view id 1.
        waitFor(() -> restore.findViewById(1) != null);
        View row = restore.findViewById(1);
        // The row's date must complete the same text Backup now showed, proving it is that backup.
        assertEquals(lastBackup, backup.getString(R.string.last_backup) + " " + ((TextView) row.findViewById(R.id.restore_date)).getText());
        tapRow(row);
        AlertDialog confirm = waitForDialog(done);
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        AlertDialog imported = waitForDialog(confirm);
        assertEquals(restore.getString(R.string.activity_restore_custom_dialog_data_has_been_imported), message(imported));
        press(imported, DialogInterface.BUTTON_NEUTRAL);
        // Backup finishes once it receives result code 3000 from the restore screen.
        assertEquals(3000, shadowOf(restore).getResultCode());
        shadowOf(backup).receiveResult(restoreIntent, 3000, null);
        assertTrue(backup.isFinishing());

        assertEquals(20250301, db().getFirstPeriodStart().getYyyymmdd());
        assertEquals(1, db().getEndPeriodsBetween(20250301, 20250331).size());
        assertEquals("cramps all day", db().getAllPtnotes2().get(0).getRemark());
        assertEquals(1, db().getAllPtnotes2().get(0).getIntimate());
    }

    @Test
    public void anEmptyInstallHasNothingToBackUpAndWeeklyIsLockedForANonPatron() throws Exception {
        // a weekly schedule left from a lapsed membership goes back to monthly at the login
        ApplicationPeriodTrackerLite.setBackupSchedule("Weekly");
        appLogsIn(activatedAccount("secret1"), "secret1");
        // At login a non-patron's Weekly schedule is stored as Monthly.
        assertEquals("Monthly", ApplicationPeriodTrackerLite.getBackupSchedule());

        ActivityBackup backup = Robolectric.buildActivity(ActivityBackup.class).setup().get();
        // a new install has nothing to back up
        tap(backup, R.string.activity_backup_backup_now);
        AlertDialog nothing = waitForDialog(null);
        assertEquals(backup.getString(R.string.no_data_for_backup_text), message(nothing));
        press(nothing, DialogInterface.BUTTON_POSITIVE);

        tapRow(backup.findViewById(R.id.text_backup_schedule));
        Intent scheduleIntent = shadowOf(backup).getNextStartedActivity();
        assertStarts(ActivityBackupSchedule.class, scheduleIntent);
        ActivityBackupSchedule schedule = Robolectric.buildActivity(ActivityBackupSchedule.class, scheduleIntent).setup().get();
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.image_monthly).getVisibility());
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.layout_weekly).getVisibility());
        // The weekly row is still shown to a non-patron but does not respond to taps.
        assertFalse(schedule.findViewById(R.id.layout_weekly).isClickable());
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.textview_item_patron_only).getVisibility());

        // its message leads to the membership page
        TextView message = (TextView) schedule.findViewById(R.id.textview_weekly_message);
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(message);
        // The membership page starts later, not during onClick.
        waitFor(() -> shadowOf(schedule).peekNextStartedActivity() != null);
        assertStarts(JoinPatronActivity.class, shadowOf(schedule).getNextStartedActivity());

        tap(schedule, R.string.activity_backup_schedule_manual);
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.image_manual).getVisibility());
        assertEquals(View.GONE, schedule.findViewById(R.id.image_monthly).getVisibility());
        tap(schedule, R.string.back);
        assertTrue(schedule.isFinishing());
        // The result code is 0, RESULT_CANCELED, yet Backup still shows Manual, so the choice was
        // stored when Manual was tapped.
        shadowOf(backup).receiveResult(scheduleIntent, 0, null);
        assertEquals("Manual", text(backup, R.id.text_backup_schedule));
    }
}
