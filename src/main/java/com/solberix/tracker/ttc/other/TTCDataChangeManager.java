/*
 * Turns changes to notes, periods, settings, ovulation results and the whole database into TTC
 * refresh broadcasts, through one shared instance from getInstance. Each note, period and settings
 * handler skips all work when the changed record is flagged isProcessChangeOnce. Note and period
 * changes send a dated TTCManager update with the new and old yyyymmdd, while settings and
 * database changes ask for a full refresh. Changes that may move the latest period start or a
 * pregnancy test also refresh the homepage tip, and ovulation results reach listeners through
 * local broadcast intents.
 */
package com.solberix.tracker.ttc.other;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;

public class TTCDataChangeManager
{

	private static TTCDataChangeManager instance = null;

	public static TTCDataChangeManager getInstance()
	{
		if (instance == null)
		{
			instance = new TTCDataChangeManager();
		}
		return instance;
	}

	/**
	 * updatedNote must be non-null; oldNote may be null for a new note, and then the old date sent
	 * is 0.
	 */
	public void notesHasUpdated(Ptnotes2 updatedNote,
	                            Ptnotes2 oldNote,
	                            String notifyFor)
	{
		DisplayLogger.instance().debugLog(true, "TTCDataChangeManager", "notesHasUpdated->");
		int yyyyymmdd_old = 0;
		if (oldNote != null)
			yyyyymmdd_old = oldNote.getYyyymmdd();
		if (updatedNote.isProcessChangeOnce() == false)
		{
			int yyyymmdd_new = updatedNote.getYyyymmdd();
			// Notes have no type, so -1 fills the type slot.
			int type_new = -1;
			TTCManager.broadcastTTCUpdate(
					"Note",
					yyyymmdd_new,
					yyyyymmdd_old,
					type_new,
					notifyFor);
			// The tip is refreshed when the test value differs from the old note, or whenever the
			// new value is positive, even if unchanged.
			if ((oldNote != null && updatedNote.getPregTest() != oldNote.getPregTest()) ||
					updatedNote.getPregTest() > 0)
			{
				DisplayLogger.instance().debugLog(true, "TTCDataChangeManager", "pregTestChange pregTest->" + updatedNote.getPregTest());
				TTCManager.broadcastUpdateForTTCHomepageTip();
			}
		}
	}

	/**
	 * notifyFor picks the case: "add", "edit" (oldPeriod must then be non-null), or any other
	 * value, handled as removal of updatedPeriod.
	 */
	public void periodHasUpdated(Periods updatedPeriod,
	                             Periods oldPeriod,
	                             String notifyFor)
	{
		DisplayLogger.instance().debugLog(true, "TTCDataChangeManager", "periodHasUpdated->");
		String dataType = "Period";
		boolean changeAll = false;
		int yyyyymmdd_old = 0;
		changeAll = updatedPeriod.isProcessChangeOnce();
		int yyyymmdd_new = updatedPeriod.getYyyymmdd();
		int type_new = updatedPeriod.getType();
		boolean latestPeriodStartHasChanged = false;
		if (notifyFor.equalsIgnoreCase("add"))
		{
			// only types 0 and 4 are broadcast individually on add
			changeAll = (changeAll ||
					(type_new != 0 && type_new != 4));
			latestPeriodStartHasChanged = updatedPeriod.isLatestPeriodStart();
		}
		else if (notifyFor.equalsIgnoreCase("edit"))
		{
			yyyyymmdd_old = oldPeriod.getYyyymmdd();
			latestPeriodStartHasChanged = (updatedPeriod.isLatestPeriodStart() ||
					oldPeriod.isLatestPeriodStart());
		}
		else
		{
			boolean deletedPeriodIsLatestPeriodStart = updatedPeriod.isLatestPeriodStart();
			// Reduces to: the removed entry was the latest start, or no latest start remains.
			if (deletedPeriodIsLatestPeriodStart ||
					(!deletedPeriodIsLatestPeriodStart &&
							Periods.getLastPeriodStart() == null))
			{
				latestPeriodStartHasChanged = true;
			}
		}
		// Example: adding a type 4 period sends the dated update but no tip, since only type 0
		// reaches the inner block; adding type 1 sends nothing because changeAll was set above.
		if (changeAll == false)
		{
			TTCManager.broadcastTTCUpdate(dataType, yyyymmdd_new, yyyyymmdd_old, type_new, notifyFor);
			// on add, also update luteal default ovulation if it has changed
			if (type_new == 0 && latestPeriodStartHasChanged)
			{
				TTCManager.broadcastUpdateForTTCHomepageTip();
				if (notifyFor.equalsIgnoreCase("add"))
					updateLutealDefaultOvulationWithLuteal(type_new);
			}
		}
	}

	public void settingHasUpdated(DbInfo dbInfo)
	{
		DisplayLogger.instance().debugLog(true, "TTCDataChangeManager", "settingHasUpdated->" + dbInfo.getKey());
		boolean changeAll = dbInfo.isProcessChangeOnce();
		if (changeAll == false)
			TTCManager.broadcastForAllTTCUpdate(
					"Settings");
	}

	public void ovulationsInfoHasUpdated(TTCOvulation prev_d1_lastOvulation,
	                                     TTCOvulation d1_lastOvulation)
	{
		DisplayLogger.instance().debugLog(true, "TTCDataChangeManager", "ovulationsInfoHasUpdated->");
		// The widget is refreshed only when a new result exists and differs from the previous one;
		// the finished intent below is sent in every case.
		if ((d1_lastOvulation != null && d1_lastOvulation.hasDifferenceInData(prev_d1_lastOvulation)))
			ApplicationPeriodTrackerLite.updateWidget(CommonUtils.getCommonContext());
		// async broadcast
		Intent notifyOfOvulaionComputationFinished = new Intent("OvulationComputationFinished");
		LocalBroadcastManager.getInstance(CommonUtils.getCommonContext()).sendBroadcast(notifyOfOvulaionComputationFinished);
	}

	public void databaseHasUpdated()
	{
		DisplayLogger.instance().debugLog(true, "TTCDataChangeManager", "databaseHasUpdated->");
		TTCManager.broadcastForAllTTCUpdate("all_data");
	}

	/**
	 * Sends TTCLutealChanged with the current TTC luteal value only for period types 0 and 1, and
	 * only when PeriodUtils reports the default ovulation value changed.
	 */
	private void updateLutealDefaultOvulationWithLuteal(int periodType)
	{
		if (periodType == 0 || periodType == 1)
		{
			if (PeriodUtils.hasDifferenceInDefaultOvulationValue())
			{
				Intent notifyTTCLutealChanged = new Intent("TTCLutealChanged");
				notifyTTCLutealChanged.putExtra("luteal_value", TTCManager.getLutealWithTTC());
				LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(notifyTTCLutealChanged);
			}
		}
	}
}
