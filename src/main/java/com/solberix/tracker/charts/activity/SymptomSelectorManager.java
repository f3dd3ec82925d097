/*
 * Shows a list of symptoms with switches that pick which of them a chart plots, and keeps that
 * choice in shared preferences between sessions. The constructor and refresh load the symptom list
 * and the saved or default selection, then rebuild one switch row per symptom. Toggling a switch
 * updates the in-memory id list and notifies the optional callback; finish writes the list back as
 * a semicolon-joined string. Each symptom's color comes from its position in the loaded list, so
 * the chart JSON and the switch tracks use the same color for the same symptom.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.TranslationHelper;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SymptomSelectorManager {

    /**
     * Preference key under which the selection is stored as ids joined by ";", for example
     * "3;7;12".
     */
    private static final String SELECTED_SYMPTOM_KEY = "SELECTED_SYMPTOMS_FOR_CHART";

    private Context activityContext;
    private View symptomsView;
    private LinearLayout rowsContainer;
    /**
     * Symptom ids as decimal strings; toggling a switch adds or removes entries here, and finish
     * persists this list.
     */
    private ArrayList<String> selectedSymptomIds;
    /**
     * Order matters: a symptom's index in this list picks its color from COLORS.
     */
    private ArrayList<Symptoms> allSymptoms;
    private SymptomSelectorManagerCallback callback;

    /**
     * RGB triples, 39 in all; indexes past the end wrap around by modulo, so symptom 40 reuses
     * entry 1.
     */
    private final int COLORS[][] = {
            {241, 160, 172}, {215, 199, 145}, {85, 64, 98},
            {248, 223, 223}, {228, 80, 121}, {96, 73, 65},
            {46, 72, 90}, {249, 205, 211}, {144, 68, 104},
            {133, 113, 78}, {55, 97, 120}, {196, 78, 109}, {17, 123, 171},
            {85, 71, 60}, {117, 114, 89}, {133, 105, 125}, {96, 191, 220},
            {186, 164, 146}, {92, 126, 89}, {109, 168, 192}, {151, 148, 72},
            {208, 197, 175}, {224, 158, 80}, {209, 225, 247}, {253, 211, 99},
            {253, 248, 234}, {167, 73, 54}, {156, 192, 197}, {237, 136, 55},
            {179, 63, 77}, {137, 174, 119}, {233, 106, 72}, {111, 112, 113},
            {147, 50, 51}, {203, 204, 152}, {196, 34, 56}, {36, 37, 38},
            {125, 64, 69}, {253, 221, 153}
    };

    public SymptomSelectorManager(Context context) {
        this.activityContext = context;
        this.symptomsView = ViewGenerator.inflateView(activityContext,
                R.layout.activity_choose_symptoms_charts);
        this.rowsContainer = (LinearLayout) symptomsView.findViewById(
                R.id.layout_for_inflate_static);
        selectedSymptomIds = new ArrayList<>();
        allSymptoms = new ArrayList<>();
        // Data must be loaded before fillInSymptoms, which reads both lists to build the rows.
        getData();
        fillInSymptoms();
    }

    /**
     * Reloads from storage, so toggles made since the last finish are discarded and the rows are
     * rebuilt.
     */
    public void refresh() {
        getData();
        fillInSymptoms();
    }

    public void finish() {
        saveSelectedSymptoms();
    }

    public View getSymptomsView() {
        return this.symptomsView;
    }

    /**
     * Returns the live list, not a copy, so callers see later toggles.
     */
    public ArrayList<String> getSelectedSymptomIds() {
        return selectedSymptomIds;
    }

    /**
     * Maps each symptom id string to its "#rrggbb" color, using the same index-based lookup as the
     * switch tracks.
     */
    public JSONObject getAllSymptomsColorJSON() {
        JSONObject allColorObject = new JSONObject();

        for (Symptoms symptom : allSymptoms) {
            String symptomIdString = "" + symptom.getId();
            try {
                allColorObject.put(symptomIdString, getSymptomColorString(
                        getSymptomIndexAmongAllSymptoms(symptomIdString)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return allColorObject;
    }

    public void setCallback(SymptomSelectorManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds a readable list of the leading symptoms from the last 30 days of notes, skipping
     * flow. The first three entries of the sorted list are taken; after that, entries are added
     * only while their score equals the third one's, and the loop stops at the first different
     * score. With scores A=9, B=7, C=5, D=5, E=4 the text becomes "A, B, C, D", and the last comma
     * is then replaced by the translated and_text, giving "A, B, C and D". One name gives just
     * that name; no entries give "".
     */
    public String getSevereSymptomsForPast30Days() {
        int severeSaved = 0;
        int previousScore = 0;
        StringBuilder top3Severe = new StringBuilder();
        ArrayList<String> symptomsNotesPast30Days =
                Ptnotes2.getSymptomNotesForPast30Days();
        List<Map.Entry<String, Integer>> sortedValues =
                Symptoms.extractAndSortSymptomValue(symptomsNotesPast30Days);
        for (Map.Entry<String, Integer> item : sortedValues) {
            String idKey = item.getKey();
            int score = item.getValue();
            String symptomName = Symptoms.getSymptomNameById(idKey);
            // Do not add flow to the list of symptoms
            if (Symptoms.isSymptomIdFlow(symptomName)) {
                continue;
            }
            String translatedName = TranslationHelper.getTranslation(symptomName,
                    CommonUtils.getCommonContext());
            // previousScore ends up holding the third entry's score, which is the tie threshold
            // for the next branch.
            if (severeSaved < 3) {
                top3Severe.append(translatedName).append(", ");
                previousScore = score;
                severeSaved++;
            } else if (severeSaved == 3) {
                if (score != previousScore) {
                    break;
                } else {
                    top3Severe.append(translatedName).append(", ");
                }
            }
        }
        // Drops the trailing ", " left by the last append.
        if (top3Severe.length() > 0) {
            top3Severe = top3Severe.delete(top3Severe.length() - 2,
                    top3Severe.length());
            int lastCommaIndex = top3Severe.lastIndexOf(",");
            if (lastCommaIndex != -1) {
                String andTransLated = " " + CommonUtils.getStringOfId(
                        R.string.and_text);
                // The comma is removed first and the " and" text is inserted at its index, so the
                // space that followed the comma stays before the last name.
                top3Severe = top3Severe.replace(lastCommaIndex,
                        lastCommaIndex + 1, "");
                top3Severe.insert(lastCommaIndex, andTransLated);
            }
        }
        return top3Severe.toString();
    }

    /**
     * Without a saved key, the five most used symptom ids across all notes become the default
     * selection.
     */
    private void getData() {
        allSymptoms.clear();
        allSymptoms.addAll(Symptoms.getAllSymptoms());
        selectedSymptomIds.clear();
        if (ApplicationPeriodTrackerLite.doesItemExistInSharedPreferences(
                SELECTED_SYMPTOM_KEY)) {
            getSavedSelectedSymptoms();
        } else {
            selectedSymptomIds.addAll(getMostUsedSymptoms());
        }
    }

    /**
     * Rows are removed first so refresh does not duplicate them.
     */
    private void fillInSymptoms() {
        rowsContainer.removeAllViews();
        for (int i = 0; i < allSymptoms.size(); i++) {
            Symptoms s = allSymptoms.get(i);
            String symptomId = "" + s.getId();
            String symptomName = s.getName();
            // Color index comes from the symptom's position in allSymptoms, which here equals i.
            int symptomIndex = getSymptomIndexAmongAllSymptoms(symptomId);
            int symptomColor = getSymptomColor(symptomIndex);
            View rowView = ViewGenerator.inflateView(activityContext,
                    R.layout.list_add_new_symptom);
            rowView.setClickable(false);
            rowsContainer.addView(rowView);
            TextView rowName = (TextView) rowView.findViewById(
                    R.id.textview_symptom_name);

            rowName.setText(TranslationHelper.getTranslation(symptomName,
                    activityContext));
            boolean symptomSelected = isSymptomSelected(symptomId);
            SwitchCompat switchButton = (SwitchCompat) rowView.findViewById(
                    R.id.switch_button);
            setSwitchButtonColorState(switchButton, symptomColor);
            // The checked state is set before the listener is attached, so filling in the rows
            // does not fire selection callbacks.
            switchButton.setChecked(symptomSelected);
            // The tag carries the id into the shared-shaped listener, which reads it back rather
            // than capturing the loop variable.
            switchButton.setTag(symptomId);
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView,
                                             boolean isChecked) {
                    String symptomId = (String) buttonView.getTag();
                    if (isChecked) {
                        selectSymptom(symptomId);
                    } else {
                        deselectSymptom(symptomId);
                    }
                    updateSymptomsPlotted(symptomId, isChecked);
                }
            });

            // Separators go only between rows, never after the last one.
            if (i < allSymptoms.size() - 1) {
                View separatorViewStatic =
                        ViewGenerator.inflateView(activityContext, R.layout.separator_line_lightgray);
                rowsContainer.addView(separatorViewStatic);
            }
        }
    }

    /**
     * The callback is optional; with none set, toggles only change selectedSymptomIds.
     */
    private void updateSymptomsPlotted(String symptomId, boolean isShow) {
        if (callback != null) {
            callback.onSymptomSelectionChanged(symptomId, isShow);
        }
    }

    private ArrayList<String> getMostUsedSymptoms() {
        return (Symptoms.getMostUsedSymptomIds(Ptnotes2.getAllSymptomNotes(), 5));
    }

    /**
     * An empty stored string leaves the selection empty rather than falling back to the most used
     * symptoms.
     */
    private void getSavedSelectedSymptoms() {
        String savedSelectedSymptoms = getSelectedSymptoms();
        if (savedSelectedSymptoms.length() > 0) {
            DisplayLogger.instance().debugLog(true,
                    "**** SymptomSelectorManager:getSymptomsDetailsForPlotting"
                    , "savedSelectedSymptoms: ->" + savedSelectedSymptoms);
            // Saved entries may be ids or names; each is resolved to an id, -1 meaning unknown.
            if (savedSelectedSymptoms.contains(";")) {
                List<String> idsArray = Arrays.asList(savedSelectedSymptoms.split(";"));
                for (String idOrName : idsArray) {
                    int correctId = Symptoms.evaluateAndReturnSymptomId(idOrName);
                    if (correctId != -1) {
                        selectedSymptomIds.add(String.valueOf(correctId));
                    }
                }
            } else {
                int correctId = Symptoms.evaluateAndReturnSymptomId(savedSelectedSymptoms);
                if (correctId != -1) {
                    selectedSymptomIds.add(String.valueOf(correctId));
                }
            }
            DisplayLogger.instance().debugLog(true, "**** SymptomSelectorManager",
                    " getSavedSelectedSymptoms: selectedSymptomIds->" + selectedSymptomIds);
        }
    }

    private void saveSelectedSymptoms() {
        StringBuilder builder = new StringBuilder();
        for (String symptomId : selectedSymptomIds) {
            builder.append(symptomId);
            builder.append(";");
        }
        // Removes the trailing ";": ids 3 and 7 give "3;7;" and then "3;7". An empty list stores
        // "".
        if (builder.length() > 1) {
            builder.deleteCharAt(builder.length() - 1);
        }
        DisplayLogger.instance().debugLog(true, "**** SymptomSelectorManager",
                "saveSelectedSymptoms: selectedSymptomsString->" + builder.toString());
        setSelectedSymptoms(builder.toString());
    }

    /**
     * Ids are compared as strings, ignoring case.
     */
    private boolean isSymptomSelected(String id) {
        for (String selectedId : selectedSymptomIds) {
            if (selectedId.equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    private void selectSymptom(String id) {
        selectedSymptomIds.add(id);
    }

    /**
     * Removes only the first matching entry; an id that is not in the list is ignored.
     */
    private void deselectSymptom(String id) {
        int itemIndex = searchForSelectedSymptomIndex(id);
        if (itemIndex != -1) {
            selectedSymptomIds.remove(itemIndex);
        }
    }

    private int searchForSelectedSymptomIndex(String id) {
        for (int index = 0; index < selectedSymptomIds.size();
             index++) {
            if (selectedSymptomIds.get(index).equalsIgnoreCase(id)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the position of the symptom whose numeric id equals the parsed string, or -1 when
     * none matches.
     */
    private int getSymptomIndexAmongAllSymptoms(String id) {
        int index = 0;
        for (Symptoms s : allSymptoms) {
            if (s.getId() == Integer.valueOf(id)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Formats the wrapped color as lowercase hex; index 40 gives entry 1, {215, 199, 145}, which
     * becomes "#d7c791".
     */
    private String getSymptomColorString(int symptomIndex) {
        final int colorIndex = symptomIndex % COLORS.length;
        return String.format("#%02x%02x%02x", COLORS[colorIndex][0],
                COLORS[colorIndex][1], COLORS[colorIndex][2]);
    }

    private int getSymptomColor(int symptomIndex) {
        final int colorIndex = symptomIndex % COLORS.length;
        return Color.rgb(COLORS[colorIndex][0],
                COLORS[colorIndex][1], COLORS[colorIndex][2]);
    }

    /**
     * The first state matches unchecked switches and the second checked ones, and the color arrays
     * below follow that order.
     */
    private void setSwitchButtonColorState(SwitchCompat button, int symptomColor) {

        int[][] states = new int[][]{new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},};

        // Both states get the same thumb color, so only the track shows whether a symptom is
        // selected.
        int[] thumbColors = new int[]{-1, -1,};


        ColorStateList thumbStates = new ColorStateList(states, thumbColors);

        button.setThumbTintList(thumbStates);

        // The unchecked track uses a fixed color, and the checked track uses the symptom's own
        // chart color.
        int[] trackColors = new int[]{-3355444, symptomColor,};


        ColorStateList trackStates = new ColorStateList(states, trackColors);

        button.setTrackTintList(trackStates);
    }

    /**
     * Static so other code can read the stored selection without building the view.
     */
    public static String getSelectedSymptoms() {
        return (ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault(SELECTED_SYMPTOM_KEY));
    }

    public static void setSelectedSymptoms(String symptomIds) {
        ApplicationPeriodTrackerLite.setStringValueToSharedPreferences(SELECTED_SYMPTOM_KEY, symptomIds);
    }

    /**
     * Notified with the symptom id and its new checked state each time the user flips a switch.
     */
    public interface SymptomSelectorManagerCallback {
        void onSymptomSelectionChanged(String symptomId, boolean isShow);
    }
}
