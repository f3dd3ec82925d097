package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityEditPeriod;
import com.solberix.tracker.activity.ActivityEditPregnancy;
import com.solberix.tracker.activity.ActivityPregnancyMode;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CustomDialog;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.SimpleGestureFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class FragmentPeriodLog extends Fragment {
    /**
     * The periods currently shown in the list (past or projected future ones).
     **/
    protected ArrayList<Periods> list;
    private View periodLogView;
    private View global;
    private periodAdapter adapter;
    private ListView listVew;
    private static int PREGNANCY_POSITION = -1406;
    private boolean isFutureView;
    private boolean isFromCreate;
    private DatePickerFragment datePickerFragment;
    private final Handler runnableHandler = new Handler();
    private ProgressDialog progress;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives "TTCLutealChanged"
     * broadcasts for the whole fragment lifetime, even while the fragment is not resumed.
     */
    private final BroadcastReceiver ttcLutealChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("ActivityHome", "luteal change received");
            Bundle b = intent.getExtras();

            // A broadcast with no extras is ignored; if the extras lack "luteal_value", getInt
            // returns 0 and the alert offers 0 days.
            if (b != null) {
                int lutealValue = b.getInt("luteal_value");

                showLutealChangeAlert(lutealValue);
            }
        }

    };

    /**
     * For holding the selected date for adding a period.
     **/
    private int sel_year;
    private int sel_month;
    private int sel_day;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_period_log, container, false);
        ((RelativeLayout) v.findViewById(R.id.dummy_period_log_titlebar)).setVisibility(View.GONE);
        Button button = (Button) v.findViewById(R.id.button_view_future);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickViewFuture(v);
            }
        });

        // Kept so that later steps, such as the refresh handler and the average text, can look up
        // views after onCreateView returns.
        periodLogView = v;
        // A new view has a new ListView. This marks that the next changeViewPastOrFuture call is
        // the first one for it, which must attach the adapter to the ListView rather than just
        // notify it.
        listVew = null;
        isFromCreate = true;
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once here and shown only for the first list refresh of each view, which is
        // guarded by isFromCreate.
        progress = new ProgressDialog(this.getActivity());
        progress.setMessage(getString(R.string.progress_bar_please_wait));

        adapter = new periodAdapter();

        isFutureView = false;

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(ttcLutealChangeReceiver,
                new IntentFilter("TTCLutealChanged"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ttcLutealChangeReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every resume so that periods edited in other activities show up,
        // keeping whichever view (past or future) was last chosen.
        changeViewPastOrFuture(isFutureView);

        updateAverageDays();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * To create/update the period list. Private helper method.
     *
     * @param isFuture - Boolean representation if we want to get past periods, or future periods
     */
    private void changeViewPastOrFuture(boolean isFuture) {
        // In the past view the list is replaced with the period starts and pregnancies read
        // again from the database.
        if (!isFuture) {
            list = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc();
        } else {
            Periods lastStartPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities()
                    .getLastStartPregPeriod();
            // create a list of the next projected periods, starting after the last period
            ArrayList<Periods> futurePeriods = new ArrayList<Periods>();
            // With no recorded period there is nothing to project from, so the future view shows
            // an empty list.
            if (lastStartPeriod != null) {
                int date = lastStartPeriod.getYyyymmdd();

                Calendar currentDate = PeriodUtils.getProjectedPeriodDateAfterPeriod(date);

                // Each projected date is computed from the one before it, so the list holds ten
                // chained projections that start after the last period. Example: if projections
                // move forward by one cycle, entry 0 is last period plus one cycle and entry 9 is
                // last period plus ten cycles.
                for (int i = 0; i < 10; i++) {
                    futurePeriods.add(new Periods(0, 0, 0.0, CalendarViewUtils
                            .getYyyymmddFromCalendar(currentDate)));
                    currentDate = PeriodUtils
                            .getProjectedPeriodDateAfterPeriod(CalendarViewUtils
                                    .getYyyymmddFromCalendar(currentDate));
                }
            }

            list = futurePeriods;
        }

        // The first refresh goes through a delayed message so that the adapter is attached in
        // MyHandler while the progress dialog is showing. Later refreshes only notify the adapter
        // that is already attached.
        if (isFromCreate) {
            isFromCreate = false;
            progress.show();
            new Thread() {
                public void run() {
                    // The thread only posts to runnableHandler, which was created on the main
                    // thread, so updateAfterDataRefresh still runs there about 250 ms later.
                    runnableHandler.postDelayed(updateAfterDataRefresh, 250);
                }
            }.start();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private Runnable updateAfterDataRefresh = new Runnable() {

        @Override
        public void run() {
            Message msg = new Message();
            // MyHandler matches this text, and any message without it is handled as a request to
            // show the touched row.
            msg.obj = "refresh_listview";
            handler.sendMessage(msg);
        }

    };

    private void updateAverageDays() {
        // show the average days
        TextView average = (TextView) periodLogView.findViewById(R.id.textview_day);
        // In pregnancy mode the average always reads 0 days instead of the stored cycle length.
        if (PregnancyModeManager.isPregnancyMode()) {
            average.setText("0 " + getString(R.string.days));
        } else {
            average.setText(ApplicationPeriodTrackerLite.getAverageCycleLength() + " " + getString(R.string.days));
        }
    }

    private void showLutealChangeAlert(final int lutealDays) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ttc_luteal_change_text, lutealDays));
        // The buttons are swapped on purpose: "no" is the positive button and does nothing, and
        // only "yes" (the negative button) applies the new luteal value.
        builder.setPositiveButton(getString(R.string.no_text), null);
        builder.setNegativeButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApplicationPeriodTrackerLite.setOvulation(lutealDays);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public void onClickViewFuture(View v) {
        // changes both the arraylist and its associate view interface at the same time.
        if (isFutureView) {
            clickPast();
        } else {
            clickFuture();
        }
    }

    /**
     * The flag is set before the list is rebuilt, since the adapter reads isFutureView for its
     * row count as soon as it is notified.
     */
    public void clickPast() {
        isFutureView = false;
        changeViewPastOrFuture(false);
        // Change buttons
        Button viewFuture = (Button) periodLogView.findViewById(R.id.button_view_future);
        viewFuture.setText(getString(R.string.view_future_text));
        // Change period log display
        TextView periodSwipe = (TextView) periodLogView.findViewById(R.id.textview_period_log_swipe);
        periodSwipe.setVisibility(View.VISIBLE);
    }

    public void clickFuture() {
        isFutureView = true;
        changeViewPastOrFuture(true);
        // Change buttons
        Button viewFuture = (Button) periodLogView.findViewById(R.id.button_view_future);
        viewFuture.setText(getString(R.string.view_past_text));
        // Change period log display
        TextView periodSwipe = (TextView) periodLogView.findViewById(R.id.textview_period_log_swipe);
        periodSwipe.setVisibility(View.GONE);

    }

    public void deleteClick(View v) {
        // get the position tag from the button
        if (global.findViewById(R.id.button_delete).getVisibility() == View.VISIBLE) {
            global.findViewById(R.id.button_delete).setVisibility(View.GONE);
        }
        // The tag holds the list index as a string, set in getView. It already excludes the add
        // row, so it indexes list directly.
        int position = Integer.parseInt((String) v.getTag());
        if (!list.isEmpty() && position < list.size()) {

            Periods periodForDeletion = ApplicationPeriodTrackerLite.getDatabaseUtilities()
                    .getPeriodForDayAndType(list.get(position).getYyyymmdd(),
                            list.get(position).getType());
            ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(
                    periodForDeletion);
            // Type 3 is a pregnancy entry. Deleting one ends pregnancy mode and resets
            // PREGNANCY_POSITION to its -1406 sentinel.
            if (periodForDeletion.getType() == 3) {
                PregnancyModeManager.endPregnancyMode();
                FragmentPeriodLog.PREGNANCY_POSITION = -1406;
            }
            // Removes the entry from list as well as from the database.
            list.remove(position);
            adapter.notifyDataSetChanged();
            // update the tv
            TextView average = (TextView) periodLogView.findViewById(R.id.textview_day);
            average.setText(ApplicationPeriodTrackerLite.getAverageCycleLength() + " " + getString(R.string.days));

        }

    }

    void addPeriod() {
        Calendar calendar = Calendar.getInstance();

        // The picker fragment is created once and reused. Only its starting date is reset, to
        // today, each time it is shown.
        if (datePickerFragment == null) {
            datePickerFragment = new DatePickerFragment();
            datePickerFragment.setParentActivity(this);
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.time_picker_choose_start));
            datePickerFragment.setArguments(args);
        }
        datePickerFragment.setYYYYMMDD(CalendarViewUtils.getYyyymmddFromCalendar(calendar));
        FragmentManager fm = this.getFragmentManager();
        datePickerFragment.show(fm, "datePicker");

    }

    public void dateSaveClick() {
        // Packs the date as yyyymmdd. DatePicker months start at 0, so sel_month 11 becomes 12,
        // and day 5 of that month gives year*10000 + 1205.
        int date = sel_year * 10000 + (sel_month + 1) * 100 + sel_day;

        if (PregnancyModeManager.isPregnancyMode()) {
            Calendar todayCalendar = Calendar.getInstance();
            Calendar dateCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(date);

            // The day difference keeps its sign. A result of 0 or more stops the add and offers to
            // open the pregnancy mode screen instead.
            int daysPregnancy = CalendarViewUtils.getDifferenceInDaysWithoutAbs(dateCalendar, todayCalendar);

            if (daysPregnancy >= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.pregnancy_over_message));
                builder.setNegativeButton(getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(getActivity(), ActivityPregnancyMode.class);
                                startActivity(i);
                            }
                        });
                builder.setPositiveButton(getString(R.string.button_cancel), null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return;
            }
        }

        if (ApplicationPeriodTrackerLite.isDateFarFromFuture(date)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.too_far_from_future_period_alert));
            builder.setNeutralButton(getString(R.string.button_ok), null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            // Only one period start of type 0 may exist per date; a repeat only shows an info
            // dialog.
            if (!ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(date, 0)) {
                Periods _period = new Periods(0, 0, date, date);
                ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(_period);
                // The list is fetched again after the insert so the past view shows the new period
                // in place.
                list = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc();
                adapter.notifyDataSetChanged();
                TextView average = (TextView) periodLogView.findViewById(R.id.textview_day);
                average.setText(ApplicationPeriodTrackerLite.getAverageCycleLength() + " " + getString(R.string.days));
            } else {
                new CustomDialog(getActivity(), "Info", "Period for current date, already exist!").show();
            }
        }
    }

    public static class DatePickerFragment extends DialogFragment {
        int pickerDay;
        int pickerMonth;
        int pickerYear;
        private int yyyymmdd;
        /**
         * A weak reference, so the dialog does not keep the fragment alive after it is gone.
         */
        private WeakReference<FragmentPeriodLog> periodLogWeakReference;

        /**
         * Keep a reference to the parent fragment, for use when the save button is clicked on the datepicker.
         *
         * @param parentActivity The parent FragmentPeriodLog
         */
        public void setParentActivity(FragmentPeriodLog parentActivity) {
            periodLogWeakReference = new WeakReference<>(parentActivity);
        }

        public void setYYYYMMDD(int ymd) {
            yyyymmdd = ymd;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar calendar = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
            pickerDay = calendar.get(Calendar.DAY_OF_MONTH);
            pickerMonth = calendar.get(Calendar.MONTH);
            pickerYear = calendar.get(Calendar.YEAR);



            String title = this.getArguments().getString("title");

            // No date-set listener is given. The chosen date is tracked through onDateChanged into
            // the picker fields, which start at the shown date.
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), null,
                    pickerYear, pickerMonth, pickerDay) {
                @Override
                public void onDateChanged(DatePicker view, int year, int month,
                                          int day) {
                    pickerYear = year;
                    pickerMonth = month;
                    pickerDay = day;

                }
            };

            dialog.setTitle(title);
            // Save is put on the negative button and Cancel on the positive one, in the same
            // swapped order as the luteal alert.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_save),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Log.d("onClick", "save");
                            // Copies the picked date into the fragment before calling
                            // dateSaveClick, which reads the sel_ fields.
                            // A picker restored with the screen has no reference; its log
                            // fragment is the one tagged "log", and the date is read from the picker.
                            FragmentPeriodLog periodLog = periodLogWeakReference != null ? periodLogWeakReference.get()
                                    : (FragmentPeriodLog) getFragmentManager().findFragmentByTag("log");
                            DatePicker picker = ((DatePickerDialog) arg0).getDatePicker();

                            periodLog.sel_day = picker.getDayOfMonth();
                            periodLog.sel_month = picker.getMonth();
                            periodLog.sel_year = picker.getYear();
                            periodLog.dateSaveClick();
                        }
                    });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Log.d("onClick", "cancel");
                        }
                    });
            dialog.setTitle(title);
            return dialog;
        }

    }

    protected class MyTouchListener implements View.OnTouchListener,
            SimpleGestureFilter.SimpleGestureListener {
        private SimpleGestureFilter detector;

        MyTouchListener() {
            detector = new SimpleGestureFilter(getActivity(), this);
        }

        /**
         * About 300 ms after a swipe, an empty message 0 makes MyHandler show the row that was
         * last touched.
         */
        public void onSwipe(int direction) {
            new Thread() {
                public void run() {
                    try {
                        sleep(300);
                        handler.sendEmptyMessage(0);
                    } catch (InterruptedException e) {

                    }
                }
            }.start();
            switch (direction) {

            }

        }

        public void onDoubleTap() {
            // Start the edit page for clicked date
            Periods periods = (Periods) global.getTag();
            int yyyymmdd = periods.getYyyymmdd();
            // Start the ActivityEditPeriod with the selected date and id
            Intent intent = new Intent(getActivity(),
                    ActivityEditPeriod.class);
            intent.putExtra("yyyymmdd", yyyymmdd);
            intent.putExtra("id", periods.getId());
            startActivity(intent);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The touched row is stored in global so that gesture callbacks and deleteClick can
            // act on it. The local variable here hides that field and refers only to the row's
            // delete button.
            detector.onTouchEvent(event);
            global = v;
            View global = v.findViewById(R.id.button_delete);
            if (global.getVisibility() == View.VISIBLE) {
                global.setVisibility(View.GONE);
            }
            // Returning false lets the row's own click and long-click listeners still get the
            // event.
            return false;
        }

        @Override
        public void onLongPress() {
            new Thread() {
                public void run() {
                    try {
                        sleep(300);
                        handler.sendEmptyMessage(0);
                    } catch (InterruptedException e) {

                    }
                }
            }.start();
        }

    }

    /**
     * Holding {@link Periods}s for display use in a ListView form.
     */
    public class periodAdapter extends BaseAdapter {

        public periodAdapter() {
        }

        @Override
        public int getCount() {
            // Even with no list, the count is 1, so the add row still shows in the past view.
            if (list == null)
                return 1;
            else {
                // In the past view, row 0 is the add button, so 3 periods give 4 rows. In the
                // future view, rows map straight onto list.
                if (!isFutureView)
                    return list.size() + 1;
                else
                    return list.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns null for the add row and for every future row. Rows are read through list
            // and the view tag instead.
            if (list == null || isFutureView)
                return null;
            else {
                if (position > 0) {
                    return list.get(position - 1);
                } else
                    return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View child, ViewGroup parent) {
            /**
             * !!!!!!!!!!! Remember to initialize a (new) inflater each time getView is called. i.e.
             * inflate = LayoutInflater.from(getBaseContext()); !!!!!!!!
             **/
            LayoutInflater inflate = LayoutInflater.from(getActivity().getBaseContext());
            if (child == null) {
                child = inflate.inflate(R.layout.list_item_date, null);
            }
            // Recycled rows may come in with a shown delete button or old listeners, so each one
            // is reset here.
            child.setBackgroundColor(Color.WHITE);
            // Always stage the add period button on position '0' of the list
            if (child.findViewById(R.id.button_delete).getVisibility() == View.VISIBLE)
                child.findViewById(R.id.button_delete).setVisibility(View.GONE);

            // Row 0 of the past view only opens the date picker, and its long press does nothing.
            if (!isFutureView && position == 0) {
                child.setBackgroundColor(Color.WHITE);
                child.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        addPeriod();
                    }
                });
                child.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                ((TextView) child.findViewById(R.id.textview_date))
                        .setText(getString(R.string.add_a_period_text));
                ((TextView) child.findViewById(R.id.textview_cycle)).setText("");
            } else {

                // Listener for 'parent-item' of list when clicked
                child.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // A first click with no row recorded uses the clicked row. If the recorded
                        // row's delete button is showing, the click only hides it.
                        if (global == null) {
                            global = v;
                        }
                        if (global.findViewById(R.id.button_delete)
                                .getVisibility() == View.VISIBLE) {
                            global.findViewById(R.id.button_delete).setVisibility(View.GONE);
                        } else {
                            global = v;
                            // Get the selected Date (clicked)
                            Periods periods = (Periods) global.getTag();
                            int yyyymmdd = periods.getYyyymmdd();

                            // Type 3 rows open pregnancy mode only for the current pregnancy,
                            // meaning its date equals the last pregnancy's date. Other pregnancy
                            // rows open the pregnancy editor.
                            if (periods.getType() == 3) {
                                if (PregnancyModeManager.isPregnancyMode()
                                        && ApplicationPeriodTrackerLite.getDatabaseUtilities()
                                        .getLastPregnancy().getYyyymmdd() == yyyymmdd) {
                                    Intent i = new Intent(getActivity(), ActivityPregnancyMode.class);
                                    startActivity(i);
                                } else {
                                    Intent i = new Intent(getActivity(), ActivityEditPregnancy.class);
                                    i.putExtra("pregnancy_yyyymmdd", yyyymmdd);
                                    startActivity(i);
                                }

                            } else if (!isFutureView) {
                                // Start the ActivityEditPeriod with the
                                // selected date and id
                                Intent intent = new Intent(getActivity(),
                                        ActivityEditPeriod.class);
                                intent.putExtra("yyyymmdd", yyyymmdd);
                                intent.putExtra("id", periods.getId());
                                startActivity(intent);
                            }

                        }
                    }
                });
                // add a on long click listener for deleting this period/date
                child.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // The delete button can only be shown in the past view. Returning false
                        // leaves the long press to other handlers.
                        if (!isFutureView) {
                            global = v;
                            View global2 = v.findViewById(R.id.button_delete);
                            global2.setVisibility(View.VISIBLE);
                        }
                        return false;

                    }
                });

                // Get a handle on the arrow image
                ImageView arrowImageView = (ImageView) child.findViewById(
                R.id.imageview_generic_arrow);

                // Account for the first row (which is reserved for the add button)
                int listIndex = position - 1;

                // If we are in the 'future' view
                if (isFutureView) {
                    listIndex = position;
                }

                // Check type
                if (list.get(listIndex).getType() == 3) {
                    ((TextView) child.findViewById(R.id.textview_date)).setText(getString(R.string.pregnant));

                    ((TextView) child.findViewById(R.id.textview_cycle)).setText("");
                    arrowImageView.setVisibility(View.VISIBLE);
                    // The day count or span text is filled in on the first pregnancy in the list,
                    // each time its row is drawn.
                    int firstPregnancy = 0;
                    while (list.get(firstPregnancy).getType() != 3) firstPregnancy++;
                    if (firstPregnancy == listIndex) {
                        if (PregnancyModeManager.isPregnancyMode()) {
                            ((TextView) child.findViewById(R.id.textview_cycle)).setText("" + PregnancyModeManager.getDaysToBaby());
                        } else {
                            ((TextView) child.findViewById(R.id.textview_cycle)).setText(
                                    ApplicationPeriodTrackerLite.getDatabaseUtilities()
                                            .getNextPeriodSpan(list.get(listIndex).getYyyymmdd()));
                        }

                    }
                    FragmentPeriodLog.PREGNANCY_POSITION = listIndex;
                } else {

                    // show the start date of the period
                    ((TextView) child.findViewById(R.id.textview_date)).setText(CalendarViewUtils
                            .getDateString(list.get(listIndex).getYyyymmdd(), true));

                    if (!isFutureView) {
                        // Set Cycle difference
                        ((TextView) child.findViewById(R.id.textview_cycle)).setText(
                                ApplicationPeriodTrackerLite.getDatabaseUtilities()
                                        .getNextPeriodSpan(list.get(listIndex).getYyyymmdd()));
                        child.setClickable(true);
                        child.setEnabled(true);
                        arrowImageView.setVisibility(View.VISIBLE);
                    } else {
                        // second date textview (on right side) would be end of period~

                        Calendar cal = CalendarViewUtils
                                .getCalendarFromYyyymmdd(list.get(listIndex).getYyyymmdd());
                        if (cal != null) {
                            // The end date shown for a projected period is its start plus the
                            // default period length.
                            cal.add(Calendar.DAY_OF_YEAR, ApplicationPeriodTrackerLite.getDefaultPeriodLength());
                            // TODO something about color of future date.
                            ((TextView) child.findViewById(R.id.textview_cycle)).setText(
                                    CalendarViewUtils.getDateString(cal, true));
                        }
                        // Future rows are not clickable and show no arrow, since there is no
                        // stored period to edit.
                        child.setClickable(false);
                        child.setEnabled(false);
                        // can not click on a future date

                        arrowImageView.setVisibility(View.INVISIBLE);
                    }

                }
                // find the button_delete, and set the position/index as its tag
                child.findViewById(R.id.button_delete).setTag(listIndex + "");
                child.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        deleteClick(v);
                    }
                });
                // The row's tag is its Periods entry, which the click and double-tap handlers read
                // back.
                child.setTag(list.get(listIndex));
            }

            return child;
        }

    }

    private final MyHandler handler = new MyHandler(this);

    private static class MyHandler extends Handler {

        private final WeakReference<FragmentPeriodLog> weakReference;

        public MyHandler(FragmentPeriodLog periodLog) {
            this.weakReference = new WeakReference<>(periodLog);
        }

        @Override
        public void handleMessage(Message msg) {
            // The fragment is held weakly so that delayed messages do not keep it in memory.
            final FragmentPeriodLog periodLog = weakReference.get();

            if (msg != null && msg.obj != null && msg.obj.toString().contains("refresh_listview")) {

                // The first refresh message finds the ListView and attaches the adapter. Later
                // ones only notify it.
                if (periodLog.listVew == null) {
                    // Find the ListView
                    periodLog.listVew = (ListView) periodLog.periodLogView.findViewById(R.id.listview_period_log);

                    // Set the adapter for the ListView
                    periodLog.listVew.setAdapter(periodLog.adapter);
                } else {
                    periodLog.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            periodLog.adapter.notifyDataSetChanged();
                        }
                    });

                }

                if (periodLog.progress.isShowing())
                    periodLog.progress.dismiss();

            } else {
                // Any message that is not a refresh, such as the empty 0 sent after a swipe or
                // long press, shows the last touched row again.
                periodLog.global.setVisibility(View.VISIBLE);
            }

        }

    }

}
