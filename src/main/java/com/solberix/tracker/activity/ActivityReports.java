package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.FertilityData;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.utils.TranslationHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * CLASS FOR REPORT SUBMISSION
 */
public class ActivityReports extends SuperActivity {
    private static String PERIOD_START, PERIOD_END, PREGNANCY, CYCLE, NA, NEW_LINE, NOTES;
    private ArrayList<Periods> periodsStart, periodsEnd;
    private View progressLayout;

    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        PERIOD_START = "<br><br><b>" + getString(R.string.activity_data_period_start) + ": </b>";
        PERIOD_END = "<b>" + getString(R.string.activity_data_period_end) + ": </b>";
        PREGNANCY = "<br><br><b>" + getString(R.string.pregnant) + "</b>";
        NOTES = "<b>" + getString(R.string.activity_data_notes) + ": </b>";
        CYCLE = "<b>" + getString(R.string.activity_data_cycle) + ": </b>";
        NA = getString(R.string.activity_data_n_a);
        NEW_LINE = "<br>";
        progressLayout = findViewById(R.id.layout_progress);
        progressLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_reports_titlebar);
        setBackgroundById(R.id.button_reports_back);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();

    }

    public void backClick(View v) {
        final String notesFilename = "notes.html";
        if (isExternalStorageWritable()) {
            File notesDir = new File(getExternalFilesDir(null), "ptracker_notes");
            File outputFile;
            Log.d("ActivityReports", "notesDir" + notesDir.getAbsolutePath());
            if (notesDir.exists()) {
                Log.d("ActivityReports", "notesDir exits");
                outputFile = new File(notesDir, notesFilename);
                Log.d("ActivityReports", "outputFile path->" + outputFile.getAbsolutePath());
                if (outputFile.exists()) {
                    Log.d("ActivityReports", "backClick:remove outputFile");
                    outputFile.delete();
                }
            }
        }
        onBackPressed();
    }

    public void exportNotesToEmail(View v) {
        progressLayout.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                exportNotes();
            }
        }.start();
    }

    private void exportNotes() {
        StringBuilder dataNotesOrdered = new StringBuilder();
        Periods p;
        periodsStart = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsWithPregnancyAsc();
        ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsWithPregnancyAsc();
        ArrayList<String> reverseOrder = new ArrayList<>();
        ArrayList<Ptnotes2> notes;

        if (!periodsStart.isEmpty()) {
            for (int m = 0; m < periodsStart.size(); m++) {
                StringBuilder dataNotes = new StringBuilder();
                p = periodsStart.get(m);
                if (p.getType() == 0) {
                    dataNotes.append(PERIOD_START + getDateS(p.getYyyymmdd(), true) + NEW_LINE);

                    if (m + 1 < periodsStart.size()) {
                        periodsEnd = ApplicationPeriodTrackerLite.getDatabaseUtilities().getEndPeriodsBetween(p.getYyyymmdd(), periodsStart.get(m + 1).getYyyymmdd());
                    } else {
                        periodsEnd = ApplicationPeriodTrackerLite.getDatabaseUtilities().getEndPeriodsBetween(p.getYyyymmdd(), 20601111);
                    }
                    if (!periodsEnd.isEmpty()) {
                        for (Periods endP : periodsEnd) {
                            dataNotes.append(PERIOD_END + getDateS(endP.getYyyymmdd(), true) + NEW_LINE);
                        }
                    } else {
                        dataNotes.append(PERIOD_END + NA + NEW_LINE);
                    }
                    if (m + 1 < periodsStart.size()) {
                        dataNotes.append(CYCLE + PeriodUtils.getPeriodLength(periodsStart.get(m + 1), p) + NEW_LINE);
                    } else {
                        dataNotes.append(CYCLE + NA + NEW_LINE);
                    }
                    if (m + 1 < periodsStart.size()) {
                        notes = Ptnotes2.getPtnotes2Between(p.getYyyymmdd(), periodsStart.get(m + 1).getYyyymmdd());
                    } else {
                        notes = Ptnotes2.getPtnotes2Between(p.getYyyymmdd(), 20501111);
                    }
                    if (!notes.isEmpty()) {
                        dataNotes.append(NOTES + NEW_LINE);
                        dataNotes.append(addNotes(notes));
                    }
                } else if (p.getType() == 3) {
                    dataNotes.append(PREGNANCY).append("(Due: " + CalendarViewUtils.getDateString(p.getYyyymmdd(), true) + ")").append(NEW_LINE);
                }
                reverseOrder.add(dataNotes.toString());
            }

            ArrayList<String> order = new ArrayList<>();
            if (!reverseOrder.isEmpty()) {
                for (int x = reverseOrder.size() - 1; x > -1; x--) {
                    order.add(reverseOrder.get(x));
                }

            }
            if (!order.isEmpty()) {
                for (String s : order) {
                    dataNotesOrdered.append(s);
                }
            }
            notes = Ptnotes2.getPtnotes2Between(20001111, periodsStart.get(0).getYyyymmdd());
            if (!notes.isEmpty()) {
                dataNotesOrdered.append(PERIOD_START + NA + NEW_LINE);
                dataNotesOrdered.append(PERIOD_END + NA + NEW_LINE);
                dataNotesOrdered.append(CYCLE + NA + NEW_LINE);
                dataNotesOrdered.append(NOTES + NEW_LINE);
                dataNotesOrdered.append(addNotes(notes));
            }
        } else {
            ArrayList<Ptnotes2> ptnotesNoPeriods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPtnotes2();
            dataNotesOrdered.append(PERIOD_START + NA + NEW_LINE);
            dataNotesOrdered.append(PERIOD_END + NA + NEW_LINE);
            dataNotesOrdered.append(CYCLE + NA + NEW_LINE);
            dataNotesOrdered.append(addNotes(ptnotesNoPeriods));
        }
        String emailText = "";
        if (dataNotesOrdered.toString().length() > 8) {
            emailText = dataNotesOrdered.replace(0, 8, "").toString();
        }

        final String finalEmailText = emailText;
        handler.post(new Runnable() {
            public void run() {
                sendEmail(finalEmailText);
            }
        });
    }


    private void sendEmail(String emailText) {
        Log.d("sendEmail", "emailText->" + emailText);
        Log.d("sendEmail", "notes size->" + emailText.getBytes().length);

        progressLayout.setVisibility(View.INVISIBLE);

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));

            // Large exports go as an HTML attachment instead of the message body
            if (emailText.length() <= 50000) {
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailText));
            } else {

                File outputFile = null;
                BufferedWriter writer;
                final String notesFilename = "notes.html";

                if (isExternalStorageWritable()) {
                    File notesDir = new File(getExternalFilesDir(null), "ptracker_notes/");
                    if (!notesDir.exists()) {
                        notesDir.mkdirs();
                    }
                    outputFile = new File(notesDir, notesFilename);
                    outputFile.createNewFile();

                    writer = new BufferedWriter(new FileWriter(outputFile));
                    writer.write(emailText);
                    writer.close();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.export_notes_error);
                    builder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final Dialog dialog = builder.create();
                    dialog.show();
                }
                if (outputFile != null) {
                    Uri notesUri = Uri.fromFile(outputFile);
                    intent.putExtra(Intent.EXTRA_STREAM, notesUri);
                }
            }

            startActivity(Intent.createChooser(intent, ""));
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private String getDateS(int yyyymmdd, boolean showYear) {
        return CalendarViewUtils.getDateString(yyyymmdd, showYear);
    }

    private String addNotes(ArrayList<Ptnotes2> notes) {
        StringBuilder dataNotes = new StringBuilder();
        StringBuilder notesString = null;
        if (!notes.isEmpty()) {
            for (Ptnotes2 note : notes) {
                dataNotes.append(getDateS(note.getYyyymmdd(), false) + " - ");
                notesString = new StringBuilder();

                if (note.getRemark() != null && note.getRemark().length() > 1) {
                    DisplayLogger.instance().debugLog(true, "ActivityReports", "note.getRemark()" + note.getRemark());
                    notesString.append(note.getRemark() + " ");
                }
                if (note.getIntimate() == 1) {
                    notesString.append(insertNewLine(notesString) + getString(R.string.activity_legend_intimate));
                    String intimacyString = note.getIntimacyNoteSummary();
                    if (intimacyString.length() > 0) {
                        notesString.append(" (");
                        notesString.append(intimacyString);
                        notesString.append(") ");
                    }
                }
                if (note.getSymptoms() != null && note.getSymptoms().length() > 1) {
                    String symptoms = "";
                    String[] symplomS = note.getSymptoms().split(",");
                    for (int i = 0; i < symplomS.length; i++) {
                        String[] symptomDetails = symplomS[i].split(":");
                        if (symptomDetails.length < 2) {
                            continue;
                        }
                        String id = symptomDetails[0];
                        String amount = symptomDetails[1];
                        if (amount.equals("0")) {
                            amount = getString(R.string.light);
                        }
                        if (amount.equals("1")) {
                            amount = getString(R.string.medium);
                        }
                        if (amount.equals("2")) {
                            amount = getString(R.string.heavy);
                        }
                        String name = Symptoms.getSymptomNameById(id);
                        if (name.equalsIgnoreCase("flow notes") || name.equalsIgnoreCase("flow")) {
                            if (!PeriodUtils.isDayPeriodDay(note.getYyyymmdd())) {
                                name = getString(R.string.activity_symptoms_spotting);
                            }
                        }
                        name = TranslationHelper.getTranslation(name, this);
                        symptoms = symptoms + name + " (" + amount + "), ";
                    }
                    notesString.append(insertNewLine(notesString) + getString(R.string.activity_data_symptoms) + symptoms.substring(0, symptoms.length() - 2));
                }
                if (note.getMoods() != null && note.getMoods().length() > 0) {
                    String moodString = "";
                    String name;
                    String[] moods = note.getMoods().split(",");
                    for (int i = 0; i < moods.length; i++) {
                        name = Moods.getMoodNameById(moods[i]);
                        name = TranslationHelper.getTranslation(name, this);
                        moodString = moodString + name + ", ";
                    }
                    notesString.append(insertNewLine(notesString) + getString(R.string.activity_data_moods) + moodString.substring(0, moodString.length() - 2));
                }
                if (note.getPills() != null && note.getPills().length() > 0) {
                    String pillString = "";
                    String name;
                    String[] pills = note.getPills().split(",");
                    for (int i = 0; i < pills.length; i++) {
                        name = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPillNameById(pills[i]);
                        pillString = pillString + name + ", ";
                    }
                    if (pillString.length() > 0) {
                        notesString.append(insertNewLine(notesString) + getString(R.string.activity_others_pills) + ": " + pillString.substring(0, pillString.length() - 2));
                    }
                }
                if (note.getTemp() != 0) {
                    String temperatureString = TemperatureWeightUtils.getTemp(note.getTemp()) + " " + TemperatureWeightUtils.getTemperatureDegreesLabel();
                    notesString.append(insertNewLine(notesString) + getString(R.string.activity_data_temp) + ": " + temperatureString);
                }
                if (note.getWeight() != 0) {
                    String weightString = TemperatureWeightUtils.getWeight(note.getWeight()) + " " + TemperatureWeightUtils.getWeightMeasurementLabel(this);
                    notesString.append(insertNewLine(notesString) + getString(R.string.activity_data_weight) + ": " + weightString);
                }

                if (note.hasTTCNote()) {
                    notesString.append(insertNewLine(notesString) + note.getTTCNoteSummary());
                } else if (note.getCm() != 0 || note.getCoOpening() != -1 || note.getCoPosition() != -1 || note.getCoTexture() != -1) {
                    StringBuilder builderTemp = new StringBuilder();
                    if (note.getCm() != 0) {
                        builderTemp.append(getString(R.string.activity_others_fertility_cervix) + ": ");
                        builderTemp.append(FertilityData.getCervicalMucusOriginal(note.getCm()) + ", ");
                    }
                    if (note.getCoPosition() != -1 || note.getCoTexture() != -1 || note.getCoOpening() != -1) {
                        if (note.getCoPosition() != 0) {
                            builderTemp.append(FertilityData.getCoPosition(note.getCoPosition()) + ", ");
                        }
                        if (note.getCoTexture() != 0) {
                            builderTemp.append(FertilityData.getCoTexture(note.getCoTexture()) + ", ");
                        }
                        if (note.getCoOpening() != 0) {
                            builderTemp.append(FertilityData.getCoOpening(note.getCoOpening()));
                        }
                    }

                    String text = builderTemp.toString();
                    if (text.endsWith(", ")) {
                        text = text.substring(0, text.length() - 2);
                    }
                    notesString.append(insertNewLine(notesString) + text);
                }
                if (note.getPregnancyInfo() != null) {
                    notesString.append(insertNewLine(notesString))
                            .append(note.getPregnancyInfo().getPregnancyInfoSummary(ActivityReports.this));
                }

                if (note.hasLifestyleData()) {
                    notesString.append(insertNewLine(notesString))
                            .append(note.getLifestyleNote().getLifeStyleCalendarSummaryNote());
                }

                if (ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(note.getYyyymmdd(), 4)) {
                    notesString.append(insertNewLine(notesString) + getString(R.string.activity_calendar_ovulation) + ": ");
                    notesString.append(getString(R.string.activity_others_fertility_ovul));
                }

                dataNotes.append(notesString);
                dataNotes.append(NEW_LINE);
            }
        }
        return dataNotes.toString();
    }

    private String insertNewLine(StringBuilder sb) {
        DisplayLogger.instance().debugLog(true, "Reports", "insertnewline" + sb.length());
        return sb.length() > 0 ? NEW_LINE : "";
    }

}
