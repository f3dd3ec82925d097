/*
 * Manages pregnancy mode: an on/off flag kept in a DbInfo row, a period record of type 3 whose day
 * is read as the estimated birth date, and pregnancy details kept inside day notes. Static helpers
 * create, move and remove these records. getPregnancyArticles turns the days left until the birth
 * date into a week number and an elapsed-day count and starts two web requests. Their replies
 * arrive through ArticleRequestHandler, which parses them into the singleton's shared content
 * stores and then notifies the registered callback. cancelArticlesRequests stops pending requests
 * and drops the callback.
 */
package com.solberix.tracker.engines;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.PregnancyInfo;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.PregnancyModeManagerCallback;
import com.solberix.tracker.utils.WebServiceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PregnancyModeManager {

	/**
	 * Shared preference keys that are only consumed: when present, each value is removed, and the
	 * mode flag is first copied into the database.
	 */
	private static final String TAG_PREGNANCY_MOD = "tag_pregnancy_mod";
	private static final String TAG_PREGNANCY_DATE = "tag_pregnancy_date";

	/**
	 * Created on the first getInstance call and reused afterwards, so the article stores and
	 * callback are shared by all callers.
	 */
	private static PregnancyModeManager instance = null;

	/**
	 * Holds the manager only weakly, so pending replies do not keep it reachable.
	 */
	private final ArticleRequestHandler articleHandler = new ArticleRequestHandler(this);
	
	private NetworkRequest weekArticleRequest;
	private NetworkRequest daysArticleRequest;

	/**
	 * Filled from the week reply with the keys title, body and photo. It is cleared and refilled
	 * in place, so a map returned by the getter changes with each reply.
	 */
	private Map<String, String> weekArticleContent = new HashMap<String, String>();
	/**
	 * One map per day article, with the keys title, body, section and subtitle. It is replaced as
	 * a whole on each days reply.
	 */
	private ArrayList<Map<String, String>> daysArticlesContent = new ArrayList<Map<String, String>>();

	private PregnancyModeManagerCallback callback;
	
	public static PregnancyModeManager getInstance() {
		if (instance == null) {
			instance = new PregnancyModeManager();
		}
		return instance;
	}
	
	public void setCallback(PregnancyModeManagerCallback newCallback) {
		callback = newCallback;
	}

	public Map<String, String> getWeekArticleContent() {
		return weekArticleContent;
	}

	public ArrayList<Map<String, String>> getDaysArticlesContent() {
		return daysArticlesContent;
	}
	
	/**
	 * Clearing the callback as well as cancelling means a reply that still arrives will update the
	 * stores but notify no one.
	 */
	public void cancelArticlesRequests() {
		if (weekArticleRequest != null) {
			weekArticleRequest.cancel(true);
			weekArticleRequest = null;
		}
		if (daysArticleRequest != null) {
			daysArticleRequest.cancel(true);
			daysArticleRequest = null;
		}
		callback = null;
	}
	
	/**
	 * Articles are fetched only while pregnancy mode is on and the device language is English.
	 */
	private boolean canShowArticles() {
		return isPregnancyMode() && CommonUtils.isLanguageEnglish();
	}
	
	public void getPregnancyArticles() {
		
		if (canShowArticles()) {

			displayLogs("getPregnancyArticles");
			int weekNumber = 0;
			int pregnancyDays = 0;

			final Periods latestPregnancyDate = ApplicationPeriodTrackerLite
			.getDatabaseUtilities().getLastPregnancy();
			if (latestPregnancyDate != null) {
				int daysToBaby = PregnancyModeManager.getDaysToBaby();
				Log.d("Home", "daysUntilbaby->" + daysToBaby);
				// 280 days is the full term counted by calculateDateForBaby. With 100 days to go,
				// this gives 180 elapsed days and week 180 / 7 = 25. A birth date already past
				// gives a negative count, which is clamped to 0. With no pregnancy record, both
				// values stay 0.
				pregnancyDays = 280 - daysToBaby;
				if (pregnancyDays < 0) {
					pregnancyDays = 0;
				}
				weekNumber = pregnancyDays / 7;
			}

			getCurrentWeekArticle(weekNumber);
			// Receives the elapsed-day count, not the days remaining.
			getDaysArticle(pregnancyDays);
		}
	}

	private void getCurrentWeekArticle(final int weekNumber) {

		displayLogs("getCurrentWeekArticle->" + weekNumber);
		// The stored request is what cancelArticlesRequests cancels. The handler clears it once
		// the reply comes in.
		weekArticleRequest = WebServiceManager.getCurrentWeekArticle(weekNumber, articleHandler);
	}

	private void getDaysArticle(final int daysToBaby) {

		displayLogs("getDaysArticle->" + daysToBaby);
		displayLogs("getDaysArticle->" + daysToBaby);
		daysArticleRequest = WebServiceManager.getDaysArticle(daysToBaby, articleHandler);
	}

	/**
	 * webServiceName picks which store is refreshed. A body of exactly "{}" means no article and
	 * only empties that store. A parse failure is only printed, and the callback is still told the
	 * fetch completed, so it may find an empty or partly filled store.
	 */
	private void processCorrectResponse(final String content,
			final String webServiceName) {

		try {
			displayLogs("processCorrectResponse:content->" + content);
			displayLogs("processCorrectResponse:content->" + webServiceName);

			final String noArticleReturnedResponse = "{}";
			final String cmsArticleWebServiceKeyName = "cms_article";
			final String titleKey = "title";
			final String bodyKey = "body";
			final String photoKey = "photo";

			if (!content.equalsIgnoreCase(noArticleReturnedResponse)) {

				if (webServiceName
						.equalsIgnoreCase("getCurrentWeekArticle")) {
					weekArticleContent.clear();

					// The week reply is one object whose article sits under "cms_article". Missing
					// keys give empty strings through optString.
					JSONObject contentObject = new JSONObject(content)
							.optJSONObject(cmsArticleWebServiceKeyName);

					weekArticleContent.put(titleKey,
							contentObject.optString(titleKey));
					weekArticleContent.put(bodyKey,
							contentObject.optString(bodyKey));
					final String photoUrlKey = "medium_url";
					// The photo entry takes the article's "medium_url" value.
					weekArticleContent.put(photoKey,
							contentObject.optString(photoUrlKey));
				} else if (webServiceName
						.equalsIgnoreCase("getDaysArticle")) {

					daysArticlesContent.clear();

					// The days reply is an array of wrappers, each holding its article under
					// "cms_article". Entries are added in array order.
					JSONArray contentArray = new JSONArray(content);

					final String sectionKey = "section";

					for (int i = 0; contentArray != null
							&& i < contentArray.length(); i++) {
						JSONObject dayContentObject = contentArray.optJSONObject(
								i).optJSONObject(cmsArticleWebServiceKeyName);
						displayLogs("dayContentObject->" + dayContentObject);
						Map<String, String> dayContent = new HashMap<String, String>();
						dayContent.put(titleKey,
								dayContentObject.optString(titleKey));
						dayContent.put(bodyKey,
								dayContentObject.optString(bodyKey));
						dayContent.put(sectionKey,
								dayContentObject.optString(sectionKey));
						final String subTitleKey = "subtitle";
						dayContent.put(subTitleKey,
								dayContentObject.optString(subTitleKey));
						daysArticlesContent.add(dayContent);
					}
				}
			} else {
				if (webServiceName
						.equalsIgnoreCase("getCurrentWeekArticle")) {
					weekArticleContent.clear();
				} else if (webServiceName
						.equalsIgnoreCase("getDaysArticle")) {
					daysArticlesContent.clear();
				}
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		if (callback != null) {
			callback.fetchingArticlesComplete(webServiceName);
		}
	}

	private void processErrorResponse(final String webServiceName) {
		if (callback != null) {
			callback.fetchingArticlesFailed(webServiceName);
		}
	}

	private static class ArticleRequestHandler extends Handler {

		private final WeakReference<PregnancyModeManager> parentRef;

		public ArticleRequestHandler(final PregnancyModeManager ref) {
			parentRef = new WeakReference<PregnancyModeManager>(ref);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(final Message message) {

			// The reference is read before the checks below. A cancelled request sends
			// REQUEST_CANCELLED, and that message is dropped here.
			final PregnancyModeManager parentActivity = parentRef.get();

			// Don't process any message if we've cancelled HTTP request
			if (message == null || message.what == GeneralHttpClient.REQUEST_CANCELLED) {
				return;
			}

			// The reply map carries the status under "http_status", the request name under
			// "request_name" and the body under "input_stream". The status text is parsed as an
			// integer.
			final Map<String, String> resp = (Map<String, String>) message.obj;
			final int status = Integer.valueOf(resp.get("http_status"));
			final String webService = resp.get("request_name");

			// Forgetting the finished request keeps cancelArticlesRequests from cancelling a
			// request that has already completed.
			if (webService != null
					&& webService
							.equalsIgnoreCase("getCurrentWeekArticle")) {
				parentActivity.weekArticleRequest = null;
			} else if (webService != null
					&& webService
							.equalsIgnoreCase("getDaysArticle")) {
				parentActivity.daysArticleRequest = null;
			}

			displayLogs("get article->" + status);

			// Only 200 and 201 count as success. Every other status goes to processErrorResponse,
			// and the body is not read.
			if (status == 200
					|| status == 201) {

				final String content = resp.get("input_stream");

				parentActivity.processCorrectResponse(content, webService); 
			} else {
				parentActivity.processErrorResponse(webService);
			}
		}
	}

	private static void displayLogs(final String message) {
		DisplayLogger.instance().debugLog(true,
				"**** " + PregnancyModeManager.class.getSimpleName(), message);
	}

	
	/**
	 * The same day is passed for both date arguments of the new record. The record is flagged with
	 * setProcessChangeOnce before insertion, as every write in this class does.
	 */
	public static void addPregnancyPeriodToDb(int pregnancyDate) {

		// type 3 marks a pregnancy record
		Periods periodPreg = new Periods(0, 3, pregnancyDate, pregnancyDate);

	    periodPreg.setProcessChangeOnce(true);
	    ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(periodPreg);
	    
	}
	
	/**
	 * Finds the type 3 record on oldDate and moves it to the new day. If no such record exists,
	 * nothing is written.
	 */
	public static void updatePregnancyPeriodToDb(int yyyymmdd, int oldDate) {

	    Periods periodPregForUpdate = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDayAndType(oldDate, 3);
	    
	    if (periodPregForUpdate != null) {
	        periodPregForUpdate.setYyyymmdd(yyyymmdd);
	        periodPregForUpdate.setProcessChangeOnce(true);
	        ApplicationPeriodTrackerLite.getDatabaseUtilities().updatePeriod(periodPregForUpdate);
	    }
	}
	
	 /**
	  * The order matters. The details are stripped from the old day's note, which is deleted if
	  * nothing else remains in it, before the new day's note is written. The pregnancy record is
	  * moved only when the day actually changed.
	  */
	 public static void updatePregnancyInfoToDb(PregnancyInfo pregnancyInfo, int newDate, int oldDate) {
	        
	        displayLogs("newDate = " + newDate);
	        displayLogs("oldDate = " + oldDate);
	         
	         if(newDate != oldDate) {
	             displayLogs("newDate != oldDate");
	             //remove the old date first, then add at the new date.
	             Ptnotes2 oldNoteLocation = Ptnotes2.getNotesForDay(oldDate);
	             clearPregnancyInfoFromNote(oldNoteLocation);

	             updatePregnancyPeriodToDb(newDate, oldDate);
	         }
	         
	         Ptnotes2 newNoteLocation = Ptnotes2.getNotesForDay(newDate);
	         
	         displayLogs("newNoteLocation = " + newNoteLocation);

	         if(newNoteLocation == null) {
	                
	            //create a new note location for this spot
	            newNoteLocation = new Ptnotes2();
	            newNoteLocation.setYyyymmdd(newDate);
	            newNoteLocation.setPregnancyInfo(pregnancyInfo);
	            newNoteLocation.setProcessChangeOnce(true);
	            displayLogs("updated note = " + newNoteLocation.getOtherDataJSONString());
	            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(newNoteLocation);
	         }
	         else {
	                // An existing details object is updated in place with copyDetails, so it keeps
	                // its own identity inside the note. The new object is attached only when the
	                // note had none.
	                PregnancyInfo existingInfo = newNoteLocation.getPregnancyInfo();
	                
	                displayLogs("pregnancyInfo = " + existingInfo);
	                
	                if(existingInfo == null) {
	                	newNoteLocation.setPregnancyInfo(pregnancyInfo);
	                }
	                else {
	                	existingInfo.copyDetails(pregnancyInfo);
	                }

	                displayLogs("updated note = " + newNoteLocation.getPregnancyInfo().getJSONDetails().toString());
	                newNoteLocation.setProcessChangeOnce(true);
	                ApplicationPeriodTrackerLite.getDatabaseUtilities().updateNote(newNoteLocation);
	         }
	    }
	    
	    /**
	     * Removes both parts of a pregnancy date: the details in that day's note, and the type 3
	     * record for that day.
	     */
	    public static void removePregnancyDate(int yyyymmdd) {
	        
	        Ptnotes2 noteForDate = Ptnotes2.getNotesForDay(yyyymmdd);
	        clearPregnancyInfoFromNote(noteForDate);
	        
	        Periods period = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDayAndType(yyyymmdd, 3);
	        
	        ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(period);
	    }
	    
	    /**
	     * getStartPeriodsDesc is iterated newest first, so the first non-pregnancy start wins. The
	     * result is that day plus 280 days. When the list is empty or holds only pregnancy
	     * records, the result is today plus 280 days.
	     */
	    public static Calendar calculateDateForBaby(){
	        
	        ArrayList<Periods> periodList = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc();
	        
	        Calendar baby = Calendar.getInstance();
	        
	        if(!periodList.isEmpty()){
	            for (Periods period : periodList) {
	                
	                Log.d("Pregnancy Page", "type->" + period.getType());

	                // skip pregnancy records, use the latest real period start
	                if (period.getType() != 3) {

	                    Log.d("Pregnancy Page", "date->" + period.getYyyymmdd());

	                    baby = CalendarViewUtils.getCalendarFromYyyymmdd(period.getYyyymmdd());

	                    baby.add(Calendar.DAY_OF_YEAR, 280);

	                    return baby;
	                }
	                
	            }
	            baby.add(Calendar.DAY_OF_YEAR, 280);
	        }
	        else{
	            baby.add(Calendar.DAY_OF_YEAR, 280);
	        }
	        return baby;
	    }
	    
	    /**
	     * A null note is ignored. A note left with no content after the details are removed is
	     * deleted rather than saved empty.
	     */
	    private static void clearPregnancyInfoFromNote(Ptnotes2 noteObj) {
	        if(noteObj != null) {
	           noteObj.setPregnancyInfo(null);
	           
	           if(noteObj.isNoteEmpty() == true) {
	                 ApplicationPeriodTrackerLite.getDatabaseUtilities().deleteNote(noteObj);
	           }
	           else {
	                 ApplicationPeriodTrackerLite.getDatabaseUtilities().updateNote(noteObj);
	           }
	        }
	    }

	/**
	 * Returns the day of the latest pregnancy record in the yyyymmdd form, or -1 when the mode is
	 * off or no record exists. Any preference stored under TAG_PREGNANCY_DATE is discarded without
	 * being read.
	 */
	public static int getEstimatedBabyDate() {
		int date = -1;
		
		if (ApplicationPeriodTrackerLite.getSharedPreferences().contains(TAG_PREGNANCY_DATE)) {
			ApplicationPeriodTrackerLite.getSharedPreferences().edit()
					.remove(TAG_PREGNANCY_DATE).commit();
		}

		if (isPregnancyMode()) {
			
            Periods pregnancy = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy();
            if (pregnancy != null) {
            	date = pregnancy.getYyyymmdd();
            }
		}
		return date;
	}

	public static int getDaysToBaby() {
		Calendar today = Calendar.getInstance();
		Calendar baby = CalendarViewUtils.getCalendarFromYyyymmdd(PregnancyModeManager.getEstimatedBabyDate());
		// Integer division by 1000L drops the leftover milliseconds before the result turns into a
		// double. A birth moment 36 hours ahead gives 129600 seconds, which is 1.5 days and rounds
		// to 2. A past date gives a negative count.
		return (int) Math.round(((baby.getTimeInMillis() - today
				.getTimeInMillis())
				/ 1000L * 1.0)
				/ 60.0 / 60.0 / 24.0);
	}

	public static void endPregnancyMode() {
		PregnancyModeManager.setPregnancyMode(false);
	}

	/**
	 * If the preference key exists, its boolean is written to the database through
	 * setPregnancyMode and the key is removed. Later calls therefore skip the copy. The answer
	 * always comes from the DbInfo value, which must equal 1 for the mode to be on.
	 */
	public static boolean isPregnancyMode() {
		boolean enabled = true;
		if (ApplicationPeriodTrackerLite.getSharedPreferences().contains(TAG_PREGNANCY_MOD)) {
			boolean pregnancyStatus = ApplicationPeriodTrackerLite
					.getSharedPreferences().getBoolean(TAG_PREGNANCY_MOD,
							false);
			DisplayLogger.instance().debugLog(true,"ApplicationPeriodTrackerLite","isPregnancyMode->pregnancyStatus"+pregnancyStatus);
			PregnancyModeManager.setPregnancyMode(pregnancyStatus);
			ApplicationPeriodTrackerLite.getSharedPreferences().edit()
					.remove(TAG_PREGNANCY_MOD).apply();
		}
		enabled = ApplicationPeriodTrackerLite.getDatabaseUtilities()
				.getDbInfo("PregnancyModeEnabledKey") == 1 ? true
				: false;
		return enabled;
	}

	/**
	 * Stores "1" or "0" as text. The existing row is updated, or a new row is inserted if none
	 * exists.
	 */
	public static void setPregnancyMode(boolean set) {
		DbInfo pregnantDbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("PregnancyModeEnabledKey");
		if(pregnantDbInfo!=null){
			pregnantDbInfo.setValue(((set?1:0)+""));
			pregnantDbInfo.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(pregnantDbInfo);
		}
		else{
			DbInfo pregnantDbInfo2 = new DbInfo(0,"PregnancyModeEnabledKey", (set?1:0)+"");
			pregnantDbInfo2.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(pregnantDbInfo2);
		}
	}
}
