package com.solberix.tracker.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.charts.activity.CycleDaysChartGenerator;
import com.solberix.tracker.charts.activity.PeriodDaysChartGenerator;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.CustomDialog;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SimpleGestureFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class ActivityPeriodLogLite extends SuperActivity {
    private static int           PREGNANCY_POSITION      = -1406;
    private        int           sel_day;
    private        int           sel_month;
    private        int           sel_year;
    private        int           tabSelected;
    private        int           COLOR_TAB_HIGHLIGHT     = Color.WHITE;
    private        int           COLOR_TAB_NO_HIGHLIGHT  = 0xFFB4B3B3;
    private View                    global;
    private CycleDaysChartGenerator cycleGenerator;
    private PeriodDaysChartGenerator periodGenerator;
    private boolean                  updateCycleTab;
    private ListView listVew;
    private periodLiteAdapter      adapter;
    private LinearLayout periodCycleLayout;
    private AdView adView;
    protected ArrayList<Periods> list;
    /**
     * Fires when a broadcast announces a new luteal length. A broadcast without extras is ignored;
     * with extras, a missing value reads as 0.
     */
    private final BroadcastReceiver ttcLutealChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ActivityHome", "luteal change received");
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int lutealValue = extras.getInt("luteal_value");
                showLutealChangeAlert(lutealValue);
            }
        }
    };
    private final MyHandler  handler  = new MyHandler(this);
    private       DatePickerFragment datePickerFragment;

    @SuppressLint({"ResourceAsColor", "WrongViewCast", "ParserError"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period_log_lite);
        EasyTracker.getInstance().setContext(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When opened from the pregnancy flow, an explanatory dialog is shown and the back
            // button is relabelled.
            boolean result = extras.getBoolean("FROM_PREGNANCY", false);
            if (result) {
                new CustomDialog(this, getString(R.string.info), getString(R.string.activity_period_log_if_you) + getString(R.string.activity_period_log_please)).show();
                Button backButton = (Button) findViewById(R.id.button_period_log_back);
                backButton.setText(getString(R.string.back));
            }
        }
        final TextView titleTextView = (TextView) findViewById(R.id.textview_period_log_title);
        titleTextView.setText(R.string.log_chart_title);
        // Tab 0, the period log, starts selected. loadContents and loadChart both branch on this
        // index.
        tabSelected = 0;
        updateCycleTab = false;
        ((TextView) findViewById(R.id.tab_period_log)).setText(getString(R.string.tab_period_log).toUpperCase(Locale.getDefault()));
        ((TextView) findViewById(R.id.tab_weight)).setText(getString(R.string.activity_charts_weight).toUpperCase(Locale.getDefault()));
        ((TextView) findViewById(R.id.tab_temperature)).setText(getString(R.string.activity_charts_temperature).toUpperCase(Locale.getDefault()));
        ((TextView) findViewById(R.id.tab_symptoms)).setText(getString(R.string.activity_charts_symptoms).toUpperCase(Locale.getDefault()));
        ((TextView) findViewById(R.id.tab_moods)).setText(getString(R.string.activity_charts_moods).toUpperCase(Locale.getDefault()));
        ((TextView) findViewById(R.id.tab_cycle)).setText(getString(R.string.chart_bar_cycle).toUpperCase(Locale.getDefault()));
        list = new ArrayList<Periods>();
        adapter = new periodLiteAdapter();
        listVew = (ListView) findViewById(R.id.listview_period_log_lite);
        listVew.setAdapter(adapter);
        // Registered here and unregistered in onDestroy. These two calls must stay paired, or the
        // receiver outlives the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(ttcLutealChangeReceiver, new IntentFilter("TTCLutealChanged"));
        if(CommonUtils.showNativeAds()) {
            NativeExpressAdView nativeAdView = (NativeExpressAdView) findViewById(R.id.native_ad_view);
            nativeAdView.setVisibility(View.VISIBLE);
            nativeAdView.loadAd(ApplicationPeriodTrackerLite.getAdRequest());
            DisplayLogger.instance().debugLog(true,"addnote", "native");
        }else {
            adView = (AdView) findViewById(R.id.ad_view);
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(ApplicationPeriodTrackerLite.getAdRequest());
            DisplayLogger.instance().debugLog(true,"Addnote", "admob"+CommonUtils.getDeviceScreenMeasurement());
        }
    }

    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ttcLutealChangeReceiver);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.dummy_period_log_titlebar);
        setBackgroundById(R.id.button_period_log_back);
        setBackgroundById(R.id.button_period_log_plus);
        setBackgroundById(R.id.scrollview_tab);
        setBackgroundById(R.id.bg_time_picker);
        setBackgroundById(R.id.bg_top_time_picker);
        setBackgroundById(R.id.bg_time_picker_bottom);
        setBackgroundById(R.id.dummy_button_left);
        setBackgroundById(R.id.dummy_button_right);
        setBackgroundById(R.id.dummy_button_left_alarm);
        setBackgroundById(R.id.dummy_button_right_alarm);
    }

    protected void onResume() {
        super.onResume();
        applySkin();
        // Refill the existing list in place rather than swapping the reference, so the adapter
        // keeps reading the same object. The list is read again from the database so that edits
        // made in other screens show up here.
        list.clear();
        list.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc());
        updateAverageDays();
        adapter.notifyDataSetChanged();
    }

    protected void onPause() {
        super.onPause();
    }

    public void onClickDownloadDeluxe(final View v) {
        try {
            // Opens the store app first. If no activity can handle the market scheme, the web
            // store page is opened instead.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solberix.tracker.deluxe"));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.solberix.tracker.deluxe")));
        }
    }

    public void deleteClick(final View v) {
        if (global.findViewById(R.id.button_delete).getVisibility() == View.VISIBLE) {
            global.findViewById(R.id.button_delete).setVisibility(View.GONE);
        }
        // The tag is the list index written by getView as a string. The guard below drops clicks
        // whose index no longer fits the list, for example a stale row after an earlier delete.
        int position = Integer.parseInt((String) v.getTag());
        if (list.isEmpty() || position >= list.size()) return;
        // The row is resolved again from the database by date and type, so the record that gets
        // deleted is the stored one.
        Periods p = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDayAndType(list.get(position).getYyyymmdd(), list.get(position).getType());
        ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(p);
        ActivityAlert.refreshAlarms(this);
        ApplicationPeriodTrackerLite.updateWidget(this);
        // Type 3 marks a pregnancy entry. Deleting one ends pregnancy mode and resets the
        // remembered pregnancy position to its sentinel.
        if (p.getType() == 3) {
            PregnancyModeManager.endPregnancyMode();
            PREGNANCY_POSITION = -1406;
        }
        // Remove from the local list only after the database has been updated, so the index
        // still points at the row the user picked.
        list.remove(position);
        adapter.notifyDataSetChanged();
        final TextView average = (TextView) findViewById(R.id.textview_day);
        average.setText(ApplicationPeriodTrackerLite.getAverageCycleLength() + " " + getString(R.string.days));
        updateCycleTab = true;
    }

    public void homeClick(final View v) {
        onBackPressed();
    }

    public void dateSaveClick() {
        // Builds the yyyymmdd integer the database keys on. DatePicker months run 0-11, hence the
        // +1: year 2020, month 4, day 9 gives 20200509.
        final int date = (sel_year * 10000) + (((sel_month + 1) * 100) + (sel_day));
        if (PregnancyModeManager.isPregnancyMode()) {
            Calendar todayCalendar = Calendar.getInstance();
            Calendar dateCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(date);
            // A difference of zero or more from the chosen date to today means the date is today
            // or in the past, which falls inside an active pregnancy. The user is sent to
            // pregnancy mode instead and nothing is saved.
            if (CalendarViewUtils.getDifferenceInDaysWithoutAbs(dateCalendar, todayCalendar) >= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPeriodLogLite.this);
                builder.setMessage(getString(R.string.pregnancy_over_message));
                builder.setNegativeButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(ActivityPeriodLogLite.this, ActivityPregnancyMode.class);
                        startActivity(i);
                        updateCycleTab = true;
                    }
                });
                builder.setPositiveButton(getString(R.string.button_cancel), null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return;
            }
        }
        // Dates too far ahead are refused before any database write.
        if (ApplicationPeriodTrackerLite.isDateFarFromFuture(date)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPeriodLogLite.this);
            builder.setMessage(getString(R.string.too_far_from_future_period_alert));
            builder.setPositiveButton("OK", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return;
        }
        // Type 0 is a plain period. A second one on the same date is refused, so each date holds
        // at most one such entry.
        if (!ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(date, 0)) {
            Periods _period = new Periods(0, 0, date, date);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(_period);
            // This replaces the adapter's backing list with a list read again from the database
            // instead of copying into it as onResume does.
            list = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc();
            adapter.notifyDataSetChanged();
            final TextView average = (TextView) findViewById(R.id.textview_day);
            average.setText(ApplicationPeriodTrackerLite.getAverageCycleLength() + " " + getString(R.string.days));
            ApplicationPeriodTrackerLite.updateWidget(this);
            updateCycleTab = true;
        }
        else {
            new CustomDialog(this, "Info", "Period for current date, already exist!").show();
        }
    }

    private void updateAverageDays() {
        final TextView average = (TextView) findViewById(R.id.textview_day);
        if (PregnancyModeManager.isPregnancyMode()) {
            // No average cycle length is shown while pregnancy mode is on.
            average.setText("0 " + getString(R.string.days));
        }
        else {
            average.setText(ApplicationPeriodTrackerLite.getAverageCycleLength() + " " + getString(R.string.days));
        }
    }

    private void addClick() {
        Calendar calendar = Calendar.getInstance();
        if (datePickerFragment == null) {
            datePickerFragment = new DatePickerFragment();
            datePickerFragment.setParentActivity(this);
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.time_picker_choose_start));
            datePickerFragment.setArguments(args);
        }
        datePickerFragment.setYYYYMMDD(CalendarViewUtils.getYyyymmddFromCalendar(calendar));
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private class periodLiteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row 0 is always the "add a period" entry, so the adapter reports one more row than
            // the list holds. An empty list still shows that single add row.
            return list.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Adapter positions are shifted by one against the list. Position 0 has no backing
            // entry and returns null; position 3 maps to list index 2.
            return position > 0 ? list.get(position - 1) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(ActivityPeriodLogLite.this);
            // Rows are recycled. Every listener, text, tag and delete-button state below is reset
            // on each call, so a reused view never keeps another row's data.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_date, null);
            }
            convertView.setBackgroundColor(Color.WHITE);
            // Any delete button left showing from a long press is hidden whenever the row is
            // rebound.
            if (convertView.findViewById(R.id.button_delete).getVisibility() == View.VISIBLE) {
                convertView.findViewById(R.id.button_delete).setVisibility(View.GONE);
            }
            if (position == 0) {
                convertView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        addClick();
                    }
                });
                convertView.setOnLongClickListener(new OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // Returning false leaves the long press unconsumed, so the add row acts
                        // only on a normal click.
                        return false;
                    }
                });
                ((TextView) convertView.findViewById(R.id.textview_date)).setText(getString(R.string.add_a_period_text));
                ((TextView) convertView.findViewById(R.id.textview_cycle)).setText("");
            }
            else {
                convertView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // global remembers the last row touched. A first click on a row with its
                        // delete button showing only hides the button. Otherwise the click opens
                        // the matching editor.
                        if (global == null) {
                            global = v;
                        }
                        if (global.findViewById(R.id.button_delete).getVisibility() == View.VISIBLE) {
                            global.findViewById(R.id.button_delete).setVisibility(View.GONE);
                        }
                        else {
                            global = v;
                            Periods periods = (Periods) global.getTag();
                            int yyyymmdd = periods.getYyyymmdd();
                            if (((Periods) global.getTag()).getType() == 3) {
                                // The current pregnancy opens pregnancy mode, and older
                                // pregnancies open their editor. Both paths mark the cycle chart
                                // for a full redraw.
                                if (PregnancyModeManager.isPregnancyMode() && ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy().
                                        getYyyymmdd() == yyyymmdd) {
                                    Intent i = new Intent(ActivityPeriodLogLite.this, ActivityPregnancyMode.class);
                                    startActivity(i);
                                    updateCycleTab = true;
                                }
                                else {
                                    Intent i = new Intent(ActivityPeriodLogLite.this, ActivityEditPregnancy.class);
                                    i.putExtra("pregnancy_yyyymmdd", yyyymmdd);
                                    startActivity(i);
                                    updateCycleTab = true;
                                }
                            }
                            else {
                                Intent intent = new Intent(ActivityPeriodLogLite.this, ActivityEditPeriod.class);
                                intent.putExtra("yyyymmdd", yyyymmdd);
                                intent.putExtra("id", periods.getId());
                                startActivity(intent);
                                updateCycleTab = true;
                            }
                        }
                    }
                });
                convertView.setOnLongClickListener(new OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // A long press makes this row the remembered one and shows its delete
                        // button. Returning false lets the normal click handling also run.
                        global = v;
                        View global = v.findViewById(R.id.button_delete);
                        global.setVisibility(View.VISIBLE);
                        return false;
                    }
                });
                ImageView arrowImageView = (ImageView) convertView.findViewById(R.id.imageview_generic_arrow);
                // Convert the adapter position to a list index, skipping the leading add row.
                // Position 1 is list index 0.
                int listIndex = position - 1;
                if (list.get(listIndex).getType() == 3) {
                    ((TextView) convertView.findViewById(R.id.textview_date)).setText(getString(R.string.pregnant));
                    ((TextView) convertView.findViewById(R.id.textview_cycle)).setText("");
                    arrowImageView.setVisibility(View.VISIBLE);
                    // Only the first pregnancy in the list gets the countdown or span text, each
                    // time its row is bound.
                    int firstPregnancy = 0;
                    while (list.get(firstPregnancy).getType() != 3) firstPregnancy++;
                    if (firstPregnancy == listIndex) {
                        if (PregnancyModeManager.isPregnancyMode()) {
                            ((TextView) convertView.findViewById(R.id.textview_cycle)).setText("" + PregnancyModeManager.getDaysToBaby());
                        }
                        else {
                            ((TextView) convertView.findViewById(R.id.textview_cycle)).setText(ApplicationPeriodTrackerLite.getDatabaseUtilities().
                                    getNextPeriodSpan(list.get(listIndex).getYyyymmdd()));
                        }
                    }
                    // Records the list index of the pregnancy row. deleteClick resets it to -1406.
                    PREGNANCY_POSITION = listIndex;
                }
                else {
                    ((TextView) convertView.findViewById(R.id.textview_date)).setText(CalendarViewUtils.getDateString(list.get(listIndex).getYyyymmdd(), true));
                    ((TextView) convertView.findViewById(R.id.textview_cycle)).setText(ApplicationPeriodTrackerLite.getDatabaseUtilities().
                            getNextPeriodSpan(list.get(listIndex).getYyyymmdd()));
                    convertView.setClickable(true);
                    convertView.setEnabled(true);
                    arrowImageView.setVisibility(View.VISIBLE);
                }
                // The row's tag is its Periods entry, read back by the click handler and by
                // onDoubleTap.
                convertView.setTag(list.get(listIndex));
                // The delete button carries the list index as a string, and deleteClick parses it
                // back with Integer.parseInt. Row 4 stores "3".
                convertView.findViewById(R.id.button_delete).setTag("" + listIndex);
                convertView.findViewById(R.id.button_delete).setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        deleteClick(v);
                    }
                });
            }
            return convertView;
        }
    }

    private void showLutealChangeAlert(final int lutealDays) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.ttc_luteal_change_text, lutealDays));
        builder.setPositiveButton(getString(R.string.no_text), null);
        builder.setNegativeButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ApplicationPeriodTrackerLite.setOvulation(lutealDays);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onClickTab(final View v) {
        // Each tab view's tag holds its index as text, 0 through 5, matching the cases in
        // highlightTab and removeHighlight.
        int tag = Integer.valueOf(v.getTag().toString());
        if (tag != tabSelected) {
            // The new tab is highlighted before the old one is cleared, and tabSelected is updated
            // last so removeHighlight still receives the old index. Content reloads even when the
            // same tab is tapped again.
            highlightTab(tag);
            removeHighlight(tabSelected);
            tabSelected = tag;
        }
        loadContents();
    }

    /**
     * Index 1 is the cycle tab even though it is declared last in onCreate. Indexes outside 0-5 do
     * nothing.
     */
    public void highlightTab(int tabIndex) {
        switch (tabIndex) {
            case 0:
                ((TextView) findViewById(R.id.tab_period_log)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_period_log).setVisibility(View.VISIBLE);
                break;
            case 1:
                ((TextView) findViewById(R.id.tab_cycle)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_cycle).setVisibility(View.VISIBLE);
                break;
            case 2:
                ((TextView) findViewById(R.id.tab_weight)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_weight).setVisibility(View.VISIBLE);
                break;
            case 3:
                ((TextView) findViewById(R.id.tab_temperature)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_temperature).setVisibility(View.VISIBLE);
                break;
            case 4:
                ((TextView) findViewById(R.id.tab_symptoms)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_symptoms).setVisibility(View.VISIBLE);
                break;
            case 5:
                ((TextView) findViewById(R.id.tab_moods)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_moods).setVisibility(View.VISIBLE);
                break;
        }
    }

    public void removeHighlight(int tabIndex) {
        switch (tabIndex) {
            case 0:
                ((TextView) findViewById(R.id.tab_period_log)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_period_log).setVisibility(View.INVISIBLE);
                break;
            case 1:
                ((TextView) findViewById(R.id.tab_cycle)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_cycle).setVisibility(View.INVISIBLE);
                break;
            case 2:
                ((TextView) findViewById(R.id.tab_weight)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_weight).setVisibility(View.INVISIBLE);
                break;
            case 3:
                ((TextView) findViewById(R.id.tab_temperature)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_temperature).setVisibility(View.INVISIBLE);
                break;
            case 4:
                ((TextView) findViewById(R.id.tab_symptoms)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_symptoms).setVisibility(View.INVISIBLE);
                break;
            case 5:
                ((TextView) findViewById(R.id.tab_moods)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_moods).setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void loadContents() {
        View periodContentView = findViewById(R.id.layout_period_content);
        LinearLayout chartContentView = (LinearLayout) findViewById(R.id.layout_chart_content);
        if (tabSelected == 0) {
            periodContentView.setVisibility(View.VISIBLE);
            chartContentView.setVisibility(View.GONE);
        }
        else {
            periodContentView.setVisibility(View.GONE);
            chartContentView.setVisibility(View.VISIBLE);
            loadChart(chartContentView);
        }
    }

    /**
     * Only tab 1 has a chart. All other tabs show the deluxe download panel instead.
     */
    private void loadChart(LinearLayout chartContentView) {
        LinearLayout downloadLayout = (LinearLayout) findViewById(R.id.layout_download_deluxe);
        if (tabSelected == 1) {
            downloadLayout.setVisibility(View.GONE);
            // On first visit the generators are created and their views are attached below. On
            // later visits the chart is rebuilt only when data changed since the last draw, and
            // otherwise it is just redrawn.
            if (cycleGenerator != null && periodGenerator != null) {
                if (updateCycleTab) {
                    cycleGenerator.initializeChartProperties();
                    cycleGenerator.drawChart();
                    periodGenerator.initializeChartProperties();
                    periodGenerator.drawChart();
                    updateCycleTab = false;
                }
                else {
                    cycleGenerator.redrawChart();
                    periodGenerator.redrawChart();
                }
            }
            else {
                cycleGenerator = new CycleDaysChartGenerator(this, getDisplayMetrics(), getDisplayMetrics().heightPixels / 3);
                periodGenerator = new PeriodDaysChartGenerator(this, getDisplayMetrics(), getDisplayMetrics().heightPixels / 3);
                updateCycleTab = false;
            }
            // The chart container is built once and then only made visible again, so the chart
            // views are never added to a parent twice.
            if (periodCycleLayout == null) {
                final TextView cycleTitleTextView;
                final TextView periodTitleTextView;

                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // A left margin of 20 dp is converted to pixels. At density 2.0 this is 40 px.
                textParams.leftMargin = (int) (20 * getDisplayMetrics().density);

                cycleTitleTextView = new TextView(this);
                cycleTitleTextView.setTextColor(Color.BLACK);
                cycleTitleTextView.setLayoutParams(textParams);

                periodTitleTextView = new TextView(this);
                periodTitleTextView.setTextColor(Color.BLACK);
                periodTitleTextView.setLayoutParams(textParams);


                periodCycleLayout = new LinearLayout(this);
                periodCycleLayout.setOrientation(LinearLayout.VERTICAL);
                periodCycleLayout.setBackgroundColor(Color.WHITE);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                periodCycleLayout.setLayoutParams(params);

                periodCycleLayout.addView(cycleTitleTextView);
                periodCycleLayout.addView(cycleGenerator.getChartView());
                periodCycleLayout.addView(periodTitleTextView);
                periodCycleLayout.addView(periodGenerator.getChartView());
                cycleTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_data_cycle));
                periodTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_period_length));
                chartContentView.addView(periodCycleLayout);

            }
            else {
                periodCycleLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            downloadLayout.setVisibility(View.VISIBLE);
            if (periodCycleLayout != null) {
                periodCycleLayout.setVisibility(View.GONE);
            }
        }
    }

    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * A date picker that reports the chosen date back to the activity through a weak reference, so
     * the fragment does not keep the activity alive.
     */
    public static class DatePickerFragment extends DialogFragment {
        private WeakReference<ActivityPeriodLogLite> periodLogWeakReference;
        private int yyyymmdd;
        int pickerDay;
        int pickerMonth;
        int pickerYear;

        public void setParentActivity(ActivityPeriodLogLite parentActivity) {
            periodLogWeakReference = new WeakReference<ActivityPeriodLogLite>(parentActivity);
        }

        public void setYYYYMMDD(int ymd) {
            yyyymmdd = ymd;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Calendar months are numbered 0-11
            Calendar calendar = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
            pickerDay = calendar.get(Calendar.DAY_OF_MONTH);
            pickerMonth = calendar.get(Calendar.MONTH);
            pickerYear = calendar.get(Calendar.YEAR);
            // The title argument is set by addClick when the fragment is first created.
            String title = getArguments().getString("title");
            // No listener is passed; save reads the picked date from the picker.
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), null, pickerYear, pickerMonth, pickerDay) {
                public void onDateChanged(DatePicker view, int year, int month, int day) {
                    pickerYear = year;
                    pickerMonth = month;
                    pickerDay = day;
                }
            };

            dialog.setTitle(title);
            // Save sits on the negative button and cancel on the positive one. The save handler
            // copies the picked date into the activity before calling dateSaveClick, which reads
            // those fields.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.button_save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Log.d("onClick", "save");
                            ActivityPeriodLogLite periodLog = periodLogWeakReference != null ? periodLogWeakReference.get()
                                    : (ActivityPeriodLogLite) getActivity();
                            // Read from the picker itself: a dialog restored with the screen
                            // shows the date it had, which onDateChanged never reported.
                            DatePicker picker = ((DatePickerDialog) arg0).getDatePicker();
                            periodLog.sel_day = picker.getDayOfMonth();
                            periodLog.sel_month = picker.getMonth();
                            periodLog.sel_year = picker.getYear();
                            periodLog.dateSaveClick();
                        }
                    });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Log.d("onClick", "cancel");
                        }
                    });
            dialog.setTitle(title);
            return dialog;
        }
    }

    protected class MyTouchListener implements OnTouchListener, SimpleGestureFilter.SimpleGestureListener {
        private SimpleGestureFilter detector;

        public MyTouchListener() {
            detector = new SimpleGestureFilter(ActivityPeriodLogLite.this, this);
        }

        /**
         * After a 300 ms delay on a background thread, the handler shows the remembered row again
         * on the main thread. View changes must not be made from the background thread itself.
         */
        public void onSwipe(int direction) {
            new Thread() {
                public void run() {
                    try {
                        sleep(300);
                        handler.sendEmptyMessage(0);
                    }
                    catch (final InterruptedException e) {
                    }
                }
            }.start();
            switch (direction) {
                default:
                    break;
            }
        }

        public void onDoubleTap() {
            // Uses the entry stored on the last touched row.
            Periods periods = (Periods) ActivityPeriodLogLite.this.global.getTag();
            int yyyymmdd = periods.getYyyymmdd();
            Intent intent = new Intent(ActivityPeriodLogLite.this, ActivityEditPeriod.class);
            intent.putExtra("yyyymmdd", yyyymmdd);
            intent.putExtra("id", periods.getId());
            ActivityPeriodLogLite.this.startActivity(intent);
            ActivityPeriodLogLite.this.updateCycleTab = true;
        }

        /**
         * The gesture detector sees each event first. The touched row becomes the remembered row,
         * and any delete button it shows is hidden. Returning false lets the row's own click
         * handlers still run.
         */
        public boolean onTouch(final View view, final MotionEvent event) {
            detector.onTouchEvent(event);
            global = view;
            View global = view.findViewById(R.id.button_delete);
            if (global.getVisibility() == View.VISIBLE) {
                global.setVisibility(View.GONE);
            }
            return false;
        }


        public void onLongPress() {
            new Thread() {
                public void run() {
                    try {
                        sleep(300);
                        handler.sendEmptyMessage(0);
                    }
                    catch (final InterruptedException e) {
                    }
                }
            }.start();
        }
    }

    // Shows the last touched row again once a gesture has been handled
    private static class MyHandler extends Handler {

        private final WeakReference<ActivityPeriodLogLite> weakReference;

        public MyHandler(final ActivityPeriodLogLite periodLog) {
            weakReference = new WeakReference<ActivityPeriodLogLite>(periodLog);
        }

        @Override
        public void handleMessage(final Message msg) {
            // The weak reference keeps queued delayed messages from holding the activity alive.
            ActivityPeriodLogLite periodLog = weakReference.get();
            periodLog.global.setVisibility(View.VISIBLE);
        }
    }

}
