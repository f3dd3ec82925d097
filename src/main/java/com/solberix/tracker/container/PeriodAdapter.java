/*
 * ListView adapter that draws one row per Periods entry. The period rows can be preceded by an
 * add-a-period row and, in summary view, followed by a full-view row. The caller supplies data and
 * flags through setParameters and click handlers through setListeners or
 * setFromSummaryViewListeners; getCount and getView both use getRowsToAdd to map row positions to
 * indices in the Periods list. In future view, rows are disabled and show a predicted start and
 * end date. Otherwise each row shows its date, the cycle length since the previous entry, and an
 * ignored or expected note. getItem exposes no data, so handlers read each row's Periods from the
 * view tag.
 */
package com.solberix.tracker.container;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.PeriodUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class PeriodAdapter extends BaseAdapter{
	
	private Activity parentsContext;
	private boolean canAddPeriod = false;
	private boolean isFutureView = false;
	private View.OnClickListener addClickListener, rowViewClickListener;
	private View.OnLongClickListener rowLongViewClickListener;
	private View.OnClickListener fullViewClickListener;
	/**
	 * The caller's list is stored as given, not copied.
	 */
	private ArrayList<Periods> list = null;
	private boolean onlyOnePregnancy;
	private boolean isInPregnancyMode;
	
	private View.OnClickListener deleteViewClickListener;
	
	private boolean isFromSummaryView;
	
	public PeriodAdapter(Activity context){
		this.parentsContext = context;
		this.addClickListener = null;
		this.rowViewClickListener = null;
		this.onlyOnePregnancy = false;
		this.isInPregnancyMode = false;
		
		this.isFromSummaryView = false;
	}
	
	public void setParameters(boolean canAddPeriod, boolean isFutureView, ArrayList<Periods> list, boolean onlyOnePregnancy, boolean isInPregnancyMode){
		this.canAddPeriod = canAddPeriod;
		this.isFutureView = isFutureView;
		this.list = list;
		this.onlyOnePregnancy = onlyOnePregnancy;
		this.isInPregnancyMode = isInPregnancyMode;
	}
	
	public void setListeners(View.OnClickListener addClickListener, View.OnClickListener rowViewClickListener, View.OnClickListener deleteViewClickListener, View.OnLongClickListener rowLongViewClickListener){
		this.addClickListener = addClickListener;
		this.rowViewClickListener = rowViewClickListener;
		
		this.deleteViewClickListener = deleteViewClickListener;
		this.rowLongViewClickListener = rowLongViewClickListener;
	}
	
	/**
	 * Only the flag changes; rows redraw once the list view asks the adapter for views again.
	 */
	public void switchToFuture(){
		this.isFutureView = true;
	}
	
	public void switchToPast(){
		this.isFutureView = false;
	}
	
	public void setCanAddPeriod(boolean canAdd){
		this.canAddPeriod = canAdd;
	}
	
	@Override
	public int getCount() {
		// With no list, only the add row is counted. Example: canAddPeriod true, three periods and
		// summary view give 1 + 3 + 1 = 5 rows: the add row at 0, periods at 1 to 3, and the
		// full-view row at 4.
		if (list == null){
			return getRowsToAdd();
		}else{
			if (isFromSummaryView)
				return getRowsToAdd() + list.size() + 1;
			else
				return getRowsToAdd() + list.size();
		}
	}

	@Override
	public Object getItem(int position) {
		// Rows carry their Periods in the view tag instead, so getItem and getItemId return
		// placeholders.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		String cycleStr = "";
		String additionalInfoStr = "";
		
		LayoutInflater inflater = LayoutInflater.from(parentsContext);
		
		// Recycled views keep whatever an earlier row set, which is why padding, click state,
		// listeners, the delete button and the info text are set again on every call.
		if (convertView == null){
			convertView = inflater.inflate(R.layout.list_item_date, null);
			convertView.setBackgroundResource(R.drawable.bg_selector);
		}
		
		//for summary view
		if (isFromSummaryView){			
			convertView.setPadding(0, CommonUtils.convertToPixels(3), 0, CommonUtils.convertToPixels(3));
			//date text view
			((TextView)convertView.findViewById(R.id.textview_date)).setTextSize(13f);
			((TextView)convertView.findViewById(R.id.textview_date)).setTypeface(Typeface.DEFAULT_BOLD);
			//cycle text view
			((TextView)convertView.findViewById(R.id.textview_cycle)).setTextSize(13f);
			((TextView)convertView.findViewById(R.id.textview_cycle)).setTypeface(Typeface.DEFAULT);
			//Additional text view
			((TextView)convertView.findViewById(R.id.textview_additional_info)).setTextSize(13f);
			((TextView)convertView.findViewById(R.id.textview_additional_info)).setTypeface(Typeface.DEFAULT);
		}else{
			convertView.setPadding(0, CommonUtils.convertToPixels(8), 0, CommonUtils.convertToPixels(8));
		}
		
		// Every bind starts with the delete button hidden, even on a recycled view where it was
		// visible.
		if (convertView.findViewById(R.id.button_delete).getVisibility() == View.VISIBLE){
			convertView.findViewById(R.id.button_delete).setVisibility(View.GONE);
		}
		
		// In future view, the position indexes the list directly, with no add-row offset.
		if (this.isFutureView){
			convertView.setClickable(false);
			convertView.setEnabled(false);
			
			//for the prediction period
			Calendar cal = CalendarViewUtils.getCalendarFromYyyymmdd(list.get(position).getYyyymmdd());
			if (cal != null){
				((TextView)convertView.findViewById(R.id.textview_date)).setText(CalendarViewUtils.getDateString(cal, true));
				// The second date is the start plus the default period length; a start on day 1
				// with length 5 shows day 6.
				cal.add(Calendar.DAY_OF_YEAR, ApplicationPeriodTrackerLite.getDefaultPeriodLength());
				((TextView)convertView.findViewById(R.id.textview_cycle)).setText(CalendarViewUtils.getDateString(cal, true));
			}
		}else{
			convertView.setClickable(true);
			convertView.setEnabled(true);
			
			if (this.canAddPeriod && position == 0){
				//for the add a period item
				((TextView)convertView.findViewById(R.id.textview_date)).setText(getStringOfId(R.string.add_a_period_text));
				((TextView)convertView.findViewById(R.id.textview_cycle)).setText("");
				convertView.setOnClickListener(this.addClickListener);
				// Replaces any long-click handler left over from a recycled period row; returning
				// false leaves the press unconsumed.
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return false;
					}
				});
			}else if ((this.isFromSummaryView && (!this.canAddPeriod && position == list.size())) || 
					this.isFromSummaryView && position == (list.size() + getRowsToAdd())){
				//show full view text
				((TextView)convertView.findViewById(R.id.textview_date)).setText(getStringOfId(R.string.summary_view_full));
				((TextView)convertView.findViewById(R.id.textview_cycle)).setText("");
				((TextView)convertView.findViewById(R.id.textview_date)).setTypeface(Typeface.DEFAULT);
				
				convertView.setOnClickListener(this.fullViewClickListener);
				convertView.setOnLongClickListener(null);
			}else{
				//for the period item
				final int cursor = position - getRowsToAdd();
				Periods rowPeriod = list.get(cursor);
				
				// Entries of type 3 show the pregnant text with no date or cycle.
				if (rowPeriod.getType() == 3){
					((TextView)convertView.findViewById(R.id.textview_date)).setText(getStringOfId(R.string.pregnant));
					((TextView)convertView.findViewById(R.id.textview_cycle)).setText("");
				}else{
					final int yyyymmdd = rowPeriod.getYyyymmdd();
					((TextView)convertView.findViewById(R.id.textview_date)).setText(CalendarViewUtils.getDateString(yyyymmdd, true));
					
					// A cycle length is shown only when the previous list entry has type 0;
					// otherwise the cycle text stays empty. The first entry instead shows the
					// app's average cycle length, marked as expected.
					if (cursor > 0){
						//check if can retrieve the past period date
						Periods beforePeriodDate = list.get(cursor - 1);
						if (beforePeriodDate.getType() == 0){
							int cycleDays = PeriodUtils.getCycleLength(beforePeriodDate.getYyyymmdd(), rowPeriod.getYyyymmdd());
							cycleStr = getStringOfIdWithParameter(R.string.cycle_day_text, cycleDays);
							
							//add additional string to show cycle is ignored
							if (PeriodUtils.isCycleDaysIgnored(cycleDays)){
								additionalInfoStr = String.format(Locale.getDefault(), "(%s)", getStringOfId(R.string.ignored_text));
							}
						}
					}else{
						//add additional string to show cycle is expected
						int cycleDays = ApplicationPeriodTrackerLite.getAverageCycleLength();
						cycleStr = getStringOfIdWithParameter(R.string.cycle_day_text, cycleDays);
						additionalInfoStr = String.format(Locale.getDefault(), "(%s)", getStringOfId(R.string.expected_string));
					}
					
					((TextView)convertView.findViewById(R.id.textview_cycle)).setText(cycleStr);
				}
				
				//save the period inside the tag
				convertView.setTag(rowPeriod);
				convertView.findViewById(R.id.button_delete).setTag("" + cursor);
				convertView.setOnClickListener(this.rowViewClickListener);
				convertView.setOnLongClickListener(this.rowLongViewClickListener);
				
				//Setting an on click listener to the delete icon button
				convertView.findViewById(R.id.button_delete).setOnClickListener(deleteViewClickListener);
			}
		}
		
		//check the other info for showing whether a period is ignored or expected
		TextView tvInfo = (TextView)convertView.findViewById(R.id.textview_additional_info);
		// Set on every row, empty when there is no note, so a recycled view does not keep an old
		// note.
		tvInfo.setText(additionalInfoStr);
		
		return convertView;
	}
	
	private String getStringOfId(int id){
		return parentsContext.getString(id);
	}
	
	private String getStringOfIdWithParameter(int id, Object parameter){
		return parentsContext.getString(id, parameter);
	}
	
	/**
	 * Returns the number of extra rows before the periods; only the add a period row counts
	 */
	private int getRowsToAdd(){
		int rowsToAdd = 0;
		if (this.canAddPeriod) rowsToAdd++;
		return rowsToAdd;
	}
	
	/**
	 * Change the padding and text size for summary view
	 */
	public void setIsFromSummaryView(boolean isFromSummaryView){
		// Also adds one trailing full-view row to getCount.
		this.isFromSummaryView = isFromSummaryView;
	}
	
	/**
	 * Leaves the delete and long-click handlers as they are; they stay null unless setListeners
	 * was called.
	 */
	public void setFromSummaryViewListeners(View.OnClickListener addClickListener, View.OnClickListener fullViewClickListener, View.OnClickListener rowViewClickListener){
		this.addClickListener = addClickListener;
		this.fullViewClickListener = fullViewClickListener;
		this.rowViewClickListener = rowViewClickListener;
	}
}
