/*
 * Fetches a video address from the app's server and plays it in the screen's video view. onCreate
 * starts a GET request, and its reply comes back to TTCVideoHandler on the main thread. For a 200
 * or 201 reply, the JSON body goes to processResponse, which starts playback with the given
 * address. It also starts a background thread that checks that address without following
 * redirects. The thread posts the resolved link to TTCGettingLinkHandler, which calls playVideo
 * again on the main thread. Both handlers hold only a weak reference to the activity, so a reply
 * that arrives after the activity is gone is dropped.
 */
package com.solberix.tracker.ttc.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTTCLearnMore extends SuperActivity {
	
	/**
	 * Receives the server reply. As a field, its Handler is tied to the thread that constructs the
	 * activity, which for an activity is the main thread.
	 */
	private final TTCVideoHandler videoHandler = new TTCVideoHandler(this);
	/**
	 * Set only while the request runs; the video handler clears it once it has handled a reply
	 * that was not a cancellation.
	 */
	private NetworkRequest netRequest;
	private VideoView ttcAboutVideoView;
	/**
	 * Receives the link found by the background thread in processResponse, so that playVideo runs
	 * on the main thread that owns the views.
	 */
	private final TTCGettingLinkHandler linkHandler = new TTCGettingLinkHandler(this);

		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ttc_learnmore);
		
		//initialization
		
		ttcAboutVideoView=(VideoView)findViewById(R.id.videoView_about_ttc);
		
		// The video view must be found before this call, because the replies that follow use it in
		// playVideo.
		getVideo();

	}

	
	/*
	 * (non-Javadoc)
	 * @see com.solberix.tracker.activity.SuperActivity#applySkin() Applies
	 *      current skin to interface.
	 */
	@Override
	protected void applySkin() {
		// Fetch the skin.
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_ttc_titlebar);
		setBackgroundById(R.id.button_ttc_home);


	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.solberix.tracker.activity.SuperActivity#onResume() Method called
	 *      when this activity is resumed
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a skin changed elsewhere shows when this screen comes back.
		applySkin();

	
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solberix.tracker.activity.SuperActivity#onStart() Method called
	 *      when this activity starts
	 */
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solberix.tracker.activity.SuperActivity#onStop() Method called
	 *      when this activity stops
	 */
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed() Method called when the back
	 * button is pressed.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Method called when the home button is clicked. Behaves like the back
	 * button.
	 * 
	 * @param v
	 *            The view on which the user clicked
	 */
	public void homeClick(View v) {
		// The home button leaves the screen the same way the back button does.
		onBackPressed();
	}
	
//**************************************Get TTC Video URL***********************************************//
	
	private void getVideo(){
		
		// The endpoint path is appended to the host returned by CommonUtils.getHostServer.
		String urlPath = CommonUtils.getHostServer() + "api/v2/ttc/about_video_url.json";
		String request_method = "GET";
		
		DisplayLogger.instance().debugLog(true,
				"ActivityTTCLearnMore", "getVideo->");
		netRequest = new NetworkRequest(videoHandler);
		netRequest.execute(new GeneralHttpClient(urlPath, null, request_method,
				"TTC_VIDEO"));

		
	}
	
	private static class TTCVideoHandler extends Handler{

		private final WeakReference<ActivityTTCLearnMore> parentRef;

		public TTCVideoHandler(ActivityTTCLearnMore ref) {
			parentRef = new WeakReference<ActivityTTCLearnMore>(ref);
		}
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			
			// Null messages and cancelled requests are ignored, and netRequest is then left as it
			// is.
			if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
				
				ActivityTTCLearnMore parentActivity = parentRef.get();
				if (parentActivity == null) {
					return;
				}
				
				// The reply is a map of strings whose http_status entry is parsed as an integer. A
				// 404, for example, skips processResponse but still clears netRequest.
				Map<String, String> resp = (Map<String, String>) msg.obj;
				int status = Integer.valueOf(resp.get("http_status"));
				if (status == 200 || status == 201) {
					
					 String line=resp.get("input_stream");
					 
					 // The input_stream entry holds the response body, which processResponse
					 // parses as JSON.
					 parentActivity.processResponse(line);
				}

				// Finally destroy the network request object, no need for it
				// anymore.

				parentActivity.netRequest = null;

			}

		}
		
	}

	

	private void processResponse(String line) {
		
		// A body that is not valid JSON throws JSONException, which is caught here, so nothing is
		// played.
		try {
			final JSONObject response = new JSONObject(line);
			
			//redirect to original link

			new Thread() {  @SuppressWarnings("null")
			public void run() {
			 HttpURLConnection conn = null;
			try {

			String initialURL = response.optString("about_video_url");
			 URL urlRedirect = new URL(initialURL);
			conn = (HttpURLConnection) urlRedirect.openConnection();
			// Redirects are not followed, so a 302 reply exposes its target in the Location header
			// instead of being fetched.
			conn.setInstanceFollowRedirects(false);
			conn.connect();
			int responseCode = conn.getResponseCode();
			final String location = conn.getHeaderField("Location");

			Message msg = new Message();
			
			// A 302 sends the Location value, a 200 sends the original address, and any other code
			// sends null. An IOException sends no message at all.
			if (responseCode == 302){
				msg.obj = location;
			}
			else if(responseCode == 200) {
				msg.obj = initialURL;
				}
			else {
				msg.obj = null;
				}

			// Handing the link to linkHandler moves the playVideo call back to the main thread.
			linkHandler.sendMessage(msg);

			} catch (IOException e) {
			return;
			} finally {
			// Runs on every path, including the early return after an IOException.
			if (conn != null) {
			conn.disconnect();
			}
			}			
			}
			}.start();  
					
			// Playback starts at once with the address as received, without waiting for the
			// thread. The thread's message later calls playVideo a second time.
			playVideo((response.optString("about_video_url")));
		
		
		
		} catch (JSONException e) {
			
		}
	}
	
	private void playVideo(String url) {
		int videoWidth = ttcAboutVideoView.getWidth();
        // The height is one and a half times the view's current width, so a view 400 px wide is
        // given a height of 600 px.
        int videoHeight = (int) (videoWidth * 1.5f);
        ViewGroup.LayoutParams parameters = ttcAboutVideoView.getLayoutParams();
        parameters.height = videoHeight;
        DisplayLogger.instance().debugLog(true, "ActivityTTCLearnMore", "video url->"+url);
		
		try {
			MediaController mediacontroller = new MediaController(this);
			mediacontroller.setAnchorView(ttcAboutVideoView);
			// Parse the video URL
			Uri video = Uri.parse(url);
			
			ttcAboutVideoView.setMediaController(mediacontroller);
			ttcAboutVideoView.setVideoURI(video);
			
			ttcAboutVideoView.start();
			

		} 
		
		catch (Exception e) {
			// Failures while setting up the controller or the URI are printed, and the method
			// still goes on to request focus and set the listener.
			e.printStackTrace();
		}
		
		ttcAboutVideoView.requestFocus();
		// Starts playback again once the media is prepared, in addition to the start call above.
		ttcAboutVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			// Play the video once it is prepared
			@Override
			public void onPrepared(MediaPlayer mp) {
                ttcAboutVideoView.start();
			}
		});
		
	

	}
	private static class TTCGettingLinkHandler extends Handler {
		  private final WeakReference<ActivityTTCLearnMore> parentRef;

		  public TTCGettingLinkHandler(ActivityTTCLearnMore ref) {
		    parentRef = new WeakReference<ActivityTTCLearnMore>(ref);
		  }

		  @Override
		  public void handleMessage(Message msg) {		
		      // Any non-null message is passed on, including one whose obj is null because the
		      // response code was neither 302 nor 200.
		      if(msg != null) {
		    	String link = (String) msg.obj;	    	
		        ActivityTTCLearnMore parentActivity = parentRef.get();
		        if (parentActivity == null) {
		        	return;
		        }
		        parentActivity.playVideo(link);		        
		      }
		  }
	}

}
