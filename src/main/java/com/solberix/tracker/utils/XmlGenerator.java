/*
 * Builds a single XML document from the app's stored data, either as a full backup or as a
 * companion export. generateXML writes the root element, then calls one writer per section in a
 * fixed order (db infos, periods, symptoms, moods, pills, fitbit exercises, notes, ovulations).
 * Each writer wraps a fragment from its data class in section tags. In companion mode most writers
 * first check whether the share-settings string contains a localized label and skip the section if
 * it does not. The period and ovulation sections share a date boundary from
 * computePeriodBoundaryForCompanion, based on a window of today minus 124 days.
 */
package com.solberix.tracker.utils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.lifestyle.FitbitExerciseDBHelper;
import com.solberix.tracker.ttc.other.TTCOvulation;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

/**
 * Utility class for generating backup and companion XML.
 */
public class XmlGenerator {

  private final boolean shouldLogValues = false;

  /**
   * Returns the backup form of the XML. If generation throws IOException, the stack trace is
   * printed and the initial empty value is returned, so callers get no exception to tell a failure
   * apart.
   */
  public String getBackupString() {
    String result = "";
    try {
      result = generateXML(false, "");
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return result;
  }

  /**
   * Produces the backup form. The share string is passed as an empty value but is read only on the
   * companion path.
   */
  public void saveXMLFile(String filename) throws IOException {
    saveXMLFile(filename, false, "");
  }

  // Generate the XML and save it to the given file.
  public void saveXMLFile(String filename, boolean companionCall, String sharedString) throws IOException {
    // Stays null until the file is opened, so the finally block can tell whether there is a writer
    // to close.
    BufferedWriter fileWriter = null;
    try {
      DisplayLogger.instance().debugLog(false, "**** XMLGenerator", "saveXMLFIle filename->" + filename);
      DisplayLogger.instance().debugLog(false, "**** XMLGenerator", "saveXMLFIle companion->" + companionCall);
      DisplayLogger.instance().debugLog(false, "**** XMLGenerator", "saveXMLFIle sharedSettings->" + sharedString);
      // The whole document is built before the file is opened. If a section throws, the target
      // file is never opened or truncated.
      String xmlString = generateXML(companionCall, sharedString);
      DisplayLogger.instance().debugLog(false, "**** XMLGenerator", "saveXMLFIle xmlString result->" + xmlString);
      fileWriter = new BufferedWriter(new FileWriter(filename));

      fileWriter.write(xmlString);
    } finally {
      // Runs even when write throws, so an opened file is always flushed and closed. A null writer
      // means the failure happened before opening.
      if (fileWriter != null) {
        fileWriter.flush();
        fileWriter.close();
      }
    }
  }

  /**
   * Chooses between two layouts. Backup calls the unfiltered writers. Companion calls the variants
   * that take sharedString, which decides which sections appear.
   */
  private String generateXML(boolean companionCall, String sharedString) throws IOException {
    StringBuilder stringBuilder = new StringBuilder();

    stringBuilder.append("<?xml version=\"1.0\"?>\n");
    if (companionCall == true) {
      // <companion_data version="1.0">
      stringBuilder.append("<companion_data version=\"1.0\">");
      {
        // <db_infos>
        writeDbInfos(stringBuilder, companionCall);
        // The six companion writers from here on read sharedString, directly or through Ptnotes2.
        // Ovulations are gated by TTC mode instead.
        writePeriodsForCompanion(stringBuilder, sharedString);
        writeSymptomsForCompanion(stringBuilder, sharedString);
        writeMoodsForCompanion(stringBuilder, sharedString);
        writePillsForCompanion(stringBuilder, sharedString);
        writeFitbitExercisesForCompanion(stringBuilder, sharedString);
        writeNotesForCompanion(stringBuilder, sharedString);
        writeTTCOvulationsForCompanion(stringBuilder);
      }
      stringBuilder.append("\t</companion_data>\n");
      DisplayLogger.instance().debugLog(false, "XmlGenerator", "generateXML->" + stringBuilder.toString());
    } else {
      // <backup version="1.0">
      stringBuilder.append("<backup version=\"1.0\">");
      {
        // <db_infos>
        writeDbInfos(stringBuilder);
        writePeriods(stringBuilder);
        writeSymptoms(stringBuilder);
        writeMoods(stringBuilder);
        writePills(stringBuilder);
        writeFitbitExercises(stringBuilder);
        writeNotes(stringBuilder);
        writeTTCOvulations(stringBuilder);
      }
      stringBuilder.append("\t</backup>\n");
      DisplayLogger.instance().debugLog(false, "XmlGenerator", "generateXML->" + stringBuilder.toString());
    }

    return stringBuilder.toString();
  }

  private void writeDbInfos(StringBuilder stringBuilder) throws IOException {
    writeDbInfos(stringBuilder, false);
  }

  /**
   * Always emits the entries from DbInfo. In companion mode it appends two extra key/value entries
   * after them, each encoding a boolean flag as "1" or "0".
   */
  private void writeDbInfos(StringBuilder stringBuilder, boolean isCompanionCall) throws IOException {
    stringBuilder.append("\t<db_infos>\n");
    stringBuilder.append(DbInfo.getBackupXMLString());
    if (isCompanionCall == true) {
      // CompanionTTCPredictUsingLutealKey
      stringBuilder.append("\t\t<db_info>\n");
      {
        stringBuilder.append("\t\t\t<key>");
        {
          stringBuilder.append("CompanionTTCPredictUsingLutealKey");
        }
        stringBuilder.append("</key>\n");
        stringBuilder.append("\t\t\t<value>");
        {
          // For example, when luteal-based TTC prediction is on, this entry reads key
          // CompanionTTCPredictUsingLutealKey with value 1.
          stringBuilder.append((ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal() == true) ? "1" : "0");
        }
        stringBuilder.append("</value>\n");
      }
      stringBuilder.append("\t\t</db_info>\n");

      // CompanionTTCModeKey
      stringBuilder.append("\t\t<db_info>\n");
      {
        stringBuilder.append("\t\t\t<key>");
        {
          stringBuilder.append("CompanionTTCModeKey");
        }
        stringBuilder.append("</key>\n");
        stringBuilder.append("\t\t\t<value>");
        {
          stringBuilder.append((TTCManager.isTTCModeEnabled() == true) ? "1" : "0");
        }
        stringBuilder.append("</value>\n");
      }
      stringBuilder.append("\t\t</db_info>\n");
    }
    stringBuilder.append("\t</db_infos>\n");
  }

  private void writePeriodsForCompanion(StringBuilder stringBuilder, String shareSettings) throws IOException {
    // The companion window runs from 124 days before today up to today. The notes and ovulation
    // writers build the same window.
    Calendar currentCalendar = CommonUtils.getTodayCalendar();
    Calendar earliestCalendar = (Calendar) currentCalendar.clone();
    earliestCalendar.add(Calendar.DATE, -124);

    // May reach further back than the window when the earliest cycle used for average cycle length
    // starts before it. This keeps that whole cycle in the export.
    int earliestDateForRetrievingEarliestCycle = computePeriodBoundaryForCompanion(earliestCalendar);

    DisplayLogger.instance().debugLog(false, "**** NewDatabaseUtilities", "writePeriodsForCompanion->boundaryYyyyMmDd="
        + earliestDateForRetrievingEarliestCycle);
    // Add advance fertility based on the selection
    String advancedFertilitySelection = CommonUtils.getCommonContext().getString(R.string.advanced_fertility_text);
    // Substring match on the localized label, so the share string only has to contain the label
    // text somewhere.
    boolean addAdvancedFertility = shareSettings.contains(advancedFertilitySelection);

    // Write the Period data
    stringBuilder.append("\t<periods>\n");
    {
      stringBuilder.append(Periods.getCompanionPeriodsXMLString(earliestDateForRetrievingEarliestCycle));

      // Manual ovulations use the plain window start rather than the widened boundary. They may
      // therefore cover fewer days than the periods written above.
      if (addAdvancedFertility == true) {
        stringBuilder.append(Periods.getCompanionManualOvulationXMLString(
            CalendarViewUtils.getYyyymmddFromCalendar(earliestCalendar),
            CalendarViewUtils.getYyyymmddFromCalendar(currentCalendar)));
      }
    }
    stringBuilder.append("\t</periods>\n");
  }

  private void writePeriods(StringBuilder stringBuilder) throws IOException {
    // Write the Period data
    stringBuilder.append("\t<periods>\n");
    {
      stringBuilder.append(Periods.getBackupXMLString());
    }
    stringBuilder.append("\t</periods>\n");
  }

  /**
   * Gated by the combined "symptoms/moods" label built from two localized strings. Symptoms and
   * moods are therefore always included or excluded together.
   */
  private void writeSymptomsForCompanion(StringBuilder stringBuilder, String shareSettings) throws IOException {
    // Write "Symptoms/Moods"
    String symptomsSetting = CommonUtils.getCommonContext().getString(R.string.text_symptoms)
        + "/"
        + CommonUtils.getCommonContext().getString(R.string.text_moods);
    if (shareSettings.contains(symptomsSetting)) {
      // Reuses the backup writer, so shared symptoms are not limited to the date window.
      writeSymptoms(stringBuilder);
    }
  }

  private void writeSymptoms(StringBuilder stringBuilder) throws IOException {
    // Write the Symptom data
    String symptoms = Symptoms.getBackupXMLString();
    stringBuilder.append("\t<symptoms>\n");
    {
      stringBuilder.append(symptoms);
    }
    stringBuilder.append("\t</symptoms>\n");
  }

  /**
   * Uses the same combined label as writeSymptomsForCompanion, so both sections follow one
   * setting.
   */
  private void writeMoodsForCompanion(StringBuilder stringBuilder, String shareSettings) throws IOException {
    // Write "Symptoms/Moods"
    String symptomsSetting = CommonUtils.getCommonContext().getString(R.string.text_symptoms)
        + "/"
        + CommonUtils.getCommonContext().getString(R.string.text_moods);
    if (shareSettings.contains(symptomsSetting)) {
      writeMoods(stringBuilder);
    }
  }

  private void writeMoods(StringBuilder stringBuilder) throws IOException {
    // Write the Moods data
    stringBuilder.append("\t<moods>\n");
    {
      stringBuilder.append(Moods.getBackupXMLString());
    }
    stringBuilder.append("\t</moods>\n");
  }

  /**
   * When the pills label is present, the full backup pill fragment is written with no date limit.
   */
  private void writePillsForCompanion(StringBuilder stringBuilder, String shareSettings) throws IOException {
    // Write "Pills"
    String pillsStringSelection = CommonUtils.getCommonContext().getString(R.string.activity_others_pills);
    if (shareSettings.contains(pillsStringSelection)) {
      writePills(stringBuilder);
    }
  }

  private void writePills(StringBuilder stringBuilder) throws IOException {
    // Write the Pills data
    stringBuilder.append("\t<pills>\n");
    {
      stringBuilder.append(Pill.getBackupXMLString());
    }
    stringBuilder.append("\t</pills>\n");
  }

  /**
   * Notes are always wrapped in notes tags. Filtering is left to Ptnotes2, which receives the
   * share string and the window start and end dates.
   */
  private void writeNotesForCompanion(StringBuilder stringBuilder, String shareString) throws IOException {
    Calendar currentCalendar = CommonUtils.getTodayCalendar();
    Calendar earliestCalendar = (Calendar) currentCalendar.clone();
    earliestCalendar.add(Calendar.DATE, -124);

    stringBuilder.append("\t<notes>\n");
    {
      stringBuilder.append(Ptnotes2.getCompanionXMLString(shareString,
          CalendarViewUtils.getYyyymmddFromCalendar(earliestCalendar),
          CalendarViewUtils.getYyyymmddFromCalendar(currentCalendar)));
    }
    stringBuilder.append("\t</notes>\n");
  }

  private void writeNotes(StringBuilder stringBuilder) throws IOException {
    // Write the Notes data
    stringBuilder.append("\t<notes>\n");
    {
      stringBuilder.append(Ptnotes2.getBackupXMLString());
    }
    stringBuilder.append("\t</notes>\n");
  }

  private void writeTTCOvulationsForCompanion(StringBuilder stringBuilder) throws IOException {
    // Ovulations are exported only in TTC mode, regardless of the share string. When TTC mode is
    // off, no ovulations element is written at all.
    if (TTCManager.isTTCModeEnabled() == true) {
      Calendar currentCalendar = CommonUtils.getTodayCalendar();
      Calendar earliestCalendar = (Calendar) currentCalendar.clone();
      earliestCalendar.add(Calendar.DATE, -124);

      // Uses the same boundary as writePeriodsForCompanion, so exported ovulations line up with
      // the periods exported there.
      int earliestDateForRetrievingEarliestCycle = computePeriodBoundaryForCompanion(earliestCalendar);

      DisplayLogger.instance().debugLog(false, "**** NewDatabaseUtilities",
          "writePeriodsForCompanion->boundaryYyyyMmDd=" + earliestDateForRetrievingEarliestCycle);

      stringBuilder.append("\t<ovulations>\n");
      {
        stringBuilder.append(TTCOvulation.getCompanionXMLStringForRelatedPeriods(
            earliestDateForRetrievingEarliestCycle));
      }
      stringBuilder.append("\t</ovulations>\n");
    }
  }

  private void writeTTCOvulations(StringBuilder stringBuilder) throws IOException {
    stringBuilder.append("\t<ovulations>\n");
    {
      stringBuilder.append(TTCOvulation.getBackupXMLString());
    }
    stringBuilder.append("\t</ovulations>\n");
  }

  private void writeFitbitExercisesForCompanion(StringBuilder stringBuilder, String shareString) throws IOException {
    String fitbitExercise = CommonUtils.getCommonContext().getString(R.string.lifestyle_text);
    // Gated by the lifestyle label. When present, the full exercise fragment is written without a
    // date window.
    if (shareString.contains(fitbitExercise)) {
      // Write the fitbit exercises
      stringBuilder.append("\t<fitbit_exercises>\n");
      {
        stringBuilder.append(FitbitExerciseDBHelper.getBackupXMLString());
      }
      stringBuilder.append("\t</fitbit_exercises>\n");
    }
  }

  /**
   * Backup variant, always emits the element even when the helper returns no rows.
   */
  private void writeFitbitExercises(StringBuilder stringBuilder) throws IOException {
    // Write the fitbit exercises
    stringBuilder.append("\t<fitbit_exercises>\n");
    {
      stringBuilder.append(FitbitExerciseDBHelper.getBackupXMLString());
    }
    stringBuilder.append("\t</fitbit_exercises>\n");
  }

  /**
   * Returns a yyyymmdd integer: the earlier of the earliest cycle start used for averaging and the
   * given window start.
   */
  private int computePeriodBoundaryForCompanion(Calendar earliestCalendar) {
    int earliestPeriodDateOfInterest = 0;
    earliestPeriodDateOfInterest = PeriodUtils.getEarliestDateOfCycleForAverageCycleLength();
    // Use the earlier of the earliest cycle start and the given boundary date
    int earliestDateForRetrievingEarliestCycle = 0;
    // A value of zero or less is treated as "no cycle found", and the window start is used as the
    // boundary.
    if (earliestPeriodDateOfInterest > 0) {
      Calendar periodCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(earliestPeriodDateOfInterest);
      periodCalendar.set(Calendar.HOUR, 0);
      periodCalendar.set(Calendar.MINUTE, 0);
      periodCalendar.set(Calendar.SECOND, 0);
      periodCalendar.set(Calendar.MILLISECOND, 0);
      // Example: if the earliest cycle started 150 days ago, it falls before the window start at
      // 124 days ago, so the cycle date becomes the boundary. If it started 30 days ago, the
      // window start is kept.
      if (periodCalendar.before(earliestCalendar) == true) {
        earliestDateForRetrievingEarliestCycle = earliestPeriodDateOfInterest;
      } else {
        earliestDateForRetrievingEarliestCycle = CalendarViewUtils.getYyyymmddFromCalendar(earliestCalendar);
      }
    } else {
      earliestDateForRetrievingEarliestCycle = CalendarViewUtils.getYyyymmddFromCalendar(earliestCalendar);
    }
    return earliestDateForRetrievingEarliestCycle;
  }
}
