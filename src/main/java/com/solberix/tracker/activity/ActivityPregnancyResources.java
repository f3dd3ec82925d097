/*
 * Loads pregnancy FAQ articles from the server and lists their titles; tapping a row opens
 * ActivityTopicDetails with that article's body and title. fetchPregnancyResources shows a loading
 * overlay that swallows touches and starts a NetworkRequest. The result comes back as a Message to
 * ResponseHandler, which hides the overlay and, on HTTP 200 or 201, parses the JSON array into
 * resourcesContent and builds or refreshes the adapter. netRequest marks a request in flight:
 * onPause cancels and clears it, and onResume fetches again when none is running and the overlay
 * is still visible. The handler and the adapter reach the activity only through WeakReference.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.ttc.activity.ActivityTopicDetails;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SocialUtility;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityPregnancyResources extends SuperActivity {
	
	private ListView listView;
	/**
	 * A static handler holding a weak reference keeps queued messages from holding the activity
	 * strongly.
	 */
	private final ResponseHandler responseHandler = new ResponseHandler ( this );
	private resourceAdapter adapter;
	/**
	 * Filled by processResponse and read by position from the adapter and from loadResource, so
	 * every index they use refers to this list.
	 */
	private ArrayList<Map<String,String>> resourcesContent;
	private View loadingView;
	/**
	 * Non-null only while a request is outstanding. It is cleared by the handler on a result, or
	 * by onPause on cancellation.
	 */
	private NetworkRequest netRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_pregnancy_resources);
		resourcesContent = new ArrayList<Map<String,String>>();
		
		loadingView = findViewById(R.id.include_loading);
		loadingView.setVisibility(View.GONE);
		
		// swallow touches while the loading overlay is shown
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
    	});
		
		fetchPregnancyResources();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		applySkin();
		// onCreate has already started a fetch, so the first onResume sees a non-null request and
		// skips this. A visible overlay with no request means a fetch was cancelled by onPause
		// before it finished.
		if(netRequest==null && loadingView.getVisibility()==View.VISIBLE){
			fetchPregnancyResources();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The request is cancelled when the activity pauses; the handler then ignores messages
		// marked REQUEST_CANCELLED, and onResume starts a new fetch while the overlay is shown.
		if(netRequest!=null){
			netRequest.cancel(true);
			netRequest = null;
		}
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_pregnancy_resources_titlebar);
		setBackgroundById(R.id.button_pregnancy_resources_back);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void backClick(View v) {
		onBackPressed();
	}
	
	private void populateList(){
		if(listView==null){
			listView = (ListView)findViewById(R.id.listview_pregnancy_resources);
		}
		
		// The first result creates and attaches the adapter. Later results only notify it, because
		// it reads resourcesContent directly.
		if(adapter==null){
			adapter = new resourceAdapter(ActivityPregnancyResources.this);
			listView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	
	private void fetchPregnancyResources(){
		loadingView.setVisibility(View.VISIBLE);
		String urlStr =CommonUtils.getHostServer()+ "api/v2/pregnancy_faqs.json";
		// A GET sends no body.
		String data = null;
		DisplayLogger.instance().debugLog(true,"ActivityPregnancyResources", "fetchPregnancyResources->");
		netRequest = new NetworkRequest ( responseHandler );
		netRequest.execute(new GeneralHttpClient ( urlStr, data, "GET", "fetchPregnancyResources" ));
	}
	
	private static class ResponseHandler extends Handler {
		private final WeakReference<ActivityPregnancyResources> parentRef;
		
		public ResponseHandler(ActivityPregnancyResources ref) {
			this.parentRef = new WeakReference<ActivityPregnancyResources>(ref);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage ( final Message message ) {
			final Map<String,String> resp;
			// Cancelled results are dropped without touching the overlay or netRequest; onPause
			// has already cleared the request.
			if((message) != null && message.what != GeneralHttpClient.REQUEST_CANCELLED) {
				ActivityPregnancyResources parentActivity = parentRef.get();
				
				parentActivity.loadingView.setVisibility(View.GONE);
				resp=(Map<String,String>) message.obj;
				// The status arrives as a string in the response map. Any status other than 200 or
				// 201 leaves the list unchanged but still hides the overlay and clears the
				// request.
				int status = Integer.valueOf(resp.get("http_status")).intValue();
				DisplayLogger.instance().debugLog(true,"ActivityTTCEssentialGuide", "get resources result->"+status);
				
				if( status == HttpURLConnection.HTTP_OK||status == HttpURLConnection.HTTP_CREATED) {
					String line = resp.get("input_stream");
					parentActivity.processResponse(line);
				}
			 parentActivity.netRequest = null;
			}
		}
	}
	
	private void processResponse(String line)
	{
		try
		{
			DisplayLogger.instance().debugLog(true, "ActivityPregnancyResources", "processResponse->"+line);
			// Each array element is expected to hold a "cms_article" object, which is turned into
			// a string map. Null maps are skipped.
			JSONArray objectArray = new JSONArray(line);
			
			if (objectArray != null)
			{
				// The list is cleared before refilling, so a repeated response replaces the rows
				// instead of appending to them.
				resourcesContent.clear();
				
				for (int i = 0; i < objectArray.length(); i++)
				{
					Map<String,String> resource = SocialUtility.getMapOfJSonInStringKeys(objectArray.optJSONObject(i).optJSONObject("cms_article"));
					
					if(resource!=null)resourcesContent.add(resource);
				}
				populateList();
			}
		}
		catch (JSONException e)
		{
		
		}
	}
	
	private static class resourceAdapter extends BaseAdapter {
		private final WeakReference<ActivityPregnancyResources> parentWeakReference;
		
		public resourceAdapter(ActivityPregnancyResources ref) {
			parentWeakReference = new WeakReference<ActivityPregnancyResources>(ref);
		}

		@Override
		public int getCount() {
			ActivityPregnancyResources parentActivity = parentWeakReference.get();
			return parentActivity.resourcesContent.size();
		}

		@Override
		public Object getItem(int position) {
			ActivityPregnancyResources parentActivity = parentWeakReference.get();
			return parentActivity.resourcesContent.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ActivityPregnancyResources parentActivity = parentWeakReference.get();
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parentActivity);
				convertView = inflater.inflate(R.layout.list_item_date, null);
				convertView.setBackgroundResource(R.drawable.bg_selector);
			}
			// Rows are recycled, so the current position is stored in the tag and read back by the
			// click listener.
			convertView.setTag(position);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					int pos = Integer.valueOf(v.getTag().toString());
					parentActivity.loadResource(pos);
				}
				
			});
			
			Map<String,String> resource = (Map<String,String>) getItem(position);
			
			if (resource != null)
			{
				String subject = resource.get("title");
				TextView genericTextView = (TextView) convertView.findViewById(R.id.textview_date);
				genericTextView.setText(subject);
				// Size and typeface are reset on every bind because the row comes from the shared
				// list_item_date layout.
				genericTextView.setTextSize(16);
				genericTextView.setTypeface(Typeface.DEFAULT);
			}
			return convertView;
		}
	}
	
	private void loadResource(int position)
	{
		Intent intent = new Intent(ActivityPregnancyResources.this, ActivityTopicDetails.class);
		Map<String,String> resource = resourcesContent.get(position);
		
		// Extras are added only for a non-null entry. Otherwise the detail screen starts without a
		// body or title.
		if (resource != null)
		{
			intent.putExtra("topic_detail", resource.get("body"));
			intent.putExtra("topic_title", resource.get("title"));
		}
		
		startActivity(intent);
	}

}
