package com.solberix.tracker.social.activity;

import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that each build one request to the social API, start it on a
 * PerformNetworkRequest and return that request so the caller can keep or cancel it. Results come
 * back through a SocialWebServiceHandler bound to the main looper, so callbacks run on the UI
 * thread. Each callback gets a request name that tells the caller which call finished.
 */
public class SocialWebServiceManager {

    /**
     * This is read once, when the class is first loaded, and every URL below is built by putting a
     * path straight after it. It must therefore end with a slash. A later change to the host
     * setting is not seen by this class.
     */
    private static String hostServer = CommonUtils.getHostServer();


    /**
     * Copies the top-level entries of a JSON object into a map. Nested objects and arrays stay as
     * JSONObject and JSONArray values, not maps. A null object gives null, not an empty map. An
     * object with no keys gives an empty map.
     */
    public static Map<Object, Object> getMapOfJSonObject(JSONObject obj) {
        Map<Object, Object> mapObject = null;
        if (obj != null) {
            Iterator<String> keys = obj.keys();
            if (keys != null) {
                mapObject = new HashMap<Object, Object>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // opt never throws, and an explicit JSON null is stored as the library's null
                    // marker, not as Java null.
                    Object value = obj.opt(key.toString());
                    mapObject.put(key, value);
                }
            }
        }
        return mapObject;
    }


    /**
     * GET of the groups the user has blocked. A 200 status hands the callback a list of
     * SocialGroup, one per array entry, in server order.
     */
    public static PerformNetworkRequest fetchBlockedGroups(SocialWebServiceManagerCallback callbackAssigned) throws UnsupportedEncodingException {

        String params = null;

        // The format call has no arguments, so this is a fixed query string.
        final String qParams = String.format("?max_post_types_group=1");

        String urlString = hostServer + "api/v2/groups/blocked.json" + qParams;

        SocialWebServiceHandler fetchMyGroupsHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                // A cancelled request reports nothing, neither success nor failure, so a caller
                // that cancels must not wait for a callback.
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

                    if (resp != null && resp.getStatusCode() == 200) {
                        ArrayList<SocialGroup> myGroups = new ArrayList<>();

                        try {

                            // The body must be a top-level JSON array. A null array or a missing
                            // "group" key throws, and the catch below turns that into
                            // requestFailed.
                            JSONArray response = resp.getArrayResponse();

                            for (int i = 0; i < response.length(); i++){
                                Map<Object, Object> groupMap = getMapOfJSonObject(response.getJSONObject(i).getJSONObject("group"));
                                myGroups.add(new SocialGroup(groupMap));
                            }

                            if (this.getCallback() != null) {
                                this.getCallback().requestComplete(myGroups, "fetchBlockedGroups");
                            }
                        } catch (Exception e) {
                            if (this.getCallback() != null) {
                                this.getCallback().requestFailed(null, "fetchBlockedGroups");
                            }
                        }
                    } else {
                        if (this.getCallback() != null) {
                            this.getCallback().requestFailed(null, "fetchBlockedGroups");
                        }
                    }
                }

            }
        };

        // The callback is attached before execute, so a response that comes back quickly still
        // finds it set.
        fetchMyGroupsHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchMyGroupsHandler);
        // The client request name differs from the name passed to the callback
        // ("fetchBlockedGroups"). Callers match on the callback name.
        netRequest.execute(new SocialHttpClient(urlString, params, "GET", "fetchMyGroups"));

        return netRequest;
    }




    /**
     * GET of FAQ entries for a language. A null language still sends "?language=" with an empty
     * value.
     */
    public static PerformNetworkRequest getFAQInformation(String systemLang, SocialWebServiceManagerCallback callbackAssigned) {

        String qParams = "?language=";
        if (systemLang != null) qParams += systemLang;

        String urlString = hostServer + String.format("api/v2/faqs.json%s", qParams);

        SocialWebServiceHandler getFAQInformationHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

                    if (resp != null && resp.getStatusCode() == 200) {

                        // The callback gets a list of maps, each with "question" and "answer"
                        // keys.
                        ArrayList<Map<String, String>> faqInfo = new ArrayList<>();
                        Log.d("getFAQInformation", "faqInfo->" + faqInfo);

                        try {
                            JSONArray response = resp.getArrayResponse();

                            // A null array gives an empty list and still counts as success.
                            if (response != null) {
                                for (int i = 0; i < response.length(); i++) {

                                    // An entry with no "faq" object, or no question or answer
                                    // string, throws here. The catch below then sends neither
                                    // requestComplete nor requestFailed, so the caller gets no
                                    // callback.
                                    JSONObject obj = response.getJSONObject(i).getJSONObject("faq");

                                    String question = obj.getString("question");
                                    String answer = obj.getString("answer");

                                    Log.d("SocialWebServiceManager", "getFAQInformation->question->" + question);
                                    Log.d("SocialWebServiceManager", "getFAQInformation->answer->" + answer);

                                    Map<String, String> map = new HashMap<>();
                                    map.put("question", question);
                                    map.put("answer", answer);

                                    faqInfo.add(map);
                                }
                            }

                            if (this.getCallback() != null) {
                                this.getCallback().requestComplete(faqInfo, "getFAQInformation");
                            }

                        } catch (JSONException e) {

                        }
                    } else {
                        if (this.getCallback() != null) {
                            this.getCallback().requestFailed(null, "getFAQInformation");
                        }
                    }
                }
            }
        };

        getFAQInformationHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(getFAQInformationHandler);
        netRequest.execute(new SocialHttpClient(urlString, null, "GET", "getFAQInformation"));

        return netRequest;
    }

    /**
     * GET of the TTC category groups plus a default group. On success the callback gets a map with
     * "default_group" (a SocialGroup) and "ttc_groups" (a list of SocialGroup).
     */
    public static PerformNetworkRequest getTTCCaregoryGroups(SocialWebServiceManagerCallback callbackAssigned) {

        String params = null;

        String qParams = String.format("?max_post_types_group=1");

        String urlString = hostServer + "api/v2/groups/ttc_category_groups.json" + qParams;

        SocialWebServiceHandler getTTCGroupIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

                    if (resp != null && resp.getStatusCode() == 200) {
                        Map<Object, Object> response = resp.getBody();
                        // If the body map itself is null, this throws inside the handler and no
                        // callback is made.
                        JSONObject objData = (JSONObject) response.get("add_data");

                        // A missing "add_data" is reported as a failure, not as empty data.
                        if (objData != null) {
                            // The optJSONObject calls are chained, so a missing "default_group"
                            // throws a NullPointerException here. A missing inner "group" gives a
                            // null map to SocialGroup.
                            Map<Object, Object> map = getMapOfJSonObject(objData.optJSONObject("default_group").optJSONObject("group"));
                            SocialGroup defaultGroup = new SocialGroup(map);

                            JSONArray groups = objData.optJSONArray("groups");
                            ArrayList<SocialGroup> ttcCategoryGroups = new ArrayList<>();

                            // A missing "groups" array gives an empty list. A non-object entry
                            // returns null from optJSONObject, so the next call on it throws.
                            for (int i = 0; groups != null && i < groups.length(); i++) {
                                Map<Object, Object> mapTemp = getMapOfJSonObject(groups.optJSONObject(i).optJSONObject("group"));
                                ttcCategoryGroups.add(new SocialGroup(mapTemp));
                            }

                            Map<String, Object> data = new HashMap<>();
                            data.put("default_group", defaultGroup);
                            data.put("ttc_groups", ttcCategoryGroups);

                            if (this.getCallback() != null) {
                                this.getCallback().requestComplete(data, "getTTCCaregoryGroups");
                            }
                        } else {
                            if (this.getCallback() != null) {
                                this.getCallback().requestFailed(null, "getTTCCaregoryGroups");
                            }
                        }
                    } else {
                        if (this.getCallback() != null) {
                            this.getCallback().requestFailed(null, "getTTCCaregoryGroups");
                        }
                    }
                }
            }
        };

        getTTCGroupIDHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(getTTCGroupIDHandler);
        // The client request name differs from the callback name "getTTCCaregoryGroups".
        netRequest.execute(new SocialHttpClient(urlString, params, "GET", "getTTCGroupID"));

        return netRequest;
    }

    //BEST ANSWER
    public static PerformNetworkRequest chooseAnswerAsBest(String answerID, SocialWebServiceManagerCallback callbackAssigned) {

        String params = null;

        // The answer ID goes into the path as given, with no encoding. A null ID becomes the text
        // "null".
        String urlString = hostServer + String.format("api/v2/answers/%s/choose_as_best_answer.json", answerID);

        SocialWebServiceHandler chooseAnswerAsBestHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

                    if (resp != null && resp.getStatusCode() == 201) {
                        Map<Object, Object> response = resp.getBody();
                        // If "add_data" or "answer" is missing, the following calls throw and no
                        // callback is made.
                        JSONObject objData = (JSONObject) response.get("add_data");
                        JSONObject obj = objData.optJSONObject("answer");
                        Log.d("SocialWebServiceManager", "obj->" + obj);

                        // optBoolean gives false when the key is missing or not a boolean. A false
                        // result may therefore mean the flag was absent.
                        boolean chosenBest = obj.optBoolean("chosen_best_answer");

                        if (this.getCallback() != null) {
                            Log.d("SocialWebServiceManager", "chooseAnswerAsBest");
                            this.getCallback().requestComplete(chosenBest, "chooseAnswerAsBest");
                        }
                    } else {
                        if (this.getCallback() != null) {
                            this.getCallback().requestFailed(null, "chooseAnswerAsBest");
                        }
                    }
                }
            }
        };

        chooseAnswerAsBestHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(chooseAnswerAsBestHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "POST", "chooseAnswerAsBest"));

        return netRequest;
    }

    //REMOVE(BEST ANSWER)
    public static PerformNetworkRequest removeAnswerAsBest(String answerID, SocialWebServiceManagerCallback callbackAssigned) {

        String params = null;

        String urlString = hostServer + String.format("api/v2/answers/%s/remove_as_best_answer.json", answerID);

        SocialWebServiceHandler removeAnswerAsBestHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

                    if (resp != null && resp.getStatusCode() == 201) {
                        Map<Object, Object> response = resp.getBody();
                        JSONObject objData = (JSONObject) response.get("add_data");
                        JSONObject obj = objData.optJSONObject("answer");
                        Log.d("SocialWebServiceManager", "obj->" + obj);

                        boolean chosenBest = obj.optBoolean("chosen_best_answer");

                        if (this.getCallback() != null) {
                            this.getCallback().requestComplete(chosenBest, "removeAnswerAsBest");
                        }
                    } else {
                        if (this.getCallback() != null) {
                            this.getCallback().requestFailed(null, "removeAnswerAsBest");
                        }
                    }
                }
            }
        };

        removeAnswerAsBestHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(removeAnswerAsBestHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "POST", "removeAnswerAsBest"));

        return netRequest;
    }

    /**
     * GET of the premium FAQ text. On success the callback gets a map whose single key
     * "club_ttc_premium_faq" holds the body string.
     */
    public static PerformNetworkRequest getTTCPremiumFAQ(SocialWebServiceManagerCallback callbackAssigned) {

        String params = null;

        String urlString = hostServer + "api/v2/club_ttc_premium_faq.json";

        SocialWebServiceHandler getTTCPremiumFAQHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        Map<Object, Object> response = resp.getBody();

                        if (response != null) {
                            JSONObject obj = null;
                            try {
                                // The "response_result" entry is turned back into text and parsed
                                // again. A missing entry throws a NullPointerException before
                                // parsing, and the catch only handles JSONException.
                                obj = new JSONObject(response.get("response_result").toString()).optJSONObject("club_ttc_premium_faq");
                                Map<String, Object> data = new HashMap<>();
                                // If the "club_ttc_premium_faq" object is missing, obj is null and
                                // this throws a NullPointerException that the JSONException catch
                                // does not handle. A missing "body" gives an empty string.
                                data.put("club_ttc_premium_faq", obj.optString("body"));

                                if (this.getCallback() != null) {
                                    this.getCallback().requestComplete(data, "getTTCPremiumFAQ");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                if (this.getCallback() != null) {
                                    this.getCallback().requestFailed(null, "getTTCPremiumFAQ");
                                }
                            }
                        } else {
                            if (this.getCallback() != null) {
                                this.getCallback().requestFailed(null, "getTTCPremiumFAQ");
                            }
                        }
                    } else {
                        if (this.getCallback() != null) {
                            this.getCallback().requestFailed(null, "getTTCPremiumFAQ");
                        }
                    }
                }
            }
        };

        getTTCPremiumFAQHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(getTTCPremiumFAQHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "GET", "getTTCPremiumFAQ"));

        return netRequest;
    }

    /**
     * Same flow as getTTCPremiumFAQ, but for the posts FAQ and keyed under
     * "club_ttc_premium_posts_faq".
     */
    public static PerformNetworkRequest getTTCPremiumPostsFAQ(SocialWebServiceManagerCallback callbackAssigned) {
        String params = null;

        String urlString = hostServer + "api/v2/club_ttc_premium_posts_faq.json";

        SocialWebServiceHandler getTTCPremiumPostsFAQHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

                    if (resp != null && resp.getStatusCode() == 200) {
                        Map<Object, Object> response = resp.getBody();

                        if (response != null) {
                            JSONObject obj = null;
                            try {
                                obj = new JSONObject(response.get("response_result").toString()).optJSONObject("club_ttc_premium_posts_faq");
                                Map<String, Object> data = new HashMap<>();
                                data.put("club_ttc_premium_posts_faq", obj.optString("body"));

                                if (this.getCallback() != null) {
                                    this.getCallback().requestComplete(data, "getTTCPremiumPostsFAQ");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                if (this.getCallback() != null) {
                                    this.getCallback().requestFailed(null, "getTTCPremiumPostsFAQ");
                                }
                            }
                        } else {
                            if (this.getCallback() != null) {
                                this.getCallback().requestFailed(null, "getTTCPremiumPostsFAQ");
                            }
                        }
                    } else {
                        if (this.getCallback() != null) {
                            this.getCallback().requestFailed(null, "getTTCPremiumPostsFAQ");
                        }
                    }
                }
            }
        };

        getTTCPremiumPostsFAQHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(getTTCPremiumPostsFAQHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "GET", "getTTCPremiumPostsFAQ"));

        return netRequest;
    }

    /**
     * Shared GET of the users allowed for an answer or comment. type is the plural path segment,
     * such as "answers" or "comments". requestName is used both for the client and in every
     * callback. On success the callback gets the raw "add_data" object, which may be null.
     */
    private static PerformNetworkRequest fetchAllowedUsersForTypeWithID(String type, String itemID, SocialWebServiceManagerCallback callbackAssigned, final String requestName) {
        String params = null;

        // Despite its name, this holds the path and not a query string. itemID goes in without
        // encoding.
        String qParams = String.format("api/v2/%s/%s/allowed_users.json", type, itemID);

        String urlString = hostServer + qParams;

        SocialWebServiceHandler fetchAllowedUsersForTypeWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

                    if (resp != null && resp.getStatusCode() == 200) {
                        Map<Object, Object> response = resp.getBody();
                        JSONObject obj = (JSONObject) response.get("add_data");

                        if (this.getCallback() != null) {
                            this.getCallback().requestComplete(obj, requestName);
                        }
                    } else {
                        if (this.getCallback() != null) {
                            this.getCallback().requestFailed(null, requestName);
                        }
                    }
                }
            }
        };

        fetchAllowedUsersForTypeWithIDHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchAllowedUsersForTypeWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "GET", requestName));

        return netRequest;
    }

    public static PerformNetworkRequest fetchAllowedUsersForAnswerWithID(String answerID, SocialWebServiceManagerCallback callbackAssigned) {
        return fetchAllowedUsersForTypeWithID("answers", answerID, callbackAssigned, "fetchAllowedUsersForAnswerWithID");
    }

    public static PerformNetworkRequest fetchAllowedUsersForCommentWithID(String commentID, SocialWebServiceManagerCallback callbackAssigned) {
        return fetchAllowedUsersForTypeWithID("comments", commentID, callbackAssigned, "fetchAllowedUsersForCommentWithID");
    }

    /**
     * GET of the premium group categories. On success the callback gets a list of
     * SocialGroupCategory, one per array entry.
     */
    public static PerformNetworkRequest fetchPremiumGroupCategories(SocialWebServiceManagerCallback callbackAssigned) throws UnsupportedEncodingException {

        String params = null;

        String urlString = hostServer + "api/v2/group_categories/premium.json";

        SocialWebServiceHandler fetchPremiumGroupCategoriesHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

                    if (resp != null && resp.getStatusCode() == 200) {
                        ArrayList<SocialGroupCategory> groups = new ArrayList<>();

                        try {

                            JSONArray response = resp.getArrayResponse();

                            // The body must be a top-level array. A null array throws a
                            // NullPointerException, which the JSONException catch below does not
                            // handle.
                            for (int i = 0; i < response.length(); i++){
                                JSONObject obj = response.getJSONObject(i);

                                DisplayLogger.instance().debugLog(true, "SocialWebServiceManager", "fetchPremiumGroupCategories->" + obj);
                                // An entry with no "group_category" throws a JSONException. The
                                // empty catch then gives the caller no callback at all.
                                Map<Object, Object> map = getMapOfJSonObject(obj.getJSONObject("group_category"));
                                groups.add(new SocialGroupCategory(map));
                            }

                            if (this.getCallback() != null) {
                                this.getCallback().requestComplete(groups, "fetchPremiumGroupCategories");
                            }
                        } catch (JSONException e) {
                        }
                    } else {
                        if (this.getCallback() != null) {
                            this.getCallback().requestFailed(null, "fetchPremiumGroupCategories");
                        }
                    }
                }
            }
        };

        fetchPremiumGroupCategoriesHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchPremiumGroupCategoriesHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "GET", "fetchPremiumGroupCategories"));

        return netRequest;
    }

    /**
     * GET of the question FAQ text. On success the callback gets the body string.
     */
    static public PerformNetworkRequest getQuestionFAQ(SocialWebServiceManagerCallback callbackAssigned) {

        String params = null;
        String urlString = hostServer + "api/v2/question_faq.json";

        SocialWebServiceHandler getQuestionFAQHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

                    if (resp != null && resp.getStatusCode() == 200) {
                        Map<Object, Object> response = resp.getBody();
                        JSONObject obj = (JSONObject) response.get("add_data");
                        // A missing "add_data" or "question_faq" leaves a null that throws on the
                        // next use.
                        obj = obj.optJSONObject("question_faq");

                        // The default stays in place when "body" is missing or not convertible, so
                        // the caller still gets a successful callback with an empty string.
                        String faq = "";
                        try {
                            faq = obj.getString("body");
                        } catch (JSONException e) {

                        }

                        if (this.getCallback() != null) {
                            this.getCallback().requestComplete(faq, "getQuestionFAQ");
                        }
                    } else {
                        if (this.getCallback() != null) {
                            this.getCallback().requestFailed(null, "getQuestionFAQ");
                        }
                    }
                }
            }
        };

        getQuestionFAQHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(getQuestionFAQHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "GET", "getQuestionFAQ"));

        return netRequest;
    }
}
