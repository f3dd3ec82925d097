/*
 * Shows a dialog with a number picker over a string array and tracks the chosen index in a field
 * that the caller reads back. Before showing it, callers set the parent activity and save listener
 * through setParameters, then the labels through setDisplayValues and the start index.
 * onCreateDialog builds the dialog from those fields. onSaveInstanceState stores the labels and
 * index, so a recreated fragment, whose fields start empty, can rebuild from the bundle. The
 * picker's change listener writes every new value into selectedValueIndex, so the save listener
 * reads the current choice through getSelectedValueIndex.
 */
package com.solberix.tracker.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.solberix.tracker.R;

import java.lang.ref.WeakReference;

public class PickerFragment extends DialogFragment {

    private OnClickListener onClickListener;
    /**
     * The activity is held weakly so the fragment does not keep it alive; onCreateDialog falls
     * back to getActivity when the reference is cleared.
     */
    private WeakReference<Activity> parentWeakReference;
    private String[] displayValues = null;

    /**
     * Index into displayValues that becomes the picker value, so it must lie between 0 and the
     * array length minus one.
     */
    private int selectedValueIndex = 0;

    public PickerFragment()
    {
        super();
    }

    public void setParameters(Activity parent, OnClickListener listener) {
        parentWeakReference = new WeakReference<Activity>(parent);
        this.onClickListener = listener;
    }

    public void setDisplayValues(String[] values) {
        this.displayValues = values;
    }

    public void setSelectedValueIndex(int selectedValueIndex)
    {
        this.selectedValueIndex = selectedValueIndex;
    }

    public int getSelectedValueIndex() {
        return this.selectedValueIndex;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("displayValues", displayValues);
        outState.putInt("selectedValueIndex", selectedValueIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Falls back to the hosting activity if the reference was collected or setParameters was
        // never called, as when the framework recreates the fragment.
        Activity parent = parentWeakReference != null ? parentWeakReference.get() : null;
        if (parent == null) {
            parent = getActivity();
        }
        // The bundle is read only when this instance has no labels, so values passed through
        // setDisplayValues take precedence over saved ones.
        if (savedInstanceState != null && displayValues == null) {
            displayValues = savedInstanceState.getStringArray("displayValues");
            selectedValueIndex = savedInstanceState.getInt("selectedValueIndex", selectedValueIndex);
        }

        LayoutInflater li = (LayoutInflater) parent.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View childView = li.inflate(R.layout.custom_picker, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setView(childView);

        DisplayMetrics metrics = new DisplayMetrics();
        parent.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        CustomNumberPicker numberPicker = (CustomNumberPicker) childView.findViewById(R.id.numberPicker);
        // The picker range has one step per label; with three labels it runs from 0 to 2. Labels
        // must therefore be set before the dialog is created.
        numberPicker.setMaxValue(displayValues.length - 1);
        numberPicker.setMinValue(0);

        numberPicker.setValue(selectedValueIndex);
        numberPicker.setDisplayedValues(displayValues);

        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values change only by scrolling.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                selectedValueIndex = newVal;

            }
        });

        AlertDialog dialog = builder.create();

        // The listener from setParameters is attached to the negative button, which carries the
        // save label; the positive button carries the cancel label.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_save), onClickListener);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_cancel), new OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                //Cancel only dismisses the dialog
            }

        });

        return dialog;

    }




}
