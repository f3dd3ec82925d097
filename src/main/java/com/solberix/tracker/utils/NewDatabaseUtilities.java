/*
 * Keeps the app's SQLite database: the SQLiteOpenHelper callbacks build it from a raw SQL dump,
 * step older schema versions forward, and broadcast "DatabaseReady" each time it opens. On top of
 * that sit read and write helpers for the periods, ptnotes2, moods, symptoms, pills, db_info and
 * ovulations tables, and most of them go through the single cached handle that getDatabase
 * returns. Period rows are told apart by an integer type (0, 1, 3 or 4), while notes keep mood and
 * pill ids as comma-separated text, which the delete helpers edit as strings. Period and note
 * writes and db_info updates are reported to DataChangeManager, but only after a row was actually
 * changed; mood, symptom and pill writes send no notice. XML import runs on a worker thread,
 * empties and refills the tables inside one transaction, and reports the outcome through a Handler
 * message.
 */
package com.solberix.tracker.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.FitbitExercise;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.ttc.other.TTCOvulation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every query method goes through getDatabase, which opens the database on first use and hands
 * back the same handle afterwards. The platform therefore runs onCreate, onUpgrade and onOpen
 * inside that first call, not at construction.
 */
public class NewDatabaseUtilities extends SQLiteOpenHelper {

	/**
	 * Writable handle cached by getDatabase and shared by every helper in the class; only
	 * getDatabase assigns it, so it stays the same object for the life of this helper.
	 */
	private SQLiteDatabase myDatabase;

	/**
	 * Directory that openDatabase and checkDatabase put in front of a bare file name to form an
	 * absolute path; the helper's own file is located by SQLiteOpenHelper from DB_NAME instead.
	 */
	private static String DB_PATH = "/data/data/com.solberix.tracker.lite/databases/";

	private static String DB_NAME_OLD = "ptracker_09-09-2011_android.jpg";

	private static String DB_NAME_OLD_OLD = "ptracker_09-09-2011_android.sqlite";

	/**
	 * File name of the database this helper manages, passed to SQLiteOpenHelper by the
	 * one-argument constructor.
	 */
	private static String DB_NAME = "ptracker_db_android.db";

	/**
	 * Schema version numbers that onUpgrade switches on; the stored version of an installed
	 * database picks the case, and the steps from that point on are run.
	 */
	private static final int DB_VERSION_START = 3;

	private static final int DB_VERSION_1_35 = 4;

	private static final int DB_VERSION_FIVE = 5;

	private static final int DB_VERSION_SEVEN = 7;

	private static final int DB_VERSION_EIGHT = 8;

	private static final int DB_VERSION_NINE = 9;

	/**
	 * Version handed to SQLiteOpenHelper; raising it makes the platform call onUpgrade with the
	 * stored number as oldVersion, so a new schema step needs a matching case there.
	 */
	private static final int CURRENT_DB_VERSION = DB_VERSION_NINE;

	/**
	 * Shared-preferences key that initDBTransfer sets to true once it has copied the old
	 * database's periods and notes.
	 */
	public static final String DB_UPDATED = "DB_UPDATED1";

	/**
	 * Targets the app's own file at CURRENT_DB_VERSION; nothing is opened or created until the
	 * first getDatabase call.
	 */
	public NewDatabaseUtilities(Context context) {
		super(context, DB_NAME, null, CURRENT_DB_VERSION);
		Log.d("NewDatabaseUtilities", "constructor 2");
	}

	/**
	 * Passes name, cursor factory and version straight to SQLiteOpenHelper, so the same callbacks
	 * can manage another file or version.
	 */
	public NewDatabaseUtilities(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		Log.d("NewDatabaseUtilities", "constructor 1");
	}

    /**
     * Copies periods and notes from an older database file into this one. Both lists are read in
     * full before the old handle is closed, and rows go in through insertPeriod and insertNote, so
     * each gets a fresh _id and sends a change notice.
     */
    private void initDBTransfer(String dbName) {

		Log.d("NewDatabaseUtilities", "initDBTransfer->" + dbName);
		// Open old REAL DATABASE
		SQLiteDatabase oldDatabase = openDatabase(dbName);

		// get all old REAL DATA
		ArrayList<Periods> oldPeriods = getOldAllPeriods(oldDatabase);
		ArrayList<Ptnotes2> oldNotes = getOldAllPtnotes2(oldDatabase);

		// close old database
		oldDatabase.close();

		// transfer data
		for (Periods period : oldPeriods) {
			// A period is skipped when a row with the same date and type already exists, so
			// running the copy twice does not duplicate periods.
			if (!periodOnDateExists(period.getYyyymmdd(), period.getType())) {
				insertPeriod(period);
			}
		}

		for (Ptnotes2 note : oldNotes) {
			// Notes are matched by date alone: an old note is dropped whenever the current
			// database already has any note on that day, and the two are never merged field by
			// field.
			if (!noteOnDateExists(note.getYyyymmdd())) {
				insertNote(note);
			}
		}

		// make sure it runs only once
		ApplicationPeriodTrackerLite.getSharedPreferences().edit().putBoolean(DB_UPDATED, true).apply();

	}

	/**
	 * Opens an absolute path under DB_PATH outside the helper's version handling, so onCreate and
	 * onUpgrade do not run for it, and the caller must close the returned handle. The flags ask
	 * for no localized collators and carry no read-only bit.
	 */
	public SQLiteDatabase openDatabase(String dbName) throws SQLException {
		Log.d("NewDatabaseUtilities", "openDatabase->" + dbName);
		return SQLiteDatabase.openDatabase(DB_PATH + dbName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("NewDatabaseUtilities", "onCreate->" + db.getPath());

		// Check is it called after a change to user data. if yes, we don't want
		// to reinitialize the database from the dump data.
		try {

			// This query is the guard against loading the dump twice: if db_info already has a
			// row, onCreate returns at once. On a brand-new file the table does not exist yet, the
			// query throws SQLiteException, and the catch below lets loading go on.
			Cursor c = db.rawQuery("SELECT value from db_info", null);

			if (c != null) {
				if (c.moveToNext()) {
					// db_table has rows.
					return;
				}

				c.close();
			}

		} catch (SQLiteException e) {

			e.printStackTrace();
		}

		// The schema and seed rows come from the raw resource database_dump, opened through the
		// application instance rather than the context passed to the constructor.
		InputStream iStream = ApplicationPeriodTrackerLite.getInstance().getResources()
				.openRawResource(R.raw.database_dump);

		BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));

		// All dump statements run in one transaction, so a failure part-way leaves none of them
		// applied.
		db.beginTransaction();

		try {

			String mLine = reader.readLine();

			while (mLine != null) {

				// Each line runs as exactly one statement after every semicolon on it is removed.
				// The dump therefore has to hold one complete statement per line, and a semicolon
				// inside a quoted value is stripped along with the rest.
				mLine = mLine.replace(";", "");

				// An SQLException from a bad line is not caught here; it leaves onCreate after the
				// finally block ends the transaction unmarked, which rolls back every line already
				// run.
				db.execSQL(mLine);

				mLine = reader.readLine();
			}

			// Marked successful only after the last line has been read; an IOException skips this
			// step, so endTransaction rolls the whole load back.
			db.setTransactionSuccessful();

		} catch (IOException e) {

			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

	}

	@Override
	public void onOpen(SQLiteDatabase db) {

		Log.d("NewDatabaseUtilities", "onOpen");

		// Sent on every open, not only the first, through LocalBroadcastManager, so only receivers
		// registered in this process for the "DatabaseReady" action hear it. It is sent during the
		// open, before getDatabase has stored the handle in myDatabase.
		Intent intent = new Intent("DatabaseReady");
		LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext())
				.sendBroadcast(intent);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.d("NewDatabaseUtilities", "onUpgrade");

		// The switch enters at the stored version and runs the later schema steps for it.
		// SQLiteOpenHelper wraps the whole call in one transaction, so the nested transactions in
		// updatetoVersion8 and updatetoVersion9 commit only together with it.
		switch (oldVersion) {
		// From version 3, the settings kept in shared preferences are first copied into db_info,
		// then the changes of versions 4, 7, 8 and 9 are applied in order. One try covers the
		// whole chain, so the first failing step skips all the later ones.
		case DB_VERSION_START: // 3
			try {
				updateFrom135(db);
				updateto135(db);
				updatetoVersion7(db);
				updatetoVersion8(db);
				updatetoVersion9(db);
			} catch (SQLiteException e) {

				e.printStackTrace();
			}
			break;

		case DB_VERSION_1_35: // 4
			try {
				updateto135(db);
				updatetoVersion7(db);
				updatetoVersion8(db);
				updatetoVersion9(db);
			} catch (SQLiteException e) {

				e.printStackTrace();
			}
			// falls through to the version 5 steps

		case DB_VERSION_FIVE:
			try {
				updatetoVersion7(db);
				updatetoVersion8(db);
				updatetoVersion9(db);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			break;

		// From version 7 only the ovulations table, the other_data column on notes and the
		// fitbit_exercises table are added.
		case DB_VERSION_SEVEN:
			try {
				updatetoVersion8(db);
				updatetoVersion9(db);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			break;

		case DB_VERSION_EIGHT:
			updatetoVersion9(db);
			break;

		case DB_VERSION_NINE:
			updatetoVersion9(db);
			break;

		}

	}

	/**
	 * Moves settings that older installs kept in shared preferences into db_info. The two unit
	 * keys are inserted as new rows. The ovulation, cycle-length and period-length keys are
	 * updated in place, so their rows must already exist, or those three settings stay unchanged.
	 */
	private void updateFrom135(SQLiteDatabase db) throws SQLiteException {
		ContentValues cv = new ContentValues();
		cv.put("key", "TempUnitKey");
		// A true or missing preference is stored as 0 and false as 1; with no "temperature" entry
		// at all, the default true gives 0.
		cv.put("value",
				ApplicationPeriodTrackerLite.getSharedPreferences().getBoolean("temperature",
						true) ? 0 : 1);
		db.insert("db_info", null, cv);

		ContentValues cv1 = new ContentValues();
		cv1.put("key", "WeightUnitKey");
		cv1.put(
				"value",
				ApplicationPeriodTrackerLite.getSharedPreferences().getBoolean("weight",
						true) ? 0 : 1);
		db.insert("db_info", null, cv1);

		ContentValues cv2 = new ContentValues();
		// Defaults when a preference is absent: ovulation 14, cycle length 28 and period length 4.
		// The int goes into the value column of the row whose key matches.
		cv2.put(
				"value",
				ApplicationPeriodTrackerLite.getSharedPreferences().getInt(
						"OVULATION", 14));

		db.update("db_info", cv2, "key=?", new String[] { "DefaultOvulationKey" });

		ContentValues cv3 = new ContentValues();
		cv3.put(
				"value",
				ApplicationPeriodTrackerLite.getSharedPreferences().getInt(
						"DEFAULT_CYCLE_LENGTH", 28));

		db.update("db_info", cv3, "key=?", new String[] { "DefaultCycleKey" });

		ContentValues cv4 = new ContentValues();
		cv4.put(
				"value",
				ApplicationPeriodTrackerLite.getSharedPreferences().getInt(
						"DEFAULT_PERIOD_LENGTH", 4));

		db.update("db_info", cv4, "key=?", new String[] { "PeriodDaysKey" });

		// Rows flagged custom=1 are removed from both tables, and the built-in rows stay.
		db.execSQL("DELETE FROM moods WHERE custom=1");
		db.execSQL("DELETE FROM symptoms WHERE custom=1");

	}

	private void updateto135(SQLiteDatabase db) throws SQLiteException {

		// Adds the integer pill column that insertNote, updateNote and the note readers use.
		db.execSQL("ALTER TABLE ptnotes2 ADD pill INTEGER");

	}

	private void updatetoVersion7(SQLiteDatabase db) throws SQLiteException {
		// Creates the pills table and a pills text column on notes, then sets that column to an
		// empty string on every existing note, so old rows read as "" instead of NULL.
		db.execSQL("CREATE TABLE pills (_id INTEGER PRIMARY KEY, name TEXT, hidden INTEGER, image_name TEXT);");
		db.execSQL("ALTER TABLE ptnotes2 ADD pills TEXT");
		db.execSQL("UPDATE ptnotes2 set pills=''");

	}

	private void updatetoVersion8(SQLiteDatabase db) throws SQLiteException {
		// The ovulations table and the other_data column are added in one transaction, so they
		// appear together or not at all.
		db.beginTransaction();

		try {
			Log.d("NewDatabaseUtilities", "updatetoVersion8");
			// Ovulation rows are looked up by the cycle column. dirty is the flag that
			// getAllTTCOvulationsMarkedDirty reads and updateTTCOvulationDirtyColumn sets.
			db.execSQL("CREATE TABLE ovulations (_id INTEGER PRIMARY KEY,"
					+ " cycle INTEGER,"
					+ " ov_master INTEGER,"
					+ " ov_master_type INTEGER,"
					+ " ov_temp INTEGER,"
					+ " ov_temp_coverline FLOAT,"
					+ " ov_temp_type INTEGER,"
					+ " ov_temp_manual INTEGER,"
					+ " ov_temp_manual_coverline FLOAT,"
					+ " ov_watch INTEGER,"
					+ " ov_opk INTEGER,"
					+ " ov_fm INTEGER,"
					+ " ov_ferning INTEGER,"
					+ " ov_manual INTEGER,"
					+ " dirty INTEGER);");

			// Notes gain other_data, a JSON text that insertNote fills from getOtherDataJSONString
			// and processTTCDataCursor parses.
			db.execSQL("ALTER TABLE ptnotes2 ADD other_data TEXT");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Adds the fitbit_exercises table in its own transaction; emptyAllContents, emptyUserData and
	 * importXML all clear it.
	 */
	private void updatetoVersion9(SQLiteDatabase db) throws SQLiteException {

		db.beginTransaction();
		try {
			Log.d("NewDatabaseUtilities", "updatetoVersion9");
			db.execSQL("CREATE TABLE fitbit_exercises (_id INTEGER PRIMARY KEY, act_id TEXT, name TEXT);");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Tests whether a file under DB_PATH can be opened read-only. A failed open is treated as the
	 * file not existing, and a successful probe handle is closed at once. Returns true only when
	 * the open succeeded.
	 */
	private boolean checkDatabase(String dbName) {

		Log.d("NewDatabaseUtilities", "checkDatabase->" + DB_PATH + dbName);

		SQLiteDatabase checkDB = null;

		try {

			String myPath = DB_PATH + dbName;
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {

			// database doesn't exist yet.

		}

		if (checkDB != null) {

			checkDB.close();

		}

		return checkDB != null ? true : false;
	}

	/**
	 * Opens the helper's writable database on first use and caches it. If the first
	 * getWritableDatabase call throws SQLiteException, the exception is logged and the finally
	 * block tries once more. An exception from that second try passes to the caller.
	 */
	public SQLiteDatabase getDatabase() {
		if (myDatabase == null) {
			try {
				myDatabase = getWritableDatabase();
			} catch (SQLiteException e) {
				e.printStackTrace();

			} finally {
				if (myDatabase == null) {
					myDatabase = getWritableDatabase();
				}
			}
		}
		return myDatabase;
	}

	/**
	 * Reads one db_info value by key and turns it into an int through DbInfo.convertValueToInt.
	 * Only the first matching row is read, and -1 comes back when the key has no row or no handle
	 * exists.
	 */
	public int getDbInfo(String key) {

		int luid = -1;

		if (getDatabase() != null) {
			Cursor c = getDatabase().rawQuery("SELECT value FROM db_info WHERE key= ?", new String[] { key });

			if (c != null) {
				if (c.moveToNext()) {
					// If the result has no value column, the string "-1" is converted instead.
					String value = c.getColumnIndex("value") == -1 ? "-1" : c
							.getString(c.getColumnIndex("value"));

					c.close();

					DbInfo dbInfo = new DbInfo(0, key, value);
					luid = dbInfo.convertValueToInt();

				} else {
					c.close();
				}
			}
		}
		return luid;
	}

	/**
	 * Like getDbInfo, but returns the whole row as a DbInfo holding its _id and raw string value,
	 * or null when the key is absent.
	 */
	public DbInfo getDbInfoObject(String key) {
		if (getDatabase() != null) {
			Cursor c = getDatabase().rawQuery("SELECT * FROM db_info WHERE key=?", new String[] { key });

			if (c != null) {
				if (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					String value = c.getColumnIndex("value") == -1 ? "" : c
							.getString(c.getColumnIndex("value"));

					c.close();

					DbInfo dbInfo = new DbInfo(luid, key, value);

					return dbInfo;

				} else {
					c.close();
				}
			}
		}
		return null;
	}

	/**
	 * Stores an int setting with processChangeOnce off; the three-argument form does the work.
	 */
	public int setDbInfo(String key, int value) {
		return setDbInfo(key, value, false);
	}

	/**
	 * Wraps the int in a DbInfo whose value is its decimal string, so 28 becomes "28", with id 0
	 * because updateDbInfo matches on key only. The processChangeOnce flag rides on that object to
	 * DataChangeManager.
	 */
	public int setDbInfo(String key, int value, boolean processChangeOnce) {
		DbInfo dbInfo = new DbInfo(0, key, value + "");
		dbInfo.setProcessChangeOnce(processChangeOnce);
		return updateDbInfo(dbInfo);
	}

	/**
	 * Overwrites the value of an existing key and never inserts one. A key with no row updates 0
	 * rows, so the method returns 0 and sends no notice. DataChangeManager hears about the change
	 * only when at least one row changed, and -1 means no handle was available.
	 */
	public int updateDbInfo(DbInfo dbInfo) {

		int rowUpdated = -1;

		if (getDatabase() != null) {
			ContentValues cv = new ContentValues();
			cv.put("value", dbInfo.getValue());
			rowUpdated = getDatabase().update("db_info", cv, "key=?", new String[] { dbInfo.getKey() });
		}

		if (rowUpdated > 0) {
			DataChangeManager.settingHasUpdated(dbInfo);
		}

		return rowUpdated;
	}

	/**
	 * Adds a new key/value row. insertOrThrow raises an exception on failure instead of returning
	 * -1, which during importXML ends its transaction unmarked and makes the import report false.
	 */
	public long insertDBInfo(DbInfo dbInfo) {
		long insertionId = -1;
		ContentValues contentValues = new ContentValues();

		contentValues.put("key", dbInfo.getKey());
		contentValues.put("value", dbInfo.getValue());

		if (getDatabase() != null) {
			insertionId = getDatabase().insertOrThrow("db_info", null, contentValues);
		}

		return insertionId;
	}

	// gets all moods ordered by "name"
	public ArrayList<Moods> getAllMoods() {

		// Returns every mood, hidden ones included. The ORDER BY uses SQLite's default binary
		// collation, so names starting with a capital sort before lower-case ones, unlike
		// getAllVisibleMoods.
		ArrayList<Moods> tempList = new ArrayList<Moods>();

		if (getDatabase() != null) {
			Cursor c = getDatabase().rawQuery("SELECT * from moods ORDER BY name", null);

			if (c != null) {

				while (c.moveToNext()) {

					// Each read falls back to 0 or "" when the result has no such column, so a
					// table lacking a column still produces objects; the same pattern repeats in
					// every reader below.
					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					String name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));

					int hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));

					int custom = c.getColumnIndex("custom") == -1 ? 0 : c.getInt(c.getColumnIndex("custom"));

					String imageName = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c
							.getColumnIndex("image_name"));

					Moods mood = new Moods(luid, name, hidden, custom, imageName);

					tempList.add(mood);
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * Sets only the hidden column of the mood with this id; the update's result is neither checked
	 * nor returned.
	 */
	public void setHiddenMood(Moods mood, int hidden) {

		ContentValues cv = new ContentValues();
		cv.put("hidden", hidden);

		if (getDatabase() != null) {
			getDatabase().update("moods", cv, "_id=?", new String[] { Integer.toString(mood.getId()) });
		}

	}

	/**
	 * Returns moods with hidden=0, sorted by name without regard to case.
	 */
	public ArrayList<Moods> getAllVisibleMoods() {

		ArrayList<Moods> tempList = new ArrayList<Moods>();

		if (getDatabase() != null) {
			Cursor c = getDatabase().rawQuery("SELECT * from moods WHERE hidden=0 ORDER BY name COLLATE NOCASE",
					null);

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					String name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));

					int hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));

					int custom = c.getColumnIndex("custom") == -1 ? 0 : c.getInt(c.getColumnIndex("custom"));

					String imageName = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c
							.getColumnIndex("image_name"));

					Moods mood = new Moods(luid, name, hidden, custom, imageName);

					tempList.add(mood);
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * Inserts a mood under a fresh auto-assigned _id and returns it, or -1 when the insert fails
	 * or no handle exists; the mood's own id is not written.
	 */
	public long insertMood(Moods mood) {

		ContentValues cv = new ContentValues();

		cv.put("name", mood.getName());
		cv.put("image_name", mood.getImageName());
		cv.put("hidden", mood.getHidden());
		cv.put("custom", mood.getCustom());

		if (getDatabase() != null) {
			long localUniqueId = getDatabase().insert("moods", null, cv);

			if (localUniqueId > -1) {
				return localUniqueId;
			}
		}

		return -1;
	}

	/**
	 * Inserts the mood under the given _id instead of a fresh one, so ids that notes list in their
	 * moods text keep pointing at this row. If that _id is already taken, the insert fails and
	 * nothing is reported.
	 */
	public void insertMoodWithId(Moods mood, int luid) {

		ContentValues cv = new ContentValues();

		cv.put("_id", luid);
		cv.put("name", mood.getName());
		cv.put("image_name", mood.getImageName());
		cv.put("hidden", mood.getHidden());
		cv.put("custom", mood.getCustom());

		if (getDatabase() != null) {
			getDatabase().insert("moods", null, cv);
		}

	}

	/**
	 * Returns false as soon as the notes table or the periods table holds at least one row, and
	 * true otherwise, including when no handle exists.
	 */
	public boolean isDBEmpty() {

		if (getDatabase() != null) {

			Cursor noteCursor = getDatabase().rawQuery("SELECT * from ptnotes2", null);

			Cursor periodCursor = getDatabase().rawQuery("SELECT * from periods ORDER BY yyyymmdd ASC", null);

			if ((noteCursor != null && noteCursor.getCount() > 0)
					|| (periodCursor != null && periodCursor.getCount() > 0)) {
				noteCursor.close();
				periodCursor.close();

				return false;
			}
		}

		return true;

	}

	/**
	 * Writes name, image, hidden and custom for the row whose _id equals mood.getId(); returns
	 * true only when a row changed.
	 */
	public boolean updateMood(Moods mood) {

		Log.d("NewDatabaseUtilities", "updateMood:id->" + mood.getId());

		int rowsUpdated = 0;

		ContentValues cv = new ContentValues();
		cv.put("name", mood.getName());
		cv.put("image_name", mood.getImageName());
		cv.put("hidden", mood.getHidden());
		cv.put("custom", mood.getCustom());

		if (getDatabase() != null)
			rowsUpdated = getDatabase().update("moods", cv, "_id=?", new String[] { mood.getId() + "" });

		if (rowsUpdated > 0) {
			Log.d("NewDatabaseUtilities", "updateMood->true");
			return true;
		} else {
			Log.d("NewDatabaseUtilities", "updateMood->false");
			return false;
		}
	}

	/**
	 * Deletes the mood row by id; removing the id from notes is left to
	 * deleteCustomMoodsFromNotes.
	 */
	public boolean deleteMood(Moods mood) {

		if (getDatabase() != null && mood != null) {
			int rowsAffected = getDatabase().delete("moods", "_id=?", new String[] { mood.getId() + "" });

			if (rowsAffected > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes one mood id from the moods list of every note and saves each changed note, deleting
	 * a note when nothing else is left in it. All notes are loaded and scanned in memory.
	 */
	public void deleteCustomMoodsFromNotes(int id) {
		// update notes that has moods with this id, and delete the id from mood list
		ArrayList<Ptnotes2> allNotes = getAllPtnotes2();

		for (Ptnotes2 note : allNotes) {

			String moodsList = note.getMoods();
			// Moods are stored as a comma-separated list of ids. Example: removing 12 from
			// "3,12,5" gives "3,5".
			int index = ("," + moodsList.replace(" ", "") + ",").indexOf("," + id + ",");

			// Wrapping the list in commas limits the match to whole entries: for id 2, ",12,5,"
			// contains no ",2,", so 12 is left alone. Spaces are removed first, so "3, 2" still
			// matches.
			if (index >= 0) {
				String idString = id + "";

				Log.d("NewDatabaseUtilities", "idString->" + idString);

				// When the list is just the id, such as "12" for id 12, it becomes empty directly;
				// otherwise removeIdFromList drops the entry.
				if (moodsList.length() == idString.length()) {
					moodsList = "";
				} else {
					moodsList = removeIdFromList(moodsList, idString);
				}

				moodsList = moodsList.replace(" ", "");
				Log.d("NewDatabaseUtilities", "moodsList->" + moodsList);

				// remove a doubled delimiter left by the removal
				if (moodsList.indexOf(",,") != -1) {
					moodsList = moodsList.replace(",,", ",");
					Log.d("NewDatabaseUtilities", "moodsList->" + moodsList);
				}

				// Each changed note is saved through deleteNote or updateNote, so each one sends a
				// change notice; their return values are not checked here.
				note.setMoods(moodsList);

				// if the note is now empty, delete it.
				// else update the note
				if (note.isNoteEmpty()) {
					deleteNote(note);
				} else {
					updateNote(note);
				}
			}
		}

	}

	/**
	 * Returns the image_name of the mood with this id, or "" when no row matches.
	 */
	public String getMoodImageNameById(String id) {

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT image_name from moods WHERE _id=?", new String[] { id });

			if (c != null) {

				if (c.moveToNext()) {

					String imageName = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c
							.getColumnIndex("image_name"));

					c.close();

					return imageName;

				} else {
					c.close();
				}
			}
		}

		return "";
	}

	/**
	 * Looks up the exact name. If several moods share it, the last row read wins; -1 means none.
	 */
	public int getMoodIdByName(String moodName) {

		int dbId = -1;

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT _id from moods WHERE name=?", new String[] { moodName });

			if (c != null) {

				while (c.moveToNext()) {

					dbId = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
				}

				c.close();
			}
		}

		return dbId;

	}

	/**
	 * Returns the mood with this _id, or null when no row matches or no handle exists.
	 */
	public Moods getMoodByID(int luid) {

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT * from moods WHERE _id=" + luid, null);

			if (c != null) {

				if (c.moveToNext()) {

					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					String name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));

					int hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));

					int custom = c.getColumnIndex("custom") == -1 ? 0 : c.getInt(c.getColumnIndex("custom"));

					String imageName = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c
							.getColumnIndex("image_name"));

					c.close();

					return new Moods(id, name, hidden, custom, imageName);

				} else {
					c.close();
				}
			}
		}
		return null;
	}

	/**
	 * Changes only the date of a stored period; its type and date columns stay as they are. The
	 * old row is read before the update, so DataChangeManager gets both versions under "edit", and
	 * only when a row changed.
	 */
	public boolean updatePeriod(Periods period) {
		Periods oldPeriod = null;
		int rowsUpdated = 0;

		if (period != null) {

			oldPeriod = getPeriodForID(period.getId());

			ContentValues cv = new ContentValues();
			cv.put("yyyymmdd", period.getYyyymmdd());

			if (getDatabase() != null) {
				rowsUpdated = getDatabase().update("periods", cv, "_id=?",
						new String[] { Integer.toString(period.getId()) });
			}
		}

		if (rowsUpdated > 0) {
			DataChangeManager.periodHasUpdated(period, oldPeriod, "edit");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns type 0 periods oldest first. yyyymmdd is stored as an int, so numeric order is
	 * calendar order: the year digits outrank the month, and the month outranks the day.
	 */
	public ArrayList<Periods> getAllPeriodsStartAsc() {

		ArrayList<Periods> tempList = new ArrayList<Periods>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery(
					"SELECT * from periods WHERE type=? ORDER BY yyyymmdd ASC",
					new String[] { Integer.toString(0) });

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					// date is read as a double, while insertPeriod and updatePeriod never write
					// this column.
					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					Periods period = new Periods(luid, type, date, yyyymmdd);

					tempList.add(period);
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * The same type 0 rows as getAllPeriodsStartAsc, newest first.
	 */
	public ArrayList<Periods> getAllPeriodsStartDesc() {

		ArrayList<Periods> tempList = new ArrayList<Periods>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE type=0 ORDER BY yyyymmdd DESC", null);

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					Periods period = new Periods(luid, type, date, yyyymmdd);

					tempList.add(period);
				}

				c.close();
			}
		}

		return tempList;
	}

	// pregnancy mode method
	public ArrayList<Periods> getStartPeriodsWithPregBetweenDesc(int yyyymmdd1, int yyyymmdd2) {
		// Returns type 0 and type 3 rows whose date lies in the inclusive range yyyymmdd1 to
		// yyyymmdd2, newest first. The list is empty when the first bound is larger than the
		// second, because BETWEEN then matches nothing.
		ArrayList<Periods> tempList = new ArrayList<Periods>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().query("periods", null, "(type=0 OR type=3) AND yyyymmdd BETWEEN ? AND ?",
					new String[] { Integer.toString(yyyymmdd1), Integer.toString(yyyymmdd2) }, null, null,
					"yyyymmdd DESC");

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					DisplayLogger.instance().debugLog(false, "NewDatabaseUtilities",
							"getStartPeriodsWithPregBetweenDesc yyyymmdd->" + yyyymmdd);

					Periods period = new Periods(luid, type, date, yyyymmdd);

					tempList.add(period);
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * Returns the newest row of type 0 or 3, or null when there is none; with LIMIT 1 the loop
	 * body runs at most once.
	 */
	public Periods getLastStartPregPeriod() {
		Periods period = null;

		if (getDatabase() != null) {
			Cursor c = getDatabase().query("periods", null, "type=0 OR type=3", null, null, null,
					"yyyymmdd DESC", "1");

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					period = new Periods(luid, type, date, yyyymmdd);
				}

				c.close();
			}
		}

		return period;
	}

	/**
	 * Returns the newest type 3 row, or null.
	 */
	public Periods getLastPregnancy() {
		Periods period = null;

		if (getDatabase() != null) {
			Cursor c = getDatabase().query("periods", null, "type=3", null, null, null, "yyyymmdd DESC", "1");

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					period = new Periods(luid, type, date, yyyymmdd);
				}

				c.close();
			}
		}

		return period;
	}

	/**
	 * Returns the oldest type 0 row, or null.
	 */
	public Periods getFirstPeriodStart() {
		Periods period = null;

		if (getDatabase() != null) {
			Cursor c = getDatabase()
					.query("periods", null, "type=0", null, null, null, "yyyymmdd ASC", "1");

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					period = new Periods(luid, type, date, yyyymmdd);
				}

				c.close();
			}
		}

		return period;
	}

	/**
	 * Type 0 rows oldest first, the same rows getAllPeriodsStartAsc returns.
	 */
	public ArrayList<Periods> getStartPeriodsAsc() {

		ArrayList<Periods> tempList = new ArrayList<Periods>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE type = 0 ORDER BY yyyymmdd ASC",
					null);

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					Periods period = new Periods(luid, type, date, yyyymmdd);

					tempList.add(period);
				}

				c.close();

			}
		}

		return tempList;
	}

	/**
	 * Returns only the yyyymmdd ints of type 0 rows, newest first, leaving out any value of 0 or
	 * below.
	 */
	public ArrayList<Integer> getStartPeriodsYyyymmddDesc() {
		ArrayList<Integer> tempList = new ArrayList<Integer>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE type = 0 ORDER BY yyyymmdd DESC",
					null);

			if (c != null) {

				while (c.moveToNext()) {

					int yyyymmdd = c.getInt(c.getColumnIndex("yyyymmdd"));

					if (yyyymmdd > 0)
						tempList.add(yyyymmdd);
				}

				c.close();
			}
		}

		return tempList;
	}

	// -------------------Pregnancy Mode
	public ArrayList<Periods> getStartPeriodsWithPregnancyAsc() {

		// Returns type 0 and type 3 rows together, oldest first; getNextPeriodSpan walks this
		// list.
		ArrayList<Periods> tempList = new ArrayList<Periods>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery(
					"SELECT * from periods WHERE type = 0 OR type=3 ORDER BY yyyymmdd ASC", null);

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					Periods period = new Periods(luid, type, date, yyyymmdd);

					tempList.add(period);
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * Returns type 0 and type 3 rows together, newest first.
	 */
	public ArrayList<Periods> getStartPeriodsDesc() {

		ArrayList<Periods> tempList = new ArrayList<Periods>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery(
					"SELECT * from periods WHERE type = 0 OR type=3 ORDER BY yyyymmdd DESC", null);

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					DisplayLogger.instance().debugLog(false, "Database",
							"getStartPeriodsDesc periods->" + yyyymmdd + "type->" + type);

					Periods period = new Periods(luid, type, date, yyyymmdd);

					tempList.add(period);
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * Returns type 1 rows dated within the inclusive range, oldest first.
	 */
	public ArrayList<Periods> getEndPeriodsBetween(int yyyymmdd, int yyyymmddMax) {

		ArrayList<Periods> tempList = new ArrayList<Periods>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().query("periods", null, "type=1 AND yyyymmdd BETWEEN ? AND ?",
					new String[] { Integer.toString(yyyymmdd), Integer.toString(yyyymmddMax) }, null, null,
					"yyyymmdd");

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyy = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					Periods period = new Periods(luid, type, date, yyy);

					tempList.add(period);
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * The same inclusive type 1 range, newest first.
	 */
	public ArrayList<Periods> getEndPeriodsBetweenDesc(int yyyymmdd, int yyyymmddMax) {

		ArrayList<Periods> tempList = new ArrayList<Periods>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().query("periods", null, "type=1 AND yyyymmdd BETWEEN ? AND ?",
					new String[] { Integer.toString(yyyymmdd), Integer.toString(yyyymmddMax) }, null, null,
					"yyyymmdd DESC");

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyy = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					Periods period = new Periods(luid, type, date, yyy);

					tempList.add(period);

					DisplayLogger.instance().debugLog(true, "PeriodCalendarView",
							"getEndPeriodsBetweenDesc-->" + yyy);
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * Returns type 4 rows dated within the inclusive range, oldest first.
	 */
	public ArrayList<Periods> getManualOvulationBetween(int yyyymmdd, int yyyymmddMax) {

		ArrayList<Periods> tempList = new ArrayList<Periods>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().query("periods", null, "type=4 AND yyyymmdd BETWEEN ? AND ?",
					new String[] { Integer.toString(yyyymmdd), Integer.toString(yyyymmddMax) }, null, null,
					"yyyymmdd");

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyy = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					Periods period = new Periods(luid, type, date, yyy);

					tempList.add(period);
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * Returns one row of any type on this day, or null. With several rows on the day, the query
	 * has no ORDER BY, so SQLite decides which comes first.
	 */
	public Periods getPeriodForDay(int yyyymmdd) {

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE yyyymmdd=" + yyyymmdd, null);

			if (c != null) {

				if (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyy = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					c.close();

					return new Periods(luid, type, date, yyy);

				} else {
					c.close();
				}
			}
		}

		return null;
	}

	/**
	 * Returns the row with this date and type, or null; only _id and date are read, and the result
	 * carries the arguments for type and date.
	 */
	public Periods getPeriodForDayAndType(int yyyymmdd, int type) {

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE type=? AND yyyymmdd=?",
					new String[] { type + "", yyyymmdd + "" });

			if (c != null) {

				if (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					c.close();

					return new Periods(luid, type, date, yyyymmdd);

				} else {
					c.close();
				}
			}
		}

		return null;
	}

	/**
	 * Returns the row with this _id, or null; the result carries the argument as its id.
	 */
	public Periods getPeriodForID(int ID) {

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE _id=" + ID, null);

			if (c != null) {

				if (c.moveToNext()) {

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyy = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					c.close();

					return new Periods(ID, type, date, yyy);

				} else {
					c.close();
				}
			}
		}

		return null;
	}

	/**
	 * Reads every period from a separately opened database, oldest first. The caller keeps oldDb
	 * and closes it, and a null handle gives an empty list.
	 */
	public ArrayList<Periods> getOldAllPeriods(SQLiteDatabase oldDb) {

		ArrayList<Periods> tempList = new ArrayList<Periods>();

		if (oldDb != null) {

			Cursor c = oldDb.rawQuery("SELECT * from periods ORDER BY yyyymmdd ASC", null);

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					Periods period = new Periods(luid, type, date, yyyymmdd);

					tempList.add(period);
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * True when at least one row has this date and type; initDBTransfer and importXML use it to
	 * skip duplicates.
	 */
	public boolean periodOnDateExists(int yyyymmdd, int type) {

		boolean results = false;

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT _id from periods WHERE yyyymmdd=? AND type=?",
					new String[] { "" + yyyymmdd, "" + type });

			if (c != null) {

				while (c.moveToNext()) {

					results = c.getColumnIndex("_id") == -1 ? false : true;
				}

				c.close();
			}
		}

		return results;
	}

	/**
	 * Finds the type 0 rows around a date. "before" is the latest one on or before the date, so a
	 * date that is itself a start maps to that start. "after" is the earliest one strictly later.
	 * A key is missing when no such row exists, and the map is null only without a handle.
	 */
	public Map<String, Periods> getPeriodRangeForDate(int yyyymmddDate) {
		SQLiteDatabase db = getDatabase();
		Map<String, Periods> range = null;

		if (db != null) {
			range = new HashMap<String, Periods>();

			Cursor c = db.rawQuery(
					"SELECT * from periods WHERE type=0 AND yyyymmdd <= ? ORDER BY yyyymmdd DESC LIMIT 1",
					new String[] { yyyymmddDate + "" });

			if (c != null) {

				while (c.moveToNext()) {

					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					Periods period = new Periods(id, type, date, yyyymmdd);

					range.put("before", period);
				}

				c.close();

			}

			// The cursor variable is reused for the second query after the first cursor has been
			// closed.
			c = db.rawQuery(
					"SELECT * from periods WHERE type=0 AND yyyymmdd > ? ORDER BY yyyymmdd ASC LIMIT 1",
					new String[] { yyyymmddDate + "" });

			if (c != null) {

				while (c.moveToNext()) {

					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					Periods period = new Periods(id, type, date, yyyymmdd);

					range.put("after", period);

				}

				c.close();
			}

		}

		return range;
	}

	/**
	 * Returns the latest type 0 or 3 row strictly before the date, so a row on the date itself is
	 * not returned; null when there is none.
	 */
	public Periods getPeriodWithPregBeforePeriodStartDate(int yyyymmddDate) {
		SQLiteDatabase db = getDatabase();
		Periods period = null;

		if (db != null) {

			Cursor c = db.rawQuery("SELECT * from periods WHERE (type = 0 OR type=3) AND yyyymmdd < ? ORDER BY yyyymmdd DESC LIMIT 1",
					new String[] { yyyymmddDate + "" });

			if (c != null) {

				while (c.moveToNext()) {

					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));

					double date = c.getColumnIndex("date") == -1 ? 0d : c.getDouble(c.getColumnIndex("date"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					period = new Periods(id, type, date, yyyymmdd);

				}

				c.close();
			}

		}

		return period;
	}

	/**
	 * The cycle text of a start in the period log: the days from this start to the next start. As
	 * in the period log, it is empty when no later start exists or the next one is a pregnancy.
	 */
	public String getNextPeriodSpan(int yyyymmddDate) {
		String span = "";

		// The list is ascending, so the first row after the date is the next one. The loop stops
		// there whether that row is type 0 or type 3, and only a type 0 row fills the span.
		// Example: with type 0 rows at A and C and a type 3 row at B between them, asking for A
		// reaches B first and returns "", while asking for B gives the span to C.
		for (Periods period : getStartPeriodsWithPregnancyAsc()) {
			if (period.getYyyymmdd() > yyyymmddDate) {
				if (period.getType() == 0) {
					span = CommonUtils.getStringOfIdWithParams(R.string.cycle_day_text,
							PeriodUtils.getCycleLength(yyyymmddDate, period.getYyyymmdd()));
				}
				break;
			}
		}

		return span;
	}

	/**
	 * Writes only type and yyyymmdd, so the new row gets a fresh _id. DataChangeManager hears
	 * "add", with no old value, only when the insert returns a row id; otherwise the result is -1.
	 */
	public long insertPeriod(Periods period) {
		ContentValues cv = new ContentValues();
		cv.put("type", period.getType());
		cv.put("yyyymmdd", period.getYyyymmdd());

		long item_id = -1;

		if (getDatabase() != null) {

			item_id = getDatabase().insert("periods", null, cv);

			if (item_id > -1) {
				DataChangeManager.periodHasUpdated(period, null, "add");
			}
		}

		return item_id;
	}

	/**
	 * Deletes by _id and sends "delete" only when a row was removed; a null period or a missing
	 * handle returns false.
	 */
	public boolean deletePeriod(Periods period) {

		if (getDatabase() != null && period != null) {

			int rowsUpdated = getDatabase().delete("periods", "_id=?",
					new String[] { Integer.toString(period.getId()) });

			if (rowsUpdated != 0) {
				DataChangeManager.periodHasUpdated(period, null, "delete");
				return true;
			}
		}

		return false;
	}

	/**
	 * Deletes the stored note that has the given note's id.
	 * 
	 * @param noteToDelete The note whose id identifies the row to delete.
	 */
	public boolean deleteNote(Ptnotes2 noteToDelete) {

		if (getDatabase() != null && noteToDelete != null) {

			int rowsUpdated = getDatabase().delete("ptnotes2", "_id=?",
					new String[] { Integer.toString(noteToDelete.getId()) });

			// A note whose id matches no stored row removes nothing, returns false and sends no
			// notice.
			if (rowsUpdated != 0) {
				DataChangeManager.noteHasUpdated(noteToDelete, null, "delete");
				return true;
			}
		}

		return false;
	}

	/**
	 * Loads every note with all its columns, in no set order; deleteCustomMoodsFromNotes,
	 * deleteCustomSymptomFromNotes and deletePillFromNotes scan this list.
	 */
	public ArrayList<Ptnotes2> getAllPtnotes2() {

		ArrayList<Ptnotes2> tempList = new ArrayList<Ptnotes2>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT * from ptnotes2", null);

			if (c != null) {

				while (c.moveToNext()) {

					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));
					int intimate = c.getColumnIndex("intimate") == -1 ? 0 : c.getInt(c
							.getColumnIndex("intimate"));
					String remark = c.getColumnIndex("remark") == -1 ? "" : c.getString(c
							.getColumnIndex("remark"));
					float weight = c.getColumnIndex("weight") == -1 ? 0f : c.getFloat(c
							.getColumnIndex("weight"));
					float temp = c.getColumnIndex("temp") == -1 ? 0f : c.getFloat(c
							.getColumnIndex("temp"));
					String symptoms = c.getColumnIndex("symptoms") == -1 ? "" : c.getString(c
							.getColumnIndex("symptoms"));
					String moods = c.getColumnIndex("moods") == -1 ? "" : c.getString(c
							.getColumnIndex("moods"));
					String pills = c.getColumnIndex("pills") == -1 ? "" : c.getString(c
							.getColumnIndex("pills"));
					int cm = c.getColumnIndex("cm") == -1 ? 0 : c.getInt(c.getColumnIndex("cm"));
					int coPosition = c.getColumnIndex("co_position") == -1 ? 0 : c.getInt(c
							.getColumnIndex("co_position"));
					int coTexture = c.getColumnIndex("co_texture") == -1 ? 0 : c.getInt(c
							.getColumnIndex("co_texture"));
					int coOpening = c.getColumnIndex("co_opening") == -1 ? 0 : c.getInt(c
							.getColumnIndex("co_opening"));
					int pill = c.getColumnIndex("pill") == -1 ? 0 : c.getInt(c.getColumnIndex("pill"));
					String otherData = c.getColumnIndex("other_data") == -1 ? "" : c.getString(c
							.getColumnIndex("other_data"));

					Ptnotes2 note = new Ptnotes2(id, yyyymmdd, intimate, remark, weight, temp, symptoms,
							moods, pills, cm, coPosition, coTexture, coOpening, pill, otherData);

					tempList.add(note);
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * Maps each note's date, as a string, to its symptoms text and skips notes whose symptoms are
	 * empty. Two notes on one day leave only the one read later.
	 */
	public Map<String, String> getAllPtnotes2WithSymptom() {

		Map<String, String> tempList = new HashMap<String, String>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT * from ptnotes2", null);

			if (c != null) {

				while (c.moveToNext()) {

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					String symptom = c.getString(c.getColumnIndex("symptoms"));

					if (symptom.length() > 0) {
						DisplayLogger.instance().debugLog(
								false,
								"getAllPtnotes2WithSymptom",
								"symptom->"
										+ c.getString(c
												.getColumnIndex("symptoms")));

						tempList.put(yyyymmdd + "", symptom);
					}

				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * Maps each note's date string to its intimate value as a string, for every note, including
	 * those where the value is 0.
	 */
	public Map<String, String> getAllPtnotes2WithIntimacy() {

		Map<String, String> tempList = new HashMap<String, String>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT * from ptnotes2", null);

			if (c != null) {

				while (c.moveToNext()) {

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					if (c.getColumnIndex("intimate") > -1) {

						tempList.put(yyyymmdd + "", c.getInt(c.getColumnIndex("intimate")) + "");
					}
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * Builds TTC strings for all notes in date order; processTTCDataCursor picks one of its two
	 * formats. Returns null, not an empty list, when no handle exists.
	 */
	public ArrayList<String> getTTCDataForAllNotesOrderByYYYYMMDDAsc(boolean forExport) {
		ArrayList<String> notesOfTTC = null;

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT * from ptnotes2 ORDER BY yyyymmdd", null);

			notesOfTTC = processTTCDataCursor(c, forExport);
		}

		return notesOfTTC;
	}

	/**
	 * Returns full notes dated on or after fromDate, oldest first.
	 */
	public ArrayList<Ptnotes2> getAllPtnotes2FromDateOrderByYYYYMMDDAsc(int fromDate) {
		ArrayList<Ptnotes2> tempList = new ArrayList<Ptnotes2>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery(
					"SELECT * from ptnotes2 WHERE yyyymmdd >= ? ORDER BY yyyymmdd ASC",
					new String[] { fromDate + "" });

			if (c != null) {

				while (c.moveToNext()) {

					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));
					int intimate = c.getColumnIndex("intimate") == -1 ? 0 : c.getInt(c
							.getColumnIndex("intimate"));
					String remark = c.getColumnIndex("remark") == -1 ? "" : c.getString(c
							.getColumnIndex("remark"));
					float weight = c.getColumnIndex("weight") == -1 ? 0f : c.getFloat(c
							.getColumnIndex("weight"));
					float temp = c.getColumnIndex("temp") == -1 ? 0f : c.getFloat(c
							.getColumnIndex("temp"));
					String symptoms = c.getColumnIndex("symptoms") == -1 ? "" : c.getString(c
							.getColumnIndex("symptoms"));
					String moods = c.getColumnIndex("moods") == -1 ? "" : c.getString(c
							.getColumnIndex("moods"));
					String pills = c.getColumnIndex("pills") == -1 ? "" : c.getString(c
							.getColumnIndex("pills"));
					int cm = c.getColumnIndex("cm") == -1 ? 0 : c.getInt(c.getColumnIndex("cm"));
					int coPosition = c.getColumnIndex("co_position") == -1 ? 0 : c.getInt(c
							.getColumnIndex("co_position"));
					int coTexture = c.getColumnIndex("co_texture") == -1 ? 0 : c.getInt(c
							.getColumnIndex("co_texture"));
					int coOpening = c.getColumnIndex("co_opening") == -1 ? 0 : c.getInt(c
							.getColumnIndex("co_opening"));
					int pill = c.getColumnIndex("pill") == -1 ? 0 : c.getInt(c.getColumnIndex("pill"));
					String otherData = c.getColumnIndex("other_data") == -1 ? "" : c.getString(c
							.getColumnIndex("other_data"));

					Ptnotes2 note = new Ptnotes2(id, yyyymmdd, intimate, remark, weight, temp, symptoms,
							moods, pills, cm, coPosition, coTexture, coOpening, pill, otherData);

					tempList.add(note);
				}
			}

			c.close();
		}

		return tempList;
	}

	/**
	 * TTC strings for notes dated on or after fromDate, oldest first; null when no handle exists.
	 */
	public ArrayList<String> getTTCDataForNotesFromDateOrderByYYYYMMDDAsc(int fromDate, boolean forExport) {
		ArrayList<String> notesOfTTC = null;

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery(
					"SELECT * from ptnotes2 WHERE yyyymmdd >= ? ORDER BY yyyymmdd ASC",
					new String[] { fromDate + "" });

			notesOfTTC = processTTCDataCursor(c, forExport);
		}

		return notesOfTTC;
	}

	/**
	 * Returns the raw mood-id lists of notes in the inclusive range, in date order, leaving out
	 * notes whose list is empty.
	 */
	public ArrayList<String> getMoodsNotesBetween(int yyyymmdd, int yyyymmddMax) {

		ArrayList<String> tempList = new ArrayList<String>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().query("ptnotes2", null, "yyyymmdd BETWEEN ? AND ?",
					new String[] { Integer.toString(yyyymmdd), Integer.toString(yyyymmddMax) }, null, null,
					"yyyymmdd ASC");

			if (c != null) {

				while (c.moveToNext()) {

					String moods = c.getString(c.getColumnIndex("moods"));

					if (moods.length() > 0) {
						tempList.add(moods);
					}
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * Maps date strings to full notes in the inclusive range. There is one key per day, so a
	 * second note on the same date replaces the first in the map.
	 */
	public Map<String, Ptnotes2> getPtnotes2BetweenToMap(int yyyymmdd, int yyyymmddMax) {

		Map<String, Ptnotes2> tempList = new HashMap<String, Ptnotes2>();

		if (getDatabase() != null) {

			Cursor c = getDatabase().query("ptnotes2", null, "yyyymmdd BETWEEN ? AND ?",
					new String[] { Integer.toString(yyyymmdd), Integer.toString(yyyymmddMax) }, null, null,
					"yyyymmdd ASC");

			if (c != null) {

				while (c.moveToNext()) {

					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int yyyymmdd1 = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));
					int intimate = c.getColumnIndex("intimate") == -1 ? 0 : c.getInt(c
							.getColumnIndex("intimate"));
					String remark = c.getColumnIndex("remark") == -1 ? "" : c.getString(c
							.getColumnIndex("remark"));
					float weight = c.getColumnIndex("weight") == -1 ? 0f : c.getFloat(c
							.getColumnIndex("weight"));
					float temp = c.getColumnIndex("temp") == -1 ? 0f : c.getFloat(c
							.getColumnIndex("temp"));
					String symptoms = c.getColumnIndex("symptoms") == -1 ? "" : c.getString(c
							.getColumnIndex("symptoms"));
					String moods = c.getColumnIndex("moods") == -1 ? "" : c.getString(c
							.getColumnIndex("moods"));
					String pills = c.getColumnIndex("pills") == -1 ? "" : c.getString(c
							.getColumnIndex("pills"));
					int cm = c.getColumnIndex("cm") == -1 ? 0 : c.getInt(c.getColumnIndex("cm"));
					int coPosition = c.getColumnIndex("co_position") == -1 ? 0 : c.getInt(c
							.getColumnIndex("co_position"));
					int coTexture = c.getColumnIndex("co_texture") == -1 ? 0 : c.getInt(c
							.getColumnIndex("co_texture"));
					int coOpening = c.getColumnIndex("co_opening") == -1 ? 0 : c.getInt(c
							.getColumnIndex("co_opening"));
					int pill = c.getColumnIndex("pill") == -1 ? 0 : c.getInt(c.getColumnIndex("pill"));
					String otherData = c.getColumnIndex("other_data") == -1 ? "" : c.getString(c
							.getColumnIndex("other_data"));

					DisplayLogger.instance().debugLog(true, "**** NewDatabaseUtilities",
							"getPtnotes2BetweenToMap-> yyyymmdd=" + yyyymmdd1);

					DisplayLogger.instance().debugLog(true, "**** NewDatabaseUtilities",
							"getPtnotes2BetweenToMap-> symptoms=" + symptoms);

					tempList.put(
							yyyymmdd1 + "",
							new Ptnotes2(id, yyyymmdd1, intimate, remark, weight, temp, symptoms, moods,
									pills, cm, coPosition, coTexture, coOpening, pill, otherData));
				}
			}

			c.close();
		}

		return tempList;
	}

	/**
	 * TTC strings for notes in the inclusive range; null when no handle exists.
	 */
	public ArrayList<String> getTTCDataForNotesBetween(int yyyymmdd, int yyyymmddMax, boolean forExport) {
		ArrayList<String> notesOfTTC = null;

		if (getDatabase() != null) {

			Cursor c = getDatabase().query("ptnotes2", null, "yyyymmdd BETWEEN ? AND ?",
					new String[] { Integer.toString(yyyymmdd), Integer.toString(yyyymmddMax) }, null, null,
					"yyyymmdd ASC");

			notesOfTTC = processTTCDataCursor(c, forExport);
		}

		return notesOfTTC;
	}

	/**
	 * Collects notes in the inclusive range, newest first, whose other_data gives getPregTest a
	 * value above 0. Each result is a partial note: only its date and other_data are filled in and
	 * its id is 0, so it cannot stand in for the stored row in an update or delete.
	 */
	public ArrayList<Ptnotes2> getPregTestNotesForDates(int startDate, int endDate) {
		ArrayList<Ptnotes2> pregTestList = new ArrayList<Ptnotes2>();

		DisplayLogger.instance().debugLog(true, "NewDatabaseUtilities",
				"getPregTestForDates: startYyyymmdd->" + startDate);
		DisplayLogger.instance().debugLog(true, "NewDatabaseUtilities",
				"getPregTestForDates: endYyyymmdd->" + endDate);

		if (getDatabase() != null) {

			Cursor c = getDatabase().query("ptnotes2", null, "yyyymmdd BETWEEN ? AND ?",
					new String[] { Integer.toString(startDate), Integer.toString(endDate) }, null, null,
					"yyyymmdd DESC");

			if (c != null) {

				while (c.moveToNext()) {
					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));

					String otherData = c.getColumnIndex("other_data") == -1 ? "" : c.getString(c
							.getColumnIndex("other_data"));

					Ptnotes2 note = new Ptnotes2(0, yyyymmdd, 0, "", 0f, 0f, "", "", "", 0, 0, 0, 0, 0,
							otherData);

					int pregTestVal = note.getPregTest();

					DisplayLogger.instance().debugLog(true, "NewDatabaseUtilities",
							"getPregTestForDates: getPregTestForDates->" + pregTestVal);

					if (pregTestVal > 0) {

						pregTestList.add(note);

					}
				}

				c.close();
			}
		}

		return pregTestList;
	}

	/**
	 * Returns the full note with this _id, or null; updateNote calls it to capture the state
	 * before an edit.
	 */
	public Ptnotes2 getNotesForID(int luid) {

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT * from ptnotes2 WHERE _id=" + luid, null);

			if (c != null) {

				if (c.moveToNext()) {

					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));
					int intimate = c.getColumnIndex("intimate") == -1 ? 0 : c.getInt(c
							.getColumnIndex("intimate"));
					String remark = c.getColumnIndex("remark") == -1 ? "" : c.getString(c
							.getColumnIndex("remark"));
					float weight = c.getColumnIndex("weight") == -1 ? 0f : c.getFloat(c
							.getColumnIndex("weight"));
					float temp = c.getColumnIndex("temp") == -1 ? 0f : c.getFloat(c
							.getColumnIndex("temp"));
					String symptoms = c.getColumnIndex("symptoms") == -1 ? "" : c.getString(c
							.getColumnIndex("symptoms"));
					String moods = c.getColumnIndex("moods") == -1 ? "" : c.getString(c
							.getColumnIndex("moods"));
					String pills = c.getColumnIndex("pills") == -1 ? "" : c.getString(c
							.getColumnIndex("pills"));

					int cm = c.getColumnIndex("cm") == -1 ? 0 : c.getInt(c.getColumnIndex("cm"));
					int coPosition = c.getColumnIndex("co_position") == -1 ? 0 : c.getInt(c
							.getColumnIndex("co_position"));
					int coTexture = c.getColumnIndex("co_texture") == -1 ? 0 : c.getInt(c
							.getColumnIndex("co_texture"));
					int coOpening = c.getColumnIndex("co_opening") == -1 ? 0 : c.getInt(c
							.getColumnIndex("co_opening"));

					int pill = c.getColumnIndex("pill") == -1 ? 0 : c.getInt(c.getColumnIndex("pill"));

					String otherData = c.getColumnIndex("other_data") == -1 ? "" : c.getString(c
							.getColumnIndex("other_data"));

					c.close();

					return new Ptnotes2(id, yyyymmdd, intimate, remark, weight, temp, symptoms, moods, pills,
							cm, coPosition, coTexture, coOpening, pill, otherData);

				} else {
					c.close();
				}
			}
		}

		return null;
	}

	/**
	 * Reads every note from a separately opened database. Columns the old file lacks, such as
	 * pills or other_data, fall back to "" or 0.
	 */
	public ArrayList<Ptnotes2> getOldAllPtnotes2(SQLiteDatabase oldDb) {

		ArrayList<Ptnotes2> tempList = new ArrayList<Ptnotes2>();

		if (oldDb != null) {

			Cursor c = oldDb.rawQuery("SELECT * from ptnotes2", null);

			if (c != null) {

				while (c.moveToNext()) {

					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd"));
					int intimate = c.getColumnIndex("intimate") == -1 ? 0 : c.getInt(c
							.getColumnIndex("intimate"));
					String remark = c.getColumnIndex("remark") == -1 ? "" : c.getString(c
							.getColumnIndex("remark"));
					float weight = c.getColumnIndex("weight") == -1 ? 0f : c.getFloat(c
							.getColumnIndex("weight"));
					float temp = c.getColumnIndex("temp") == -1 ? 0f : c.getFloat(c
							.getColumnIndex("temp"));
					String symptoms = c.getColumnIndex("symptoms") == -1 ? "" : c.getString(c
							.getColumnIndex("symptoms"));
					String moods = c.getColumnIndex("moods") == -1 ? "" : c.getString(c
							.getColumnIndex("moods"));
					String pills = c.getColumnIndex("pills") == -1 ? "" : c.getString(c
							.getColumnIndex("pills"));
					int cm = c.getColumnIndex("cm") == -1 ? 0 : c.getInt(c.getColumnIndex("cm"));
					int coPosition = c.getColumnIndex("co_position") == -1 ? 0 : c.getInt(c
							.getColumnIndex("co_position"));
					int coTexture = c.getColumnIndex("co_texture") == -1 ? 0 : c.getInt(c
							.getColumnIndex("co_texture"));
					int coOpening = c.getColumnIndex("co_opening") == -1 ? 0 : c.getInt(c
							.getColumnIndex("co_opening"));
					int pill = c.getColumnIndex("pill") == -1 ? 0 : c.getInt(c.getColumnIndex("pill"));
					String otherData = c.getColumnIndex("other_data") == -1 ? "" : c.getString(c
							.getColumnIndex("other_data"));

					Ptnotes2 note = new Ptnotes2(id, yyyymmdd, intimate, remark, weight, temp, symptoms,
							moods, pills, cm, coPosition, coTexture, coOpening, pill, otherData);

					tempList.add(note);
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * Removes one custom symptom from every note's symptoms text, whose entries have the form
	 * id:value and are separated by commas. Entries with value 0, 1 or 2 are removed. Example:
	 * removing 7 from "4:1,7:2" leaves "4:1", and removing 4 from the same text leaves "7:2".
	 */
	public void deleteCustomSymptomFromNotes(int id) {
		// update notes that has symptom with this id, and delete the id from sympotm list
		ArrayList<Ptnotes2> allNotes = getAllPtnotes2();

		for (Ptnotes2 note : allNotes) {

			String symptoms = note.getSymptoms();
			Log.d("PeriodTrackerLite", symptoms);

			// The leading comma limits the match to whole ids: for id 2, ",12:1" contains no
			// ",2:".
			if (symptoms.contains("," + id + ":")) {
				// id is in the middle of the string
				symptoms = symptoms.replace("," + id + ":0", "");
				symptoms = symptoms.replace("," + id + ":1", "");
				symptoms = symptoms.replace("," + id + ":2", "");

				note.setSymptoms(symptoms);

				// if the new symptom list is empty, delete the whole note.
				// else update the note
				if (note.isNoteEmpty()) {
					deleteNote(note);
				} else {
					updateNote(note);
				}

				Log.d("PeriodTrackerLite", "after1  " + symptoms);

			}

			// A note can pass both checks. This second check works on the text the first one
			// produced, and it saves the note again.
			if (symptoms.startsWith(id + ":")) {
				// id is at the beginning of string
				symptoms = symptoms.replaceFirst("^" + id + ":0", "");
				// The ^ anchor limits each replaceFirst to the leading entry, so a matching entry
				// later in the list is untouched here.
				symptoms = symptoms.replaceFirst("^" + id + ":1", "");
				symptoms = symptoms.replaceFirst("^" + id + ":2", "");

				// it may have , left in the beginning.
				if (symptoms.length() > 0 && symptoms.charAt(0) == ',') {
					symptoms = symptoms.substring(1);
				}

				note.setSymptoms(symptoms);

				// if the new symptom list is empty, delete the whole note.
				// else update the note
				if (note.isNoteEmpty()) {
					deleteNote(note);
				} else {
					updateNote(note);
				}

				Log.d("PeriodTrackerLite", "after2  " + symptoms);
			}
		}

	}

	/**
	 * True when any note exists on that day; importXML and initDBTransfer use it to keep one note
	 * per date.
	 */
	public boolean noteOnDateExists(int yyyymmdd) {

		boolean results = false;

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT _id from ptnotes2 WHERE yyyymmdd=" + yyyymmdd, null);

			if (c != null) {

				while (c.moveToNext()) {

					results = c.getColumnIndex("_id") == -1 ? false : true;
				}

				c.close();
			}
		}

		return results;
	}

	/**
	 * Writes every note column except _id, so the stored note gets a fresh id, and the note
	 * serializes its own other_data. "add" goes to DataChangeManager only after a successful
	 * insert.
	 */
	public long insertNote(Ptnotes2 note) {
		ContentValues cv = new ContentValues();

		cv.put("yyyymmdd", note.getYyyymmdd());
		cv.put("intimate", note.getIntimate());
		cv.put("remark", note.getRemark());
		cv.put("weight", note.getWeight());
		cv.put("temp", note.getTemp());
		cv.put("symptoms", note.getSymptoms());
		cv.put("moods", note.getMoods());
		cv.put("pills", note.getPills());
		cv.put("pill", note.getPill());

		cv.put("cm", note.getCm());
		cv.put("co_position", note.getCoPosition());
		cv.put("co_texture", note.getCoTexture());
		cv.put("co_opening", note.getCoOpening());

		cv.put("other_data", note.getOtherDataJSONString());

		if (getDatabase() != null) {
			long insertionId = getDatabase().insert("ptnotes2", null, cv);
			if (insertionId != -1) {
				DataChangeManager.noteHasUpdated(note, null, "add");
				return insertionId;
			}
		}

		return -1;
	}

	/**
	 * Updates the row matching the note's _id with all of its fields. The previous state is read
	 * first, so the "edit" notice carries both old and new notes; nothing is sent when no row
	 * matched.
	 */
	public boolean updateNote(Ptnotes2 note) {
		Ptnotes2 oldNote = null;
		int rowsUpdated = 0;

		if (note != null) {

			oldNote = getNotesForID(note.getId());

			ContentValues cv = new ContentValues();

			cv.put("yyyymmdd", note.getYyyymmdd());
			cv.put("intimate", note.getIntimate());
			cv.put("remark", note.getRemark());
			cv.put("weight", note.getWeight());
			cv.put("temp", note.getTemp());
			cv.put("symptoms", note.getSymptoms());
			cv.put("moods", note.getMoods());
			cv.put("pills", note.getPills());
			cv.put("pill", note.getPill());

			cv.put("cm", note.getCm());
			cv.put("co_position", note.getCoPosition());
			cv.put("co_texture", note.getCoTexture());
			cv.put("co_opening", note.getCoOpening());

			cv.put("other_data", note.getOtherDataJSONString());

			if (getDatabase() != null) {
				rowsUpdated = getDatabase().update("ptnotes2", cv, "_id=?",
						new String[] { Integer.toString(note.getId()) });
			}
		}

		if (rowsUpdated > 0) {
			DataChangeManager.noteHasUpdated(note, oldNote, "edit");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Moves a note to a new date by matching rows on oldYyyymmdd rather than _id, and writes every
	 * field, the new date included. The note for the old day is read first for the "move" notice.
	 * Every row dated on the old day receives the same values.
	 */
	public boolean updateNoteWithNewYyyymmdd(Ptnotes2 note, int oldYyyymmdd) {
		Ptnotes2 oldNote = Ptnotes2.getNotesForDay(oldYyyymmdd);
		int rowsUpdated = 0;

		if (note != null) {

			ContentValues cv = new ContentValues();

			cv.put("yyyymmdd", note.getYyyymmdd());
			cv.put("intimate", note.getIntimate());
			cv.put("remark", note.getRemark());
			cv.put("weight", note.getWeight());
			cv.put("temp", note.getTemp());
			cv.put("symptoms", note.getSymptoms());
			cv.put("moods", note.getMoods());
			cv.put("pills", note.getPills());
			cv.put("pill", note.getPill());
			
			cv.put("cm", note.getCm());
			cv.put("co_position", note.getCoPosition());
			cv.put("co_texture", note.getCoTexture());
			cv.put("co_opening", note.getCoOpening());

			cv.put("other_data", note.getOtherDataJSONString());

			if (getDatabase() != null) {
				rowsUpdated = getDatabase().update("ptnotes2", cv, "yyyymmdd=?",
						new String[] { Integer.toString(oldYyyymmdd) });
			}
		}

		if (rowsUpdated > 0) {
			DataChangeManager.noteHasUpdated(note, oldNote, "move");
			return true;
		} else {
			return false;
		}
	}

	///////////////////////////// SYMPTOMS/////////////////////////////////

	public void setHiddenSymptom(Symptoms symptom, int hidden) {

		// Writes only hidden for the symptom's _id; the outcome is not returned.
		ContentValues cv = new ContentValues();
		cv.put("hidden", hidden);

		if (getDatabase() != null) {
			getDatabase().update("symptoms", cv, "_id=?", new String[] { Integer.toString(symptom.getId()) });
		}

	}

	/**
	 * Exact-name lookup; the last matching row wins, and -1 means none.
	 */
	public int getSymptomIdByName(String name) {

		int dbId = -1;

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT _id from symptoms WHERE name=?", new String[] { name });

			if (c != null) {

				while (c.moveToNext()) {

					dbId = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
				}

				c.close();
			}
		}

		return dbId;
	}

	/**
	 * image_name of the symptom with this id, or "" when absent.
	 */
	public String getSymptomImageNameById(String id) {

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT image_name from symptoms WHERE _id=?",
					new String[] { id });

			if (c != null) {

				if (c.moveToNext()) {

					String imageName = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c
							.getColumnIndex("image_name"));

					c.close();

					return imageName;

				} else {
					c.close();
				}
			}
		}

		return "";
	}

	/**
	 * Inserts under a fresh auto-assigned _id, value_map text included, and returns the row id or
	 * -1.
	 */
	public long insertSymptom(Symptoms symptom) {
		ContentValues cv = new ContentValues();

		cv.put("name", symptom.getName());
		cv.put("value_map", symptom.getValueMap());
		cv.put("image_name", symptom.getImageName());
		cv.put("hidden", symptom.getHidden());
		cv.put("custom", symptom.getCustom());

		if (getDatabase() != null) {

			return getDatabase().insert("symptoms", null, cv);

		}

		return -1;
	}

	/**
	 * Returns the symptom with this _id, or null; the result carries the argument as its id.
	 */
	public Symptoms getSymptomForID(int ID) {

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT * from symptoms WHERE _id=?", new String[] { ID + "" });
			if (c != null) {

				if (c.moveToNext()) {

					String name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));

					String valueMap = c.getColumnIndex("value_map") == -1 ? "" : c.getString(c
							.getColumnIndex("value_map"));

					String imageName = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c
							.getColumnIndex("image_name"));

					int hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));

					int custom = c.getColumnIndex("custom") == -1 ? 0 : c.getInt(c.getColumnIndex("custom"));

					c.close();

					return new Symptoms(ID, name, valueMap, imageName, hidden, custom);

				} else {
					c.close();
				}
			}
		}

		return null;
	}

	/**
	 * Inserts under the given _id, so ids that notes refer to in their symptoms text still match.
	 * If that _id is already taken, the insert fails and nothing is reported.
	 */
	public void insertSymptomId(Symptoms symptom, int id) {

		ContentValues cv = new ContentValues();

		cv.put("_id", id);
		cv.put("name", symptom.getName());
		cv.put("value_map", symptom.getValueMap());
		cv.put("image_name", symptom.getImageName());
		cv.put("hidden", symptom.getHidden());
		cv.put("custom", symptom.getCustom());

		if (getDatabase() != null) {

			getDatabase().insert("symptoms", null, cv);

		}

	}

	/**
	 * Returns symptoms with hidden=0, sorted by name without regard to case.
	 */
	public ArrayList<Symptoms> getAllVisibleSymptoms() {

		ArrayList<Symptoms> tempList = new ArrayList<Symptoms>();

		if (getDatabase() != null) {
			Cursor c = getDatabase().rawQuery(
					"SELECT * from symptoms WHERE hidden=0 ORDER BY name COLLATE NOCASE", null);

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					String name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));

					String value = c.getColumnIndex("value_map") == -1 ? "" : c.getString(c
							.getColumnIndex("value_map"));

					String imageName = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c
							.getColumnIndex("image_name"));

					int hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));

					int custom = c.getColumnIndex("custom") == -1 ? 0 : c.getInt(c.getColumnIndex("custom"));

					Symptoms symptom = new Symptoms(luid, name, value, imageName, hidden, custom);

					tempList.add(symptom);
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * Writes all five columns for the symptom's _id and returns true only when a row changed;
	 * symptom edits send nothing to DataChangeManager.
	 */
	public boolean updateSymptom(Symptoms symptom) {
		int rowsUpdated = 0;

		if (symptom != null) {

			ContentValues cv = new ContentValues();

			cv.put("name", symptom.getName());
			cv.put("value_map", symptom.getValueMap());
			cv.put("image_name", symptom.getImageName());
			cv.put("hidden", symptom.getHidden());
			cv.put("custom", symptom.getCustom());

			if (getDatabase() != null) {

				rowsUpdated = getDatabase().update("symptoms", cv, "_id=?", new String[] { symptom.getId() + "" });

			}

			Log.d("Symptoms", "updateSymptom+rowsUpdated->" + rowsUpdated);

		}

		if (rowsUpdated > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletes the symptom row by id; notes are cleaned up separately by
	 * deleteCustomSymptomFromNotes.
	 */
	public boolean deleteSymptom(Symptoms symptom) {
		if (getDatabase() != null && symptom != null) {
			int rowsAffected = getDatabase().delete("symptoms", "_id=?", new String[] { symptom.getId() + "" });
			if (rowsAffected > 0) {
				return true;
			}
		}
		return false;
	}

	// Pills
	public ArrayList<Pill> getAllPills() {
		// All pills, hidden ones included, ordered by name with binary collation.
		ArrayList<Pill> tempList = new ArrayList<Pill>();

		if (getDatabase() != null) {
			Cursor c = getDatabase().rawQuery("SELECT * from pills ORDER BY name", null);

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					String name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));

					String imageName = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c
							.getColumnIndex("image_name"));

					int hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));

					Pill pill = new Pill(luid, name, hidden, imageName);

					tempList.add(pill);
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * Pills with hidden=0, sorted by name without regard to case.
	 */
	public ArrayList<Pill> getAllVisiblePill() {

		ArrayList<Pill> tempList = new ArrayList<Pill>();

		if (getDatabase() != null) {
			Cursor c = getDatabase().rawQuery("SELECT * from pills WHERE hidden=0 ORDER BY name COLLATE NOCASE",
					null);

			if (c != null) {

				while (c.moveToNext()) {

					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					String name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));

					String imageName = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c
							.getColumnIndex("image_name"));

					int hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));

					Pill pill = new Pill(luid, name, hidden, imageName);

					tempList.add(pill);
				}

				c.close();
			}
		}

		return tempList;
	}

	/**
	 * Name of the pill with this id, or "" when absent.
	 */
	public String getPillNameById(String id) {

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT name from pills WHERE _id=?", new String[] { id });

			if (c != null) {

				if (c.moveToNext()) {

					String name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));

					c.close();

					return name;

				} else {
					c.close();
				}
			}
		}

		return "";

	}

	public int getPillIdByName(String name) {

		// The name is bound as a parameter as it is. With several matches, the last row read wins,
		// and -1 means no match.
		int luid = -1;

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT _id from pills WHERE name= ?", new String[] { name });

			if (c != null) {

				while (c.moveToNext()) {

					luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

				}

				c.close();
			}
		}

		return luid;
	}

	/**
	 * Returns the pill with exactly this name, or null; with duplicates, the last row read is
	 * returned.
	 */
	public Pill getPillWithName(String name) {

		Pill pill = null;
		if (getDatabase() != null) {
			Cursor c = getDatabase().rawQuery("SELECT * FROM pills WHERE name=?", new String[] { name });
			if (c != null) {
				while (c.moveToNext()) {
					int luid = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					String imageName = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c
							.getColumnIndex("image_name"));

					int hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));

					// The Pill is built with the name as given, which is the name as it is
					// stored.
					pill = new Pill(luid, name, hidden, imageName);
				}
				c.close();
			}

		}

		return pill;

	}

	/**
	 * Deletes the pill row by id; deletePillFromNotes strips the id from notes.
	 */
	public boolean deletePill(Pill pill) {

		if (getDatabase() != null && pill != null) {
			int rowsAffected = getDatabase().delete("pills", "_id=?", new String[] { pill.getId() + "" });
			if (rowsAffected > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every note that contains the id is changed, and the method returns false if any of their
	 * deletes or updates fails. It returns true when no note contains the id.
	 */
	public boolean deletePillFromNotes(int id) {

		// remove the pill id from every note that contains it

		ArrayList<Ptnotes2> allNotes = getAllPtnotes2();
		// Starts as true, so the method reports success when no note holds the id.
		boolean result = true;

		for (Ptnotes2 note : allNotes) {

			String pills = note.getPills();

			// A note with no pills text is skipped rather than reaching the string calls below.
			if (pills == null) {
				continue;
			}

			// Matches whole entries only, as in deleteCustomMoodsFromNotes: for id 3, ",13,4,"
			// contains no ",3,".
			int index = ("," + pills.replace(" ", "") + ",").indexOf("," + id + ",");

			if (index >= 0) {
				String idString = id + "";

				Log.d("NewDatabaseUtilities", "idString->" + idString);

				// Since the match above succeeded, a list of the same length as the id can only be
				// the id itself; "7" for id 7 becomes "".
				if (pills.length() == idString.length()) {
					pills = "";
				} else {
					pills = removeIdFromList(pills, idString);
				}

				pills = pills.replace(" ", "");
				Log.d("NewDatabaseUtilities", "notePills->" + pills);

				// remove a doubled delimiter left by the removal
				if (pills.indexOf(",,") != -1) {
					pills = pills.replace(",,", ",");
					Log.d("NewDatabaseUtilities", "notePills->" + pills);
				}

				// The save result comes before && result, so the delete or update still runs for
				// every later note after one fails. Example: a failed save followed by a
				// successful one leaves result false.
				note.setPills(pills);

				// if the note is now empty, delete it.
				// else update the note
				result = (note.isNoteEmpty() ? deleteNote(note) : updateNote(note)) && result;

			}
		}

		return result;
	}

	/**
	 * Writes name, image and hidden for the pill's _id; true only when a row changed.
	 */
	public boolean updatePill(Pill pill) {
		int rowsUpdated = 0;

		if (pill != null) {

			ContentValues cv = new ContentValues();

			cv.put("name", pill.getName());
			cv.put("image_name", pill.getImageName());
			cv.put("hidden", pill.getHidden());

			if (getDatabase() != null) {

				rowsUpdated = getDatabase().update("pills", cv, "_id=?", new String[] { pill.getId() + "" });

			}
		}

		if (rowsUpdated > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Inserts under a fresh _id and returns it, or -1.
	 */
	public long insertPill(Pill pill) {
		ContentValues cv = new ContentValues();

		cv.put("name", pill.getName());
		cv.put("image_name", pill.getImageName());
		cv.put("hidden", pill.getHidden());

		if (getDatabase() != null) {

			return getDatabase().insert("pills", null, cv);

		}

		return -1;
	}

	/**
	 * Inserts under the given _id, so ids stored in notes' pills lists keep matching this row.
	 */
	public void insertPillId(Pill pill, int id) {

		ContentValues cv = new ContentValues();

		cv.put("_id", id);
		cv.put("name", pill.getName());
		cv.put("image_name", pill.getImageName());
		cv.put("hidden", pill.getHidden());

		if (getDatabase() != null) {

			getDatabase().insert("pills", null, cv);

		}

	}

	/**
	 * True only when a pill with this id exists and its hidden value is 0; a missing pill gives
	 * false.
	 */
	public boolean isPillVisible(String id) {

		boolean results = false;

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT hidden from pills WHERE _id= ?", new String[] { id });

			if (c != null) {

				while (c.moveToNext()) {

					int hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));

					results = hidden == 0;
				}

				c.close();
			}
		}

		return results;
	}

	// ////////////////TTC METHODS//////////////////////////
	public ArrayList<TTCOvulation> getAllTTCOvulationsMarkedDirty() {
		// Returns ovulation rows whose dirty flag is 1, in ascending cycle order;
		// updateTTCOvulationDirtyColumn sets that flag.
		Log.d("NewDatabaseUtilities", "getAllOvulationsMarkedDirty");
		ArrayList<TTCOvulation> tempOvulations = new ArrayList<TTCOvulation>();

		if (getDatabase() != null) {
			Log.d("NewDatabaseUtilities", "getAllOvulations");

			Cursor c = getDatabase().rawQuery("SELECT * FROM ovulations WHERE dirty=1 ORDER BY cycle ASC", null);

			if (c != null) {
				Log.d("NewDatabaseUtilities", "getAllOvulationsMarkedDirty: c not null");

				while (c.moveToNext()) {

					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int cycle = c.getColumnIndex("cycle") == -1 ? 0 : c.getInt(c.getColumnIndex("cycle"));

					int ovMaster = c.getColumnIndex("ov_master") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_master"));
					
					int ovMasterType = c.getColumnIndex("ov_master_type") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_master_type"));

					int ovTemp = c.getColumnIndex("ov_temp") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_temp"));

					// The two coverline columns are FLOAT and read with getFloat; every other
					// ovulation field is read as an int.
					float ovTempCoverline = c.getColumnIndex("ov_temp_coverline") == -1 ? 0f : c
							.getFloat(c.getColumnIndex("ov_temp_coverline"));

					int ovTempType = c.getColumnIndex("ov_temp_type") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_temp_type"));

					int ovTempManual = c.getColumnIndex("ov_temp_manual") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_temp_manual"));

					float ovTempManualCoverline = c.getColumnIndex("ov_temp_manual_coverline") == -1 ? 0f : c
							.getFloat(c.getColumnIndex("ov_temp_manual_coverline"));

					int ovWatch = c.getColumnIndex("ov_watch") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_watch"));

					int ovFm = c.getColumnIndex("ov_fm") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_fm"));

					int ovOpk = c.getColumnIndex("ov_opk") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_opk"));

					int ovFerning = c.getColumnIndex("ov_ferning") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_ferning"));

					int ovManual = c.getColumnIndex("ov_manual") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_manual"));

					int dirty = c.getColumnIndex("dirty") == -1 ? 0 : c.getInt(c.getColumnIndex("dirty"));

					TTCOvulation ovulation = new TTCOvulation(id, cycle, ovMaster, ovMasterType, ovTemp,
							ovTempCoverline, ovTempType, ovTempManual, ovTempManualCoverline, ovWatch, ovOpk,
							ovFm, ovFerning, ovManual, dirty);

					tempOvulations.add(ovulation);
				}

				c.close();

			}
		}

		return tempOvulations;
	}

	/**
	 * Returns the row whose cycle equals the argument, or null. With several such rows the last
	 * one read wins, and the result carries the argument as its cycle.
	 */
	public TTCOvulation getTTCOvulationForDate(int requestedCycle) {
		TTCOvulation ovulation = null;

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT * FROM ovulations WHERE cycle=?",
					new String[] { requestedCycle + "" });

			if (c != null) {

				while (c.moveToNext()) {

					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int ovMaster = c.getColumnIndex("ov_master") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_master"));
					
					int ovMasterType = c.getColumnIndex("ov_master_type") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_master_type"));
					
					int ovTemp = c.getColumnIndex("ov_temp") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_temp"));

					float ovTempCoverline = c.getColumnIndex("ov_temp_coverline") == -1 ? 0f : c
							.getFloat(c.getColumnIndex("ov_temp_coverline"));

					int ovTempType = c.getColumnIndex("ov_temp_type") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_temp_type"));

					int ovTempManual = c.getColumnIndex("ov_temp_manual") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_temp_manual"));

					float ovTempManualCoverline = c.getColumnIndex("ov_temp_manual_coverline") == -1 ? 0f : c
							.getFloat(c.getColumnIndex("ov_temp_manual_coverline"));

					int ovWatch = c.getColumnIndex("ov_watch") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_watch"));

					int ovFm = c.getColumnIndex("ov_fm") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_fm"));

					int ovOpk = c.getColumnIndex("ov_opk") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_opk"));

					int ovFerning = c.getColumnIndex("ov_ferning") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_ferning"));

					int ovManual = c.getColumnIndex("ov_manual") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_manual"));

					int dirty = c.getColumnIndex("dirty") == -1 ? 0 : c.getInt(c.getColumnIndex("dirty"));

					ovulation = new TTCOvulation(id, requestedCycle, ovMaster, ovMasterType, ovTemp,
							ovTempCoverline, ovTempType, ovTempManual, ovTempManualCoverline, ovWatch, ovOpk,
							ovFm, ovFerning, ovManual, dirty);

				}

				c.close();
			}
		}

		return ovulation;
	}

	/**
	 * Returns the row with the highest cycle value, or null when the table is empty.
	 */
	public TTCOvulation getLastTTCOvulation() {
		TTCOvulation ovulation = null;

		if (getDatabase() != null) {
			Cursor c = getDatabase().query("ovulations", null, null, null, null, null, "cycle DESC", "1");
			if (c != null) {

				while (c.moveToNext()) {

					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

					int cycle = c.getColumnIndex("cycle") == -1 ? 0 : c.getInt(c.getColumnIndex("cycle"));

					int ovMaster = c.getColumnIndex("ov_master") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_master"));
					
					int ovMasterType = c.getColumnIndex("ov_master_type") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_master_type"));

					int ovTemp = c.getColumnIndex("ov_temp") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_temp"));

					float ovTempCoverline = c.getColumnIndex("ov_temp_coverline") == -1 ? 0f : c
							.getFloat(c.getColumnIndex("ov_temp_coverline"));

					int ovTempType = c.getColumnIndex("ov_temp_type") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_temp_type"));

					int ovTempManual = c.getColumnIndex("ov_temp_manual") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_temp_manual"));

					float ovTempManualCoverline = c.getColumnIndex("ov_temp_manual_coverline") == -1 ? 0f : c
							.getFloat(c.getColumnIndex("ov_temp_manual_coverline"));

					int ovWatch = c.getColumnIndex("ov_watch") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_watch"));

					int ovFm = c.getColumnIndex("ov_fm") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_fm"));

					int ovOpk = c.getColumnIndex("ov_opk") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_opk"));

					int ovFerning = c.getColumnIndex("ov_ferning") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_ferning"));

					int ovManual = c.getColumnIndex("ov_manual") == -1 ? 0 : c.getInt(c
							.getColumnIndex("ov_manual"));

					int dirty = c.getColumnIndex("dirty") == -1 ? 0 : c.getInt(c.getColumnIndex("dirty"));

					ovulation = new TTCOvulation(id, cycle, ovMaster, ovMasterType, ovTemp, ovTempCoverline,
							ovTempType, ovTempManual, ovTempManualCoverline, ovWatch, ovOpk, ovFm, ovFerning,
							ovManual, dirty);

				}
				c.close();

			}
		}

		return ovulation;
	}

	/**
	 * True when some row's cycle equals the argument; the parameter is called yyyymmdd but is
	 * compared with the cycle column.
	 */
	public boolean ttcOvulationForDateExist(int yyyymmdd) {

		boolean results = false;

		if (getDatabase() != null) {

			Cursor c = getDatabase().rawQuery("SELECT _id from ovulations WHERE cycle=?",
					new String[] { yyyymmdd + "" });

			if (c != null) {

				while (c.moveToNext()) {

					results = c.getColumnIndex("_id") == -1 ? false : true;
				}

				c.close();
			}
		}

		return results;
	}

	/**
	 * Inserts all ovulation fields under a fresh _id and returns it, or -1. This method does not
	 * check for an existing row with the same cycle; ttcOvulationForDateExist is the check callers
	 * can make first.
	 */
	public long insertTTCOvulation(TTCOvulation ovulation) {
		Log.d("NewDatabaseUtilities", "insertTTCOvulation");

		ContentValues cv = new ContentValues();
		cv.put("cycle", ovulation.getCycle());
		cv.put("ov_master", ovulation.getOvMaster());
		cv.put("ov_master_type", ovulation.getOvMasterType());
		
		cv.put("ov_temp", ovulation.getOvTemp());
		cv.put("ov_temp_coverline", ovulation.getOvTempCoverline());
		cv.put("ov_temp_type", ovulation.getOvTempType());
		cv.put("ov_temp_manual", ovulation.getOvTempManual());
		cv.put("ov_temp_manual_coverline", ovulation.getOvTempManualCoverline());
		cv.put("ov_watch", ovulation.getOvWatch());
		cv.put("ov_opk", ovulation.getOvOpk());
		cv.put("ov_fm", ovulation.getOvFm());
		cv.put("ov_ferning", ovulation.getOvFerning());
		cv.put("ov_manual", ovulation.getOvManual());
		cv.put("dirty", ovulation.getDirty());

		if (getDatabase() != null) {
			return getDatabase().insert("ovulations", null, cv);
		}

		return -1;
	}

	/**
	 * Overwrites every field except cycle and _id on each row whose cycle equals requestedCycle;
	 * the ovulation's own cycle value is not written. Returns true when at least one row changed.
	 */
	public boolean updateTTCOvulationWithDate(int requestedCycle, TTCOvulation ovulation) {
		Log.d("NewDatabaseUtilities", "updateOvulationWithDate->yyyymmdd");
		int rowsAffected = 0;

		if (ovulation != null) {

			ContentValues cv = new ContentValues();
			cv.put("ov_master", ovulation.getOvMaster());
			cv.put("ov_master_type", ovulation.getOvMasterType());
			cv.put("ov_temp", ovulation.getOvTemp());
			cv.put("ov_temp_coverline", ovulation.getOvTempCoverline());
			cv.put("ov_temp_type", ovulation.getOvTempType());
			cv.put("ov_temp_manual", ovulation.getOvTempManual());
			cv.put("ov_temp_manual_coverline", ovulation.getOvTempManualCoverline());
			cv.put("ov_watch", ovulation.getOvWatch());
			cv.put("ov_opk", ovulation.getOvOpk());
			cv.put("ov_fm", ovulation.getOvFm());
			cv.put("ov_ferning", ovulation.getOvFerning());
			cv.put("ov_manual", ovulation.getOvManual());
			cv.put("dirty", ovulation.getDirty());

			if (getDatabase() != null) {
				rowsAffected = getDatabase().update("ovulations", cv, "cycle=?",
						new String[] { requestedCycle + "" });
			}
		}

		return rowsAffected > 0 ? true : false;
	}

	/**
	 * Sets only the dirty column on rows of this cycle; getAllTTCOvulationsMarkedDirty returns the
	 * rows where it is 1.
	 */
	public void updateTTCOvulationDirtyColumn(int cycle, int val) {
		ContentValues cv = new ContentValues();
		cv.put("dirty", val);
		if (getDatabase() != null) {
			getDatabase().update("ovulations", cv, "cycle=?", new String[] { cycle + "" });
		}
	}

	/**
	 * Deletes every row of this cycle; true when any row was removed.
	 */
	public boolean deleteTTCOvulationForCycle(int cycle) {
		if (getDatabase() != null) {
			int rowsAffected = getDatabase().delete("ovulations", "cycle=?", new String[] { cycle + "" });
			if (rowsAffected > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The where clause "1" matches every row and makes delete return the number removed, so the
	 * result is true only when the table had rows.
	 */
	public boolean removeAllTTCOvulations() {
		Log.d("NewDatabaseUtilities", "removeAllOvulations");

		if (getDatabase() != null) {
			int rowsAffected = getDatabase().delete("ovulations", "1", null);
			if (rowsAffected > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Deletes all periods and notes directly, with no transaction and no DataChangeManager
	 * notices; settings, moods, symptoms, pills and ovulations stay.
	 */
	public void emptyDatabase() {

		if (getDatabase() != null) {
			getDatabase().delete("periods", null, null);
			getDatabase().delete("ptnotes2", null, null);

		}

	}

	/**
	 * Clears all eight tables, db_info and the built-in moods and symptoms included, each delete
	 * on its own. Returns true whenever a handle exists; the deletes' results are not checked.
	 */
	public boolean emptyAllContents() {

		boolean success = false;

		if (getDatabase() != null) {

			// clear all

			getDatabase().delete("periods", null, null);
			getDatabase().delete("ptnotes2", null, null);
			getDatabase().delete("pills", null, null);
			getDatabase().delete("symptoms", null, null);
			getDatabase().delete("moods", null, null);
			getDatabase().delete("db_info", null, null);
			getDatabase().delete("ovulations", null, null);
			getDatabase().delete("fitbit_exercises", null, null);

			success = true;
		}

		return success;

	}

	/**
	 * Clears user-entered data in one transaction: every pill, period, note, ovulation and
	 * fitbit_exercises row, plus only the custom symptoms and moods, while db_info is kept. Any
	 * exception rolls back all the deletes, and the method returns false.
	 */
	public boolean emptyUserData() {

		boolean success = false;

		if (getDatabase() != null) {

			try {
				getDatabase().beginTransaction();
				// clear user data, keeping built-in symptoms and moods

				getDatabase().delete("periods", null, null);
				getDatabase().delete("ptnotes2", null, null);
				getDatabase().delete("pills", null, null);
				getDatabase().delete("symptoms", "custom=1", null);
				getDatabase().delete("moods", "custom=1", null);
				getDatabase().delete("ovulations", null, null);
				getDatabase().delete("fitbit_exercises", null, null);

				success = true;
				getDatabase().setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				getDatabase().endTransaction();
			}

		}

		return success;

	}

	/**
	 * Resets the settings through ApplicationPeriodTrackerLite rather than writing db_info itself,
	 * then leaves pregnancy mode through PregnancyModeManager.
	 */
	public void setDbInfoValuesToDefault() {
		// hard coded 28
		ApplicationPeriodTrackerLite.setDefaultCycleLength(28, true);

		// hard coded 4
		ApplicationPeriodTrackerLite.setDefaultPeriodLength(4, true);

		// hard coded 14
		ApplicationPeriodTrackerLite.setOvulation(14, true);

		// hard coded false
		ApplicationPeriodTrackerLite.lockAverageCycleLengthToDefault(false, true);

		PregnancyModeManager.endPregnancyMode();

	}

	/**
	 * Returns the comma-separated list without the entries equal to idString, and without empty
	 * entries or spaces.
	 */
	private String removeIdFromList(String list, String idString) {
		// Example: for the list " 3,12, ,5" and idString "12", the split gives " 3", "12", " " and
		// "5". Trimming drops the blank entry and the filter drops 12, leaving "3,5". Every
		// occurrence of the id is removed, not only the first.
		StringBuilder result = new StringBuilder();
		for (String entry : list.split(",")) {
			String trimmed = entry.trim();
			if (trimmed.length() > 0 && !trimmed.equals(idString)) {
				if (result.length() > 0) {
					result.append(",");
				}
				result.append(trimmed);
			}
		}
		return result.toString();
	}

	/**
	 * Turns each note row into one string. With forExport, the note is rebuilt and formatted by
	 * dataToTTC. Otherwise the note's other_data JSON is extended with its id, date, temp, cm and
	 * co_ fields and serialized. The cursor is closed at the end.
	 */
	private ArrayList<String> processTTCDataCursor(Cursor c, boolean forExport) {
		ArrayList<String> tempList = new ArrayList<String>();
		if (c != null) {

			while (c.moveToNext()) {
				int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));

				int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
				float temp = c.getColumnIndex("temp") == -1 ? 0f : c.getFloat(c.getColumnIndex("temp"));
				int cm = c.getColumnIndex("cm") == -1 ? 0 : c.getInt(c.getColumnIndex("cm"));
				int coPosition = c.getColumnIndex("co_position") == -1 ? 0 : c.getInt(c
						.getColumnIndex("co_position"));
				int coTexture = c.getColumnIndex("co_texture") == -1 ? 0 : c.getInt(c
						.getColumnIndex("co_texture"));
				int coOpening = c.getColumnIndex("co_opening") == -1 ? 0 : c.getInt(c
						.getColumnIndex("co_opening"));
				String otherData = c.getColumnIndex("other_data") == -1 ? "" : c.getString(c
						.getColumnIndex("other_data"));
				
				if (forExport) {

					int intimate = c.getColumnIndex("intimate") == -1 ? 0 : c.getInt(c
							.getColumnIndex("intimate"));
					float weight = c.getColumnIndex("weight") == -1 ? 0f : c.getFloat(c
							.getColumnIndex("weight"));

					String symptoms = c.getColumnIndex("symptoms") == -1 ? "" : c.getString(c
							.getColumnIndex("symptoms"));
					String moods = c.getColumnIndex("moods") == -1 ? "" : c.getString(c
							.getColumnIndex("moods"));
					String pills = c.getColumnIndex("pills") == -1 ? "" : c.getString(c
							.getColumnIndex("pills"));

					int pill = c.getColumnIndex("pill") == -1 ? 0 : c.getInt(c.getColumnIndex("pill"));

					// The remark column is not read here; the rebuilt note gets "" for it.
					Ptnotes2 note = new Ptnotes2(id, yyyymmdd, intimate, "", weight, temp, symptoms, moods,
							pills, cm, coPosition, coTexture, coOpening, pill, otherData);

					tempList.add(note.dataToTTC());
				} else {

					try {
						JSONObject temperatureReading;
						// Empty or NULL other_data starts a fresh object. Otherwise the stored
						// keys are kept, and the fixed keys below overwrite any key of the same
						// name. Example: other_data {"x":1} for note 5 yields x together with id
						// 5, yyyymmdd, temp, cm and the three co_ keys.
						if (otherData == null || otherData.length() <= 0) {
							temperatureReading = new JSONObject();

						} else {
							temperatureReading = new JSONObject(otherData);
						}

						DisplayLogger.instance().debugLog(false, "NewDatabaseUtilities",
								"otherData->" + otherData);

						temperatureReading.put("id", id);
						temperatureReading.put("yyyymmdd", yyyymmdd);
						temperatureReading.put("temp", Float.valueOf(temp));
						temperatureReading.put("cm", cm);
						temperatureReading.put("co_position", coPosition);
						temperatureReading.put("co_texture", coTexture);
						temperatureReading.put("co_opening", coOpening);

						DisplayLogger.instance().debugLog(false, "NewDatabaseUtilities",
								"jsonObject->" + temperatureReading);

						tempList.add(temperatureReading.toString());

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}

		c.close();

		return tempList;
	}

	// //////////// IMPORT/////////////////
	public void xmlToDatabase(final BufferedReader reader, final Handler handler) {
		// delete all and copy all

		Thread workerThread = new Thread() {
			// The reader is consumed and the database written on this worker thread; the caller
			// learns the outcome only from the Handler message.
			public void run() {

				// The message is taken before parsing starts and is always sent in the finally
				// block, with what set to IMPORT_XML_DATABASE and obj set to the string "true" or
				// "false".
				final Message m = handler.obtainMessage();
				m.what = GeneralHttpClient.IMPORT_XML_DATABASE;

				boolean result = true;

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

					// The parser itself then has namespace processing turned off, so getName in
					// importXML returns tag names exactly as written in the file.
					factory.setNamespaceAware(true);

					XmlPullParser parser = factory.newPullParser();

					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(reader);

					// Moves to the root start tag. importXML reads only the events after it, so
					// the root element's own name is never matched against the section names.
					parser.nextTag();

					result = importXML(parser);

				} catch (Exception e) {
					e.printStackTrace();
					DisplayLogger.instance().debugLog(true, "DatabaseUtilities",
							"exception->" + e.getMessage());
					// Any parse or database exception, including one that leaves importXML after
					// its transaction was rolled back, ends up as a false result.
					result = false;
				} finally {

					DisplayLogger.instance().debugLog(true, "DatabaseUtilities", "after import with result->" + result);

					m.obj = Boolean.toString(result);
					handler.sendMessage(m);
				}
			}
		};

		workerThread.start();

	}

	/**
	 * Replaces the database contents with those of the XML document. All the work happens in one
	 * transaction that starts by deleting all eight tables, so a failure rolls back the deletes
	 * and any inserts together and leaves the previous data in place.
	 */
	private boolean importXML(XmlPullParser parser) throws Exception {

		ArrayList<DbInfo> dbInfos = new ArrayList<DbInfo>();

		ArrayList<Periods> periods = new ArrayList<Periods>();

		ArrayList<TTCOvulation> ovulations = new ArrayList<TTCOvulation>();
		ArrayList<FitbitExercise> fitbitExercises = new ArrayList<FitbitExercise>();

		ArrayList<Ptnotes2> ptnotes = new ArrayList<Ptnotes2>();

		displayLogs("imporXML-> parsing XML");

		boolean result = true;

		// This is the same cached handle that insertSymptom, insertPeriod and the other helpers
		// use, so their writes join this transaction.
		SQLiteDatabase db = getDatabase();

		if (db != null) {

			// empty db tables
			try {

				db.beginTransaction();

				db.delete("db_info", null, null);
				db.delete("symptoms", null, null);
				db.delete("moods", null, null);
				db.delete("pills", null, null);
				db.delete("periods", null, null);
				db.delete("ptnotes2", null, null);
				db.delete("ovulations", null, null);
				db.delete("fitbit_exercises", null, null);

				displayLogs("imporXML-> parsing XML");

				// Each recognised section tag is handed to an XmlUtils reader. Symptoms, moods and
				// pills are inserted as soon as they are read, while the other lists are held and
				// inserted after the document ends. Unknown tags are skipped.
				while (parser.next() != XmlPullParser.END_DOCUMENT) {

					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					String name = parser.getName();

					displayLogs("imporXML->tag name= " + name);

					if (name.equals("db_infos")) {

						dbInfos = XmlUtils.getDbInfoList(parser);

					} else if (name.equals("periods")) {

						periods = XmlUtils.getPeriods(parser);

					} else if (name.equals("symptoms")) {

						ArrayList<Symptoms> allSymptoms = XmlUtils.getSymptoms(parser);

						for (Symptoms symptom : allSymptoms) {
							insertSymptom(symptom);
						}

					} else if (name.equals("moods")) {

						ArrayList<Moods> allMoods = XmlUtils.getMoods(parser);

						for (Moods mood : allMoods) {
							insertMood(mood);
						}

					} else if (name.equals("pills")) {

						// import pills

						ArrayList<Pill> allPills = XmlUtils.getPills(parser);

						for (Pill pill : allPills) {
							insertPill(pill);
						}

					} else if (name.equals("ovulations")) {

						ovulations = XmlUtils.getOvulations(parser);

					} else if (name.equals("fitbit_exercises")) {

						fitbitExercises = XmlUtils.getFitbitExercises(parser);

					} else if (name.equals("notes")) {

						ptnotes = XmlUtils.getNotes(parser);

					}

				}

				// db_info was emptied above, so each setting goes in as a new row through
				// insertDBInfo.
				for (DbInfo dbInfo : dbInfos) {
					dbInfo.setProcessChangeOnce(true);
					insertDBInfo(dbInfo);
				}

				for (Periods period : periods) {
					// The table was emptied at the start, so this check only drops repeats inside
					// the imported file, and the first period with a given date and type is kept.
					// processChangeOnce is set before insertPeriod passes the period on to
					// DataChangeManager.
					if (!periodOnDateExists(period.getYyyymmdd(), period.getType())) {
						period.setProcessChangeOnce(true);
						insertPeriod(period);
					}
				}

				for (TTCOvulation ovulation : ovulations) {
					displayLogs("imporXML->info ovulation=" + ovulation.getCycle());
					insertTTCOvulation(ovulation);
				}

				for (FitbitExercise fitbitExercise : fitbitExercises) {
					fitbitExercise.insert();
				}

				for (Ptnotes2 note : ptnotes) {

					// Notes are inserted last, and only the first note for each date is kept, the
					// same one-note-per-day rule noteOnDateExists enforces elsewhere.
					if (!noteOnDateExists(note.getYyyymmdd())) {
						displayLogs("imporXML->info note=" + note.getYyyymmdd());
						note.setProcessChangeOnce(true);
						insertNote(note);
					}
				}

				// Reached only when parsing and every insert have finished. A SQLiteException is
				// caught below and reports false; any other exception passes up to xmlToDatabase
				// once endTransaction has rolled everything back.
				db.setTransactionSuccessful();

			} catch (SQLiteException ex) {
				DisplayLogger.instance().debugLog(true, "DatabaseUtilities",
						"importXML exception->" + ex.getMessage());
				result = false;

			} finally {

				db.endTransaction();
			}

		}

		return result;
	}

    private void displayLogs(String message) {
        DisplayLogger.instance().debugLog(true, "**** NewDatabaseUtilities", message);
    }
}
