package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvalin.ChartViewSymptoms;
import com.zalvalin.DataUtil;
import com.zalvalin.YCoordinateView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DataCycleUtil;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.TranslationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws the symptom chart for a 35-day window: one bar per day, with period, fertile, intimacy and
 * cycle-day markers and one line per selected symptom, and a switch list to choose which symptoms
 * are plotted.
 */
public class SymptomsChartGenerator extends ChartGenerator {
    /**
     * Palette indexed by a symptom's position in allSymptoms, wrapping after the last entry, so a
     * symptom keeps the same colour in the chart and on its switch.
     */
    private final int[][] COLORS = new int[][]{{241, 160, 172}, {215, 199, 145}, {85, 64, 98}, {248, 223, 223}, {228, 80, 121}
            , {96, 73, 65}, {46, 72, 90}, {249, 205, 211}, {144, 68, 104}, {133, 113, 78}
            , {55, 97, 120}, {196, 78, 109}, {17, 123, 171}, {85, 71, 60}, {117, 114, 89}
            , {133, 105, 125}, {96, 191, 220}, {186, 164, 146}, {92, 126, 89}, {109, 168, 192}
            , {151, 148, 72}, {208, 197, 175}, {224, 158, 80}, {209, 225, 247}, {253, 211, 99}
            , {253, 248, 234}, {167, 73, 54}, {156, 192, 197}, {237, 136, 55}, {179, 63, 77}
            , {137, 174, 119}, {233, 106, 72}, {111, 112, 113}, {147, 50, 51}, {203, 204, 152}
            , {196, 34, 56}, {36, 37, 38}, {125, 64, 69}, {253, 221, 153}};
    /**
     * Labels for the four Y levels, from amount 0 at the first entry to amount 3 at the last,
     * matching the 0..3 range built in getYAxisMap.
     */
    private final String[] YAXISLABEL = {CommonUtils.getCommonContext().getString(R.string.none), CommonUtils.getCommonContext().getString(R.string.light), CommonUtils.getCommonContext().getString(R.string.activity_others_fertility_med), CommonUtils.getCommonContext().getString(R.string.heavy)};
    private ChartViewSymptoms chartView;
    private ImageView imageChart;
    private ImageView imageCoord;
    private View symptomsView;
    private Calendar startDateForPlotting;
    private int pageNumber;
    /**
     * Every per-day list below holds exactly one entry per displayed day, with null for "nothing",
     * so index i always refers to dates.get(i).
     */
    private ArrayList<String> daysInPeriod;	//one entry per displayed day, "Period" if the day has period.
    private ArrayList<String> fertileDays;	//one entry per displayed day, "Fertile" if the day is fertile.
    private ArrayList<String> intimatePoints;	//one entry per displayed day, "intimate" if the day has an intimacy note.
    private ArrayList<String> dataCycleArray;	//contains list of data cycle.
    private ArrayList<TempArray> symptomsArray;	//contains list of symptoms on the specific date.
    private ArrayList<String> selectedSymptoms; //only contains names of the selected symptoms to be displayed
    private ArrayList<String> dates;	//contain list of dates being displayed.
    private ArrayList<DataUtil.Days> daysWithPeriod;
    private Map<String, String> symptomsNotes;    //Contain "date":"amount" with date is the key and amount is the string containing symptom id and amount
    private Map<String, String> intimacyNotes;   //Contain "date":"intimacy index" with date is the key and the intimacy value as the value
    private Map<String, ArrayList<Integer>> selectedSymptomsDatesWithNotes; //Contain "symptom name":"dates" with symptom name is the key and dates is the arraylist containing list of dates in yyyymmdd format
    private Map<String, Boolean> symptomExistedPrev; // Contain the map of "symptom name": boolean if the symptom has a note before the displayed range
    private ArrayList<Symptoms> allSymptoms; //Contain list of all symptoms from DB.

    public SymptomsChartGenerator(Context context, DisplayMetrics dm) {
        super(context, dm);
        DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator", "constructor");
        NUMBER_OF_BARS_PER_PAGE = 35;
        YCOORD_WIDTH = 50;
        MARGIN = 20;
        CHART_HEIGHT = 250;
        X_AXIS_LABEL_WIDTH = 35;
        Y_AXIS_FONT_SIZE = 12;
        X_AXIS_FONT_SIZE = 12;
        startDateForPlotting = Calendar.getInstance();
        // The window starts one page back, and getDates plots the days after this date, so the
        // first page ends today.
        startDateForPlotting.add(Calendar.DATE, -NUMBER_OF_BARS_PER_PAGE); //the startDateForPlotting is shifted by half a page when scrolling
        pageNumber = 0;
        daysInPeriod = new ArrayList<>();
        fertileDays = new ArrayList<>();
        intimatePoints = new ArrayList<>();
        dataCycleArray = new ArrayList<>();
        symptomsArray = new ArrayList<>();
        selectedSymptoms = new ArrayList<>();
        dates = new ArrayList<>();
        symptomsNotes = new HashMap<>();
        intimacyNotes = new HashMap<>();
        selectedSymptomsDatesWithNotes = new HashMap<>();
        symptomExistedPrev = new HashMap<>();
        imageChart = new ImageView(context);
        imageCoord = new ImageView(context);
        imageChart.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout linMain = new LinearLayout(context);
        LinearLayout linScroll = new LinearLayout(context);
        linMain.setOrientation(LinearLayout.HORIZONTAL);
        chartLayout.setOrientation(LinearLayout.HORIZONTAL);
        linScroll.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams paramsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3f);
        LinearLayout.LayoutParams paramsLinScroll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linMain.setLayoutParams(paramsMain);
        linScroll.setLayoutParams(paramsLinScroll);
        scroll = new ChartScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        // Pages the window by half a page whenever the scroll reaches either end, then scrolls
        // back so the same days stay under the viewport.
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            int scrollX = 0;

            @Override
            public void onScrollChanged() {
                this.scrollX = scroll.getScrollX();
                // The left end was reached, so older days are loaded.
                if (scrollX == 0) {
                    DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator scrolllistener", "first left");
                    // if this is the first left reached
                    pageNumber += 1;
                    DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator scrolllistener", "first left");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Integer division: a 35-bar page moves by 17 days.
                            startDateForPlotting.add(Calendar.DATE, -NUMBER_OF_BARS_PER_PAGE / 2);
                            //what if the scroll move too fast? how to handle the unknown movement, and it make the left / right direction of scroll unknown?
                            drawChart();
                            // The 17 new days now sit to the left, so scrolling 17 bars in keeps
                            // the day shown before the redraw in place.
                            scroll.scrollTo(((NUMBER_OF_BARS_PER_PAGE / 2) * getDimension().getXAxisLabelWidth()), scroll.getScrollY());
                        }
                    }, 50);
                } else if (this.scrollX == (chartView.chartWidth - getDisplayMetrics().widthPixels + coordView.dimension.getYAxisWidth())) {
                    // Page 0 ends today, so the window never moves past it.
                    if (pageNumber > 0) {
                        DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator scrolllistener", "last left");
                        // if this is the last left reached
                        pageNumber -= 1;
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                startDateForPlotting.add(Calendar.DATE, NUMBER_OF_BARS_PER_PAGE / 2);
                                //what if the scroll move too fast? how to handle the unknown movement, and it make the left / right direction of scroll unknown?
                                drawChart();
                                // Moves the same days back under the viewport after the window
                                // moved 17 days later.
                                scroll.scrollTo((chartView.chartWidth - (NUMBER_OF_BARS_PER_PAGE / 2) * getDimension().getXAxisLabelWidth()) - getDisplayMetrics().widthPixels + coordView.dimension.getYAxisWidth(), scroll.getScrollY());
                            }
                        }, 50);
                    }
                }
            }
        });
        chartLayout.addView(linMain);
        linMain.addView(imageCoord);
        linMain.addView(scroll);
        scroll.addView(linScroll);
        linScroll.addView(imageChart);
        //add symptomsView to layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        symptomsView = inflater.inflate(R.layout.activity_choose_symptoms_charts, null);
        otherViewsLayout.addView(symptomsView);
        // Period, symptom and intimacy notes are read once here; later draws only slice them by
        // date.
        daysWithPeriod = DataUtil.getDaysInPeriod(); //get dates with period
        //get all symptoms recorded date and notes
        symptomsNotes.putAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPtnotes2WithSymptom());
        //get all intimacy notes recorded date and notes
        intimacyNotes.putAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPtnotes2WithIntimacy());
        allSymptoms = Symptoms.getAllSymptoms();
        DisplayLogger.instance().debugLog(true, "**** SymptomGenerator", "constructor allSymptoms->" + allSymptoms);
        //gather data for symptom plotting.
        gatherPlottingData();
        //get saved selected symptoms. if it's blank then it's the first time so use most used symptom as default
        getSavedSelectedSymptoms();
        //get most used symptom to populate a list of symptom that has highest usage
        if (selectedSymptoms.size() == 0) {
            // With nothing saved, the default selection is the five most used symptoms.
            selectedSymptoms.addAll(getMostUsedSymptoms());
        }
        // populate all the symptoms data to the symptom list view
        fillSymptomViews();
        //this thread trigger the first draw of the chart
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.obj = "draw";
                handler.sendMessageDelayed(msg, 250);
            }
        }.start();
    }

    @Override
    public void drawChart() {
        getDates();
        DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator", "drawChart->" + dates);
        plotChart();
    }

    /**
     * Saves the selection first; the chart and axis bitmaps are then recycled and cannot be drawn
     * again.
     */
    public void cleanup() {
        saveSelectedSymptoms();
        if (imageChart.getDrawable() != null) {
            Bitmap b = ((BitmapDrawable) imageChart.getDrawable()).getBitmap();
            if (b != null) {
                DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator", "cleanup bitmap");
                b.recycle();
            }
        }
        if (imageCoord.getDrawable() != null) {
            Bitmap b = ((BitmapDrawable) imageCoord.getDrawable()).getBitmap();
            if (b != null) {
                DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator", "cleanup coord bitmap");
                b.recycle();
            }
        }
    }

    /**
     * The Y axis does not change between pages, so its bitmap is built only once; the chart view
     * is reused and given new data on each draw.
     */
    private void plotChart() {
        Map<Float, Float> yAxisMap = getYAxisMap();
        if (coordView == null) {
            coordView = new YCoordinateView(context);
            coordView.setYAxisLabelMap(YAXISLABEL);
            coordView.setChartParameters(getDisplayMetrics(), yAxisMap, getDimension());
            Bitmap coordBitmap = getCoordBitmap("Symptoms");
            imageCoord.setImageBitmap(coordBitmap);
            drawCoordView(coordBitmap);
        }
        if (chartView == null) {
            chartView = new ChartViewSymptoms(context);
        }
        chartView.setChartParameters(getXAxisMap(), true, yAxisMap, getDimension(), getDisplayMetrics());
        chartView.addSymptomsPoints(getSymptomsDetailsForPlotting());
        chartView.addBarsPeriod(daysInPeriod);
        chartView.addBarsFertile(fertileDays);
        chartView.addIntimatePoint(intimatePoints);
        // Everything passed above must come from the same getDates call so that the per-day lists
        // line up with the X map.
        chartView.addCycleDataArray(dataCycleArray); //add cycle data to the list cycle view

        Bitmap chartBitmap = chartView.getBitmap();
        imageChart.setImageBitmap(chartBitmap);
        chartView.setupDrawingObjects();
        chartView.drawChart(chartBitmap);
    }

    /**
     * Adds or removes one symptom line without rebuilding the other lines.
     */
    private void refreshSymptomsPlotted(String symptomName, boolean isAdded) {
        if (isAdded) {
            //refresh the list of symptoms existed prev because of the new added symptom
            Calendar currentCal = Calendar.getInstance();
            currentCal.add(Calendar.DAY_OF_YEAR, 0);
            // Uses the same start as the first page, today minus 35 days, when recomputing which
            // symptoms had notes before the window.
            currentCal.add(Calendar.DAY_OF_YEAR, -NUMBER_OF_BARS_PER_PAGE);
            // Must run before getPointValues, which reads an entry for every selected symptom from
            // symptomExistedPrev.
            savePreviousStatusOfVisibleSymptom(currentCal);
            int symptomIndex = getSymptomIndex(symptomName);
            int color = getSymptomColor(symptomIndex);
            chartView.addSymptomsPoint(symptomName, getPointValues(symptomName), color);
        } else {
            chartView.removeSymptomPoint(symptomName);
        }
        chartView.redrawChart();
        scroll.invalidate();
    }

    /**
     * To initiate redraw of the symptoms chart.
     */
    public void redrawChart() {
        chartView.redrawChart();
        scroll.invalidate();
    }

    /**
     * To get the data regarding symptoms and the color to be plotted.
     * Contains:
     * Map<String symptomName, Pair<ArrayList<Float value>, Integer color>
     * Map<Symptom Name, Pair of Values to be plotted and color to be used>
     */
    private Map<String, Pair<ArrayList<Float>, Integer>> getSymptomsDetailsForPlotting() {
        //get the details of the respective symptoms required for plotting.
        Map<String, Pair<ArrayList<Float>, Integer>> symptomDetails = new HashMap<String, Pair<ArrayList<Float>, Integer>>();
        for (String name : selectedSymptoms) {
            if (name.length() > 0) {
                DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator getSymptomsDetailsForPlotting", "symptom name->" + name);
                int symptomIndex = getSymptomIndex(name);
                int color = getSymptomColor(symptomIndex);
                Pair<ArrayList<Float>, Integer> value = new Pair(getPointValues(name), color);
                symptomDetails.put(name, value);
            }
        }
        return symptomDetails;
    }

    /**
     * To collect the data for plotting for the displayed date range.
     */
    private void getDates() {
        daysInPeriod.clear();
        fertileDays.clear();
        intimatePoints.clear();
        dataCycleArray.clear();
        symptomsArray.clear();
        dates.clear();
        //make a clone to do the manipulation so that we don't manipulate the original data
        Calendar calendarToManipulate = (Calendar) startDateForPlotting.clone();
        ArrayList<String> tempList = new ArrayList<>();
        ArrayList<Integer> periodDaysInRange = new ArrayList<>();

        Calendar daysCurrentCal = Calendar.getInstance();
        daysCurrentCal.setTime(calendarToManipulate.getTime());
        // "Current month" is the month of the last displayed day and "previous month" the month
        // before it; cycle numbers are looked up only in these two months.
        daysCurrentCal.add(Calendar.DAY_OF_YEAR, NUMBER_OF_BARS_PER_PAGE); //calculate current month
        Calendar daysPreviousCal = Calendar.getInstance();
        daysPreviousCal.setTime(daysCurrentCal.getTime());
        daysPreviousCal.add(Calendar.MONTH, -1); //calculate previous month

        //data cycle arraylist of the current month
        daysCurrentCal.set(Calendar.DAY_OF_MONTH, 1);
        daysCurrentCal.add(Calendar.MONTH, 1);
        daysCurrentCal.add(Calendar.DAY_OF_MONTH, -1);
        int daysInCurrentMonth = daysCurrentCal.get(Calendar.DAY_OF_MONTH);

        //data cycle arraylist of the previous month
        daysPreviousCal.set(Calendar.DAY_OF_MONTH, 1);
        daysPreviousCal.add(Calendar.MONTH, 1);
        daysPreviousCal.add(Calendar.DAY_OF_MONTH, -1);
        int daysInPreviousMonth = daysPreviousCal.get(Calendar.DAY_OF_MONTH);

        ArrayList<DataCycleUtil.DataCycleContainer> dataCycleCurrentMonth = DataCycleUtil.getDayCycle(
                daysInCurrentMonth,
                daysCurrentCal.get(Calendar.MONTH),
                daysCurrentCal.get(Calendar.YEAR)
        );

        ArrayList<DataCycleUtil.DataCycleContainer> dataCyclePreviousMonth = DataCycleUtil.getDayCycle(
                daysInPreviousMonth,
                daysPreviousCal.get(Calendar.MONTH),
                daysPreviousCal.get(Calendar.YEAR)
        );

        //refresh the list of symptoms existed because of the new date range
        savePreviousStatusOfVisibleSymptom(calendarToManipulate);

        // The date is advanced before use, so bar 0 is the day after startDateForPlotting.
        for (int barIndex = 0; barIndex < NUMBER_OF_BARS_PER_PAGE; ++barIndex) {
            calendarToManipulate.add(Calendar.DAY_OF_YEAR, 1);
            boolean hasPeriod = false;
            boolean hasDayCycle = false;

            // The list is indexed by day of month minus one; the month and year checks stop days
            // from other months from reading it.
            if (dataCycleCurrentMonth != null && !dataCycleCurrentMonth.isEmpty() &&
                    calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1 < dataCycleCurrentMonth.size() &&
                    calendarToManipulate.get(Calendar.MONTH) == daysCurrentCal.get(Calendar.MONTH) &&
                    calendarToManipulate.get(Calendar.YEAR) == daysCurrentCal.get(Calendar.YEAR) &&
                    dataCycleCurrentMonth.get(calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1) != null) {
                dataCycleArray.add(dataCycleCurrentMonth.get(calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1).getNumber() + "");
                hasDayCycle = true;
            }

            if (dataCyclePreviousMonth != null && !dataCyclePreviousMonth.isEmpty() &&
                    calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1 < dataCyclePreviousMonth.size() &&
                    calendarToManipulate.get(Calendar.MONTH) == daysPreviousCal.get(Calendar.MONTH) &&
                    calendarToManipulate.get(Calendar.YEAR) == daysPreviousCal.get(Calendar.YEAR) &&
                    dataCyclePreviousMonth.get(calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1) != null) {
                dataCycleArray.add(dataCyclePreviousMonth.get(calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1).getNumber() + "");
                hasDayCycle = true;
            }

            // Days outside both months get null so that dataCycleArray stays aligned with dates.
            if (!hasDayCycle) {
                dataCycleArray.add(null);
            }

            // A period covers its start date through start + duration - 1; the first matching
            // period marks the day and the rest are skipped.
            for (DataUtil.Days ds : daysWithPeriod) {
                if (!hasPeriod) {
                    Calendar dsCal = CalendarViewUtils.getCalendarFromYyyymmdd(ds.getStartDate());
                    Calendar endDate = (Calendar) dsCal.clone();
                    endDate.add(Calendar.DATE, ds.getDuration() - 1);
                    int startYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(dsCal);
                    int endYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(endDate);
                    int currentYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(calendarToManipulate);
                    if (currentYyyymmdd >= startYyyymmdd && currentYyyymmdd <= endYyyymmdd) {
                        // Each period start is recorded once; these starts drive the fertile
                        // markers below.
                        if (periodDaysInRange.indexOf(startYyyymmdd) == -1) {
                            periodDaysInRange.add(startYyyymmdd);
                        }
                        daysInPeriod.add("Period");
                        hasPeriod = true;
                    }
                }
            }

            if (!hasPeriod) {
                daysInPeriod.add(null);
            }

            //Get the symptoms on this date in the form of [symptom id]:[amount]
            String symptomValue = symptomsNotes.get("" + CalendarViewUtils.getYyyymmddFromCalendar(calendarToManipulate));
            if (symptomValue != null) {
                String[] symplomS = symptomValue.split(",");
                TempArray tm = new TempArray();
                for (int i = 0; i < symplomS.length; ++i) {
                    String[] symptomDetails = symplomS[i].split(":");
                    if (symptomDetails.length < 2) {
                        continue;
                    }
                    String id = symptomDetails[0];
                    String amount = symptomDetails[1];
                    int amountInt = -1;
                    try {
                        // An amount that is not a number is kept as -1.
                        amountInt = Integer.valueOf(amount);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    String name = Symptoms.getSymptomNameById(id);
                    DisplayLogger.instance().debugLog(false, "SymptomGenerator", "getDates:symptom name->" + name);
                    tm.add(new DataUtil.SimpleSymptom(name, amountInt));
                }
                if (!tm.isEmpty()) {
                    symptomsArray.add(tm);
                }
            } else {
                symptomsArray.add(null);
            }

            //Get the intimacy notes on those dates i.e. "1" for intimate
            String intimateValue = intimacyNotes.get("" + CalendarViewUtils.getYyyymmddFromCalendar(calendarToManipulate));
            // Only the value 1 counts as intimate.
            if (intimateValue != null && Integer.valueOf(intimateValue) == 1) {
                intimatePoints.add("intimate");
            } else {
                intimatePoints.add(null);
            }
            String dateToBeAdded = CalendarViewUtils.getYyyymmddFromCalendar(calendarToManipulate) + "";
            tempList.add(dateToBeAdded);
        }

        //get the list of dates for plotting
        dates.addAll(tempList);
        //start with one empty fertile entry per displayed day
        for (int barIndex = 0; barIndex < daysInPeriod.size(); ++barIndex) {
            fertileDays.add(null);
        }

        // yyyymmdd numbers compare in date order, so these bounds can be used for range checks.
        int maxDateYyyymmdd = Integer.valueOf(dates.get(dates.size() - 1)); //maximum date of the dates array list.
        int minDateYyyymmdd = Integer.valueOf(dates.get(0)); //minimum date of the dates array list.

        DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator", "getDates periodDaysInRange->" + periodDaysInRange);
        // periodDaysInRange will be used to get the range of fertile dates. depending on the size of this dates, we need to search more periods for before and after of new date range
        if (periodDaysInRange.size() == 1) {
            // if only has one value in the range, then we need to search before and after
            int firstRange = periodDaysInRange.get(0);
            Periods beforePeriod = Periods.getPeriodBeforePeriodStartDate(firstRange);
            if (beforePeriod != null) {
                //add to periodDaysInRange
                periodDaysInRange.add(0, beforePeriod.getYyyymmdd());
            }
            Periods afterPeriod = Periods.getPeriodStartAfterPeriodStartDate(firstRange);
            if (afterPeriod != null) {
                //add to periodDaysInRange
                periodDaysInRange.add(periodDaysInRange.size(), afterPeriod.getYyyymmdd());
            }
        } else if (periodDaysInRange.size() > 1) {
            // get one period before first period start date and one period after last period start date

            Periods beforePeriod = Periods.getPeriodBeforePeriodStartDate(periodDaysInRange.get(0));
            if (beforePeriod != null) {
                //add to periodDaysInRange
                periodDaysInRange.add(0, beforePeriod.getYyyymmdd());
            }
            Periods afterPeriod = Periods.getPeriodStartAfterPeriodStartDate(periodDaysInRange.get(periodDaysInRange.size() - 1));
            if (afterPeriod != null) {
                //add to periodDaysInRange
                periodDaysInRange.add(periodDaysInRange.size(), afterPeriod.getYyyymmdd());
            }
        }
        DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator", "getDates periodDaysInRange->" + periodDaysInRange);
        //use periodDaysInRange to plot the fertile days
        for (int day : periodDaysInRange) {
            DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator", "getDates day->" + day);
            int ovulationDateForPeriod = getOvulationYyyymmddForPeriod(day, TTCManager.isTTCModeEnabled());
            DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator", "getDates ovulationDateForPeriod->" + ovulationDateForPeriod);
            Calendar ovulationDay = CalendarViewUtils.getCalendarFromYyyymmdd(ovulationDateForPeriod);
            Calendar fertileStartDay = (Calendar) ovulationDay.clone();
            fertileStartDay.add(Calendar.DATE, -5);
            Calendar fertileEndDay = (Calendar) ovulationDay.clone();
            fertileEndDay.add(Calendar.DATE, 1);
            int fertileEnd = CalendarViewUtils.getYyyymmddFromCalendar(fertileEndDay);
            //Getting the days between the two days.
            int fertileDayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(fertileStartDay);
            DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator", "getDates getting fertile->" + fertileDayYyyymmdd);
            // The calendar is stepped rather than the number, so month ends roll over correctly.
            while (fertileDayYyyymmdd <= fertileEnd) {
                if (fertileDayYyyymmdd >= minDateYyyymmdd && fertileDayYyyymmdd <= maxDateYyyymmdd) {
                    int dayIndex = dates.indexOf(fertileDayYyyymmdd + "");
                    if (dayIndex > -1) {
                        fertileDays.set(dayIndex, "Fertile");
                    }
                }
                fertileStartDay.add(Calendar.DATE, 1);
                fertileDayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(fertileStartDay);
            }
        }
    }

    /**
     * To get the array list of the points of the symptoms that are been passed.
     * For each displayed day the arraylist contains the recorded amount if the symptom was noted that day,
     * -1 if the line continues from an earlier point, and -2 if there is nothing to plot.
     *
     * @param symptomName
     * @return ArrayList of points to be plotted.
     */
    private ArrayList<Float> getPointValues(String symptomName) {
        ArrayList<Float> temp = new ArrayList<>();
        boolean hasPoints = false;
        DisplayLogger.instance().debugLog(false, "SymptomGenerator", "getPointValues:symptomName->" + symptomName);
        for (TempArray tm : symptomsArray) {
            boolean hasValue = false;
            if (tm != null) {
                for (int c = 0; c < tm.size(); ++c) {
                    DataUtil.SimpleSymptom ss = tm.get(c);
                    // The symptom name is compared as plain text.
                    if (ss != null && ss.getName().equals(symptomName)) {
                        DisplayLogger.instance().debugLog(true, "**** SymptomGenerator", "getPointValues:ss.getName()->" + ss.getName());
                        temp.add((float) ss.getAmount());
                        hasValue = true;
                        hasPoints = true;
                    }
                }
            }
            if (temp == null) {
                temp = new ArrayList<Float>();
            }
            if (!hasValue) {
                // Requires an entry for symptomName, which savePreviousStatusOfVisibleSymptom
                // creates for every selected symptom.
                boolean hasPrev = symptomExistedPrev.get(symptomName);
                if (hasPoints || hasPrev) {
                    //if has points but no data for current date. Assume it was continued from the previous to current date.
                    temp.add((float) -1);
                } else {
                    //if there is no point and does not exists on data from prev, then there is no point to be plotted.
                    temp.add((float) -2);
                }
            }
        }
        return temp;
    }

    /**
     * To get the dates where each symptoms have notes, hence gathering the data for plotting.
     */
    private void gatherPlottingData() {
        selectedSymptomsDatesWithNotes.clear();
        Set<String> keySet = symptomsNotes.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator != null && iterator.hasNext()) {
            String keyDate = iterator.next();
            String[] symptomS = symptomsNotes.get(keyDate).split(",");
            for (int i = 0; i < symptomS.length; i++) {
                String id = symptomS[i].split(":")[0];
                String symptomName = Symptoms.getSymptomNameById(id);
                ArrayList<Integer> datesList = selectedSymptomsDatesWithNotes.get(symptomName);
                if (datesList == null) {
                    datesList = new ArrayList<Integer>();
                    selectedSymptomsDatesWithNotes.put(symptomName, datesList);
                }
                datesList.add(Integer.valueOf(keyDate));
            }
        }
    }

    /**
     * Note to get most used symptoms.
     *
     * @return array of most used symptom names
     */
    private ArrayList<String> getMostUsedSymptoms() {
        ArrayList<String> mostUsedSymptom = new ArrayList<>(); //it will contain symptom names only
        ArrayList<Integer> mostUsedCount = new ArrayList<>(); // it will contain the usage count of each symptom, up to 5 entries
        Iterator<String> iterator = selectedSymptomsDatesWithNotes.keySet().iterator();
        while (iterator != null && iterator.hasNext()) {
            String key = iterator.next();
            int numbers = selectedSymptomsDatesWithNotes.get(key).size();
            //Arranging the symptoms in sorted manner
            DisplayLogger.instance().debugLog(true, "**** SymptomGenerator", "getMostUsed: mostUsedSymptom->" + mostUsedSymptom);
            DisplayLogger.instance().debugLog(true, "**** SymptomGenerator", "getMostUsed: mostUsedCount->" + mostUsedCount);
            int counter = 0;
            // Insertion point in descending order; a symptom with an equal count goes before those
            // already placed.
            while (counter < mostUsedCount.size() && mostUsedCount.get(counter) > numbers) {
                counter++;
            }
            mostUsedSymptom.add(counter, key);
            mostUsedCount.add(counter, numbers);
            if (mostUsedSymptom.size() > 5) {
                mostUsedSymptom.remove(5);
                mostUsedCount.remove(5);
            }
            DisplayLogger.instance().debugLog(true, "**** SymptomGenerator", "getMostUsed: mostUsedSymptom->" + mostUsedSymptom);
            DisplayLogger.instance().debugLog(true, "**** SymptomGenerator", "getMostUsed: mostUsedCount->" + mostUsedCount);
        }
        //if the mostUsedSymptom contains less than 5 symptoms then fill it up with the first symptoms from the list of all the symptoms
        int indexCounter = 0;
        while (mostUsedSymptom.size() < 5 && indexCounter < allSymptoms.size()) {
            Symptoms symp = allSymptoms.get(indexCounter);
            // Skips symptoms that are already in the ranked list, so no name appears twice.
            if (mostUsedSymptom.indexOf(symp.getName()) == -1) {
                mostUsedSymptom.add(symp.getName());
            }
            indexCounter++;
        }
        return mostUsedSymptom;
    }

    /**
     * To get the saved selected symptoms. <br>
     * These are the symptoms that would be plotted.
     */
    private void getSavedSelectedSymptoms() {
        String savedSelectedSymptoms = SymptomSelectorManager.getSelectedSymptoms();
        if (savedSelectedSymptoms.length() > 0) {
            DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator:getSymptomsDetailsForPlotting", "savedSelectedSymptoms: ->" + savedSelectedSymptoms);
            //if the savedSelectedSymptoms contains ";" means that it is collection of ids of symptoms or else it will be collection of names or a single id
            if (savedSelectedSymptoms.contains(";")) {
                List<String> idsArray = Arrays.asList(savedSelectedSymptoms.split(";"));
                for (String idString : idsArray) {
                    String symptomName = getSymptomName(idString);
                    if (symptomName.length() > 0 && getSymptomIndex(symptomName) != -1) {
                        selectedSymptoms.add(symptomName);
                    }
                }
            } else {
                ArrayList<String> tempSelectedSymps = new ArrayList<>();
                tempSelectedSymps.addAll(Arrays.asList(savedSelectedSymptoms.split(",")));
                for (String savedSymptom : tempSelectedSymps) {
                    DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator:getSymptomsDetailsForPlotting", "saved symptom: ->" + savedSymptom);
                    if (getSymptomIndex(savedSymptom) != -1) {
                        selectedSymptoms.add(savedSymptom);
                    } else if (getSymptomName(savedSymptom).length() > 0) {
                        selectedSymptoms.add(getSymptomName(savedSymptom));
                    }
                }
            }
            DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator", " getSavedSelectedSymptoms: selectedSymptoms->" + selectedSymptoms);
        }
    }

    /**
     * To save the selected symptoms.
     */
    private void saveSelectedSymptoms() {
        StringBuilder builder = new StringBuilder();
        String[] tempSelectedSympsArray = selectedSymptoms.toArray(new String[0]);
        if (tempSelectedSympsArray.length > 0) {
            for (String symptom : tempSelectedSympsArray) {
                String idString = getSymptomIdString(symptom);
                if (idString.length() > 0) {
                    builder.append(idString);
                    builder.append(";");
                }
            }
            builder.deleteCharAt(builder.length() - 1);
            DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator", "saveSelectedSymptoms: selectedSymptomsString->" + builder.toString());
        }
        SymptomSelectorManager.setSelectedSymptoms(builder.toString());
    }

    /**
     * To get the Y-Axis Map to be plotted
     *
     * @return map -> Map of the points on Axis.
     */
    private Map<Float, Float> getYAxisMap() {
        Map<Float, Float> yAxisValues = new HashMap<Float, Float>();
        int maxYValue = 3;
        int minYValue = 0;
        int range = 3;
        int COUNTER = 0;
        float addend = ((float) maxYValue) / range;
        float dataHeight = (getDimension().getChartHeight() - (getDimension().getMargin() * 3)) / range;
        int top = getDimension().getMargin();
        for (float yValue = (float) maxYValue; yValue >= minYValue; ++COUNTER) {
            float yLoc = top + (COUNTER * dataHeight);
            yAxisValues.put(yValue, yLoc);
            yValue -= addend;
        }
        return yAxisValues;
    }

    /**
     * To get the X-Axis Map to be plotted
     *
     * @return map -> Map of the points on Axis.
     */
    private Map<String, Pair<Float, Float>> getXAxisMap() {
        Map<String, Pair<Float, Float>> xAxisValues = new HashMap<String, Pair<Float, Float>>();
        int NUMBER_OF_BARS = dates.size();
        int barWidth = getDimension().getXAxisLabelWidth();
        for (int i = 0; i < NUMBER_OF_BARS; ++i) {
            float xLoc1 = (i * barWidth);
            //getting the second point of the axis.
            float xLoc2 = ((i * barWidth) + barWidth);
            Object date = dates.get(i);
            Float startX = (Float) xLoc1;
            Float endX = (Float) xLoc2;
            xAxisValues.put((String) date, new Pair<Float, Float>(startX, endX));
        }
        return xAxisValues;
    }

    /**
     * To fill the symptoms view of the view.
     */
    private void fillSymptomViews() {
        if (allSymptoms.size() > 0) {
            symptomsView.setVisibility(View.VISIBLE);
            LinearLayout layoutForInflateStatic = (LinearLayout) symptomsView.findViewById(R.id.layout_for_inflate_static);
            LayoutInflater inflaterStatic = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowViewStatic;
            View separatorViewStatic = null;
            LinearLayout mainStatic = new LinearLayout(context);
            mainStatic.setOrientation(LinearLayout.VERTICAL);
            mainStatic.removeAllViews();
            layoutForInflateStatic.removeAllViews();
            layoutForInflateStatic.addView(mainStatic);
            for (int i = 0; i < allSymptoms.size(); ++i) {
                Symptoms s = allSymptoms.get(i);
                String symptomName = s.getName();
                int symptomIndex = getSymptomIndex(symptomName);
                int symptomColor = getSymptomColor(symptomIndex);
                //Inflating static content
                rowViewStatic = inflaterStatic.inflate(R.layout.list_add_new_symptom, null, true);
                rowViewStatic.setClickable(false);
                separatorViewStatic = inflaterStatic.inflate(R.layout.separator_line_lightgray, null, true);
                TextView textView = (TextView) rowViewStatic.findViewById(R.id.textview_symptom_name);
                textView.setText(TranslationHelper.getTranslation(s.getName(), context));
                boolean symptomSelected = isSymptomSelected(symptomName);
                SwitchCompat switchButton = (SwitchCompat) rowViewStatic.findViewById(R.id.switch_button);
                setSwitchButtonColorState(switchButton, symptomColor);
                switchButton.setChecked(symptomSelected);
                switchButton.setTag(symptomName);
                // Updates the selection before refreshSymptomsPlotted, which reads it.
                switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        String symptomName = (String) buttonView.getTag();
                        DisplayLogger.instance().debugLog(true, "**** SymptomsGenerator", "isChecked->" + isChecked);
                        if (isChecked) {
                            selectSymptom(symptomName);
                        } else {
                            deselectSymptom(symptomName);
                        }
                        refreshSymptomsPlotted(symptomName, isChecked);
                    }
                });
                mainStatic.addView(rowViewStatic);
                mainStatic.addView(separatorViewStatic);
            }
            // Removes the separator after the last row so that the list does not end with a line.
            mainStatic.removeView(separatorViewStatic);
        } else {
            symptomsView.setVisibility(View.GONE);
        }
    }

    /**
     * To check if a symptom name is selected to be plotted
     *
     * @param name String of Symptom name.
     * @return true if symptom selected <br>
     * false if symptom not selected.
     */
    private boolean isSymptomSelected(String name) {
        for (String sName : selectedSymptoms) {
            if (sName.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * To perform activity if a symptom is selected for display.
     *
     * @param name String of Symptom name.
     */
    private void selectSymptom(String name) {
        selectedSymptoms.add(name);
    }

    /**
     * To perform activity if a symptom is removed from display.
     *
     * @param name String of Symptom name.
     */
    private void deselectSymptom(String name) {
        selectedSymptoms.remove(name);
    }

    /**
     * Position in allSymptoms, ignoring case, or -1 when the name is not found.
     */
    private int getSymptomIndex(String name) {
        int index = 0;
        for (Symptoms s : allSymptoms) {
            if (s.getName().equalsIgnoreCase(name)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    private int getSymptomColor(int symptomIndex) {
        // Wraps around the palette, so the 40th symptom reuses the first colour.
        int colorIndex = symptomIndex % COLORS.length;
        return Color.rgb(COLORS[colorIndex][0], COLORS[colorIndex][1], COLORS[colorIndex][2]);
    }

    /**
     * Thumb stays white; the track is light gray when off and the symptom colour when on.
     */
    private void setSwitchButtonColorState(SwitchCompat button, int symptomColor) {
        ColorStateList thumbStateList = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
        }, new int[]{
                Color.WHITE,
                Color.WHITE,
        });
        button.setThumbTintList(thumbStateList);
        ColorStateList trackStateList = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
        }, new int[]{
                Color.LTGRAY,
                symptomColor
        });
        button.setTrackTintList(trackStateList);
    }

    /**
     * The symptoms noted on one day, as name and amount pairs.
     */
    private class TempArray {
        private ArrayList<DataUtil.SimpleSymptom> ssArray;

        public TempArray() {
            ssArray = new ArrayList<>();
        }

        public void add(DataUtil.SimpleSymptom s) {
            ssArray.add(s);
        }

        public DataUtil.SimpleSymptom get(int i) {
            return ssArray.get(i);
        }

        public int size() {
            return ssArray.size();
        }

        public boolean isEmpty() {
            return ssArray.isEmpty();
        }
    }

    /**
     * To record for each selected symptom whether it has a note on or before the day before currentCal,
     * so that its line can be continued into the displayed range.
     *
     * @param currentCal to get the reference of the date to disp date.
     */
    private void savePreviousStatusOfVisibleSymptom(Calendar currentCal) {
        // Checks notes up to the day before currentCal; the calendar is moved back here and
        // restored at the end, so the caller's date is unchanged.
        currentCal.add(Calendar.DAY_OF_YEAR, -1);
        symptomExistedPrev.clear();
        for (int i = 0; i < selectedSymptoms.size(); ++i) {
            String symptomName = selectedSymptoms.get(i);
            // Every selected symptom gets an entry, false unless an earlier note is found.
            symptomExistedPrev.put(symptomName, false);
            //we need to get the list of dates containing dates for particular symptom
            ArrayList<Integer> dateList = selectedSymptomsDatesWithNotes.get(symptomName);
            if (dateList != null) {
                for (Integer yyyymmdd : dateList) {
                    if (yyyymmdd <= CalendarViewUtils.getYyyymmddFromCalendar(currentCal)) {
                        symptomExistedPrev.put(symptomName, true);
                        break;
                    }
                }
            }
        }
        currentCal.add(Calendar.DAY_OF_YEAR, +1);
    }

    /**
     * To get the name of the symptom from the idString
     *
     * @param idString
     * @return name if exists <br>
     * "" empty string if not exists.
     */
    private String getSymptomName(String idString) {
        for (Symptoms symptom : allSymptoms) {
            try {
                // An id that is not a number is logged and skipped, and the loop continues.
                if (symptom.getId() == Integer.valueOf(idString)) {
                    return symptom.getName();
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return "";
    }

    /**
     * To idstring for the respective symptom name
     *
     * @param symptomName
     * @return id if exists <br>
     * "" empty string if not exists.
     */
    private String getSymptomIdString(String symptomName) {
        for (Symptoms symptom : allSymptoms) {
            if (symptom.getName().equalsIgnoreCase(symptomName)) {
                return symptom.getId() + "";
            }
        }
        return "";
    }
}
