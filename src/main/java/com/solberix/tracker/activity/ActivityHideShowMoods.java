/*
 * Lists moods in two sections and rebuilds both on every resume, so changes made in
 * ActivityAddNewMood show up on return. Moods whose custom flag is not 1 get a switch row each;
 * the switch is on when the mood's hidden flag is 0, and toggling it writes the hidden flag back
 * to the database. The second section starts with an "add new" row, followed by one row per custom
 * mood. Each row's tag tells addNewMoodClick whether to create a new mood or edit an existing one.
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
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.utils.TranslationHelper;

import java.util.ArrayList;

public class ActivityHideShowMoods extends SuperActivity
{

    /**
     * Taken from the application in onCreate and read again through fillViews on each resume.
     */
    private NewDatabaseUtilities db;
    private LinearLayout layoutForInflate;
    /**
     * Refilled on every fillViews call, then split by the custom flag: exactly 1 goes to
     * customMoods, any other value to nonCustomMoods.
     */
    private ArrayList<Moods> arrayMoods;
    private ArrayList<Moods> customMoods;
    private ArrayList<Moods> nonCustomMoods;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hide_show_moods);
        db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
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
     * Both containers are emptied with removeAllViews before rows are added, so calling this on
     * every resume replaces the rows instead of adding to them.
     */
    private void fillViews() {
        arrayMoods = db.getAllMoods();

        customMoods = new ArrayList<Moods>();
        if (arrayMoods != null && !arrayMoods.isEmpty()) {
            for (Moods s : arrayMoods) {
                if (s.getCustom() == 1) {
                    customMoods.add(s);
                }
            }
        }
        nonCustomMoods = new ArrayList<Moods>();
        if(arrayMoods != null && !arrayMoods.isEmpty()) {
            for (Moods s : arrayMoods) {
                if (s.getCustom() != 1) {
                    nonCustomMoods.add(s);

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

        // Each row is followed by a separator; after the loop the last separator is removed, so
        // separators appear only between rows.
        for(final Moods s : nonCustomMoods)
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
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The flag written is the opposite of the switch state: turning it on stores 0
                    // (shown), and turning it off stores 1 (hidden). Each toggle writes to the
                    // database at once.
                    int value = isChecked ? 1 : 0;
                    if(value != 1) {
                        value = 1;
                    } else {
                        value = 0;
                    }
                    ApplicationPeriodTrackerLite.getDatabaseUtilities().setHiddenMood(s, value);
                }
            });
            mainStatic.addView(rowViewStatic);
            mainStatic.addView(separatorViewStatic);
        }
        mainStatic.removeView(separatorViewStatic);

        layoutForInflate = (LinearLayout) findViewById(R.id.layout_for_inflate);

        LayoutInflater inflater;
        View rowView;
        View separatorView = null;
        final LinearLayout main;

        inflater = getLayoutInflater();
        main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.removeAllViews();
        layoutForInflate.removeAllViews();
        layoutForInflate.addView(main);

        //add first element - static
        View addNewSymptomView = inflater.inflate(R.layout.list_override_add_new_mood, null, true);
        TextView moodName = (TextView) addNewSymptomView.findViewById(R.id.textview_mood_name);
        moodName.setText(R.string.activity_add_new_mood_titlebar);
        // A null tag marks the "add new" row, so addNewMoodClick opens an empty form for it.
        addNewSymptomView.setTag(null);
        main.addView(addNewSymptomView);

        // The separator below the "add new" row is added only when at least one custom mood
        // follows it.
        if(customMoods.size() > 0) {
            separatorView = inflater.inflate(R.layout.separator_line_lightgray, null, true);
            main.addView(separatorView);

            for (Moods sy : customMoods) {
                rowView = inflater.inflate(R.layout.list_override_add_new_mood, null, true);
                separatorView = inflater.inflate(R.layout.separator_line_lightgray, null, true);
                // The mood itself is the tag, so a tap on the row opens the edit form for that
                // mood.
                rowView.setTag(sy);
                TextView t = (TextView) rowView.findViewById(R.id.textview_mood_name);
                t.setText(sy.getName());

                main.addView(rowView);
                main.addView(separatorView);
            }
            main.removeView(separatorView);
        }
    }

    public void backClick(View v){
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Receives the tapped row. A mood in its tag passes name, hidden flag and id as extras for
     * editing; a null tag passes none, so the form opens empty.
     */
    public void addNewMoodClick(View view){
        Intent intent = new Intent(this, ActivityAddNewMood.class);
        if(view.getTag() != null) {
            Moods mood = (Moods) view.getTag();
            intent.putExtra("mood_name",
                    mood.getName());
            intent.putExtra("mood_hidden",
                    mood.getHidden());
            intent.putExtra("mood_id",
                    mood.getId());
        }
        startActivity(intent);
    }

    @Override
    protected void applySkin(){
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_hide_show_moods_titlebar);
        setBackgroundById(R.id.button_hide_show_moods_back);
    }

}
