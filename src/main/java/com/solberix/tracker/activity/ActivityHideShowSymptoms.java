/*
 * Lists symptoms in two sections and rebuilds both on every resume, so changes made in
 * ActivityAddNewSymptom show up on return. Symptoms whose custom flag is not 1 get a switch row
 * each; the switch is on when the hidden flag is 0, and toggling it writes the hidden flag to the
 * database right away. The second section starts with an "add new" row and then lists each custom
 * symptom. A row's tag tells addNewSymptomClick whether to open an empty form or one filled from
 * that symptom.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.utils.TranslationHelper;

import java.util.ArrayList;

public class ActivityHideShowSymptoms extends SuperActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hide_show_symptoms);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
        fillViews();
    }

    /**
     * Both containers are emptied before they are filled, so repeated resumes replace the rows
     * instead of adding to them.
     */
    private void fillViews() {
        ArrayList<Symptoms> arraySymptoms = Symptoms.getAllSymptoms();

        ArrayList<Symptoms> customSymptoms = new ArrayList<Symptoms>();
        ArrayList<Symptoms> nonCustomSymptoms = new ArrayList<Symptoms>();

        // One pass splits the symptoms: custom flag exactly 1 goes to the custom list, any other
        // value to the built-in list; a null or empty result leaves both lists empty.
        if(arraySymptoms != null && !arraySymptoms.isEmpty()) {
            for (Symptoms s : arraySymptoms) {
                if (s.getCustom() == 1) {
                    customSymptoms.add(s);
                } else {
                    nonCustomSymptoms.add(s);
                }
            }
        }

        LinearLayout layoutForInflateStatic;
        LayoutInflater inflaterStatic;
        View rowViewStatic;
        View separatorViewStatic = null;
        layoutForInflateStatic = (LinearLayout) findViewById(R.id.layout_for_inflate_static);
        inflaterStatic = getLayoutInflater();
        LinearLayout mainStatic = new LinearLayout(this);
        mainStatic.setOrientation(LinearLayout.VERTICAL);
        mainStatic.removeAllViews();
        layoutForInflateStatic.removeAllViews();
        layoutForInflateStatic.addView(mainStatic);

        // Each row is followed by a separator, and the last separator is removed after the loop,
        // so separators appear only between rows.
        for(final Symptoms s : nonCustomSymptoms)
        {
            rowViewStatic = inflaterStatic.inflate(R.layout.list_add_new_symptom, null, true);
            separatorViewStatic = inflaterStatic.inflate(R.layout.separator_line_lightgray, null, true);
            TextView t = (TextView) rowViewStatic.findViewById(R.id.textview_symptom_name);
            t.setText(TranslationHelper.getTranslation(s.getName(), this));
            SwitchCompat switchButton = ((SwitchCompat) rowViewStatic.findViewById(R.id.switch_button));
            // The switch shows "visible": a hidden flag of 0 turns it on, and any other value
            // turns it off.
            if(s.getHidden() == 0) {
                switchButton.setChecked(true);
            } else {
                switchButton.setChecked(false);
            }
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The stored flag is the opposite of the switch: turning it on writes 0
                    // (shown), and turning it off writes 1 (hidden).
                    int value = isChecked ? 1 : 0;
                    if(value != 1) {
                        value = 1;
                    } else {
                        value = 0;
                    }
                    ApplicationPeriodTrackerLite.getDatabaseUtilities().setHiddenSymptom(s, value);
                }
            });

            mainStatic.addView(rowViewStatic);
            mainStatic.addView(separatorViewStatic);
        }
        mainStatic.removeView(separatorViewStatic);
        LinearLayout layoutForInflate;
        LayoutInflater inflater;
        View rowView;
        View separatorView = null;
        LinearLayout main;
        layoutForInflate = (LinearLayout) findViewById(R.id.layout_for_inflate);
        inflater = getLayoutInflater();
        main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.removeAllViews();
        layoutForInflate.removeAllViews();
        layoutForInflate.addView(main);

        //add first element - static
        View addNewSymptomView = inflater.inflate(R.layout.list_override_add_new_symptom, null, true);
        // A null tag marks the "add new" row, which opens an empty form.
        addNewSymptomView.setTag(null);
        TextView addNewSymptomTextView = (TextView) addNewSymptomView.findViewById(R.id.text_view_title);
        addNewSymptomTextView.setText(R.string.activity_add_new_symptom_titlebar);
        main.addView(addNewSymptomView);

        // The separator below the "add new" row appears only when at least one custom symptom
        // follows.
        if(customSymptoms.size() > 0) {
            separatorView = inflater.inflate(R.layout.separator_line_lightgray, null, true);
            main.addView(separatorView);
            for (Symptoms sy : customSymptoms) {
                rowView = inflater.inflate(R.layout.list_override_add_new_symptom, null, true);
                // The symptom is stored as the tag, so a tap on the row opens the edit form for
                // it.
                rowView.setTag(sy);
                main.addView(rowView);
                TextView t = (TextView) rowView.findViewById(R.id.text_view_title);
                t.setText(sy.getName());
                separatorView = inflater.inflate(R.layout.separator_line_lightgray, null, true);
                main.addView(separatorView);
            }
            // Removing the last separator leaves no line below the final custom row.
            main.removeView(separatorView);
        }
    }

    public void backClick(View v){
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * A symptom in the tapped row's tag passes its name, hidden flag and id as extras for editing;
     * a null tag passes none, so the form opens empty.
     */
    public void addNewSymptomClick(View view){
        Symptoms symptom = (Symptoms) view.getTag();
        Intent intent = new Intent(this, ActivityAddNewSymptom.class);
        if(symptom != null) {
            intent.putExtra("symp_name",
                    symptom.getName());
            intent.putExtra("symp_hidden",
                    symptom.getHidden());
            intent.putExtra("symp_id",
                    symptom.getId());
        }
        startActivity(intent);
    }

    @Override
    protected void applySkin(){
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_hide_show_symptoms_titlebar);
        setBackgroundById(R.id.button_hide_show_symptoms_back);
    }

}
