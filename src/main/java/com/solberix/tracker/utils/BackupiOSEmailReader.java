/*
 * Copies a database, which the code's own comments call an iPhone backup, into the app's own
 * store. One connection is opened lazily by getDatabase and cached in myDatabase, and every getAll
 * method queries one table through it. Each getAll method turns each row into a container object
 * and uses 0 or an empty string for any column the cursor lacks. Each insertAll method takes its
 * list from the matching getAll method and writes the items one at a time, mostly through
 * ApplicationPeriodTrackerLite.getDatabaseUtilities(). Some values are changed on the way:
 * day-count settings are shifted or remapped, empty notes are dropped and a trailing dash in a
 * symptom image name becomes an underscore.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.FitbitExercise;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.ttc.other.TTCOvulation;

import java.util.ArrayList;

/**
 * Extends SQLiteOpenHelper only to open and hold an existing database file; it defines no schema
 * of its own.
 */
public class BackupiOSEmailReader extends SQLiteOpenHelper {

	/**
	 * Shared by every query method; null until getDatabase first gets a connection.
	 */
	private SQLiteDatabase myDatabase; 

	// maps the stored ovulation index to the ovulation day value
	private final String[] ovulationMap = { "13", "14", "15", "16", "17",
			"18", "19", "1", "2", "3", "4", "5", "6", "7",
			"8", "9", "10", "11","12", "20", "21", "22",
			"23", "24", "25", "26", "27", "28", "29", "30" };
	
	/**
	 * The path is passed as the helper's database name, with version 1 and the default cursor
	 * factory.
	 */
	public BackupiOSEmailReader(Context context, String databasePath) {
		super(context, databasePath, null, 1);
	}	

	public BackupiOSEmailReader(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		
	}

	/**
	 * Opens the file directly, outside the helper. The handle is not cached in myDatabase and
	 * closeDatabase does not close it, so the caller owns it. NO_LOCALIZED_COLLATORS opens it
	 * without setting up the locale collator.
	 */
	public SQLiteDatabase openDatabase(String databasePath) throws SQLException {
		String myPath = databasePath;
		return SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

	}
	/**
	 * Left empty, as is onUpgrade, so the helper never adds or migrates tables, and the file's
	 * tables are read as they are.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	/**
	 * Getter method to get a reference of the database to any DAOs needing access to the database.
	 */
	public SQLiteDatabase getDatabase(){
		// Opens the connection lazily and caches it. If the first getWritableDatabase throws
		// SQLiteException, the stack trace is printed and the finally block tries once more. An
		// exception from that second attempt reaches the caller.
		if(myDatabase == null){
			try {
				myDatabase = getWritableDatabase();
			} catch (SQLiteException e) {
				
				e.printStackTrace();
			} finally{
				if(myDatabase == null)
					myDatabase = getWritableDatabase();
			}
		}

		return myDatabase;
	}

	public void closeDatabase()
	{
		if(myDatabase != null)
		{
			myDatabase.close();
		}
	}
	
	/**
	 * Calling this also opens and caches the connection, so a true result leaves myDatabase ready
	 * for the getAll queries.
	 */
	public boolean isSafeToTransfer() {
		if(getDatabase() == null) {
			return false;
		}
	    return true;
	}
	
	public void insertAllDBInfoToDatabase() throws Exception
	{
	    ArrayList<DbInfo> dbInfos = getAllDbInfo();
	    
	    for (int i = 0; i < dbInfos.size(); i++) {
	        DbInfo dbInfo = dbInfos.get(i);
	        // Each settings entry is flagged with setProcessChangeOnce(true) before it is
	        // inserted. Errors from getAllDbInfo, such as a non-numeric day count, reach the
	        // caller.
	        dbInfo.setProcessChangeOnce(true);
	        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
	    }
	}
	
	// return DbInfo list
	public ArrayList<DbInfo> getAllDbInfo() {
		ArrayList<DbInfo> tempList = new ArrayList<DbInfo>();
		if(getDatabase() != null) {
			Cursor c = getDatabase().rawQuery("SELECT * FROM db_info", null);

			if (c != null) {
				while (c.moveToNext()) {
					// A column the cursor lacks falls back to 0 or an empty string. Every reader
					// in this class uses this pattern except getAllFitbitExercises.
					int id = ((c.getColumnIndex("pk") == -1) ? 0 : c
							.getInt(c.getColumnIndex("pk")));
					String key = ((c.getColumnIndex("key") == -1) ? "" : c.getString(c
											.getColumnIndex("key")));
					String value = ((c.getColumnIndex("value") == -1) ? "" : c.getString(c
											.getColumnIndex("value")));

					// Day-count settings are shifted up by one, so a stored "4" becomes "5".
					// Integer.valueOf throws on an empty or non-numeric value.
					if (key.equalsIgnoreCase("PeriodDaysKey") || key.equalsIgnoreCase("DefaultCycleKey"))
							value = Integer.toString(Integer.valueOf(value) + 1);
					else if (key.equalsIgnoreCase("DefaultOvulationKey"))
					{
						// The stored ovulation setting is used as an index into ovulationMap: 0
						// gives "13" and 7 gives "1". Any index outside 0 to 29 throws
						// ArrayIndexOutOfBoundsException.
						int valueInt = Integer.valueOf(value);
						value = ovulationMap[valueInt];
					}

					DbInfo temp = new DbInfo(id, key, value);
					tempList.add(temp);
				}
			}
			c.close();
		}
		return tempList;
	}

	public void insertAllMoodsToDatabase()
	{
	    ArrayList<Moods> moods = getAllMoods();
	    
	    for (int i = 0; i < moods.size(); i++) {
	        Moods mood = moods.get(i);
	        // The backup primary key is passed explicitly to insertMoodWithId; symptoms and pills
	        // are inserted the same way.
	        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertMoodWithId(mood, mood.getId());
	    }
	}
	
	// return Moods list	
	public ArrayList<Moods> getAllMoods() {
		ArrayList<Moods> tempList = new ArrayList<Moods>();
		if(getDatabase() != null) {
			Cursor c = getDatabase().rawQuery("SELECT * from moods ORDER BY name", null);
			if (c != null) {
				while (c.moveToNext()) {
					int id = ((c.getColumnIndex("pk") == -1) ? 0 : c.getInt(c
							.getColumnIndex("pk")));

					String name = ((c.getColumnIndex("name") == -1) ? "" : c.getString(c
							.getColumnIndex("name")));
					int hidden = ((c.getColumnIndex("hidden") == -1) ? 0 : c
							.getInt(c.getColumnIndex("hidden")));
					int custom = ((c.getColumnIndex("custom") == -1) ? 0 : c
							.getInt(c.getColumnIndex("custom")));
					String image_name = ((c.getColumnIndex("image_name") == -1) ? "" : c
							.getString(c.getColumnIndex("image_name")));
					Moods temp = new Moods(id, name, hidden,
							custom, image_name);
					tempList.add(temp);
				}
			}
			c.close();
		}
		return tempList;
	}
	
	public void insertAllPeriodsToDatabase()
	{
		ArrayList<Periods> periods = getAllPeriods();
		
		for (int i = 0; i < periods.size(); i++) {
		    Periods period = periods.get(i);
		    // Each period is flagged with setProcessChangeOnce(true) before insertion, the same as
		    // settings and notes.
		    period.setProcessChangeOnce(true);
		    ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(period);
		}
	}

	// return Periods list	
	public ArrayList<Periods> getAllPeriods() {
		ArrayList<Periods> tempList = new ArrayList<Periods>();
		if(getDatabase() != null) {
			// Rows arrive in ascending yyyymmdd order, so periods are inserted oldest first.
			Cursor c = getDatabase().rawQuery(
					"SELECT * from periods ORDER BY yyyymmdd ASC", null);

			if (c != null) {
				while (c.moveToNext()) {
					int id = ((c.getColumnIndex("pk") == -1) ? 0 : c.getInt(c
							.getColumnIndex("pk")));
					int type = ((c.getColumnIndex("type") == -1) ? 0 : c.getInt(c
							.getColumnIndex("type")));
					double date = ((c.getColumnIndex("date") == -1) ? 0 : c
							.getDouble(c.getColumnIndex("date")));
					int yyyymmdd = ((c.getColumnIndex("yyyymmdd") == -1) ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd")));
					Periods temp = new Periods(id, type, date, yyyymmdd);
					tempList.add(temp);
				}
			}
			c.close();
		}
		return tempList;
	}

	public void insertAllPtNotes2ToDatabase()
	{
			ArrayList<Ptnotes2> ptnotes2 = getAllPtnotes2();
			
			for (int i = 0; i < ptnotes2.size(); i++) {
			    Ptnotes2 ptnote2 = ptnotes2.get(i);
			    ptnote2.setProcessChangeOnce(true);
			    ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(ptnote2);
			}
	}
	
	// returns Ptnotes2 list	
	public ArrayList<Ptnotes2> getAllPtnotes2() {
		ArrayList<Ptnotes2> tempList = new ArrayList<Ptnotes2>();
		if(getDatabase() != null) {
			Cursor c = getDatabase().rawQuery("SELECT * from ptnotes2", null);
			if (c != null) {
				while (c.moveToNext()) {
					int id = ((c.getColumnIndex("pk") == -1) ? 0 : c.getInt(c
							.getColumnIndex("pk")));
					int yyyymmdd = ((c.getColumnIndex("yyyymmdd") == -1) ? 0 : c.getInt(c
							.getColumnIndex("yyyymmdd")));
					int intimate = ((c.getColumnIndex("intimate") == -1) ? 0 : c.getInt(c
							.getColumnIndex("intimate")));
					String remark = ((c.getColumnIndex("remark") == -1) ? ""
							: c.getString(c.getColumnIndex("remark")));
					float weight = ((c.getColumnIndex("weight") == -1) ? 0.0f
							: c.getFloat(c.getColumnIndex("weight")));
					float temp = ((c.getColumnIndex("temp") == -1) ? 0 : c.getFloat(c
							.getColumnIndex("temp")));
					String symptoms = ((c.getColumnIndex("symptoms") == -1) ? ""
							: c.getString(c.getColumnIndex("symptoms")));
					String moods = ((c.getColumnIndex("moods") == -1) ? ""
							: c.getString(c.getColumnIndex("moods")));
					// pills is read inside its own try block, so any failure on that column leaves
					// it empty and the note is still imported.
					String pills = ""; 
					try{				
				        pills = ((c.getColumnIndex("pills") == -1) ? ""
							: c.getString(c.getColumnIndex("pills")));

				        if(pills == null) {
				        	pills = "";
				        }
					} catch(Exception e) {
				
					}
					int cm = ((c.getColumnIndex("cm") == -1) ? 0 : c.getInt(c
							.getColumnIndex("cm")));
					int co_position = ((c.getColumnIndex("co_position") == -1) ? 0 : c
							.getInt(c.getColumnIndex("co_position")));
					int co_texture = ((c.getColumnIndex("co_texture") == -1) ? 0 : c
							.getInt(c.getColumnIndex("co_texture")));
					int co_opening = ((c.getColumnIndex("co_opening") == -1) ? 0 : c
							.getInt(c.getColumnIndex("co_opening")));
					int pill = ((c.getColumnIndex("pill") == -1) ? 0 : c.getInt(c
							.getColumnIndex("pill")));
					String other_data = ((c.getColumnIndex("other_data") == -1) ? ""
							: c.getString(c.getColumnIndex("other_data")));

					// getString returns null for SQL NULL, and the length checks below need
					// non-null strings.
					if (remark == null) remark = "";
					if (symptoms == null) symptoms = "";
					if (moods == null) moods = "";

					// skip notes that carry no data
					boolean hasData = true;
					// This test treats null strings as empty: pills, remark, symptoms and moods
					// are normalised from null above.
					if (intimate <= 0 && remark.length() <= 0 && !(weight > 0.0f) && !(temp > 0.0f)
							&& symptoms.length() <= 0 && moods.length() <= 0 && pills.length() <= 0) {
						// When every field above is empty, cm and co_position keep hasData true
						// only if both are positive. For example, cm 2 with co_position 0 sets
						// hasData to false.
						if (cm <= 0 || co_position <= 0)
							hasData = false;
					}
					// A note is dropped only when hasData is false and co_texture, co_opening and
					// other_data are also empty. The int pill column is not part of either test,
					// so a note holding only pill is dropped.
					if (!hasData && co_texture <= 0 && co_opening <= 0 && (other_data == null || other_data.length() <= 0))
						continue;

					Ptnotes2 temp2 = new Ptnotes2(id, yyyymmdd, intimate,
							remark, weight, temp, symptoms, moods, pills, cm,
							co_position, co_texture, co_opening, pill, other_data);
					tempList.add(temp2);
				}
			}
			c.close();
		}
		return tempList;
	}
	
	public void insertAllSymptomsToDatabase()
	{
	    ArrayList<Symptoms> symptoms = getAllSymptoms();
	    
	    for (int i = 0; i < symptoms.size(); i++) {
	        Symptoms symptom = symptoms.get(i);
	        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertSymptomId(symptom, symptom.getId());
	    }	    
	}
		
	// return Symptoms list	
	public ArrayList<Symptoms> getAllSymptoms() {
		ArrayList<Symptoms> tempList = new ArrayList<Symptoms>();
		if(getDatabase() != null) {
			Cursor c = getDatabase().rawQuery("SELECT * from symptoms ORDER BY name", null);
			if (c != null) {
				while (c.moveToNext()) {
					int id = ((c.getColumnIndex("pk") == -1) ? 0 : c.getInt(c
							.getColumnIndex("pk")));

					String name = ((c.getColumnIndex("name") == -1) ? "" : c.getString(c
							.getColumnIndex("name")));
					String value_map = ((c.getColumnIndex("value_map") == -1) ? ""
							: c.getString(c.getColumnIndex("value_map")));
					String image_name = ((c.getColumnIndex("image_name") == -1) ? ""
							: c.getString(c.getColumnIndex("image_name")));
					
					// images from the iPhone backup may end in a dash, which is replaced by '_'
					if(image_name.length() > 0 && image_name.charAt(image_name.length() - 1) == '-')
					{
						// Only one trailing dash is replaced, so "cramps-" becomes "cramps_".
						image_name = image_name.substring(0, image_name.length() - 1);
						image_name = image_name + '_';
					}
						
					int hidden = ((c.getColumnIndex("hidden") == -1) ? 0 : c
							.getInt(c.getColumnIndex("hidden")));
					int custom = ((c.getColumnIndex("custom") == -1) ? 0 : c
							.getInt(c.getColumnIndex("custom")));
					Symptoms temp = new Symptoms(id, name, value_map, image_name,
							hidden, custom);
					tempList.add(temp);
				}
			}
			c.close();
		}
		return tempList;
	}
	
	public void insertAllPillsToDatabase()
	{
	    ArrayList<Pill> pills = getAllPills();
	    
	    for (int i = 0; i < pills.size(); i++) {
	        Pill pill = pills.get(i);
	        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPillId(pill, pill.getId());
	    }	    
	}
	
	public ArrayList<Pill> getAllPills() {
		ArrayList<Pill> pillList = new ArrayList<Pill>();
		SQLiteDatabase database = getDatabase();
		
		// Any exception while reading pills is swallowed. The method then returns the rows read so
		// far, which may be none.
		try {
			if(database != null) {
				Cursor c = getDatabase().rawQuery("SELECT * from pills ORDER BY name", null);
				if (c != null) {
					while (c.moveToNext()) {
						int id = ((c.getColumnIndex("pk") == -1) ? 0 : c.getInt(c
								.getColumnIndex("pk")));
						String name = ((c.getColumnIndex("name") == -1) ? "" : c.getString(c
								.getColumnIndex("name")));
						String image_name = ((c.getColumnIndex("image_name") == -1) ? ""
								: c.getString(c.getColumnIndex("image_name")));

						int hidden = ((c.getColumnIndex("hidden") == -1) ? 0 : c.getInt(c.getColumnIndex("hidden")));
						
						Pill temp = new Pill(id, name, hidden, image_name);	
						pillList.add(temp);
					}
				}
				c.close();
			}
		} catch (Exception ex) {
			
		}
		
    	return pillList;
	}
	
	public void insertAllTTCOvulationsToDatabase()
	{
	    ArrayList<TTCOvulation> ttcOvulations = getAllTTCOvulations();
	    
	    for (int i = 0; i < ttcOvulations.size(); i++) {
	        TTCOvulation ovulation = ttcOvulations.get(i);
	        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertTTCOvulation(ovulation);
	    }
	}

	// returns list of TTCOvulation objects	
	public ArrayList<TTCOvulation> getAllTTCOvulations() {
		ArrayList<TTCOvulation> ovulations = new ArrayList<TTCOvulation>();
		if(getDatabase() != null) {
			try {
				// A missing ovulations table, recognised by the "no such table" message, gives an
				// empty list. Any other SQLiteException is logged and rethrown.
				Cursor c = getDatabase().rawQuery("SELECT * FROM ovulations", null);
				if (c != null) {
					while (c.moveToNext()) {
						int id = ((c.getColumnIndex("pk") == -1) ? 0 : c.getInt(c.getColumnIndex("pk")));
						int cycle = ((c.getColumnIndex("cycle") == -1) ? 0 : c.getInt(c.getColumnIndex("cycle")));
						int ovMaster = ((c.getColumnIndex("ov_master") == -1) ? 0 : c.getInt(c.getColumnIndex("ov_master")));						
						int ovMasterType = ((c.getColumnIndex("ov_master_type") == -1) ? 0 : c.getInt(c.getColumnIndex("ov_master_type")));
						int ovTemp = ((c.getColumnIndex("ov_temp") == -1) ? 0 : c.getInt(c.getColumnIndex("ov_temp")));
						float ovTempCoverline = ((c.getColumnIndex("ov_temp_coverline") == -1) ? 0 : c.getFloat(c.getColumnIndex("ov_temp_coverline")));
						int ovTempType = ((c.getColumnIndex("ov_temp_type") == -1) ? 0 : c.getInt(c.getColumnIndex("ov_temp_type")));
						int ovTempManual = ((c.getColumnIndex("ov_temp_manual") == -1) ? 0 : c.getInt(c.getColumnIndex("ov_temp_manual")));
						float ovTempManualCoverline = ((c.getColumnIndex("ov_temp_manual_coverline") == -1) ? 0 : c.getFloat(c.getColumnIndex("ov_temp_manual_coverline")));
						int ovWatch = ((c.getColumnIndex("ov_watch") == -1) ? 0 : c.getInt(c.getColumnIndex("ov_watch")));
						int ovFm = ((c.getColumnIndex("ov_fm") == -1) ? 0 : c.getInt(c.getColumnIndex("ov_fm")));
						int ovOpk = ((c.getColumnIndex("ov_opk") == -1) ? 0 : c.getInt(c.getColumnIndex("ov_opk")));
						int ovFerning = ((c.getColumnIndex("ov_ferning") == -1) ? 0 : c.getInt(c.getColumnIndex("ov_ferning")));
						int ovManual = ((c.getColumnIndex("ov_manual") == -1) ? 0 : c.getInt(c.getColumnIndex("ov_manual")));
						int dirty = ((c.getColumnIndex("dirty") == -1) ? 0 : c.getInt(c.getColumnIndex("dirty")));
						
						TTCOvulation temp2 = new TTCOvulation(id, cycle, ovMaster, ovMasterType, ovTemp, ovTempCoverline, ovTempType, ovTempManual, ovTempManualCoverline, ovWatch, ovOpk, ovFm, ovFerning, ovManual, dirty);
						ovulations.add(temp2);
					}
				}
				c.close();
			} catch (android.database.sqlite.SQLiteException ex) {
				if (!ex.getMessage().contains("no such table")) {
					DisplayLogger.instance().debugLog(true, "BackupiOSEmailReader", "throwing " + ex.getMessage());
					throw ex;
				}
			}
		}
		return ovulations;
	}

	public void insertAllFitbitExercises()
	{
	    ArrayList<FitbitExercise> fbExercises = getAllFitbitExercises();
	    
	    for (FitbitExercise exerciseItem : fbExercises) {
			// Each exercise inserts itself with its backup id through insertWithId, not through
			// the database utilities.
			exerciseItem.insertWithId();
		}
	}

	public ArrayList<FitbitExercise> getAllFitbitExercises() {
		ArrayList<FitbitExercise> fbExercises = new ArrayList<FitbitExercise>();
		if(getDatabase() != null) {
			try {
				Cursor c = getDatabase().rawQuery("SELECT * from fitbit_exercises", null);
				if (c != null) {
					while (c.moveToNext()) {
						// These columns are read without the missing-column fallback the other
						// readers use, so the table needs pk, act_id and name.
						int id = c.getInt(c.getColumnIndex("pk"));
						String actId = c.getString(c.getColumnIndex("act_id"));
						String name = c.getString(c.getColumnIndex("name"));
						fbExercises.add(FitbitExercise.createFitbitExercise(id, actId, name));
					}
					c.close();
				}
			} catch (android.database.sqlite.SQLiteException ex) {
				// As with ovulations, a missing fitbit_exercises table gives an empty list, and
				// other SQLite errors are logged and rethrown.
				if (!ex.getMessage().contains("no such table")) {
					DisplayLogger.instance().debugLog(true, "BackupiOSEmailReader", "throwing " + ex.getMessage());
					throw ex;
				}
			}
		}
		return fbExercises;
	}
}
