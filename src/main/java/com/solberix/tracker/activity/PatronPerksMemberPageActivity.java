/*
 * Shows the Patron Perks page in a WebView after querying the store for every Patron product, so
 * that their localized prices can go on the page URL. onCreate reads the base URL from the
 * "patron_url" extra and starts the store query. The billing callback posts its result to
 * UIHandler, which stores the SKU list on the activity and calls processProductQueryResult. On
 * success, loadPatronURL appends the user's subscription parameters and the prices and loads the
 * page; without extras, nothing is fetched or loaded. Taps on links are split between the WebView
 * and other apps.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This activity class is associated with creating a webview which shows Patron Perks benefits to
 * the Patron members. Formatted store prices of the Patron products and some subscription
 * parameters are passed as query parameters of the webview url string.
 */
public class PatronPerksMemberPageActivity extends SuperActivity {
    /**
     * Created with the activity on the main thread, so store results posted through it are handled
     * on that thread.
     */
    private final UIHandler handler = new UIHandler(this);
    /**
     * Base page address from the "patron_url" extra; loadPatronURL appends the query string to it.
     */
    private String patronURL;
    /**
     * Store results, set by UIHandler before loadPatronURL iterates them.
     */
    private List<SkuDetails> skuDetailsList;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patron_perks_member_page);

        webView = (WebView) findViewById(R.id.webview_patron_perks);
        WebSettings settings = webView.getSettings();
        // Lets the page run its scripts and use web storage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // now finalize setup for cache and history
        webView.clearCache(true);
        // Clearing cache and history means each visit fetches fresh content and Back cannot return
        // to pages from an earlier visit.
        webView.clearHistory();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }
            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //this is to make sure that certain URLs will be handled by the WebView and some will be handled by Platform
                boolean result=false;
                // Returning false lets the WebView load the URL itself, and true means the
                // activity handled it. Web links load in place, except PDFs, and any other scheme
                // goes to another app.
                Uri myUri=Uri.parse(url);
                if(myUri.getScheme().equalsIgnoreCase("http") || myUri.getScheme().equalsIgnoreCase("https")){
                    if(url.contains(".pdf") && !url.contains("unbounce")){
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setDataAndType(Uri.parse(url), "application/pdf");
                        if (browserIntent.resolveActivity(getPackageManager()) != null) {
                            Intent intent = Intent.createChooser(browserIntent, "Open File");
                            startActivity(intent);
                        }
                        result=true;
                    }

                }
                else {
                    // Non-web schemes are always consumed so the WebView never tries to load them;
                    // if no app resolves the intent, the tap does nothing.
                    result=true;
                    Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }

                }
                return result;
            }


        });

        Bundle bundle=getIntent().getExtras();
        // Without extras there is no base URL, so the query and the page load are skipped and the
        // WebView stays empty.
        if(bundle!=null){
            patronURL=bundle.getString("patron_url");
            fetchProductsFromStore();
        }

    }
    // queries the store for all Patron products and posts the result to the UI handler
    private void fetchProductsFromStore(){
        this.displayLogs("fetchProductsFromStore");
        // Product IDs are the keys of the engine's product map, so every known Patron product is
        // priced in one query.
        List<String> productIds=new ArrayList<>(PatronSubscriptionEngine.getProductInformation().keySet());
        PatronSubscriptionEngine.instance().fetchProductsFromStore(productIds, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List skuDetailsList) {
                // Code 0 counts as success and is posted as message 0 with the code and list in a
                // map. Any other code is posted as message 1 with no payload, which shows an error
                // dialog.
                if(responseCode==0){
                    Map<String,Object> dataMap=new HashMap<>();
                    dataMap.put("result_code",responseCode);
                    dataMap.put("sku_list",skuDetailsList);
                    Message msg=handler.obtainMessage(0,dataMap);
                    msg.sendToTarget();
                }
                else {
                    Message msg=handler.obtainMessage(1,null);
                    msg.sendToTarget();
                }
            }
        });
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onResume() {  // Always call the superclass method first
        super.onResume();
        // Reapplies the skin on every return to the foreground so the title bar matches the
        // current skin.
        applySkin();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void applySkin(){
        skinName= ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_patron_perks_titlebar);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back walks the page history first and only leaves the activity when the WebView has
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            result=true;
        }
        else {
            result=super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void homeClick(View v){
        // RESULT_OK is set before backing out so the caller sees a normal finish from the home
        // button.
        setResult(RESULT_OK);
        this.onBackPressed();
    }

    /**
     * Static with a weak reference so queued messages don't keep the activity alive; messages that
     * arrive after the activity is collected are dropped.
     */
    private static class UIHandler extends Handler {
        WeakReference<PatronPerksMemberPageActivity> parentRef;
        public UIHandler(PatronPerksMemberPageActivity parent){
            parentRef=new WeakReference<>(parent);
        }
        @Override
        public void handleMessage(Message msg){
            PatronPerksMemberPageActivity parent=parentRef.get();
            // Message 0 replaces any earlier SKU list and passes the code on, which is 0 here
            // because only successes are posted as message 0.
            if(msg.what==0){
                if(parent!=null){
                    Object dataObject=msg.obj;
                    if(dataObject!=null){
                        parent.displayLogs("handleMessage->"+dataObject);
                        Map<String,Object> dataMap=(Map<String,Object>)dataObject;
                        int responseCode=Integer.valueOf(dataMap.get("result_code").toString());
                        List<SkuDetails> skuDetailsList=(List<SkuDetails>)dataMap.get("sku_list");
                        parent.skuDetailsList = (List<SkuDetails>)dataMap.get("sku_list");
                        parent.processProductQueryResult(responseCode);
                    }

                }
            }
            else if(msg.what==1 && parent!=null){
                // Message 1 means the store query failed, so a generic error dialog is shown and
                // nothing loads.
                AlertDialog alert=parent.getDialogNeutral("", parent.getString(R.string.activity_backup_custom_dialog_there_was), parent.getString(R.string.button_ok), null);
                alert.show();
            }
        }
    }

    private String getSubscriptionQueryParameter(){
        String patronSignUpDate=UserAccountEngine.getPatronSubscriptionCreationString();
        String patronSubscriptionExpiry=UserAccountEngine.getPatronSubscriptionExpiryString();
        String patronPlatform=UserAccountEngine.getPatronSubscriptionPlatform();
        int patronStatus=0;
        // Status is 1 only for an active subscription and 0 for every other state.
        if(UserAccountEngine.getPatronStatus()== UserAccountEngine.PTPatronStatus.PTPatronStatusActive) {
            patronStatus=1;
        }
        String patronCancelledByUser= Boolean.toString(UserAccountEngine.getPatronSubscriptionCancelAtPeriodEnd());
        String userToken="";
        // With no signed-in user info, the token parameter is sent empty.
        if(UserAccountEngine.userInfo!=null){
            userToken=UserAccountEngine.userInfo.getToken();
        }
        // Builds version=2 followed by status, creation, expiry, platform, the
        // cancel-at-period-end flag and the token, e.g.
        // version=2&patron_subscription_status=1&...&authentication_token=abc.
        return String.format(Locale.getDefault(),"version=2&patron_subscription_status=%d&patron_subscription_created_at=%s&patron_subscription_expires_at=%s&patron_subscription_platform=%s&patron_subscription_cancelled_at_period_end=%s"
                +"&authentication_token=%s",patronStatus, patronSignUpDate, patronSubscriptionExpiry, patronPlatform,
                patronCancelledByUser, userToken);
    }

    //this method is no longer going to be used.
    private String getSubscriptionQueryParameterOld() {
        Date patronSignUpDate=UserAccountEngine.getPatronSubscriptionCreationDate();
        Date patronSubscriptionExpiry=UserAccountEngine.getPatronSubscriptionExpiryDate();
        String patronPlatform=UserAccountEngine.getPatronSubscriptionPlatform();
        String patronSignUpDateStr="";
        String patronSubscriptionExpiryStr="";
        String queryParameter="";

        if(patronSignUpDate!=null){
            patronSignUpDateStr= CommonUtils.getStringWithCommaFromDate(patronSignUpDate);
        }

        if(patronSubscriptionExpiry!=null){
            patronSubscriptionExpiryStr=CommonUtils.getStringWithCommaFromDate(patronSubscriptionExpiry);
        }
        if(patronPlatform.equalsIgnoreCase("ios")){
            patronPlatform="Apple";
        }
        else  if(patronPlatform.equalsIgnoreCase("android")){
            patronPlatform="Google";
        }
        else if(patronPlatform.equalsIgnoreCase("stripe")){
            patronPlatform="Stripe";
        }
        try {
            queryParameter=String.format(Locale.getDefault(),"patron_signup=%s&patron_expires=%s&patron_platform=%s",URLEncoder.encode(patronSignUpDateStr,"UTF-8"),URLEncoder.encode(patronSubscriptionExpiryStr,"UTF-8"),patronPlatform);
        }catch (UnsupportedEncodingException ex){
            //cant be.
            ex.printStackTrace();
            queryParameter="";
        }
        return  queryParameter;
    }
    private void loadPatronURL(){
        StringBuilder productPriceBuilder=new StringBuilder();
        String urlString="";
        // Each price is URL-encoded, because store prices can hold currency symbols, spaces or
        // commas, and then joined with commas. A price that fails to encode is left out.
        for(SkuDetails sdp:this.skuDetailsList){
            try {
                String formattedPrice = URLEncoder.encode(sdp.getPrice(), "UTF-8");
                productPriceBuilder.append(formattedPrice).append(",");
            }catch (UnsupportedEncodingException ex){
                ex.printStackTrace();
            }

        }
        // Drops the trailing comma. Example: "$1.99" and "$9.99" give
        // formatted_prices=%241.99,%249.99; an empty list leaves the parameter off entirely.
        if(productPriceBuilder.length()>0){
            productPriceBuilder.deleteCharAt(productPriceBuilder.length()-1);
            String priceString=productPriceBuilder.toString();
            urlString=patronURL+"?"+getSubscriptionQueryParameter()+"&formatted_prices="+priceString;

        }
        else {
            urlString=patronURL+"?"+getSubscriptionQueryParameter();
        }


        this.webView.loadUrl(urlString);
    }

    private void processProductQueryResult(int responseCode){
        this.displayLogs("processProductQueryResult");
        // Only code 0 loads the page; any other code shows the cannot-make-purchases dialog
        // instead.
        if(responseCode==0){
            loadPatronURL();
        }
        else {
            //present a dialog
            AlertDialog dialog=this.getDialogNeutral("",this.getString(R.string.cannot_make_purchases),this.getString(R.string.button_ok),null);
            dialog.show();
        }
    }
}
