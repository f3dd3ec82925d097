package com.solberix.tracker;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.activity.ActivitySplash;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget: once added it shows what the app computes for today (days left,
 * the day of a period, late, pregnancy week and day), is redrawn on data changes and by its daily
 * alarm, and opens the app when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {

    private Context app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void aNewInstall() throws Exception {
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
        app = ApplicationPeriodTrackerLite.getInstance();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private static void log(int type, int daysFromToday) {
        Calendar calendar = CommonUtils.getTodayCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(
                new Periods(0, type, 0, CalendarViewUtils.getYyyymmddFromCalendar(calendar)));
    }

    private static TextView text(View widget, int id) {
        return (TextView) widget.findViewById(id);
    }

    private static int visibility(View widget, int id) {
        return widget.findViewById(id).getVisibility();
    }

    @Test
    public void anAddedWidgetShowsTheDaysLeftSetsItsDailyUpdateAndOpensTheApp() {
        log(0, -9);
        int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        View widget = widgets.getViewFor(widgetId);

        assertEquals("19", text(widget, R.id.textview_widget_day).getText().toString());
        assertEquals(0xFF3D0E00, text(widget, R.id.textview_widget_day).getCurrentTextColor());
        assertEquals(View.GONE, visibility(widget, R.id.textview_widget_day_label));
        // ovulation is in 5 days: today opens the fertile window
        assertEquals(View.VISIBLE, visibility(widget, R.id.widget_flowers));
        assertEquals(View.GONE, visibility(widget, R.id.layout_widget_pregnancy));

        // the daily update, at 00:01:01 and then every day
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        Intent update = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(MyWidgetProvider.class.getName(), update.getComponent().getClassName());
        assertEquals("ACTION_UPDATE_WIDGET", update.getAction());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).interval);
        Calendar firstUpdate = CommonUtils.getTodayCalendar();
        firstUpdate.set(Calendar.HOUR_OF_DAY, 0);
        firstUpdate.set(Calendar.MINUTE, 1);
        firstUpdate.set(Calendar.SECOND, 1);
        firstUpdate.set(Calendar.MILLISECOND, 0);
        assertEquals(firstUpdate.getTimeInMillis(), alarms.get(0).triggerAtTime);

        widget.findViewById(R.id.widget_layout).performClick();
        assertEquals(ActivitySplash.class.getName(),
                shadowOf(ApplicationPeriodTrackerLite.getInstance()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theUpdateServiceDrawsTheDaysLeft() {
        log(0, -9);
        int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        UpdateWidgetService service = Robolectric.buildService(UpdateWidgetService.class).create().get();
        service.onHandleWork(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        assertEquals("19", text(widgets.getViewFor(widgetId), R.id.textview_widget_day).getText().toString());
    }

    @Test
    public void theWidgetIsRedrawnOnDataChangesAndByItsDailyAlarm() {
        int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        View widget = widgets.getViewFor(widgetId);

        // A period logged today: the widget counts its days.
        log(0, 0);
        assertEquals("1", text(widget, R.id.textview_widget_day).getText().toString());
        assertEquals(View.VISIBLE, visibility(widget, R.id.textview_widget_day_label));
        assertEquals(View.GONE, visibility(widget, R.id.widget_flowers));

        // The daily alarm redraws every widget.
        text(widget, R.id.textview_widget_day).setText("");
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(widget, R.id.textview_widget_day).getText().toString());
    }

    @Test
    public void aLatePeriodIsCountedBelowZeroInRedAndPregnancyShowsTheWeekAndDay() {
        log(0, -30);
        int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        View widget = widgets.getViewFor(widgetId);
        assertEquals("-2", text(widget, R.id.textview_widget_day).getText().toString());
        assertEquals(0xFFA3010D, text(widget, R.id.textview_widget_day).getCurrentTextColor());
        assertEquals(View.GONE, visibility(widget, R.id.textview_widget_day_label));

        // due in 100 days: day 180 of 280, week 25 and day 5
        PregnancyModeManager.setPregnancyMode(true);
        log(3, 100);
        assertEquals(View.VISIBLE, visibility(widget, R.id.layout_widget_pregnancy));
        assertEquals(View.GONE, visibility(widget, R.id.textview_widget_day));
        assertEquals("W25", text(widget, R.id.textview_widget_pregnancy_weeks).getText().toString());
        assertEquals("D5", text(widget, R.id.textview_widget_pregnancy_days).getText().toString());
    }
}
