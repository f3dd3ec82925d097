/*
 * Shows community guidelines text fetched from the server, either as a standalone screen or as a
 * step before posting. The intent extras set the mode: with selected_group, Next opens
 * ActivityAddNewPost for request 20, and a successful return closes this screen on resume; with
 * for_ttc, Back sets result 10000; with neither, only Done is shown. The fetch is tracked in
 * requestsPerformed under its tag. onPause cancels any pending request and notes whether the
 * guidelines fetch was among them, so onResume can start it again.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.TextManipulationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity dedicated to showing the community guidelines
 */
public class ActivityCommunityGuidelines extends SuperActivity implements SocialWebServiceManagerCallback {
    /**
     * Social group passed in with the intent (if any)
     */
    private SocialGroup group;
    /**
     * Value of the "for_ttc" flag passed in with the intent
     */
    private boolean isForTTC;


    /**
     * Loading view shown while requests are running
     */
    private View loadingView;
    /**
     * Map containing all requests (keys represent request type, values their instances)
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;


    /**
     * Button on the top left hand side of the layout
     */
    private Button backButton;
    /**
     * Button on the top right hand of the layout
     */
    private Button rightButton;

    /**
     * Set when ActivityAddNewPost returns RESULT_OK for request 20; onResume then finishes this
     * activity.
     */
    private boolean isFromAddNewPost;

    /**
     * True when onPause cancelled an unfinished guidelines fetch; onResume clears it and fetches
     * again.
     */
    private boolean guidelinesCancelled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_guidelines);
        TextView terms = (TextView) findViewById(R.id.textview_terms);
        TextManipulationUtil.underlineTextForTextView(terms);
        terms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/support/eula/"));
                startActivity(browserIntent);
            }
        });


        backButton = (Button) findViewById(R.id.button_community_back);
        rightButton = (Button) findViewById(R.id.button_community_right);

        // extract group data (if present)
        Bundle b = getIntent().getExtras();
        if (b != null) {
            group = b.getParcelable("selected_group");
            isForTTC = b.getBoolean("for_ttc");
        }

        // With neither a group nor for_ttc, the screen is standalone: back is hidden and the right
        // button reads Done, and doneClick then just goes back.
        if ((group == null) && !isForTTC) {
            backButton.setVisibility(View.INVISIBLE);
            rightButton.setText(getString(R.string.button_done));
        }
        else {
            backButton.setVisibility(View.VISIBLE);
            rightButton.setText(getString(R.string.button_next));
            // for_ttc relabels the back button; a group without for_ttc keeps the layout's default
            // back text.
            if (isForTTC)
                backButton.setText(getString(R.string.button_back));
        }

        loadingView = findViewById(R.id.layout_loading);
        // Returning true consumes every touch, so while the loading overlay is visible the views
        // beneath it cannot be tapped.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        loadingView.setVisibility(View.INVISIBLE);

        requestsPerformed = new HashMap<>();

        isFromAddNewPost = false;
        fetchGuidelines();
    }

    protected void onResume() {
        super.onResume();
        applySkin();

        // Android delivers onActivityResult before onResume, so the flag set there is already
        // visible here.
        if (isFromAddNewPost)
            this.finish();
        else if (guidelinesCancelled) {
            guidelinesCancelled = false;
            fetchGuidelines();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (requestsPerformed.size() > 0) {
            // This must be read before clear() below; otherwise the pending fetch would be
            // forgotten and not retried on resume.
            guidelinesCancelled = requestsPerformed.containsKey("getCommunityGuidelines");
            // cancel any previous request(s)
            ArrayList<PerformNetworkRequest> values = new ArrayList<>();
            values.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(values);
            // Clearing after cancelling keeps the map in step with what is actually running.
            requestsPerformed.clear();
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_community_titlebar);
        setBackgroundById(R.id.button_community_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The group and for_ttc modes use the pop animations; the standalone mode uses no enter
        // animation and dismiss_out to exit.
        if ((group != null) || isForTTC) {
            overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
        }
        else
            overridePendingTransition(0, R.anim.dismiss_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 20:
                    isFromAddNewPost = true;
                    break;
            }
        }
    }

    @Override
    public void requestComplete(Object object, String reqType) {
        // Removing the tag first stops onPause from cancelling a request that has already ended.
        requestsPerformed.remove(reqType);
        if (this != null) {
            // hide loading view screen
            loadingView.setVisibility(View.INVISIBLE);
            if (reqType.equalsIgnoreCase("getCommunityGuidelines")) {
                // The response's toString() is passed to setText and shown as it is.
                String htmlLinkedIn = object.toString();
                TextView termsTextView = (TextView) findViewById(R.id.textview_guidelines);
                termsTextView.setText(htmlLinkedIn);
                termsTextView.invalidate();
            }
        }
    }

    @Override
    public void requestFailed(Object object, String reqType) {
        requestsPerformed.remove(reqType);
        if (this != null) {
            // hide loading view screen
            loadingView.setVisibility(View.INVISIBLE);
            if (reqType.equalsIgnoreCase("getCommunityGuidelines")) {
                // Only a failed guidelines fetch raises this dialog; its OK button just dismisses
                // it, with no retry.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                String titleString = getString(R.string.social_activity_backup_custom_dialog_there_was);
                alert.setMessage(titleString);
                alert.setPositiveButton(R.string.dialog_delete_OK, null);
                AlertDialog dialog = alert.create();
                dialog.show();
            }
        }
    }

    public void backClick(View view) {
        if (isForTTC) {
            Intent i = getIntent();
            // Result 10000 is set only in for_ttc mode, with the launching Intent as data, before
            // going back.
            this.setResult(10000, i);
        }
        onBackPressed();
    }

    public void doneClick(View view) {
        // go on to the new post screen when a group was passed in
        if (group != null) {
            Intent addNewPostIntent = new Intent(this, ActivityAddNewPost.class);
            addNewPostIntent.putExtra("selected_group", group);
            addNewPostIntent.putExtra("back_button_title", "Guidelines");
            addNewPostIntent.putExtra("from_guidelines", true);
            // Request code 20 matches the case handled in onActivityResult.
            startActivityForResult(addNewPostIntent, 20);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
        else {
            onBackPressed();
        }
    }

    /**
     * Fetch community guidelines from the server
     */
    private void fetchGuidelines() {
        Log.d("CommGuidelines", "fetchGuidelines");
        // Without a connection, an alert is shown and nothing is tracked, so onPause has nothing
        // to cancel and no retry happens on resume.
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            // show the loading screen while fetching the guidelines
            loadingView.setVisibility(View.VISIBLE);

            // get community guidelines
            PerformNetworkRequest networkRequest = SocialWebServiceManager.getCommunityGuidelines(this);
            // Kept under "getCommunityGuidelines", the tag that requestComplete, requestFailed and
            // onPause check.
            requestsPerformed.put("getCommunityGuidelines", networkRequest);
        }
        else {
            // create and show the alert for failure
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getString(R.string.no_internet_text));
            alert.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }
}
