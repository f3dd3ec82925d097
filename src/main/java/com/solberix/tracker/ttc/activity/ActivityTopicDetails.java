/*
 * Shows a topic whose HTML body and optional title arrive as intent extras, loading the body into
 * a web view and the title into the title bar; the back button and backClick simply close the
 * screen.
 */
package com.solberix.tracker.ttc.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

public class ActivityTopicDetails extends SuperActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topic_details);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String guideDetails = extras.getString("topic_detail");
            WebView topicWebView = (WebView) findViewById(R.id.webView_topic);
            // Concatenating with an empty string turns a missing topic_detail into the text null
            // instead of passing null to the web view.
            topicWebView.loadData(""+guideDetails, "text/html; charset=UTF-8", null);


            // Without a topic_title extra the title bar keeps the text from the layout.
            if(extras.getString("topic_title") != null){
                TextView titleTextView = (TextView) findViewById(R.id.textview_titlebar_topic);
                titleTextView.setText(extras.getString("topic_title"));
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_topic_details_titlebar);
        setBackgroundById(R.id.button_topic_details_back);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void backClick(View v) {
        onBackPressed();
    }
}
