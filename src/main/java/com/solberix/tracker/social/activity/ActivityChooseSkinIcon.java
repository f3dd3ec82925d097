/*
 * Lets the user pick one profile icon from a set of ImageViews and returns that icon's resource id
 * to the caller. onIconClick moves the selected state from the previous icon to the tapped one and
 * enables the Done button, which onCreate starts disabled and grey. doneClick then turns the
 * selected view's tag into a resource id and goes back with result code 4000.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

public class ActivityChooseSkinIcon extends SuperActivity {

    private View currentlySelectedView;                 // selected icon from icon set (initially set to nothing)
    /**
     * -1 means no icon is chosen yet. Otherwise this holds the view id of the selected icon, so
     * the next click can clear that icon's selection.
     */
    private int lastID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_skin_icon);

        currentlySelectedView = null;
        lastID = -1;

        Button done = (Button)findViewById(R.id.button_choose_skin_icon_right_item);
        // Done stays disabled until the first icon click, so a selection exists before Done can be
        // pressed.
        done.setEnabled(false);
        done.setTextColor(Color.GRAY);
    }

    protected void onResume() {
        super.onResume();
        applySkin();
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /** {@inheritDoc} */
    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_choose_skin_icon_titlebar);
        setBackgroundById(R.id.button_choose_skin_icon_back);
        setBackgroundById(R.id.button_choose_skin_icon_right_item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    public void backClick(View view) {
        onBackPressed();
    }

    public void doneClick(View view) {
        // find out resource id of v.getTag()
        // name of the icon
        String imageName = (String)currentlySelectedView.getTag();
        // With defType null, the tag must include the type part, as in type/name; the package
        // defaults to this app. If nothing matches, getIdentifier returns 0, and that 0 is what
        // gets returned.
        int resImageID = this.getResources().getIdentifier(imageName, null, this.getPackageName());
        Intent data = getIntent();
        // The launching Intent is reused as the result data, carrying the id under "profile_icon"
        // with result code 4000.
        data.putExtra("profile_icon", resImageID);
        setResult(4000, data);
        this.onBackPressed();
    }

    public void onIconClick(View v) {
        // make sure all others are not selected
        if (lastID != -1)
            ((ImageView) this.findViewById(lastID)).setSelected(false);

        // save this view ID to remove selected from it next time (if it happens)
        lastID = v.getId();

        v.setPressed(true);
        ImageView img = (ImageView)v;
        img.setSelected(true);
        currentlySelectedView = v;

        Button done = (Button)findViewById(R.id.button_choose_skin_icon_right_item);
        // The check makes the enable-and-whiten step run only on the first click; later clicks
        // leave the button as it is.
        if (!done.isEnabled()) {
            done.setEnabled(true);
            done.setTextColor(Color.WHITE);
        }
    }
}
