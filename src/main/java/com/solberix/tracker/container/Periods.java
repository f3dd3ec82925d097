/*
 * Represents one row of the periods table, keyed by an integer yyyymmdd day and a numeric type,
 * and supplies static lookups that read that table from the SQLite database held by
 * ApplicationPeriodTrackerLite. Each lookup fetches the database, runs a filtered and ordered
 * query, copies each cursor row into a new Periods and closes the cursor. When the database is
 * null, a lookup returns null, false, an empty list or an empty string instead of throwing.
 * Instance methods hand length and cycle calculations to PeriodUtils, and three export methods
 * turn rows into XML fragments through convertToXMLString.
 */
package com.solberix.tracker.container;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Natural ordering is by the yyyymmdd day alone, so sorting a list of these puts it in calendar
 * order whatever the type.
 */
public class Periods implements Comparable<Periods>
{
	/**
	 * Year digits outrank month digits and month digits outrank day digits, so plain integer order
	 * of this field is calendar order. Every query below filters and sorts on it.
	 */
	private int yyyymmdd;
	private int id;
	private int type;
	/**
	 * Read from the date column, but neither compareTo nor either export format uses it.
	 */
	private double date;
	/**
	 * Only read and written through its accessors here; no query, XML or JSON method stores or
	 * restores it.
	 */
	private boolean processChangeOnce;
	
	/**
	 * id, type and date keep their Java defaults of 0, 0 and 0.0, so an empty instance behaves
	 * like a type-0 row on day 0.
	 */
	public Periods()
	{
		yyyymmdd = 0;
	}
	
	public Periods(int id, int type, double date, int yyyymmdd)
	{
		this.id = id;
		this.type = type;
		this.date = date;
		this.yyyymmdd = yyyymmdd;
	}
	
	
	//getter
	public int getId()
	{
		return this.id;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public double getDate()
	{
		return this.date;
	}
	
	public int getYyyymmdd()
	{
		return this.yyyymmdd;
	}
	
	//setter
	public void setId(int id)
	{
		this.id = id;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public void setDate(double date)
	{
		this.date = date;
	}
	
	public void setYyyymmdd(int yyyymmdd)
	{
		this.yyyymmdd = yyyymmdd;
	}
	
	public void setProcessChangeOnce(boolean processChangeOnce)
	{
		this.processChangeOnce = processChangeOnce;
	}
	
	public boolean isProcessChangeOnce()
	{
		return this.processChangeOnce;
	}
	
	@Override
	public int compareTo(Periods other)
	{
		// Only the sign matters to callers. Eight-digit values stay below 100,000,000, so the
		// difference cannot overflow an int, but it is not a day count.
		return this.yyyymmdd - other.yyyymmdd;
	}

	/**
	 * Writes only id, yyyymmdd and the type under the key period_type; date and processChangeOnce
	 * are not included. If a put throws, the stack trace is printed and the partly filled object
	 * is still returned.
	 */
	public JSONObject getJSONObject()
	{
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("id", this.id);
			jo.put("yyyymmdd", this.yyyymmdd);
			jo.put("period_type", this.type);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jo;
	}
	
	public boolean isLatestPeriodStart()
	{
		// Decided entirely by PeriodUtils from this row's day, not from its type.
		return PeriodUtils.isYyyymmddLatestPeriodStart(yyyymmdd);
	}
	
	/**
	 * Returns 0 for any type other than 0. For a type-0 row it uses the matching end found by
	 * PeriodUtils when one exists, else the application's default length.
	 */
	public int getPeriodLength()
	{
		int toReturn = 0;
		// type 0 is a period start
		if (this.type == 0)
		{
			Periods periodEnd = PeriodUtils.getPeriodEndForPeriodStart(this.yyyymmdd);
			if (periodEnd != null)
				toReturn = PeriodUtils.getPeriodLength(this.yyyymmdd, periodEnd.getYyyymmdd());
			else
				toReturn = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
		}
		
		return toReturn;
	}
	
	public int getCycleLength(Periods nextPeriodStart)
	{
		// nextPeriodStart is dereferenced directly, so a null argument throws
		// NullPointerException; the day arithmetic itself is left to PeriodUtils.
		return PeriodUtils.getCycleLength(this.yyyymmdd, nextPeriodStart.getYyyymmdd());
	}
	
	/**
	 * Builds one period element indented by two tabs, each line ending in a newline, so fragments
	 * can be appended one after another inside an enclosing element. Both values are ints, so no
	 * XML escaping is needed.
	 */
	public static String convertToXMLString(int yyyymmdd, int type)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("\t\t<period>\n");
		sb.append("\t\t\t<yyyymmdd>" + yyyymmdd + "</yyyymmdd>\n");
		sb.append("\t\t\t<type>" + type + "</type>\n");
		sb.append("\t\t</period>\n");
		
		return sb.toString();
	}

	/**
	 * Collects rows of type 0, 1 or 3 on or after the given day, newest first. The day is passed
	 * as a bound string argument rather than spliced into the SQL.
	 */
	public static String getCompanionPeriodsXMLString(int yyyymmddDate)
	{
		StringBuilder sb = new StringBuilder();
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			Cursor c =
				database.rawQuery("SELECT * from periods WHERE (type = 0 OR type = 1 OR type = 3) AND yyyymmdd >= ? ORDER BY yyyymmdd DESC",
				new String[] {"" + yyyymmddDate});
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					// A missing column yields 0 instead of the IllegalStateException or wrong read
					// that index -1 would cause.
					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					
					sb.append(convertToXMLString(yyyymmdd, type));
				}
				c.close();
			}
		}
		
		return sb.toString();
	}
	/**
	 * Exports type-4 rows whose day lies in the inclusive range startYmd to endYmd, newest first;
	 * if startYmd is greater than endYmd, BETWEEN matches nothing and the result is empty.
	 */
	public static String getCompanionManualOvulationXMLString(int startYmd, int endYmd)
	{
		
		StringBuilder sb = new StringBuilder();
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			Cursor c =
				database.rawQuery("SELECT * from periods WHERE type = 4 AND yyyymmdd BETWEEN ? AND ? ORDER BY yyyymmdd DESC",
				new String[] {Integer.toString(startYmd), Integer.toString(endYmd)});
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					// Unlike the other exports, the column lookups here have no -1 fallback.
					int type = c.getInt(c.getColumnIndex("type"));
					int yyyymmdd = c.getInt(c.getColumnIndex("yyyymmdd"));
					
					sb.append(convertToXMLString(yyyymmdd, type));
				}
				c.close();
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Exports every row of every type, oldest first, so the output keeps calendar order.
	 */
	public static String getBackupXMLString()
	{
		
		StringBuilder sb = new StringBuilder();
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			Cursor c =
				database.rawQuery("SELECT * from periods ORDER BY yyyymmdd ASC",
				null);
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					int type = c.getInt(c.getColumnIndex("type"));
					int yyyymmdd = c.getInt(c.getColumnIndex("yyyymmdd"));
					
					sb.append(convertToXMLString(yyyymmdd, type));
				}
				c.close();
			}
		}
		
		return sb.toString();
	}
	
	//get periods by count
	public static ArrayList<Periods> getPeriodsOfCount(int count)
	{
		ArrayList<Periods> tempList = new ArrayList<Periods>();
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			Cursor c =
					database.rawQuery("SELECT * from periods WHERE type=0 OR type=3 ORDER BY yyyymmdd DESC LIMIT " + count, null);
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					double date = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					
					Periods periods = new Periods(id, type, date, yyyymmdd);
					tempList.add(periods);
					
				}
				
				c.close();
			}
		}
		
		return tempList;
	}
	
	/**
	 * Same shape as getPeriodsOfCount but limited to type 0, so type-3 rows never take a slot in
	 * the count.
	 */
	public static ArrayList<Periods> getLatestPeriodsStartOfCount(int count)
	{
		ArrayList<Periods> tempList = new ArrayList<Periods>();
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			Cursor c =
					database.rawQuery("SELECT * from periods WHERE type=0"
							+ " ORDER BY yyyymmdd DESC LIMIT " + count, null);
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					double date = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					
					Periods periods = new Periods(id, type, date, yyyymmdd);
					tempList.add(periods);
					
				}
				
				c.close();
			}
		}
		
		return tempList;
	}
	
	//Getting first Period End on or after date
	public static Periods getEndPeriodForPeriodStartDate(int yyyymmddDate)
	{
		Periods periods = null;
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			// The >= makes an end on the same day as the start count, and ASC with LIMIT 1 picks
			// the nearest one, so the loop runs at most once and null means no such row.
			Cursor c =
				database.rawQuery("SELECT * from periods WHERE type=1 AND yyyymmdd >= ? ORDER BY yyyymmdd ASC LIMIT 1",
				new String[] {"" + yyyymmddDate});
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					double date = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					
					periods = new Periods(id, type, date, yyyymmdd);
				}
				c.close();
			}
		}
		return periods;
	}
	
	
	//Getting Period Start before date
	public static Periods getPeriodBeforePeriodStartDate(int yyyymmddDate)
	{
		Periods periods = null;
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			// Strict < excludes a type-0 row on the given day itself, so passing a start's own day
			// yields the start before it.
			Cursor c =
					database.rawQuery("SELECT * from periods" +
							" WHERE type=0 AND yyyymmdd < ? ORDER BY yyyymmdd DESC LIMIT 1",
							new String[] {"" + yyyymmddDate});
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					double date = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					
					periods = new Periods(id, type, date, yyyymmdd);
				}
				c.close();
			}
		}
		return periods;
	}
	
	//Getting immediate Period Start before or equal date
	public static Periods getImmediateCycleBeforeOrEqual(int yyyymmddDate)
	{
		Periods periods = null;
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			Cursor c =
					database.rawQuery("SELECT * from periods" +
							" WHERE type=0 AND yyyymmdd <= ? ORDER BY yyyymmdd DESC LIMIT 1",
							new String[] {"" + yyyymmddDate});
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					double date = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					
					periods = new Periods(id, type, date, yyyymmdd);
				}
				c.close();
			}
		}
		return periods;
	}
	
	/**
	 * Runs the same query as getPeriodBeforePeriodStartDate but only reports whether a row came
	 * back, without building a Periods.
	 */
	public static boolean hasPeriodBeforePeriodStartDate(int yyyymmddDate)
	{
		boolean toReturn = false;
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			Cursor c =
					database.rawQuery("SELECT * from periods" +
							" WHERE type=0 AND yyyymmdd < ? ORDER BY yyyymmdd DESC LIMIT 1",
							new String[] {"" + yyyymmddDate});
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					toReturn = true;
				}
				c.close();
			}
		}
		return toReturn;
	}
	
	//Getting last Period Start
	public static Periods getLastPeriodStart()
	{
		Periods periods = null;
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			// Same newest-type-0 lookup written with query(); the final "1" is the LIMIT, so at
			// most one row is read.
			Cursor c =
					database.query("periods",
							null, "type=0", null, null, null, "yyyymmdd DESC", "1");
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					int id = c.getInt(c.getColumnIndex("_id"));
					int type = c.getInt(c.getColumnIndex("type"));
					double date = c.getDouble(c.getColumnIndex("date"));
					int yyyymmdd = c.getInt(c.getColumnIndex("yyyymmdd"));
					
					periods = new Periods(id, type, date, yyyymmdd);
				}
				c.close();
			}
		}
		return periods;
	}
	
	//Getting last manual ovulation
	public static Periods getLastManualOvulation()
	{
		Periods periods = null;
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			// Mirrors getLastPeriodStart for type 4, with the same limit of one row.
			Cursor c =
					database.query("periods",
							null, "type=4", null, null, null, "yyyymmdd DESC", "1");
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					int id = c.getInt(c.getColumnIndex("_id"));
					int type = c.getInt(c.getColumnIndex("type"));
					double date = c.getDouble(c.getColumnIndex("date"));
					int yyyymmdd = c.getInt(c.getColumnIndex("yyyymmdd"));
					
					periods = new Periods(id, type, date, yyyymmdd);
				}
				c.close();
			}
		}
		return periods;
	}
	
	//Getting Period Start between yyyymmdd
	public static ArrayList<Periods> getStartPeriodsBetween(int startYyyymmdd, int endYyyymmdd)
	{
		ArrayList<Periods> tempList = new ArrayList<Periods>();
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			// BETWEEN includes both bounds, and the ordering "yyyymmdd" has no direction, so
			// results come oldest first.
			Cursor c =
					database.query("periods",
							null, "type=0 AND yyyymmdd BETWEEN ? AND ?", new String[] {Integer.toString(startYyyymmdd), Integer.toString(endYyyymmdd)}, null, null, "yyyymmdd");
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					double date = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					
					Periods periods = new Periods(id, type, date, yyyymmdd);
					tempList.add(periods);
				}
				c.close();
			}
		}
		
		return tempList;
	}
	
	//Getting Period End before next Period Start
	public static Periods getLastPeriodEnd()
	{
		Periods periodEnd = null;
		
		Periods lastPeriodStart = getLastPeriodStart();
		Calendar cNextPeriodStart = PeriodUtils.getNextPeriodCalendar();
		
		if (lastPeriodStart != null && cNextPeriodStart != null)
		{
			SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
			if (database != null)
			{
				// Converts the calendar to the same yyyymmdd integer form so the BETWEEN
				// comparison works on like values.
				int nextPeriodStart = CalendarViewUtils.getYyyymmddFromCalendar(cNextPeriodStart);
				
				Cursor c =
						database.query("periods",
								null, "type=1 AND yyyymmdd BETWEEN ? AND ?",
								new String[] {Integer.toString(lastPeriodStart.getYyyymmdd()), Integer.toString(nextPeriodStart)},
								null, null, "yyyymmdd ASC", "1");
				
				if (c != null)
				{
					while (c.moveToNext())
					{
						int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
						int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
						double date = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
						int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
						
						periodEnd = new Periods(id, type, date, yyyymmdd);
						
						// Logs each row read; with LIMIT 1 this fires at most once per call.
						DisplayLogger.instance().debugLog(true, "NewDatabaseUtilities", "getLastPeriodEnd: result->" + periodEnd.getYyyymmdd());
					}
				}
				c.close();
			}
		}
		return periodEnd;
	}
	
	//Getting next Period Start
	public static Periods getPeriodStartAfterPeriodStartDate(int yyyymmddDate)
	{
		Periods periods = null;
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			// Strict > skips a start on the given day, and ASC with LIMIT 1 selects the nearest
			// later start.
			Cursor c =
				database.rawQuery("SELECT * from periods WHERE type=0 AND yyyymmdd > ? ORDER BY yyyymmdd ASC LIMIT 1",
				new String[] {"" + yyyymmddDate});
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					double date = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					
					periods = new Periods(id, type, date, yyyymmdd);
				}
				c.close();
			}
		}
		return periods;
	}
	
	/**
	 * Returns every row of every type, oldest first, with full id, type, date and day.
	 */
	public static ArrayList<Periods> getAllPeriods()
	{
		ArrayList<Periods> tempList = new ArrayList<Periods>();
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			Cursor c =
				database.rawQuery("SELECT * from periods ORDER BY yyyymmdd ASC", null);
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					double date = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					
					Periods periods = new Periods(id, type, date, yyyymmdd);
					tempList.add(periods);
				}
				c.close();
			}
		}
		
		return tempList;
	}
	
	
	/**
	 * Same rows and order as getAllPeriods, but each row goes through getJSONObject, so the date
	 * column is dropped from the output.
	 */
	public static JSONArray getAllPeriodsJSONArrayAsc()
	{
		JSONArray tempList = new JSONArray();
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			Cursor c =
					database.rawQuery("SELECT * from periods ORDER BY yyyymmdd ASC", null);
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					int id = c.getInt(c.getColumnIndex("_id"));
					int type = c.getInt(c.getColumnIndex("type"));
					double date = c.getDouble(c.getColumnIndex("date"));
					int yyyymmdd = c.getInt(c.getColumnIndex("yyyymmdd"));
					
					Periods periods = new Periods(id, type, date, yyyymmdd);
					tempList.put(periods.getJSONObject());
					
				}
				c.close();
			}
		}
		
		return tempList;
	}
	
	//Getting PREGNANCY after date
	public static Periods getPeriodPregAfterDate(int yyyymmddDate)
	{
		Periods periods = null;
		SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if (database != null)
		{
			// Earliest type-3 row strictly after the given day; a row on the day itself is not
			// returned.
			Cursor c =
					database.rawQuery("SELECT * from periods WHERE type=3 AND yyyymmdd > ? ORDER BY yyyymmdd ASC LIMIT 1",
							new String[] {"" + yyyymmddDate});
			
			if (c != null)
			{
				while (c.moveToNext())
				{
					int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					double date = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					
					periods = new Periods(id, type, date, yyyymmdd);
				}
				c.close();
			}
		}
		return periods;
	}
	
}
