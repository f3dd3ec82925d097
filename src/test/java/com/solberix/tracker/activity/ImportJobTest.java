package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.solberix.tracker.activity.Screens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older imports and the transfer: a zip backup of the older app and an iPhone .backup
 * file restored from the General screen, a failed import mailed to support, and the export to
 * the deluxe edition.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportJobTest extends ServerScreens {

    @Before
    public void theDeviceHasItsStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static NewDatabaseUtilities db() {
        return ApplicationPeriodTrackerLite.getDatabaseUtilities();
    }

    private static File storageFile(ActivityGeneral general, int folderName, String name) {
        File folder = new File(Environment.getExternalStorageDirectory(), general.getString(folderName));
        assertTrue(folder.isDirectory() || folder.mkdirs());
        return new File(folder, name);
    }

    /** A zip of the older app: temp_unzip/backup.db with its one table, ptracker, holding the rows. */
    private static void writeOlderAppZip(File zip, File work, String... rows) throws Exception {
        File dbFile = new File(work, "backup.db");
        dbFile.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        old.execSQL("CREATE TABLE ptracker (_id INTEGER PRIMARY KEY, date TEXT, is_mc_start TEXT, is_mc_end TEXT,"
                + " period INTEGER, is_sex TEXT, symptom TEXT, comment TEXT, mood TEXT, take_pill TEXT, bmt TEXT, weight TEXT)");
        for (String row : rows) {
            old.execSQL("INSERT INTO ptracker VALUES " + row);
        }
        old.close();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("temp_unzip/backup.db"));
            out.write(Files.readAllBytes(dbFile.toPath()));
            out.closeEntry();
        }
    }

    /** General's import: Import, the file (the only one listed), Import again; the dialog it ends on. */
    private static AlertDialog importTheZip(ActivityGeneral general, AlertDialog before, String listed) throws InterruptedException {
        general.showDialog(ActivityBackupSupport.DIALOG_IMPORT_DATA);
        AlertDialog importData = waitForDialog(before);
        press(importData, DialogInterface.BUTTON_POSITIVE);
        AlertDialog choose = waitForDialog(importData);
        assertArrayEquals(new CharSequence[]{listed}, shadowOf(choose).getItems());
        shadowOf(choose).clickOnItem(0);
        AlertDialog restore = waitForDialog(choose);
        press(restore, DialogInterface.BUTTON_POSITIVE);
        return waitForDialog(restore);
    }

    @Test
    public void anOlderAppsZipIsRestoredAndAnUnreadableOneLeavesTheDataAndCanBeMailedToSupport() throws Exception {
        ActivityGeneral general = Robolectric.buildActivity(ActivityGeneral.class).setup().get();
        File zip = storageFile(general, R.string.new_backup_directory, "old.zip");
        writeOlderAppZip(zip, general.getCacheDir(), "(1, '2024-05-01', 'yes', 'no', 0, 'yes', '', 'first day', '', 'no', '', '')",
                "(2, '2024-05-05', 'no', 'yes', 0, 'no', '', '', '', 'no', '', '')");

        AlertDialog restored = importTheZip(general, null, "old.zip");
        assertEquals(general.getString(R.string.dialog_restore_successful_text), message(restored));
        assertEquals(20240501, db().getFirstPeriodStart().getYyyymmdd());
        assertEquals(1, db().getEndPeriodsBetween(20240501, 20240531).size());
        assertEquals("first day", db().getAllPtnotes2().get(0).getRemark());
        assertEquals(1, db().getAllPtnotes2().get(0).getIntimate());
        press(restored, DialogInterface.BUTTON_NEUTRAL);

        Files.write(zip.toPath(), "not a zip".getBytes());
        AlertDialog corrupt = importTheZip(general, restored, "old.zip");
        assertEquals(general.getString(R.string.dialog_database_corrupt_text), message(corrupt));
        press(corrupt, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(20240501, db().getFirstPeriodStart().getYyyymmdd());

        general.showDialog(ActivityBackupSupport.DIALOG_RESTORE_FAILED);
        AlertDialog failed = waitForDialog(corrupt);
        press(failed, DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(general).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Android Import Failed", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.parse("file://" + zip.getAbsolutePath()), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // another backup, listed under its own name; a row of it whose date can't be read leaves
        // the data as it was
        assertTrue(zip.delete());
        writeOlderAppZip(storageFile(general, R.string.new_backup_directory, "june.zip"), general.getCacheDir(),
                "(1, '2024-06-01', 'yes', 'no', 0, 'no', '', 'june', '', 'no', '', '')",
                "(2, '', 'no', 'yes', 0, 'no', '', '', '', 'no', '', '')");
        corrupt = importTheZip(general, failed, "june.zip");
        assertEquals(general.getString(R.string.dialog_database_corrupt_text), message(corrupt));
        assertEquals(20240501, db().getFirstPeriodStart().getYyyymmdd());
        assertEquals("first day", db().getAllPtnotes2().get(0).getRemark());
    }

    @Test
    public void anIPhoneBackupReplacesTheDataAndWithoutOneTheAppSaysSo() throws Exception {
        db().insertPeriod(new Periods(0, 0, 0, 20250101));
        ActivityController<ActivityGeneral> controller = Robolectric.buildActivity(ActivityGeneral.class).setup();
        ActivityGeneral general = controller.get();
        tap(general, R.string.activity_general_iphone_restore);
        press(waitForDialog(null), DialogInterface.BUTTON_POSITIVE);
        AlertDialog notFound = waitForDialog(null);
        assertEquals(general.getString(R.string.dialog_backup_not_found_iphone_text), message(notFound));
        press(notFound, DialogInterface.BUTTON_NEUTRAL);

        // a small backup of the iPhone app, its tables as the reader reads them
        File file = storageFile(general, R.string.iphone_backup_directory, "phone.backup");
        SQLiteDatabase phone = SQLiteDatabase.openOrCreateDatabase(file, null);
        phone.execSQL("CREATE TABLE db_info (pk INTEGER PRIMARY KEY, key TEXT, value TEXT)");
        phone.execSQL("INSERT INTO db_info VALUES (1, 'PeriodDaysKey', '5'), (2, 'DefaultCycleKey', '29')");
        phone.execSQL("CREATE TABLE periods (pk INTEGER PRIMARY KEY, type INTEGER, date REAL, yyyymmdd INTEGER)");
        phone.execSQL("INSERT INTO periods VALUES (1, 0, 0, 20240610), (2, 1, 0, 20240615)");
        phone.execSQL("CREATE TABLE ptnotes2 (pk INTEGER PRIMARY KEY, yyyymmdd INTEGER, intimate INTEGER, remark TEXT,"
                + " weight REAL, temp REAL, symptoms TEXT, moods TEXT)");
        phone.execSQL("INSERT INTO ptnotes2 VALUES (1, 20240611, 0, 'from the phone', 0, 0, '', '')");
        phone.execSQL("CREATE TABLE moods (pk INTEGER PRIMARY KEY, name TEXT, hidden INTEGER, custom INTEGER, image_name TEXT)");
        phone.execSQL("INSERT INTO moods VALUES (1, 'Happy', 0, 0, 'happy')");
        phone.execSQL("CREATE TABLE symptoms (pk INTEGER PRIMARY KEY, name TEXT, value_map TEXT, image_name TEXT, hidden INTEGER, custom INTEGER)");
        phone.execSQL("INSERT INTO symptoms VALUES (1, 'Acne', '', 'acne-', 0, 0)");
        phone.close();

        tap(general, R.string.activity_general_iphone_restore);
        AlertDialog importData = waitForDialog(notFound);
        press(importData, DialogInterface.BUTTON_POSITIVE);
        AlertDialog choose = waitForDialog(importData);
        shadowOf(choose).clickOnItem(0);
        AlertDialog done = waitForDialog(choose);
        assertEquals(general.getString(R.string.dialog_restore_successful_title), message(done));

        assertEquals(20240610, db().getFirstPeriodStart().getYyyymmdd());
        assertEquals(1, db().getAllPeriodsStartAsc().size());
        assertEquals("from the phone", db().getAllPtnotes2().get(0).getRemark());
        // the iPhone app counts the period and cycle lengths from 0
        assertEquals(6, ApplicationPeriodTrackerLite.getDefaultPeriodLength());

        // the screen left and opened again while an import runs still takes its progress down
        db().getDatabase().beginTransaction(); // the import waits for it
        tap(general, R.string.activity_general_iphone_restore);
        importData = waitForDialog(done);
        press(importData, DialogInterface.BUTTON_POSITIVE);
        choose = waitForDialog(importData);
        shadowOf(choose).clickOnItem(0);
        controller.pause().resume();
        db().getDatabase().endTransaction();
        waitForDialog(choose);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void theExportHandsTheBackupToTheDeluxeAppWhichTheLiteAppDoesNotImport() throws Exception {
        db().insertPeriod(new Periods(0, 0, 0, 20250210));
        ActivityExportToDeluxe export = Robolectric.buildActivity(ActivityExportToDeluxe.class).setup().get();
        tap(export, R.string.activity_export_to_deluxe_export);
        press(waitForDialog(null), DialogInterface.BUTTON_POSITIVE);
        assertEquals(export.getString(R.string.activity_export_to_deluxe_looks_like), ShadowToast.getTextOfLatestToast());
        assertFalse(export.isFinishing());

        // with the deluxe app installed its launcher gets the backup
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.solberix.tracker.deluxe";
        launcher.activityInfo.name = "com.solberix.tracker.activity.ActivitySplash";
        shadowOf(export.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.solberix.tracker.deluxe"), launcher);
        tap(export, R.string.activity_export_to_deluxe_export);
        press(waitForDialog(null), DialogInterface.BUTTON_POSITIVE);
        Intent handed = shadowOf(export).getNextStartedActivity();
        assertEquals(new ComponentName("com.solberix.tracker.deluxe", "com.solberix.tracker.activity.ActivitySplash"), handed.getComponent());
        assertTrue(handed.getBooleanExtra("deluxe_export", false));
        assertTrue(handed.getStringExtra("export").contains("20250210"));
        assertTrue(export.isFinishing());

        // the lite app's own splash given that intent imports nothing and starts as usual
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, new Intent(handed).setComponent(null)).setup().get();
        assertStarts(ActivityGetStarted.class, shadowOf(splash).getNextStartedActivity());
        assertEquals(1, db().getAllPeriodsStartAsc().size());
    }
}
