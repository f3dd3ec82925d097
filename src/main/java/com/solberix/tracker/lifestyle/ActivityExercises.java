/*
 * Lets the user pick an exercise for a day's note from three lists: exercises logged in notes from
 * the last 30 days, the full standard catalog, and live search results over that catalog. Each
 * list backs its own LinearLayout, and every clickable row carries its index in the list as a view
 * tag, which the row's click handler reads back to find its item. Any pick opens
 * ActivityExerciseDetail with request code 100, passing the note date and weight received from the
 * caller. A confirmed detail result is copied onto this activity's own intent and returned to the
 * caller, and this screen then closes.
 */
package com.solberix.tracker.lifestyle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.StandardExercise;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Relies on inherited members for skinning: skinName and setBackgroundById are used in applySkin
 * but not declared here.
 */
public class ActivityExercises extends SuperActivity {

    private LinearLayout recentExerciseLayout;
    private LinearLayout allExerciseLayout;
    private LinearLayout searchResultLayout;

    /**
     * Backs the recent section; a row's tag is its position here, so the list must not change
     * between building rows and a click.
     */
    private ArrayList<Exercise> recentExercisesList;
    /**
     * Filled once from StandardExercise.getAllList in onCreate; catalog row tags index into this
     * list.
     */
    private ArrayList<StandardExercise> allStandardExercisesList;
    /**
     * Holds the current search hits as (score, exercise) pairs already sorted for display; it is
     * replaced on each edit and emptied when the search text is cleared.
     */
    private ArrayList<Pair<Integer, StandardExercise>> searchResultList;

    // Passed in by the calling activity
    private int noteYyyymmdd;
    private float savedWeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercises);

        recentExercisesList = new ArrayList<>();
        allStandardExercisesList = new ArrayList<>();
        searchResultList = new ArrayList<>();

        // Both lists must be filled before refreshRecentExercises and refreshAllExercises run
        // below, since those build rows straight from them.
        allStandardExercisesList.addAll(StandardExercise.getAllList());
        recentExercisesList.addAll(getExercisesSavedInLast30Days());

        recentExerciseLayout = (LinearLayout) findViewById(R.id.layout_exercise_selector_recent_section);
        allExerciseLayout = (LinearLayout) findViewById(R.id.layout_exercise_selector_all_section);
        searchResultLayout = (LinearLayout) findViewById(R.id.layout_exercise_search_result);

        // With no extras, or a missing key, the date stays 0 and the weight 0f, and those values
        // are still forwarded to the detail screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            noteYyyymmdd = extras.getInt("note_yyyymmdd");
            savedWeight = extras.getFloat("saved_weight");
        }

        refreshRecentExercises();
        refreshAllExercises();

        ((TextView)findViewById(R.id.textview_recent_title)).setText(getString(R.string.recent_text).toUpperCase());
        ((TextView)findViewById(R.id.textview_all_exercises_title)).setText(getString(R.string.exercises_all).toUpperCase());

        final EditText editTextSearch = (EditText) findViewById(R.id.edittext_search);
        // Only afterTextChanged does work, so every edit reruns the full search, and an empty box,
        // including one emptied by onCancelSearch, hides the results.
        editTextSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    searchExercise(s.toString());
                } else {
                    clearResults();
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        SpannableString spannable = new SpannableString(getString(R.string.exercises_cannot_find_exercise));
        // The submit phrase is located inside the full "cannot find" sentence; when it is not
        // found, the text view keeps the text set by the layout.
        Pair<Integer, Integer> indexes = CommonUtils.getStartIndexOfString(getString(R.string.exercises_submit_exercise), getString(R.string.exercises_cannot_find_exercise));
        if (indexes != null) {
            spannable = CommonUtils.highlightWithColor(spannable, Color.BLUE, indexes.first, indexes.second);
            ((TextView) findViewById(R.id.textview_category_cannot_find)).setText(spannable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so a skin changed on another screen shows when the user
        // returns; skinName is refreshed before the backgrounds are set.
        applySkin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden whenever this screen leaves the foreground, not only when a
        // search is cancelled.
        hideSoftKeys();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_exercise_selector_titlebar);
        setBackgroundById(R.id.button_exercise_selector_back);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Recent, catalog and search rows all launch the detail screen with code 100, so this one
        // branch handles every pick; a cancelled result leaves the user here.
        if (requestCode == 100) { // result from ActivityExerciseDetail
            if (resultCode == RESULT_OK) {
                Exercise exercise = (Exercise) data.getExtras().getSerializable("exercise_info");
                int indexLocation = data.getExtras().getInt("exercise_index");
                // The detail screen returns the weight as "saved_weight_input", but it is passed
                // back to the caller as "saved_weight", the same key this screen received it
                // under.
                float inputtedWeight = data.getExtras().getFloat("saved_weight_input");

                getIntent().putExtra("exercise_info", exercise);
                getIntent().putExtra("exercise_index", indexLocation);
                getIntent().putExtra("saved_weight", inputtedWeight);
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void backClick(View v) {
        onBackPressed();
    }

    public void onClickSearch(View v) {
        // Only swaps the cancel button in and the recent/all display out; the results layout is
        // shown later by showResult once text is typed.
        findViewById(R.id.button_cancel_search).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_exercises_display).setVisibility(View.GONE);
    }

    public void onCancelSearch(View v) {
        ((EditText) findViewById(R.id.edittext_search)).setText("");
        findViewById(R.id.button_cancel_search).setVisibility(View.GONE);
        findViewById(R.id.layout_exercises_display).setVisibility(View.VISIBLE);
        hideSoftKeys();
    }

    private void hideSoftKeys() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.edittext_search).getWindowToken(), 0);
    }

    public void loadSubmitRequest(View v) {
        Intent intent = new Intent(this, ActivityExerciseRequestForm.class);
        startActivity(intent);
    }

    ////// RECENT - UI ////////////////////////////////////////////////////////////////////////
    private void refreshRecentExercises() {
        // Rows are rebuilt from scratch, with separators only between rows: three exercises give
        // rows tagged 0, 1, 2 and two separators.
        recentExerciseLayout.removeAllViews();
        int indexCounter = 0;
        int exercisesListSize = recentExercisesList.size();
        if (exercisesListSize > 0) {
            recentExerciseLayout.setVisibility(View.VISIBLE);
        } else {
            recentExerciseLayout.setVisibility(View.GONE);
        }
        for (; indexCounter < exercisesListSize; indexCounter++) {
            Exercise exercise = recentExercisesList.get(indexCounter);
            addToCurrentExercisesRow(exercise, indexCounter);
            if (indexCounter != (exercisesListSize - 1)){
                View separatorView = ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator");
                recentExerciseLayout.addView(separatorView);
            }
        }
    }

    private void addToCurrentExercisesRow(Exercise info, int indexCounter) {
        // The row tag is an Integer index that the click handler turns back into a number through
        // toString and Integer.valueOf.
        View exerciseView = ViewGenerator.generateRowViewWithTag(this, R.layout.layout_exercise_selected, indexCounter);

        exerciseView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int indexLocation = Integer.valueOf(v.getTag().toString());
                // A recent pick sends the logged Exercise itself, carrying its saved values, while
                // catalog and search picks build a new Exercise.
                Exercise info = recentExercisesList.get(indexLocation);
                Intent i = new Intent(ActivityExercises.this, ActivityExerciseDetail.class);
                i.putExtra("exercise_info", info);
                i.putExtra("note_yyyymmdd", noteYyyymmdd);
                i.putExtra("saved_weight", savedWeight);
                startActivityForResult(i, 100);
            }
        });

        TextView exerciseName = (TextView) exerciseView.findViewById(R.id.textview_exercise_selected_name);
        exerciseName.setText(info.getName());

        TextView exerciseMinutes = (TextView) exerciseView.findViewById(R.id.textview_exercise_selected_minutes);
        exerciseMinutes.setText(info.getMinutesString());

        recentExerciseLayout.addView(exerciseView);
    }

    ////// RECENT - Logic ////////////////////////////////////////////////////////////////////////
    public ArrayList<Exercise> getExercisesSavedInLast30Days() {
        // Keyed by exercise name so each exercise yields at most one recent row however often it
        // was logged.
        Map<String, Exercise> exercisesSavedLast30Days = new HashMap<>();
        Calendar last30DaysCalendar = CommonUtils.getTodayCalendar();
        // The cutoff date is 30 days before today and is passed to the database query as a
        // yyyymmdd integer.
        last30DaysCalendar.add(Calendar.DAY_OF_MONTH, -30);

        int dateFrom30DaysAgo = CalendarViewUtils.getYyyymmddFromCalendar(last30DaysCalendar);
        ArrayList<Ptnotes2> notesLast30Days = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPtnotes2FromDateOrderByYYYYMMDDAsc(dateFrom30DaysAgo);

        for (Ptnotes2 notes: notesLast30Days) {
            // Notes without a lifestyle note have no exercises and are skipped.
            if (notes.getLifestyleNote() != null) {
                ArrayList<Exercise> exercisesWithNotesList = notes.getLifestyleNote().getExerciseNoteList();
                for (Exercise exercise: exercisesWithNotesList) {
                    // The first exercise seen for a name is kept and later ones matching it in any
                    // letter case are skipped, so "Yoga" then "yoga" keeps only the "Yoga" entry.
                    if (!isExerciseAlreadyAddedInMap(exercisesSavedLast30Days.keySet(), exercise))
                        exercisesSavedLast30Days.put(exercise.getName(), exercise);
                }
            }
        }
        // HashMap values come back in no defined order, so recent rows are not ordered by date or
        // by name.
        return new ArrayList(exercisesSavedLast30Days.values());
    }

    /**
     * A linear scan is used because containsKey is case-sensitive and would treat "yoga" and
     * "Yoga" as different exercises.
     */
    private boolean isExerciseAlreadyAddedInMap(Set<String> exerciseKeys, Exercise exercise) {
        for (String exerciseKey: exerciseKeys) {
            // Exercise names are the map keys, compared case-insensitively
            if (exerciseKey.equalsIgnoreCase(exercise.getName()))
                return true;
        }
        return false;
    }

    ////// ALL - UI ////////////////////////////////////////////////////////////////////////
    private void refreshAllExercises() {
        allExerciseLayout.removeAllViews();
        for (int indexCounter = 0; indexCounter < allStandardExercisesList.size(); indexCounter++) {
            StandardExercise standardExercise = allStandardExercisesList.get(indexCounter);
            addRowToLayout(standardExercise.getName(), standardExercise.getDescription(), allExerciseLayout,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            int indexTag = Integer.valueOf(v.getTag().toString());
                            StandardExercise standard = allStandardExercisesList.get(indexTag);
                            // A catalog pick becomes a new Exercise of type 0 in AUTO compute
                            // mode, taking its stdId, MET and name from the standard entry.
                            Exercise newExercise = new Exercise();
                            newExercise.setType(0);
                            newExercise.setPropertiesForStandard(standard.getStdId(), Exercise.ComputeMode.AUTO.getIntValue(), 0f, 0f, 0);
                            newExercise.setMet(standard.getMet());
                            newExercise.setName(standard.getName());
                            Intent i = new Intent(ActivityExercises.this, ActivityExerciseDetail.class);
                            i.putExtra("exercise_info", newExercise);
                            i.putExtra("note_yyyymmdd", noteYyyymmdd);
                            i.putExtra("saved_weight", savedWeight);
                            startActivityForResult(i, 100);
                        }
                    }, indexCounter);
            // Same separator rule as the recent section: none after the last catalog row.
            if (indexCounter != (allStandardExercisesList.size() - 1)) {
                View separatorView = ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator");
                allExerciseLayout.addView(separatorView);
            }
        }
    }

    private void addRowToLayout(String rowTitle, String description, LinearLayout layout, View.OnClickListener listener, Object tag) {
        // Separators are built with the tag "separator" but get no click listener, so only real
        // rows ever have their tag parsed as an index.
        View exerciseView = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_standard_exercise, tag);
        exerciseView.setOnClickListener(listener);
        ((TextView) exerciseView.findViewById(R.id.textview_title)).setText(rowTitle);
        TextView descriptionTextView = ((TextView) exerciseView.findViewById(R.id.textview_description));
        // An empty description hides the description view, so the row shows only its title.
        if (description.length() > 0) {
            descriptionTextView.setText(description);
            descriptionTextView.setVisibility(View.VISIBLE);
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }
        layout.addView(exerciseView);
    }

    ////// Search UI ////////////////////////////////////////////////////////////////////////
    private void searchExercise(String exerciseName) {
        // Keyed by stdId so each exercise appears at most once across all words and all searched
        // columns.
        Map<Integer, Pair<Integer, StandardExercise>> exerciseSearchResultMap = new HashMap<>();
        // Splitting on single spaces means "run  fast" gives "run", an empty token and "fast",
        // each searched in turn; trailing spaces add no tokens because String.split drops trailing
        // empty strings.
        String[] searchKeys = exerciseName.split(" ");
        for (String searchKey: searchKeys) {
            ArrayList<StandardExercise> namesResult, descriptionResult, keywordResult;
            namesResult = StandardExercise.searchExerciseNamesWithSearchText(searchKey);
            descriptionResult = StandardExercise.searchExerciseDescriptionWithSearchText(searchKey);
            keywordResult = StandardExercise.searchExerciseKeywordsWithSearchText(searchKey);

            // Call order sets priority: for one word a name match is recorded before a description
            // or keyword match, and an earlier word's hit is never replaced by a later word's.
            saveAndRateResultStrings(exerciseSearchResultMap, namesResult, searchKey, "name");
            saveAndRateResultStrings(exerciseSearchResultMap, descriptionResult, searchKey, "description");
            saveAndRateResultStrings(exerciseSearchResultMap, keywordResult, searchKey, "keywords");
        }
        // sort the map by rating and then sort the exercises by its names
        List sortedSearchList = sortByScoreThenName(exerciseSearchResultMap.values());

        showResult(sortedSearchList);
    }

    private void saveAndRateResultStrings(Map<Integer, Pair<Integer, StandardExercise>> map, ArrayList<StandardExercise> results, String searchKey, String columnName) {
        for(StandardExercise exerciseResult: results) {
            int exerciseStdId = exerciseResult.getStdId();
            // Only the first hit for an exercise is stored; scores from further words or columns
            // are not added.
            if (!map.containsKey(exerciseStdId)) {
                int score = 0;
                String resultString = "";
                switch (columnName) {
                    case "name":
                        resultString = exerciseResult.getName();
                        // Base score is 3 for a name match, 2 for a description match and 1 for a
                        // keyword match.
                        score = 3;
                        break;
                    case "description":
                        resultString = exerciseResult.getDescription();
                        score = 2;
                        break;
                    case "keywords":
                        resultString = exerciseResult.getKeywords();
                        score = 1;
                        break;
                }
                // A case-sensitive prefix match adds 3: name "Running" with word "Run" scores 6,
                // with "run" stays 3, and a keyword prefix match scores 4.
                if (resultString.startsWith(searchKey)) {
                    score += 3;
                }
                map.put(exerciseStdId, new Pair<>(score, exerciseResult));
            }
        }
    }

    private void showResult(List results) {
        // Show the result layout if it is hidden
        if (searchResultLayout.getVisibility() == View.GONE) {
            searchResultLayout.setVisibility(View.VISIBLE);
        }
        // Saving the result
        searchResultList.clear();
        // Positions in this list become the row tags used by the search click handler.
        searchResultList.addAll(results);

        refreshSearchedExercises();
    }

    private void clearResults() {
        searchResultLayout.setVisibility(View.GONE);
        searchResultList.clear();
        // Views are removed as well as hidden so stale rows never reappear before the next search
        // rebuilds them.
        searchResultLayout.removeAllViews();
    }

    private void refreshSearchedExercises() {
        searchResultLayout.removeAllViews();
        int resultSize = searchResultList.size();
        for (int indexCounter = 0; indexCounter < resultSize; indexCounter++) {
            Pair<Integer, StandardExercise> exercisePair = searchResultList.get(indexCounter);
            addRowToLayout(exercisePair.second.getName(), exercisePair.second.getDescription(), searchResultLayout,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            int indexTag = Integer.valueOf(v.getTag().toString());
                            // The tag indexes searchResultList, which stays unchanged until the
                            // next edit of the search text.
                            Pair<Integer, StandardExercise> exercisePairSelected = searchResultList.get(indexTag);
                            if (exercisePairSelected != null) {
                                StandardExercise standard = exercisePairSelected.second;
                                Exercise newExercise = new Exercise();
                                newExercise.setType(0);
                                newExercise.setPropertiesForStandard(standard.getStdId(), Exercise.ComputeMode.AUTO.getIntValue(), 0f, 0f, 0);
                                newExercise.setMet(standard.getMet());
                                newExercise.setName(standard.getName());
                                // Start the next activity
                                Intent i = new Intent(ActivityExercises.this, ActivityExerciseDetail.class);
                                i.putExtra("exercise_info", newExercise);
                                i.putExtra("note_yyyymmdd", noteYyyymmdd);
                                i.putExtra("saved_weight", savedWeight);
                                startActivityForResult(i, 100);
                            }
                        }
                    }, indexCounter);
            if (indexCounter != (resultSize - 1)) {
                View separatorView = ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator");
                searchResultLayout.addView(separatorView);
            }
        }
    }


    ////// Sort Search Results ////////////////////////////////////////////////////////////

    public List sortByScoreThenName(Collection<Pair<Integer, StandardExercise>> values) {
        // Sorting works on a copy, so the map's values are left untouched.
        List<Pair<Integer, StandardExercise>> sortedList = new ArrayList<>(values);
        Collections.sort(sortedList, new Comparator<Pair<Integer, StandardExercise>>() {
            @Override
            public int compare(Pair<Integer, StandardExercise> e1, Pair<Integer, StandardExercise> e2) {
                // Equal scores fall back to ascending String.compareTo on names, which is
                // case-sensitive, so (3, "Biking") comes before (3, "Walking").
                if (e2.first.equals(e1.first)) {
                    return e1.second.getName().compareTo(e2.second.getName());
                } else {
                    // Different scores put the higher one first, so (6, "Running") comes before
                    // (3, "Aerobics") whatever the names.
                    return e2.first.compareTo(e1.first);
                }
            }
        });
        return sortedList;
    }
}
