package com.solberix.tracker.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.widgets.PeriodCalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calendar on a new install's settings (cycle 28 days, period 4 days, ovulation 14 days
 * before the next period), with periods started on 1 and 29 January 2024 and a note on 5 February:
 * the month grid, a tapped day, the list of the month's notes and what a note row offers.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityCalendarTest {

    @Before
    public void aNewInstallWithTwoPeriodsAndANote() throws Exception {
        // The database handle is static, so it is cleared here; otherwise periods and notes from
        // an earlier test would stay in the store.
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");

        // Periods started on 1 and 29 January. With a 28-day cycle the next one is predicted for
        // 26 February.
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 20240101, 20240101));
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 20240129, 20240129));
        addNote(20240205, "x");
    }

    /**
     * Every note gets the same moods and symptoms. The first test expects these to show as "Happy"
     * and "Cramps".
     */
    private static void addNote(int yyyymmdd, String remark) {
        Ptnotes2 note = new Ptnotes2();
        note.setYyyymmdd(yyyymmdd);
        note.setRemark(remark);
        note.setSymptoms("4:0");
        note.setMoods("11");
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(note);
    }

    private static void idle() {
        // Work posted to the main looper runs only when it is idled, so dialogs and redraws show
        // up after this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PeriodCalendarView grid(ActivityCalendar calendar) {
        return (PeriodCalendarView) calendar.findViewById(R.id.calendarview_calendar);
    }

    /** The grid's header: previous arrow, month title, next arrow. */
    private static View header(ActivityCalendar calendar, int index) {
        // Child 0 of the grid holds the header row. Index 0 is the previous arrow, 1 the month
        // title and 2 the next arrow.
        return ((ViewGroup) grid(calendar).getChildAt(0)).getChildAt(index);
    }

    /** Opens the calendar and goes to February 2024 through the month title's picker. */
    private static ActivityCalendar openOnFebruary2024() {
        ActivityCalendar calendar = Robolectric.buildActivity(ActivityCalendar.class).setup().get();
        header(calendar, 1).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Only the month and year take the grid to February.
        picker.updateDate(2024, Calendar.FEBRUARY, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return calendar;
    }

    /**
     * What the grid drew in each day of the month on display, as "day" followed by P (period
     * line), X (predicted period line), F (fertile dot), O (ovulation) or N (note dot).
     */
    private static String month(ActivityCalendar calendar) {
        StringBuilder month = new StringBuilder();
        ArrayList<RelativeLayout> cells = grid(calendar).getCells();
        // Cell i - 1 is taken to be day i, so the cell list must hold exactly the days of the
        // month on display.
        for (int day = 1; day <= cells.size(); day++) {
            StringBuilder marks = new StringBuilder();
            RelativeLayout cell = cells.get(day - 1);
            for (int i = 0; i < cell.getChildCount(); i++) {
                View view = cell.getChildAt(i);
                // Hidden marks are skipped, so a mark left over from another month or day is not
                // counted.
                if (view.getVisibility() != View.VISIBLE) {
                    continue;
                }
                if (view.getBackground() instanceof ColorDrawable) {
                    int color = ((ColorDrawable) view.getBackground()).getColor();
                    // These two colors tell the predicted line from the recorded one. A line of
                    // any other color adds no letter.
                    marks.append(color == 0xFF9E9B9B ? "X" : color == 0xFFF98197 ? "P" : "");
                } else if ("fertile_dot".equals(view.getTag())) {
                    marks.append("F");
                } else if ("note_dot".equals(view.getTag())) {
                    marks.append("N");
                } else if (view instanceof ImageView
                        && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.ovulation) {
                    marks.append("O");
                }
            }
            if (marks.length() > 0) {
                month.append(month.length() > 0 ? " " : "").append(day).append(marks);
            }
        }
        return month.toString();
    }

    private static TextView noteRow(ActivityCalendar calendar, int position) {
        ListView list = (ListView) calendar.findViewById(R.id.listview_calendar_list);
        // Without a convertView the adapter builds a fresh row, so the row can be read even though
        // the list is never laid out.
        View row = list.getAdapter().getView(position, null, list);
        return (TextView) row.findViewById(R.id.textview_calendar_list_text);
    }

    /** Taps a row of the list and then one of the options of its dialog. */
    private static void chooseForRow(ActivityCalendar calendar, int position, int optionId) {
        noteRow(calendar, position).performClick();
        // The tap has just opened the row's options dialog, so it is the latest one.
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(optionId).performClick();
        idle();
    }

    /** Moves the note of a row to a day of February 2024 through the row's date picker. */
    private static void moveRow(ActivityCalendar calendar, int position, int day) {
        chooseForRow(calendar, position, R.id.btn_change_note);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, Calendar.FEBRUARY, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<Integer> notesOfFebruary() {
        List<Integer> days = new ArrayList<Integer>();
        // 29 February is included because 2024 is a leap year.
        for (Ptnotes2 note : Ptnotes2.getPtnotes2Between(20240201, 20240229)) {
            days.add(note.getYyyymmdd());
        }
        return days;
    }

    @Test
    public void theMonthShowsWhatTheCodeComputesATappedDayItsIconsAndTheListItsNotes() {
        ActivityCalendar calendar = openOnFebruary2024();

        // The period of 29 January runs into 1 February; ovulation 14 days before the predicted
        // period of 26 February, with the fertile days around it.
        assertEquals("1P 5N 7F 8F 9F 10F 11F 12O 13F 26X 27X 28X 29X", month(calendar));
        header(calendar, 2).performClick();
        // March: predicted period 26 Feb + 28 = 25 Mar, ovulation 14 days earlier on 11 Mar,
        // fertile days 6 to 12 Mar.
        assertEquals("6F 7F 8F 9F 10F 11O 12F 25X 26X 27X 28X", month(calendar));
        header(calendar, 0).performClick();
        header(calendar, 0).performClick();
        // January: the period of 1 January lasts 4 days. Ovulation falls 14 days before 29
        // January, on the 15th, with fertile days 10 to 16.
        assertEquals("1P 2P 3P 4P 10F 11F 12F 13F 14F 15O 16F 29P 30P 31P", month(calendar));
        // Returns to February, so the later steps act on 5 February and its list.
        header(calendar, 2).performClick();

        // A tapped day shows its note and an icon for each mood and symptom; for a non-patron
        // the icons lead to the patron page.
        grid(calendar).getCells().get(4).performClick();
        // Cell 4 is 5 February, the day with the note.
        String summary = ((TextView) calendar.findViewById(R.id.textview_note)).getText().toString();
        assertTrue(summary, summary.startsWith("x\n") && summary.contains("Happy") && summary.contains("Cramps"));
        ViewGroup icons = (ViewGroup) ((ViewGroup) calendar.findViewById(R.id.layout_iconsbutton_container)).getChildAt(0);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < icons.getChildCount(); i++) {
            labels.add(((TextView) icons.getChildAt(i).findViewById(R.id.textview_button_label_top)).getText().toString());
        }
        assertEquals(Arrays.asList("Happy", "Cramps"), labels);
        icons.getChildAt(0).findViewById(R.id.button_calendar).performClick();
        assertEquals(JoinPatronActivity.class.getName(), shadowOf(calendar).getNextStartedActivity().getComponent().getClassName());

        // The list lists the month's notes; a row edits the day or shares it.
        calendar.onClickList(null);
        // February holds only the note of the 5th.
        assertEquals(1, ((ListView) calendar.findViewById(R.id.listview_calendar_list)).getAdapter().getCount());
        // A list row shows the same text as the tapped day's summary.
        assertEquals(summary, noteRow(calendar, 0).getText().toString());

        chooseForRow(calendar, 0, R.id.btn_edit_note);
        Intent edit = shadowOf(calendar).getNextStartedActivity();
        assertEquals(ActivityAddNote.class.getName(), edit.getComponent().getClassName());
        assertEquals(20240205, edit.getIntExtra("yyyymmdd", 0));

        chooseForRow(calendar, 0, R.id.btn_email_note);
        // The share goes through a chooser, and the send intent is carried as the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(calendar).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(CalendarViewUtils.getDateString(20240205, true) + "\n\n" + summary, share.getStringExtra(Intent.EXTRA_TEXT));

        // The list's arrows move its month.
        calendar.findViewById(R.id.imageview_month_next).performClick();
        // March has no notes, so the list is empty.
        assertEquals(0, ((ListView) calendar.findViewById(R.id.listview_calendar_list)).getAdapter().getCount());
    }

    @Test
    public void aNoteMovesOnlyToADayWithoutANoteAndIsDeletedOnceConfirmed() {
        // Rows are in date order: row 0 is 5 February and row 1 is 10 February.
        addNote(20240210, "y");
        ActivityCalendar calendar = openOnFebruary2024();
        calendar.onClickList(null);

        // Onto a day with a note: refused, both stay.
        moveRow(calendar, 0, 10);
        assertEquals(calendar.getString(R.string.choose_note_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused move leaves both notes on their original days.
        assertEquals(Arrays.asList(20240205, 20240210), notesOfFebruary());

        // Onto a free day: moved, and back again.
        moveRow(calendar, 0, 20);
        // The note of the 5th is now on the 20th, so it has become row 1.
        assertEquals(Arrays.asList(20240210, 20240220), notesOfFebruary());
        moveRow(calendar, 1, 5);
        assertEquals(Arrays.asList(20240205, 20240210), notesOfFebruary());
        // The returned note still has remark "x", so the move kept the note's content and only
        // changed its day.
        assertEquals("x", Ptnotes2.getNotesForDay(20240205).getRemark());

        // Deleting asks first.
        chooseForRow(calendar, 0, R.id.btn_delete_note);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The note of 5 February was in row 0 and is gone.
        assertEquals(Arrays.asList(20240210), notesOfFebruary());
        // The list reloads after the delete.
        assertEquals(1, ((ListView) calendar.findViewById(R.id.listview_calendar_list)).getAdapter().getCount());
    }
}
