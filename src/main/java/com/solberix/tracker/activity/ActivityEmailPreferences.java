/*
 * Lets the user view and toggle email campaign subscriptions. onCreate sends a GET for the
 * campaign preferences, and RequestHandler receives every HTTP reply. Only 200 or 201 replies go
 * on to processResponse, which routes on the request name given to GeneralHttpClient. A list reply
 * replaces campaignList and binds or refreshes the adapter. A subscribe or unsubscribe reply
 * changes the matching campaign's flag in place. Tapping a row posts subscribe or unsubscribe
 * according to the current flag, and each such request is tracked in networkRequestsMap under a
 * key made of the campaign id and the request name.
 */
package com.solberix.tracker.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * campaignList is the only data source for the adapter; rows are addressed by list index,
 * campaigns by their server id field.
 */
public class ActivityEmailPreferences extends SuperActivity{

    private ListView listView;
    /**
     * Holds the inner email_campaign object of each element of the server's array, in server
     * order, so row position N reads element N.
     */
    private ArrayList<JSONObject> campaignList;
    /**
     * Created on the first list reply, so it stays null until then.
     */
    private emailPreferencesAdapter adapter;
    private View loadingView;
    /**
     * Set while the list fetch is pending and reset to null once its reply is processed.
     */
    private NetworkRequest campaignRequest;
    /**
     * Keyed by campaign id plus request name; for example, subscribing campaign 7 stores
     * 7_subscribeItem, and the entry is removed when the matching reply arrives.
     */
    private Map<String,NetworkRequest> networkRequestsMap;
    
    /**
     * A static handler holding only a weak reference, so a pending reply does not keep the
     * activity reachable.
     */
    private final RequestHandler requestHandler = new RequestHandler(this);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_preferences);
        
        loadingView = findViewById(R.id.include_email_pref_loading);
        // Hidden at start; getCampaign makes it visible, and processResponse hides it again.
        loadingView.setVisibility(View.INVISIBLE);
        
        campaignList = new ArrayList<JSONObject>();
        networkRequestsMap = new HashMap<String, NetworkRequest>();
        listView = (ListView) findViewById(R.id.listview_email_preferences);
        // The fetch starts only after listView is found, because the reply binds the adapter to
        // it.
        getCampaign();
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    protected void applySkin() {
        // The skin name is read again on every resume, so a skin changed elsewhere is applied when
        // the user comes back.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_email_preferences_titlebar);
        setBackgroundById(R.id.button_email_preferences_back);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
        removeRequests();
        super.onBackPressed();
    }

    public void backClick(View v){
        removeRequests();
        finish();
    }
    
    /**
     * Drops every tracked subscribe and unsubscribe entry from networkRequestsMap; both exit paths
     * call it before the activity closes.
     */
    public void removeRequests(){
        if(networkRequestsMap.size() > 0){
            networkRequestsMap.clear();
        }
    }

    /**
     * Sets the subscribed flag on every entry whose id equals campaignID, so duplicate entries all
     * change. An id that is not in the list changes nothing, and a JSONException is only logged.
     */
    private void updateCampaign(int campaignID, boolean subStatus){
        for(JSONObject obj:campaignList){
            if(obj.optInt("id") == campaignID){
                try {
                    obj.put("subscribed", subStatus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * optBoolean gives false when the key is absent, so a campaign without a subscribed field
     * shows unchecked and a tap on it subscribes.
     */
    private boolean isSubscribed(int index){
        boolean let = campaignList.get(index).optBoolean("subscribed");
        DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "isSubscribed->" + let);
        return let;
    }
    
    /**
     * optInt gives 0 when id is missing, and that 0 then goes into the subscribe or unsubscribe
     * URL.
     */
    private int getCampaignID(int index){
        int cId = campaignList.get(index).optInt("id");
        DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "getCampaignID result->" + cId);
        return cId;
    }
    
    private String getCampaignTitle(int index){
        String title = campaignList.get(index).optString("title");
        DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "getCampaignTitle result->" + title);
        return title;
    }
    
    private void getCampaign(){
    	DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "getCampaign");
        try {
            loadingView.setVisibility(View.VISIBLE);
            // Sent with a null body; the request name getCampaign is what processResponse later
            // routes on.
            String server = CommonUtils.getHostServer() + "api/v2/email_campaigns/preferences.json";
            String postData = null;
            campaignRequest = new NetworkRequest(requestHandler);
            campaignRequest.execute(new GeneralHttpClient(server, postData, "GET","getCampaign"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void subscribeItem(int index){
    	int id = getCampaignID(index);
        try {
            loadingView.setVisibility(View.VISIBLE);
            // The campaign id goes into the path; for example, id 7 gives
            // api/v2/email_campaigns/7/subscribe.
            String server = CommonUtils.getHostServer() + String.format("api/v2/email_campaigns/%d/subscribe", id);
            String postData = null;
            NetworkRequest request = new NetworkRequest(requestHandler);
            request.execute(new GeneralHttpClient(server, postData, "POST", "subscribeItem"));
            // Matches the key that processResponse rebuilds from the reply's id and request name.
            String key = id + "_subscribeItem";
            networkRequestsMap.put(key, request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void unsubscribeItem(int index){
    	int id = getCampaignID(index);
        try {
            loadingView.setVisibility(View.VISIBLE);
            String server = CommonUtils.getHostServer() + String.format("api/v2/email_campaigns/%d/unsubscribe", id);
            String postData = null;
            NetworkRequest request = new NetworkRequest(requestHandler);
            request.execute(new GeneralHttpClient(server, postData, "POST", "unsubscribeItem"));
            String key = id + "_unsubscribeItem";
            networkRequestsMap.put(key, request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static class RequestHandler extends Handler {

        WeakReference<ActivityEmailPreferences> parentWeakRef;

        public RequestHandler(ActivityEmailPreferences p) {
            parentWeakRef = new WeakReference<ActivityEmailPreferences>(p);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Replies marked as cancelled are ignored entirely.
            if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                // May be null once the activity has been collected; the reply is then dropped.
                ActivityEmailPreferences parent = parentWeakRef.get();
                Map<String, Object> resp = (Map<String, Object>) msg.obj;
                // The status arrives as an Object and is parsed from its string form.
                int status = Integer.valueOf(resp.get("http_status").toString());
                String requestType = String.valueOf(resp.get("request_name"));

                DisplayLogger.instance().debugLog(true, "ActivitySettings","sendEmailHandler result->" + status);
                // Only 200 and 201 reach processResponse; any other status is only logged, and the
                // loading view keeps its current visibility.
                if (parent != null && (status == 200 || status == 201)){
                    Object line = resp.get("input_stream");
                    parent.processResponse(line,requestType); 
                }
            }
        }
    }
  
    /**
     * line is the response body and requestType the routing key; every branch first hides the
     * loading view.
     */
    private void processResponse(Object line, String requestType){
        loadingView.setVisibility(View.INVISIBLE);
        DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "processResponse:line->" + line);
        DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "processResponse:requestType->" + requestType);
        
        if(requestType.equalsIgnoreCase("getCampaign")){
            campaignRequest = null;
            try {
                // The body must be a JSON array; a parse failure is logged and leaves the previous
                // list and adapter as they were, because clearing happens only after a successful
                // parse.
                JSONArray campaignArray = new JSONArray(line.toString());
                campaignList.clear();
                for(int i = 0; campaignArray != null && i < campaignArray.length(); i++){
                    JSONObject obj = campaignArray.optJSONObject(i);
                    // Each element adds its email_campaign object; an element without one adds
                    // null.
                    campaignList.add(obj.optJSONObject("email_campaign"));
                }
                DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "processResponse: campaignList->" + campaignList);
                // The first reply creates and sets the adapter; later replies only notify it.
                if(adapter == null){
                    adapter = new emailPreferencesAdapter();
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(requestType.equalsIgnoreCase("unsubscribeItem") || requestType.equalsIgnoreCase("subscribeItem")){
            try {
                // The id and the flag come from the server's reply, not from the tapped row, so
                // the checkmark shows the state the server confirms.
                JSONObject obj = new JSONObject(line.toString());
                obj = obj.optJSONObject("email_campaign");
                int id = obj.optInt("id");
                boolean subStatus = obj.optBoolean("subscribed");
                String key = id + "_" + requestType;
                networkRequestsMap.remove(key);
                updateCampaign(id , subStatus);
                // adapter is set here because rows, and so taps, exist only after a list reply has
                // created it.
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class emailPreferencesAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "getCount: campaignList size->" + campaignList.size());
            return campaignList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(ActivityEmailPreferences.this);
            if (convertView == null) {
                // The click listener is attached only when a row is first inflated. The tag is
                // reset to the current position on every bind below, so a recycled row's listener
                // still reads the right index.
                convertView = inflater.inflate(R.layout.list_item_generic_checkmark, null);
                convertView.setBackgroundColor(Color.WHITE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = Integer.valueOf(v.getTag().toString());
                        // Chooses the action from the flag now held in campaignList; the checkmark
                        // changes only when the reply comes back.
                        if(isSubscribed(pos)){
                            unsubscribeItem(pos);
                        } else {
                            subscribeItem(pos);
                        }
                    }
                });
            }
            
            DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "getView: position->" + position);
            
            TextView label = (TextView) convertView.findViewById(R.id.textview_generic_name_bold);
            label.setText(getCampaignTitle(position));
            label.setTypeface(null, Typeface.NORMAL);
            
            ImageView checkImageView = (ImageView) convertView.findViewById(R.id.imageview_selected_item);
            if(isSubscribed(position)){
                checkImageView.setVisibility(View.VISIBLE);
            } else {
                checkImageView.setVisibility(View.INVISIBLE);
            }
            
            convertView.setTag(position);
            return convertView;
        }
    }
}
