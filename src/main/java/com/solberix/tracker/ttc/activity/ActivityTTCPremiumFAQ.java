/*
 * Shows a premium FAQ text fetched from the web service. onCreate reads the FAQ type from the
 * intent extras and starts one of two requests, and the service later calls requestComplete or
 * requestFailed on this activity as its callback. The pending request is kept in a field, so
 * onPause can cancel it and onResume can send it again; both callbacks clear that field, so a
 * finished request is not sent again. On success the FAQ text is taken from the response map by a
 * key that depends on the request type and shown in the details text view.
 */
package com.solberix.tracker.ttc.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.social.activity.PerformNetworkRequest;
import com.solberix.tracker.social.activity.SocialWebServiceManager;
import com.solberix.tracker.social.activity.SocialWebServiceManagerCallback;

import java.util.Map;

public class ActivityTTCPremiumFAQ extends SuperActivity implements SocialWebServiceManagerCallback {
    private String urlType;
    private PerformNetworkRequest request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ttc_premium_faq);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras no type is read and no request is sent, so the text view keeps its
            // layout content.
            urlType = extras.getString("ttc_faq_type");
            requestFAQ();
        }

    }


    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_ttc_premium_faq);
        setBackgroundById(R.id.button_ttc_premium_faq);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
        // A request cancelled on pause is made again.
        if (request != null && request.isCancelled()) {
            requestFAQ();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(request != null) {
            request.cancel(true);
        }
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
        overridePendingTransition(0,R.anim.dismiss_out);
    }

    public void homeClick(View v) {
        onBackPressed();
    }

    private void requestFAQ(){
        // The match ignores case, so ttc_post or TTC_POST picks the posts FAQ; any other type
        // falls back to the general premium FAQ.
        if(urlType.equalsIgnoreCase("ttc_post")){
            requestTTCPremiumPostFAQ();
        }
        else
        {
            requestTTCPremiumFAQ();
        }
    }

    private void requestTTCPremiumPostFAQ(){
        request = SocialWebServiceManager.getTTCPremiumPostsFAQ(this);
    }

    private void requestTTCPremiumFAQ(){
        request = SocialWebServiceManager.getTTCPremiumFAQ(this);
    }

    @Override
    public void requestComplete(Object object, String reqType) {
        Log.d("ActivityTTCPremiumFAQ","requestComplete");
        // Clearing the field here means a later onResume finds no cancelled request and does not
        // fetch again.
        request = null;

        // Each request name maps to its own key in the response map, e.g. getTTCPremiumFAQ reads
        // club_ttc_premium_faq.
        String resultKey = "";
        if(reqType.equalsIgnoreCase("getTTCPremiumPostsFAQ")) {
          resultKey = "club_ttc_premium_posts_faq";

        }
        else if(reqType.equalsIgnoreCase("getTTCPremiumFAQ")) {
            resultKey = "club_ttc_premium_faq";
        }

        // A null response leaves the text view unchanged.
        if(object != null){
            Map<String,String> body = (Map<String,String>)object;
            String faq = body.get(resultKey);
            TextView faqTextView = (TextView) findViewById(R.id.textview_ttc_premium_faq_details);
            faqTextView.setText(faq);
        }

    }

    @Override
    public void requestFailed(Object object, String reqType) {
        request = null;
        // With no connection a no-internet message is shown; otherwise a general error message is
        // shown, and any exception thrown while showing it is ignored.
        if (!ApplicationPeriodTrackerLite.hasInternetConnection()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String text = this.getString(R.string.no_internet_text);
            builder.setMessage(text);
            builder.setPositiveButton(this.getString(R.string.button_ok), null);
            final AlertDialog dialog = builder.create();
            dialog.show();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String text = this.getString(R.string.social_activity_backup_custom_dialog_there_was);
            builder.setMessage(text);
            builder.setPositiveButton(R.string.dialog_delete_OK, null);
            final AlertDialog dialog = builder.create();
            try {
                dialog.show();
            } catch (Exception e) {}
        }
    }
}
