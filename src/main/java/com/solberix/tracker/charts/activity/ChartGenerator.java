/*
 * Base for the activity charts: builds a vertical main layout with the chart area above a relative
 * layout for other views, and gives subclasses shared sizing, scrolling and redraw plumbing.
 * Subclasses set the size fields (height, margin, axis widths, font sizes) before their first
 * getDimension call, because that call freezes them into a cached ChartDimension. Redraws arrive
 * as messages on the handler, which calls drawChart and then jumps the scroll view to one edge. It
 * also works out an ovulation date for a period start and reuses the y-axis bitmap through a keyed
 * bitmap pool.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvalin.ChartDimension;
import com.zalvalin.YCoordinateView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.BitmapPool;
import com.solberix.tracker.utils.BitmapPoolsCreator;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class ChartGenerator {

	protected Context context;

	protected int X_AXIS_FONT_SIZE;
	protected int Y_AXIS_FONT_SIZE;

	protected RelativeLayout otherViewsLayout;

	protected LinearLayout chartLayout;

	protected int YCOORD_WIDTH;

	/**
	 * Holds this generator only through a weak reference, so a queued draw message does not keep
	 * the generator and its views reachable.
	 */
	protected final MyHandler handler;

	protected int MARGIN;

	protected int NUMBER_OF_BARS_PER_PAGE;

	private LinearLayout mainLayout;

	// adapt ChartScrollView to support disable scroll view
	protected ChartScrollView scroll;

	private DisplayMetrics dm;

	protected YCoordinateView coordView;

	protected int CHART_HEIGHT;

	protected int X_AXIS_LABEL_WIDTH;

	private ChartDimension dimension;

	/**
	 * Only the layout skeleton is built here; scroll, coordView and the size fields stay unset
	 * until a subclass fills them.
	 */
	public ChartGenerator(Context context, DisplayMetrics dm) {
		DisplayLogger.instance().debugLog(true, "ChartGenerator", "constructor");
		this.handler = new MyHandler(this);
		this.dm = dm;

		this.context = context;

		LinearLayout.LayoutParams linLayParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		chartLayout = new LinearLayout(this.context);

		otherViewsLayout = new RelativeLayout(context);
		otherViewsLayout.setLayoutParams(linLayParams);

		LinearLayout.LayoutParams linLayParams2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mainLayout = new LinearLayout(this.context);
		mainLayout.setLayoutParams(linLayParams2);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		mainLayout.addView(chartLayout);
		mainLayout.addView(otherViewsLayout);
	}

	/**
	 * Empty by default; subclasses override it, and the handler calls it for every draw message.
	 */
	public void drawChart() {
	}

	public View getChartView() {
		return this.mainLayout;
	}

	protected DisplayMetrics getDisplayMetrics() {
		return this.dm;
	}

	/**
	 * Built once from the size fields as they are on the first call; later changes to
	 * CHART_HEIGHT, MARGIN, the widths or the font sizes are not picked up, because the cached
	 * instance is returned.
	 */
	protected ChartDimension getDimension() {
		if (this.dimension == null) {
			this.dimension = new ChartDimension(this.dm, CHART_HEIGHT, MARGIN,
					YCOORD_WIDTH, X_AXIS_LABEL_WIDTH, Y_AXIS_FONT_SIZE,
					X_AXIS_FONT_SIZE);
		}
		return this.dimension;
	}

	static class MyHandler extends Handler {
		private final WeakReference<ChartGenerator> weakReference;

		public MyHandler(ChartGenerator chartGenerator) {
			this.weakReference = new WeakReference<ChartGenerator>(
					chartGenerator);
		}

		@Override
		public void handleMessage(Message msg) {

			final ChartGenerator parent = this.weakReference.get();
			// A message counts as a draw request when its text contains "draw"; the chart is
			// redrawn first, and the scroll jump is posted to the scroll view so it runs after
			// this message has been handled.
			if (parent != null && msg != null && msg.obj.toString().contains("draw")) {
				String messageContent = msg.obj.toString();
				parent.drawChart();

				// Only text containing "draw,left" lands on the left edge; a plain "draw", or any
				// other text with "draw", lands on the right edge.
				if (messageContent.contains("draw,left")) {
					// scroll to the left edge of the chart
					parent.scroll.post(new Runnable() {
						@Override
						public void run() {
							parent.scroll.fullScroll(HorizontalScrollView.FOCUS_LEFT);
							parent.scroll
									.setSmoothScrollingEnabled(false);
						}
					});
				} else {
					parent.scroll.post(new Runnable() {
						@Override
						public void run() {
							parent.scroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
							parent.scroll
									.setSmoothScrollingEnabled(false);
						}
					});
				}
			}
		}
	}

	/**
	 * Returns a yyyymmdd ovulation date for the cycle that starts at periodYyyymmdd. For TTC
	 * charts a positive master ovulation date from TTCManager wins. Otherwise a manually entered
	 * ovulation between this start and the next start (recorded, or projected when none is
	 * recorded) is used. Failing that, it counts the configured ovulation offset back from the
	 * next start; with an offset of 14, a next start on day 30 of a month gives day 16.
	 */
	protected int getOvulationYyyymmddForPeriod(int periodYyyymmdd,
			boolean isTtcChart) {
		int ovulationYyyymmdd = 0;
		int ovYyyymmdd = TTCManager.getOvMasterForDate(periodYyyymmdd);

		if (isTtcChart && ovYyyymmdd > 0) {
			ovulationYyyymmdd = ovYyyymmdd;
		} else {
			Calendar nextPeriodCal;
			Periods nextPeriod = Periods
					.getPeriodStartAfterPeriodStartDate(periodYyyymmdd);
			if (nextPeriod == null) {
				nextPeriodCal = PeriodUtils
						.getProjectedPeriodDateAfterPeriod(periodYyyymmdd);
			} else {
				nextPeriodCal = CalendarViewUtils
						.getCalendarFromYyyymmdd(nextPeriod.getYyyymmdd());
			}
			ArrayList<Periods> ovList = ApplicationPeriodTrackerLite
					.getDatabaseUtilities().getManualOvulationBetween(
							periodYyyymmdd,
							CalendarViewUtils
									.getYyyymmddFromCalendar(nextPeriodCal));
			// When several manual ovulations fall in the range, the first entry of the list is
			// used.
			if (ovList != null && ovList.size() > 0) {
				ovulationYyyymmdd = ovList.get(0).getYyyymmdd();
			} else {
				// Cloned so that subtracting days leaves nextPeriodCal unchanged.
				Calendar estimatedOvulationCal = (Calendar) nextPeriodCal
						.clone();
				estimatedOvulationCal.add(Calendar.DATE,
						-(ApplicationPeriodTrackerLite.getOvulation()));
				ovulationYyyymmdd = CalendarViewUtils
						.getYyyymmddFromCalendar(estimatedOvulationCal);
			}
		}
		return ovulationYyyymmdd;
	}

	/**
	 * Looks up a pooled y-axis bitmap sized from the cached dimension. If none is pooled or it was
	 * recycled, the coordinate view's bitmap is used instead, a pool of one is created for this
	 * key when missing, and the bitmap is handed to the pool for later calls. getDimension must
	 * have run before this, because the dimension field is read directly.
	 */
	public Bitmap getCoordBitmap(String cacheKey) {
		Bitmap bitmap = null;
		BitmapPool bpool = BitmapPoolsCreator.getBitmapPool(cacheKey);
		if (bpool != null) {
			bitmap = bpool.getBitmap(this.dimension.getYAxisWidth(),
					this.dimension.getChartHeight());
			DisplayLogger.instance().debugLog(true, "ChartGenerator",
					"getBitmap yCoord- reuse");
		}
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = coordView.getBitmap();
			if (bpool == null) {
				bpool = BitmapPoolsCreator.createBitmapPool(
						this.dimension.getYAxisWidth(),
						this.dimension.getChartHeight(), 1, cacheKey);
				DisplayLogger.instance().debugLog(true, "ChartGenerator",
						"getBitmap yCoord - create fresh");
			}
			bpool.returnBitmap(bitmap);
		}
		return bitmap;
	}

	public void drawCoordView(Bitmap coordViewBitmap) {
		this.coordView.drawCoordView(coordViewBitmap);
	}

	/**
	 * Horizontal scroll view whose touch scrolling can be switched off: when disabled it neither
	 * intercepts child touches nor consumes ACTION_DOWN, so a gesture cannot start a scroll, while
	 * other actions still reach the superclass.
	 */
	public class ChartScrollView extends HorizontalScrollView {
		private boolean mScrollable = true;

		public ChartScrollView(Context context) {
			super(context);
		}

		public void setScrollingEnabled(boolean enabled) {
			mScrollable = enabled;
		}

		public boolean isScrollable() {
			return mScrollable;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// if we can scroll pass the event to the superclass
				if (mScrollable)
					return super.onTouchEvent(ev);
				// only continue to handle the touch event if scrolling enabled
				return mScrollable; // mScrollable is always false at this point
			default:
				return super.onTouchEvent(ev);
			}
		}

		// Don't intercept touch events while scrolling is disabled
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			if (!mScrollable)
				return false;
			else
				return super.onInterceptTouchEvent(ev);
		}
	}

}
