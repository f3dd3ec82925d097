/*
 * Runs subscription purchases through the Play Billing client, confirms each purchase with the
 * app's server, and reports progress to the UI through local broadcasts. Each public billing entry
 * point wraps its call in a Runnable and passes it to executeServiceRequest. That method runs it
 * at once when a connection is up, or opens a connection first and runs it once setup succeeds.
 * Purchases from the purchase flow or from the two queries all reach onPurchasesUpdated, which
 * posts each one to the server; the reply arrives on the main-thread RequestHandler, which parses
 * it and broadcasts success or an error. One shared instance holds the client, the connection flag
 * and the pending server request, while static helpers build the remove-ads row and resolve
 * remote-config keys for patron links and product factors.
 */
package com.solberix.tracker.engines;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.ViewGenerator;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the PurchasesUpdatedListener for every client it builds, so results of launchBillingFlow
 * come back through onPurchasesUpdated on this same object.
 */
public class PatronSubscriptionEngine implements PurchasesUpdatedListener {

    /**
     * Replaced by a fresh client on every startServiceConnection call, so it is null until the
     * first billing request.
     */
    private BillingClient billingClient;
    /**
     * Set true only in the setup callback when the response is OK; set false on disconnect or in
     * stopEngine, which makes the next request reconnect.
     */
    private boolean hasStartedBillingConnection;

    /**
     * Static and bound to the main looper, so server replies are handled on the UI thread; the
     * nested handler reaches the engine through instance() rather than holding a reference.
     */
    private static final RequestHandler requestHandler = new RequestHandler(Looper.getMainLooper());
    /**
     * Holds the most recent server submission so stopEngine can cancel it; the handler sets it
     * back to null once any reply or cancellation arrives.
     */
    private NetworkRequest submitPurchaseTask;

    //MARK: static variables
    public static final int  STATUS_PURCHASING = 0;
    /**
     * The STATUS_ values, including STATUS_PURCHASING just above, travel as the int extra
     * "subscribe_status" of the state broadcast.
     */
    public static final int  STATUS_SUBSCRIBING = 1;
    public static final int  STATUS_QUERYING = 2;
    public static final int  STATUS_SUCCESS = 3;
    public static final int  STATUS_ERROR = 4;

    //Broadcast receiver names
    public static final String PATRON_PURCHASE_STATE_BROADCAST = "PatronPurchaseStateBroadcast";
    /**
     * Every status change is sent under the state name, while the finish broadcast goes out only
     * after the server confirms an active subscription.
     */
    public static final String PATRON_PURCHASE_FINISH_BROADCAST = "PatronPurchaseFinishBroadcast";

    public static final int HANDLE_PRODUCT_QUERY_TASK = 0;
    public static final int HANDLE_PRODUCT_QUERY_ERROR_TASK = 1;
    public static final int HANDLE_PURCHASE_PROGRESS_TASK = 2;
    public static final int HANDLE_PURCHASE_SUCCESS_TASK = 3;
    public static final int HANDLE_PURCHASE_ERROR_TASK = 4;

    /**
     * Created lazily on the first call to instance() and shared from then on, including by the
     * static RequestHandler.
     */
    private static PatronSubscriptionEngine instance;

    //MARK: Singleton accessor
    public static PatronSubscriptionEngine instance() {
        if (instance == null) {
            instance = new PatronSubscriptionEngine();
        }

        return instance;
    }

    //MARK: Implementation
    public void stopEngine() {
        // Resets the connection flag only when a client exists; with no client the flag is already
        // false, so the next request still triggers startServiceConnection.
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "stopEngine->");
        if (billingClient != null) {
            billingClient.endConnection();
            hasStartedBillingConnection = false;
        }

        if (submitPurchaseTask != null) {
            submitPurchaseTask.cancel(true);
            submitPurchaseTask = null;
        }
    }

    public void startServiceConnection(final Runnable executeOnSuccess) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "startServiceConnection->");
        // Builds a new client each time and registers this engine as its purchase listener before
        // connecting.
        billingClient = BillingClient.newBuilder(CommonUtils.getCommonContext()).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                // Only an OK setup marks the engine connected and runs the deferred request. Any
                // other code leaves the request unrun and broadcasts nothing, so a caller that
                // already sent PURCHASING or QUERYING hears no further state.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // The billing client is ready. You can query purchases here.
                    hasStartedBillingConnection = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                hasStartedBillingConnection = false;
            }
        });
    }

    /**
     * Hands results straight to the caller's listener; unlike the purchase paths, it sends no
     * broadcast.
     */
    public void fetchProductsFromStore(final List<String> skuList, final SkuDetailsResponseListener listener) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "fetchProductsFromStore->");
        Runnable queryRequest = new Runnable() {
            public void run() {
                SkuDetailsParams params = getProductParams(skuList);
                billingClient.querySkuDetailsAsync(params, listener);
            }
        };

        executeServiceRequest(queryRequest);
    }

    public void startPurchase(final Activity activity, final SkuDetails selectedProduct) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "startPurchase->");
        // PURCHASING is broadcast before the connection check, so the UI sees it even when the
        // flow is launched later from the setup callback.
        broadcastSubscribeState(STATUS_PURCHASING, null);
        Runnable purchaseFlowRequest = new Runnable() {
            public void run() {
                // The flow is launched only when the device supports subscriptions; otherwise
                // nothing more happens. The purchase outcome itself arrives later through
                // onPurchasesUpdated.
                if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK) {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(selectedProduct)
                            .build();
                    billingClient.launchBillingFlow(activity, flowParams);
                }
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    public void queryPurchaseHistory() {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "queryPurchaseHistory->");
        // QUERYING goes out first. An OK response with an empty list then loops over nothing, so
        // no later state follows it.
        broadcastSubscribeState(STATUS_QUERYING, null);
        Runnable purchaseHistoryRequest = new Runnable() {
            public void run() {
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                        if (responseCode == BillingClient.BillingResponse.OK && purchasesList != null) {
                            // Routing history through onPurchasesUpdated makes each past
                            // subscription be submitted to the server again, exactly like a fresh
                            // purchase.
                            onPurchasesUpdated(BillingClient.BillingResponse.OK, purchasesList);
                        } else {
                            processFailedPurchase(responseCode);
                        }
                    }
                });
            }
        };

        executeServiceRequest(purchaseHistoryRequest);
    }

    public void queryCachedPurchases() {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "queryCachedPurchases->");
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // Unlike the history query this call is synchronous and reads what the billing
                // client has cached, so the result is processed within the same run.
                Purchase.PurchasesResult subscriptionResult
                        = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (subscriptionResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                    onPurchasesUpdated(BillingClient.BillingResponse.OK, subscriptionResult.getPurchasesList());
                } else {
                    Log.e("SubscriptionEngine", "Got an error response trying to query subscription purchases");
                    processFailedPurchase(subscriptionResult.getResponseCode());
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "onPurchasesUpdated->" + purchases);
        // A null list is treated as a failure even when the code is OK, and every non-OK code,
        // including a user cancelling the flow, goes to processFailedPurchase.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Process the result.
                processPurchase(purchase);
            }
        } else {
            processFailedPurchase(responseCode);
        }
    }

    /**
     * Callers cannot assume the request has run on return: when not connected, it runs later from
     * onBillingSetupFinished, or never if setup fails.
     */
    private void executeServiceRequest(Runnable runnable) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "executeServiceRequest->");
        if (hasStartedBillingConnection) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    private SkuDetailsParams getProductParams(List<String> skuList) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "getProductParams->" + skuList);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Always requests the subscription type, so only subscription SKUs in the list return
        // details.
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        return params.build();
    }

    private void processPurchase(Purchase purchase) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "processPurchase->");
        // Broadcasts SUBSCRIBING once for each purchase; with several purchases the field keeps
        // only the last request started.
        broadcastSubscribeState(STATUS_SUBSCRIBING, null);

        //Submit purchase information to server
        submitPurchaseTask = submitPurchaseInformation(purchase);
    }

    private void processFailedPurchase(int responseCode) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "processFailedPurchase->" + responseCode);
        String errorMessage;
        // Code 100 maps to the no-purchases message. Any other code gets its number appended, so
        // code 6 yields the processing error text followed by " Error Code: 6".
        if (responseCode == 100) {
            errorMessage = CommonUtils.getStringOfId(R.string.no_purchases_found);
        } else {
            errorMessage = CommonUtils.getStringOfId(R.string.processing_subscription_error) + " Error Code: " + responseCode;
        }

        sendWrongResponse(errorMessage);
    }

    private NetworkRequest submitPurchaseInformation(Purchase purchaseDetails){
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "submitPurchaseInformation->");
        //Get Url
        NetworkRequest request = null;
        String data = "";
        String token;
        // Without user info an empty token is encoded and the request is still sent.
        if (UserAccountEngine.userInfo != null)
            token = UserAccountEngine.userInfo.getToken();
        else
            token = "";

        try {
            String urlPath = CommonUtils.getHostServer() + "api/v2/patron/subscribe.json";

            // The body is form-encoded; token, purchase token and order id are URL-encoded as
            // UTF-8, while package name and SKU are appended unencoded.
            data = "subscription[platform]=android&token=" + URLEncoder.encode(token, "UTF-8")
                + "&subscription[purchase_token]=" + URLEncoder.encode(purchaseDetails.getPurchaseToken(), "UTF-8")
                + "&subscription[order_id]=" + URLEncoder.encode(purchaseDetails.getOrderId(), "UTF-8")
                + "&subscription[package_name]=" + CommonUtils.getAppSpecificPackageName()
                + "&subscription[product_id]=" + purchaseDetails.getSku();

            // The reply is delivered as a Message to requestHandler rather than returned here.
            request = new NetworkRequest(requestHandler);
            request.execute(new GeneralHttpClient(urlPath, data, "POST", "subscribe"));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return request;
    }

    private static class RequestHandler extends Handler {

        public RequestHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            // A cancelled request skips parsing, but the pending-task field is cleared in both
            // cases. msg.obj is read as a map carrying "http_status", "request_name" and
            // "input_stream".
            if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                Map<String, Object> resp = (Map) msg.obj;
                int status = Integer.valueOf(resp.get("http_status").toString());
                String.valueOf(resp.get("request_name"));
                // Only HTTP 200 or 201 passes the body on for parsing; any other status gives a
                // fixed error message.
                if (status == 200 || status == 201) {
                    String line = resp.get("input_stream").toString();
                    PatronSubscriptionEngine.instance().sendCorrectResponse(line);
                } else {
                    PatronSubscriptionEngine.instance().sendWrongResponse("There was a problem subscribing.");
                }
            }

            // Clearing the field keeps stopEngine from cancelling a request that has already
            // finished.
            PatronSubscriptionEngine.instance().submitPurchaseTask = null;
        }
    }

    private void sendCorrectResponse(String response) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "sendCorrectResponse->" + response);
        JSONObject jsonRes = CommonUtils.convertToJSONObject(response);
        // If the body is not valid JSON, nothing is broadcast, so the UI stays on SUBSCRIBING.
        if (jsonRes != null) {
            try {
                if (jsonRes.getBoolean("success")) {
                    JSONObject data = jsonRes.getJSONObject("data");
                    JSONObject jsonPatronInfo = data.getJSONObject("patron_info");
                    // The status is read from data.patron_info.patron_subscription_status, and any
                    // missing key throws JSONException, which becomes an error carrying the
                    // exception's message.
                    int status = jsonPatronInfo.getInt("patron_subscription_status");
                    // Status 1 stores the patron info, registers the device, then sends SUCCESS
                    // followed by the finish broadcast. Status 2 sends the expired-subscription
                    // error, and any other value sends nothing.
                    if (status == 1) { //active subscription
                        UserAccountEngine.setPatronInformation(CommonUtils.getMapOfJSonInStringKeys(jsonPatronInfo));
                        UserAccountEngine.registerDeviceToServer();
                        broadcastSubscribeState(STATUS_SUCCESS, null);
                        broadcastSubscriptionFinish();
                    } else if (status == 2) { //expired subscription
                        sendWrongResponse(CommonUtils.getCommonContext().getString(R.string.patron_expired_subscription));
                    }
                } else {
                    sendWrongResponse(jsonRes.getString("error_message"));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                sendWrongResponse(ex.getLocalizedMessage());
            }
        }
    }

    private void sendWrongResponse(String errorResponseMessage) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "sendWrongResponse->" + errorResponseMessage);
        String errorMessageString = null;
        // Wraps the text as a JSON object under "error_message". If that object cannot be built,
        // ERROR is broadcast with no "subscribe_data" extra.
        JSONObject data = CommonUtils.createJSONObject("error_message", errorResponseMessage);
        if (data != null) {
            errorMessageString = data.toString();
        }

        broadcastSubscribeState(STATUS_ERROR, errorMessageString);
    }

    private void broadcastSubscribeState(int status, String data) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "broadcastSubscribeState->");
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "state->" + status);
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "data->" + data);
        Intent intent = new Intent(PATRON_PURCHASE_STATE_BROADCAST);
        intent.putExtra("subscribe_status", status);
        // "subscribe_data" is attached only when non-null, so receivers must allow for it being
        // absent.
        if (data != null) {
            intent.putExtra("subscribe_data", data);
        }

        LocalBroadcastManager.getInstance(CommonUtils.getCommonContext()).sendBroadcast(intent);
    }

    private void broadcastSubscriptionFinish() {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "broadcastSubscriptionFinish->");
        Intent intent = new Intent(PATRON_PURCHASE_FINISH_BROADCAST);
        LocalBroadcastManager.getInstance(CommonUtils.getCommonContext()).sendBroadcast(intent);
    }

    public static boolean isPatronSubscriber() {
        // Reads only the locally stored patron status, with no call to billing or the server.
        return UserAccountEngine.getPatronStatus() == UserAccountEngine.PTPatronStatus.PTPatronStatusActive;
    }

    public static View getRemoveAdsView(final Activity activity, Handler clickHandler) {
        View adView = ViewGenerator.generateRowViewWithTag(activity, R.layout.layout_remove_ads, null);
        TextView textView = adView.findViewById(R.id.textView_remove_ads);
        // The text row shows only when the remote flag "ad_text_hide" is 0 and the app mode is not
        // 2; otherwise it is emptied and set to GONE.
        if ((CommonUtils.getFirebaseRemoteLongValue("ad_text_hide") == 0) && (ApplicationPeriodTrackerLite.getAppMode() != 2)) {
            String adText = CommonUtils.getFirebaseRemoteStringValue("ad_text");
            // The remote text is replaced with the localized string only when it is the stock
            // English phrase (compared ignoring case) and the device language is not English.
            if (!CommonUtils.isLanguageEnglish() && adText.equalsIgnoreCase("Say goodbye to ads.")) {
                adText = CommonUtils.getStringOfId(R.string.patron_goodbye_ads);
            }

            String join = CommonUtils.getStringOfId(R.string.go_premium);
            // Joins with one space, so "Say goodbye to ads." and a join text J become "Say goodbye
            // to ads. J". The span range is then looked up for J inside that combined string.
            adText = String.format(Locale.getDefault(), "%s %s", adText, join);
            SpannableString spStr = new SpannableString(adText);
            Pair<Integer, Integer> indexes = CommonUtils.getStartIndexOfString(join, spStr.toString());
            if (indexes != null) {
                // Colour and click span cover the same range, and the click is routed to
                // clickHandler. If the join text is not found, the row is shown without a link.
                spStr = CommonUtils.highlightWithColor(spStr, Color.rgb(122, 158, 54), indexes.first, indexes.second);
                spStr = CommonUtils.makeLinkClickable(spStr, indexes.first, indexes.second, clickHandler);
            }

            textView.setText(spStr);
            // LinkMovementMethod is needed for the clickable span to receive taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setVisibility(View.VISIBLE);

        } else {
            textView.setText("");
            textView.setVisibility(View.GONE);
        }
        return adView;
    }

    public static String getJoinPatronURL(String sourceName) {
        // Holds a remote-config key, not a language. English users get a key chosen by sourceName,
        // with unknown sources falling back to the homepage key.
        String language = "join_patron_homepage_url";
        if (CommonUtils.isLanguageEnglish()) {
            switch (sourceName) {
                case "home_page":
                    language = "join_patron_homepage_url";
                    break;
                case "calendar":
                    language = "join_patron_calendar_url";
                    break;
                case "charts":
                    language = "join_patron_charts_url";
                    break;
                case "ads":
                    language = "join_patron_ads_url";
                    break;
                case "settings":
                    language = "join_patron_settings_url";
                    break;
                case "ttc_chart":
                    language = "join_patron_ttc_chart_url";
                    break;
                case "ttc_notifications":
                    language = "join_patron_ttc_notifications_url";
                    break;
                default:
                    break;
            }
        } else {
            // Non-English users get a key chosen by language code, and sourceName is ignored. The
            // checks run in order and the first substring match wins, so "de" resolves to the
            // German key, and any unlisted code falls back to the homepage key.
            language = Locale.getDefault().getLanguage();
            if (language.contains("zh-rTW")) {
                language = "join_patron_ch_trad_url";
            } else if (language.contains("zh")) {
                language = "join_patron_ch_simplified_url";
            } else if (language.contains("nl")) {
                language = "join_patron_dutch_url";
            } else if (language.contains("fr")) {
                language = "join_patron_french_url";
            } else if (language.contains("de")) {
                language = "join_patron_german_url";
            } else if (language.contains("it")) {
                language = "join_patron_italian_url";
            } else if (language.contains("ja")) {
                language = "join_patron_japanese_url";
            } else if (language.contains("ko")) {
                language = "join_patron_korean_url";
            } else if (language.contains("pt")) {
                language = "join_patron_portuguese_url";
            } else if (language.contains("ru")) {
                language = "join_patron_russian_url";
            } else if (language.contains("es")) {
                language = "join_patron_spanish_url";
            } else if (language.contains("sv")) {
                language = "join_patron_swedish_url";
            } else {
                language = "join_patron_homepage_url";
            }
        }

        // Returns the remote-config value stored under the chosen key, not the key itself.
        return CommonUtils.getFirebaseRemoteStringValue(language);
    }

    public static String getPatronMemberURL() {
        String language;
        // English users keep this default key; other languages use the same ordered substring
        // checks as getJoinPatronURL, with member-page keys.
        String firPatronURL = "join_patron_patron_member_home_url";
        if (!CommonUtils.isLanguageEnglish()) {
            language = Locale.getDefault().getLanguage();
            if (language.contains("zh-rTW")) {
                firPatronURL = "patron_member_ch_trad_url";
            } else if (language.contains("zh")) {
                firPatronURL = "patron_member_ch_simplified_url";
            } else if (language.contains("nl")) {
                firPatronURL = "patron_member_dutch_url";
            } else if (language.contains("fr")) {
                firPatronURL = "patron_member_french_url";
            } else if (language.contains("de")) {
                firPatronURL = "patron_member_german_url";
            } else if (language.contains("it")) {
                firPatronURL = "patron_member_italian_url";
            } else if (language.contains("ja")) {
                firPatronURL = "patron_member_japanese_url";
            } else if (language.contains("ko")) {
                firPatronURL = "patron_member_korean_url";
            } else if (language.contains("pt")) {
                firPatronURL = "patron_member_portuguese_url";
            } else if (language.contains("ru")) {
                firPatronURL = "patron_member_russian_url";
            } else if (language.contains("es")) {
                firPatronURL = "patron_member_spanish_url";
            } else if (language.contains("sv")) {
                firPatronURL = "patron_member_swedish_url";
            } else {
                firPatronURL = "join_patron_patron_member_home_url";
            }
        }

        return CommonUtils.getFirebaseRemoteStringValue(firPatronURL);
    }

    public static Map<String,String> getProductInformation() {
        Map<String,String> factorInfo = new HashMap<>();
        String productIds = CommonUtils.getFirebaseRemoteStringValue("patron_product_ids");
        String productFactors = CommonUtils.getFirebaseRemoteStringValue("patron_product_factor");
        // If either remote string is null or empty, an empty map is returned.
        if (productIds != null && productIds.length() > 0 && productFactors != null && productFactors.length() > 0) {
            String[] ids = productIds.split(",");
            String[] factors = productFactors.split(",");
            // Ids and factors are paired by position: "a,b" with "1,2" gives {a=1, b=2}. A
            // repeated id keeps the factor from its last position.
            for (int i = 0; i < ids.length; i++) {
                factorInfo.put(ids[i], factors[i]);
            }
        }

        return factorInfo;
    }
}
