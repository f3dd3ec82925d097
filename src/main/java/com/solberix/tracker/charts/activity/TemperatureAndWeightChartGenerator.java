/*
 * Draws a horizontally scrolling chart of daily temperature or weight readings over a 35-day
 * window, with a fixed y-axis image beside a scrollable chart image. drawChart calls getDates to
 * fill per-day lists (readings, period days, fertile days, intimate markers, cycle-day numbers)
 * that line up by index with the dates list. It then calls getTempOrWeightPoints, which fills an
 * empty first or last day by interpolating toward the nearest readings outside the window, found
 * through getTempOrWeightValuesBetween. The y-axis and x-axis maps drive the coordinate view and
 * the chart view, which draw into bitmaps shown by two ImageViews. Scrolling to either edge shifts
 * the window by half its length and redraws, but the chart never pages later than the window that
 * ends today.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvalin.ChartViewTemperature;
import com.zalvalin.ChartViewWeight;
import com.zalvalin.DataUtil;
import com.zalvalin.YCoordinateView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DataCycleUtil;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemperatureAndWeightChartGenerator extends ChartGenerator {
    /**
     * Holds the chart bitmap inside the horizontal scroll view, so it moves with scrolling.
     */
    private ImageView imageChart;
    /**
     * Holds the y-axis bitmap, placed outside the scroll view so the axis stays fixed while the
     * chart scrolls.
     */
    private ImageView imageCoord;
    /**
     * Only one of chartView and weightChartView is used, chosen by isTemperatureChart, and each is
     * created lazily on the first drawChart.
     */
    private ChartViewTemperature chartView;
    private ChartViewWeight weightChartView;
    private boolean isTemperatureChart;

    /**
     * Holds one value per plotted day, with -1 marking a day without a reading. Temperatures are
     * stored multiplied by 10, while weights are stored as returned by
     * TemperatureWeightUtils.getWeight.
     */
    private ArrayList<Float> temperatureOrWeightArray;
    /**
     * Each of these per-day lists gets exactly one entry per plotted day (a marker string or
     * null), so index i in every list refers to dates.get(i).
     */
    private ArrayList<String> daysInPeriod;
    private ArrayList<String> fertileDays;
    private ArrayList<String> intimatePoints;
    private ArrayList<String> dataCycleArray;
    private ArrayList<String> dates;

    private ArrayList<DataUtil.Days> daysWithPeriod;

    /**
     * Holds the day before the first plotted day: getDates advances a copy by one day before each
     * of the DATES_ITEMS entries, so the window covers start+1 through start+35.
     */
    private Calendar startDateForPlotting;
    /**
     * Sets the number of days per window. Scrolling moves the window by DATES_ITEMS / 2, which is
     * 17 days under integer division.
     */
    private final int DATES_ITEMS = 35;
    /**
     * These bounds are used only by the temperature y-axis: 35 to 38 in Celsius, otherwise 96 to
     * 99.
     */
    private int minYValue;
    private int maxYValue;
    /**
     * Maps a yyyymmdd string key to that day's note. It is loaded once in the constructor and
     * never reloaded here.
     */
    private Map<String, Ptnotes2> temperatureWeightNotesMap;

    /**
     * Maps an axis value to its y pixel position. It is cached across draws and shared by the
     * temperature and weight axis builders.
     */
    Map<Float, Float> yAxisValues;
    /**
     * Counts how many half-window steps the chart has moved back from the initial window. It stays
     * at or above 0, which stops forward paging at the window ending today.
     */
    private int pageNumber;
    /**
     * These flags say whether a reading exists before the first day or after the last day of the
     * window. getDates resets them before each search.
     */
    private boolean hasPrevTemp, hasNextTemp;
    /**
     * Maps "prev" or "next" to a two-element list of [value, distance in days from the window
     * edge]. It holds only the searches that found a reading.
     */
    private Map<String, ArrayList<Float>> prevNextTempWeightValues;
    private float previousValueComputed;
    private float nextValueComputed;
    /**
     * Set by edge scrolling so that the next getYAxisMapForWeight call reuses the cached weight
     * axis. That call resets it to false.
     */
    private boolean useComputedYWeightValues;

    /**
     * Sets the layout constants, starts the window 35 days before today so that it ends today, and
     * builds the view tree: chartLayout, then linMain holding imageCoord and the scroll view, then
     * linScroll holding imageChart. It also registers edge paging, loads the notes and cycle data,
     * and asks for the first draw.
     */
    public TemperatureAndWeightChartGenerator(Context context, DisplayMetrics dm, boolean isTemperatureChart) {
        super(context, dm);
        DisplayLogger.instance().debugLog(false, "TemperatureAndWeightChartGenerator", "constructor");
        YCOORD_WIDTH = 50;
        MARGIN = 20;
        CHART_HEIGHT = 450;
        X_AXIS_LABEL_WIDTH = 35;
        Y_AXIS_FONT_SIZE = 12;
        X_AXIS_FONT_SIZE = 12;

        this.isTemperatureChart = isTemperatureChart;
        startDateForPlotting = Calendar.getInstance();
        // With today's date as the start minus 35 days, the plotted days run from today minus 34
        // through today.
        startDateForPlotting.add(Calendar.DAY_OF_MONTH, -DATES_ITEMS);

        pageNumber = 0;
        prevNextTempWeightValues = new HashMap<String, ArrayList<Float>>();

        LinearLayout linMain = new LinearLayout(context);
        LinearLayout linScroll = new LinearLayout(context);

        imageChart = new ImageView(context);
        imageCoord = new ImageView(context);

        linMain.setOrientation(LinearLayout.HORIZONTAL);
        chartLayout.setOrientation(LinearLayout.HORIZONTAL);
        linScroll.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams paramsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
        LinearLayout.LayoutParams paramsLinScroll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linMain.setLayoutParams(paramsMain);
        linScroll.setLayoutParams(paramsLinScroll);

        scroll = new ChartScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);

        chartLayout.addView(linMain);
        linMain.addView(imageCoord);
        linMain.addView(scroll);
        scroll.addView(linScroll);
        linScroll.addView(imageChart);

        // The listener reads getChartWidth and coordView.dimension, so it expects drawChart to
        // have run before the user can scroll.
        ViewTreeObserver vto = scroll.getViewTreeObserver();
        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                int scrollX = scroll.getScrollX();
                // A scroll position of 0 means the left edge has been reached. The window then
                // moves 17 days earlier.
                if (scrollX == 0) {
                    DisplayLogger.instance().debugLog(true, "scrolllistener", "first left");
                    pageNumber++;
                    Handler handler = new Handler();
                    final int delayMillis = 50;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The previous left-edge day now sits at index 17, about halfway along
                            // the chart. Scrolling to half the chart width keeps the view close to
                            // where the user was.
                            startDateForPlotting.add(Calendar.DAY_OF_MONTH, -(DATES_ITEMS / 2));
                            // Keeps the weight axis from being recomputed for this page change, so
                            // the y scale does not shift while paging.
                            useComputedYWeightValues = true;
                            drawChart();
                            scroll.scrollTo(getChartWidth() / 2, scroll.getScrollY());
                        }
                    };
                    // The redraw runs 50 ms later on the looper of the thread that created this
                    // Handler, instead of inside the scroll callback.
                    handler.postDelayed(runnable, delayMillis);
                } else if (scrollX == getChartWidth() - (getDisplayMetrics().widthPixels - coordView.dimension.getYAxisWidth())) {
                    // Page 0 is the window ending today, so forward paging stops there. Each step
                    // back and forth is 17 days, so returning to page 0 restores the original
                    // start date exactly.
                    if (pageNumber > 0) {
                        DisplayLogger.instance().debugLog(true, "scrolllistener", "last left");
                        pageNumber--;
                        Handler handler = new Handler();
                        final int delayMillis = 50;
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                startDateForPlotting.add(Calendar.DAY_OF_MONTH, DATES_ITEMS / 2);
                                useComputedYWeightValues = true;
                                drawChart();
                                scroll.scrollTo(getChartWidth() / 3 - coordView.dimension.getYAxisWidth(), scroll.getScrollY());
                            }
                        };
                        handler.postDelayed(runnable, delayMillis);
                    }
                }
            }
        });
        temperatureOrWeightArray = new ArrayList<Float>();
        daysInPeriod = new ArrayList<String>();
        fertileDays = new ArrayList<String>();
        intimatePoints = new ArrayList<String>();
        dataCycleArray = new ArrayList<String>();

        dates = new ArrayList<String>();

        // Loads the period spans and notes once. getDates reads them on every redraw, so later
        // database changes are not reflected by this instance.
        daysWithPeriod = DataUtil.getDaysInPeriod();
        String chartType = "weight";
        if (isTemperatureChart) {
            chartType = "temperature";
        }
        ArrayList<Ptnotes2> notesFromDB = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPtnotes2();
        // Notes are filtered by the chart type string, "temperature" or "weight".
        temperatureWeightNotesMap = DataUtil.saveAllNotesInMap(notesFromDB, chartType);
        if (TemperatureWeightUtils.isCelsius()) {
            minYValue = 35;
            maxYValue = 38;
        } else {
            minYValue = 96;
            maxYValue = 99;
        }

        // Posts a "draw" message to the inherited handler with a 250 ms delay, sent from a
        // background thread so the constructor returns first.
        Thread thread = new Thread() {
            public void run() {
                Message msg = new Message();
                msg.obj = "draw";
                handler.sendMessageDelayed(msg, 250);
            }
        };
        thread.start();
    }

    /**
     * Rebuilds everything for the current window. getDates fills the per-day lists,
     * getTempOrWeightPoints patches empty edge days, and then the axes, the coordinate bitmap and
     * the chart bitmap are produced and drawn. It must run before redrawChart, getChartWidth or
     * cleanup can work on the views.
     */
    @Override
    public void drawChart() {
        String tag = "TemperatureAndWeight";
        DisplayLogger.instance().debugLog(false, tag, "drawChart");
        // These lists are cleared here because getDates only appends to them. Without this step,
        // each redraw would grow them past 35 entries and break the index alignment with dates.
        temperatureOrWeightArray.clear();
        daysInPeriod.clear();
        fertileDays.clear();
        intimatePoints.clear();
        dataCycleArray.clear();

        // The order matters. getTempOrWeightPoints reads indexes 0 and 34 of the array that
        // getDates fills, and it uses the prev/next results that getDates gathers.
        getDates();
        getTempOrWeightPoints();

        if (coordView == null) {
            coordView = new YCoordinateView(context);
        }

        Map<Float, Float> yAxisMap;
        if (isTemperatureChart) {
            yAxisMap = getYAxisMapForTemperature();
        } else {
            yAxisMap = getYAxisMapForWeight();
        }

        // The coordinate view is configured with the same y map as the chart view, so axis labels
        // line up with plotted values.
        coordView.setChartParameters(getDisplayMetrics(), yAxisMap, getDimension());
        String coordName = "TempWeight";
        Bitmap coordBitmap = getCoordBitmap(coordName);
        imageCoord.setImageBitmap(coordBitmap);
        drawCoordView(coordBitmap);

        if (isTemperatureChart) {
            if (chartView == null) {
                chartView = new ChartViewTemperature(context);
            }
            // The x map keys each date to its pixel span, and the boolean argument is passed
            // through as true. Each chart type uses the same 0xFF009BDD point colour, an opaque
            // ARGB value.
            chartView.setChartParameters(getXAxisMap(), true, yAxisMap, getDimension(), getDisplayMetrics());
            chartView.setPrevNextTempStatus(hasPrevTemp, hasNextTemp);
            chartView.addPoints(temperatureOrWeightArray, 0xFF009BDD);
            chartView.addBarsPeriod(daysInPeriod);
            chartView.addBarsFertile(fertileDays);
            chartView.addIntimatePoint(intimatePoints);
            chartView.addCycleDataArray(dataCycleArray);

            // The chart view creates the bitmap, the ImageView shows it stretched with FIT_XY, and
            // then the view draws into that same bitmap.
            final Bitmap chartBitmap = chartView.getBitmap();
            imageChart.setImageBitmap(chartBitmap);
            imageChart.setScaleType(ImageView.ScaleType.FIT_XY);
            chartView.setupDrawingObjects();
            chartView.drawChart(chartBitmap);
        } else {
            if (weightChartView == null) {
                weightChartView = new ChartViewWeight(context);
            }
            weightChartView.setChartParameters(getXAxisMap(), true, yAxisMap, getDimension(), getDisplayMetrics());
            weightChartView.setPrevNextTempStatus(hasPrevTemp, hasNextTemp);
            weightChartView.addPoints(temperatureOrWeightArray, 0xFF009BDD);
            weightChartView.addBarsPeriod(daysInPeriod);
            weightChartView.addBarsFertile(fertileDays);
            weightChartView.addIntimatePoint(intimatePoints);
            weightChartView.addCycleDataArray(dataCycleArray);

            final Bitmap chartBitmap = weightChartView.getBitmap();
            imageChart.setImageBitmap(chartBitmap);
            imageChart.setScaleType(ImageView.ScaleType.FIT_XY);
            weightChartView.setupDrawingObjects();
            weightChartView.drawChart(chartBitmap);
        }
    }

    /**
     * Rebuilds only the y-axis and coordinate bitmap and asks the existing chart view to redraw,
     * without recomputing the per-day data. It assumes drawChart has already created coordView and
     * the active chart view.
     */
    public void redrawChart() {
        Map<Float, Float> yAxisMap;
        if (isTemperatureChart) {
            yAxisMap = getYAxisMapForTemperature();
        } else {
            yAxisMap = getYAxisMapForWeight();
        }
        coordView.setChartParameters(getDisplayMetrics(), yAxisMap, getDimension());
        String coordName = "TempWeight";
        Bitmap coordBitmap = getCoordBitmap(coordName);
        imageCoord.setImageBitmap(coordBitmap);
        drawCoordView(coordBitmap);

        if (isTemperatureChart) {
            chartView.redrawChart();
        } else {
            weightChartView.redrawChart();
        }
        scroll.invalidate();
    }

    /**
     * Finds the nearest note strictly before ("prev") or strictly after ("next") limitYYYYMMDD
     * that has a positive temperature, when type is "temp", or weight for any other type. It
     * stores [value, day distance] under prevNext and sets the matching flag. If nothing is found,
     * neither the map nor the flag changes.
     */
    public void getTempOrWeightValuesBetween(String type, String prevNext, int limitYYYYMMDD) {
        // subList performs a binary search over these keys, so this relies on the key set
        // iterating in ascending yyyymmdd order.
        ArrayList<String> sortedKeys = new ArrayList<String>(temperatureWeightNotesMap.keySet());
        ArrayList<Float> data = new ArrayList<Float>();
        int yyyymmdd = 0;
        float value = 0;

        // The returned list holds keys up to and including the limit for "prev", or from the limit
        // onward for "next". The equal key is dropped later by hasReachedLimit.
        ArrayList<String> subList = subList(sortedKeys, prevNext, limitYYYYMMDD, 0, sortedKeys.size() - 1);
        if (prevNext.equalsIgnoreCase("prev")) {
            // Walking backwards starts from the key closest to the limit, so the first note with a
            // positive reading is the nearest earlier one.
            for (int i = subList.size() - 1; i >= 0; i--) {
                String key = subList.get(i);
                if (hasReachedLimit(prevNext, limitYYYYMMDD, key)) {
                    Ptnotes2 note = temperatureWeightNotesMap.get(key);
                    yyyymmdd = note.getYyyymmdd();
                    if (type.equalsIgnoreCase("temp")) {
                        if (note.getTemp() > 0) {
                            // Temperatures are scaled by 10 to match the values getDates stores
                            // for plotted days.
                            value = TemperatureWeightUtils.getTemp(note.getTemp()) * 10.0f;
                            break;
                        }
                    } else {
                        if (note.getWeight() > 0) {
                            value = TemperatureWeightUtils.getWeight(note.getWeight());
                            break;
                        }
                    }
                }
            }
        } else {
            // Walking forwards from the start of the later keys finds the nearest later reading
            // first.
            for (int i = 0; i < subList.size(); i++) {
                String key = subList.get(i);
                if (hasReachedLimit(prevNext, limitYYYYMMDD, key)) {
                    Ptnotes2 note = temperatureWeightNotesMap.get(key);
                    yyyymmdd = note.getYyyymmdd();
                    if (type.equalsIgnoreCase("temp")) {
                        if (note.getTemp() > 0) {
                            value = TemperatureWeightUtils.getTemp(note.getTemp()) * 10.0f;
                            break;
                        }
                    } else {
                        if (note.getWeight() > 0) {
                            value = TemperatureWeightUtils.getWeight(note.getWeight());
                            break;
                        }
                    }
                }
            }
        }
        if (value > 0) {
            // The distance is the absolute day gap between the window edge and the found note. For
            // example, a reading 3 days before the first plotted day gives 3.
            int diff = CalendarViewUtils.getDifferenceInDays(CalendarViewUtils.getCalendarFromYyyymmdd(limitYYYYMMDD), CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd));
            int distance = Math.abs(diff);
            data.add(value);
            data.add((float) distance);
            prevNextTempWeightValues.put(prevNext, data);
            if (prevNext.equalsIgnoreCase("prev")) {
                hasPrevTemp = true;
            } else {
                hasNextTemp = true;
            }
        }
    }

    /**
     * Recycles the bitmaps currently shown in both image views. After this, those bitmaps cannot
     * be drawn again until drawChart creates new ones.
     */
    public void cleanup() {
        if (imageChart.getDrawable() != null) {
            Bitmap b = ((BitmapDrawable) imageChart.getDrawable()).getBitmap();
            if (b != null) {
                DisplayLogger.instance().debugLog(true, "TempWeightGenerator", "cleanup bitmap");
                b.recycle();
            }
        }
        if (imageCoord.getDrawable() != null) {
            Bitmap b = ((BitmapDrawable) imageCoord.getDrawable()).getBitmap();
            if (b != null) {
                DisplayLogger.instance().debugLog(true, "TempWeightGenerator", "cleanup coord bitmap");
                b.recycle();
            }
        }
    }

    /**
     * Returns true only when the key date lies strictly before the limit for "prev", or strictly
     * after it otherwise. Keys are parsed as integers.
     */
    private boolean hasReachedLimit(String type, int limitYYYYMMDD, String key) {
        boolean hasLimitReached = false;
        if (type.equalsIgnoreCase("prev")) {
            hasLimitReached = (Integer.valueOf(key) < limitYYYYMMDD);
        } else {
            hasLimitReached = (Integer.valueOf(key) > limitYYYYMMDD);
        }
        return hasLimitReached;
    }

    /**
     * Recursive binary search over sortedList[start..end] that returns every key at or below the
     * limit for "prev", or at or above the limit otherwise. For example, with keys 10, 20, 30 and
     * limit 25 for "prev", the middle 20 ≤ 25 recurses right, 30 > 25 recurses to an empty range,
     * and the result is 10 and 20.
     */
    private ArrayList<String> subList(ArrayList<String> sortedList, String prevNext, int limitYYYYMMDD, int start, int end) {
        ArrayList<String> subList = new ArrayList<String>();
        int medIndex = (int) Math.floor((start + end) / 2.0);
        // An empty range means the search has passed the boundary, with end equal to start - 1.
        // For "prev", the keys below start are the answer. For "next", medIndex is floor((2·start
        // - 1) / 2), which equals start - 1, so medIndex + 1 is start. With keys 10, 20, 30 and
        // limit 15, the search ends at start 1 and returns 20 and 30.
        if (end < start) {
            List<String> result = null;
            if (prevNext.equalsIgnoreCase("prev")) {
                result = sortedList.subList(0, start);
            } else {
                result = sortedList.subList(medIndex + 1, sortedList.size());
            }
            if (result != null) {
                subList.addAll(result);
            }
        } else {
            if (prevNext.equalsIgnoreCase("prev")) {
                if (Integer.valueOf(sortedList.get(medIndex)) <= limitYYYYMMDD) {
                    // Inside this branch the key is already at most the limit, so only medIndex ==
                    // end can be true. In that case everything through medIndex qualifies.
                    if ((medIndex == end) || (Integer.valueOf(sortedList.get(medIndex)) > limitYYYYMMDD)) {
                        List<String> result = sortedList.subList(0, medIndex + 1);
                        if (result != null) {
                            subList.addAll(result);
                        }
                    } else {
                        subList = subList(sortedList, prevNext, limitYYYYMMDD, medIndex + 1, end);
                    }
                } else {
                    subList = subList(sortedList, prevNext, limitYYYYMMDD, start, medIndex - 1);
                }
            } else {
                if (Integer.valueOf(sortedList.get(medIndex)) >= limitYYYYMMDD) {
                    // Likewise only medIndex == end can hold here, and then everything from
                    // medIndex to the end qualifies.
                    if ((medIndex == end) || (Integer.valueOf(sortedList.get(medIndex)) < limitYYYYMMDD)) {
                        List<String> result = sortedList.subList(medIndex, sortedList.size());
                        if (result != null) {
                            subList.addAll(result);
                        }
                    } else {
                        subList = subList(sortedList, prevNext, limitYYYYMMDD, start, medIndex - 1);
                    }
                } else {
                    subList = subList(sortedList, prevNext, limitYYYYMMDD, medIndex + 1, end);
                }
            }
        }
        return subList;
    }

    /**
     * Expects getDates to have filled all 35 entries. Both edge values are computed before either
     * is written, so the right-side scan cannot pick up a value synthesized for index 0 when the
     * rest of the window is empty, and vice versa.
     */
    private void getTempOrWeightPoints() {
        float leftMostValue = -1.0f;
        float rightMostValue = -1.0f;
        if (temperatureOrWeightArray.get(0) == -1.0f) {
            leftMostValue = computeLeftMostTempOrWeight();
        }
        if (temperatureOrWeightArray.get(temperatureOrWeightArray.size() - 1) == -1.0f) {
            rightMostValue = computeRightMostTempOrWeight();
        }

        if (leftMostValue != -1.0f) {
            temperatureOrWeightArray.set(0, leftMostValue);
        }
        if (rightMostValue != -1.0f) {
            // Index 34 is the last of the DATES_ITEMS entries.
            temperatureOrWeightArray.set(34, rightMostValue);
        }
    }

    /**
     * Estimates the missing first-day value by straight-line interpolation between the nearest
     * earlier reading and the first reading found to its right. It returns -1 when there is no
     * earlier reading or nothing to interpolate toward.
     */
    private float computeLeftMostTempOrWeight() {
        float leftMostValue = -1.0f;

        float prevValue = 0, prevDistance = 0;
        float nextValue = 0, nextDistance = 0;

        ArrayList<Float> prevData = prevNextTempWeightValues.get("prev");
        if (prevData != null) {
            if (prevData.size() > 0) {
                prevValue = prevData.get(0);
                prevDistance = prevData.get(1);
            }
        }
        ArrayList<Float> nextData = prevNextTempWeightValues.get("next");
        if (nextData != null) {
            if (nextData.size() > 0) {
                nextValue = nextData.get(0);
                nextDistance = nextData.get(1);
            }
        }

        if (hasPrevTemp) {
            float tempWeightPtDistanceFromPrev = prevDistance;
            float tempWeightPt = 0.0f;
            for (int i = 0; i < temperatureOrWeightArray.size(); i++) {
                tempWeightPt = temperatureOrWeightArray.get(i);
                // After the loop, the distance is prevDistance + k + 1, where k is the index of
                // the first real reading. The formula below subtracts the extra 1, so the gap
                // between the two readings is prevDistance + k days.
                tempWeightPtDistanceFromPrev++;
                if (tempWeightPt != -1) {
                    break;
                }
            }
            // If the whole window is empty, the next reading outside it is used. The gap becomes
            // prevDistance + 34 + nextDistance, because the loop already added 35.
            if (tempWeightPt == -1 && hasNextTemp) {
                tempWeightPt = nextValue;
                tempWeightPtDistanceFromPrev += nextDistance;
            }
            if (tempWeightPt != -1) {
                // For example, if the previous reading is 980 two days before index 0 and 990 sits
                // at index 2, the distance is 5 and the value is (990 - 980) × 2 / 4 + 980, which
                // is 985.
                leftMostValue = ((tempWeightPt - prevValue) * prevDistance / (tempWeightPtDistanceFromPrev - 1)) + prevValue;
            }
        }
        return leftMostValue;
    }

    /**
     * Mirrors computeLeftMostTempOrWeight for the last day. It interpolates between the nearest
     * later reading and the last reading found scanning left from index 34, and returns -1 when
     * there is no later reading or no other point.
     */
    private float computeRightMostTempOrWeight() {
        float rightMostValue = -1.0f;

        float prevValue = 0, prevDistance = 0;
        float nextValue = 0, nextDistance = 0;

        ArrayList<Float> prevData = prevNextTempWeightValues.get("prev");
        if (prevData != null) {
            if (prevData.size() > 0) {
                prevValue = prevData.get(0);
                prevDistance = prevData.get(1);
            }
        }
        ArrayList<Float> nextData = prevNextTempWeightValues.get("next");
        if (nextData != null) {
            if (nextData.size() > 0) {
                nextValue = nextData.get(0);
                nextDistance = nextData.get(1);
            }
        }

        if (hasNextTemp) {
            float tempWeightPtDistanceFromNext = nextDistance;
            float tempWeightPt = 0.0f;
            for (int i = 34; i >= 0; i--) {
                tempWeightPt = temperatureOrWeightArray.get(i);
                // A real reading at index k leaves the distance at nextDistance + 35 - k. Minus 1,
                // that is the gap from k to the later reading.
                tempWeightPtDistanceFromNext++;
                if (tempWeightPt != -1) {
                    break;
                }
            }
            if (tempWeightPt == -1 && hasPrevTemp) {
                tempWeightPt = prevValue;
                tempWeightPtDistanceFromNext += prevDistance;
            }
            if (tempWeightPt != -1) {
                // For example, if the next reading is 990 three days after index 34 and 960 sits
                // at index 33, the distance is 5 and the value is (960 - 990) × 3 / 4 + 990, which
                // is 967.5.
                rightMostValue = ((tempWeightPt - nextValue) * nextDistance / (tempWeightPtDistanceFromNext - 1)) + nextValue;
            }
        }
        return rightMostValue;
    }

    /**
     * Reads the pixel width from whichever chart view is active. That view exists only after
     * drawChart has run.
     */
    private int getChartWidth() {
        int chartWidth = 0;
        if (isTemperatureChart) {
            chartWidth = chartView.chartWidth;
        } else {
            chartWidth = weightChartView.chartWidth;
        }
        return chartWidth;
    }

    /**
     * Fills dates and each per-day list for the 35 days after startDateForPlotting. It first
     * records the nearest readings just outside the window, then marks fertile days around the
     * periods that touch the window.
     */
    private void getDates() {
        dates.clear();
        DisplayLogger.instance().debugLog(true, "TemperatureWeightGenerator", "getDates-> startDateForPlotting: " + CalendarViewUtils.getYyyymmddFromCalendar(startDateForPlotting));
        Calendar calendarToManipulate = (Calendar) startDateForPlotting.clone();
        ArrayList<String> tempList = new ArrayList<String>();
        ArrayList<Integer> periodDaysInRange = new ArrayList<Integer>();

        // Lands on the last plotted day. Its month, and the month before it, are the two months
        // whose cycle-day data is looked up.
        Calendar daysCurrentCal = Calendar.getInstance();
        daysCurrentCal.setTime(calendarToManipulate.getTime());
        daysCurrentCal.add(Calendar.DAY_OF_YEAR, DATES_ITEMS);

        Calendar daysPreviousCal = Calendar.getInstance();
        daysPreviousCal.setTime(daysCurrentCal.getTime());
        daysPreviousCal.add(Calendar.MONTH, -1);

        // Moving to the first day, adding a month and stepping back a day lands on the month's
        // last day. For example, 29 is read for a leap-year February. The calendar keeps the same
        // month and year, and the loop below compares against those.
        daysCurrentCal.set(Calendar.DAY_OF_MONTH, 1);
        daysCurrentCal.add(Calendar.MONTH, 1);
        daysCurrentCal.add(Calendar.DAY_OF_MONTH, -1);
        int daysInCurrentMonth = daysCurrentCal.get(Calendar.DAY_OF_MONTH);

        daysPreviousCal.set(Calendar.DAY_OF_MONTH, 1);
        daysPreviousCal.add(Calendar.MONTH, 1);
        daysPreviousCal.add(Calendar.DAY_OF_MONTH, -1);
        int daysInPreviousMonth = daysPreviousCal.get(Calendar.DAY_OF_MONTH);

        ArrayList<DataCycleUtil.DataCycleContainer> dataCycleCurrentMonth = DataCycleUtil.getDayCycle(daysInCurrentMonth, daysCurrentCal.get(Calendar.MONTH), daysCurrentCal.get(Calendar.YEAR));
        ArrayList<DataCycleUtil.DataCycleContainer> dataCyclePreviousMonth = DataCycleUtil.getDayCycle(daysInPreviousMonth, daysPreviousCal.get(Calendar.MONTH), daysPreviousCal.get(Calendar.YEAR));

        // Resets the prev/next state so that results from an earlier window cannot survive when
        // this window finds no reading.
        hasPrevTemp = hasNextTemp = false;
        prevNextTempWeightValues.clear();
        // The prev limit is start + 1, the first plotted day, and the next limit is start + 35,
        // the last plotted day. Each shift is undone so the loop below starts from the original
        // date.
        calendarToManipulate.add(Calendar.DAY_OF_YEAR, 1);
        getTempOrWeightValuesBetween(isTemperatureChart ? "temp" : "weight", "prev", CalendarViewUtils.getYyyymmddFromCalendar(calendarToManipulate));
        calendarToManipulate.add(Calendar.DAY_OF_YEAR, -1);

        calendarToManipulate.add(Calendar.DAY_OF_YEAR, DATES_ITEMS);
        getTempOrWeightValuesBetween(isTemperatureChart ? "temp" : "weight", "next", CalendarViewUtils.getYyyymmddFromCalendar(calendarToManipulate));
        calendarToManipulate.add(Calendar.DAY_OF_YEAR, -(DATES_ITEMS));

        // Each pass advances one day first, so x = 0 is start + 1.
        for (int x = 0; x < DATES_ITEMS; x++) {
            calendarToManipulate.add(Calendar.DAY_OF_YEAR, 1);

            boolean hasEnd = false;
            boolean hasEndIntimate = false;
            boolean hasPeriod = false;
            boolean hasDayCycle = false;

            // dayCycle
            if (dataCycleCurrentMonth != null && !dataCycleCurrentMonth.isEmpty() && calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1 < dataCycleCurrentMonth.size() && calendarToManipulate.get(Calendar.MONTH) == daysCurrentCal.get(Calendar.MONTH) && calendarToManipulate.get(Calendar.YEAR) == daysCurrentCal
                    .get(Calendar.YEAR)) {
                // Uses day-of-month minus 1 as the index into the month's cycle list. The two
                // month checks are mutually exclusive, so a day gets at most one cycle entry, and
                // a day in neither month gets null.
                if (dataCycleCurrentMonth.get(calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1) != null) {
                    dataCycleArray.add(dataCycleCurrentMonth.get(calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1).getNumber() + "");
                    hasDayCycle = true;
                }
            }

            if (dataCyclePreviousMonth != null && !dataCyclePreviousMonth.isEmpty() && calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1 < dataCyclePreviousMonth.size() && calendarToManipulate.get(Calendar.MONTH) == daysPreviousCal.get(Calendar.MONTH) && calendarToManipulate
                    .get(Calendar.YEAR) == daysPreviousCal.get(Calendar.YEAR)) {
                if (dataCyclePreviousMonth.get(calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1) != null) {
                    dataCycleArray.add(dataCyclePreviousMonth.get(calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1).getNumber() + "");
                    hasDayCycle = true;
                }
            }
            if (!hasDayCycle) {
                dataCycleArray.add(null);
            }

            // Each period covers its start date plus duration - 1 days, compared as yyyymmdd
            // integers. Once a day matches, later periods are skipped, so it gets a single
            // "Period". The start dates of matching periods are collected once each for the
            // fertile-day pass.
            for (DataUtil.Days ds : daysWithPeriod) {
                if (!hasPeriod) {
                    Calendar dsCal = CalendarViewUtils.getCalendarFromYyyymmdd(ds.getStartDate());
                    Calendar endDate = (Calendar) dsCal.clone();
                    endDate.add(Calendar.DATE, ds.getDuration() - 1);
                    int startYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(dsCal);
                    int endYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(endDate);
                    int currentYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(calendarToManipulate);

                    if (currentYyyymmdd >= startYyyymmdd && currentYyyymmdd <= endYyyymmdd) {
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

            Ptnotes2 note = temperatureWeightNotesMap.get("" + CalendarViewUtils.getYyyymmddFromCalendar(calendarToManipulate));
            if (note != null) {
                // A temperature counts only if its integer part is positive. For weight, one entry
                // is always added, either the weight or -1, so the missing-day fallback below does
                // not add a second one.
                if (isTemperatureChart) {
                    if ((int) note.getTemp() > 0) {
                        float temp = TemperatureWeightUtils.getTemp(note.getTemp()) * 10.0f;
                        temperatureOrWeightArray.add(temp);
                        hasEnd = true;
                    }
                } else {
                    if (note.getWeight() > 0) {
                        float weight = TemperatureWeightUtils.getWeight(note.getWeight());
                        temperatureOrWeightArray.add(weight);
                    } else {
                        temperatureOrWeightArray.add(-1f);
                    }
                    hasEnd = true;
                }

                if (note.getIntimate() == 1) {
                    intimatePoints.add("intimate");
                    hasEndIntimate = true;
                }
            }
            // Guarantees one array entry per day, so getTempOrWeightPoints can rely on 35 entries.
            if (!hasEnd) {
                temperatureOrWeightArray.add(-1f);
            }
            if (!hasEndIntimate) {
                intimatePoints.add(null);
            }

            String dateToBeAdded = CalendarViewUtils.getYyyymmddFromCalendar(calendarToManipulate) + "";
            DisplayLogger.instance().debugLog(false, "TemperatureWeightGenerator", "getDates-> dateItem: " + dateToBeAdded);
            tempList.add(dateToBeAdded);
        }
        dates.addAll(tempList);

        // Starts every day as not fertile. The pass below overwrites matching indexes.
        for (int x = 0; x < daysInPeriod.size(); x++) {
            fertileDays.add(null);
        }

        int maxDateYyyymmdd = Integer.valueOf(dates.get(dates.size() - 1));
        int minDateYyyymmdd = Integer.valueOf(dates.get(0));
        String tag1 = "SymptomsGenerator";
        DisplayLogger.instance().debugLog(false, tag1, "getDates periodDaysInRange->" + periodDaysInRange);

        // Adds the period start before the first visible period and after the last one, so the
        // fertile windows of neighbouring cycles are checked too. With one visible period, both
        // neighbours come from it. When no period touches the window, no fertile days are marked.
        if (periodDaysInRange.size() == 1) {
            int firstRange = periodDaysInRange.get(0);
            Periods beforePeriod = Periods.getPeriodBeforePeriodStartDate(firstRange);
            if (beforePeriod != null) {
                periodDaysInRange.add(0, beforePeriod.getYyyymmdd());
            }
            Periods afterPeriod = Periods.getPeriodStartAfterPeriodStartDate(firstRange);
            if (afterPeriod != null) {
                periodDaysInRange.add(periodDaysInRange.size(), afterPeriod.getYyyymmdd());
            }
        } else if (periodDaysInRange.size() > 1) {
            int firstRange = periodDaysInRange.get(0);
            Periods beforePeriod = Periods.getPeriodBeforePeriodStartDate(firstRange);
            if (beforePeriod != null) {
                periodDaysInRange.add(0, beforePeriod.getYyyymmdd());
            }
            int lastRange = periodDaysInRange.get(periodDaysInRange.size() - 1);
            Periods afterPeriod = Periods.getPeriodStartAfterPeriodStartDate(lastRange);
            if (afterPeriod != null) {
                periodDaysInRange.add(periodDaysInRange.size(), afterPeriod.getYyyymmdd());
            }
        }

        DisplayLogger.instance().debugLog(false, tag1, "getDates periodDaysInRange->" + periodDaysInRange);

        for (Integer integer : periodDaysInRange) {
            int day = integer;
            DisplayLogger.instance().debugLog(false, tag1, "getDates day->" + day);

            // The ovulation date comes from the superclass and takes TTC mode into account.
            int ovulationDateForPeriod = getOvulationYyyymmddForPeriod(day, TTCManager.isTTCModeEnabled());
            DisplayLogger.instance().debugLog(false, tag1, "getDates ovulationDateForPeriod->" + ovulationDateForPeriod);

            Calendar ovulationDay = CalendarViewUtils.getCalendarFromYyyymmdd(ovulationDateForPeriod);
            Calendar fertileStartDay = (Calendar) ovulationDay.clone();
            // The fertile window runs from five days before ovulation through one day after, 7
            // days in all. For example, ovulation on the 14th of a month marks the 9th through the
            // 15th. Only days inside the window and present in dates are marked.
            fertileStartDay.add(Calendar.DAY_OF_MONTH, -5);
            Calendar fertileEndDay = (Calendar) ovulationDay.clone();
            fertileEndDay.add(Calendar.DAY_OF_MONTH, 1);

            int fertileEnd = CalendarViewUtils.getYyyymmddFromCalendar(fertileEndDay);
            int fertileDayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(fertileStartDay);
            DisplayLogger.instance().debugLog(false, tag1, "getDates getting fertile->" + fertileDayYyyymmdd);

            while (fertileDayYyyymmdd <= fertileEnd) {
                if (fertileDayYyyymmdd >= minDateYyyymmdd && fertileDayYyyymmdd <= maxDateYyyymmdd) {
                    int dayIndex = dates.indexOf(fertileDayYyyymmdd + "");
                    if (dayIndex > -1) {
                        fertileDays.set(dayIndex, "Fertile");
                    }
                }
                fertileStartDay.add(Calendar.DAY_OF_MONTH, 1);
                fertileDayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(fertileStartDay);
            }
        }
    }

    /**
     * Builds the temperature axis once and reuses it afterwards. Twelve equal steps from maxYValue
     * down to minYValue each get a y position of margin + step × (chart height - 3 margins) / 12.
     */
    public Map<Float, Float> getYAxisMapForTemperature() {
        if (yAxisValues == null) {
            yAxisValues = new HashMap<Float, Float>();
            int range = 12;
            // With a range of 3 degrees, the step is 0.25. That value is exact in binary, so the
            // loop reaches minYValue exactly and produces 13 labels, for example 38, 37.75 and so
            // on down to 35.
            float addend = (float) (maxYValue - minYValue) / (float) range;
            float dataHeight = (getDimension().getChartHeight() - getDimension().getMargin() * 3) / range;
            int dataYLoc = getDimension().getMargin(); // top (margin is seen at the top)
            float yValue = maxYValue;
            int counter = 0;
            while (yValue >= minYValue) {
                counter++;
                float yLoc = dataYLoc + (counter - 1) * dataHeight;
                yAxisValues.put(yValue, yLoc);
                yValue -= addend;
            }
        }
        return yAxisValues;
    }

    /**
     * Recomputes the weight axis on every call, except the one right after edge paging, where the
     * cached map is kept. The bounds come from every stored weight note, not only the visible
     * window, padded by 1 on each side and split into 12 steps.
     */
    public Map<Float, Float> getYAxisMapForWeight() {
        boolean computeValues = false;
        if (yAxisValues == null) {
            yAxisValues = new HashMap<Float, Float>();
            computeValues = true;
        } else if (!useComputedYWeightValues) {
            yAxisValues.clear();
            computeValues = true;
        }
        if (computeValues) {
            float maxWeight = -1;
            float minWeight = -1;
            Collection<Ptnotes2> values = temperatureWeightNotesMap.values();
            if (values != null) {
                ArrayList<Ptnotes2> notes = new ArrayList<Ptnotes2>(values);
                for (int i = 0; i < notes.size(); i++) {
                    Ptnotes2 note = notes.get(i);
                    float weight = note.getWeight();
                    if (weight <= 0) {
                        continue;
                    } else {
                        if (maxWeight == -1) {
                            maxWeight = minWeight = weight;
                        } else {
                            if (weight > maxWeight) {
                                maxWeight = weight;
                            }
                            if (weight < minWeight) {
                                minWeight = weight;
                            }
                        }
                    }
                }
            }
            // With no positive weights, the axis falls back to 120–150. Otherwise, for example,
            // weights of 130 and 140 give 129–141 with a step of 1.0 and 13 labels.
            if (maxWeight == -1) {
                maxWeight = 150;
                minWeight = 120;
            } else {
                maxWeight = maxWeight + 1.0f;
                minWeight = minWeight - 1.0f;
            }

            // When the unit isn't pounds, both bounds are divided by 2.2, the pounds-per-kilogram
            // factor, so stored weights are treated as pounds here.
            if (!TemperatureWeightUtils.isLbs()) {
                maxWeight = maxWeight / 2.2f;
                minWeight = minWeight / 2.2f;
            }

            int range = 12;
            float addend = (maxWeight - minWeight) / (float) range;
            float dataHeight = (getDimension().getChartHeight() - getDimension().getMargin() * 3) / range;
            int dataYLoc = getDimension().getMargin(); // top (margin is seen at the top)
            float yValue = maxWeight;
            int counter = 0;
            // The floating-point step accumulates rounding, so when the step isn't exact in binary
            // the last value can land just under minWeight and the loop can yield 12 labels
            // instead of 13.
            while (yValue >= minWeight) {
                counter++;
                float yLoc = dataYLoc + (counter - 1) * dataHeight;
                yAxisValues.put(yValue, yLoc);
                yValue -= addend;
            }
        }
        // Resets the flag so that only the single redraw following a page change reuses the cached
        // axis.
        useComputedYWeightValues = false;
        return yAxisValues;
    }

    /**
     * Gives each date a horizontal span of one label width, keyed by its yyyymmdd string. For
     * example, with a width of 35, index 2 spans 70 to 105. A new map is built on each call from
     * the current dates.
     */
    public Map<String, Pair<Float, Float>> getXAxisMap() {
        Map<String, Pair<Float, Float>> xAxisValues = new HashMap<String, Pair<Float, Float>>();
        int NUMBER_OF_BARS = dates.size();
        int barWidth = getDimension().getXAxisLabelWidth();

        for (int i = 0; i < NUMBER_OF_BARS; i++) {
            float xLoc1 = i * barWidth;
            float xLoc2 = (i * barWidth) + barWidth;
            String date = dates.get(i);
            Float leftLoc = xLoc1;
            Float rightLoc = xLoc2;
            xAxisValues.put(date, new Pair<Float, Float>(leftLoc, rightLoc));
        }

        return xAxisValues;
    }

}
