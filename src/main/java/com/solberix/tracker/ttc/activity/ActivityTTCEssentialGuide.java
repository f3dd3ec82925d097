/*
 * Fetches the TTC guide list from the server's api/v2/ttc/guide.json endpoint, shows each entry's
 * subject in a ListView, and opens ActivityTopicDetails with the entry's body when a row is
 * tapped. getGuides shows the loading overlay and starts a NetworkRequest. TTCGuideHandler
 * receives the result, hides the overlay, and for HTTP 200 or 201 hands the body text to
 * processResponse. That method rebuilds guideContent and then calls populateList. onPause cancels
 * a request still pending and sets guidesCancelled, and onResume uses that flag to issue the
 * request again. The handler and the adapter reach the activity only through weak references.
 */
package com.solberix.tracker.ttc.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SocialUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTTCEssentialGuide extends SuperActivity {

    /**
     * The handler is created with the activity and receives the NetworkRequest result messages on
     * its behalf.
     */
    private final TTCGuideHandler                  guideHandler = new TTCGuideHandler(this);
    private View                                   loadingView;
    /**
     * This list is shared by processResponse, the adapter and loadGuide; the adapter reads it
     * directly, so it must be filled before populateList notifies.
     */
    private ArrayList<Map<String, String>>         guideContent;
    private NetworkRequest                         netRequest;
    /**
     * Set only by onPause when a request was still outstanding; onResume clears it and fetches
     * again.
     */
    private boolean                                guidesCancelled;
    private guideAdapter                           adapter;
    private ListView                               listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ttc_essential_guide);

        guideContent = new ArrayList<Map<String, String>>();
        loadingView = findViewById(R.id.include_loading);
        loadingView.setVisibility(View.GONE);
        loadingView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Consumes every touch so the list cannot be used while the overlay shows.
                return true;
            }
        });
        getGuides();
    }

    @Override
    public void onResume() {
        super.onResume();
        applySkin();
        // A fetch happens here only after onPause cancelled one, so a plain resume does not
        // reload.
        if (guidesCancelled) {
            guidesCancelled = false;
            getGuides();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling on pause drops a pending guide list request; onResume makes a new one.
        if (netRequest != null) {
            netRequest.cancel(true);
            // The handler drops REQUEST_CANCELLED messages and leaves netRequest set; the next
            // getGuides replaces it.
            guidesCancelled = true;
        }
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_ttc_guide_titlebar);
        setBackgroundById(R.id.button_ttc_guide_back);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void backClick(View v) {
        onBackPressed();
    }

    private void populateList() {
        // The first call creates the adapter and attaches it; later calls only notify, because the
        // adapter reads guideContent live.
        if (listView == null){
            listView = (ListView) findViewById(R.id.listview_ttc_guide);
        }
        if (adapter == null) {
            adapter = new guideAdapter(this);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void getGuides() {
        loadingView.setVisibility(View.VISIBLE);
        String requestUri = CommonUtils.getHostServer() + "api/v2/ttc/guide.json";
        // The device_id query is sent only when an Android ID is available; otherwise params stays
        // null.
        String params = null;
        String deviceID = ApplicationPeriodTrackerLite.getAndroidId();
        if (deviceID != null)
            params = "device_id=" + deviceID;

        DisplayLogger.instance().debugLog(true, "ActivitySettings",
                "getGuides->");
        netRequest = new NetworkRequest(guideHandler);
        // Each call replaces netRequest, which the handler clears once a non-cancelled result
        // arrives.
        netRequest.execute(new GeneralHttpClient(requestUri, params, "GET", "TTC_GUIDE"));
    }

    private static class TTCGuideHandler extends Handler {
        private final WeakReference<ActivityTTCEssentialGuide> parentRef;

        public TTCGuideHandler(ActivityTTCEssentialGuide ref) {
            this.parentRef = new WeakReference<ActivityTTCEssentialGuide>(ref);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if(msg == null) return;

            // A cancelled request returns before the overlay is hidden; the fetch that follows in
            // onResume shows it again anyway.
            if (msg.what == GeneralHttpClient.REQUEST_CANCELLED)
                return;
            ActivityTTCEssentialGuide parentActivity = parentRef.get();

            parentActivity.loadingView.setVisibility(View.GONE);
            Map<String, String> resp = (Map<String, String>) msg.obj;
            // The response map is expected to carry http_status as a decimal string and, on
            // success, the body under input_stream.
            int status = Integer.valueOf(resp.get("http_status"));

            DisplayLogger.instance().debugLog(true, "ActivityTTCEssentialGuide",
                    "get guide result->" + status);

            // Any other status only hides the overlay, leaving the current list as it was.
            if (status == 200 || status == 201) {
                String line = resp.get("input_stream");
                parentActivity.processResponse(line);
            }
            // A null netRequest tells onPause that nothing is pending, so no refetch is flagged.
            parentActivity.netRequest = null;
        }
    }

    private void processResponse(String result) {
        try {
            // The body is expected to be a JSON array whose elements each hold a "guide" object.
            JSONArray guideArray = new JSONArray(result);

            if (guideArray != null) {
                // Clearing first makes each fetch replace the list. Example: five guides loaded,
                // then fetched again after a resume, still gives five rows, not ten.
                guideContent.clear();
                for (int i = 0; i < guideArray.length(); i++) {
                    Map<String, String> guide = SocialUtility
                            .getMapOfJSonInStringKeys(guideArray.optJSONObject(i).optJSONObject("guide"));
                    DisplayLogger.instance().debugLog(true, "ActivityTTCessentialGuide",
                            "guide->" + guide);
                    // Entries that SocialUtility turns into a null map are skipped, so the row
                    // count can be smaller than the array length.
                    if (guide != null) {
                        guideContent.add(guide);
                    }
                }
                populateList();
            }
        } catch (JSONException e) {
            try {
                JSONObject guideObject = new JSONObject(result);
                if (guideObject != null) {
                    guideObject.optJSONObject("guide");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    static private class guideAdapter extends BaseAdapter {

        private final WeakReference<ActivityTTCEssentialGuide> parentWeakReference;

        public guideAdapter(ActivityTTCEssentialGuide parent) {
            parentWeakReference = new WeakReference<ActivityTTCEssentialGuide>(parent);
        }

        @Override
        public int getCount() {
            ActivityTTCEssentialGuide parentActivity = parentWeakReference.get();
            // The count comes from the shared list, so it changes as soon as processResponse
            // refills it.
            return parentActivity.guideContent.size();
        }

        @Override
        public Object getItem(int pos) {
            ActivityTTCEssentialGuide parentActivity = parentWeakReference.get();
            return parentActivity.guideContent.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every row reports id 0; clicks find their row through the view tag instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ActivityTTCEssentialGuide parentActivity = parentWeakReference.get();

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parentActivity);
                // Reuses the list_item_date layout, and its date text view is restyled for a
                // subject on each bind.
                convertView = inflater.inflate(R.layout.list_item_date, null);
                convertView.setBackgroundResource(R.drawable.bg_selector);
            }
            // The tag is reset on every bind, so a recycled view opens the row it now shows.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position is read back from the tag rather than captured, which ties the
                    // click to the latest bind.
                    int pos = Integer.valueOf(v.getTag().toString());

                    Log.d("getView", "position->" + pos);
                    parentActivity.loadGuide(pos);

                }
            });
            @SuppressWarnings("unchecked")
            Map<String, String> guide = (Map<String, String>) getItem(position);
            if (guide != null) {
                String subject = guide.get("subject");
                TextView genericTextView = (TextView) convertView.findViewById(R.id.textview_date);
                genericTextView.setText(subject);
                genericTextView.setTextSize(16);
                genericTextView.setTypeface(Typeface.DEFAULT);
            }
            return convertView;
        }
    }

    private void loadGuide(int pos) {
        Intent i = new Intent(this, ActivityTopicDetails.class);
        // The body is sent as "topic_detail"; if the entry is null, the details screen starts
        // without that extra.
        Map<String, String> topicHashmap = guideContent.get(pos);
        if (topicHashmap != null) {
            i.putExtra("topic_detail", topicHashmap.get("body"));
        }
        startActivity(i);
    }
}
