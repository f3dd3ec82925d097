/*
 * Turns an XML backup, read through an XmlPullParser, into the tracker's record objects: periods,
 * symptoms, moods, pills, notes, ovulations, Fitbit exercises and database key/value pairs. Each
 * public list method expects the parser to sit on its container start tag. It walks the children,
 * passes each recognised child to a single-record reader, skips anything else, and returns at the
 * container's end tag. Record readers collect child text through readElement, parse numbers and
 * build an object only when the required fields are present; otherwise they return null, and the
 * list method drops that record. Every method shares the same parser cursor and leaves it on the
 * end tag of what it consumed, which the callers' loops depend on; NumberFormatException and
 * parser exceptions are not caught here and propagate to the caller.
 */
package com.solberix.tracker.utils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.FitbitExercise;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Nutrition;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.PregnancyInfo;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.container.Step;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.ttc.other.TTCOvulation;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stateless holder of static parsing methods; the only thing the methods share is the
 * XmlPullParser passed to them, so reading two sections means calling their methods one after the
 * other on the same parser, each starting on its section's start tag.
 */
public class XmlUtils
{
    /**
     * Routes every trace message through DisplayLogger under one fixed tag, passing false as the
     * first argument on every call.
     */
    private static void printLog(String log)
    {
        DisplayLogger.instance().debugLog(false,"**** XMLUtils",log);
    }

    /**
     * Consumes the current element and all of its descendants, so an unrecognised child cannot end
     * a caller's loop early by exposing its own END_TAG. It returns with the parser on the END_TAG
     * that matches the start tag it began on.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // Precondition: the parser must be on a START_TAG. Every caller in this class checks the
        // event type first, so from these paths the exception cannot fire.
        if (parser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }
        // Depth counts open elements, starting with the one being skipped. For <a><b/></a> the
        // events are START b (2), END b (1), END a (0), and the loop stops on a's end tag.
        int depth = 1;

        // Text and other event kinds do not change the depth; only start and end tags are counted.
        while (depth != 0)
        {
            switch (parser.next())
            {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }

    /**
     * Reads a text-only element named name and leaves the parser on its end tag, which is the
     * position the child loops in this class expect. It returns null for an empty element, so
     * callers test for null before parsing numbers.
     */
    private static String readElement(XmlPullParser parser, String name) throws Exception
    {
        // Fails with XmlPullParserException if the cursor is not on <name>, which catches a caller
        // passing the wrong tag.
        parser.require(XmlPullParser.START_TAG, null, name);

        // readData moves the cursor to the closing tag, or stops inside the element if the element
        // holds a child instead of text.
        String elementValue = readData(parser);

        // If the element contained a child element rather than text, the cursor is on that child's
        // start tag and this check throws.
        parser.require(XmlPullParser.END_TAG, null, name);

        return elementValue;
    }

    /**
     * Returns the text content of the element whose start tag is current, or null when the next
     * event is not text (an empty element or a nested child).
     */
    private static String readData(XmlPullParser parser) throws Exception
    {
        String result = null;

        // For <x></x> or <x/> the next event is the END_TAG itself, so result stays null and the
        // cursor is already where readElement requires it.
        if (parser.next() == XmlPullParser.TEXT)
        {
            result = parser.getText();
            // Moves past the text to the next tag, skipping whitespace; for a text-only element
            // this is its END_TAG.
            parser.nextTag();
        }

        return result;
    }


    /**
     * Entry point for the key/value section: requires <db_infos>, collects one DbInfo per complete
     * <db_info> child, and returns with the cursor on </db_infos>.
     */
    public static ArrayList<DbInfo> getDbInfoList(XmlPullParser parser) throws Exception
    {
        printLog("getDbInfoList");

        ArrayList<DbInfo> dbInfoList = new ArrayList<>();

        // The parser must already be on this start tag; the caller is responsible for positioning
        // it.
        parser.require(XmlPullParser.START_TAG, null, "db_infos");

        // Because each child is fully consumed by getDbInfo or skip, the first END_TAG seen at
        // this level is the container's own closing tag, which ends the loop.
        while (parser.next() != XmlPullParser.END_TAG)
        {
            // Whitespace text between elements arrives as TEXT events and is ignored here.
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            // Tag names are matched exactly and case-sensitively.
            if (parser.getName().equals("db_info"))
            {
                DbInfo dbInfo = getDbInfo(parser);

                // Incomplete entries come back as null and are left out rather than added with
                // missing fields.
                if(dbInfo != null)
                    dbInfoList.add(dbInfo);
            }
            else
            {
                // Unknown children are consumed whole so their content cannot be mistaken for
                // db_info entries.
                skip(parser);
            }
        }

        return dbInfoList;
    }

    /**
     * Reads <key> and <value> in any order; a later duplicate tag overwrites the earlier value.
     * Both must be non-null for a DbInfo to be built.
     */
    private static DbInfo getDbInfo(XmlPullParser parser) throws Exception
    {
        printLog("getDbInfo");
        String key = null;
        String value = null;

        parser.require(XmlPullParser.START_TAG, null, "db_info");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            printLog("getDbInfo->" + name);

            if (name.equals("key"))
            {
                key = readElement(parser, name);
            }
            else if (name.equals("value"))
            {
                value = readElement(parser, name);
            }
            else
            {
                skip(parser);
            }
        }

        printLog("getDbInfo:key=" + key);
        printLog("getDbInfo:value=" + value);

        DbInfo dbInfo = null;

        // An empty <key/> or <value/> gives null from readElement, so such an entry is dropped.
        if(key != null && value != null)
        {
            // The leading 0 is passed as the first constructor argument, as with the other records
            // built in this class.
            dbInfo = new DbInfo(0, key, value);
        }

        return dbInfo;
    }

    /**
     * Entry point for the period section: requires <periods> and returns the <period> records that
     * have a date, in document order.
     */
    public static ArrayList<Periods> getPeriods(XmlPullParser parser) throws Exception
    {
        printLog("getPeriods");

        ArrayList<Periods> tempList = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, null, "periods");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            printLog("getPeriods->" + name);

            if (name.equals("period"))
            {
                Periods newPeriod = getPeriod(parser);

                if(newPeriod != null)
                    tempList.add(newPeriod);
            }
            else
            {
                skip(parser);
            }
        }

        return tempList;
    }

    /**
     * Builds one Periods from <type> and <yyyymmdd>. Only the date is required; a missing type
     * stays -1.
     */
    private static Periods getPeriod(XmlPullParser parser) throws Exception
    {
        printLog("getPeriod");

        // -1 marks "not found"; an empty or absent <yyyymmdd> leaves it there and the period is
        // dropped.
        int newDate = -1;
        int newType = -1;

        parser.require(XmlPullParser.START_TAG, null, "period");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if (name.equals("type"))
            {
                String typeStr = readElement(parser, name);

                if (typeStr != null)
                {
                    // Non-numeric text throws NumberFormatException, which aborts the whole import
                    // rather than just this record.
                    newType = Integer.parseInt(typeStr);
                }
            }
            else if (name.equals("yyyymmdd"))
            {
                String dateStr = readElement(parser, name);

                if (dateStr != null)
                {
                    newDate = Integer.parseInt(dateStr);
                }
            }
            else
            {
                skip(parser);
            }
        }

        printLog("getPeriod->" + newDate);

        Periods newPeriod = null;

        // Example: <period><yyyymmdd>20230105</yyyymmdd></period> yields a Periods with type -1
        // and date 20230105; a period with only <type> returns null.
        if(newDate != -1)
        {
            // 0.0 is passed for the third argument on every imported period.
            newPeriod = new Periods(0, newType, 0.0, newDate);
        }

        return newPeriod;
    }

    /**
     * Entry point for symptom definitions: requires <symptoms> and collects each complete
     * <symptom>. This is a different shape from the per-note <symptoms> handled by
     * getSymptomsForNotes.
     */
    public static ArrayList<Symptoms> getSymptoms(XmlPullParser parser) throws Exception
    {
        printLog("getSymptoms");

        ArrayList<Symptoms> tempList = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, null, "symptoms");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            printLog("getSymptoms->" + name);

            if (name.equals("symptom"))
            {
                Symptoms newSymptom = getSymptom(parser);

                if(newSymptom != null)
                    tempList.add(newSymptom);
            }
            else
            {
                skip(parser);
            }
        }

        return tempList;
    }

    /**
     * Reads one symptom definition; all five of name, value_map, image_name, hidden and custom
     * must be present, otherwise null is returned.
     */
    public static Symptoms getSymptom(XmlPullParser parser) throws Exception
    {

        String name = null;
        String value_map = null;
        String image_name = null;
        String hidden = null;
        String custom = null;

        parser.require(XmlPullParser.START_TAG, null, "symptom");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String tagName = parser.getName();

            if (tagName.equals("name"))
            {
                name = readElement(parser, tagName);
            }
            else if (tagName.equals("value_map"))
            {
                value_map = readElement(parser, tagName);
            }
            else if (tagName.equals("image_name"))
            {
                image_name = readElement(parser, tagName);
            }
            else if (tagName.equals("hidden"))
            {
                hidden = readElement(parser, tagName);
            }
            else if (tagName.equals("custom"))
            {
                custom = readElement(parser, tagName);
            }
            else
            {
                skip(parser);
            }
        }

        Symptoms newSymptom = null;

        // An empty element for any of the five fields yields null and rejects the whole symptom.
        if (name != null && value_map != null && image_name != null && hidden != null && custom != null)
        {
            // Hyphens in the image name become underscores, e.g. "a-b-c" becomes "a_b_c". The
            // flags map "0" to 0 and any other text ("1", "yes", "2") to 1.
            newSymptom = new Symptoms(0, name, value_map, image_name.replace("-", "_"), hidden.equals("0") ? 0 : 1, custom.equals("0") ? 0 : 1);
        }

        return newSymptom;
    }


    /**
     * Entry point for mood definitions: requires <moods> and collects each complete <mood>.
     */
    public static ArrayList<Moods> getMoods(XmlPullParser parser) throws Exception
    {

        ArrayList<Moods> tempList = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, null, "moods");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();


            if (name.equals("mood"))
            {
                Moods newMood = getMood(parser);

                if(newMood != null)
                    tempList.add(newMood);
            }
            else
            {
                skip(parser);
            }
        }

        return tempList;
    }

    /**
     * Reads one mood definition; name, image_name, hidden and custom are all required.
     */
    public static Moods getMood(XmlPullParser parser) throws Exception
    {
        String name = null;
        String image_name = null;
        String hidden = null;
        String custom = null;

        parser.require(XmlPullParser.START_TAG, null, "mood");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String tagName = parser.getName();

            if (tagName.equals("name"))
            {
                name = readElement(parser, tagName);
            }
            else if (tagName.equals("image_name"))
            {
                image_name = readElement(parser, tagName);
            }
            else if (tagName.equals("hidden"))
            {
                hidden = readElement(parser, tagName);
            }
            else if (tagName.equals("custom"))
            {
                custom = readElement(parser, tagName);
            }
            else
            {
                skip(parser);
            }
        }

        Moods newMood = null;

        if (name != null && image_name != null && hidden != null && custom != null)
        {
            // The constructor takes the flags before the image name, the reverse of the Symptoms
            // order above. The flags use the same "0" → 0, otherwise 1 mapping.
            newMood = new Moods(0, name, hidden.equals("0") ? 0 : 1, custom.equals("0") ? 0 : 1, image_name);
        }

        return newMood;
    }

    /**
     * Entry point for pill definitions: requires <pills> and collects each complete <pill>.
     */
    public static ArrayList<Pill> getPills(XmlPullParser parser) throws Exception
    {
        ArrayList<Pill> tempPillsList = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, null, "pills");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if (name.equals("pill"))
            {
                Pill importedPill = getPill(parser);

                if(importedPill != null)
                    tempPillsList.add(importedPill);
            }
            else
            {
                skip(parser);
            }
        }

        return tempPillsList;
    }

    /**
     * Reads one pill definition; name, image_name and hidden are required, and hidden maps "0" to
     * 0 and anything else to 1.
     */
    public static Pill getPill(XmlPullParser parser) throws Exception
    {

        String name = null;
        String image_name = null;
        String hidden = null;

        parser.require(XmlPullParser.START_TAG, null, "pill");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String tagName = parser.getName();

            if (tagName.equals("name"))
            {
                name = readElement(parser, tagName);
            }
            else if (tagName.equals("image_name"))
            {
                image_name = readElement(parser, tagName);
            }
            else if (tagName.equals("hidden"))
            {
                hidden = readElement(parser, tagName);
            }
            else
            {
                skip(parser);
            }
        }

        Pill newPill = null;

        if (name != null && image_name != null && hidden != null)
        {
            newPill = new Pill(0, name, hidden.equals("0") ? 0 : 1, image_name);
        }

        return newPill;
    }

    /**
     * Entry point for daily notes: requires <notes> and collects each <note> that carries a date.
     */
    public static ArrayList<Ptnotes2> getNotes(XmlPullParser parser) throws Exception
    {

        ArrayList<Ptnotes2> tempList = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, null, "notes");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if (name.equals("note"))
            {
                Ptnotes2 newNote = getNote(parser);

                if(newNote != null)
                    tempList.add(newNote);
            }
            else
            {
                skip(parser);
            }
        }

        return tempList;
    }

    /**
     * Builds one Ptnotes2 from a <note>, mixing scalar children read with readElement and nested
     * sections handed to their own readers. Every field starts at a default, so any tag may be
     * absent; only yyyymmdd is required.
     */
    private static Ptnotes2 getNote(XmlPullParser parser) throws Exception
    {
        Ptnotes2 newNote = null;

        // -1 means no date was found and the note will be discarded.
        int yyyymmdd = -1;
        int intimate = 0;
        String remark = "";
        float weight = 0;
        float temperature = 0;
        String symptoms = "";
        String moods = "";
        String pills = "";

        int pill = 0;
        // Cervical fields default to -1 while most other flags default to 0, so an absent cm or
        // co_* tag reaches Ptnotes2 as -1.
        int cm = -1;
        int co_position = -1;
        int co_texture = -1;
        int co_opening = -1;

        int ttc_opk = 0;
        int ttc_fm = 0;
        int ttc_fern = 0;
        int ttc_ovw = 0;
        int pregnancy_test = 0;

        int temp_hhmmss = 0;
        int temp_disregarded = 0;

        int intimate_protected = 0;
        int intimate_orgasm = 0;
        int intimate_position = 0;

        int ttc_artiInsem = 0;
        int ttc_intraInsem = 0;
        int ttc_vitro = 0;

        PregnancyInfo pInfo = null;

        // Created before the loop, so a note without any lifestyle section still carries a
        // non-null Lifestyle with nothing set on it.
        Lifestyle lifestyleNote = new Lifestyle();

        parser.require(XmlPullParser.START_TAG, null, "note");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            printLog("getNote->" + name);

            // The nested <symptoms>, <moods> and <pills> sections are flattened into
            // comma-separated id strings by the *ForNotes readers, which also leave the cursor on
            // the section's end tag.
            if (name.equals("symptoms"))
            {
                symptoms = getSymptomsForNotes(parser);
            }
            else if (name.equals("moods"))
            {
                moods = getMoodsForNotes(parser);
            }
            else if (name.equals("pills"))
            {
                pills = getPillsForNotes(parser);
            }
            else if (name.equalsIgnoreCase("yyyymmdd"))
            {
                // Only this tag and the nested sections below are matched ignoring case; the
                // scalar tags need exact lowercase names.
                String yMDStr = readElement(parser, name);

                if (yMDStr != null)
                    yyyymmdd = Integer.parseInt(yMDStr);
            }
            else if (name.equals("intimate"))
            {
                String intimateStr = readElement(parser, name);

                if (intimateStr != null)
                    intimate = Integer.parseInt(intimateStr);
            }
            else if (name.equals("remark"))
            {
                String remarkStr = readElement(parser, name);

                if (remarkStr != null)
                    remark = remarkStr;
            }
            else if (name.equals("pill"))
            {
                // <pill> here is a single numeric value, distinct from the <pills> list section
                // handled above.
                String pillStr = readElement(parser, name);

                if (pillStr != null)
                    pill = Integer.parseInt(pillStr);
            }
            else if (name.equals("cm"))
            {
                String cmStr = readElement(parser, name);

                if (cmStr != null)
                    cm = Integer.parseInt(cmStr);
            }
            else if (name.equals("co_position"))
            {
                String co_positionStr = readElement(parser, name);

                if (co_positionStr != null)
                    co_position = Integer.parseInt(co_positionStr);
            }
            else if (name.equals("co_texture"))
            {
                String co_textureStr = readElement(parser, name);

                if (co_textureStr != null)
                    co_texture = Integer.parseInt(co_textureStr);
            }
            else if (name.equals("co_opening"))
            {
                String co_openingStr = readElement(parser, name);

                if (co_openingStr != null)
                    co_opening = Integer.parseInt(co_openingStr);
            }
            else if (name.equals("weight"))
            {
                String weightStr = readElement(parser, name);

                if (weightStr != null)
                    weight = Float.parseFloat(weightStr);
            }
            else if (name.equals("temp"))
            {
                String tempStr = readElement(parser, name);

                if (tempStr != null)
                    temperature = Float.parseFloat(tempStr);
            }
            else if (name.equals("ttc_opk"))
            {
                // These ttc, test, temperature-time and intimate fields use a two-level guard:
                // null (empty element) keeps the default 0, an empty string is set to 0 instead of
                // reaching parseInt, and anything else is parsed.
                String ttc_opkStr = readElement(parser, name);

                if (ttc_opkStr != null)
                {
                    if (ttc_opkStr.length() > 0)
                        ttc_opk = Integer.parseInt(ttc_opkStr);
                    else
                        ttc_opk = 0;
                }
            }
            else if (name.equals("ttc_fm"))
            {
                String ttc_fmStr = readElement(parser, name);

                if (ttc_fmStr != null)
                {
                    if (ttc_fmStr.length() > 0)
                        ttc_fm = Integer.parseInt(ttc_fmStr);
                    else
                        ttc_fm = 0;
                }
            }
            else if (name.equals("ttc_ferning"))
            {
                String ttc_fernStr = readElement(parser, name);

                if (ttc_fernStr != null)
                {
                    if (ttc_fernStr.length() > 0)
                        ttc_fern = Integer.parseInt(ttc_fernStr);
                    else
                        ttc_fern = 0;
                }
            }
            else if (name.equals("ttc_ovw"))
            {
                String ttc_ovwStr = readElement(parser, name);

                if (ttc_ovwStr != null)
                {
                    if (ttc_ovwStr.length() > 0)
                        ttc_ovw = Integer.parseInt(ttc_ovwStr);
                    else
                        ttc_ovw = 0;
                }
            }
            else if (name.equals("ttc_artiinsem"))
            {
                String artiInsemStr = readElement(parser, name);

                if (artiInsemStr != null)
                {
                    if (artiInsemStr.length() > 0)
                        ttc_artiInsem = Integer.parseInt(artiInsemStr);
                    else
                        ttc_artiInsem = 0;
                }
            }
            else if (name.equals("ttc_intrainsem"))
            {
                String intraInsemStr = readElement(parser, name);

                if (intraInsemStr != null)
                {
                    if (intraInsemStr.length() > 0)
                        ttc_intraInsem = Integer.parseInt(intraInsemStr);
                    else
                        ttc_intraInsem = 0;
                }
            }
            else if (name.equals("ttc_vitro"))
            {
                String vitroStr = readElement(parser, name);

                if (vitroStr != null)
                {
                    if (vitroStr.length() > 0)
                        ttc_vitro = Integer.parseInt(vitroStr);
                    else
                        ttc_vitro = 0;
                }
            }
            else if (name.equals("pregnancy_test"))
            {
                String prgnyTestStr = readElement(parser, name);

                if (prgnyTestStr != null)
                {
                    if (prgnyTestStr.length() > 0)
                        pregnancy_test = Integer.parseInt(prgnyTestStr);
                    else
                        pregnancy_test = 0;
                }
            }
            else if (name.equals("temp_hhmmss"))
            {
                String temp_hhmmssStr = readElement(parser, name);

                if (temp_hhmmssStr != null)
                {
                    if (temp_hhmmssStr.length() > 0)
                        temp_hhmmss = Integer.parseInt(temp_hhmmssStr);
                    else
                        temp_hhmmss = 0;
                }
            }
            else if (name.equals("temp_disregarded"))
            {
                String temp_disregardedStr = readElement(parser, name);

                if (temp_disregardedStr != null)
                {
                    if (temp_disregardedStr.length() > 0)
                        temp_disregarded = Integer.parseInt(temp_disregardedStr);
                    else
                        temp_disregarded = 0;
                }
            }
            else if (name.equals("intimate_protected"))
            {
                String intimate_protectedStr = readElement(parser, name);

                if (intimate_protectedStr != null)
                {
                    if (intimate_protectedStr.length() > 0)
                        intimate_protected = Integer.parseInt(intimate_protectedStr);
                    else
                        intimate_protected = 0;
                }
            }
            else if (name.equals("intimate_orgasm"))
            {
                String intimate_orgasmStr = readElement(parser, name);

                if (intimate_orgasmStr != null)
                {
                    if (intimate_orgasmStr.length() > 0)
                        intimate_orgasm = Integer.parseInt(intimate_orgasmStr);
                    else
                        intimate_orgasm = 0;
                }
            }
            else if (name.equals("intimate_position"))
            {
                String intimate_positionStr = readElement(parser, name);

                if (intimate_positionStr != null)
                {
                    if (intimate_positionStr.length() > 0)
                        intimate_position = Integer.parseInt(intimate_positionStr);
                    else
                        intimate_position = 0;
                }
            }
            else if (name.equalsIgnoreCase("pregnancy_info"))
            {
                // Returns null when the section has no meaningful values, and that null is passed
                // to setPregnancyInfo below.
                pInfo = getPregnancyInfoForNotes(parser);
            }
            else if (name.equalsIgnoreCase("exercise_infos"))
            {
                // A repeated section replaces the list set by an earlier one rather than merging
                // with it.
                lifestyleNote.setExerciseNoteList(getExercisesForNotes(parser));
            }
            else if(name.equalsIgnoreCase("nutrition_infos"))
            {
                lifestyleNote.setNutritionNoteList(getNutritionInfoListForNotes(parser));
            }
            else if(name.equalsIgnoreCase("sleep_infos"))
            {
                lifestyleNote.setSleepNoteList(getSleepListForNotes(parser));
            }
            else if(name.equalsIgnoreCase("step_infos"))
            {
                lifestyleNote.setStepNoteList(getStepListForNotes(parser));
            }
            else if(name.equalsIgnoreCase("water_infos"))
            {
                lifestyleNote.setWaterNoteList(getWaterListForNotes(parser));
            }
            else
            {
                skip(parser);
            }
        }

        printLog("getNote:adding note with yyyymmdd=" + yyyymmdd);

        // A note without a date has still been read to its end tag, so the cursor is correct for
        // the next sibling even though its content is discarded.
        if (yyyymmdd != -1)
        {
            newNote = new Ptnotes2(0, yyyymmdd, intimate, remark, weight, temperature, symptoms, moods, pills, cm, co_position,
                    co_texture, co_opening, pill, ttc_opk, ttc_fm, ttc_fern, ttc_ovw,
                    ttc_artiInsem, ttc_intraInsem, ttc_vitro,
                    pregnancy_test, temp_hhmmss, temp_disregarded,
                    intimate_protected, intimate_orgasm, intimate_position,
                    lifestyleNote);

            // Set after construction because the Ptnotes2 constructor has no pregnancy parameter;
            // pInfo may be null here.
            newNote.setPregnancyInfo(pInfo);
        }

        return newNote;
    }

    /**
     * Flattens a note's <symptoms> into "id:value" pairs joined by commas. For two symptoms that
     * resolve to ids 3 and 7 with values "2" and "1", the result is "3:2,7:1". An empty section
     * gives an empty string.
     */
    public static String getSymptomsForNotes(XmlPullParser parser) throws Exception
    {

        StringBuilder symptomsBuffer = new StringBuilder();

        // Requires the same tag name as getSymptoms; which reader applies depends only on whether
        // the section sits inside a <note>.
        parser.require(XmlPullParser.START_TAG, null, "symptoms");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if (name.equals("symptom"))
            {
                // Symptoms whose name is unknown to the database come back as null and are left
                // out of the string.
                String symptom = getSymptomForNotes(parser);

                if (symptom != null)
                {
                    symptomsBuffer.append(symptom);
                    symptomsBuffer.append(',');
                }
            }
            else
            {
                skip(parser);
            }
        }

        // Each kept entry was followed by a comma, so there is always exactly one trailing comma
        // to remove when the buffer is non-empty.
        String symptoms = symptomsBuffer.toString();

        if (symptoms.length() > 0)
            symptoms = symptoms.substring(0, symptoms.length() - 1);

        printLog("getSymptomsFromNotes:symptoms=" + symptoms);

        return symptoms;
    }

    /**
     * Converts one note symptom, given as <name> and <value> children, into "id:value" by looking
     * the name up in the application database. It returns null if either child is missing or the
     * lookup returns -1.
     */
    public static String getSymptomForNotes(XmlPullParser parser) throws Exception
    {
        String name = null;
        String value = null;

        parser.require(XmlPullParser.START_TAG, null, "symptom");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String tagName = parser.getName();

            printLog("getSymptomFromNotes:tag name=" + tagName);

            if (tagName.equals("name"))
            {
                name = readElement(parser, tagName);
            }
            else if (tagName.equals("value"))
            {
                value = readElement(parser, tagName);
            }
            else
            {
                skip(parser);
            }
        }

        String symptom = null;

        if (name != null && value != null)
        {
            // Depends on the application's database utilities, so this reader works only when
            // ApplicationPeriodTrackerLite has them available; the symptom name must already be
            // stored for the id to resolve.
            int symptomId = ApplicationPeriodTrackerLite.getDatabaseUtilities().getSymptomIdByName(name);

            if (symptomId != -1)
            {
                // The value text is copied unparsed, e.g. id 4 and value "2" give "4:2".
                symptom = symptomId + ":" + value;
            }
        }

        printLog("getSymptomForNotes:symptomString=" + symptom);

        return symptom;
    }

    /**
     * Flattens a note's <moods>, whose <mood> children hold plain names, into a comma-separated
     * list of mood ids such as "5,9".
     */
    public static String getMoodsForNotes(XmlPullParser parser) throws Exception
    {

        StringBuilder moodBuffer = new StringBuilder();

        parser.require(XmlPullParser.START_TAG, null, "moods");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if (name.equals("mood"))
            {
                // Null only when the <mood> element is empty; otherwise the looked-up id is
                // appended.
                String mood = getMoodForNotes(parser);

                if (mood != null)
                {
                    moodBuffer.append(mood);
                    moodBuffer.append(",");
                }
            }
            else
            {
                skip(parser);
            }
        }

        String mood = moodBuffer.toString();

        if (mood.length() > 0)
            mood = mood.substring(0, mood.length() - 1);

        printLog("getMoodsForNotes:tag mood=" + mood);

        return mood;
    }

    /**
     * Called with the cursor on a <mood> start tag; it reads the text as the mood name and returns
     * the id that getMoodIdByName gives, as decimal text.
     */
    public static String getMoodForNotes(XmlPullParser parser) throws Exception
    {
        String mood = null;
        String moodName = readElement(parser, "mood");

        if (moodName != null)
        {
            // Whatever id the lookup returns is converted, with no check on its value before it is
            // added to the list.
            int moodId = ApplicationPeriodTrackerLite.getDatabaseUtilities().getMoodIdByName(moodName);

            mood = "" + moodId;
        }

        return mood;
    }

    /**
     * Flattens a note's <pills>, whose <pill> children hold plain names, into comma-separated pill
     * ids, using the same trailing-comma trim as the symptom and mood readers.
     */
    public static String getPillsForNotes(XmlPullParser parser) throws Exception
    {
        StringBuilder pillsBuffer = new StringBuilder();

        parser.require(XmlPullParser.START_TAG, null, "pills");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if (name.equals("pill"))
            {
                String pillID = getPillForNotes(parser);

                if (pillID != null)
                {
                    pillsBuffer.append(pillID).append(",");
                }
            }
            else
            {
                skip(parser);
            }
        }

        String pill = pillsBuffer.toString();

        if (pill.length() > 0)
            pill = pill.substring(0, pill.length() - 1);

        return pill;
    }

    /**
     * Reads one <pill> name and returns the id from getPillIdByName as decimal text, or null for
     * an empty element.
     */
    public static String getPillForNotes(XmlPullParser parser) throws Exception
    {
        String pillStr = null;
        String pillName = readElement(parser, "pill");

        if (pillName != null)
        {
            int pillId = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPillIdByName(pillName);

            pillStr = "" + pillId;
        }

        return pillStr;
    }

    /**
     * Reads a note's <pregnancy_info> and returns a PregnancyInfo only if at least one field
     * differs from its default; a section with all defaults or no known children yields null.
     */
    private static PregnancyInfo getPregnancyInfoForNotes(XmlPullParser parser) throws Exception
    {
        PregnancyInfo pInfo = null;
        float weight = 0;
        float height = 0;
        int gender = 0;
        String baby_name = "";
        String note = "";
        // -1 is the "not given" marker, so an explicit delivery_status of 0 is enough on its own
        // to create a PregnancyInfo.
        int deliveryStatus = -1;

        parser.require(XmlPullParser.START_TAG, null, "pregnancy_info");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            printLog("getPregnancyInfoForNotes:tag name=" + name);

            if (name.equals("baby_weight"))
            {
                String weightStr = readElement(parser, name);

                if (weightStr != null)
                    weight = Float.parseFloat(weightStr);
            }
            else if (name.equals("baby_height"))
            {
                String heightStr = readElement(parser, name);

                if (heightStr != null)
                    height = Float.parseFloat(heightStr);
            }
            else if (name.equals("baby_gender"))
            {
                String genderStr = readElement(parser, name);

                if (genderStr != null)
                    gender = Integer.parseInt(genderStr);
            }
            else if (name.equals("baby_name"))
            {
                String nameStr = readElement(parser, name);

                if (nameStr != null)
                    baby_name = nameStr;
            }
            else if (name.equals("baby_note"))
            {
                String noteStr = readElement(parser, name);

                if (noteStr != null)
                    note = noteStr;
            }
            else if (name.equals("delivery_status"))
            {
                String deliveryStatusStr = readElement(parser, name);

                if (deliveryStatusStr != null)
                    deliveryStatus = Integer.parseInt(deliveryStatusStr);
            }
            else
            {
                skip(parser);
            }
        }

        // Example: only <baby_gender>2</baby_gender> present gives gender != 0 and builds the
        // object; zero weight and height with empty strings and no status give null.
        if (baby_name.length() > 0 || note.length() > 0 || weight > 0 || height > 0 || gender != 0 || deliveryStatus != -1)
        {
            pInfo = new PregnancyInfo();
            pInfo.setDetails(baby_name, weight, height, gender, note, deliveryStatus);
        }

        return pInfo;
    }

    /**
     * Collects a note's <exercise_info> entries; null results from getExerciseForNotes are left
     * out.
     */
    public static ArrayList<Exercise> getExercisesForNotes(XmlPullParser parser) throws Exception
    {
        ArrayList<Exercise> exerciseInfo = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, null, "exercise_infos");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if (name.equals("exercise_info"))
            {
                Exercise MyExerciseInfo = getExerciseForNotes( parser );

                if(MyExerciseInfo != null)
                    exerciseInfo.add(MyExerciseInfo);
            }
            else
            {
                skip(parser);
            }
        }

        return exerciseInfo;
    }

    /**
     * Reads one exercise entry. The type value picks which of Exercise's property setters receives
     * the other fields, and fields belonging to other types are read but ignored.
     */
    public static Exercise getExerciseForNotes(XmlPullParser parser) throws Exception
    {
        float calories = 0;
        float minutes = 0;
        // -1 means no type was given; it also takes part in the build condition below.
        int type = -1;
        int stdId = 0;
        int hkType = -1;
        int computeMode = 0;
        String name = "";
        // Empty strings are the defaults, but the two Fitbit ids below are assigned straight from
        // readElement, so an empty element sets them to null.
        String fbLogId = "", fbActId= "";

        parser.require(XmlPullParser.START_TAG, null, "exercise_info");

        while (parser.next() != XmlPullParser.END_TAG)
        {

            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String tagName = parser.getName();

            printLog("getExerciseForNotes:tag name=" + tagName);

            if (tagName.equals("minutes"))
            {
                String minuteStr = readElement(parser, tagName);

                if (minuteStr != null)
                    minutes = Float.parseFloat(minuteStr);
            }
            else if (tagName.equals("calories"))
            {
                String caloriesStr = readElement(parser, tagName);

                if (caloriesStr != null)
                    calories = Float.parseFloat(caloriesStr);
            }
            else if (tagName.equals("type"))
            {
                String typeStr = readElement(parser, tagName);

                if (typeStr != null)
                    type = Integer.parseInt(typeStr);
            }
            else if (tagName.equals("name"))
            {
                String nameStr = readElement(parser, tagName);

                if (nameStr != null)
                    name = nameStr;
            }
            else if (tagName.equals("std_id"))
            {
                String stdIdStr = readElement(parser, tagName);

                if (stdIdStr != null)
                    stdId = Integer.parseInt(stdIdStr);
            }
            else if (tagName.equals("compute_mode"))
            {
                String modeStr = readElement(parser, tagName);

                if (modeStr != null)
                    computeMode = Integer.parseInt(modeStr);
            }
            else if (tagName.equals("hk_type"))
            {
                String hkStr = readElement(parser, tagName);

                if (hkStr != null)
                    hkType = Integer.parseInt(hkStr);
            }
            else if (tagName.equals("fb_log_id"))
            {
                fbLogId = readElement(parser, tagName);
            }
            else if (tagName.equals("fb_act_id"))
            {
                fbActId = readElement(parser, tagName);
            }
            else
            {
                skip(parser);
            }
        }

        Exercise MyExerciseInfo = null;

        // Any one of positive calories, positive minutes or a given type is enough. For example,
        // 30 minutes with no type still creates an Exercise.
        if(calories > 0 || minutes > 0 || type != -1)
        {
            // For type values other than 0, 2 and 3, including -1, none of the property setters
            // run and only the name is set.
            MyExerciseInfo = new Exercise();

            // 0 = standard, 2 = HealthKit, 3 = Fitbit
            if(type == 0)
                MyExerciseInfo.setPropertiesForStandard(stdId, computeMode, minutes, calories, type);
            else if(type == 2)
                MyExerciseInfo.setPropertiesForHealthKit(hkType, minutes, calories, type);
            else if(type == 3)
                MyExerciseInfo.setPropertiesForFitbit(fbLogId, fbActId, minutes, calories, type);

            // The name defaults to an empty string when the tag is absent or empty.
            MyExerciseInfo.setName(name);
        }

        return MyExerciseInfo;
    }

    /**
     * Collects a note's <nutrition_info> entries; entries with neither positive calories nor a
     * type are dropped.
     */
    public static ArrayList<Nutrition> getNutritionInfoListForNotes(XmlPullParser parser ) throws Exception
    {
        ArrayList<Nutrition> nutritionInfoList = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, null, "nutrition_infos");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if (name.equals("nutrition_info"))
            {
                Nutrition importedNutritionInfo = getNutritionInfoForNotes(parser);

                if(importedNutritionInfo != null)
                    nutritionInfoList.add(importedNutritionInfo);
            }
            else
            {
                skip(parser);
            }
        }

        return nutritionInfoList;
    }

    /**
     * Builds a Nutrition when calories is positive or a type was given, e.g. only <type>1</type>
     * builds one with calories 0.
     */
    public static Nutrition getNutritionInfoForNotes(XmlPullParser parser) throws Exception
    {
        float calories = 0;
        int type = -1;

        parser.require(XmlPullParser.START_TAG, null, "nutrition_info");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String tagName = parser.getName();

            if (tagName.equals("calories"))
            {
                String caloriesStr = readElement(parser, tagName);

                if (caloriesStr != null)
                    calories = Float.parseFloat(caloriesStr);
            }
            else if (tagName.equals("type"))
            {
                String typeStr = readElement(parser, tagName);

                if (typeStr != null)
                    type = Integer.parseInt(typeStr);
            }
            else
            {
                skip(parser);
            }
        }

        Nutrition importedNutritionInfo = null;

        if(calories > 0 || type != -1)
        {
            importedNutritionInfo = new Nutrition();
            importedNutritionInfo.setProperties(calories, type);
        }

        return importedNutritionInfo;
    }

    /**
     * Collects a note's <sleep_info> entries; entries that fail the completeness check in
     * getSleepForNotes are dropped.
     */
    public static ArrayList<Sleep> getSleepListForNotes(XmlPullParser parser ) throws Exception
    {
        ArrayList<Sleep> sleepList = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, null, "sleep_infos");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if (name.equals("sleep_info"))
            {
                Sleep importedSleepInfo = getSleepForNotes(parser);

                if(importedSleepInfo != null)
                    sleepList.add(importedSleepInfo);
            }
            else
            {
                skip(parser);
            }
        }

        return sleepList;
    }

    /**
     * Reads one sleep entry, with start and end each split into a yyyymmdd integer and an hhmmss
     * integer, which the Sleep object combines.
     */
    public static Sleep getSleepForNotes(XmlPullParser parser) throws Exception
    {
        int start_yyyyMMdd = 0;
        int start_HHmmss = 0;
        int end_yyyyMMdd = 0;
        int end_HHmmss = 0;
        String fbLogId = "";
        long fbDuration = 0;

        int type = -1;

        parser.require(XmlPullParser.START_TAG, null, "sleep_info");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String tagName = parser.getName();

            if (tagName.equals("start_yyyymmdd"))
            {
                String startYyyyMmddStr = readElement(parser, tagName);

                if (startYyyyMmddStr != null)
                    start_yyyyMMdd = Integer.parseInt(startYyyyMmddStr);
            }
            else if (tagName.equals("start_hhmmss"))
            {
                String startHhMmSsStr = readElement(parser, tagName);

                if (startHhMmSsStr != null)
                    start_HHmmss = Integer.parseInt(startHhMmSsStr);
            }
            else if (tagName.equals("end_yyyymmdd"))
            {
                String endYyyyMmddStr = readElement(parser, tagName);

                if (endYyyyMmddStr != null)
                    end_yyyyMMdd = Integer.parseInt(endYyyyMmddStr);
            }
            else if (tagName.equals("end_hhmmss"))
            {
                String endYyyyMmddStr = readElement(parser, tagName);

                if (endYyyyMmddStr != null)
                    end_HHmmss = Integer.parseInt(endYyyyMmddStr);
            }
            else if (tagName.equals("fb_log_id"))
            {
                fbLogId = readElement(parser, tagName);
            }
            else if (tagName.equals("fb_duration"))
            {
                String fbDurationStr = readElement(parser, tagName);

                if (fbDurationStr != null)
                    fbDuration = Long.parseLong(fbDurationStr);
            }
            else if (tagName.equals("type"))
            {
                String typeStr = readElement(parser, tagName);

                if (typeStr != null)
                    type = Integer.parseInt(typeStr);
            }
            else
            {
                skip(parser);
            }
        }

        Sleep importedSleepInfo = null;

        // All four parts must be positive and a type given. A time written as 000000 parses to 0,
        // so an entry starting or ending exactly at midnight fails this check and is dropped.
        if(start_yyyyMMdd > 0 && start_HHmmss > 0 && end_yyyyMMdd > 0 && end_HHmmss > 0 && type > -1)
        {
            importedSleepInfo = new Sleep();
            // The date and time integers go to Sleep unchanged, e.g. 20230105 and 223000 for the
            // start.
            importedSleepInfo.convertToStartDateTime(start_yyyyMMdd, start_HHmmss);
            importedSleepInfo.convertToEndDateTime(end_yyyyMMdd, end_HHmmss);

            importedSleepInfo.setType(type);

            // 3 = Fitbit sleep entry
            if(type == 3)
            {
                // The Fitbit id and duration are only stored for type 3. fbLogId may be null if
                // its element was empty.
                importedSleepInfo.setFbLogId(fbLogId);
                importedSleepInfo.setFbDuration(fbDuration);
            }
        }

        return importedSleepInfo;
    }

    /**
     * Collects a note's <step_info> entries, keeping only those with a positive count and a type.
     */
    public static ArrayList<Step> getStepListForNotes(XmlPullParser parser ) throws Exception
    {
        ArrayList<Step> stepList = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, null, "step_infos");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if (name.equals("step_info"))
            {
                Step importedStepInfo = getStepForNotes(parser);

                if(importedStepInfo != null)
                    stepList.add(importedStepInfo);
            }
            else
            {
                skip(parser);
            }
        }

        return stepList;
    }

    /**
     * Builds a Step from <count>, <distance> and <type>; distance is optional and stays 0 when
     * absent.
     */
    public static Step getStepForNotes(XmlPullParser parser) throws Exception
    {
        int count = 0;
        int type = -1;
        float distance = 0;

        parser.require(XmlPullParser.START_TAG, null, "step_info");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String tagName = parser.getName();

            if (tagName.equals("count"))
            {
                String startYyyyMmddStr = readElement(parser, tagName);

                if (startYyyyMmddStr != null)
                    count = Integer.parseInt(startYyyyMmddStr);
            }
            else if (tagName.equals("distance"))
            {
                String startHhMmSsStr = readElement(parser, tagName);

                if (startHhMmSsStr != null)
                    distance = Float.parseFloat(startHhMmSsStr);
            }
            else if (tagName.equals("type"))
            {
                String typeStr = readElement(parser, tagName);

                if (typeStr != null)
                    type = Integer.parseInt(typeStr);
            }
            else
            {
                skip(parser);
            }
        }

        Step importedStepInfo = null;

        // Example: count 4200 with type 0 builds a Step, while count 0 or a missing type returns
        // null.
        if(count > 0 && type > -1)
        {
            importedStepInfo = new Step();
            importedStepInfo.setDistance(distance);
            importedStepInfo.setCount(count);
            importedStepInfo.setType(type);
        }

        return importedStepInfo;
    }

    /**
     * Collects a note's <water_info> entries; only entries with a positive amount are kept.
     */
    public static ArrayList<Water> getWaterListForNotes(XmlPullParser parser ) throws Exception
    {
        ArrayList<Water> waterList = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, null, "water_infos");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if (name.equals("water_info"))
            {
                Water importedWaterInfo = getWaterForNotes(parser);

                if(importedWaterInfo != null)
                    waterList.add(importedWaterInfo);
            }
            else
            {
                skip(parser);
            }
        }

        return waterList;
    }

    /**
     * Reads the <amount> integer of one water entry; an absent, empty or zero amount returns null.
     */
    public static Water getWaterForNotes(XmlPullParser parser) throws Exception
    {
        int amount = 0;

        parser.require(XmlPullParser.START_TAG, null, "water_info");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String tagName = parser.getName();

            if (tagName.equals("amount"))
            {
                String startYyyyMmddStr = readElement(parser, tagName);

                if (startYyyyMmddStr != null)
                    amount = Integer.parseInt(startYyyyMmddStr);
            }
            else
            {
                skip(parser);
            }
        }

        Water importedWaterInfo = null;

        if(amount > 0)
        {
            importedWaterInfo = new Water();
            importedWaterInfo.setAmountIntake(amount);
        }

        return importedWaterInfo;
    }


    /**
     * Entry point for ovulation records: requires <ovulations> and collects each <ovulation> that
     * has a cycle.
     */
    public static ArrayList<TTCOvulation> getOvulations(XmlPullParser parser) throws Exception
    {

        ArrayList<TTCOvulation> tempOvulationList = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, null, "ovulations");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if (name.equals("ovulation"))
            {
                TTCOvulation myOvulation = getOvulation(parser);

                if(myOvulation != null)
                    tempOvulationList.add(myOvulation);
            }
            else
            {
                skip(parser);
            }
        }

        return tempOvulationList;
    }


    /**
     * Builds one TTCOvulation. Each field tag is accepted in both snake_case and camelCase form,
     * e.g. "ov_temp" or "ovTemp", and a field that is not supplied keeps -1.
     */
    private static TTCOvulation getOvulation(XmlPullParser parser) throws Exception
    {
        TTCOvulation myOvulation = null;

        int cycle = -1;
        int ov_master = -1;
        int ov_master_type = -1;
        int ov_temp = -1;
        float ov_temp_coverline = -1;
        int ov_temp_type = -1;
        int ov_temp_manual = -1;
        float ov_temp_manual_coverline = -1;
        int ov_watch = -1;
        int ov_opk = -1;
        int ov_fm = -1;
        int ov_ferning = -1;
        int ov_manual = -1;
        // Every imported ovulation is built with dirty set to 0.
        int dirty = 0;
        String name = "";

        parser.require(XmlPullParser.START_TAG, null, "ovulation");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            // Reuses the outer variable, so after the loop it holds the last child's tag name, or
            // "" when the element had no children; the log line below prints that.
            name = parser.getName();

            printLog("getOvulation:tag name=" + name);

            if (name.equals("cycle"))
            {
                String yMDStr = readElement(parser, name);

                if (yMDStr != null)
                    cycle = Integer.parseInt(yMDStr);
            }
            else if (name.equals("ov_master") || name.equals("ovMaster"))
            {
                // Names are matched whole and exactly, so "ov_temp" does not catch "ov_temp_type"
                // or "ov_temp_coverline"; each has its own branch.
                String ovMasterStr = readElement(parser, name);

                if (ovMasterStr != null)
                    ov_master = Integer.parseInt(ovMasterStr);
            }
            else if (name.equals("ov_master_type") || name.equals("ovMasterType"))
            {
                String ovMasterTypeStr = readElement(parser, name);

                if (ovMasterTypeStr != null)
                    ov_master_type = Integer.parseInt(ovMasterTypeStr);
            }
            else if (name.equals("ov_temp") || name.equals("ovTemp"))
            {
                String ovTempStr = readElement(parser, name);

                if (ovTempStr != null)
                    ov_temp = Integer.parseInt(ovTempStr);
            }
            else if (name.equals("ov_temp_coverline") || name.equals("ovTempCoverline"))
            {
                String ovTempCoverlineStr = readElement(parser, name);

                if (ovTempCoverlineStr != null)
                    ov_temp_coverline = Float.parseFloat(ovTempCoverlineStr);
            }
            else if (name.equals("ov_temp_type") || name.equals("ovTempType"))
            {
                String ovTempTypeStr = readElement(parser, name);

                if (ovTempTypeStr != null)
                    ov_temp_type = Integer.parseInt(ovTempTypeStr);
            }
            else if (name.equals("ov_temp_manual") || name.equals("ovTempManual"))
            {
                String ovTempManualStr = readElement(parser, name);

                if (ovTempManualStr != null)
                    ov_temp_manual = Integer.parseInt(ovTempManualStr);
            }
            else if (name.equals("ov_temp_manual_coverline") || name.equals("ovTempManualCoverline"))
            {
                String ovTempManualCoverlineStr = readElement(parser, name);

                if (ovTempManualCoverlineStr != null)
                    ov_temp_manual_coverline = Float.parseFloat(ovTempManualCoverlineStr);
            }
            else if (name.equals("ov_watch") || name.equals("ovWatch"))
            {
                String ovWatchStr = readElement(parser, name);

                if (ovWatchStr != null)
                    ov_watch = Integer.parseInt(ovWatchStr);
            }
            else if (name.equals("ov_opk") || name.equals("ovOpk"))
            {
                String ovOpkStr = readElement(parser, name);

                if (ovOpkStr != null)
                    ov_opk = Integer.parseInt(ovOpkStr);
            }
            else if (name.equals("ov_fm") || name.equals("ovFm"))
            {
                String ovFmStr = readElement(parser, name);

                if (ovFmStr != null)
                    ov_fm = Integer.parseInt(ovFmStr);
            }
            else if (name.equals("ov_ferning") || name.equals("ovFerning"))
            {
                String ovFerningStr = readElement(parser, name);

                if (ovFerningStr != null)
                    ov_ferning = Integer.parseInt(ovFerningStr);
            }
            else if (name.equals("ov_manual") || name.equals("ovManual"))
            {
                String ovManualStr = readElement(parser, name);

                if (ovManualStr != null)
                    ov_manual = Integer.parseInt(ovManualStr);
            }
            else
            {
                skip(parser);
            }
        }

        printLog("getOvulation:after getting elements tag name=" + name);

        // Only the cycle number is required; an ovulation without it has been consumed but is not
        // returned.
        if (cycle != -1)
        {
            myOvulation = new TTCOvulation(0, cycle, ov_master, ov_master_type, ov_temp, ov_temp_coverline, ov_temp_type, ov_temp_manual, ov_temp_manual_coverline, ov_watch, ov_opk, ov_fm, ov_ferning, ov_manual, dirty);

        }

        return myOvulation;
    }

    /**
     * Entry point for Fitbit activity definitions: requires <fitbit_exercises> and collects each
     * <fitbit_exercise> that has an act_id.
     */
    public static ArrayList<FitbitExercise> getFitbitExercises(XmlPullParser parser) throws Exception
    {
        ArrayList<FitbitExercise> tempFitbitEList = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, null, "fitbit_exercises");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if (name.equals("fitbit_exercise"))
            {
                FitbitExercise newExercise = getFitbitExercise(parser);

                if(newExercise != null)
                    tempFitbitEList.add(newExercise);
            }
            else
            {
                skip(parser);
            }
        }

        return tempFitbitEList;
    }

    /**
     * Reads <name> and <act_id>; only act_id is required, so the resulting FitbitExercise may
     * carry a null name.
     */
    public static FitbitExercise getFitbitExercise(XmlPullParser parser) throws Exception
    {
        String name = null;
        String act_id = null;

        parser.require(XmlPullParser.START_TAG, null, "fitbit_exercise");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String tagName = parser.getName();

            if (tagName.equals("name"))
            {
                name = readElement(parser, tagName);
            }
            else if (tagName.equals("act_id"))
            {
                act_id = readElement(parser, tagName);
            }
            else
            {
                skip(parser);
            }
        }

        FitbitExercise newExercise = null;

        if (act_id != null)
        {
            newExercise = new FitbitExercise();
            // -1 is passed as the first argument for every imported activity, followed by the
            // activity id and name.
            newExercise.setProperties(-1, act_id, name);
        }

        return newExercise;
    }
}
