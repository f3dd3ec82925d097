package com.solberix.tracker.container;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.utils.XmlGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pills through a backup and a restore, as the restore screen does it: the XML that XmlGenerator
 * writes goes through Pill.addPillsRestoreWithCData and then NewDatabaseUtilities.xmlToDatabase.
 */
@RunWith(RobolectricTestRunner.class)
public class PillBackupXmlTest {

    private NewDatabaseUtilities database;

    @Before
    public void openTheInstallsDatabase() throws Exception {
        // A fresh helper, so that each test uses a new database.
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
        database = ApplicationPeriodTrackerLite.getDatabaseUtilities();
    }

    private void logPills(int yyyymmdd, String... names) {
        StringBuilder ids = new StringBuilder();
        for (String name : names) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(database.getPillIdByName(name));
        }
        Ptnotes2 note = new Ptnotes2();
        note.setYyyymmdd(yyyymmdd);
        note.setPills(ids.toString());
        database.insertNote(note);
    }

    private String pillNamesOfNote(int yyyymmdd) {
        StringBuilder names = new StringBuilder();
        // A note with no pills would give one empty id here.
        for (String id : Ptnotes2.getNotesForDay(yyyymmdd).getPills().split(",")) {
            names.append(database.getPillNameById(id)).append(";");
        }
        return names.toString();
    }

    private boolean restore(String downloadedXml) throws InterruptedException {
        final String[] result = new String[1];
        // The import reports its outcome as a message on the main looper; msg.obj carries "true"
        // or "false".
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = msg.obj.toString();
            }
        };
        String xml = Pill.addPillsRestoreWithCData(downloadedXml);
        database.xmlToDatabase(new BufferedReader(new StringReader(xml)), handler);

        // Polls for up to 20 s, running the main looper so the message is delivered. On timeout
        // the result is null, which Boolean.valueOf turns into false.
        long end = System.currentTimeMillis() + 20000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return Boolean.valueOf(result[0]);
    }

    @Test
    public void pillsAndTheNotesNamingThemComeBackFromABackup() throws Exception {
        database.insertPill(new Pill(0, "Iron", 0, "Iron"));
        // The name has <, > and & in it, so the CDATA wrapping has to carry these characters
        // through.
        database.insertPill(new Pill(0, "Folic <acid> & B12", 1, "Folic <acid> & B12"));
        logPills(20240105, "Iron", "Folic <acid> & B12");

        assertTrue(restore(new XmlGenerator().getBackupString()));

        ArrayList<Pill> pills = database.getAllPills();
        assertEquals(2, pills.size());
        assertEquals("Folic <acid> & B12", pills.get(0).getName());
        assertEquals("Folic <acid> & B12", pills.get(0).getImageName());
        assertEquals(1, pills.get(0).getHidden());
        assertEquals("Iron", pills.get(1).getName());
        assertEquals(0, pills.get(1).getHidden());
        assertEquals("Iron;Folic <acid> & B12;", pillNamesOfNote(20240105));
    }

    @Test
    public void aPillWithAnApostropheInItsNameStaysOnItsNoteThroughABackup() throws Exception {
        // An apostrophe in the name has to survive both the backup and the lookup of the note's
        // pill.
        long id = database.insertPill(new Pill(0, "Mom's vitamin", 0, "Mom's vitamin"));
        Ptnotes2 note = new Ptnotes2();
        note.setYyyymmdd(20240105);
        note.setPills("" + id);
        database.insertNote(note);

        assertTrue(restore(new XmlGenerator().getBackupString()));

        assertEquals(1, database.getAllPills().size());
        assertEquals("Mom's vitamin;", pillNamesOfNote(20240105));
    }

    @Test
    public void aPillANoteNamesIsRecreatedWhenTheXmlDoesNotDefineIt() throws Exception {
        database.insertPill(new Pill(0, "Iron", 1, "Iron"));
        logPills(20240105, "Iron");

        // A sender whose XML names the pill in the note but has no <pills> section
        String backup = new XmlGenerator().getBackupString();
        // This relies on the exact tab and newline layout of the section; if it did not match,
        // nothing would be removed and the assertion at 645 would fail.
        backup = backup.replace("\t<pills>\n" + Pill.getBackupXMLString() + "\t</pills>\n", "");
        assertTrue(!backup.contains("<name><![CDATA[Iron]]></name>"));

        assertTrue(restore(backup));

        ArrayList<Pill> pills = database.getAllPills();
        assertEquals(1, pills.size());
        assertEquals("Iron", pills.get(0).getName());
        assertEquals("Iron", pills.get(0).getImageName());
        // The recreated pill comes back not hidden, even though the original was hidden (see 639);
        // the note carries only the pill itself.
        assertEquals(0, pills.get(0).getHidden());
        assertEquals("Iron;", pillNamesOfNote(20240105));

        // A reply that is not XML is passed on as it is, for the import to refuse.
        String notXml = "{\"error\":\"not found\"}";
        assertEquals(notXml, Pill.addPillsRestoreWithCData(notXml));
    }
}
