/*
 * Searches posts as the user types, scoped by a switch and the group passed in the intent, and
 * shows a tappable result count that opens the full result list. Each text change or switch toggle
 * goes through performSearch, which restarts a one-second timer on a shared Handler, so only the
 * last edit in a burst triggers fetchRelatedPosts. That request's callback stores the items, the
 * highlight map and the final-page flag in fields that loadRelatedPostsPage later passes on as
 * extras. Requests are tracked by type in requestsPerformed and cancelled in onPause.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivitySearchGroup extends SuperActivity
{
    private Handler delayHandler;
    private LinearLayout resultLayout;
    private TextView resultCountTextView;
    private Switch searchAllSwitchButton;
    private EditText searchEditText;
    /**
     * Latest result items, replaced only by a search that returns a positive total and forwarded
     * to the results screen.
     */
    private ArrayList<Object> relatedPostArrayList;
    private Map<String, PerformNetworkRequest> requestsPerformed;
    /**
     * True when the server's finalContents value is below 1.
     */
    private boolean isRelatedPostFinalContents;
    /**
     * Highlight entries build up across searches, because putAll adds to the map without clearing
     * it.
     */
    private HashMap<Object, Object> textForHighlight;
    private SocialGroup group;
    private Button backButton;

    /**
     * Every text edit restarts the search delay.
     */
    private TextWatcher tw = new TextWatcher()
    {
        public void afterTextChanged(Editable s) {performSearch();}

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {};

        public void onTextChanged(CharSequence s, int start, int before, int count) {};
    };

    /**
     * Run by delayHandler once the input has been unchanged for one second.
     */
    private Runnable delayerRunnable	=	new	Runnable()
    {
        public void	run()
        {
            // Fetch Related Posts
            fetchRelatedPosts();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_group);

        Bundle b = getIntent().getExtras();
        if (b != null)
            group = b.getParcelable("selected_group");

        requestsPerformed = new HashMap<String, PerformNetworkRequest>();
        relatedPostArrayList = new ArrayList<Object>();
        textForHighlight = new HashMap<Object, Object>();
        isRelatedPostFinalContents = false;

        resultCountTextView = (TextView) findViewById(R.id.textView_search_group_count);
        resultLayout = (LinearLayout) findViewById(R.id.layout_search_group_result);
        resultLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view)
            {
                loadRelatedPostsPage(view);
            }
        });

        searchEditText = (EditText) findViewById(R.id.editText_search_group);
        searchEditText.addTextChangedListener(tw);

        searchAllSwitchButton = (Switch) findViewById(R.id.toggle_search_all_groups);
        // The switch starts on; both the request flag and the all_groups extra pass its negation.
        searchAllSwitchButton.setChecked(true);

        // Without a group, the back button keeps the text set in its layout.
        if (group != null)
        {
            backButton = (Button)findViewById(R.id.button_search_group_page_back);
            backButton.setText(group.getName());
        }

    }

    public void onResume()
    {
        super.onResume();

        applySkin();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (requestsPerformed.size() > 0)
        {
            ArrayList<PerformNetworkRequest> requests = new ArrayList<>();
            requests.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(requests);
        }
    }

    protected void applySkin()
    {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_search_group_page_titlebar);
        setBackgroundById(R.id.button_search_group_page_back);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    public void backClick(View v) {
        onBackPressed();
    }

    /**
     * Re-runs the delayed search so the result count reflects the new scope.
     */
    public void toggleSearchAllGroups(View v)
    {
        performSearch();
    }

    public void loadRelatedPostsPage(View v)
    {
        Intent i;
        i = new Intent(this, ActivityRelatedPosts.class);
        i.putExtra("com.solberix.tracker.related_posts", relatedPostArrayList);
        i.putExtra("com.solberix.tracker.highlight_text", textForHighlight);
        i.putExtra("com.solberix.tracker.search_text", searchEditText.getText().toString());
        i.putExtra("com.solberix.tracker.final_page", isRelatedPostFinalContents);
        i.putExtra("com.solberix.tracker.social_group", group);
        i.putExtra("com.solberix.tracker.all_groups", !searchAllSwitchButton.isChecked());
        startActivity(i);

        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    /**
     * Cancels any pending fetch before deciding, so only the latest change can fire, and an empty
     * field hides the results instead of searching. Example: three letters typed within a second
     * schedule one fetch, one second after the last letter.
     */
    private void performSearch()
    {
        // Created on the first call and bound to the calling thread's looper.
        if (delayHandler == null)
            delayHandler = new Handler();

        delayHandler.removeCallbacks(delayerRunnable);
        if (searchEditText.length() > 0)
            delayHandler.postDelayed(delayerRunnable, 1000);
        else
            resultLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The callback reads the returned map's items, totalResults, finalContents and highlights, and
     * parses the two counts from their string forms.
     */
    private void fetchRelatedPosts()
    {
        Log.d("ActivitySearchGroup", "fetchRelatedPosts");

        if (ApplicationPeriodTrackerLite.hasInternetConnection())
        {
            SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback()
            {
                public void requestComplete(Object obj, String reqType)
                {
                    requestsPerformed.remove(reqType);
                    if (reqType.equalsIgnoreCase("getRelatedPostsWithText") && obj != null)
                    {
                        Map<Object, Object> data = (Map<Object, Object>) obj;
                        ArrayList<Object> items = (ArrayList<Object>) data.get("items");
                        int totalItems = Integer.valueOf(data.get("totalResults").toString());
                        isRelatedPostFinalContents = (Integer.valueOf(data.get("finalContents").toString()) < 1);
                        textForHighlight.putAll((Map<Object,Object>)data.get("highlights"));

                        // A zero total hides the result row but leaves the previous items in the
                        // list.
                        if (totalItems > 0)
                        {
                            resultLayout.setVisibility(View.VISIBLE);
                            resultCountTextView.setText(String.format(getString(R.string.view_search_result),Integer.toString(totalItems)));
                            relatedPostArrayList.clear();
                            relatedPostArrayList.addAll(items);
                        }

                        else
                            resultLayout.setVisibility(View.INVISIBLE);
                    }
                }

                public void requestFailed(Object obj, String reqType)
                {
                    requestsPerformed.remove(reqType);
                    if (reqType.equalsIgnoreCase("getRelatedPostsWithText"))
                        resultLayout.setVisibility(View.INVISIBLE);
                }

            };

            // Always asks for page 1; a newer request replaces the stored entry under the same
            // key.
            PerformNetworkRequest request = SocialWebServiceManager.getRelatedPostsWithText(searchEditText.getText().toString(), group.getUniqueID(), (searchAllSwitchButton.isChecked() == false), 1, callback);
            requestsPerformed.put("getRelatedPostsWithText", request);
        }

        else
        {
            // Offline, no request is made and the earlier results stay as they were.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String text = getString(R.string.no_internet_text);
            builder.setMessage(text);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
