/*
 * Opens a SQLite database file at DB_PATH + DB_NAME, copying it from the app's assets when no
 * readable database is found there, and reads every row of the ptracker table into Bean objects.
 * The constructor runs createDataBase and then openDataBase, so the file is in place before the
 * read-write handle is opened, and getDatabase reopens that handle if it is null. Each Bean turns
 * the stored text columns into typed fields: "yes" flags become booleans, and symptom and mood
 * lists are rewritten as ids looked up through
 * ApplicationPeriodTrackerLite.getDatabaseUtilities(). Entries with no id are moved into the
 * comment, and weight and temperature strings are parsed after their last character is dropped.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BackupDatabaseUtilities extends SQLiteOpenHelper {

	/**
	 * The path is built by plain concatenation with DB_NAME, so DB_PATH must already end with a
	 * path separator.
	 */
	private String DB_PATH = null;
	private String DB_NAME = null;
	private final Context myContext;
	private SQLiteDatabase myDatabase;

	public BackupDatabaseUtilities(Context context, String DB_PATH, String DB_NAME) throws IOException {
		super(context, DB_NAME, null, 1);
		this.DB_PATH = DB_PATH;
		this.DB_NAME = DB_NAME;
		myContext = context;
		// Order matters: the file must exist, or be copied from assets, before openDataBase opens
		// it read-write.
		createDataBase();
		openDataBase();
	}

	public void createDataBase() throws IOException {
		boolean dbExist = checkDataBase();
		if (!dbExist) {
			// The helper's own database is opened before the asset copy writes to DB_PATH +
			// DB_NAME. A failed copy only closes the helper and prints the trace, so the
			// constructor still goes on to openDataBase.
			this.getWritableDatabase();
			try {
				copyDataBase();
			} catch (IOException e) {
				close();
				e.printStackTrace();
			}
		}
	}

	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		try {
			String myPath = DB_PATH + DB_NAME;
			// The read-only open is only a probe. Any SQLiteException counts as "absent", so an
			// unreadable file at this path is later overwritten by the asset copy.
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null;
	}

	private void copyDataBase() throws IOException {
		InputStream myInput = myContext.getAssets().open(DB_NAME);
		String outFileName = DB_PATH + DB_NAME;
		OutputStream myOutput = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop; the asset is copied in 1024-byte
		// chunks.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	public void openDataBase() throws SQLException {
		String myPath = DB_PATH + DB_NAME;
		// Without OPEN_READONLY the database is opened read-write.
		myDatabase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	@Override
	public synchronized void close() {
		// Both this class's own handle and the helper's database are closed.
		if (myDatabase != null) {
			getDatabase().close();
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	public SQLiteDatabase getDatabase() {
		if (myDatabase == null) {
			openDataBase();
		}
		return myDatabase;
	}

	/**
	 * Returns null on a SQLite error, and an empty list when the table has no rows. A missing
	 * column yields 0 or "", and NULL text yields "", so every string Bean needs is non-null
	 * except date, which is read without a NULL check.
	 */
	public ArrayList<Bean> getAllBackupData() {
		ArrayList<Bean> tempList = new ArrayList<Bean>();
		Bean bean;
		Cursor c;
		try {
			c = getDatabase().rawQuery("SELECT * FROM ptracker", null);
			if (c != null) {
				while (c.moveToNext()) {
					int id;
					int period;
					String date;
					String is_mc_start;
					String is_mc_end;
					String is_sex;
					String symptom;
					String comment;
					String mood;
					String take_pill;
					String bmt;
					String weight;
					if (c.getColumnIndex("_id") == -1) id = 0;
					else id = c.getInt(c.getColumnIndex("_id"));
					if (c.getColumnIndex("date") == -1) date = "";
					else date = c.getString(c.getColumnIndex("date"));
					if (c.getColumnIndex("is_mc_start") == -1) is_mc_start = "";
					else is_mc_start = c.isNull(c.getColumnIndex("is_mc_start")) ? "" : c.getString(c.getColumnIndex("is_mc_start"));
					if (c.getColumnIndex("is_mc_end") == -1) is_mc_end = "";
					else is_mc_end = c.isNull(c.getColumnIndex("is_mc_end")) ? "" : c.getString(c.getColumnIndex("is_mc_end"));
					if (c.getColumnIndex("period") == -1) period = 0;
					else period = c.getInt(c.getColumnIndex("period"));
					if (c.getColumnIndex("is_sex") == -1) is_sex = "";
					else is_sex = c.isNull(c.getColumnIndex("is_sex")) ? "" : c.getString(c.getColumnIndex("is_sex"));
					if (c.getColumnIndex("symptom") == -1) symptom = "";
					else symptom = c.isNull(c.getColumnIndex("symptom")) ? "" : c.getString(c.getColumnIndex("symptom"));
					if (c.getColumnIndex("comment") == -1) comment = "";
					else comment = c.isNull(c.getColumnIndex("comment")) ? "" : c.getString(c.getColumnIndex("comment"));
					if (c.getColumnIndex("mood") == -1) mood = "";
					else mood = c.isNull(c.getColumnIndex("mood")) ? "" : c.getString(c.getColumnIndex("mood"));
					if (c.getColumnIndex("take_pill") == -1) take_pill = "";
					else take_pill = c.isNull(c.getColumnIndex("take_pill")) ? "" : c.getString(c.getColumnIndex("take_pill"));
					if (c.getColumnIndex("bmt") == -1) bmt = "";
					else bmt = c.isNull(c.getColumnIndex("bmt")) ? "" : c.getString(c.getColumnIndex("bmt"));
					if (c.getColumnIndex("weight") == -1) weight = "";
					else weight = c.isNull(c.getColumnIndex("weight")) ? "" : c.getString(c.getColumnIndex("weight"));
					bean = new Bean(id, date, is_mc_start, is_mc_end, period, is_sex, symptom, comment, mood, take_pill, bmt, weight);
					tempList.add(bean);
				}
			}
			c.close();
		} catch (SQLiteDatabaseCorruptException e) {
			tempList = null;
		} catch (SQLiteException e) {
			tempList = null;
		}
		return tempList;
	}

	/**
	 * The class is inner, not static, because the constructor reads the outer instance's myContext
	 * for the pill note text.
	 */
	public class Bean {
		public int _id;
		public String date;
		public boolean isStart;
		public boolean isEnd;
		public int days;
		public boolean isSex;
		public String symptom;
		public String comment;
		public String mood;
		public float weight;
		public float temperature;

		public Bean(int _id, String date, String isStart, String isEnd, int days, String isSex, String symptom, String comment, String mood, String tookPill, String temperature, String weight) {
			this._id = _id;
			this.date = date;
			// Any value other than "yes" (in any case), including "", gives false.
			this.isStart = isStart.equalsIgnoreCase("yes");
			this.isEnd = isEnd.equalsIgnoreCase("yes");
			this.days = days;
			this.isSex = isSex.equalsIgnoreCase("yes");
			// Known symptoms are mapped to their ids; unknown ones are appended to the comment
			{
				String result = "";
				boolean commentEdited = false;
				if (symptom.length() != 0) {
					// Example: "/Cramps:H/Headache:L" becomes ",Cramps:H,Headache:L". The next
					// step drops the first character, leaving "Cramps:H,Headache:L".
					result = symptom.replace("/", ",");
					if (result.length() != 0) {
						result = result.substring(1);
					}
					// Old names are mapped to the current ones. replaceAll puts a space before "("
					// after an "s", so "Cravings(Sweets)" becomes "Cravings (Sweets)".
					result = result.replace("Flow", "Flow Notes").replace("Spotting", "Flow Notes").replace("Breast Pain", "Tender Breasts").replace("(Sweet)", "(Sweets)").replaceAll("s\\(", "s \\(");
					String[] symptoms = result.split(",");
					String tempString = null;
					for (int i = 0; i < symptoms.length; i++) {
						int symptomId = -1;
						// The last two characters (the ":L"/":M"/":H" level) are cut before the
						// lookup, so "Cramps:H" is looked up as "Cramps" and, with id 4, becomes
						// "4:H". Entries of three characters or fewer keep symptomId at -1.
						if (symptoms[i].length() > 3) {
							tempString = symptoms[i].substring(0, symptoms[i].length() - 2);
							symptomId = ApplicationPeriodTrackerLite.getDatabaseUtilities().getSymptomIdByName(tempString);
						}
						if (symptomId != -1) {
							symptoms[i] = symptoms[i].replace(tempString, Integer.toString(symptomId));
						} else {
							// The newline separates the existing comment from moved entries and is
							// added only once, before the first one.
							if (comment.length() != 0 && !commentEdited) {
								comment += '\n';
							}
							commentEdited = true;
							// An unmatched entry is written readably, so "Headache:L" is appended
							// to the comment as "Headache (low)".
							symptoms[i] = symptoms[i].replace(":L", " (low)");
							symptoms[i] = symptoms[i].replace(":M", " (medium)");
							symptoms[i] = symptoms[i].replace(":H", " (high)");
							comment += symptoms[i] + ", ";
							symptoms[i] = null;
						}
					}
					// Removes the trailing ", " left by the last appended entry.
					if (commentEdited) {
						comment = comment.substring(0, comment.length() - 2);
					}
					{
						StringBuilder sb = new StringBuilder();
						for (String string : symptoms) {
							if (string != null) {
								sb.append(string).append(',');
							}
						}
						if (sb.length() != 0) {
							sb.deleteCharAt(sb.length() - 1);
						}
						result = sb.toString();
					}
					// Levels become digits, so "4:H" ends as "4:2" and the stored symptom reads
					// like "4:2,7:0".
					result = result.replace(":L", ":0").replace(":M", ":1").replace(":H", ":2");
				}
				this.symptom = result;
			}
			{
				String result = "";
				boolean commentEdited = false;
				if (mood.length() != 0) {
					// Example: "/Happy/Sad" becomes ", Happy, Sad", and substring(2) then gives
					// "Happy, Sad".
					result = mood.replace("/", ", ");
					if (result.length() != 0) {
						result = result.substring(2);
					}
					{
						String[] moods = result.split(", ");
						for (int i = 0; i < moods.length; i++) {
							// Moods are looked up by their whole name; they carry no level suffix.
							int moodId = ApplicationPeriodTrackerLite.getDatabaseUtilities().getMoodIdByName(moods[i]);
							if (moodId != -1) {
								moods[i] = moods[i].replace(moods[i], Integer.toString(moodId));
							} else {
								if (comment.length() != 0 && !commentEdited) {
									comment += '\n';
								}
								commentEdited = true;
								comment += moods[i] + ", ";
								moods[i] = null;
							}
						}
						if (commentEdited) {
							comment = comment.substring(0, comment.length() - 2);
						}
						{
							StringBuilder sb = new StringBuilder();
							for (String string : moods) {
								if (string != null) {
									sb.append(string).append(", ");
								}
							}
							if (sb.length() != 0) {
								// The two deletions remove the trailing ", " separator.
								sb.deleteCharAt(sb.length() - 1);
								sb.deleteCharAt(sb.length() - 1);
							}
							result = sb.toString();
						}
					}
				}
				this.mood = result;
			}
			this.comment = comment;
			// The pill note from the string resource is appended on its own line, after any moved
			// symptoms and moods.
			if (tookPill.equalsIgnoreCase("yes")) {
				StringBuilder sb = new StringBuilder(comment);
				if (sb.length() != 0) {
					sb.append('\n');
				}
				sb.append(myContext.getString(R.string.activity_calendar_note_took_pill));
				this.comment = sb.toString();
			}
			setWeight(weight);
			setTemperature(temperature);
		}

		public int getType() {
			int result = -1;
			// Start takes precedence when both flags are set; -1 means neither.
			if (isStart) result = 0;
			else if (isEnd) result = 1;
			return result;
		}

		public int getDate() {
			// Expects "Y-M-D" parts and packs them as Y*10000 + M*100 + D; for example, parts 1, 2
			// and 3 give 10203.
			String[] field = date.split("-");
			int result = Integer.parseInt(field[0]);
			result = result * 100;
			result = (result + Integer.parseInt(field[1])) * 100;
			result += Integer.parseInt(field[2]);
			return result;
		}

		public int isSex() {
			return isSex ? 1 : 0;
		}

		public String getComment() {
			return comment;
		}

		public float getWeight() {
			return weight;
		}

		public void setWeight(String weight) {
			float result = 0.0f;
			boolean isWeightInKg = false;
			// The last character is always dropped before parsing. A "k" anywhere marks a value
			// that is passed through getWeightForDb with false, so "60.5k" is parsed as 60.5 and
			// then converted. On a parse failure the weight stays 0.
			if (!weight.equals("")) {
				try {
					if (weight.contains("k")) {
						isWeightInKg = true;
					}
					weight = weight.substring(0, weight.length() - 1);
					result = Float.parseFloat(weight);
					if (isWeightInKg) {
						result = TemperatureWeightUtils.getWeightForDb(result, false);
					}
				} catch (NumberFormatException e) {
					Log.d("PeriodTrackerLite", "NumberFormatException:" + weight);
				}
			}
			this.weight = result;
		}

		public float getTemperature() {
			return temperature;
		}

		public void setTemperature(String temperature) {
			float result = 0.0f;
			boolean isTemperatureInFahrenheit = false;
			if (!temperature.equals("")) {
				try {
					// Same scheme as setWeight: the last character is dropped, and an "f" sends
					// the parsed value through getTemperatureForDb with false. An empty or
					// unparsable string leaves 0.
					if (temperature.contains("f")) {
						isTemperatureInFahrenheit = true;
					}
					temperature = temperature.substring(0, temperature.length() - 1);
					result = Float.parseFloat(temperature);
					if (isTemperatureInFahrenheit) {
						result = TemperatureWeightUtils.getTemperatureForDb(result, false);
					}
				} catch (NumberFormatException e) {
					Log.d("PeriodTrackerLite", "NumberFormatException:" + temperature);
				}
			}
			this.temperature = result;
		}

		public String getSymptom() {
			return symptom;
		}

		public String getMood() {
			return mood;
		}
	}
}
