package com.solberix.tracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Going through the screens as a user does: tapping what a row shows, following what it opens. */
public final class Screens {

    /**
     * Only static helpers; never instantiated.
     */
    private Screens() {
    }

    /** Taps the row (the nearest clickable view) that shows the text. */
    public static void tap(Activity activity, String label) {
        View view = findByText(activity.getWindow().getDecorView(), label);
        assertNotNull("no view labelled " + label, view);
        // A label is often a plain TextView inside a clickable row, so the tap goes to the first
        // clickable ancestor.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    public static void tap(Activity activity, int label) {
        tap(activity, activity.getString(label));
    }

    public static View findByText(View view, String label) {
        // contentEquals compares against any CharSequence, so styled text matches too. The search
        // is depth-first and returns the first match in child order.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Builds the screen the activity started last, with the intent it started it with. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        // This takes the intent off the queue, so each started screen can be followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        try {
            // Built with the started intent so the new screen gets its extras.
            return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
