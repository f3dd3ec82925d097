package com.solberix.tracker.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.solberix.tracker.R;

import java.util.Calendar;

/**
 * Date dialog that returns its choice via getDate in yyyymmdd form; setListeners must supply a
 * context before it is shown.
 */
public class DatePickerFragment extends DialogFragment {

	/**
	 * Defaults to today so a dialog shown without setYYYYMMDD still opens on a valid date.
	 */
	private String title = null, yyyymmdd = String.valueOf(CommonUtils.getTodayYyyyMmDd());
	private DialogInterface.OnClickListener saveListener, cancelListener;
	private DatePickerDialog dialog;
	private int pickerDay, pickerMonth, pickerYear;
	private Context context;
	private int startYYYYMMDD, endYYYYMMDD ;

	public void setListeners(Context con, DialogInterface.OnClickListener saveListener, DialogInterface.OnClickListener cancelListener) {
		context = con;
		this.saveListener = saveListener;
		this.cancelListener = cancelListener;
	}
	
	public void setRange(int startYYYYMMDD, int endYYYMMDD){
		this.startYYYYMMDD=startYYYYMMDD;
		this.endYYYYMMDD=endYYYMMDD;
	}

	public void setYYYYMMDD(String ymd) {
		this.yyyymmdd = ymd;
	}

	public void changeTitle(String title) {
		this.title = title;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A picker that the system rebuilt with its screen has no context or listeners from its
		// caller, so it closes instead of being shown.
		if (context == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (yyyymmdd == null) {
			yyyymmdd = String.valueOf(CommonUtils.getTodayYyyyMmDd());
		}
		Calendar calendar = CalendarViewUtils.getCalendarFromYyyymmdd(Integer.valueOf(yyyymmdd));
		pickerDay = calendar.get(Calendar.DAY_OF_MONTH);
		pickerMonth = calendar.get(Calendar.MONTH);
		pickerYear = calendar.get(Calendar.YEAR);

		// The date-set callback is null; the picked date is tracked through onDateChanged and read
		// by the save listener via getDate.
		dialog = new DatePickerDialog(context, null, pickerYear, pickerMonth, pickerDay) {
			public void onDateChanged(DatePicker view, int year, int month, int day) {
				pickerYear = year;
				pickerMonth = month;
				pickerDay = day;
			}
		};
		
		dialog.setTitle(title);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_save), saveListener);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel), cancelListener);
		
		DatePicker picker = dialog.getDatePicker();
		// Zero or negative means no bound on that side.
		if(this.startYYYYMMDD > 0){
			Calendar minCal = CalendarViewUtils.getCalendarFromYyyymmdd(this.startYYYYMMDD);		
			// One second earlier so the start day itself stays selectable when the time is exactly
			// midnight.
			picker.setMinDate(minCal.getTimeInMillis() -1000);
		}
		if(this.endYYYYMMDD > 0){
			Calendar maxCal = CalendarViewUtils.getCalendarFromYyyymmdd(this.endYYYYMMDD);		
			picker.setMaxDate(maxCal.getTimeInMillis()) ;
		}
		return dialog;
	}

	public String getDate() {
		// Calendar months are 0-based, hence +1; for example 2024, 0, 5 becomes "20240105".
		return String.format("%4d%02d%02d", pickerYear, (pickerMonth + 1), pickerDay);
	}

}
