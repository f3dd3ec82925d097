package com.solberix.tracker.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.solberix.tracker.R;

import java.lang.ref.WeakReference;

/**
 * Dialog wrapper around a CustomNumberPicker; setParameters and setDisplayValues must be called
 * before the dialog is shown, because onCreateDialog reads both without null checks.
 */
public class CustomNumberPickerFragment extends DialogFragment {
	private String[] displayValues=null;
	private int selectedValueIndex = 0;
	private DialogInterface.OnClickListener onClickListener;
	private boolean shouldWrap=true;
	/**
	 * Held weakly so the fragment does not keep the activity alive; if it has been collected,
	 * onCreateDialog fails on the null parent.
	 */
	private WeakReference<Activity> parentWeakReference;

	public void setParameters(Activity parent,DialogInterface.OnClickListener listener) {
		this.parentWeakReference=new WeakReference<Activity>(parent);
		this.onClickListener = listener;
	}

	public void setDisplayValues(String[] displayValues){
		this.displayValues=displayValues;
	}

	public void setSelectedValueIndex(int index) {
		this.selectedValueIndex = index;
		Log.d("setSelectedValueIndex", "selectedValueIndex->" + selectedValueIndex);
	}

	public int getSelectedValueIndex() {
		return selectedValueIndex;
	}

	public void setWrapSelectorWheel(boolean wrap){
		this.shouldWrap=wrap;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A picker that the system rebuilt with its screen has no parent or listener from its
		// caller, so it closes instead of being shown.
		if (parentWeakReference == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Null here means setParameters was never called or the activity was already collected;
		// either way inflation below throws.
		Activity parent=parentWeakReference.get();
		LayoutInflater li = (LayoutInflater) parent.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View childView = li.inflate(R.layout.custom_picker, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setView(childView);

		AlertDialog dialog = builder.create();
		// The caller's listener handles Save and is expected to read getSelectedValueIndex, which
		// the value-change listener below keeps current.
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.button_save),onClickListener);

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						Log.d("onClick","cancel");
					}
				});

		CustomNumberPicker numberPicker = (CustomNumberPicker) childView
				.findViewById(R.id.numberPicker);
		// Indexes run 0..length-1 so each picker value maps directly to a displayValues entry; an
		// empty array gives a max of -1.
		numberPicker.setMaxValue(displayValues.length-1);
		numberPicker.setMinValue(0);
		// Set after the range so the index is applied against the final bounds; an index outside
		// 0..length-1 is left to the picker to handle.
		numberPicker.setValue(selectedValueIndex);
		numberPicker.setWrapSelectorWheel(shouldWrap);
		numberPicker.setDisplayedValues(displayValues);
		// Blocks the inner edit text from taking focus, so the wheel is only scrolled and the soft
		// keyboard does not open.
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker,
									  int oldVal,
									  int newVal){
				//Remember the newly selected index from picker
				selectedValueIndex = newVal;
			}
		});
		numberPicker.setBackgroundColor(Color.parseColor("#dadada"));

		return dialog;
	}
}
