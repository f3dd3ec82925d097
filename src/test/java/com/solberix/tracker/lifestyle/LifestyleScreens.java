package com.solberix.tracker.lifestyle;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityAddNote;
import com.solberix.tracker.utils.CommonUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Going through the lifestyle screens as the app joins them: the day entry's lifestyle tab, taps, results handed back. */
final class LifestyleScreens {

    /**
     * Only static helpers; never instantiated.
     */
    private LifestyleScreens() {
    }

    /** Today's entry, opened as the calendar opens it, on its lifestyle tab. */
    static ActivityController<ActivityAddNote> today() {
        Intent day = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityAddNote.class)
                .putExtra("yyyymmdd", CommonUtils.getTodayYyyyMmDd()).putExtra("inperiod", false);
        ActivityController<ActivityAddNote> addNote = Robolectric.buildActivity(ActivityAddNote.class, day).setup();
        // Later lookups expect the views of the lifestyle tab, so the tab is chosen before the
        // controller is returned.
        addNote.get().findViewById(R.id.button_add_note_tab_lifestyle).performClick();
        return addNote;
    }

    /** Builds the screen the activity started last, with the app's intent. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> screen) {
        // getNextStartedActivity consumes the intent, so a later call sees the next one, or null.
        Intent request = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), request.getComponent().getClassName());
        // The screen is built with the app's own intent, so it gets the same extras the app sent.
        return Robolectric.buildActivity(screen, request).setup();
    }

    /** Taps the view and builds the screen it starts. */
    static <T extends Activity> ActivityController<T> through(Activity from, View tapped, Class<T> screen) {
        tapped.performClick();
        // The click may post the start of the screen, so the main looper runs before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return started(from, screen);
    }

    /** Hands what a finished screen set back to the one that started it, which then comes back to the front. */
    static void handBack(ActivityController<? extends Activity> to, Activity screen) {
        // Only a screen that has called finish has set its final result.
        assertTrue(screen.isFinishing());
        // The result is matched to the request by the finished screen's intent, which is the one
        // the starter sent.
        shadowOf(to.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Pausing and resuming makes the starter refresh, as when it comes back to the front.
        to.pause().resume();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String typed) {
        ((EditText) activity.findViewById(id)).setText(typed);
    }
}
