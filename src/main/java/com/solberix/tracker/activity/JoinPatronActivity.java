/*
 * Shows the membership sign-up web page and turns taps on its product links into in-app purchases.
 * Unless the user is already an active patron, onCreate asks PatronSubscriptionEngine for the SKUs
 * in getProductInformation. The billing response returns as handler message 0, which stores
 * skuDetailsList and loads the page with product ids, prices and per-month prices as query
 * parameters. A tapped http(s) link whose host names a SKU starts a purchase, or a sign-in prompt
 * when there is no user. Purchase broadcasts pass through processMembershipState to UIHandler; the
 * activity finishes on success or once the user is an active patron.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class JoinPatronActivity extends SuperActivity {
    private WebView webView;
    private  View loadingView;
    private TextView loadingTextView;
    private String url;

    /**
     * Filled only when handler message 0 is handled; loadURL and getProductDetail both iterate it.
     */
    private List<SkuDetails> skuDetailsList;
    /**
     * Keys are the SKU ids queried from the store and define the product order; values are parsed
     * as integers by getFactor.
     */
    Map<String, String> productInformation;

    /**
     * Registered for the activity's whole life (onCreate to onDestroy), so purchase updates arrive
     * even while paused; a missing subscribe_status reads as 0 through getInt.
     */
    private final BroadcastReceiver purchaseMembershipStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayLogs("purchaseMembershipStateReceiver onReceive");
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                int status = bundle.getInt("subscribe_status");
                String statusData = bundle.getString("subscribe_data");
                processMembershipState(status, statusData);
            }
        }
    };

    /**
     * Registered only between onResume and onPause; closes the page once the user is active and a
     * patron, for example after signing in from the prompt below.
     */
    private final BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
                if(PatronSubscriptionEngine.isPatronSubscriber()) {
                    JoinPatronActivity.this.finish();
                }
            }
        }
    };


    /**
     * Built during construction and therefore tied to the main looper; billing and broadcast
     * callbacks post here so that UI work runs on that thread.
     */
    private final UIHandler handler =  new UIHandler(JoinPatronActivity.this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_patron);
        showLogs = true;

        // Subscribe to purchase update messages
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseMembershipStateReceiver,
                new IntentFilter("PatronPurchaseStateBroadcast"));

        productInformation = PatronSubscriptionEngine.getProductInformation();
        loadingView = findViewById(R.id.include_loading);
        loadingView.setBackgroundColor(Color.WHITE);
        loadingTextView = (TextView) findViewById(R.id.textView_loading);
        loadingView.findViewById(R.id.layout_progress).setBackgroundColor(Color.parseColor("#ffffff"));

        webView = (WebView)findViewById(R.id.webview_join_patron);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                displayLogs("shouldOverrideUrlLoading->"+urlString);
                boolean urlProcessed = false;
                Uri uri = Uri.parse(urlString);

                // http and https links stay in the WebView unless intercepted; any other scheme is
                // handed to the system.
                if(uri.getScheme().equalsIgnoreCase("http")
                        || uri.getScheme().equalsIgnoreCase("https")) {
                    // The restore marker may appear anywhere in the URL; it triggers a
                    // purchase-history query instead of navigation.
                    if(urlString.contains("com.gpapps.restorepurchase")) {
                        PatronSubscriptionEngine.instance().queryPurchaseHistory();
                        urlProcessed = true;
                    } else {
                        // Intercept the WebView call and get the data from action call-back.
                        SkuDetails selectedProduct = getProductDetail(uri.getHost());
                        if(selectedProduct != null) {
                            urlProcessed = true;
                            // Purchasing requires a signed-in user, and only a null userInfo is
                            // checked.
                            if(UserAccountEngine.userInfo == null) {
                                showShouldSignIn();
                            } else {
                                attemptPurchase(selectedProduct);
                            }
                        }
                    }
                } else { // Its external - then open it in the browser
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // The intent starts only if some app can handle it, but the URL counts as
                    // consumed either way, so the WebView never loads it.
                    if (webIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(webIntent);
                    }

                    urlProcessed = true;
                }

                return urlProcessed;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The loading overlay hides once any page finishes, including pages reached by
                // navigation.
                JoinPatronActivity.this.loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // url stays null when the extra is absent; loadURL uses it as given.
            url = extras.getString("join_patron_url");
        }

        loadingView.setVisibility(View.VISIBLE);

        // If user is already and active patron - then there is no point seeing this page
        if((UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
                && (PatronSubscriptionEngine.isPatronSubscriber())) {
            finish();
        } else {
            fetchProductsFromStore();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseMembershipStateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.applySkin();

        // Paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver,
                new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));

        // If user is already and active patron - then there is no point seeing this page
        if((UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
                && (PatronSubscriptionEngine.isPatronSubscriber())) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
    }

    /**
     * By this method set background on the main background.
     */
    @Override
    protected  void applySkin() {
        this.skinName = ApplicationPeriodTrackerLite.getSkin();
        this.setBackgroundById(R.id.layout_join_patron_titlebar);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean status = false;

        // Back steps through the WebView's history first and leaves the activity only when there
        // is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            status = true;
        } else {
            status = super.onKeyDown(keyCode, event);
        }

        return status;
    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void homeClick(View view) {
        this.onBackPressed();
    }

    private void fetchProductsFromStore() {
        displayLogs("fetchProductsFromStore");
        // Success is posted to the handler as message 0 with the result code and list; failure
        // shows a dialog and hides the loader directly from the callback.
        PatronSubscriptionEngine.instance().fetchProductsFromStore(getProductIds(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List skuDetailsList) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // The map packs both values into a single msg.obj, which UIHandler unpacks by
                    // these keys.
                    Map<String, Object> data = new HashMap<>();
                    data.put("result_code", responseCode);
                    data.put("sku_list", skuDetailsList);

                    Message msg = handler.obtainMessage(0, data);
                    msg.sendToTarget();
                } else {
                    JoinPatronActivity.this.getDialogNeutral(
                            "",
                            JoinPatronActivity.this.getString(R.string.activity_backup_custom_dialog_there_was),
                            JoinPatronActivity.this.getString(R.string.button_ok),
                    null);
                    JoinPatronActivity.this.loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds three comma-separated lists in the order skuDetailsList returns them and appends them
     * as query parameters. Each price is URL-encoded on its own, so a comma inside a price such as
     * "1,99 €" becomes %2C and does not break the list. For a 12-month SKU at 29,990,000 micros in
     * USD: 29.99 / 12 = 2.499…, formatted as "$2.50" in a US default locale, then encoded as
     * "%242.50".
     */
    private void loadURL() {
        displayLogs("loadURL");

        StringBuilder productIdBuilder = new StringBuilder();
        StringBuilder priceBuilder = new StringBuilder();
        StringBuilder perMonthPriceBuilder = new StringBuilder();

        String price;
        String sku;
        long priceMacros;
        String currencyCode;
        int factor;
        double unitPrice;
        Currency currency;
        NumberFormat formatter;
        double priceAfterFactor = 0;
        String perMonthPrice;

        for(SkuDetails skuDetails : skuDetailsList) {
            try {
                sku = skuDetails.getSku();
                productIdBuilder.append(skuDetails.getSku());
                productIdBuilder.append(",");

                price = skuDetails.getPrice();
                priceBuilder.append(URLEncoder.encode(price, "UTF-8"));
                priceBuilder.append(",");

                priceMacros = skuDetails.getPriceAmountMicros();
                unitPrice = ((float) priceMacros / 1000000);
                factor = this.getFactor(sku);
                // The factor is the month count from productInformation, so the result is a
                // per-month price.
                priceAfterFactor = unitPrice / factor;
                currencyCode = skuDetails.getPriceCurrencyCode();
                currency = Currency.getInstance(currencyCode);
                // Uses the device locale's layout with the SKU's own currency.
                formatter = NumberFormat.getCurrencyInstance();
                formatter.setCurrency(currency);
                perMonthPrice = formatter.format(priceAfterFactor);

                perMonthPriceBuilder.append(URLEncoder.encode(perMonthPrice, "UTF-8"));
                perMonthPriceBuilder.append(",");

                // Forces logging on, so each per-month price is logged.
                showLogs = true;
                displayLogs("perMonthPrice->"+perMonthPrice);
            } catch(UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }

        // Runs only when at least one SKU was listed; the trailing comma is removed from each
        // list; with no SKUs, the url is loaded bare.
        if(productIdBuilder.length() > 0) {
            productIdBuilder = productIdBuilder.deleteCharAt(productIdBuilder.length() - 1);
            priceBuilder = priceBuilder.deleteCharAt(priceBuilder.length() - 1);
            perMonthPriceBuilder = perMonthPriceBuilder.deleteCharAt(perMonthPriceBuilder.length() - 1);

            String encodedId = productIdBuilder.toString();
            String encodedPrice = priceBuilder.toString();
            String encodedPricePerMonth = perMonthPriceBuilder.toString();
            // 1 asks the page to show the free trial, and 0 once the user has used it.
            int showFreeTrial = (UserAccountEngine.getPatronSubscriptionAndroidFreeTrialUsed() ? 0 : 1);

            String params = String.format(Locale.getDefault(), "product_ids=%s&formatted_prices=%s&formatted_per_month_prices=%s&show_free_trial=%d",
                    encodedId, encodedPrice,
                    encodedPricePerMonth, showFreeTrial);

            // Joined with "?", so the base url is expected to have no query string of its own.
            url = url + "?" + params;
        }

        displayLogs("loadURL->"+url);
        webView.loadUrl(url);
    }

    /** Returns the number of months the given product covers. */
    private int getFactor(String idKey) {
        return Integer.valueOf(productInformation.get(idKey));
    }

    private List<String> getProductIds() {
        return new ArrayList<>(productInformation.keySet());
    }

    /**
     * Compares case-insensitively and returns the first match, or null when the id is not a known
     * SKU.
     */
    private SkuDetails getProductDetail(String productId) {
        SkuDetails skuDetails = null;

        for(SkuDetails tempSkuDetails : skuDetailsList) {
            if(tempSkuDetails.getSku().equalsIgnoreCase(productId)) {
                skuDetails = tempSkuDetails;
                break;
            }
        }

        return skuDetails;
    }

    private void attemptPurchase(SkuDetails selectedProductDetails) {
        displayLogs("attemptPurchase->Purchasing");
        // Only the loader text changes here; the loader stays hidden until processPurchaseProgress
        // shows it.
        loadingTextView.setText(R.string.purchasing);
        PatronSubscriptionEngine.instance().startPurchase(JoinPatronActivity.this, selectedProductDetails);
    }

    private void showShouldSignIn() {
        displayLogs("showShouldSignIn");
        AlertDialog.Builder builder = new AlertDialog.Builder(JoinPatronActivity.this);
        String text = JoinPatronActivity.this.getString(R.string.login_to_proceed);
        builder.setMessage(text);
        builder.setNeutralButton(JoinPatronActivity.this.getString(R.string.button_cancel), null);

        builder.setNegativeButton(JoinPatronActivity.this.getString(R.string.login_to_existing),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(JoinPatronActivity.this, ActivityLogIn.class);
                        intent.putExtra("loaded_from_settings", false);
                        // Login and sign-up both use request code 10001; onActivityResult does
                        // nothing beyond super, and the sign-in is picked up by
                        // userStateChangeReceiver and onResume.
                        JoinPatronActivity.this.startActivityForResult(intent, 10001);
                    }
                }
        );

        builder.setPositiveButton(JoinPatronActivity.this.getString(R.string.create_new_account),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    Intent signUpIntent = new Intent(JoinPatronActivity.this, ActivityNewAccount.class);
                    signUpIntent.putExtra("loaded_from_settings", true);
                    JoinPatronActivity.this.startActivityForResult(signUpIntent, 10001);
                    }
                }
        );

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Maps broadcast states to handler messages. State 3 becomes message 3 (success, which
     * finishes) and state 4 becomes message 4, carrying statusData as JSON text. Every other state
     * becomes message 2, carrying the state as progress.
     */
    private void processMembershipState(int state, String statusData) {
        displayLogs("processMembershipState");
        switch (state) {
            case 3:
                Message msg = handler.obtainMessage(3, state);
                msg.sendToTarget();
                break;
            case 4:
                msg = handler.obtainMessage(4, statusData);
                msg.sendToTarget();
                break;
            default:
                // The state is boxed into msg.obj, so a non-null obj reaches the handler even for
                // state 0.
                msg = handler.obtainMessage(2, state);
                msg.sendToTarget();
                break;
        }
    }

    /**
     * State 1 shows the subscribing text, and every other state shows purchasing; either way the
     * loader becomes visible.
     */
    private void processPurchaseProgress(int state) {
        displayLogs("processPurchaseProgress");
        String progressMessage = this.getString(R.string.purchasing);

        switch (state) {
            case 1:
                progressMessage = this.getString(R.string.subscribing);
                break;
            default:
                progressMessage = JoinPatronActivity.this.getString(R.string.purchasing);
                break;
        }

        Log.d("**** DetailsActivity","message->"+progressMessage);
        loadingTextView.setText(progressMessage);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void processPurchaseResult() {
        displayLogs("processPurchaseResult");
        JoinPatronActivity.this.finish();
    }

    /**
     * A null message only hides the loader, and no dialog is shown.
     */
    private void processPurchaseError(String errorMessage) {
        displayLogs("processPurchaseError");
        loadingView.setVisibility(View.GONE);

        if (errorMessage != null) {
            final AlertDialog errorDialog = getDialogNeutral(
                    "",
                    errorMessage,
                    this.getString(R.string.button_ok),
                    null
            );

            errorDialog.show();
        }
    }

    private void processProductQueryResult(int result)  {
        displayLogs("processProductQueryResult");
        // Only an OK result loads the page; any other result shows a cannot-purchase dialog and
        // leaves the loader up.
        if (result == BillingClient.BillingResponse.OK) {
            loadURL();
        } else {
            final AlertDialog errorDialog = JoinPatronActivity.this.getDialogNeutral(
                    "",
                    JoinPatronActivity.this.getString(R.string.cannot_make_purchases),
                    JoinPatronActivity.this.getString(R.string.button_ok),
                    null
            );

            errorDialog.show();
        }
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a finished activity alive.
     * Messages arriving after collection are dropped, and so is any message without an obj.
     */
    private static class UIHandler extends Handler {

        WeakReference<JoinPatronActivity> parentRef;

        public UIHandler(JoinPatronActivity parent) {
            parentRef = new WeakReference<>(parent);
        }

        public void handleMessage(Message msg) {
            JoinPatronActivity parent = parentRef.get();

            if (parent != null) {
                Object obj = msg.obj;

                if (obj != null) {
                    parent.displayLogs("handleMessage->"+obj);
                    if(msg.what == 3) {  // If Purchase is successfully performed
                        parent.processPurchaseResult();
                    } else if(msg.what == 0) { // Product query result - load the page with the product data.
                        Map<String, Object> data = (Map) obj;
                        // The result code is read back through toString, so any boxed number
                        // works.
                        int result = Integer.valueOf(data.get("result_code").toString());
                        List skuDetailsList = (List) data.get("sku_list");
                        parent.skuDetailsList = (List) data.get("sku_list");
                        parent.processProductQueryResult(result);
                    } else if(msg.what == 4) { // Purchase error
                        // statusData is parsed as JSON, and its error_message field becomes the
                        // dialog text.
                        JSONObject dataObject = CommonUtils.convertToJSONObject(obj.toString());
                        String showMessage = CommonUtils.getStringValue("error_message", dataObject);
                        parent.processPurchaseError(showMessage);
                    } else if(msg.what == 2) {
                        // The progress state is parsed from its string form and passed on as an
                        // int.
                        int status = Integer.valueOf(obj.toString());
                        parent.processPurchaseProgress(status);
                    }
                }
            }
        }
    }

}
