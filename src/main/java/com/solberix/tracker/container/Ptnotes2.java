/*
 * Models one day's note from the ptnotes2 table. Plain columns sit in typed fields, while TTC,
 * intimacy detail, pregnancy and lifestyle values travel inside the other_data JSON text.
 * convertOtherData unpacks that text and getOtherDataJSONString packs it back under the same keys.
 * Instances are filled either by a constructor taking raw column values or by the set, update and
 * reset methods, and are then asked for emptiness, flags and display summaries. Static methods
 * query SQLite through the application's database utilities and return Ptnotes2 objects, raw
 * symptom or mood strings, per-row lifestyle totals, or XML for a full backup and for a filtered
 * companion export. Each query method closes its own cursor, except getOtherDataCursorFromDB,
 * whose caller must close it.
 */
package com.solberix.tracker.container;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Notes stored in the table ptnotes2.
//Extra data for notes are stored in the other_data TEXT field in JSON string format.
//There are getters and setters to make sure there is no confusion in the data types of each fields.
public class Ptnotes2
{
    /**
     * Row key read from the _id column; zero for notes built in memory, and never written into
     * other_data.
     */
    private int id;
    /**
     * Day key as an integer with digits in year, month, day order; every query here matches it
     * against the yyyymmdd column.
     */
    private int yyyymmdd;
    /**
     * Stored in its own column; isNoteEmpty treats only exactly zero as empty here, while most
     * other numeric fields count as empty for any value at or below zero.
     */
    private int intimate;
    /**
     * Separate integer column, distinct from the pills id list; neither reset method clears it.
     */
    private int pill;
    /**
     * Kept non-null: every setter path and resetAllNoteData turn null into an empty string, which
     * lets isNoteEmpty, dataToTTC and the export code call length() on it directly.
     */
    private String remark;
    /**
     * Zero or below counts as no weight in isNoteEmpty.
     */
    private float weight;
    /**
     * Zero or below counts as no temperature in isNoteEmpty.
     */
    private float temp;
    /**
     * Comma-separated entries of the form id:value, for example "3:1,7:2"; getFlowValue and the
     * XML exports split it on commas and then on the colon.
     */
    private String symptoms;
    /**
     * Comma-separated mood ids, each turned into a name by Moods.getMoodNameById during export.
     */
    private String moods;
    /**
     * Comma-separated pill ids, each resolved to a name through the database utilities during
     * export.
     */
    private String pills;

    //cervical observations
    private int cm;
    /**
     * These cervical codes and cm are plain columns; positive values are rendered through
     * FertilityData, and zero means nothing recorded.
     */
    private int coPosition;
    private int coTexture;
    private int coOpening;

    //ttc data
    private int ttcOPK;
    /**
     * These TTC values, together with ttcOPK, live only inside other_data and are read with
     * optInt, so a missing key yields zero.
     */
    private int ttcFM;
    private int ttcFerning;
    private int ttcOVW;
    private int ttcArtiInsem;
    private int ttcIntraInsem;
    private int ttcVitro;
    /**
     * Stored under the pregnancy_test key; it counts towards hasTTCNote and appears in the TTC
     * summary.
     */
    private int pregTest;
    /**
     * Stored under temp_hhmmss; it is read and written with the TTC values but is not counted by
     * hasTTCNote.
     */
    private int tempHHMMSS;
    private int tempDisregarded;

    //intimacy data
    private int intimacyProtection;
    /**
     * Intimacy detail codes stored in other_data under intimacy_ keys; getIntimacyNoteSummary
     * renders codes 1 and 2, plus 3 for position.
     */
    private int intimacyPosition;
    private int intimacyOrgasm;

    /**
     * Set only by callers. No reset method, constructor argument or serializer here touches it, so
     * it starts false and survives resets.
     */
    private boolean processChangeOnce;

    /**
     * Null until other_data holds a pregnancy_info object or setPregnancyInfo is called; while
     * null, getOtherDataJSONString writes no pregnancy_info key.
     */
    private PregnancyInfo pregnancyInfo; // This is initiated only when needed
    /**
     * May be null for a fresh or reset note; getLifestyleInfoAttributes and modifyLifestyleNote
     * create it on demand, and its hasContents decides whether lifestyle data counts.
     */
    private Lifestyle lifestyleNote;

    /**
     * Starts from resetAllNoteData, so the strings are empty rather than null and isNoteEmpty
     * returns true; pill stays at the Java default of zero.
     */
    public Ptnotes2()
    {
        resetAllNoteData();
    }

    /**
     * Builds a note from raw column values plus the other_data text. When that text is null, the
     * JSON-backed fields keep their Java defaults: zero, with null pregnancy and lifestyle.
     */
    public Ptnotes2(int id, int yyyymmdd, int intimate, String remark, float weight, float temp, String symptoms, String moods, String pills, int cm, int coPosition, int coTexture, int coOpening, int pill, String jsonString)
    {
        setAllProperties(id, yyyymmdd, intimate, remark, weight, temp, symptoms, moods, pills, cm, coPosition, coTexture, coOpening, pill, jsonString);
    }

    /**
     * Builds a note from values that are already separated, with no JSON parsing. pregnancyInfo
     * stays null, and lifestyleNote is always created because the update path runs
     * modifyLifestyleNote.
     */
    public Ptnotes2(int id, int yyyymmdd, int intimate, String remark, float weight, float temp, String symptoms, String moods, String pills, int cm, int coPosition, int coTexture, int coOpening, int pill,
                    int ttcOPK, int ttcFM, int ttcFerning, int ttcOVW, int ttcArtiInsem, int ttcIntraInsem, int ttcVitro, int pregTest, int tempHHMMSS, int tempDisregarded, int intimacyProtection, int intimacyOrgasm, int intimacyPosition, Lifestyle lifestyleNote)
    {
        setNoteDataExceptPregnancy(id, yyyymmdd, intimate, remark, weight, temp, symptoms, moods, pills, cm, coPosition, coTexture, coOpening, pill,
                ttcOPK, ttcFM, ttcFerning, ttcOVW, ttcArtiInsem, ttcIntraInsem, ttcVitro, pregTest, tempHHMMSS, tempDisregarded, intimacyProtection, intimacyOrgasm, intimacyPosition, lifestyleNote);
    }

    /**
     * Overwrites the column fields, then hands jsonString to convertOtherData. With a null
     * jsonString, the TTC, intimacy, pregnancy and lifestyle fields keep whatever they held before
     * this call. symptoms, moods and pills are stored as given, null included.
     */
    public void setAllProperties(int id, int yyyymmdd, int intimate, String remark, float weight, float temp, String symptoms, String moods, String pills, int cm, int coPosition, int coTexture, int coOpening, int pill, String jsonString)
    {
        this.id = id;
        this.yyyymmdd = yyyymmdd;
        this.intimate = intimate;
        this.pill = pill;
        this.remark = remark==null?"":remark;
        this.weight = weight;
        this.temp = temp;
        this.symptoms = symptoms;
        this.moods = moods;
        this.pills = pills;
        this.cm = cm;
        this.coPosition = coPosition;
        this.coTexture = coTexture;
        this.coOpening = coOpening;

        // extract JSON data from other_data
        convertOtherData(jsonString);
    }

    /**
     * Sets the identity fields, then delegates every other field to updateNoteDataExceptPregnancy,
     * so both methods assign the same set of values; pregnancyInfo is not touched.
     */
    public void setNoteDataExceptPregnancy(int id, int yyyymmdd, int intimate, String remark, float weight, float temp, String symptoms, String moods, String pills, int cm, int coPosition, int coTexture, int coOpening, int pill,
                                             int ttcOPK, int ttcFM, int ttcFerning, int ttcOVW, int ttcArtiInsem, int ttcIntraInsem, int ttcVitro, int pregTest, int tempHHMMSS, int tempDisregarded, int intimacyProtection, int intimacyOrgasm, int intimacyPosition, Lifestyle lifestyleNote)
    {
        this.id = id;
        this.yyyymmdd = yyyymmdd;
        updateNoteDataExceptPregnancy(intimate, remark, weight, temp, symptoms, moods, pills, cm, coPosition, coTexture, coOpening, pill,
                ttcOPK, ttcFM, ttcFerning, ttcOVW, ttcArtiInsem, ttcIntraInsem, ttcVitro, pregTest, tempHHMMSS, tempDisregarded, intimacyProtection, intimacyOrgasm, intimacyPosition, lifestyleNote);
    }

    /**
     * Replaces all per-day values but leaves id, yyyymmdd, pregnancyInfo and processChangeOnce
     * alone, so an edited note keeps its row identity and pregnancy record.
     */
    public void updateNoteDataExceptPregnancy(int intimate, String remark, float weight, float temp, String symptoms, String moods, String pills, int cm, int coPosition, int coTexture, int coOpening, int pill,
                                             int ttcOPK, int ttcFM, int ttcFerning, int ttcOVW, int ttcArtiInsem, int ttcIntraInsem, int ttcVitro, int pregTest, int tempHHMMSS, int tempDisregarded, int intimacyProtection, int intimacyOrgasm, int intimacyPosition, Lifestyle lifestyleNote)
    {
        this.intimate = intimate;
        this.pill = pill;
        this.remark = remark==null?"":remark;
        this.weight = weight;
        this.temp = temp;
        this.symptoms = symptoms;
        this.moods = moods;
        this.pills = pills;
        this.cm = cm;
        this.coPosition = coPosition;
        this.coTexture = coTexture;
        this.coOpening = coOpening;

        //ttc data
        this.ttcOPK = ttcOPK;
        this.ttcFM = ttcFM;
        this.ttcFerning = ttcFerning;
        this.ttcOVW = ttcOVW;
        this.ttcArtiInsem = ttcArtiInsem;
        this.ttcIntraInsem = ttcIntraInsem;
        this.ttcVitro = ttcVitro;
        this.pregTest = pregTest;
        this.tempHHMMSS = tempHHMMSS;
        this.tempDisregarded = tempDisregarded;

        //intimacy
        this.intimacyOrgasm = intimacyOrgasm;
        this.intimacyPosition = intimacyPosition;
        this.intimacyProtection = intimacyProtection;

        // Goes through modifyLifestyleNote instead of assigning the argument, so after this call
        // lifestyleNote is never null, even when the caller passes an empty Lifestyle.
        modifyLifestyleNote(lifestyleNote);
    }

    /**
     * Returns the note data to its empty state: zero numbers, empty strings, and null pregnancy
     * and lifestyle. pill and processChangeOnce are left as they are.
     */
    public void resetAllNoteData()
    {
        this.id = 0;
        this.yyyymmdd = 0;
        this.intimate = 0;
        this.remark = "";
        this.weight = 0;
        this.temp = 0;
        this.symptoms = "";
        this.moods = "";
        this.pills = "";
        this.cm = 0;
        this.coPosition = 0;
        this.coTexture = 0;
        this.coOpening = 0;

        //ttc data
        this.ttcOPK = 0;
        this.ttcFM = 0;
        this.ttcFerning = 0;
        this.ttcOVW = 0;
        this.ttcArtiInsem = 0;
        this.ttcIntraInsem = 0;
        this.ttcVitro = 0;
        this.pregTest = 0;
        this.tempHHMMSS = 0;
        this.tempDisregarded = 0;

        //intimacy
        this.intimacyOrgasm = 0;
        this.intimacyPosition = 0;
        this.intimacyProtection = 0;
        this.pregnancyInfo = null;
        this.lifestyleNote = null;
    }

    /**
     * Clears the same values as resetAllNoteData but keeps id, yyyymmdd and pregnancyInfo, so the
     * note still points at the same day and pregnancy record; pill and processChangeOnce are kept
     * too.
     */
    public void resetNoteDataExceptPregnancy()
    {
        this.intimate = 0;
        this.remark = "";
        this.weight = 0;
        this.temp = 0;
        this.symptoms = "";
        this.moods = "";
        this.pills = "";
        this.cm = 0;
        this.coPosition = 0;
        this.coTexture = 0;
        this.coOpening = 0;

        //ttc data
        this.ttcOPK = 0;
        this.ttcFM = 0;
        this.ttcFerning = 0;
        this.ttcOVW = 0;
        this.ttcArtiInsem = 0;
        this.ttcIntraInsem = 0;
        this.ttcVitro = 0;
        this.pregTest = 0;
        this.tempHHMMSS = 0;
        this.tempDisregarded = 0;

        //intimacy
        this.intimacyOrgasm = 0;
        this.intimacyPosition = 0;
        this.intimacyProtection = 0;
        this.lifestyleNote = null;
    }


    //Getters
    public int getId()
    {
        return this.id;
    }
    public int getYyyymmdd()
    {
        return this.yyyymmdd;
    }
    public int getIntimate()
    {
        return this.intimate;
    }
    /**
     * Never null; see the remark field.
     */
    public String getRemark()
    {
        return this.remark;
    }
    public float getWeight()
    {
        return this.weight;
    }
    public float getTemp()
    {
        return this.temp;
    }
    public String getSymptoms()
    {
        // Raw id:value list; it can be null when a null was passed in, because only remark is
        // guarded.
        return this.symptoms;
    }
    public String getMoods()
    {
        return this.moods;
    }
    public int getPill()
    {
        return this.pill;
    }

    public String getPills()
    {
        return this.pills;
    }
    public int getCm()
    {
        return this.cm;
    }
    public int getCoPosition()
    {
        return this.coPosition;
    }
    public int getCoTexture()
    {
        return this.coTexture;
    }
    public int getCoOpening()
    {
        return this.coOpening;
    }

    //ttc
    public int getTtcOPK()
    {
        return this.ttcOPK;
    }
    public int getTtcFM()
    {
        return this.ttcFM;
    }
    public int getTtcFerning()
    {
        return this.ttcFerning;
    }
    public int getTtcOVW()
    {
        return this.ttcOVW;
    }
    public int getTtcArtiInsem()
    {
        return this.ttcArtiInsem;
    }
    public int getTtcIntraInsem()
    {
        return this.ttcIntraInsem;
    }
    public int getTtcVitro()
    {
        return this.ttcVitro;
    }
    public int getPregTest()
    {
        return this.pregTest;
    }
    public int getTempHHMMSS()
    {
        return this.tempHHMMSS;
    }

    public int getTempDisregarded()
    {
        return this.tempDisregarded;
    }

    //intimacy
    public int getIntimacyProtection()
    {
        return this.intimacyProtection;
    }
    public int getIntimacyOrgasm()
    {
        return this.intimacyOrgasm;
    }
    public int getIntimacyPosition()
    {
        return this.intimacyPosition;
    }

    /**
     * Returns the held object itself, so changes made through it show up in this note's next
     * getOtherDataJSONString.
     */
    public PregnancyInfo getPregnancyInfo()
    {
        return this.pregnancyInfo;
    }

    /**
     * Returns the held instance itself; it is null only before any lifestyle load or update, or
     * after a reset.
     */
    public Lifestyle getLifestyleNote()
    {
        return this.lifestyleNote;
    }

    //Setters
    public void setId(int id)
    {
        this.id = id;
    }
    public void setYyyymmdd(int yyyymmdd)
    {
        this.yyyymmdd = yyyymmdd;
    }
    public void setIntimate(int status)
    {
        this.intimate = status;
    }
    /**
     * Null becomes an empty string to keep the remark rule that length() calls elsewhere depend
     * on.
     */
    public void setRemark(String remark)
    {
        this.remark = remark==null?"":remark;
    }
    public void setWeight(float weight)
    {
        this.weight = weight;
    }
    public void setTemp(float temp)
    {
        this.temp = temp;
    }
    /**
     * Expects the comma-separated id:value format that getFlowValue and the XML exports parse.
     */
    public void setSymptoms(String symptoms)
    {
        this.symptoms = symptoms;
    }

    public void setMoods(String moods)
    {
        this.moods = moods;
    }
    public void setPills(String pills)
    {
        this.pills = pills;
    }
    public void setCm(int cm)
    {
        this.cm = cm;
    }
    public void setCoPosition(int coPosition)
    {
        this.coPosition = coPosition;
    }
    public void setCoTexture(int coTexture)
    {
        this.coTexture = coTexture;
    }
    public void setCoOpening(int coOpening)
    {
        this.coOpening = coOpening;
    }

    //ttc
    public void setTtcOPK(int value)
    {
        this.ttcOPK = value;
    }
    public void setTtcFM(int value)
    {
        this.ttcFM = value;
    }
    public void setTtcFerning(int value)
    {
        this.ttcFerning = value;
    }
    public void setTtcOVW(int value)
    {
        this.ttcOVW = value;
    }
    public void setTtcArtiInsem(int value)
    {
        this.ttcArtiInsem = value;
    }
    public void setTtcIntraInsem(int value)
    {
        this.ttcIntraInsem = value;
    }
    public void setTtcVitro(int value)
    {
        this.ttcVitro = value;
    }
    public void setPregTest(int value)
    {
        this.pregTest = value;
    }
    public void setTempHHMMSS(int value)
    {
        this.tempHHMMSS = value;
    }
    public void setTempDisregarded(int value)
    {
        this.tempDisregarded = value;
    }
    public void setPill(int value)
    {
        this.pill = value;
    }

    //intimacy
    public void setIntimacyPosition(int intimacyPosition)
    {
        this.intimacyPosition = intimacyPosition;
    }
    public void setIntimacyProtection(int intimacyProtection)
    {
        this.intimacyProtection = intimacyProtection;
    }
    public void setIntimacyOrgasm(int intimacyOrgasm)
    {
        this.intimacyOrgasm = intimacyOrgasm;
    }

    /**
     * Passing null drops pregnancy_info from the next JSON written and removes its effect on
     * hasOtherData and isNoteEmpty.
     */
    public void setPregnancyInfo(PregnancyInfo pregnancyInfo)
    {
        this.pregnancyInfo = pregnancyInfo;
    }

    /**
     * Reuses the existing Lifestyle when there is one and creates it otherwise. The argument is
     * passed to setProperties instead of replacing the field, so the same instance stays in place
     * across edits.
     */
    public void modifyLifestyleNote(Lifestyle lifestyleNote)
    {
        if (this.lifestyleNote == null)
        {
            this.lifestyleNote = new Lifestyle();
        }

        this.lifestyleNote.setProperties(lifestyleNote);
    }


    // Tells whether you have opted to change other notes all at once even if previous notes exits
    public void setProcessChangeOnce(boolean state)
    {
        // Kept in memory only; nothing else in this class reads it besides isProcessChangeOnce.
        this.processChangeOnce = state;
    }

    public boolean isProcessChangeOnce()
    {
        return this.processChangeOnce;
    }


    /**
     * True only when every field is at its empty state. Numeric fields are tested with <= 0, but
     * intimate with == 0: a note whose only value is ttcFM = -1 still counts as empty, while
     * intimate = -1 makes it non-empty. A non-null pregnancyInfo always makes it non-empty,
     * whereas a Lifestyle without contents does not.
     */
    public boolean isNoteEmpty()
    {
        return (intimate==0 && remark.length() == 0 && weight <= 0 && temp <= 0 && symptoms.length() == 0 && moods.length() == 0 && pills.length() == 0 && cm <= 0 && coPosition <= 0 && coTexture <= 0 && coOpening <= 0 && ttcOPK <= 0 &&
                ttcFM <= 0 && ttcFerning <= 0 && ttcOVW <= 0 && ttcArtiInsem <= 0 && ttcIntraInsem <= 0 && ttcVitro <= 0 && pregTest <= 0 && tempHHMMSS <= 0 && tempDisregarded <= 0
                && intimacyProtection <= 0 && intimacyOrgasm <= 0 && intimacyPosition <= 0 && pregnancyInfo == null && (lifestyleNote == null || !lifestyleNote.hasContents()));
    }

    // Use this method to tell whether TTC notes are available
    public boolean hasTTCNote()
    {
        // TTC values and the pregnancy test count whenever they are positive, but the cervical
        // values count only while TTC mode is enabled, and the temperature-time fields never
        // count. For example, cm = 2 with TTC mode off gives false here, while hasCervicalNotes
        // gives true.
        return (ttcOPK > 0 ||
                ttcFM > 0 ||
                ttcFerning > 0 ||
                ttcOVW > 0 ||
                ttcArtiInsem > 0 ||
                ttcIntraInsem > 0 ||
                ttcVitro > 0 ||
                (TTCManager.isTTCModeEnabled() && (cm > 0 ||
                        coPosition > 0 ||
                        coTexture > 0 ||
                        coOpening > 0)) ||
                pregTest > 0
        );
    }

    /**
     * Same cervical test as inside hasTTCNote, but independent of TTC mode.
     */
    public boolean hasCervicalNotes()
    {
        return (cm > 0 ||
                coPosition > 0 ||
                coTexture > 0 ||
                coOpening > 0);
    }

    // Get TTC notes summary for display
    public String getTTCNoteSummary()
    {
        // Each present item is appended with a trailing ", " and only the last separator is
        // removed at the end, so items need no separator bookkeeping while appending.
        StringBuilder ttcSummary = new StringBuilder();

        // The prefix stays even when nothing follows: with no TTC values the result is "TTC: "
        // with its space, because that text does not end in ", ".
        ttcSummary.append("TTC: ");
        // Valued items render as the method initial followed by the choice text in parentheses,
        // both from TTCManager lookups keyed by a method key string; for example, ttcOPK = 2
        // yields that initial and the choice text for value 2.
        ttcSummary.append(ttcOPK > 0?String.format("%s (%s), ",TTCManager.getTTCMethodInitial("OPKTTCMethodKey"), TTCManager.getTTCMethodChoice("OPKTTCMethodKey", ttcOPK)):"");
        ttcSummary.append(cm > 0?String.format("%s (%s), ",TTCManager.getTTCMethodInitial("CMTTCMethodKey"), TTCManager.getTTCMethodChoice("CMTTCMethodKey", cm)):"");
        // Uses the TTC form of getCervicalObservationString, which is empty when all three codes
        // are zero, so the entry is skipped then; the string is built twice, once for the test and
        // once for the text.
        ttcSummary.append(getCervicalObservationString(true).length() > 0?String.format("%s (%s), ",TTCManager.getTTCMethodInitial("COTTCMethodKey"),getCervicalObservationString(true)):"");
        ttcSummary.append(ttcFM > 0?String.format("%s (%s), ",TTCManager.getTTCMethodInitial("FMTTCMethodKey"), TTCManager.getTTCMethodChoice("FMTTCMethodKey", ttcFM)):"");
        ttcSummary.append(ttcFerning > 0?String.format("%s (%s), ",TTCManager.getTTCMethodInitial("FERNTTCMethodKey"), TTCManager.getTTCMethodChoice("FERNTTCMethodKey", ttcFerning)):"");
        ttcSummary.append(ttcOVW > 0?String.format("%s (%s), ",TTCManager.getTTCMethodInitial("OVWTTCMethodKey"), TTCManager.getTTCMethodChoice("OVWTTCMethodKey", ttcOVW)):"");
        // The insemination and vitro entries show only their initial, because any positive value
        // is rendered the same way.
        ttcSummary.append(ttcArtiInsem > 0?TTCManager.getTTCMethodInitial("AITTCMethodKey") + ", ":"");
        ttcSummary.append(ttcIntraInsem > 0?TTCManager.getTTCMethodInitial("IUITTCMethodKey") + ", ":"");
        ttcSummary.append(ttcVitro > 0?TTCManager.getTTCMethodInitial("IVFTTCMethodKey") + ", ":"");

        // The pregnancy-test label comes from the application's string resources rather than from
        // TTCManager; the value text still comes from a TTCManager choice lookup.
        ttcSummary.append(pregTest > 0?String.format("%s (%s), ",ApplicationPeriodTrackerLite.getInstance().getApplicationContext().getString(R.string.ttc_pregnancy_test),TTCManager.getTTCMethodChoice("OPKTTCMethodKey", pregTest)):"");

        String ttcSummaryString = ttcSummary.toString();
        // Worked example: items "A (x), " and "B, " give "TTC: A (x), B, " before trimming and
        // "TTC: A (x), B" after.
        if (ttcSummaryString.endsWith(", "))
        {
            ttcSummaryString = ttcSummaryString.substring(0, ttcSummaryString.length() - 2);
        }
        Log.d("Ptnotes2", "getTTCNoteSummary->" + ttcSummaryString);

        return ttcSummaryString;
    }

    /**
     * With isTTC true, only recorded parts are listed; with false, three parts always appear and
     * "None" fills the gaps. For codes 0, 2, 0, the TTC form gives just the texture text and the
     * other form gives "None, <texture>, None".
     */
    public String getCervicalObservationString(boolean isTTC)
    {
        StringBuilder coString = new StringBuilder();

        // The opening part carries no separator, so trimming matters only when the opening is zero
        // after an earlier part: "<position>, <texture>, " becomes "<position>, <texture>"; all
        // zeros give an empty string.
        if (isTTC)
        {
            // Do not include details if there is no value for it
            coString.append(coPosition > 0 ? FertilityData.getCoPosition(coPosition) + ", " : "");
            coString.append(coTexture > 0?FertilityData.getCoTexture(coTexture) + ", ":"");
            coString.append(coOpening > 0?FertilityData.getCoOpening(coOpening):"");
        }
        else
        {
            // This branch never ends in ", " because its last part is always the opening text or
            // "None", so the trim below never fires for it.
            coString.append((coPosition>0?FertilityData.getCoPosition(coPosition):"None") + ", ");
            coString.append((coTexture>0?FertilityData.getCoTexture(coTexture):"None") + ", ");
            coString.append(coOpening>0?FertilityData.getCoOpening(coOpening):"None");
        }

        String coStringValue = coString.toString();
        if (coStringValue.endsWith(", "))
        {
            coStringValue = coStringValue.substring(0, coStringValue.length() - 2);
        }

        return coStringValue;
    }

    // Return TTC data into a string for storage
    public String dataToTTC()
    {
        // Builds a flat JSON of the note's own columns plus the TTC and intimacy values; pill,
        // pregnancy and lifestyle data are not included. The TTC and intimacy key names match
        // those written by getOtherDataJSONString.
        JSONObject ttcRecord = new JSONObject();

        try
        {
            ttcRecord.put("id", id);
            ttcRecord.put("yyyymmdd", yyyymmdd);
            ttcRecord.put("intimate", intimate);
            // remark is never null, so this stores the remark itself or an empty string.
            ttcRecord.put("remark", remark.length() > 0?remark:"");
            // weight and temp are boxed as Float objects before being put.
            ttcRecord.put("weight", Float.valueOf(weight));
            ttcRecord.put("temp", Float.valueOf(temp));
            ttcRecord.put("cm", cm);
            ttcRecord.put("co_position", coPosition);
            ttcRecord.put("co_texture", coTexture);
            ttcRecord.put("co_opening", coOpening);
            ttcRecord.put("ttc_opk", ttcOPK);
            ttcRecord.put("ttc_fm", ttcFM);
            ttcRecord.put("ttc_ferning", ttcFerning);
            ttcRecord.put("ttc_ovw", ttcOVW);
            ttcRecord.put("ttc_artiinsem", ttcArtiInsem);
            ttcRecord.put("ttc_intrainsem", ttcIntraInsem);
            ttcRecord.put("ttc_vitro", ttcVitro);
            ttcRecord.put("pregnancy_test", pregTest);
            ttcRecord.put("temp_hhmmss", tempHHMMSS);
            ttcRecord.put("temp_disregarded", tempDisregarded);
            ttcRecord.put("intimacy_protection", this.intimacyProtection);
            ttcRecord.put("intimacy_orgasm", this.intimacyOrgasm);
            ttcRecord.put("intimacy_position", this.intimacyPosition);
            ttcRecord.put("symptoms", symptoms);
            ttcRecord.put("moods", moods);
            ttcRecord.put("pills", pills);

        } catch (JSONException e)
        {
            // On a JSONException, keys put before the failure remain and that partial object is
            // still returned as text.
            e.printStackTrace();
        }

        return ttcRecord.toString();
    }

    // Reads the ttc, intimacy, pregnancy and lifestyle attributes from the other_data JSON string
    public void convertOtherData(String otherData)
    {
        // A null string leaves every JSON-backed field unchanged. Otherwise each reader below
        // parses the text on its own, so a failure in one section does not stop the others.
        if (otherData != null)
        {
            // On text that is not a JSON object, the TTC and intimacy readers zero their fields
            // and the pregnancy reader sets null; the lifestyle reader always leaves a Lifestyle
            // instance in place.
            getTTCAttributes(otherData);
            getIntimacyAttributes(otherData);
            getPregnancyInfoAttributes(otherData);

            getLifestyleInfoAttributes(otherData);
        }

    }

    /**
     * optInt yields zero for keys that are absent or not numeric, so other_data lacking some keys
     * still loads; only text that does not parse as a JSON object reaches the catch.
     */
    private void getTTCAttributes(String otherData)
    {
        try
        {
            JSONObject otherDataObj = new JSONObject(otherData);
            this.ttcOPK = otherDataObj.optInt("ttc_opk");
            this.ttcFM = otherDataObj.optInt("ttc_fm");
            this.ttcFerning = otherDataObj.optInt("ttc_ferning");
            this.ttcOVW = otherDataObj.optInt("ttc_ovw");
            this.ttcArtiInsem = otherDataObj.optInt("ttc_artiinsem");
            this.ttcIntraInsem = otherDataObj.optInt("ttc_intrainsem");
            this.ttcVitro = otherDataObj.optInt("ttc_vitro");
            this.pregTest = otherDataObj.optInt("pregnancy_test");
            this.tempHHMMSS = otherDataObj.optInt("temp_hhmmss");
            this.tempDisregarded = otherDataObj.optInt("temp_disregarded");
        }
        catch (JSONException e)
        {
            // Clears every TTC value so a failed parse does not keep values from an earlier load.
            this.ttcOPK = 0;
            this.ttcFM = 0;
            this.ttcFerning = 0;
            this.ttcOVW = 0;
            this.ttcArtiInsem = 0;
            this.ttcIntraInsem = 0;
            this.ttcVitro = 0;
            this.pregTest = 0;
            this.tempHHMMSS = 0;
            this.tempDisregarded = 0;

        }
    }

    /**
     * Same pattern as getTTCAttributes: missing keys read as zero, and unparseable text zeroes all
     * three intimacy codes.
     */
    private void getIntimacyAttributes(String otherData)
    {
        try
        {
            JSONObject otherDataObj = new JSONObject(otherData);
            this.intimacyProtection = otherDataObj.optInt("intimacy_protection");
            this.intimacyOrgasm = otherDataObj.optInt("intimacy_orgasm");
            this.intimacyPosition = otherDataObj.optInt("intimacy_position");
        }
        catch (JSONException e)
        {
            this.intimacyProtection = 0;
            this.intimacyOrgasm = 0;
            this.intimacyPosition = 0;
        }
    }

    // Get Intimacy notes summary for display
    public String getIntimacyNoteSummary()
    {
        // Codes outside the listed ones, zero included, add nothing, so all zeros give an empty
        // string. Example: protection 2, orgasm 0 and position 3 give the unprotected text and the
        // front text joined by ", ".
        StringBuilder intimacySummary = new StringBuilder();

        if (intimacyProtection == 1)
        {
            intimacySummary.append(CommonUtils.getCommonContext().getString(R.string.intimacy_protected)).append(", ");
        }
        else if (intimacyProtection == 2)
        {
            intimacySummary.append(CommonUtils.getCommonContext().getString(R.string.intimacy_unprotected)).append(", ");
        }

        if (intimacyOrgasm == 1)
        {
            intimacySummary.append(CommonUtils.getCommonContext().getString(R.string.intimacy_orgasm)).append(", ");
        }
        else if (intimacyOrgasm == 2)
        {
            intimacySummary.append(CommonUtils.getCommonContext().getString(R.string.intimacy_no_orgasm)).append(", ");
        }

        // Position accepts three codes, while protection and orgasm accept two each.
        if (intimacyPosition == 1)
        {
            intimacySummary.append(CommonUtils.getCommonContext().getString(R.string.intimacy_bottom)).append(", ");
        }
        else if (intimacyPosition == 2)
        {
            intimacySummary.append(CommonUtils.getCommonContext().getString(R.string.intimacy_top)).append(", ");
        }
        else if (intimacyPosition == 3)
        {
            intimacySummary.append(CommonUtils.getCommonContext().getString(R.string.intimacy_front)).append(", ");
        }

        // Drops the single trailing separator left by the last appended item.
        String generatedSummary = intimacySummary.toString();
        if (generatedSummary.endsWith(", "))
        {
            generatedSummary = generatedSummary.substring(0, generatedSummary.length() - 2);
        }
        Log.d("Ptnotes2", "getTTCNoteSummary->" + generatedSummary);

        return generatedSummary;
    }

    /**
     * getJSONObject throws when pregnancy_info is absent or not an object, so control then lands
     * in the catch and pregnancyInfo becomes null, replacing any earlier value.
     */
    private void getPregnancyInfoAttributes(String otherData)
    {
        try
        {
            JSONObject otherDataObj = new JSONObject(otherData);
            JSONObject pregnancyObject = otherDataObj.getJSONObject("pregnancy_info");
            DisplayLogger.instance().debugLog(true,"**** Ptnotes2","pregnancyinfo->" + pregnancyObject.toString());
            if (pregnancyObject != null)
            {
                // A fresh PregnancyInfo is built on each successful read and filled from the
                // nested object.
                this.pregnancyInfo = new PregnancyInfo();
                this.pregnancyInfo.setDetailsFromJSONObject(pregnancyObject);
            }
        }
        catch (JSONException e)
        {
            this.pregnancyInfo = null;
        }
    }

    // lifestyle notes
    private void getLifestyleInfoAttributes(String otherData)
    {
        // Creates the Lifestyle lazily and lets it parse the text itself; the aggregate helpers
        // further down call only this method, skipping the TTC, intimacy and pregnancy parsing.
        if (this.lifestyleNote == null)
        {
            this.lifestyleNote = new Lifestyle();
        }

        this.lifestyleNote.getLifestyleAttributes(otherData);
    }

    // Returns Flow value from the symptoms saved
    public int getFlowValue()
    {
        // Stays -1 when no entry for the flow symptom is found, including when the symptoms string
        // is empty.
        int flowValue = -1;
        // The flow symptom's id is looked up by name on every call rather than cached.
        int symptomIdFlow = ApplicationPeriodTrackerLite.getDatabaseUtilities().getSymptomIdByName("Flow Notes");

        // The prefix includes the colon so that id 7 does not match an entry for id 17: with
        // symptoms "17:3,7:2", only "7:2" starts with "7:", and the method returns 2.
        String flowPrefix = symptomIdFlow + ":";
        String[] symptomsArray = getSymptoms().split(",");
        for (String symptomItem : symptomsArray)
        {
            if (symptomItem.startsWith(flowPrefix))
            {
                // The value is the text after the first colon; Integer.parseInt throws
                // NumberFormatException if it is not an integer, and nothing here catches that.
                // The loop stops at the first match.
                flowValue = Integer.parseInt(symptomItem.substring(symptomItem.indexOf(':') + 1));
                break;
            }
        }

        return flowValue;
    }


    // Generate other data JSON string to store in the Database
    public String getOtherDataJSONString()
    {
        // TTC and intimacy values are always written, even when zero, while the pregnancy and
        // lifestyle sections appear only when present and non-empty.
        JSONObject otherDataObject = new JSONObject();
        try
        {
            // Store ttc data
            otherDataObject.put("ttc_opk",ttcOPK);
            // These key names are the ones getTTCAttributes and getIntimacyAttributes read back;
            // renaming either side breaks the round trip through the other_data column.
            otherDataObject.put("ttc_fm", ttcFM);
            otherDataObject.put("ttc_ferning", ttcFerning);
            otherDataObject.put("ttc_ovw", ttcOVW);
            otherDataObject.put("ttc_artiinsem", ttcArtiInsem);
            otherDataObject.put("ttc_intrainsem", ttcIntraInsem);
            otherDataObject.put("ttc_vitro", ttcVitro);
            otherDataObject.put("pregnancy_test", pregTest);
            otherDataObject.put("temp_hhmmss",tempHHMMSS);
            otherDataObject.put("temp_disregarded",tempDisregarded);

            otherDataObject.put("intimacy_protection", intimacyProtection);
            otherDataObject.put("intimacy_position", intimacyPosition);
            otherDataObject.put("intimacy_orgasm", intimacyOrgasm);

            // pregnancy_info is the key getPregnancyInfoAttributes reads; a null result from
            // getJSONDetails leaves it out.
            if (pregnancyInfo != null)
            {
                JSONObject pregnancyJSON = pregnancyInfo.getJSONDetails();
                if (pregnancyJSON != null)
                {
                    otherDataObject.put("pregnancy_info", pregnancyJSON);
                }
            }

            // lifestyle notes
            if (lifestyleNote != null)
            {
                // Each lifestyle category becomes its own array under an _infos key, skipped when
                // null or empty so no empty arrays are stored.
                JSONArray jsonExercise = lifestyleNote.getExerciseJSONObject();
                if (jsonExercise != null && jsonExercise.length() > 0)
                {
                    otherDataObject.put("exercise_infos", jsonExercise);
                }

                JSONArray jsonNutrition = lifestyleNote.getNutritionJSONObject();
                if (jsonNutrition != null && jsonNutrition.length() > 0)
                {
                    otherDataObject.put("nutrition_infos", jsonNutrition);
                }

                JSONArray jsonSleep = lifestyleNote.getSleepJSONObject();
                if (jsonSleep != null && jsonSleep.length() > 0)
                {
                    otherDataObject.put("sleep_infos", jsonSleep);
                }

                JSONArray jsonStep = lifestyleNote.getStepJSONObject();
                if (jsonStep != null && jsonStep.length() > 0)
                {
                    otherDataObject.put("step_infos", jsonStep);
                }

                JSONArray jsonWater = lifestyleNote.getWaterJSONObject();
                if (jsonWater != null && jsonWater.length() > 0)
                {
                    otherDataObject.put("water_infos", jsonWater);
                }
            }

        } catch (JSONException e)
        {
            // On a JSONException, the partly built object is still serialized and returned.
            e.printStackTrace();
        }

        return otherDataObject.toString();
    }

    public boolean hasOtherData()
    {
        // Intimacy codes count here when they are non-zero, negatives included, whereas
        // isNoteEmpty treats them as empty at or below zero.
        return  (hasTTCNote() ||
                pregnancyInfo != null ||
                intimacyOrgasm != 0 ||
                intimacyPosition != 0 ||
                intimacyProtection != 0 ||
                hasLifestyleData()
        );
    }

    /**
     * A Lifestyle instance alone is not enough; it must report contents.
     */
    public boolean hasLifestyleData()
    {
        return (lifestyleNote != null && lifestyleNote.hasContents());
    }

    /**
     * Returns an empty string unless lifestyle data with contents is present.
     */
    public String getLifeStyleCalendarSummaryNote()
    {
        String calendarNote = "";

        if (hasLifestyleData())
        {
            calendarNote = lifestyleNote.getLifeStyleCalendarSummaryNote();
        }

        return calendarNote;
    }

    // Creates the backup xml string from the contents of the ptnotes2 table
    public static String getBackupXMLString()
    {
        // Produces only a run of note elements, each indented by two tabs; the enclosing document
        // elements are not written here. Without a database the result is an empty string.
        StringBuilder xmlNotesBuilder = new StringBuilder();

        SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (database != null)
        {

            int yyyymmdd;
            int intimate;
            String remark;
            float temp;
            float weight;
            String symptoms;
            String moods;
            String pills;
            int cm;
            int co_position;
            int co_texture;
            int co_opening;
            int pill;
            String otherData;

            //Obtain all contents used for notes
            final Cursor c = database.rawQuery("SELECT * from ptnotes2", null);

            // Rows are handled one at a time in query order, each producing one note element.
            if (c != null)
            {
                while (c.moveToNext())
                {
                    // Each column is read only when the cursor has it; a missing column gives zero
                    // or an empty string, so a table lacking any of these columns still backs up
                    // with defaults.
                    yyyymmdd = c.getColumnIndex("yyyymmdd") == -1?0:c.getInt(c.getColumnIndex("yyyymmdd"));
                    intimate = c.getColumnIndex("intimate")==-1?0:c.getInt(c.getColumnIndex("intimate"));
                    remark = c.getColumnIndex("remark")==-1?"":c.getString(c.getColumnIndex("remark"));
                    weight = c.getColumnIndex("weight")==-1?0:c.getFloat(c.getColumnIndex("weight"));
                    temp = c.getColumnIndex("temp")==-1?0:c.getFloat(c.getColumnIndex("temp"));
                    symptoms = c.getColumnIndex("symptoms")==-1?"":c.getString(c.getColumnIndex("symptoms"));
                    moods = c.getColumnIndex("moods")==-1?"":c.getString(c.getColumnIndex("moods"));
                    pills = c.getColumnIndex("pills")==-1?"":c.getString(c.getColumnIndex("pills"));
                    cm = c.getColumnIndex("cm")==-1?0:c.getInt(c.getColumnIndex("cm"));
                    co_position = c.getColumnIndex("co_position")==-1?0:c.getInt(c.getColumnIndex("co_position"));
                    co_texture = c.getColumnIndex("co_texture")==-1?0:c.getInt(c.getColumnIndex("co_texture"));
                    co_opening = c.getColumnIndex("co_opening")==-1?0:c.getInt(c.getColumnIndex("co_opening"));
                    pill = c.getColumnIndex("pill")==-1?0:c.getInt(c.getColumnIndex("pill"));
                    otherData = c.getColumnIndex("other_data")==-1?"":c.getString(c.getColumnIndex("other_data"));
                    // A throwaway Ptnotes2 is used only to unpack other_data; the column values
                    // above are written straight from the cursor.
                    Ptnotes2 notes2 = new Ptnotes2();
                    notes2.convertOtherData(otherData);

                    // Start creating xml content for this note
                    xmlNotesBuilder.append("\t\t<note>\n");

                    // Numeric values are written as bare element text, while remark, mood,
                    // symptom-name and pill-name text goes inside CDATA sections.
                    xmlNotesBuilder.append("\t\t\t<yyyymmdd>" + yyyymmdd + "</yyyymmdd>\n");
                    xmlNotesBuilder.append("\t\t\t<intimate>" + intimate + "</intimate>\n");
                    // The intimacy detail values come from the parsed other_data, not from table
                    // columns.
                    xmlNotesBuilder.append("\t\t\t<intimate_protected>" + notes2.getIntimacyProtection() + "</intimate_protected>\n");
                    xmlNotesBuilder.append("\t\t\t<intimate_orgasm>" + notes2.getIntimacyOrgasm() + "</intimate_orgasm>\n");
                    xmlNotesBuilder.append("\t\t\t<intimate_position>" + notes2.getIntimacyPosition() + "</intimate_position>\n");
                    xmlNotesBuilder.append("\t\t\t<cm>" + cm + "</cm>\n");
                    xmlNotesBuilder.append("\t\t\t<co_position>" + co_position + "</co_position>\n");
                    xmlNotesBuilder.append("\t\t\t<co_texture>" + co_texture + "</co_texture>\n");
                    xmlNotesBuilder.append("\t\t\t<co_opening>" + co_opening + "</co_opening>\n");
                    xmlNotesBuilder.append("\t\t\t<weight>" + weight + "</weight>\n");
                    xmlNotesBuilder.append("\t\t\t<temp>" + temp + "</temp>\n");
                    xmlNotesBuilder.append("\t\t\t<pill>" + pill + "</pill>\n");

                    //ttc
                    xmlNotesBuilder.append("\t\t\t<ttc_opk>" + notes2.getTtcOPK() + "</ttc_opk>\n");
                    xmlNotesBuilder.append("\t\t\t<ttc_fm>" + notes2.getTtcFM() + "</ttc_fm>\n");
                    xmlNotesBuilder.append("\t\t\t<ttc_ferning>" + notes2.getTtcFerning() + "</ttc_ferning>\n");
                    xmlNotesBuilder.append("\t\t\t<ttc_ovw>" + notes2.getTtcOVW() + "</ttc_ovw>\n");
                    xmlNotesBuilder.append("\t\t\t<ttc_artiinsem>" + notes2.getTtcArtiInsem() + "</ttc_artiinsem>\n");
                    xmlNotesBuilder.append("\t\t\t<ttc_intrainsem>" + notes2.getTtcIntraInsem() + "</ttc_intrainsem>\n");
                    xmlNotesBuilder.append("\t\t\t<ttc_vitro>" + notes2.getTtcVitro() + "</ttc_vitro>\n");
                    xmlNotesBuilder.append("\t\t\t<pregnancy_test>" + notes2.getPregTest() + "</pregnancy_test>\n");
                    xmlNotesBuilder.append("\t\t\t<temp_hhmmss>" + notes2.getTempHHMMSS() + "</temp_hhmmss>\n");
                    xmlNotesBuilder.append("\t\t\t<temp_disregarded>" + notes2.getTempDisregarded() + "</temp_disregarded>\n");

                    // The remark is written only when non-empty, unlike the numeric tags, which
                    // always appear.
                    if (remark.length() > 0)
                    {
                        xmlNotesBuilder.append("\t\t\t<remark><![CDATA[" + remark + "]]></remark>\n");
                    }

                    if (!moods.equals(""))
                    {
                        xmlNotesBuilder.append("\t\t\t<moods>\n");
                        // Each mood id is replaced by its name, so the backup stores names rather
                        // than ids.
                        String[] moodsString = moods.split(",");
                        for (int i = 0; i < moodsString.length; i++)
                        {
                            String moodName = Moods.getMoodNameById(moodsString[i]);
                            xmlNotesBuilder.append("\t\t\t\t<mood><![CDATA[" + moodName + "]]></mood>\n");
                        }
                        xmlNotesBuilder.append("\t\t\t</moods>\n");
                    }

                    //Symptoms is treated differently as it's data format is [symptom_id]:[value] so it has two data in value...
                    if (!symptoms.equals(""))
                    {
                        xmlNotesBuilder.append("\t\t\t<symptoms>\n");
                        String[] symptomsString = symptoms.split(",");
                        for (int i = 0; i < symptomsString.length; i++)
                        {
                            // Only entries with exactly two parts are written: "4:2" becomes a
                            // symptom element with the name for id 4 and value 2, while "4" and
                            // "4:2:1" are skipped. Entries whose id maps to an empty name are
                            // skipped as well.
                            String[] symptomDetails = symptomsString[i].split(":");
                            if (symptomDetails != null && symptomDetails.length == 2)
                            {
                                String symptomId = symptomDetails[0];
                                String symptomValue = symptomDetails[1];

                                String symptomName = Symptoms.getSymptomNameById(symptomId);
                                if (symptomName.length() > 0)
                                {
                                    xmlNotesBuilder.append("\t\t\t\t<symptom>\n");
                                    xmlNotesBuilder.append("\t\t\t\t<name><![CDATA[" + symptomName + "]]></name>\n");
                                    xmlNotesBuilder.append("\t\t\t\t<value>" + symptomValue + "</value>\n");
                                    xmlNotesBuilder.append("\t\t\t\t</symptom>\n");
                                }
                            }
                        }
                        xmlNotesBuilder.append("\t\t\t</symptoms>\n");
                    }

                    // Pill ids are resolved to names through the database, one lookup per id.
                    if (pills.length() > 0)
                    {
                        xmlNotesBuilder.append("\t\t\t<pills>\n");
                        String[] pillIds = pills.split(",");

                        for (int i = 0; i < pillIds.length; i++)
                        {
                            String pillName = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPillNameById(pillIds[i]);
                            xmlNotesBuilder.append("\t\t\t\t<pill><![CDATA[" + pillName + "]]></pill>\n");
                        }

                        xmlNotesBuilder.append("\t\t\t</pills>\n");
                    }

                    // The pregnancy and lifestyle sections come from their own classes. The
                    // lifestyle section appears whenever other_data was non-null, because parsing
                    // then always creates a Lifestyle, even one without contents.
                    PregnancyInfo pregnancyInfo = notes2.getPregnancyInfo();
                    if (pregnancyInfo != null)
                    {
                        xmlNotesBuilder.append(pregnancyInfo.getXMLBackupString());
                    }

                    if (notes2.getLifestyleNote() != null)
                    {
                        xmlNotesBuilder.append(notes2.getLifestyleNote().getXMLBackupString());
                    }

                    // Close xml content for this note
                    xmlNotesBuilder.append("\t\t</note>\n");
                }

                // The cursor is closed once the last row has been turned into XML.
                c.close();
            }
        }


        return xmlNotesBuilder.toString();
    }

    // Creates the notes xml string for the companion app, derived from getBackupXMLString().
    // sharedSettings filters the kinds of notes included; notes that are not shared get default values.
    public static String getCompanionXMLString(String sharedSettings, int startYyyymmdd, int endYyyymmdd)
    {
        // Sharing choices are matched by substring against these localized labels, so
        // sharedSettings has to be built from the same string resources in the current locale.
        final String STR_ADVANCED_FERTILITY = CommonUtils.getCommonContext().getString(R.string.advanced_fertility_text);
        final String STR_INTIMACY = CommonUtils.getCommonContext().getString(R.string.intimacy_text);
        // The symptoms and moods label is two resource strings joined by "/", and one match shares
        // both categories.
        final String STR_SYMPTOMS_MOODS = CommonUtils.getCommonContext().getString(R.string.text_symptoms) + "/" + CommonUtils.getCommonContext().getString(R.string.text_moods);
        final String STR_WEIGHT = CommonUtils.getCommonContext().getString(R.string.text_weight);
        final String STR_PILLS = CommonUtils.getCommonContext().getString(R.string.activity_others_pills);
        final String STR_NOTES = CommonUtils.getCommonContext().getString(R.string.notes_text);
        final String STR_LIFESTYLE = CommonUtils.getCommonContext().getString(R.string.lifestyle_text);

        StringBuilder xmlNotesBuilder = new StringBuilder();
        int yyyymmdd;

        SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (database != null)
        {
            // Parameterized BETWEEN gives an inclusive date range, returned in ascending day
            // order.
            final Cursor c = database.query("ptnotes2", null, "yyyymmdd BETWEEN ? AND ?",
                    new String[]{Integer.toString(startYyyymmdd), Integer.toString(endYyyymmdd)}, null, null, "yyyymmdd ASC");

            if (c != null)
            {
                while (c.moveToNext())
                {
                    // Columns are read lazily inside each category branch, so unshared columns are
                    // never fetched.
                    yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));

                    int pill = c.getColumnIndex("pill") == -1 ? 0 : c.getInt(c.getColumnIndex("pill"));
                    String otherData = c.getColumnIndex("other_data") == -1 ? "" : c.getString(c.getColumnIndex("other_data"));
                    float temp;

                    // other_data is parsed for every row, even when no JSON-backed category ends
                    // up shared.
                    Ptnotes2 notes2 = new Ptnotes2();
                    notes2.convertOtherData(otherData);

                    // Start creating xml content for this note
                    xmlNotesBuilder.append("\t\t<note>\n");
                    xmlNotesBuilder.append("\t\t\t<yyyymmdd>" + yyyymmdd + "</yyyymmdd>\n");

                    // The intimacy detail tags are always written as zero whatever is shared,
                    // while pill is always written with its stored value.
                    xmlNotesBuilder.append("\t\t\t<intimate_protected>0</intimate_protected>\n");
                    xmlNotesBuilder.append("\t\t\t<intimate_orgasm>0</intimate_orgasm>\n");
                    xmlNotesBuilder.append("\t\t\t<intimate_position>0</intimate_position>\n");
                    xmlNotesBuilder.append("\t\t\t<pill>" + pill + "</pill>\n");

                    //Advanced fertility data
                    if (sharedSettings.contains(STR_ADVANCED_FERTILITY)) // This condition is used for advanced fertility data
                    {
                        // The fertility category covers the cervical codes, temperature and all
                        // TTC values; when it is not shared, each tag is still written with 0, so
                        // the set of elements stays the same.
                        int cm = c.getColumnIndex("cm") == -1 ? 0 : c.getInt(c.getColumnIndex("cm"));
                        int co_position = c.getColumnIndex("co_position") == -1 ? 0 : c.getInt(c.getColumnIndex("co_position"));
                        int co_texture = c.getColumnIndex("co_texture") == -1 ? 0 : c.getInt(c.getColumnIndex("co_texture"));
                        int co_opening = c.getColumnIndex("co_opening") == -1 ? 0 : c.getInt(c.getColumnIndex("co_opening"));
                        temp = c.getColumnIndex("temp") == -1 ? 0 : c.getFloat(c.getColumnIndex("temp"));

                        xmlNotesBuilder.append("\t\t\t<cm>" + cm + "</cm>\n");
                        xmlNotesBuilder.append("\t\t\t<co_position>" + co_position + "</co_position>\n");
                        xmlNotesBuilder.append("\t\t\t<co_texture>" + co_texture + "</co_texture>\n");
                        xmlNotesBuilder.append("\t\t\t<co_opening>" + co_opening + "</co_opening>\n");
                        xmlNotesBuilder.append("\t\t\t<temp>" + temp + "</temp>\n");

                        xmlNotesBuilder.append("\t\t\t<ttc_opk>" + notes2.getTtcOPK() + "</ttc_opk>\n");
                        xmlNotesBuilder.append("\t\t\t<ttc_fm>" + notes2.getTtcFM() + "</ttc_fm>\n");
                        xmlNotesBuilder.append("\t\t\t<ttc_ferning>" + notes2.getTtcFerning() + "</ttc_ferning>\n");
                        xmlNotesBuilder.append("\t\t\t<ttc_ovw>" + notes2.getTtcOVW() + "</ttc_ovw>\n");
                        xmlNotesBuilder.append("\t\t\t<ttc_artiinsem>" + notes2.getTtcArtiInsem() + "</ttc_artiinsem>\n");
                        xmlNotesBuilder.append("\t\t\t<ttc_intrainsem>" + notes2.getTtcIntraInsem() + "</ttc_intrainsem>\n");
                        xmlNotesBuilder.append("\t\t\t<ttc_vitro>" + notes2.getTtcVitro() + "</ttc_vitro>\n");
                        xmlNotesBuilder.append("\t\t\t<pregnancy_test>" + notes2.getPregTest() + "</pregnancy_test>\n");
                        xmlNotesBuilder.append("\t\t\t<temp_hhmmss>" + notes2.getTempHHMMSS() + "</temp_hhmmss>\n");
                        xmlNotesBuilder.append("\t\t\t<temp_disregarded>" + notes2.getTempDisregarded() + "</temp_disregarded>\n");
                    }
                    else //create default value
                    {
                        xmlNotesBuilder.append("\t\t\t<cm>" + 0 + "</cm>\n");
                        xmlNotesBuilder.append("\t\t\t<co_position>" + 0 + "</co_position>\n");
                        xmlNotesBuilder.append("\t\t\t<co_texture>" + 0 + "</co_texture>\n");
                        xmlNotesBuilder.append("\t\t\t<co_opening>" + 0 + "</co_opening>\n");
                        xmlNotesBuilder.append("\t\t\t<temp>" + 0 + "</temp>\n");

                        xmlNotesBuilder.append("\t\t\t<ttc_opk>0</ttc_opk>\n");
                        xmlNotesBuilder.append("\t\t\t<ttc_fm>0</ttc_fm>\n");
                        xmlNotesBuilder.append("\t\t\t<ttc_ferning>0</ttc_ferning>\n");
                        xmlNotesBuilder.append("\t\t\t<ttc_ovw>0</ttc_ovw>\n");
                        xmlNotesBuilder.append("\t\t\t<ttc_artiinsem>0</ttc_artiinsem>\n");
                        xmlNotesBuilder.append("\t\t\t<ttc_intrainsem>0</ttc_intrainsem>\n");
                        xmlNotesBuilder.append("\t\t\t<ttc_vitro>0</ttc_vitro>\n");
                        xmlNotesBuilder.append("\t\t\t<pregnancy_test>0</pregnancy_test>\n");
                        xmlNotesBuilder.append("\t\t\t<temp_hhmmss>0</temp_hhmmss>\n");
                        xmlNotesBuilder.append("\t\t\t<temp_disregarded>0</temp_disregarded>\n");
                    }

                    // When intimacy is shared, the intimate count is copied from the column;
                    // otherwise a zero tag is written.
                    if (sharedSettings.contains(STR_INTIMACY)) // This condition is used for intimacy
                    {
                        int intimate = c.getInt(c.getColumnIndex("intimate"));
                        xmlNotesBuilder.append("\t\t\t<intimate>" + intimate + "</intimate>\n");
                    }
                    else // no value
                    {
                        xmlNotesBuilder.append("\t\t\t<intimate>0</intimate>\n");
                    }

                    // Symptoms and moods are left out entirely, rather than zeroed, when not
                    // shared.
                    if (sharedSettings.contains(STR_SYMPTOMS_MOODS)) //condition for symptoms and moods
                    {
                        String moods = c.getColumnIndex("moods") == -1 ? "" : c.getString(c.getColumnIndex("moods"));
                        if (!moods.equals(""))
                        {
                            xmlNotesBuilder.append("\t\t\t<moods>\n");
                            String[] moodsString = moods.split(",");
                            for (int i = 0; i < moodsString.length; i++)
                            {
                                String moodName = Moods.getMoodNameById(moodsString[i]);
                                xmlNotesBuilder.append("\t\t\t\t<mood><![CDATA[" + moodName + "]]></mood>\n");
                            }
                            xmlNotesBuilder.append("\t\t\t</moods>\n");
                        }

                        String symptoms = c.getColumnIndex("symptoms") == -1 ? "" : c.getString(c.getColumnIndex("symptoms"));
                        if (!symptoms.equals(""))
                        {
                            xmlNotesBuilder.append("\t\t\t<symptoms>\n");
                            String[] symptomsString = symptoms.split(",");
                            for (int i = 0; i < symptomsString.length; i++)
                            {
                                String[] symptomDetails = symptomsString[i].split(":");
                                // Unlike the backup, entries with more than two parts are kept and
                                // only their first two parts are used: "4:2:1" exports the name
                                // for id 4 with value 2. Entries with fewer than two parts are
                                // skipped.
                                if (symptomDetails.length < 2)
                                {
                                    continue;
                                }
                                String symptomId = symptomDetails[0];
                                String symptomValue = symptomDetails[1];

                                String symptomName = Symptoms.getSymptomNameById(symptomId);

                                if (symptomName.length() > 0)
                                {
                                    xmlNotesBuilder.append("\t\t\t\t<symptom>\n");
                                    xmlNotesBuilder.append("\t\t\t\t<name><![CDATA[" + symptomName + "]]></name>\n");
                                    xmlNotesBuilder.append("\t\t\t\t<value>" + symptomValue + "</value>\n");
                                    xmlNotesBuilder.append("\t\t\t\t</symptom>\n");
                                }
                            }

                            xmlNotesBuilder.append("\t\t\t</symptoms>\n");
                        }
                    }

                    // The weight tag is always present: the stored value when shared, zero
                    // otherwise.
                    if (sharedSettings.contains(STR_WEIGHT)) // condition for weight
                    {
                        float weight = c.getFloat(c.getColumnIndex("weight"));
                        xmlNotesBuilder.append("\t\t\t<weight>" + weight + "</weight>\n");
                    }
                    else
                    {
                        xmlNotesBuilder.append("\t\t\t<weight>0</weight>\n");
                    }

                    // Pills are omitted entirely when not shared, as are symptoms and moods.
                    if (sharedSettings.contains(STR_PILLS)) //condition for pills
                    {
                        String pills = c.getColumnIndex("pills") == -1 ? "" : c.getString(c.getColumnIndex("pills"));

                        if (pills.length() > 0)
                        {
                            xmlNotesBuilder.append("\t\t\t<pills>\n");
                            String[] pillIds = pills.split(",");

                            for (int i = 0; i < pillIds.length; i++)
                            {
                                String pillName = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPillNameById(pillIds[i]);
                                xmlNotesBuilder.append("\t\t\t\t<pill><![CDATA[" + pillName + "]]></pill>\n");
                            }

                            xmlNotesBuilder.append("\t\t\t</pills>\n");
                        }
                    }

                    // The notes setting controls both the remark and the pregnancy section.
                    if (sharedSettings.contains(STR_NOTES)) //condition for remark / notes
                    {
                        String remark = c.getString(c.getColumnIndex("remark"));
                        if (remark.length() > 0)
                        {
                            xmlNotesBuilder.append("\t\t\t<remark><![CDATA[" + remark + "]]></remark>\n");
                        }

                        PregnancyInfo pregnancyInfo = notes2.getPregnancyInfo();
                        if (pregnancyInfo != null)
                        {
                            xmlNotesBuilder.append(pregnancyInfo.getXMLBackupString());
                        }
                    }
                    // Lifestyle XML needs both the sharing choice and a parsed Lifestyle, which
                    // exists whenever other_data was non-null.
                    if (sharedSettings.contains(STR_LIFESTYLE) && notes2.getLifestyleNote() != null) //condition for lifestyle
                    {
                        xmlNotesBuilder.append(notes2.getLifestyleNote().getXMLBackupString());
                    }

                    // Close xml content for this note
                    xmlNotesBuilder.append("\t\t</note>\n");
                }

                c.close();
            }
        }

        // Contains only note elements, and is empty when there is no database or no row in range.
        return xmlNotesBuilder.toString();
    }

    /**
     * Returns a note built from the first row for the day, or null when there is no database or no
     * row.
     */
    public static Ptnotes2 getNotesForDay(int yyyymmdd)
    {
        SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (database != null)
        {
            //Obtain all contents used for notes
            final Cursor c = database.rawQuery("SELECT * from ptnotes2 WHERE yyyymmdd=" + yyyymmdd, null);

            if (c != null)
            {
                // returns only one..
                if (c.moveToNext())
                {
                    // Reads the same columns, with the same missing-column defaults, as
                    // getPtnotes2Between.
                    int id = c.getColumnIndex("_id") == -1?0:c.getInt(c.getColumnIndex("_id"));
                    yyyymmdd = c.getColumnIndex("yyyymmdd") == -1?0:c.getInt(c.getColumnIndex("yyyymmdd"));

                    int intimate = c.getColumnIndex("intimate")==-1?0:c.getInt(c.getColumnIndex("intimate"));
                    String remark = c.getColumnIndex("remark")==-1?"":c.getString(c.getColumnIndex("remark"));
                    float weight = c.getColumnIndex("weight")==-1?0:c.getFloat(c.getColumnIndex("weight"));
                    float temp = c.getColumnIndex("temp")==-1?0:c.getFloat(c.getColumnIndex("temp"));
                    String symptoms = c.getColumnIndex("symptoms")==-1?"":c.getString(c.getColumnIndex("symptoms"));
                    String moods = c.getColumnIndex("moods")==-1?"":c.getString(c.getColumnIndex("moods"));
                    String pills = c.getColumnIndex("pills")==-1?"":c.getString(c.getColumnIndex("pills"));
                    int cm = c.getColumnIndex("cm")==-1?0:c.getInt(c.getColumnIndex("cm"));
                    int co_position = c.getColumnIndex("co_position")==-1?0:c.getInt(c.getColumnIndex("co_position"));
                    int co_texture = c.getColumnIndex("co_texture")==-1?0:c.getInt(c.getColumnIndex("co_texture"));
                    int co_opening = c.getColumnIndex("co_opening")==-1?0:c.getInt(c.getColumnIndex("co_opening"));
                    int pill = c.getColumnIndex("pill")==-1?0:c.getInt(c.getColumnIndex("pill"));
                    String otherData = c.getColumnIndex("other_data")==-1?"":c.getString(c.getColumnIndex("other_data"));

                    // Closed before building the note, since every value has already been copied
                    // out of the cursor.
                    c.close();

                    return new Ptnotes2(id, yyyymmdd, intimate, remark, weight, temp, symptoms, moods, pills, cm, co_position, co_texture, co_opening, pill, otherData);
                }

                // Reached when the day has no row; the cursor is closed before falling through to
                // the null result.
                c.close();
            }
        }

        return null;
    }

    /**
     * Today's key comes from CommonUtils, so this matches the day key format used by
     * getNotesForDay.
     */
    public static Ptnotes2 getNotesForToday()
    {
        return getNotesForDay(CommonUtils.getTodayYyyyMmDd());
    }

    // Symptom notes from the last period start until today
    public static ArrayList<String> getSymptomsNotesForTheCurrentCycle()
    {
        // Returns raw symptom strings, one per row with non-empty symptoms, from the last period
        // start through today inclusive. The list is empty when there is no recorded period start
        // or no database.
        ArrayList<String> symptomsNotes = new ArrayList<>();

        //Get yyyymmdd of the last period start
        Periods lastPeriodStartRecord = Periods.getLastPeriodStart();

        if (lastPeriodStartRecord != null)
        {
            // The last period start's day key becomes the lower bound of the query.
            int lastPeriodStartYyyymmdd = lastPeriodStartRecord.getYyyymmdd();

            // Obtain todays yyyymmdd...
            int todayYyyymmdd = CommonUtils.getTodayYyyyMmDd();


            //Open database
            NewDatabaseUtilities databaseUtilities = ApplicationPeriodTrackerLite.getDatabaseUtilities();

            if (databaseUtilities.getDatabase() != null)
            {
                //Retrieve the contents of the cursor
                Cursor c = databaseUtilities.getDatabase().rawQuery("SELECT * from ptnotes2 WHERE yyyymmdd BETWEEN ? AND ?", new String[]{lastPeriodStartYyyymmdd + "", todayYyyymmdd + ""});

                String symptoms;

                if (c != null)
                {
                    while (c.moveToNext())
                    {
                        // NULL and empty symptom values are skipped, so the list may be shorter
                        // than the number of rows in range.
                        symptoms = c.getString(c.getColumnIndex("symptoms"));

                        if (symptoms != null && symptoms.length() > 0)
                        {
                            symptomsNotes.add(symptoms);
                        }
                    }

                    c.close();
                }
            }
        }

        return symptomsNotes;
    }

    // Mood notes from the last period start until today
    public static ArrayList<String> getMoodsNotesForTheCurrentCycle()
    {
        // Same range and rules as getSymptomsNotesForTheCurrentCycle, collecting raw mood-id
        // strings instead.
        ArrayList<String> moodsNotes = new ArrayList<>();

        //Get yyyymmdd of the last period start
        Periods lastPeriodStartRecord = Periods.getLastPeriodStart();

        if (lastPeriodStartRecord != null)
        {
            int lastPeriodStartYyyymmdd = lastPeriodStartRecord.getYyyymmdd();

            // Obtain todays yyyymmdd...
            int todayYyyymmdd = CommonUtils.getTodayYyyyMmDd();


            //Open database
            NewDatabaseUtilities databaseUtilities = ApplicationPeriodTrackerLite.getDatabaseUtilities();

            if (databaseUtilities.getDatabase() != null)
            {
                //Retrieve the contents of the cursor
                Cursor c = databaseUtilities.getDatabase().rawQuery("SELECT * from ptnotes2 WHERE yyyymmdd BETWEEN ? AND ?", new String[]{lastPeriodStartYyyymmdd + "", todayYyyymmdd + ""});

                String moods;

                if (c != null)
                {
                    while (c.moveToNext())
                    {
                        // NULL and empty mood values are skipped.
                        moods = c.getString(c.getColumnIndex("moods"));

                        if (moods != null && moods.length() > 0)
                        {
                            moodsNotes.add(moods);
                        }
                    }

                    c.close();
                }
            }
        }

        return moodsNotes;
    }

    /**
     * Collects the raw symptoms string of every row with non-empty symptoms, over all dates and in
     * query order.
     */
    public static ArrayList<String> getAllSymptomNotes()
    {
        ArrayList<String> allSymptomNotes = new ArrayList<>();

        NewDatabaseUtilities databaseUtilities = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        if (databaseUtilities.getDatabase() != null)
        {
            Cursor c = databaseUtilities.getDatabase().rawQuery("SELECT * from ptnotes2", null);

            if (c!= null)
            {
                String symptomString;

                while(c.moveToNext())
                {
                    symptomString = c.getString(c.getColumnIndex("symptoms"));
                    if (symptomString != null && symptomString.length() > 0)
                    {
                        allSymptomNotes.add(symptomString);
                    }
                }

                c.close();
            }
        }

        return allSymptomNotes;
    }

    /**
     * The lower bound is today minus 30 days, with Calendar handling month and year roll-over;
     * there is no upper bound, so rows dated after today are included too.
     */
    public static ArrayList<String> getSymptomNotesForPast30Days()
    {
        ArrayList<String> allSymptomNotes = new ArrayList<>();

        // Obtain 30 days from now
        Calendar past30DaysCalendar = CommonUtils.getTodayCalendar();
        past30DaysCalendar.add(Calendar.DAY_OF_MONTH, -30);

        // The comparison works on the integer key, which sorts correctly because its digits run
        // year, then month, then day.
        int past30DaysYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(past30DaysCalendar);

        //Open database
        NewDatabaseUtilities databaseUtilities = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        if (databaseUtilities.getDatabase() != null)
        {
            //Retrieve the contents of the cursor
            Cursor c = databaseUtilities.getDatabase().rawQuery("SELECT * from ptnotes2 WHERE yyyymmdd >= ?", new String[]{past30DaysYyyymmdd + ""});

            String symptomString;

            if (c != null)
            {
                while (c.moveToNext())
                {
                    symptomString = c.getString(c.getColumnIndex("symptoms"));
                    if (symptomString != null && symptomString.length() > 0)
                    {
                        allSymptomNotes.add(symptomString);
                    }
                }

                c.close();
            }
        }



        return allSymptomNotes;
    }

    // Gets all notes within a particular period. Different from the function below
    public static ArrayList<Ptnotes2> getPtnotes2Between(int startYyyymmdd, int endYyyymmdd)
    {
        // Returns fully parsed notes for an inclusive range in ascending day order, or an empty
        // list without a database.
        ArrayList<Ptnotes2> tempList = new ArrayList<>();

        NewDatabaseUtilities newDatabaseUtilities = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        if (newDatabaseUtilities.getDatabase() != null)
        {
            int id;
            int yyyymmdd;
            int intimate;
            String remark;
            float temp;
            float weight;
            String symptoms;
            String moods;
            String pills;
            int cm;
            int co_position;
            int co_texture;
            int co_opening;
            int pill;
            String otherData;

            Cursor c = newDatabaseUtilities.getDatabase().query("ptnotes2", null, "yyyymmdd BETWEEN ? AND ?",
                    new String[]{Integer.toString(startYyyymmdd), Integer.toString(endYyyymmdd)}, null, null, "yyyymmdd ASC");

            if (c != null)
            {
                while (c.moveToNext())
                {
                    id = c.getColumnIndex("_id")==-1?0:c.getInt(c.getColumnIndex("_id"));
                    yyyymmdd = c.getColumnIndex("yyyymmdd")==-1?0:c.getInt(c.getColumnIndex("yyyymmdd"));
                    intimate = c.getColumnIndex("intimate")==-1?0:c.getInt(c.getColumnIndex("intimate"));
                    remark = c.getColumnIndex("remark")==-1?"":c.getString(c.getColumnIndex("remark"));
                    weight = c.getColumnIndex("weight")==-1?0:c.getFloat(c.getColumnIndex("weight"));
                    temp = c.getColumnIndex("temp")==-1?0:c.getFloat(c.getColumnIndex("temp"));
                    symptoms = c.getColumnIndex("symptoms")==-1?"":c.getString(c.getColumnIndex("symptoms"));
                    moods = c.getColumnIndex("moods")==-1?"":c.getString(c.getColumnIndex("moods"));
                    pills = c.getColumnIndex("pills")==-1?"":c.getString(c.getColumnIndex("pills"));
                    cm = c.getColumnIndex("cm")==-1?0:c.getInt(c.getColumnIndex("cm"));
                    co_position = c.getColumnIndex("co_position")==-1?0:c.getInt(c.getColumnIndex("co_position"));
                    co_texture = c.getColumnIndex("co_texture")==-1?0:c.getInt(c.getColumnIndex("co_texture"));
                    co_opening = c.getColumnIndex("co_opening")==-1?0:c.getInt(c.getColumnIndex("co_opening"));
                    pill = c.getColumnIndex("pill")==-1?0:c.getInt(c.getColumnIndex("pill"));
                    otherData = c.getColumnIndex("other_data")==-1?"":c.getString(c.getColumnIndex("other_data"));

                    // Each row goes through the JSON-aware constructor, so the TTC, intimacy,
                    // pregnancy and lifestyle fields are filled as well.
                    tempList.add(new Ptnotes2(id, yyyymmdd, intimate, remark, weight, temp, symptoms, moods, pills, cm, co_position, co_texture, co_opening, pill, otherData));
                }

                c.close();
            }
        }

        return tempList;
    }


    // Gets the notes within a particular period that have lifestyle data
    public static ArrayList<Ptnotes2> getNotesWithLifestyleBetween(int startYyyymmdd, int endYyyymmdd)
    {
        // Only id, day and other_data are read; every other column field gets a zero or empty
        // placeholder, so callers should use only the JSON-backed data of these notes.
        ArrayList<Ptnotes2> tempList = new ArrayList<>();

        NewDatabaseUtilities newDatabaseUtilities = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        if (newDatabaseUtilities.getDatabase() != null)
        {
            int id;
            int yyyymmdd;
            String otherData;

            Cursor c = newDatabaseUtilities.getDatabase().query("ptnotes2", null, "yyyymmdd BETWEEN ? AND ?",
                    new String[]{Integer.toString(startYyyymmdd), Integer.toString(endYyyymmdd)}, null, null, "yyyymmdd ASC");

            if (c != null)
            {
                while (c.moveToNext())
                {
                    id = c.getColumnIndex("_id")==-1?0:c.getInt(c.getColumnIndex("_id"));
                    yyyymmdd = c.getColumnIndex("yyyymmdd")==-1?0:c.getInt(c.getColumnIndex("yyyymmdd"));
                    otherData = c.getColumnIndex("other_data")==-1?"":c.getString(c.getColumnIndex("other_data"));

                    Ptnotes2 ptnotes2 = new Ptnotes2(id, yyyymmdd, 0, "", 0, 0, "", "", "", 0, 0, 0, 0, 0, otherData);

                    // Rows whose Lifestyle has no contents are dropped.
                    if (ptnotes2.hasLifestyleData())
                    {
                        tempList.add(ptnotes2);
                    }
                }

                c.close();
            }
        }

        return tempList;
    }


    // Gets the total steps of every note that has step notes
    public static ArrayList<Integer> getAllTotalStepNotes()
    {
        // Holds one total per row that has step entries, in cursor order and with no day attached,
        // so a list position does not identify a date. The list is empty without a database.
        ArrayList<Integer> allTotalSteps = new ArrayList<>();


        //Obtain all contents of ptnotes2
        final Cursor c = getOtherDataCursorFromDB();
        String otherData;

        if (c != null)
        {
            while (c.moveToNext())
            {
                otherData = c.getString(c.getColumnIndex("other_data"));
                // Rows with NULL or empty other_data are skipped before any parsing.
                if (otherData != null && otherData.length() > 0)
                {
                    Ptnotes2 notes2 = new Ptnotes2();
                    // Parses only the lifestyle part, which always leaves a Lifestyle instance, so
                    // getLifestyleNote() below is not null.
                    notes2.getLifestyleInfoAttributes(otherData);
                    // Rows without step entries are skipped rather than counted as zero, so the
                    // list length equals the number of rows that have step entries.
                    if (notes2.getLifestyleNote().getStepNoteList().size() > 0)
                    {
                        allTotalSteps.add(notes2.getLifestyleNote().getTotalSteps());
                    }
                }
            }

            //Close cursor
            c.close();
        }


        return allTotalSteps;
    }

    // Gets the total sleep of every note that has sleep notes
    public static ArrayList<Long> getAllTotalSleepNotes()
    {
        // Same scan as getAllTotalStepNotes, keeping each sleep total as a Long for rows with
        // sleep entries.
        ArrayList<Long> allTotalSleep = new ArrayList<>();


        //Obtain all contents of ptnotes2
        final Cursor c = getOtherDataCursorFromDB();
        String otherData;

        if (c != null)
        {
            while (c.moveToNext())
            {
                otherData = c.getString(c.getColumnIndex("other_data"));
                if (otherData != null && otherData.length() > 0)
                {
                    Ptnotes2 notes2 = new Ptnotes2();
                    // Only the lifestyle section is parsed.
                    notes2.getLifestyleInfoAttributes(otherData);
                    if (notes2.getLifestyleNote().getSleepNoteList().size() > 0)
                    {
                        allTotalSleep.add(notes2.getLifestyleNote().getTotalSleep());
                    }
                }
            }

            //Close cursor
            c.close();
        }


        return allTotalSleep;
    }

    // Gets the total calories consumed of every note that has nutrition notes
    public static ArrayList<Float> getAllTotalNutritionNotes()
    {
        // Same scan, keeping calories consumed for rows with nutrition entries.
        ArrayList<Float> allTotalNutrition = new ArrayList<>();


        //Obtain all contents of ptnotes2
        final Cursor c = getOtherDataCursorFromDB();
        String otherData;

        if (c != null)
        {
            while (c.moveToNext())
            {
                otherData = c.getString(c.getColumnIndex("other_data"));
                if (otherData != null && otherData.length() > 0)
                {
                    Ptnotes2 notes2 = new Ptnotes2();
                    notes2.getLifestyleInfoAttributes(otherData);
                    // Rows without nutrition entries add nothing.
                    if (notes2.getLifestyleNote().getNutritionNoteList().size() > 0)
                    {
                        allTotalNutrition.add(notes2.getLifestyleNote().getTotalCaloriesConsumed());
                    }
                }
            }

            //Close cursor
            c.close();
        }


        return allTotalNutrition;
    }


    // Gets the total water amount of every note that has water notes
    public static ArrayList<Integer> getAllTotalWaterNotes()
    {
        // Same scan, keeping the water total for rows with water entries.
        ArrayList<Integer> allTotalWaterInMilliliters = new ArrayList<>();


        //Obtain all contents of ptnotes2
        final Cursor c = getOtherDataCursorFromDB();
        String otherData;

        if (c != null)
        {
            while (c.moveToNext())
            {
                otherData = c.getString(c.getColumnIndex("other_data"));
                if (otherData != null && otherData.length() > 0)
                {
                    Ptnotes2 notes2 = new Ptnotes2();
                    notes2.getLifestyleInfoAttributes(otherData);
                    // Rows without water entries add nothing.
                    if (notes2.getLifestyleNote().getWaterNoteList().size() > 0)
                    {
                        allTotalWaterInMilliliters.add(notes2.getLifestyleNote().getTotalWaterAmount());
                    }
                }
            }

            //Close cursor
            c.close();
        }


        return allTotalWaterInMilliliters;
    }


    // Gets the total calories burned of every note that has exercise notes
    public static ArrayList<Float> getAllTotalExerciseCaloriesBurnedNotes()
    {
        // Same scan, keeping calories burned for rows with exercise entries.
        ArrayList<Float> allTotalExerciseCalories = new ArrayList<>();


        //Obtain all contents of ptnotes2
        final Cursor c = getOtherDataCursorFromDB();
        String otherData;

        if (c != null)
        {
            while (c.moveToNext())
            {
                otherData = c.getString(c.getColumnIndex("other_data"));
                if (otherData != null && otherData.length() > 0)
                {
                    Ptnotes2 notes2 = new Ptnotes2();
                    notes2.getLifestyleInfoAttributes(otherData);
                    if (notes2.getLifestyleNote().getExerciseNoteList().size() > 0)
                    {
                        allTotalExerciseCalories.add(notes2.getLifestyleNote().getTotalCaloriesBurned());
                    }
                }
            }

            //Close cursor
            c.close();
        }


        return allTotalExerciseCalories;
    }

    // Gets the total exercise minutes of every note that has exercise notes
    public static ArrayList<Float> getAllTotalExerciseMinutes()
    {
        // Same scan, keeping exercise minutes for rows with exercise entries, using the same
        // inclusion test as getAllTotalExerciseCaloriesBurnedNotes.
        ArrayList<Float> allTotalExerciseMinutes = new ArrayList<>();


        //Obtain all contents of ptnotes2
        final Cursor c = getOtherDataCursorFromDB();
        String otherData;

        if (c != null)
        {
            while (c.moveToNext())
            {
                otherData = c.getString(c.getColumnIndex("other_data"));
                if (otherData != null && otherData.length() > 0)
                {
                    Ptnotes2 notes2 = new Ptnotes2();
                    notes2.getLifestyleInfoAttributes(otherData);
                    if (notes2.getLifestyleNote().getExerciseNoteList().size() > 0)
                    {
                        allTotalExerciseMinutes.add(notes2.getLifestyleNote().getTotalExerciseMinutes());
                    }
                }
            }

            //Close cursor
            c.close();
        }


        return allTotalExerciseMinutes;
    }

    // Returns the first note of the day that has lifestyle data
    public static Ptnotes2 getLifestyleNotesForDay(int yyyymmdd)
    {
        // Scans every row for the day and returns the first whose Lifestyle has contents, with the
        // other column fields blanked as in getNotesWithLifestyleBetween.
        SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (database != null)
        {
            //Obtain all contents used for notes
            final Cursor c = database.rawQuery("SELECT * from ptnotes2 WHERE yyyymmdd=?", new String[]{yyyymmdd + ""});

            if (c != null)
            {
                // Loops, rather than reading one row, so that a lifestyle-free row for the same
                // day does not hide a later one that has lifestyle data.
                while (c.moveToNext())
                {
                    int id = c.getColumnIndex("_id") == -1?0:c.getInt(c.getColumnIndex("_id"));
                    yyyymmdd = c.getColumnIndex("yyyymmdd") == -1?0:c.getInt(c.getColumnIndex("yyyymmdd"));

                    String otherData = c.getColumnIndex("other_data")==-1?"":c.getString(c.getColumnIndex("other_data"));
                    Ptnotes2 ptnotes2 = new Ptnotes2(id, yyyymmdd, 0, "", 0, 0, "", "", "", 0, 0, 0, 0, 0, otherData);

                    if (ptnotes2.hasLifestyleData())
                    {
                        // Closed before the early return, since that exit skips the close after
                        // the loop.
                        c.close();
                        return ptnotes2;
                    }
                }

                c.close();
            }
        }

        // Reached when there is no database or no row for the day has lifestyle contents.
        return null;
    }


    // This method is for obtaining all contents of other data..
    public static Cursor getOtherDataCursorFromDB()
    {
        //Open database
        NewDatabaseUtilities databaseUtilities = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        //Retrieve the contents of the cursor
        return databaseUtilities.getDatabase() != null?databaseUtilities.getDatabase().rawQuery("SELECT * from ptnotes2", null):null;
    }

}
