package com.solberix.tracker.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.SkinHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Month grid: a header with the month and year between the previous and next arrows, a row of day
 * initials, and one row of seven cells per week. The week starts on Monday when the Mon-Sun
 * calendar option is on, otherwise on Sunday. Each day of the month is a RelativeLayout cell with
 * its day number in the middle; subclasses decorate the cells from init(), which runs after every
 * month is drawn. Tapping a day selects it and reports it as yyyymmdd; tapping the month title
 * reports a month click.
 */
public class CalendarView extends LinearLayout {
    // Values of movement, read by the subclass when it recomputes projections for the month:
    // 0 rebuilds them, 2 extends them forward, any other value trims them back.
    private static final int MOVE_NONE = 0;
    private static final int MOVE_BACK = 1;
    private static final int MOVE_NEXT = 2;

    /**
     * Height in dp, converted on every draw: 50 dp at density 2.0 is 100 px.
     */
    private static final int CELL_HEIGHT = 50;
    /**
     * selectCell recolours the view found under this tag, so views added through setCellDrawable
     * need other tags.
     */
    private static final String DAY_NUMBER_TAG = "day_number";

    // Cell positions for getLayoutParams
    private static final int POSITION_CENTER = 0;
    private static final int POSITION_TOP = 1;
    private static final int POSITION_BOTTOM = 2;
    private static final int POSITION_RIGHT = 4;
    private static final int POSITION_TOP_LEFT = 5;
    private static final int POSITION_TOP_RIGHT = 6;
    private static final int POSITION_BOTTOM_LEFT = 7;
    private static final int POSITION_BOTTOM_RIGHT = 8;

    /**
     * Static, so one colour serves every CalendarView. It is read each time a cell is selected.
     */
    private static int selectedDayColor = SkinHelper.theme_natureg_calendarColor;

    /**
     * How the month on display was reached: MOVE_NONE after goToDate, MOVE_BACK after prevMonth,
     * MOVE_NEXT after nextMonth.
     */
    protected int movement;
    /**
     * Free for the subclass to carry drawing state from one day to the next.
     */
    protected HashMap<String, Object> periodState;

    private Calendar currentDay;
    /**
     * Holds day cells only, never the blank padding views, so index plus one is the day of the
     * month.
     */
    private final ArrayList<RelativeLayout> cells = new ArrayList<RelativeLayout>();
    private RelativeLayout selectedCell;
    private OnDateSelectedListener onDateSelectedListener;
    private OnMonthClickedListener onMonthClickedListener;

    public interface OnDateSelectedListener {
        void onDateSelected(RelativeLayout cell, int yyyymmdd);
    }

    public interface OnMonthClickedListener {
        void onMonthClicked();
    }

    /**
     * Starts on today. Nothing is drawn until goToDate, prevMonth or nextMonth is called.
     */
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Shows between the cells as the grid lines
        setBackgroundColor(0xFFDADADA);
        // Today, until goToDate or setCurrentDay replaces it.
        currentDay = Calendar.getInstance();
    }

    /**
     * The background of the selected day, for every calendar drawn from now on.
     */
    public static void setSelectedDayColor(int color) {
        selectedDayColor = color;
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        onDateSelectedListener = listener;
    }

    public void setOnMonthClickedListener(OnMonthClickedListener listener) {
        onMonthClickedListener = listener;
    }

    /**
     * Called after each month is drawn, with the cells in place; the base class adds nothing.
     */
    protected void init() {
    }

    /**
     * Draws the month of the given day with that day selected, and reports it when notify is set.
     */
    public void goToDate(Calendar date, boolean notify) {
        // A copy, so later moves of the selected day and the caller's Calendar never change each
        // other.
        currentDay = (Calendar) date.clone();
        movement = MOVE_NONE;
        drawMonth();
        if (notify) {
            notifyDateSelected();
        }
    }

    /**
     * The selected day moves one month back (to the month's last day when it is shorter).
     */
    public void prevMonth(boolean notify) {
        // Calendar.add clamps the day: 31 March moves to the last day of February.
        currentDay.add(Calendar.MONTH, -1);
        movement = MOVE_BACK;
        drawMonth();
        if (notify) {
            notifyDateSelected();
        }
    }

    public void nextMonth(boolean notify) {
        // Clamps the same way going forward: 31 January becomes the last day of February.
        currentDay.add(Calendar.MONTH, 1);
        movement = MOVE_NEXT;
        drawMonth();
        if (notify) {
            notifyDateSelected();
        }
    }

    /**
     * Changes the selected day without drawing; the next goToDate draws it.
     */
    public void setCurrentDay(Calendar day) {
        // A copy, for the same reason as in goToDate.
        currentDay = (Calendar) day.clone();
    }

    public int getCurrentYyyymmdd() {
        return CalendarViewUtils.getYyyymmddFromCalendar(currentDay);
    }

    /**
     * 0 for January, as Calendar.MONTH.
     */
    public int getCurrentMonth() {
        return currentDay.get(Calendar.MONTH);
    }

    public int getCurrentYear() {
        return currentDay.get(Calendar.YEAR);
    }

    public int getDaysInCurrentMonth() {
        return currentDay.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * The cells of the days of the month on display; index 0 is the 1st.
     */
    public ArrayList<RelativeLayout> getCells() {
        return cells;
    }

    public int getPixelWithDensity(int dp) {
        // Rounded to the nearest pixel: 44 dp at density 1.5 is 66 px, and 10 dp at 1.75 is 17.5,
        // which rounds to 18.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Wrap-content parameters that place a view in a cell. Positions: 1 top, 2 bottom, 4 right,
     * 5 top left, 6 top right, 7 bottom left, 8 bottom right (the ones on an edge centred along
     * it), any other value the middle. Margins are left, top, right, bottom in dp.
     */
    public RelativeLayout.LayoutParams getLayoutParams(int position, int[] margins) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // margins needs at least four values, all in dp.
        layoutParams.setMargins(getPixelWithDensity(margins[0]), getPixelWithDensity(margins[1]),
                getPixelWithDensity(margins[2]), getPixelWithDensity(margins[3]));

        // There is no case for 3, so 3 lands in the middle like 0.
        switch (position) {
            case POSITION_TOP:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case POSITION_BOTTOM:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case POSITION_RIGHT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            case POSITION_TOP_LEFT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case POSITION_TOP_RIGHT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case POSITION_BOTTOM_LEFT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case POSITION_BOTTOM_RIGHT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            default:
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                break;
        }

        return layoutParams;
    }

    /**
     * Adds an image to the cell at the given position.
     */
    public void setCellDrawable(RelativeLayout cell, int position, int[] margins, int drawableResource) {
        setCellDrawable(cell, position, margins, drawableResource, null);
    }

    public void setCellDrawable(RelativeLayout cell, int position, int[] margins, int drawableResource, String tag) {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(drawableResource);
        setCellDrawable(cell, getLayoutParams(position, margins), imageView, tag);
    }

    /**
     * Adds a short text to the cell at the given position.
     */
    public void setCellDrawable(RelativeLayout cell, int position, int[] margins, String text, String tag) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        textView.setTextColor(Color.DKGRAY);
        textView.setGravity(Gravity.CENTER);
        setCellDrawable(cell, getLayoutParams(position, margins), textView, tag);
    }

    /**
     * Adds the view to the cell with the given parameters; the tag (none when null) lets the
     * subclass find the view again.
     */
    public void setCellDrawable(RelativeLayout cell, RelativeLayout.LayoutParams layoutParams, View view, String tag) {
        if (tag != null) {
            view.setTag(tag);
        }
        // Views only accumulate: a cell keeps every decoration until drawMonth builds new cells.
        cell.addView(view, layoutParams);
    }

    /**
     * Writes a number in the top left corner of the cell, in the period colour for a period day
     * and in gray otherwise; textSize is in sp.
     */
    public void setCornerText(RelativeLayout cell, int value, boolean periodDay, int textSize, int[] margins) {
        TextView cornerText = new TextView(getContext());
        cornerText.setText(String.valueOf(value));
        cornerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        cornerText.setTextColor(periodDay ? 0xFFD50224 : 0xFF9E9B9B);
        setCellDrawable(cell, getLayoutParams(POSITION_TOP_LEFT, margins), cornerText, null);
    }

    private void notifyDateSelected() {
        if (onDateSelectedListener != null) {
            // selectedCell is always the cell of currentDay, so the listener gets the cell and the
            // date of the same day.
            onDateSelectedListener.onDateSelected(selectedCell, getCurrentYyyymmdd());
        }
    }

    /**
     * Rebuilds the whole view for the month of currentDay, so no decoration of an earlier month
     * is left, then lets the subclass decorate it.
     */
    private void drawMonth() {
        // Everything is rebuilt from scratch. The old cells and any views a subclass added to them
        // leave with the layout, and selectedCell must not point at a removed cell.
        removeAllViews();
        cells.clear();
        selectedCell = null;

        addView(createHeader());

        // Read on every draw, so changing the option shows the next time a month is drawn.
        int firstDayOfWeek = ApplicationPeriodTrackerLite.isMonSunCalendar() ? Calendar.MONDAY : Calendar.SUNDAY;
        addView(createDayInitialsRow(firstDayOfWeek));

        Calendar firstOfMonth = (Calendar) currentDay.clone();
        firstOfMonth.set(Calendar.DAY_OF_MONTH, 1);
        // Columns before the 1st: e.g. a month starting on a Sunday has none in a Sunday-first
        // week and six in a Monday-first week.
        int leadingDays = (firstOfMonth.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        int daysInMonth = getDaysInCurrentMonth();
        // Rows, rounded up: 6 leading columns plus 31 days is 37 cells, and (37 + 6) / 7 = 6 rows.
        // A 28-day month with no leading columns needs 4.
        int weeks = (leadingDays + daysInMonth + 6) / 7;

        for (int week = 0; week < weeks; week++) {
            LinearLayout weekRow = new LinearLayout(getContext());
            weekRow.setOrientation(HORIZONTAL);
            // Cells would otherwise line up by the baseline of their first text, which the corner
            // numbers move.
            weekRow.setBaselineAligned(false);

            for (int column = 0; column < 7; column++) {
                // Negative for the leading blanks, and daysInMonth or more for the trailing ones.
                int dayIndex = week * 7 + column - leadingDays;
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, getPixelWithDensity(CELL_HEIGHT), 1);
                // Raw pixels, not dp: a one-pixel gap on the left and top lets the grey background
                // show as grid lines.
                cellParams.setMargins(1, 1, 0, 0);

                if (dayIndex >= 0 && dayIndex < daysInMonth) {
                    RelativeLayout cell = createDayCell(dayIndex + 1);
                    cells.add(cell);
                    weekRow.addView(cell, cellParams);
                } else {
                    // An empty view takes the same weight, so every day stays under its initial.
                    weekRow.addView(new View(getContext()), cellParams);
                }
            }

            addView(weekRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        // currentDay is always in the month just drawn, so its cell exists at day of month minus
        // one.
        selectCell(cells.get(currentDay.get(Calendar.DAY_OF_MONTH) - 1));

        // Runs last, after the selection, so a subclass sees every cell and may restyle the
        // selected one.
        init();
    }

    private View createHeader() {
        int themeColor = SkinHelper.getSelectedThemeSkinColor();

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        header.setBackgroundColor(Color.WHITE);

        TextView previous = createHeaderText("<", themeColor);
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prevMonth(true);
            }
        });

        // getMonth takes the month counted from 0, as Calendar.MONTH gives it.
        TextView title = createHeaderText(CalendarViewUtils.getMonth(getCurrentMonth()).toUpperCase() + " " + getCurrentYear(), themeColor);
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMonthClickedListener != null) {
                    onMonthClickedListener.onMonthClicked();
                }
            }
        });

        TextView next = createHeaderText(">", themeColor);
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                nextMonth(true);
            }
        });

        int headerHeight = getPixelWithDensity(44);
        // The arrows are square 44 dp buttons, and the title takes the remaining width.
        header.addView(previous, new LinearLayout.LayoutParams(headerHeight, headerHeight));
        header.addView(title, new LinearLayout.LayoutParams(0, headerHeight, 1));
        header.addView(next, new LinearLayout.LayoutParams(headerHeight, headerHeight));

        return header;
    }

    private TextView createHeaderText(String text, int color) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    private View createDayInitialsRow(int firstDayOfWeek) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setBackgroundColor(Color.WHITE);

        for (int column = 0; column < 7; column++) {
            TextView dayInitial = new TextView(getContext());
            // getDayInitial counts from 0 for Sunday, Calendar from 1
            dayInitial.setText(CalendarViewUtils.getDayInitial(firstDayOfWeek - 1 + column));
            dayInitial.setTextColor(Color.GRAY);
            dayInitial.setGravity(Gravity.CENTER);
            row.addView(dayInitial, new LinearLayout.LayoutParams(0, getPixelWithDensity(24), 1));
        }

        return row;
    }

    private RelativeLayout createDayCell(int dayOfMonth) {
        final RelativeLayout cell = new RelativeLayout(getContext());
        cell.setBackgroundColor(Color.WHITE);

        TextView dayNumber = new TextView(getContext());
        dayNumber.setTag(DAY_NUMBER_TAG);
        dayNumber.setText(String.valueOf(dayOfMonth));
        dayNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dayNumber.setTextColor(Color.DKGRAY);
        cell.addView(dayNumber, getLayoutParams(POSITION_CENTER, new int[]{0, 0, 0, 0}));

        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is looked up at tap time. currentDay is already in the month on
                // display, so only its day changes.
                currentDay.set(Calendar.DAY_OF_MONTH, cells.indexOf(cell) + 1);
                selectCell(cell);
                notifyDateSelected();
            }
        });

        return cell;
    }

    private void selectCell(RelativeLayout cell) {
        // Null right after drawMonth, when there is no earlier selection to clear.
        if (selectedCell != null) {
            selectedCell.setBackgroundColor(Color.WHITE);
            ((TextView) selectedCell.findViewWithTag(DAY_NUMBER_TAG)).setTextColor(Color.DKGRAY);
        }
        selectedCell = cell;
        // Uses the static colour as it is at this moment, so a later setSelectedDayColor does not
        // repaint this cell.
        selectedCell.setBackgroundColor(selectedDayColor);
        ((TextView) selectedCell.findViewWithTag(DAY_NUMBER_TAG)).setTextColor(Color.WHITE);
    }
}
