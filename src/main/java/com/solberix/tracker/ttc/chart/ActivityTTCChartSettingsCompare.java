/*
 * Lets the user choose which recorded period starts to compare on the chart, and hands that choice
 * back to the screen that opened it. Period starts are loaded from the database newest first and
 * shown by the adapter, which puts a checkmark on each row whose yyyymmdd value is in the
 * selection list. The starting selection comes from the "selected_period_charted" extra. Each row
 * tap edits the selection through updateSelectedPeriod, and homeClick returns it under the same
 * key with result code 1002.
 */
package com.solberix.tracker.ttc.chart;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;

public class ActivityTTCChartSettingsCompare extends SuperActivity {

    private ListView periodListView;
    private ArrayList<Periods> list;
    private PeriodAdapter periodAdapter;
    /**
     * Holds the yyyymmdd values of the charted periods. It is never null after onCreate, because a
     * missing extra or missing list is replaced by an empty list.
     */
    private ArrayList<Integer> selectedPeriodDates;
    /**
     * Sets the selection mode. A value of 1 makes a tap replace the single choice, and any other
     * value uses the two-period rules in updateSelectedPeriod; both onCreate and onResume set it
     * to 2.
     */
    private int selectedPeriodMaxSize;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ttc_chart_settings_compare);

        selectedPeriodMaxSize = 2;
        //Populate the period list
        list = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc();
        periodAdapter = new PeriodAdapter();
        periodListView = (ListView) findViewById(R.id.listview_ttc_chart_periods);
        periodListView.setAdapter(periodAdapter);

        //Initialising the bundle...
        Bundle b = getIntent().getExtras();
        if (b != null) {
            selectedPeriodDates = b.getIntegerArrayList("selected_period_charted");
        }
        if(selectedPeriodDates == null){
            selectedPeriodDates = new ArrayList<Integer>();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
        TextView periodTextView = (TextView) findViewById(R.id.textview_ttc_chart_periods_charted);
        periodTextView.setVisibility(View.VISIBLE);

        selectedPeriodMaxSize = 2;
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_ttc_chart_settings_compare_titlebar);
        setBackgroundById(R.id.button_ttc_chart_settings_compare_back);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void homeClick(View v) {
        DisplayLogger.instance().debugLog(true,"ActivityTTCChartSettingsCompare","onBackPressed->" + selectedPeriodDates.size());
        Intent i = getIntent();
        // The launching intent is reused as the result, so any other extras it carried go back to
        // the caller unchanged.
        i.putExtra("selected_period_charted", selectedPeriodDates);
        setResult(1002, i);
        onBackPressed();
    }

    private boolean isPeriodSelected(int periodDate) {
        for (int i = 0; i < selectedPeriodDates.size(); i++) {
            // The Integer element is unboxed because periodDate is an int, so the values are
            // compared rather than object identity.
            if (selectedPeriodDates.get(i) == periodDate) {
                return true;
            }
        }
        return false;
    }

    /**
     * In mode 2 the selection only moves between one and two entries. With [A, B], a tap on A
     * gives [B]; a tap on C then gives [B, C]. A tap on the lone choice, or on a third period
     * while two are chosen, changes nothing, and an empty selection stays empty.
     */
    private void updateSelectedPeriod(int periodDate) {
        final boolean isFound = isPeriodSelected(periodDate);

        if(selectedPeriodMaxSize == 1){
            if (!isFound) {
                selectedPeriodDates.clear();
                selectedPeriodDates.add(periodDate);
            }
        }else{
            if (selectedPeriodDates.size() == 2 && isFound) {
                int index = selectedPeriodDates.indexOf(periodDate);
                // Removes the entry by its position. Calling remove(periodDate) with an int would
                // treat the date as an index, not as a value.
                selectedPeriodDates.remove(index);
            } else if (selectedPeriodDates.size() == 1 && !isFound) {
                selectedPeriodDates.add(periodDate);
            }
        }
        periodAdapter.notifyDataSetChanged();
    }

    private class PeriodAdapter extends BaseAdapter {
        public int getCount() {
            return list.size();
        }

        public Periods getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(ActivityTTCChartSettingsCompare.this);


            // The click listener is attached only when a row is first inflated. Recycled rows keep
            // that listener and find their current period through the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_generic_checkmark, null);


                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Periods p = (Periods) v.getTag();
                        updateSelectedPeriod(p.getYyyymmdd());
                    }
                });
            }

            Periods p = getItem(position);

            //Set the text of the period in the list item
            String periodDate = CalendarViewUtils.getDateString(p.getYyyymmdd(), true);

            ((TextView) convertView.findViewById(R.id.textview_generic_name_bold)).setText(periodDate);
            ((TextView) convertView.findViewById(R.id.textview_generic_name_bold)).setTypeface(null, Typeface.NORMAL);

            boolean isFound = isPeriodSelected(p.getYyyymmdd());

            ImageView checkImageView = (ImageView) convertView.findViewById(R.id.imageview_selected_item);
            if (isFound) {
                checkImageView.setVisibility(View.VISIBLE);
            } else {
                checkImageView.setVisibility(View.GONE);
            }

            // The tag is set again on every call because a recycled row may now show a different
            // period than the one it showed when its listener was attached.
            convertView.setTag(p);
            return convertView;
        }

    }

}
