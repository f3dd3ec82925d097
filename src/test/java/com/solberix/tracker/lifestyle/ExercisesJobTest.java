package com.solberix.tracker.lifestyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.activity.ActivityAddNote;
import com.solberix.tracker.activity.ActivityCharts;
import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.charts.activity.ChartDataManager;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.LifestyleEngine;
import com.solberix.tracker.engines.OnReplacementServer;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.ExercisesSqliteHelper;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static com.solberix.tracker.lifestyle.LifestyleScreens.handBack;
import static com.solberix.tracker.lifestyle.LifestyleScreens.started;
import static com.solberix.tracker.lifestyle.LifestyleScreens.text;
import static com.solberix.tracker.lifestyle.LifestyleScreens.through;
import static com.solberix.tracker.lifestyle.LifestyleScreens.today;
import static com.solberix.tracker.lifestyle.LifestyleScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Exercises: from the day entry an exercise of the standard list is searched, picked and timed, its calories
 * worked out from its MET, the minutes and the weight; it shows on the day and in the exercise chart. An exercise
 * not in the list is asked for with the request form, sent to the server by a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class ExercisesJobTest extends OnReplacementServer {

    /**
     * Must match the name in the standard list exactly; the rows and the saved exercise are
     * compared with it.
     */
    private static final String RUNNING = "Running, 6 mph (10 min/mile)";

    @Before
    public void freshExerciseList() throws Exception {
        StaticState.clear(ExercisesSqliteHelper.class, "instance");
        StaticState.clear(LifestyleEngine.class, "instance");
        // The chart manager is cleared too, so the exercise chart reads this test's notes.
        StaticState.clear(ChartDataManager.class, "instance");
        // no account yet (the account state of earlier tests is static)
        UserAccountEngine.stop();
        UserAccountEngine.userInfo = null;
        // Kilograms, so the 60 typed for weight is 60 kg in the calorie sums below.
        TemperatureWeightUtils.setKg();
        // what the app's start does (once the app comes to the front)
        LifestyleEngine.getInstance().start();
    }

    private static View row(Activity activity, int listId, String title) {
        ViewGroup list = (ViewGroup) activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.textview_title);
            // Rows without a title, such as section headers, are skipped.
            if (name != null && title.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The exercise list as the day's exercises screen opens it. */
    private static ActivityExercises openExercises(int yyyymmdd) {
        Intent intent = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityExercises.class);
        // An empty selection, and 0 as the saved weight, so the day has no weight of its own.
        intent.putExtra("exercises_selected", new ArrayList<Exercise>());
        intent.putExtra("note_yyyymmdd", yyyymmdd);
        intent.putExtra("saved_weight", 0f);
        return Robolectric.buildActivity(ActivityExercises.class, intent).setup().get();
    }

    private static int daysFromToday(int days) {
        Calendar calendar = CommonUtils.getTodayCalendar();
        // Adding to the day of month rolls over into earlier months and years as needed.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return CalendarViewUtils.getYyyymmddFromCalendar(calendar);
    }

    @Test
    public void anExerciseSearchedAndTimedIsLoggedWithItsCaloriesAndCharted() {
        int today = CommonUtils.getTodayYyyyMmDd();
        ActivityController<ActivityAddNote> addNote = today();
        addNote.get().findViewById(R.id.layout_add_note_exercise).performClick();
        ActivityController<ActivityExercisesSettings> settings = started(addNote.get(), ActivityExercisesSettings.class);
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.layout_calorie_calculator).getVisibility());
        // The row that adds an exercise is found by its "add" tag.
        View add = settings.get().findViewById(R.id.layout_exercises_section).findViewWithTag("add");
        add.performClick();
        ActivityController<ActivityExercises> exercises = started(settings.get(), ActivityExercises.class);

        type(exercises.get(), R.id.edittext_search, "run");
        row(exercises.get(), R.id.layout_exercise_search_result, RUNNING).performClick();
        ActivityController<ActivityExerciseDetail> detail = started(exercises.get(), ActivityExerciseDetail.class);
        assertEquals(RUNNING, text(detail.get(), R.id.textview_exercise_detail_title));

        // no weight is known: the app asks for it
        AlertDialog askWeight = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.get().getString(R.string.exercises_input_weight_alert), message(askWeight));
        // The positive button of the question opens the weight input screen.
        ActivityExercisesWeightInput weight = through(detail.get(), askWeight.getButton(DialogInterface.BUTTON_POSITIVE),
                ActivityExercisesWeightInput.class).get();
        type(weight, R.id.edittext_weight, "60");
        weight.backClick(null);
        // The weight screen's result is handed back to the detail as on returning to it.
        handBack(detail, weight);

        // MET 9.8 x 60 kg x half an hour
        type(detail.get(), R.id.edittext_detail_minutes_performed_value, "30");
        // 9.8 x 60 x 0.5 = 294, shown without decimals.
        assertEquals("294", text(detail.get(), R.id.textview_calories_burned_value));
        detail.get().findViewById(R.id.button_exercise_detail_done).performClick();
        handBack(exercises, detail.get());
        handBack(settings, exercises.get());
        // The settings screen shows the day's total, and its calories row only once an exercise is
        // there.
        assertEquals("294", text(settings.get(), R.id.edittext_calories_burned_value));
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.layout_calories_burned).getVisibility());
        settings.get().findViewById(R.id.button_exercises_back).performClick();
        handBack(addNote, settings.get());

        assertEquals(RUNNING + " - 294 calories", text(addNote.get(), R.id.textview_add_note_exercise_value));
        addNote.get().saveClick(null);
        Ptnotes2 saved = Ptnotes2.getNotesForDay(today);
        Exercise logged = saved.getLifestyleNote().getExerciseNoteList().get(0);
        assertEquals(RUNNING, logged.getName());
        assertEquals(30f, logged.getMinutes(), 0.001f);
        // The saved calories may not be exactly 294, hence the half-calorie tolerance.
        assertEquals(294f, logged.getCalories(), 0.5f);
        // the weight typed for the calculator is the day's weight
        assertEquals(60f, TemperatureWeightUtils.getWeight(saved.getWeight()), 0.01f);

        Intent chart = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityCharts.class)
                .putExtra("chart_name", "exercise").putExtra("localized_chart_name", "Exercise");
        // The chart counts the exercises and calories of the current week.
        assertEquals("This week: 1 exercise, 294 calories",
                text(Robolectric.buildActivity(ActivityCharts.class, chart).setup().get(), R.id.textview_chart_exercise_message));
    }

    @Test
    public void theCaloriesUseTheLatestWeightAndCanBeTypedAndAnExerciseEmptiedIsRemoved() {
        int today = CommonUtils.getTodayYyyyMmDd();
        Ptnotes2 weighed = new Ptnotes2();
        // Three days back is within the 30 days in which a logged weight is used.
        weighed.setYyyymmdd(daysFromToday(-3));
        weighed.setWeight(TemperatureWeightUtils.getWeightForDb(60f));
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(weighed);

        // the weight logged in the last 30 days, in the unit set: no question asked
        ActivityExercises exercises = openExercises(today);
        ActivityExerciseDetail detail = through(exercises, row(exercises, R.id.layout_exercise_selector_all_section, RUNNING),
                ActivityExerciseDetail.class).get();
        type(detail, R.id.edittext_detail_minutes_performed_value, "30");
        assertEquals("294", text(detail, R.id.textview_calories_burned_value));
        // After the unit switch, 60 minutes give 9.8 x 60 x 1 = 588: the logged weight still
        // counts as 60 kg.
        TemperatureWeightUtils.setLbs(false);
        type(detail, R.id.edittext_detail_minutes_performed_value, "60");
        assertEquals("588", text(detail, R.id.textview_calories_burned_value));

        // typed calories are kept as typed
        detail.onClickManual(null);
        type(detail, R.id.textview_calories_burned_value, "500");
        detail.doneClick(null);
        // The detail hands its exercise back in the result, under "exercise_info".
        Exercise typed = (Exercise) shadowOf(detail).getResultIntent().getSerializableExtra("exercise_info");
        assertEquals(500f, typed.getCalories(), 0.001f);
        assertEquals(60f, typed.getMinutes(), 0.001f);

        // logged exercises are offered as recent ones; one emptied of its minutes is taken off the day
        Ptnotes2 note = new Ptnotes2();
        note.setYyyymmdd(today);
        Lifestyle lifestyle = new Lifestyle();
        // A list that can be changed, since the settings screen takes exercises off it.
        lifestyle.setExerciseNoteList(new ArrayList<Exercise>(Arrays.asList(typed)));
        note.modifyLifestyleNote(lifestyle);
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(note);
        ViewGroup recent = (ViewGroup) openExercises(today).findViewById(R.id.layout_exercise_selector_recent_section);
        assertEquals(RUNNING, ((TextView) recent.getChildAt(0).findViewById(R.id.textview_exercise_selected_name)).getText().toString());

        Intent day = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityExercisesSettings.class)
                .putExtra("exercises", lifestyle.getExerciseNoteList()).putExtra("note_yyyymmdd", today).putExtra("saved_weight", 0f);
        ActivityController<ActivityExercisesSettings> settings = Robolectric.buildActivity(ActivityExercisesSettings.class, day).setup();
        ViewGroup rows = (ViewGroup) settings.get().findViewById(R.id.layout_exercises_section);
        // The rows are tagged with their index: tag 0 is the first exercise.
        ActivityExerciseDetail edit = through(settings.get(), rows.findViewWithTag(0), ActivityExerciseDetail.class).get();
        // With the minutes emptied, Done still works, and the exercise is removed instead of
        // saved.
        type(edit, R.id.edittext_detail_minutes_performed_value, "");
        assertTrue(edit.findViewById(R.id.button_exercise_detail_done).isEnabled());
        edit.doneClick(null);
        handBack(settings, edit);
        // The row is gone and the total drops to 0.
        assertEquals(null, rows.findViewWithTag(0));
        assertEquals("0", text(settings.get(), R.id.edittext_calories_burned_value));
    }

    @Test
    public void anExerciseNotInTheListIsRequestedWithItsMetByALoggedInUser() throws Exception {
        ActivityExercises exercises = openExercises(CommonUtils.getTodayYyyyMmDd());
        exercises.findViewById(R.id.textview_category_cannot_find).performClick();
        ActivityController<ActivityExerciseRequestForm> form = started(exercises, ActivityExerciseRequestForm.class);
        View submit = form.get().findViewById(R.id.textview_submit_request);
        // Submit stays off until a name is typed; the MET is optional.
        assertFalse(submit.isClickable());
        type(form.get(), R.id.edittext_exercise_name, "Pole dancing");
        assertTrue(submit.isClickable());
        assertEquals(form.get().getString(R.string.texthint_optional), text(form.get(), R.id.textview_met_value));

        form.get().onClickMET(null);
        ActivityExerciseMetInput met = started(form.get(), ActivityExerciseMetInput.class).get();
        // A decimal comma is accepted and shown as "5.5".
        type(met, R.id.edittext_met_value, "5,5");
        type(met, R.id.edittext_met_explanation, "like aerobics");
        met.backClick(null);
        handBack(form, met);
        assertEquals("5.5", text(form.get(), R.id.textview_met_value));

        // logged out: the app asks to log in first
        submit.performClick();
        AlertDialog logIn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.get().getString(R.string.submit_login_message), message(logIn));
        // The positive button leads to the log-in screen.
        through(form.get(), logIn.getButton(DialogInterface.BUTTON_POSITIVE), ActivityLogIn.class);

        // The login happens outside the form; the same form then submits as a logged-in user.
        signUpAndLogIn(newEmail(), "secret1");
        submit.performClick();
        // The form closes once the server has taken the request.
        waitFor(form.get()::isFinishing);

        // a name of blanks is refused by the server: the form stays, with the error
        exercises.findViewById(R.id.textview_category_cannot_find).performClick();
        ActivityExerciseRequestForm blank = started(exercises, ActivityExerciseRequestForm.class).get();
        type(blank, R.id.edittext_exercise_name, "  ");
        blank.findViewById(R.id.textview_submit_request).performClick();
        // Waits for a dialog other than the log-in question, which is still the latest until the
        // server answers.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != logIn);
        assertEquals(blank.getString(R.string.activity_backup_custom_dialog_there_was), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(blank.isFinishing());
    }
}
