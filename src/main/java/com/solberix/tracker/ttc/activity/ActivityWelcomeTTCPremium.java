/*
 * Plays an about video whose link is fetched from the host server. getVideo sends a GET through
 * NetworkRequest, and TTCVideoHandler, for status 200 or 201, passes the JSON body to
 * processResponse. That method starts playback at once with the about_video_url value and also
 * starts a background thread that requests the link without following redirects. The thread sends
 * the resolved link to TTCGettingLinkHandler, which plays it again on the main thread. Both
 * handlers hold the activity weakly and do nothing once it has been collected.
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

public class ActivityWelcomeTTCPremium extends SuperActivity {

    private VideoView ttcAboutVideoView;
    /**
     * Held while the request is in flight; TTCVideoHandler clears it after any reply that was not
     * cancelled.
     */
    private NetworkRequest netRequest;

    /**
     * Created with the activity on the main thread, so both handlers deliver their messages there.
     */
    private final TTCVideoHandler videoHandler = new TTCVideoHandler(this);
    private final TTCGettingLinkHandler linkHandler = new TTCGettingLinkHandler(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome_ttc_premium);

        ttcAboutVideoView = (VideoView) findViewById(R.id.videoView_about_ttc);

        getVideo();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_ttc_welcome_titlebar);
        setBackgroundById(R.id.button_ttc_welcome_home);

    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity is about to become visible.
    }

    @Override
    public void onStop() {
        super.onStop();
        // The activity is no longer visible (it is now "stopped")
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    public void homeClick(View v) {
        finish();
    }

    private void getVideo() {
        String requestUrl = CommonUtils.getHostServer() + "api/v2/ttc/about_video_url.json";
        // No request body is sent with this GET.
        String jsonString = null;

        DisplayLogger.instance().debugLog(true, "ActivityTTCLearnMore", "getVideo->");
        netRequest = new NetworkRequest(videoHandler);
        netRequest.execute(new GeneralHttpClient(requestUrl, jsonString, "GET", "TTC_VIDEO"));
    }

    private void processResponse(String jsonString) {

        try {
            // Declared final so the background thread below can read it.
            final JSONObject response = new JSONObject(jsonString);

            // Resolve a possible redirect of the video link in the background
            new Thread() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    try {
                        final String url = response.optString("about_video_url");


                        URL urlRedirect = new URL(url); // set new url

                        connection = (HttpURLConnection) urlRedirect.openConnection(); // open new connection
                        // Redirects are not followed, so the Location header of a redirect
                        // response can be read directly.
                        connection.setInstanceFollowRedirects(false);
                        connection.connect();

                        final int responseCode = connection.getResponseCode();
                        final String stringNewLink = connection.getHeaderField("Location"); // get redirected url
                        Message msg = new Message();

                        // A 302 yields the Location target, a 200 the original link, and any other
                        // code a null link.
                        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {

                            msg.obj = stringNewLink;

                        } else if (responseCode == HttpURLConnection.HTTP_OK) {

                            msg.obj = url;
                        } else {
                            msg.obj = null;
                        }

                        // pass the link to the main thread to play the video
                        linkHandler.sendMessage(msg);


                    } catch (IOException ioe) {
                    } finally {
                        // The connection is released whether or not the request succeeded; after
                        // an IOException no message is sent, so only the immediate playback below
                        // happens.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }

                ;
            }.start();


            // Playback starts with the unresolved link without waiting for the thread, which may
            // later restart it with the resolved one.
            playVideo(response.optString("about_video_url"));


        } catch (JSONException e) {
        }

    }


    private void playVideo(String videoUrlString) {


        DisplayLogger.instance().debugLog(true, "ActivityTTCLearnMore", "video url->" + videoUrlString);


        // set the height of the video view to 1.5 times its width

        int videoViewWidth = ttcAboutVideoView.getWidth();

        // Example: a width of 720 pixels gives a height of 1080; before the view has been laid out
        // the width is 0, and so is the height.
        float videoViewHeight = videoViewWidth * (1.5f);


        ViewGroup.LayoutParams videoViewLayoutParams = ttcAboutVideoView.getLayoutParams();
        videoViewLayoutParams.height = (int) videoViewHeight;


        try

        {
            //Creating MediaController
            MediaController mediacontroller = new MediaController(this);
            mediacontroller.setAnchorView(ttcAboutVideoView);
            // specify the location of media file

            Uri video = Uri.parse(videoUrlString);
            // Setting MediaController and URI, then starting the videoView

            ttcAboutVideoView.setMediaController(mediacontroller);
            ttcAboutVideoView.setVideoURI(video);

            // start is called here and again in onPrepared, once the stream is ready.
            ttcAboutVideoView.start();
        } catch (Exception e)

        {
            e.printStackTrace();
        }


        ttcAboutVideoView.requestFocus();
        ttcAboutVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                ttcAboutVideoView.start();
            }
        });


    }


    private static class TTCGettingLinkHandler extends Handler {

        private final WeakReference<ActivityWelcomeTTCPremium> parentRef;

        public TTCGettingLinkHandler(ActivityWelcomeTTCPremium ref) {
            super();
            parentRef = new WeakReference<ActivityWelcomeTTCPremium>(ref);
        }


        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {


                // The link is null when the redirect check got neither 302 nor 200.
                String stringNewLink = (String) msg.obj;

                // play the video from the resolved link


                ActivityWelcomeTTCPremium parentActivity = parentRef.get();
                // The activity may have been collected while the thread ran; the link is then
                // dropped.
                if (parentActivity == null) {
                    return;
                }
                parentActivity.playVideo(stringNewLink);


            }


        }
    }


    private static class TTCVideoHandler extends Handler {

        private final WeakReference<ActivityWelcomeTTCPremium> parentRef;

        public TTCVideoHandler(ActivityWelcomeTTCPremium ref) {
            super();
            parentRef = new WeakReference<ActivityWelcomeTTCPremium>(ref);
        }


        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {

                // Cancelled requests are ignored and leave netRequest as it is.
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    // Behave on network request response

                    ActivityWelcomeTTCPremium parentActivity = parentRef.get();
                    if (parentActivity == null) {
                        return;
                    }

                    Map<String, String> resp = (Map<String, String>) msg.obj;
                    // http_status arrives as text in the response map and is parsed to choose the
                    // branch.
                    Integer statusCode = Integer.valueOf(resp.get("http_status"));

                    // Only 200 and 201 are processed; other statuses are dropped silently.
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            String jsonString = resp.get("input_stream");
                            parentActivity.processResponse(jsonString);

                            break;

                        default:
                            break;
                    }


                    parentActivity.netRequest = null;
                }
            }
        }
    }


}
