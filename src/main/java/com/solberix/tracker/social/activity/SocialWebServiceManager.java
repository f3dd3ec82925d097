/*
 * Builds and starts one HTTP request per public method against the social service, then turns the
 * reply into model objects for a callback. Each method follows the same sequence: it joins
 * hostServer with a path and query, creates an anonymous SocialWebServiceHandler on the main
 * looper whose handleMessage checks for cancellation, checks the status code and parses the body,
 * attaches the caller's callback, and hands a SocialHttpClient (URL, form body, HTTP verb, request
 * name) to a new PerformNetworkRequest. Reads, edits, deletes, joins and leaves treat 200 as
 * success, while creations, votes, post and chat follows, abuse reports, answered marks and
 * best-answer choices expect 201. Replies come either as a body map whose "add_data" entry holds a
 * JSONObject or as a bare JSONArray, and getMapOfJSonObject flattens each JSON object into the map
 * the model constructors take. The only shared state is the static hostServer, read once, and the
 * action names used by the four group calls that broadcast.
 */
package com.solberix.tracker.social.activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.TextManipulationUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for the social service: each method starts a network request
 * (email lookup, feeds, groups, categories, posts, answers, comments and conversations, follows,
 * profiles, blocking, abuse reports, votes, edits and deletes, service status and FAQs), parses
 * the reply and reports the result to the given callback. Results come back through a
 * SocialWebServiceHandler bound to the main looper, so callbacks run on the UI thread, and each
 * callback gets a request name that tells the caller which call finished. The returned
 * PerformNetworkRequest can be kept to cancel the call.
 */
public class SocialWebServiceManager {

    /**
     * Public action names for status and group-membership broadcasts. Receivers match them as
     * exact strings, so a rename here must be matched by every receiver. The group-membership
     * names serve both as the broadcast action and as the "message" extra.
     */
    public static String VERSION_STATUS_BROADCAST = "VersionStatusFetched";
    public static String SERVICE_STATUS_BROADCAST = "ServiceStatusFetched";

    /**
     * Each of the four group constants below is used by exactly one method (join, leave, block,
     * unblock). That method sends the broadcast only after a 200 reply and puts the parsed
     * SocialGroup under the "content" extra next to the "message" extra, so receivers can read the
     * group without a further request.
     */
    public static String DID_JOIN_GROUP_BROADCAST = "PTServiceManagerDidJoinGroupNotification";
    public static String DID_LEAVE_GROUP_BROADCAST = "PTServiceManagerDidLeaveGroupNotification";
    public static String DID_BLOCK_GROUP_BROADCAST = "PTServiceManagerDidBlockGroupNotification";
    public static String DID_UNBLOCK_GROUP_BROADCAST = "PTServiceManagerDidUnblockGroupNotification";

    /**
     * Read once when the class initialises, so every URL built from this field uses the value
     * returned then. Paths are appended with no separator, so the value must already end with the
     * slash that comes before a path segment. checkLatestServiceVersion and checkServiceStatus
     * call CommonUtils.getHostServer() again instead of reading this field.
     */
    private static String hostServer = CommonUtils.getHostServer();

    /**
     * Sends the address as a form-encoded POST body. On a 200 reply it passes the whole
     * SocialHttpResponse to requestComplete rather than a parsed model, so the caller reads the
     * body itself. On failure the callback also gets the raw response object, which is null when
     * none came back. The client is tagged "EMAILLOOKUP" while both callbacks use "lookupEmail".
     */
    public static PerformNetworkRequest lookupEmail(String email, SocialWebServiceManagerCallback callbackAssigned) throws UnsupportedEncodingException {
        String urlString = hostServer + "users/email_lookup.json";
        // URLEncoder percent-escapes reserved characters such as '@' and '+' so they survive form
        // decoding. A null email throws NullPointerException here, before any request starts.
        // UTF-8 is a charset every Java runtime must support, so the declared
        // UnsupportedEncodingException is not raised for it.
        String params = "email=" + URLEncoder.encode(email, "UTF-8");

        SocialWebServiceHandler lookupEmailHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // When msg.what is REQUEST_CANCELLED the handler falls through without calling
                // either callback method, so a caller that cancelled hears nothing further about
                // this request.
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    // Only exactly 200 counts as success here; any other status, including other
                    // 2xx codes, and a null response object both go to requestFailed.
                    if (resp != null && resp.getStatusCode() == 200) {
                        if (getCallback() != null) {
                            getCallback().requestComplete(resp, "lookupEmail");
                        }
                    } else {
                        if (getCallback() != null) {
                            getCallback().requestFailed(resp, "lookupEmail");
                        }
                    }
                }
            }
        };
        // The callback is stored on the handler before execute() runs, so it is in place whenever
        // the reply message is handled. getCallback() is still checked before every call because
        // the caller may have passed null.
        lookupEmailHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(lookupEmailHandler);
        // The request is tagged with its own name so SocialHttpClient can tell calls apart; here
        // the tag differs from the name used in callbacks.
        netRequest.execute(new SocialHttpClient(urlString, params, "POST", "EMAILLOOKUP"));
        // The returned PerformNetworkRequest is the handle a caller keeps in order to pass it to
        // cancelNetworkRequest later.
        return netRequest;
    }

    /**
     * Fetches one page of the following feed. Pass null for the first page; a later page is
     * requested by passing a previous result's "lastDate" back as maxDate, while that result's
     * "shouldLoadMore" is true. Entries of the undefined and follow-user content types are
     * filtered out before the callback sees them.
     */
    public static PerformNetworkRequest fetchFollowingFeedWithDate(String maxDate, SocialWebServiceManagerCallback callbackAssigned) throws UnsupportedEncodingException {
        String qParams = "?filter=1&max_content_type=8";
        if (maxDate != null) {
            // Example: maxDate "abc" gives "?filter=1&max_content_type=8&max_date=abc". The value
            // is inserted without URL encoding, so it must already be fit for a query string.
            qParams = String.format("%s&max_date=%s", qParams, maxDate);
        }
        // The query built above is appended after the path, so the final URL is hostServer +
        // "users/my_feed.json" + qParams.
        String urlString = hostServer + String.format("users/my_feed.json%s", qParams);
        SocialWebServiceHandler fetchFollowingFeedWithDateHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

                    if (resp != null && resp.getStatusCode() == 200) {
                        ArrayList<SocialFeed> myFeeds = new ArrayList<>();
                        Boolean shouldLoadMore = false;

                        try {
                            // A missing "add_data" makes objData null and the next line then
                            // throws NullPointerException; a non-object value throws
                            // ClassCastException. Both land in the catch-all below and become
                            // requestFailed.
                            org.json.JSONObject objData = (org.json.JSONObject) resp.getBody().get("add_data");
                            // Only exactly 1 means more pages: 0, 2 or any other number gives
                            // false, and a missing or non-numeric "next" throws and fails the
                            // whole page.
                            shouldLoadMore = (objData.getInt("next") == 1);

                            // getString throws when "next_date" is absent, so a reply without it
                            // is reported as a failure even if it contains items.
                            String lastDate = objData.getString("next_date");

                            // Each element of "feed_items" is the flat feed object itself, not
                            // wrapped under a key the way groups, posts and comments are.
                            org.json.JSONArray feedItems = objData.getJSONArray("feed_items");
                            for (int i = 0; i < feedItems.length(); i++) {
                                org.json.JSONObject obj = feedItems.getJSONObject(i);
                                // The element becomes a plain key-to-value map; nested JSON stays
                                // as JSONObject or JSONArray for SocialFeed to interpret.
                                Map<Object, Object> feedMap = getMapOfJSonObject(obj);

                                SocialFeed feed = new SocialFeed(feedMap);

                                if (feed != null) {
                                    // Entries of the undefined or follow-user content types are
                                    // dropped and the rest keep their reply order; e.g. five items
                                    // of which one is a follow-user entry give a "feedsArray" of
                                    // four.
                                    if ((feed.getContentType() != SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_UNDEFINED_TYPE)
                                            && (feed.getContentType() != SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_FOLLOWUSER_TYPE)) {
                                        myFeeds.add(feed);
                                    }
                                }
                            }

                            // Result keys are "shouldLoadMore" (Boolean), "feedsArray" (ArrayList
                            // of SocialFeed) and "lastDate" (String); callers read them by these
                            // exact names.
                            Map<Object, Object> data = new HashMap<Object, Object>();
                            data.put("shouldLoadMore", shouldLoadMore);
                            data.put("feedsArray", myFeeds);
                            if (lastDate != null) {
                                data.put("lastDate", lastDate);
                            }

                            if (getCallback() != null) {
                                getCallback().requestComplete(data, "fetchFollowingFeedWithDate");
                            }
                        } catch (Exception ex) {
                            // Any exception during parsing, whether from JSON, a cast or a null,
                            // prints its stack trace and then reports failure with a null payload.
                            ex.printStackTrace();
                            if (getCallback() != null) {
                                getCallback().requestFailed(null, "fetchFollowingFeedWithDate");
                            }
                        }
                    } else {
                        if (getCallback() != null) {
                            // Failure passes null here, not the response object as lookupEmail
                            // does, so this callback cannot see the status code.
                            getCallback().requestFailed(null, "fetchFollowingFeedWithDate");
                        }
                    }
                }
            }
        };

        // These lines only log the name of the thread that owns the handler's looper; since the
        // handler was built on the main looper it is the main thread. They do not affect the
        // request.
        android.os.Looper handlerLooper = fetchFollowingFeedWithDateHandler.getLooper();
        Thread thread = handlerLooper.getThread();
        Log.d("login", "fetchFollowingFeedWithDate");
        Log.d("login", "thread->" + thread.getName());

        fetchFollowingFeedWithDateHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchFollowingFeedWithDateHandler);
        // A GET passes null as the form body; all parameters already sit in urlString.
        netRequest.execute(new SocialHttpClient(urlString, null, "GET", "fetchFollowingFeedWithDate"));
        return netRequest;
    }

    /**
     * Fetches the group list at groups/mine.json in one unpaged GET. The reply is a bare JSON
     * array whose elements each wrap the group under "group"; one element without that key fails
     * the whole call rather than being skipped. An empty array completes with an empty list.
     */
    public static PerformNetworkRequest fetchMyGroups(SocialWebServiceManagerCallback callbackAssigned) throws UnsupportedEncodingException {
        String params = null;
        // max_post_types_group=1 is sent as is; the same fixed query is used by
        // fetchGroupsWithCategoryID, fetchBlockedGroups and getTTCCaregoryGroups.
        String qParams = "?max_post_types_group=1";
        String urlString = hostServer + String.format("api/v2/groups/mine.json%s", qParams);

        SocialWebServiceHandler fetchMyGroupsHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        ArrayList<SocialGroup> myGroups = new ArrayList<>();
                        try {
                            // A null array makes length() throw NullPointerException, which the
                            // catch-all below reports as a failure.
                            org.json.JSONArray response = resp.getArrayResponse();
                            for (int i = 0; i < response.length(); i++) {
                                // getJSONObject throws when an element has no "group" object,
                                // ending the loop and the call.
                                Map<Object, Object> groupMap = getMapOfJSonObject(response.getJSONObject(i).getJSONObject("group"));
                                myGroups.add(new SocialGroup(groupMap));
                            }

                            if (getCallback() != null) {
                                // The payload is an ArrayList of SocialGroup in the order of the
                                // reply array.
                                getCallback().requestComplete(myGroups, "fetchMyGroups");
                            }
                        } catch (Exception e) {
                            if (getCallback() != null) {
                                getCallback().requestFailed(null, "fetchMyGroups");
                            }
                        }
                    } else {
                        if (getCallback() != null) {
                            getCallback().requestFailed(null, "fetchMyGroups");
                        }
                    }
                }
            }
        };
        fetchMyGroupsHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchMyGroupsHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "GET", "fetchMyGroups"));
        return netRequest;
    }

    /**
     * Fetches every group category with include_premium=1. Each array element wraps the category
     * under "group_category". A null array and a JSONException both report failure; an empty array
     * completes with an empty list.
     */
    public static PerformNetworkRequest fetchGroupCategories(SocialWebServiceManagerCallback callbackAssigned) throws UnsupportedEncodingException {
        String qParams = "?include_premium=1";
        String params = null;

        String urlString = hostServer + String.format("api/v2/group_categories.json%s", qParams);
        SocialWebServiceHandler fetchGroupCategoriesHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {

                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        ArrayList<SocialGroupCategory> categories = new ArrayList<>();
                        try {
                            org.json.JSONArray response = resp.getArrayResponse();
                            // A null array is reported as failure explicitly here, instead of
                            // relying on an exception from length().
                            if (response != null) {
                                for (int i = 0; i < response.length(); i++) {
                                    // getJSONObject throws if an element lacks "group_category",
                                    // failing the whole list rather than skipping that element.
                                    Map<Object, Object> map = getMapOfJSonObject(response.getJSONObject(i).getJSONObject("group_category"));

                                    categories.add(new SocialGroupCategory(map));
                                }

                                if (getCallback() != null) {
                                    getCallback().requestComplete(categories, "fetchGroupCategories");
                                }
                            } else {
                                if (getCallback() != null) {
                                    getCallback().requestFailed(null, "fetchGroupCategories");
                                }
                            }
                        } catch (JSONException e) {
                            if (getCallback() != null) {
                                getCallback().requestFailed(null, "fetchGroupCategories");
                            }
                        }
                    } else {
                        if (getCallback() != null) {
                            getCallback().requestFailed(null, "fetchGroupCategories");
                        }
                    }
                }
            }
        };
        fetchGroupCategoriesHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchGroupCategoriesHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "GET", "fetchGroupCategories"));
        return netRequest;
    }

    /**
     * Same paging contract as fetchFollowingFeedWithDate but against chat_feed.json, with the list
     * stored under "chatsArray" instead of "feedsArray". The same undefined and follow-user
     * entries are dropped.
     */
    public static PerformNetworkRequest fetchChatsFeedWithMaxDate(String maxDate, SocialWebServiceManagerCallback callbackAssigned) throws UnsupportedEncodingException {
        String qParams = "?filter=1&max_content_type=8";
        if (maxDate != null) {
            qParams = String.format("%s&max_date=%s", qParams, maxDate);
        }
        String urlString = hostServer + String.format("users/chat_feed.json%s", qParams);
        SocialWebServiceHandler fetchChatsFeedWithMaxDateHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;


                    if (resp != null && resp.getStatusCode() == 200) {
                        ArrayList<SocialFeed> chatFeeds = new ArrayList<>();
                        Boolean shouldLoadMore = false;
                        try {
                            // The same add_data rules as the following feed apply: a missing or
                            // non-object add_data throws inside the try and ends in requestFailed.
                            org.json.JSONObject objData = (org.json.JSONObject) resp.getBody().get("add_data");

                            shouldLoadMore = (objData.getInt("next") == 1);

                            String lastDate = objData.getString("next_date");

                                // Elements are flat feed objects, read in reply order.
                                JSONArray chatItems = objData.getJSONArray("feed_items");
                                for (int i = 0; i < chatItems.length(); i++) {
                                    org.json.JSONObject obj = chatItems.getJSONObject(i);

                                    Map<Object, Object> map = getMapOfJSonObject(obj);

                                    SocialFeed feed = new SocialFeed(map);

                                    // A chat entry of the undefined or follow-user type is
                                    // skipped; e.g. items of types answer, follow-user and comment
                                    // leave two entries.
                                    if ((feed.getContentType() != SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_UNDEFINED_TYPE)
                                            && (feed.getContentType() != SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_FOLLOWUSER_TYPE)) {
                                        chatFeeds.add(feed);
                                    }
                                }

                            Map<Object, Object> data = new HashMap<Object, Object>();
                            data.put("shouldLoadMore", shouldLoadMore);
                            // Readers of this result look for "chatsArray"; a handler shared with
                            // the following feed must check the request name before choosing the
                            // key.
                            data.put("chatsArray", chatFeeds);
                            if (lastDate != null) {
                                data.put("lastDate", lastDate);
                            }

                            if (getCallback() != null) {
                                getCallback().requestComplete(data, "fetchChatsFeedWithMaxDate");
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (getCallback() != null) {
                                getCallback().requestFailed(null, "fetchChatsFeedWithMaxDate");
                            }
                        }

                    } else {
                        if (getCallback() != null) {
                            getCallback().requestFailed(null, "fetchChatsFeedWithMaxDate");
                        }
                    }
                }
            }
        };
        fetchChatsFeedWithMaxDateHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchChatsFeedWithMaxDateHandler);
        netRequest.execute(new SocialHttpClient(urlString, null, "GET", "fetchChatsFeedWithMaxDate"));
        return netRequest;
    }


    /**
     * Fetches the groups of one category. sID is put into the path as given, so null becomes the
     * literal segment "null". Element parsing matches fetchMyGroups, but only JSONException is
     * caught here.
     */
    public static PerformNetworkRequest fetchGroupsWithCategoryID(String sID, SocialWebServiceManagerCallback callbackAssigned) throws UnsupportedEncodingException {
        String params = null;

        String qParams = String.format("?max_post_types_group=1");
        // Example: sID "12" gives hostServer +
        // "api/v2/group_categories/12/groups.json?max_post_types_group=1".
        String urlString = hostServer + String.format("api/v2/group_categories/%s/groups.json%s", sID, qParams);

        SocialWebServiceHandler fetchGroupsWithCategoryIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        ArrayList<SocialGroup> groups = new ArrayList<>();
                        try {
                            org.json.JSONArray response = resp.getArrayResponse();
                            for (int i = 0; i < response.length(); i++) {
                                // Each element must wrap its group under "group"; getJSONObject
                                // throws otherwise and the whole call fails.
                                Map<Object, Object> map = getMapOfJSonObject(response.getJSONObject(i).getJSONObject("group"));
                                groups.add(new SocialGroup(map));
                            }

                            if (getCallback() != null) {
                                getCallback().requestComplete(groups, "fetchGroupsWithCategoryID");
                            }
                        } catch (JSONException e) {
                            if (getCallback() != null) {
                                getCallback().requestFailed(null, "fetchGroupsWithCategoryID");
                            }
                        }
                    } else {
                        if (getCallback() != null) {
                            getCallback().requestFailed(null, "fetchGroupsWithCategoryID");
                        }
                    }
                }
            }
        };
        fetchGroupsWithCategoryIDHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchGroupsWithCategoryIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "GET", "fetchGroupsWithCategoryID"));
        return netRequest;
    }

    /**
     * Fetches one page of posts in a group, starting from the first page when maxDate is null.
     * Each element of "posts" wraps its post under "post". The result map carries "postsArray",
     * "shouldLoadMore" and "lastDate" like the feed calls, and no max_content_type is sent.
     */
    public static PerformNetworkRequest fetchPostsForGroupID(String groupID, String maxDate, SocialWebServiceManagerCallback callbackAssigned) {
        String qParams = "?filter=1";
        if (maxDate != null) {
            qParams = String.format("%s&max_date=%s", qParams, maxDate);
        }

        // Example: groupID "5" and maxDate "abc" give
        // "api/v2/groups/5/posts.json?filter=1&max_date=abc" after hostServer.
        String urlString = hostServer + String.format("api/v2/groups/%s/posts.json%s", groupID, qParams);

        SocialWebServiceHandler fetchPostsForGroupIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {

                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        ArrayList<SocialPost> postsArray = new ArrayList<>();
                        Boolean shouldLoadMore = false;
                        try {
                            org.json.JSONObject obj = (org.json.JSONObject) resp.getBody().get("add_data");
                            // This debug log already calls getString, so a reply without
                            // "next_date" throws here and ends in requestFailed before anything
                            // else is read.
                            Log.d("SocialHttpClient", "obj->" + obj.getString("next_date"));

                            // Only the value 1 sets shouldLoadMore; any other number leaves it
                            // false.
                            shouldLoadMore = (obj.getInt("next") == 1);

                            String lastDate = obj.getString("next_date");

                            org.json.JSONArray posts = obj.getJSONArray("posts");
                            for (int i = 0; i < posts.length(); i++) {
                                // An element without a "post" object throws and fails the whole
                                // page instead of being skipped.
                                Map<Object, Object> map = getMapOfJSonObject(posts.getJSONObject(i).getJSONObject("post"));

                                SocialPost post = new SocialPost(map);
                                postsArray.add(post);
                            }

                            Map<Object, Object> data = new HashMap<Object, Object>();
                            data.put("shouldLoadMore", shouldLoadMore);
                            // The list is stored under "postsArray"; callers read that exact key.
                            data.put("postsArray", postsArray);
                            if (lastDate != null) {
                                data.put("lastDate", lastDate);
                            }

                            if (getCallback() != null) {
                                getCallback().requestComplete(data, "fetchPostsForGroupID");
                            }

                        } catch (Exception e) {
                            if (getCallback() != null) {
                                getCallback().requestFailed(null, "fetchPostsForGroupID");
                            }
                        }
                    } else {
                        if (getCallback() != null) {
                            getCallback().requestFailed(null, "fetchPostsForGroupID");
                        }
                    }
                }
            }
        };
        fetchPostsForGroupIDHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchPostsForGroupIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, null, "GET", "fetchPostsForGroupID"));
        return netRequest;
    }

    /**
     * Pages the comments of a post the same way fetchPostsForGroupID pages posts, reading
     * "comments" elements that wrap each item under "comment" and returning them under
     * "commentsArray". Only JSONException is caught here.
     */
    public static PerformNetworkRequest fetchCommentsForPostWithID(String postID, String maxDate, SocialWebServiceManagerCallback callbackAssigned) {
        String qParams = "?filter=1";
        if (maxDate != null) {
            qParams = String.format("%s&max_date=%s", qParams, maxDate);
        }

        // Example: postID "30" with maxDate null gives "api/v2/posts/30/comments.json?filter=1"
        // after hostServer.
        String urlString = hostServer + String.format("api/v2/posts/%s/comments.json%s", postID, qParams);

        SocialWebServiceHandler fetchCommentsForPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {

                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        ArrayList<SocialComment> commentsArray = new ArrayList<>();
                        Boolean shouldLoadMore = false;
                        try {
                            org.json.JSONObject objData = (org.json.JSONObject) resp.getBody().get("add_data");
                            // As in fetchPostsForGroupID, this log reads next_date, so its absence
                            // fails the call at this point.
                            Log.d("SocialHttpClient", "obj->" + objData.getString("next_date"));
                            shouldLoadMore = (objData.getInt("next") == 1);

                            String lastDate = objData.getString("next_date");

                            org.json.JSONArray comments = objData.getJSONArray("comments");
                            for (int i = 0; i < comments.length(); i++) {
                                // Each element must hold a "comment" object; one element without
                                // it fails the page.
                                Map<Object, Object> map = getMapOfJSonObject(comments.getJSONObject(i).getJSONObject("comment"));

                                SocialComment comment = new SocialComment(map);
                                commentsArray.add(comment);
                            }

                            Map<Object, Object> data = new HashMap<Object, Object>();
                            data.put("shouldLoadMore", shouldLoadMore);
                            // "commentsArray" is the key for this result's list; the paging keys
                            // match the other paged calls.
                            data.put("commentsArray", commentsArray);
                            if (lastDate != null) {
                                data.put("lastDate", lastDate);
                            }

                            if (getCallback() != null) {
                                getCallback().requestComplete(data, "fetchCommentsForPostWithID");
                            }
                        } catch (JSONException e) {
                            if (getCallback() != null) {
                                getCallback().requestFailed(null, "fetchCommentsForPostWithID");
                            }
                        }
                    } else {
                        if (getCallback() != null) {
                            getCallback().requestFailed(null, "fetchCommentsForPostWithID");
                        }
                    }
                }
            }
        };
        fetchCommentsForPostWithIDHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchCommentsForPostWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, null, "GET", "fetchCommentsForPostWithID"));
        return netRequest;
    }

    /**
     * Pages the answers of a post. The first call passes null maxDate, and the votes argument is
     * then not sent; later calls send both maxDate and max_helpful_votes_count. The result adds
     * "nextHelpfulVotesCount" from the reply next to "lastDate" so both values are available for
     * the next request.
     */
    public static PerformNetworkRequest fetchAnswersForPostID(String questionID, String maxDate, int maxHelpfulVotes , SocialWebServiceManagerCallback callbackAssigned){
        //GET /api/v2/posts/:post_id/answers.json
        String qParams = "?filter=1";
        if (maxDate != null){
            // Example: maxDate "abc" and maxHelpfulVotes 5 give
            // "?filter=1&max_date=abc&max_helpful_votes_count=5"; with maxDate null the query
            // stays "?filter=1" whatever the votes value is.
            qParams = String.format("%s&max_date=%s&max_helpful_votes_count=%s",qParams,maxDate,maxHelpfulVotes);
        }
        // Example: questionID "44" gives hostServer + "api/v2/posts/44/answers.json" followed by
        // the query above.
        String urlString = hostServer + String.format("api/v2/posts/%s/answers.json%s",questionID,qParams);
        SocialWebServiceHandler fetchAnswersForPostIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if ((null != resp) && (resp.getStatusCode() == 200)) {

                        ArrayList<SocialAnswer> answersArray = new ArrayList<SocialAnswer>();
                        try {
                            JSONObject objData = (JSONObject) resp.getBody().get("add_data");
                            Log.d("SocialHttpClient","obj->"+objData.getString("next_date"));
                            // Only "next" equal to 1 means another page; the boxed value is stored
                            // unboxed below through booleanValue().
                            Boolean shouldLoadMore = objData.getInt("next") == 1;

                            String lastDate = objData.getString("next_date");
                            JSONArray answers = objData.getJSONArray("answers");
                            // Read like next and next_date: getInt throws if
                            // "next_helpful_votes_count" is absent or not numeric, which stops the
                            // parse.
                            int nextHelpfulVotesCount = objData.getInt("next_helpful_votes_count");

                            for (int i=0; i< answers.length(); i++) {
                                // Each element wraps its answer under "answer"; one element
                                // without it throws and stops the whole page.
                                Map<Object,Object> map = SocialWebServiceManager.getMapOfJSonObject(answers.getJSONObject(i).getJSONObject("answer"));
                                SocialAnswer answer = new SocialAnswer(map);
                                answersArray.add(answer);
                            }

                            Map<Object, Object> data = new HashMap<Object, Object>();
                            data.put("shouldLoadMore",shouldLoadMore.booleanValue());
                            data.put("answersArray", answersArray);
                            // Stored as an Integer next to the list, under
                            // "nextHelpfulVotesCount".
                            data.put("nextHelpfulVotesCount", nextHelpfulVotesCount);
                            if (lastDate != null) {
                                data.put("lastDate",lastDate);
                            }
                            if (getCallback() != null)
                                getCallback().requestComplete(data, "fetchAnswersForPostID");

                        }
                        catch (JSONException err){

                        }

                    } else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "fetchAnswersForPostID");
                    }
                }
            }
        };
        fetchAnswersForPostIDHandler.setSocialWebServiceManagerCallback(callbackAssigned);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchAnswersForPostIDHandler);
        netRequest.execute(new SocialHttpClient(urlString,null,"GET", "fetchAnswersForPostID"));

        return netRequest;

    }

    /**
     * Conversations attached to a post, reported under this method's own request name.
     */
    public static PerformNetworkRequest fetchConversationsForPostID(String questionID , SocialWebServiceManagerCallback callback){
        //GET /api/v2/posts/:post_id/conversations.json
        return fetchConversationsForPostType(questionID,callback,"posts","fetchConversationsForPostID");

    }
    /**
     * Same call for an answer; "answers" becomes the path segment.
     */
    public static PerformNetworkRequest fetchConversationsForAnswerID(String answerID , SocialWebServiceManagerCallback callback) {
        //GET /api/v2/answers/:answer_id/conversations.json
        return fetchConversationsForPostType(answerID,callback,"answers","fetchConversationsForAnswerID");

    }

    /**
     * Same call for a comment; "comments" becomes the path segment.
     */
    public static PerformNetworkRequest fetchConversationsForCommentID(String commentID , SocialWebServiceManagerCallback callback) {
        //GET /api/v2/comments/:comment_id/conversations.json
        return fetchConversationsForPostType(commentID,callback,"comments","fetchConversationsForCommentID");


    }

    /**
     * Shared body of the three conversation fetches. type is the plural path segment and uniqueID
     * the item id, so type "answers" with id "42" gives hostServer +
     * "api/v2/answers/42/conversations.json?filter=1". requestTitle tags both the client and every
     * callback, letting one callback tell the three apart. No max_date is sent, so each call
     * returns a single reply with no paging.
     */
    private static PerformNetworkRequest fetchConversationsForPostType(String uniqueID ,
                                                                       SocialWebServiceManagerCallback callback,
                                                                       String type,
                                                                       String requestTitle){


        // Copied into a final local so the anonymous handler can capture it and report under the
        // caller's name.
        final String requestName = requestTitle;
        String qParams = "?filter=1";
        String urlString = hostServer + String.format("api/v2/%s/%s/conversations.json%s",type,uniqueID,qParams);
        SocialWebServiceHandler fetchConversationsForPostTypeHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if ((null != resp) && (resp.getStatusCode() == 200)) {
                        try {
                            JSONObject objData = (JSONObject) resp.getBody().get("add_data");
                            Map<Object, Object> data = new HashMap<Object, Object>();
                            // The "add_data" object is passed on as a raw JSONObject, not
                            // converted into conversation models, so callers parse
                            // "conversationsArray" themselves. A missing add_data puts null under
                            // that key instead of failing.
                            data.put("conversationsArray", objData);
                            if (getCallback() != null)
                                getCallback().requestComplete(data, requestName);
                        }
                        catch (Exception e){
                            // Any exception, such as add_data not being an object, prints its
                            // stack trace and reports failure under the caller's request name.
                            e.printStackTrace();
                            if (getCallback() != null)
                                getCallback().requestFailed(null, requestName);
                        }

                    } else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, requestName);
                    }
                }
            }
        };
        fetchConversationsForPostTypeHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchConversationsForPostTypeHandler);
        netRequest.execute(new SocialHttpClient(urlString,null,"GET",requestName));

        return netRequest;

    }




    /**
     * Fetches one post by id. Unlike most calls here the post is read from the top level of the
     * body, not from add_data. If the reply has no "post" key the cast yields null,
     * getMapOfJSonObject returns null, and SocialPost is built from a null map.
     */
    public static PerformNetworkRequest getPostWithID(String pID, SocialWebServiceManagerCallback callback){
        //GET /api/v2/posts/:post_id.json
        Log.d("SocialHttpClient","getPostWithID");

        // Example: pID "11" gives hostServer + "api/v2/posts/11.json", with no query string.
        String urlString = hostServer + String.format("api/v2/posts/%s.json",pID);
        SocialWebServiceHandler getPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if ((null != resp) && (resp.getStatusCode() == 200)) {
                        Map<Object,Object> body = resp.getBody();
                        // A 200 reply whose body map is null is reported as a failure.
                        if (body != null){
                            JSONObject obj = (JSONObject) body.get("post");
                            SocialPost post = new SocialPost(SocialWebServiceManager.getMapOfJSonObject(obj));
                            if (getCallback() != null)
                                getCallback().requestComplete(post,"getPostWithID");
                        }
                        else {
                            if (getCallback() != null)
                                getCallback().requestFailed(null, "getPostWithID");
                        }
                    } else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "getPostWithID");
                    }
                }
            }
        };
        getPostWithIDHandler.setSocialWebServiceManagerCallback(callback);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(getPostWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString,null,"GET", "getPostWithID"));

        return netRequest;

    }



    /**
     * Fetches one answer by id with max_answer_type=1 in the query. Like getPostWithID, the
     * "answer" object is read from the top level of the body and wrapped in a SocialAnswer.
     */
    public static PerformNetworkRequest getAnswerWithID(String sID, SocialWebServiceManagerCallback callback){
        //GET /api/v2/answers/:answer_id.json
        String qParams = "?max_answer_type=1";
        // Example: sID "21" gives hostServer + "api/v2/answers/21.json?max_answer_type=1".
        String urlString = hostServer + String.format("api/v2/answers/%s.json%s",sID,qParams);
        SocialWebServiceHandler getAnswerWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if ((null != resp) && (resp.getStatusCode() == 200)) {
                        JSONObject obj = (JSONObject) resp.getBody().get("answer");
                        SocialAnswer answer = new SocialAnswer(SocialWebServiceManager.getMapOfJSonObject(obj));
                        if (getCallback() != null) {
                            getCallback().requestComplete(answer, "getAnswerWithID");
                        }
                    } else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null,"getAnswerWithID");
                    }

                }
            }
        };
        getAnswerWithIDHandler.setSocialWebServiceManagerCallback(callback);;

        PerformNetworkRequest netRequest = new PerformNetworkRequest(getAnswerWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString,null,"GET", "getAnswerWithID"));

        return netRequest;

    }

    /**
     * Fetches one comment by id; the "comment" object is read from the top level of the body and
     * wrapped in a SocialComment, with no query parameters sent.
     */
    public static PerformNetworkRequest getCommentWithID(String sID, SocialWebServiceManagerCallback callback){
        //GET /api/v2/comments/:comment_id.json
        String urlString = hostServer + String.format("api/v2/comments/%s.json",sID);
        SocialWebServiceHandler getCommentWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if ((null != resp) && (resp.getStatusCode() == 200)) {
                        JSONObject obj = (JSONObject) resp.getBody().get("comment");
                        SocialComment comment = new SocialComment(SocialWebServiceManager.getMapOfJSonObject(obj));
                        if (getCallback() != null) {
                            getCallback().requestComplete(comment, "getCommentWithID");
                        }
                    } else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null,"getCommentWithID");
                    }
                }
            }
        };
        getCommentWithIDHandler.setSocialWebServiceManagerCallback(callback);;

        PerformNetworkRequest netRequest = new PerformNetworkRequest(getCommentWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString,null,"GET", "getCommentWithID"));

        return netRequest;

    }



    /**
     * Creates a post in a group with a form-encoded POST. mediaInfo, when given, must contain
     * "name" and "file_size", because URLEncoder.encode throws NullPointerException on a missing
     * value before any request starts. Success is 201 and the created post is read from
     * add_data.post.
     */
    public static PerformNetworkRequest addPostsForGroupID(String groupID, String title, int type, Map<String,String> mediaInfo, SocialWebServiceManagerCallback callback ) throws UnsupportedEncodingException{
        //POST /api/v2/groups/:group_id/posts.json
        String params = "post[title]=" + URLEncoder.encode(title,"UTF-8") +"&post[post_type]="+URLEncoder.encode(Integer.toString(type),"UTF-8");
        // Example: title "Hi there", type 2 and no media give
        // "post[title]=Hi+there&post[post_type]=2"; URLEncoder turns the space into '+', while the
        // bracketed field names are written literally.
        if ( mediaInfo != null) {
            String imageFileName = mediaInfo.get("name");
            String imageSize = mediaInfo.get("file_size");
            // Media fields follow the post fields; e.g. name "a b.jpg" and file_size "100" add
            // "&media_item[name]=a+b.jpg&media_item[file_size]=100".
            params += "&media_item[name]=" + URLEncoder.encode(imageFileName,"UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(imageSize,"UTF-8");
        }

        // Example: groupID "5" gives hostServer + "api/v2/groups/5/posts.json"; the form fields go
        // in the body, not the URL.
        String urlString = hostServer + String.format("api/v2/groups/%s/posts.json",groupID);
        SocialWebServiceHandler addPostsForGroupIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    // Only 201 counts as success for this creation; a 200 reply is reported as a
                    // failure.
                    if ((null != resp) && (resp.getStatusCode() == 201)) {
                        // optJSONObject returns null when add_data has no "post", which leaves
                        // SocialPost with a null map rather than failing.
                        JSONObject obj = ((JSONObject) resp.getBody().get("add_data")).optJSONObject("post");
                        SocialPost post = new SocialPost(SocialWebServiceManager.getMapOfJSonObject(obj));
                        if (getCallback() != null) {
                            getCallback().requestComplete(post, "addPostsForGroupID");
                        }
                    } else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null,"addPostsForGroupID");
                    }
                }
            }
        };
        addPostsForGroupIDHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(addPostsForGroupIDHandler);
        netRequest.execute(new SocialHttpClient(urlString,params,"POST", "addPostsForGroupID"));
        return netRequest;

    }

    /**
     * Adds a comment to a post. Body rules match addPostsForGroupID, with "comment[content]" in
     * place of the title and type and the same optional media fields. Success is 201 and the
     * comment comes from add_data.comment.
     */
    public static PerformNetworkRequest addCommentForPostWithID(String postID, String content, Map<String,String> mediaInfo, SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
        //POST /api/v2/posts/:post_id/comments.json
        String params = "comment[content]=" + URLEncoder.encode(content,"UTF-8");
        if ( mediaInfo != null) {
            String imageFileName = mediaInfo.get("name");
            String imageSize = mediaInfo.get("file_size");
            // Both media values are encoded, and a missing "name" or "file_size" throws before the
            // request starts.
            params += "&media_item[name]=" + URLEncoder.encode(imageFileName,"UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(imageSize,"UTF-8");
        }

        // Example: postID "30" gives hostServer + "api/v2/posts/30/comments.json".
        String urlString = hostServer + String.format("api/v2/posts/%s/comments.json",postID);
        SocialWebServiceHandler addCommentForPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    // Only a 201 reply is treated as a created comment.
                    if ((null != resp) && (resp.getStatusCode() == 201)) {
                        JSONObject obj = ((JSONObject) resp.getBody().get("add_data")).optJSONObject("comment");
                        SocialComment comment = new SocialComment(SocialWebServiceManager.getMapOfJSonObject(obj));

                        if (getCallback() != null)
                            getCallback().requestComplete(comment, "addCommentForPostWithID");
                    } else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null,"addCommentForPostWithID");
                    }
                }
            }
        };
        addCommentForPostWithIDHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(addCommentForPostWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString,params,"POST", "addCommentForPostWithID"));
        
        return netRequest;
    }

    /**
     * Adds an answer to a post. The form body is "answer[content]" plus the optional media fields,
     * success is 201 and the answer comes from add_data.answer. DisplayLogger records both the
     * call and the raw add_data.
     */
    public static PerformNetworkRequest addAnswerForPostWithID(String postID, String content, Map<String,String> mediaInfo, SocialWebServiceManagerCallback assignedCallback) throws UnsupportedEncodingException {

        DisplayLogger.instance().debugLog(true, "PerformNetworkRequest", "addAnswerForPostWithID");
        //POST /api/v2/posts/:post_id/answers.json
        String params = "answer[content]=" + URLEncoder.encode(content,"UTF-8");
        if ( mediaInfo != null) {
            String imageFileName = mediaInfo.get("name");
            String imageSize = mediaInfo.get("file_size");
            // Same media encoding as the other adders: both keys must be present when mediaInfo is
            // non-null.
            params += "&media_item[name]=" + URLEncoder.encode(imageFileName,"UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(imageSize,"UTF-8");
        }

        String urlString = hostServer + String.format("api/v2/posts/%s/answers.json",postID);
        SocialWebServiceHandler addAnswerForPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {

                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if ((null != resp) && (resp.getStatusCode() == 201)) {
                        JSONObject obj = (JSONObject) resp.getBody().get("add_data");

                        // The whole add_data object is logged before being narrowed to "answer"; a
                        // missing "answer" leaves obj null and SocialAnswer receives a null map.
                        DisplayLogger.instance().debugLog(true, "SocialWebServiceManager", "addAnswerForPostWithID response->" + obj);
                            obj = obj.optJSONObject("answer");
                        SocialAnswer answer = new SocialAnswer(SocialWebServiceManager.getMapOfJSonObject(obj));
                        if (getCallback() != null)
                            getCallback().requestComplete(answer, "addAnswerForPostWithID");

                    } else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null,"addAnswerForPostWithID");
                    }
                }
            }
        };
        addAnswerForPostWithIDHandler.setSocialWebServiceManagerCallback(assignedCallback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(addAnswerForPostWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString,params,"POST", "addAnswerForPostWithID"));

        return netRequest;
    }


    /**
     * Adds a conversation under a post. The three conversation adders (post, answer, comment) send
     * the same "conversation[content]" body with optional media and expect 201 with
     * add_data.conversation; they differ only in the path segment and the request name.
     */
    public static PerformNetworkRequest addConversationForPostID(String postID, String content, Map<String,String> mediaInfo, SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
        //POST  /api/v2/posts/:post_id/conversations.json
        String params = "conversation[content]=" + URLEncoder.encode(content,"UTF-8");
        if ( mediaInfo != null) {
            String imageFileName = mediaInfo.get("name");
            String imageSize = mediaInfo.get("file_size");
            params += "&media_item[name]=" + URLEncoder.encode(imageFileName,"UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(imageSize,"UTF-8");
        }

        // Example: postID "30" gives hostServer + "api/v2/posts/30/conversations.json".
        String urlString = hostServer + String.format("api/v2/posts/%s/conversations.json",postID);
        SocialWebServiceHandler addConversationForPostIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if ((null != resp) && (resp.getStatusCode() == 201)) {
                        // optJSONObject yields null when "conversation" is missing, so
                        // SocialConversation is then built from a null map.
                        JSONObject obj = ((JSONObject) resp.getBody().get("add_data")).optJSONObject("conversation");
                        SocialConversation conversation = new SocialConversation(SocialWebServiceManager.getMapOfJSonObject(obj));
                        if (getCallback() != null)
                            getCallback().requestComplete(conversation, "addConversationForPostID");
                    } else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null,"addConversationForPostID");
                    }
                }
            }
        };
        addConversationForPostIDHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(addConversationForPostIDHandler);
        netRequest.execute(new SocialHttpClient(urlString,params,"POST", "addConversationForPostID"));


        return netRequest;
    }



    /**
     * Same as addConversationForPostID, under answers/{answerID}/conversations.json.
     */
    public static PerformNetworkRequest addConversationForAnswerID(String answerID, String content, Map<String,String> mediaInfo, SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
        //POST /api/v2/answers/:answer_id/conversations.json
        String params = "conversation[content]=" + URLEncoder.encode(content,"UTF-8");
        if ( mediaInfo != null) {
            String imageFileName = mediaInfo.get("name");
            String imageSize = mediaInfo.get("file_size");
            params += "&media_item[name]=" + URLEncoder.encode(imageFileName,"UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(imageSize,"UTF-8");
        }

        // Example: answerID "8" gives hostServer + "api/v2/answers/8/conversations.json".
        String urlString = hostServer + String.format("api/v2/answers/%s/conversations.json",answerID);
        SocialWebServiceHandler addConversationForAnswerIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    // Success needs exactly 201, the same as the other adders.
                    if ((null != resp) && (resp.getStatusCode() == 201)) {
                        JSONObject obj = ((JSONObject) resp.getBody().get("add_data")).optJSONObject("conversation");
                        SocialConversation conversation = new SocialConversation(SocialWebServiceManager.getMapOfJSonObject(obj));
                        if (getCallback() != null)
                            getCallback().requestComplete(conversation, "addConversationForAnswerID");
                    } else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null,"addConversationForAnswerID");
                    }
                }
            }
        };
        addConversationForAnswerIDHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(addConversationForAnswerIDHandler);
        netRequest.execute(new SocialHttpClient(urlString,params,"POST", "addConversationForAnswerID"));

      return netRequest;
    }

	/**
	 * Same contract as the other conversation adders, with the comment id in the path; imageData
	 * plays the role of mediaInfo and needs the same "name" and "file_size" keys.
	 */
	public static PerformNetworkRequest addConversationForCommentID(String commentId, String content, Map<String, String> imageData, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
		String params = "conversation[content]=" + URLEncoder.encode(content, "UTF-8");
		if (imageData!=null)
		{
			String imageFileName = imageData.get("name");
			String imageSize = imageData.get("file_size");
			params = params + "&media_item[name]=" + URLEncoder.encode(imageFileName, "UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(imageSize, "UTF-8");
		}
		// Example: commentId "2" gives hostServer + "api/v2/comments/2/conversations.json".
		String urlString = hostServer + String.format("api/v2/comments/%s/conversations.json",commentId);
		SocialWebServiceHandler addConversationForCommentIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					SocialConversation conversation = null;
					// Only 201 leads to a built conversation; every other case calls requestFailed
					// with null.
					if (resp != null && resp.getStatusCode() == 201) { 
						JSONObject objData = (JSONObject)resp.getBody().get("add_data"); 
							JSONObject obj = objData.optJSONObject("conversation");
							conversation = new SocialConversation(getMapOfJSonObject(obj));
						if (getCallback() != null) {
							getCallback().requestComplete(conversation, "addConversationForCommentID");
						}
					} else {
						if (getCallback() != null) {
							getCallback().requestFailed(null, "addConversationForCommentID");
						}
					}
				} 
				
			}
			
		};
		addConversationForCommentIDHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest =  new PerformNetworkRequest(addConversationForCommentIDHandler);
		SocialHttpClient client = new SocialHttpClient(urlString,params,"POST",
				"addConversationForCommentID");
		netRequest.execute(client);
		return netRequest;
	}
	
	// follow group 
	public static PerformNetworkRequest followGroupWithID(String groupId, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
		// Joins a group with an empty POST. On 200 the group from add_data.group is broadcast
		// locally with DID_JOIN_GROUP_BROADCAST before the callback runs, so screens that only
		// listen for the broadcast also see the change.
		String urlString = hostServer + String.format("api/v2/groups/%s/join.json",groupId);
		SocialWebServiceHandler followGroupWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					SocialGroup group = null;
					if (resp != null && resp.getStatusCode() == 200) { 
						// A missing add_data makes objData null; a missing "group" makes
						// optJSONObject return null and SocialGroup gets a null map.
						JSONObject objData = (JSONObject)resp.getBody().get("add_data"); 
						JSONObject obj = objData.optJSONObject("group");
						group = new SocialGroup(getMapOfJSonObject(obj));
						// send notification
						Intent intent = new Intent(DID_JOIN_GROUP_BROADCAST);
						// The extras carry the action name again under "message" and the parsed
						// group under "content"; putParcelable needs SocialGroup to be Parcelable,
						// and receivers read it back with the same key.
						Bundle b = new Bundle();
						b.putString("message", DID_JOIN_GROUP_BROADCAST);
						b.putParcelable("content", group);
						intent.putExtras(b);
						// The application context of the app singleton is used, so the broadcast
						// does not depend on any activity still being alive when the reply
						// arrives.
						LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
						
						if (getCallback() != null) {
							// The callback gets the same SocialGroup instance that went into the
							// broadcast extras.
							getCallback().requestComplete(group, "followGroupWithID");
						}
					} else {
						if (getCallback() != null) {
							getCallback().requestFailed(null, "followGroupWithID");
						}
					}
				} 
				
			}
			
		};
		followGroupWithIDHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest =  new PerformNetworkRequest(followGroupWithIDHandler);
		SocialHttpClient client = new SocialHttpClient(urlString,null,"POST",
				"followGroupWithID");
		netRequest.execute(client);
		return netRequest;
	}
	
	// unfollow a group
	public static PerformNetworkRequest unfollowGroupWithID(String groupId, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
		// Leaves a group; the mirror of followGroupWithID with leave.json,
		// DID_LEAVE_GROUP_BROADCAST and the same "message"/"content" extras.
		String urlString = hostServer + String.format("api/v2/groups/%s/leave.json",groupId);
		SocialWebServiceHandler unfollowGroupWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					SocialGroup group = null;
					if (resp != null && resp.getStatusCode() == 200) { 
						JSONObject objData = (JSONObject)resp.getBody().get("add_data"); 
						JSONObject obj = objData.optJSONObject("group");
						group = new SocialGroup(getMapOfJSonObject(obj));
						// send notification
						Intent intent = new Intent(DID_LEAVE_GROUP_BROADCAST);
						Bundle b = new Bundle();
						b.putString("message", DID_LEAVE_GROUP_BROADCAST);
						b.putParcelable("content", group);
						intent.putExtras(b);
						// Sent before requestComplete, in the same order as in the join call.
						LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
						if (getCallback() != null) {
							getCallback().requestComplete(group, "unfollowGroupWithID");
						}
					} else {
						if (getCallback() != null) {
							getCallback().requestFailed(null, "unfollowGroupWithID");
						}
					}
				} 
				
			}
			
		};
		unfollowGroupWithIDHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest =  new PerformNetworkRequest(unfollowGroupWithIDHandler);
		SocialHttpClient client = new SocialHttpClient(urlString,null,"POST",
				"unfollowGroupWithID");
		netRequest.execute(client);
		return netRequest;
	}
	
	// follow chats of an answer
	public static PerformNetworkRequest followChatsOfAnswerWithID(String answerId, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
		// Subscribes to the chats of an answer with an empty POST. Success is 201 and carries no
		// data: requestComplete receives null, so callers act on the request name, not the
		// payload.
		String urlString = hostServer + String.format("api/v2/answers/%s/follow.json",answerId);
		SocialWebServiceHandler followChatsOfAnswerWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					// Exactly 201 is success; 200 would be reported as a failure here.
					if (resp != null && resp.getStatusCode() == 201) { 
						if (getCallback() != null) {
							getCallback().requestComplete(null, "followChatsOfAnswerWithID");
						}
					} else {
						if (getCallback() != null) {
							getCallback().requestFailed(null, "followChatsOfAnswerWithID");
						}
					}
				} 
				
			}
			
		};
		followChatsOfAnswerWithIDHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest =  new PerformNetworkRequest(followChatsOfAnswerWithIDHandler);
		SocialHttpClient client = new SocialHttpClient(urlString,null,"POST",
				"followChatsOfAnswerWithID");
		netRequest.execute(client);
		return netRequest;
	}
	
	// follow chats of a post
	public static PerformNetworkRequest followChatsOfPostWithID(String postId,	final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
		// Same as followChatsOfAnswerWithID for a post, via posts/{postId}/follow.json.
		String urlString = hostServer + String.format("api/v2/posts/%s/follow.json",postId);
		SocialWebServiceHandler followChatsOfPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if (resp != null && resp.getStatusCode() == 201) { 
						if (getCallback() != null) {
							getCallback().requestComplete(null, "followChatsOfPostWithID");
						}
					} else {
						if (getCallback() != null) {
							getCallback().requestFailed(null, "followChatsOfPostWithID");
						}
					}
				} 
				
			}
			
		};
		followChatsOfPostWithIDHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest =  new PerformNetworkRequest(followChatsOfPostWithIDHandler);
		SocialHttpClient client = new SocialHttpClient(urlString,null,"POST",
				"followChatsOfPostWithID");
		netRequest.execute(client);
		return netRequest;
	}
	
	// follow chats of a comment
	public static PerformNetworkRequest followChatsOfCommentWithID(String commentId, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
		// Same chat subscription for a comment, via comments/{commentId}/follow.json.
		String urlString = hostServer + String.format("api/v2/comments/%s/follow.json",commentId);
		SocialWebServiceHandler followChatsOfCommentWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if (resp != null && resp.getStatusCode() == 201) { 
						if (getCallback() != null) {
							getCallback().requestComplete(null, "followChatsOfCommentWithID");
						}
					} else {
						if (getCallback() != null) {
							getCallback().requestFailed(null, "followChatsOfCommentWithID");
						}
					}
				} 
				
			}
			
		};
		followChatsOfCommentWithIDHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest =  new PerformNetworkRequest(followChatsOfCommentWithIDHandler);
		SocialHttpClient client = new SocialHttpClient(urlString,null,"POST",
				"followChatsOfCommentWithID");
		netRequest.execute(client);
		return netRequest;
	}
	
	public static PerformNetworkRequest followPostWithID(String postId, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
	
		// Follows a post itself through follow_post.json, a different endpoint from the
		// follow.json that the chat calls use. Success is 201 with a null payload.
		String urlString = hostServer + String.format("api/v2/posts/%s/follow_post.json",postId);
		SocialWebServiceHandler followPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if (resp != null && resp.getStatusCode() == 201) { 
						if (getCallback() != null) {
							getCallback().requestComplete(null, "followPostWithID");
						}
					} else {
						if (getCallback() != null) {
							getCallback().requestFailed(null, "followPostWithID");
						}
					}
				} 
				
			}
			
		};
		followPostWithIDHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest =  new PerformNetworkRequest(followPostWithIDHandler);
		SocialHttpClient client = new SocialHttpClient(urlString,null,"POST",
				"followPostWithID");
		netRequest.execute(client);
		return netRequest;
	}
	
	public static PerformNetworkRequest unfollowPostWithID(String postId, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
		
		// Reverse of followPostWithID through unfollow_post.json; success is also 201 here, not
		// 200.
		String urlString = hostServer + String.format("api/v2/posts/%s/unfollow_post.json",postId);
		SocialWebServiceHandler unfollowPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					
					if (resp != null && resp.getStatusCode() == 201) { 
						if (getCallback() != null) {
							getCallback().requestComplete(null, "unfollowPostWithID");
						}
					} else {
						if (getCallback() != null) {
							getCallback().requestFailed(null, "unfollowPostWithID");
						}
					}
				} 
				
			}
			
		};
		unfollowPostWithIDHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest =  new PerformNetworkRequest(unfollowPostWithIDHandler);
		SocialHttpClient client = new SocialHttpClient(urlString,null,"POST",
				"unfollowPostWithID");
		netRequest.execute(client);
		return netRequest;
	}	
	
	public static PerformNetworkRequest getFollowStatusForPostWithID(String postId, final SocialWebServiceManagerCallback callback) {
		
		// Reads whether the post is followed. optInt yields 0 when "follow_status" is missing, so
		// only exactly 1 reports true; 0, 2 or a missing key all give false. The Boolean is the
		// payload of requestComplete.
		String urlString = hostServer + String.format("api/v2/posts/%s/follow_status.json",postId);
		SocialWebServiceHandler getFollowStatusForPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					// Starts false so that any status other than 1 leaves it false.
					boolean val = false;
					if (resp != null && resp.getStatusCode() == 200) { 
						JSONObject objData = (JSONObject)resp.getBody().get("add_data"); 
						int status = objData.optInt("follow_status");
						if (status == 1) val = true;
						if (getCallback() != null) {
							getCallback().requestComplete(val, "getFollowStatusForPostWithID");
						}
					} else {
						if (getCallback() != null) {
							getCallback().requestFailed(null, "getFollowStatusForPostWithID");
						}
					}
				} 
				
			}
			
		};
		getFollowStatusForPostWithIDHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest =  new PerformNetworkRequest(getFollowStatusForPostWithIDHandler);
		SocialHttpClient client = new SocialHttpClient(urlString,null,"GET",
				"getFollowStatusForPostWithID");
		netRequest.execute(client);
		return netRequest;
	}	
	
	// get an answer feed for a user
	public static PerformNetworkRequest fetchAnswersFeedForUserID(String userIdString, final SocialWebServiceManagerCallback callback) {
		
		// Fetches all answers of a user as one feed page. Only the first page is requested: no
		// max_date is sent, and the reply's paging fields are read only as a check.
		String filterParams = "?filter=1&max_content_type=8";
		String urlString = hostServer + String.format("users/%s/all_answers.json%s",userIdString, filterParams);
		
		String params = null;
		// The client is built before the handler here; the order does not matter because nothing
		// is sent until execute() below.
		SocialHttpClient client = new SocialHttpClient(urlString, params, "GET",
				"fetchAnswersFeedForUserID");
		
		SocialWebServiceHandler fetchAnswersFeedForUserIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					// On 200 the callback always gets requestComplete, even when parsing fails; in
					// that case the list is null, so callers must test for null rather than wait
					// for requestFailed.
					if (resp != null && resp.getStatusCode() == 200) { 
						ArrayList<SocialFeed> myFeeds = new ArrayList<SocialFeed>();
						JSONObject objData = (JSONObject)resp.getBody().get("add_data"); 
						try {
							// paging fields are read but not used; a missing one fails the whole feed
							objData.getInt("next");
							objData.getString("next_date");
							// Elements are flat feed objects, as in the other feed calls.
							JSONArray arrFeedItems = objData.getJSONArray("feed_items");
							for (int k=0; k<arrFeedItems.length(); k++) {
								JSONObject obj = arrFeedItems.getJSONObject(k);
								Map<Object, Object> feedMap = getMapOfJSonObject(obj);
								SocialFeed feed = new SocialFeed(feedMap);
								// Only entries whose getIntOfContentType value is below 6 are
								// kept; values 0 through 5 pass and 6 or higher are dropped.
								if (feed!=null && feed.getIntOfContentType(feed.getContentType())<6) {
									myFeeds.add(feed);
								}
							}
						}
						catch (Exception e){
							// A parse error anywhere discards the items already collected.
							myFeeds = null;
						}
						if (getCallback() != null) {
							getCallback().requestComplete(myFeeds, "fetchAnswersFeedForUserID");
						}
					} else {
						
						if (getCallback() != null) {
							getCallback().requestFailed(null, "fetchAnswersFeedForUserID");
						}
					}
				} 
			}
			
		};
		fetchAnswersFeedForUserIDHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest =  new PerformNetworkRequest(fetchAnswersFeedForUserIDHandler);
		netRequest.execute(client);
		return netRequest;
	}
	
	//get list of users that a user is following
	public static PerformNetworkRequest getFollowingForUserWithID(String userId, final SocialWebServiceManagerCallback callback) {
		// Lists the users a user follows. The reply is a bare array of objects that wrap each user
		// under "user". On a JSONException the list becomes null but requestComplete is still
		// called, so a null payload under this request name means the reply could not be parsed.
		String urlString = hostServer + String.format("users/%s/following.json",userId);
		
		String params = null;
		SocialHttpClient client = new SocialHttpClient(urlString, params, "GET",
				"getFollowingForUserWithID");
		
		SocialWebServiceHandler getFollowingForUserWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if (resp != null && resp.getStatusCode() == 200) {
						
						ArrayList<UserProfile> followingList = new ArrayList<UserProfile>();
						UserProfile profile = null;
						JSONArray response = resp.getArrayResponse();
						try {
							for (int i = 0; i<response.length(); i++) {
								// optJSONObject returns null for an element without "user", so
								// UserProfile is built from a null map instead of the element
								// being skipped.
								Map<Object, Object> profileMap = getMapOfJSonObject(response.getJSONObject(i).optJSONObject("user"));
								profile = new UserProfile(profileMap);
								followingList.add(profile);
							}
						} catch (JSONException e) {
							followingList = null;
						}
						
						if (getCallback() != null) {
							// The payload is the list, or null after a parse error.
							getCallback().requestComplete(followingList, "getFollowingForUserWithID");
						}
					} else {
						if (getCallback() != null) {
							getCallback().requestFailed(null, "getFollowingForUserWithID");
						}
					}
				} 
			}
		};
		
		getFollowingForUserWithIDHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest =  new PerformNetworkRequest(getFollowingForUserWithIDHandler);
		netRequest.execute(client);
		return netRequest;
	}
	
	//unfollow a user
	public static PerformNetworkRequest unfollowUserWithID(String userId, final SocialWebServiceManagerCallback callback) {
		// Unfollows a user with an empty POST; on 200 the updated user from add_data.user is
		// returned as a UserProfile.
		String urlString = hostServer + String.format("users/%s/unfollow.json",userId);
		SocialWebServiceHandler unfollowUserWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if (resp != null && resp.getStatusCode() == 200) { 
						JSONObject objData = (JSONObject)resp.getBody().get("add_data");
						// A missing "user" gives a null map to UserProfile rather than a failure.
						JSONObject obj = objData.optJSONObject("user");
						
						UserProfile user = new UserProfile(getMapOfJSonObject(obj));
						if (getCallback() != null) {
							getCallback().requestComplete(user, "unfollowUserWithID");
						}
					} else {
						if (getCallback() != null) {
							getCallback().requestFailed(null, "unfollowUserWithID");
						}
					}
				} 
			}
		};
		unfollowUserWithIDHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest =  new PerformNetworkRequest(unfollowUserWithIDHandler);
		SocialHttpClient client = new SocialHttpClient(urlString,null,"POST",
				"unfollowUserWithID");
		netRequest.execute(client);
		return netRequest;
	}
	
	//follow a user
	public static PerformNetworkRequest followUserWithID(String userId, final SocialWebServiceManagerCallback callback) {
		// Follows a user; the mirror of unfollowUserWithID with follow.json. Unlike
		// followPostWithID, success here is 200, not 201.
		String urlString = hostServer + String.format("users/%s/follow.json",userId);
		SocialWebServiceHandler followUserWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if (resp != null && resp.getStatusCode() == 200) { 
						JSONObject objData = (JSONObject)resp.getBody().get("add_data");
						JSONObject obj = objData.optJSONObject("user");
						UserProfile user = new UserProfile(getMapOfJSonObject(obj));
						if (getCallback() != null) {
							getCallback().requestComplete(user, "followUserWithID");
						}
					} else {
						if (getCallback() != null) {
							getCallback().requestFailed(null, "followUserWithID");
						}
					}
				} 
			}
		};
		followUserWithIDHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest =  new PerformNetworkRequest(followUserWithIDHandler);
		//"params" is null
		SocialHttpClient client = new SocialHttpClient(urlString,null,"POST",
				"followUserWithID");
		netRequest.execute(client);
		return netRequest;
	}

    //Followers of a user
    public static PerformNetworkRequest getFollowersForUserWithID(String userID, SocialWebServiceManagerCallback callback) {

        // Lists the followers of a user through followers.json; each element wraps its user under
        // "user" as in getFollowingForUserWithID, with the checks written as early returns.
        String urlString = hostServer+ String.format("users/%s/followers.json",userID);

        String body = null;
        SocialHttpClient requestObject = new SocialHttpClient(urlString ,body,"GET","getFollowersForUserWithID");

        SocialWebServiceHandler getFollowersForUserWithIDHandler  = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg) {

                // Cancellation returns at once, so neither callback method runs.
                if(msg.what==GeneralHttpClient.REQUEST_CANCELLED ){
                    return ;
                } else {

                    SocialHttpResponse responseObject = (SocialHttpResponse)msg.obj;
                    // A wrong status or missing response reports failure and returns; the code
                    // after this block only runs on 200.
                    if(responseObject==null || responseObject.getStatusCode()!=200) {
                        if(getCallback()!=null)getCallback().requestFailed(null,"getFollowersForUserWithID");
                        return;
                    }
                    ArrayList<UserProfile> followingList =new ArrayList<UserProfile>();
                    JSONArray response = responseObject.getArrayResponse();
                    for(int counter=0;counter<response.length();counter++){
                        try {
                            JSONObject obj = response.getJSONObject(counter);
                            // optJSONObject yields null for an element without "user", so that
                            // profile is built from a null map.
                            Map <Object,Object> profileMap = getMapOfJSonObject(obj.optJSONObject("user"));
                            UserProfile profile = new UserProfile(profileMap);
                            followingList.add(profile);
                        }catch(JSONException e){
                            followingList=null;
                        }
                    }



                    if(getCallback()!=null)
                        getCallback().requestComplete(followingList,"getFollowersForUserWithID");
                }
            }
        };

        getFollowersForUserWithIDHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(getFollowersForUserWithIDHandler);
        // The single client is wrapped in an explicit array; the other methods pass it directly to
        // the same execute.
        netRequest.execute(new SocialHttpClient[]{requestObject});
        return netRequest;
    }

    //Profile info of a user
    public static PerformNetworkRequest fetchUserProfileWithID(String userID, SocialWebServiceManagerCallback callback) {

        // Fetches a user's profile; the user comes from add_data.user and is returned as a
        // UserProfile.
        String urlString =  hostServer+String.format("users/%s/profile.json",userID);

        String body = null;
        SocialHttpClient requestObject = new SocialHttpClient(urlString ,body,"GET","fetchUserProfileWithID");

        SocialWebServiceHandler fetchUserProfileWithIDHandler  = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg) {

                if(msg.what==GeneralHttpClient.REQUEST_CANCELLED ){
                    return ;
                } else {

                    SocialHttpResponse responseObject = (SocialHttpResponse)msg.obj;
                    if(responseObject==null || responseObject.getStatusCode()!=200) {
                        if(getCallback()!=null)getCallback().requestFailed(null,"fetchUserProfileWithID");
                        return;
                    }


                    Map <Object,Object> data = responseObject.getBody();
                    JSONObject obj = ((JSONObject)data.get("add_data")).optJSONObject("user");
                    // An absent "user" object leaves UserProfile with a null map.
                    UserProfile user = new UserProfile(getMapOfJSonObject(obj));

                    if(getCallback()!=null) getCallback().requestComplete(user,"fetchUserProfileWithID");
                }
            }
        };
        fetchUserProfileWithIDHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchUserProfileWithIDHandler);
        netRequest.execute(new SocialHttpClient[]{requestObject});
        return netRequest;
    }

    //Relationship info for a user
    public static PerformNetworkRequest getRelationshipWithID(String userID, SocialWebServiceManagerCallback callback) {

        // Returns the relationship data as a plain map of add_data's keys to raw values, with no
        // model class. Nested JSON stays as JSONObject or JSONArray, and a missing add_data gives
        // a null map.
        String urlString = hostServer + String.format("users/%s/relationship.json",userID);

        String body = null;
        SocialHttpClient requestObject = new SocialHttpClient(urlString, body, "GET", "getRelationshipWithID");

        SocialWebServiceHandler getRelationshipWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                    return;
                } else {

                    SocialHttpResponse responseObject = (SocialHttpResponse) msg.obj;
                    if(responseObject==null || responseObject.getStatusCode()!=200) {
                        if(getCallback()!=null) getCallback().requestFailed(null,"getRelationshipWithID");
                        return;
                    }

                    Map<Object, Object> data = responseObject.getBody();
                    Map<Object, Object> result = null;

                    JSONObject obj = (JSONObject)data.get("add_data");
                    // getMapOfJSonObject returns null for a null object, so the callback may
                    // receive null on a 200 reply.
                    result = getMapOfJSonObject(obj);


                    if(getCallback()!=null)
                        getCallback().requestComplete(result,"getRelationshipWithID");
                }
            }
        };

        getRelationshipWithIDHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(getRelationshipWithIDHandler);
        netRequest.execute(new SocialHttpClient[]{requestObject});
        return netRequest;
    }

    //Block a user
    public static PerformNetworkRequest blockUserWithID(String userID, SocialWebServiceManagerCallback callback) {

        // Blocks a user with an empty POST and returns the updated user from add_data.user.
        String urlString = hostServer+String.format("users/%s/block.json",userID);

        SocialHttpClient requestObject = new SocialHttpClient(urlString, null, "POST", "blockUserWithID");

        SocialWebServiceHandler blockUserWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                    return;
                } else {

                    SocialHttpResponse responseObject = (SocialHttpResponse) msg.obj;
                    if(responseObject==null || responseObject.getStatusCode()!=200) {
                        if(getCallback()!=null) getCallback().requestFailed(null,"blockUserWithID");
                        return;
                    }

                    Map<Object, Object> data = responseObject.getBody();
                    // add_data must be an object; its "user" entry becomes the returned profile.
                    JSONObject obj = ((JSONObject)data.get("add_data")).optJSONObject("user");
                    UserProfile user = new UserProfile(getMapOfJSonObject(obj));

                    if(getCallback()!=null)
                        getCallback().requestComplete(user,"blockUserWithID");
                }
            }
        };

        blockUserWithIDHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(blockUserWithIDHandler);
        netRequest.execute(new SocialHttpClient[]{requestObject});
        return netRequest;
    }


    //Unblock a user
    public static PerformNetworkRequest unblockUserWithID(String userID, SocialWebServiceManagerCallback callback) {

        // Unblocks a user. The handler variable keeps the name blockUserWithIDHandler, but it
        // reports under "unblockUserWithID" and the request goes to unblock.json.
        String urlString = hostServer + String.format("users/%s/unblock.json", userID);

        SocialHttpClient requestObject = new SocialHttpClient(urlString, null, "POST", "unblockUserWithID");

        SocialWebServiceHandler blockUserWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                    return;
                } else {

                    SocialHttpResponse responseObject = (SocialHttpResponse) msg.obj;
                    if (responseObject == null || responseObject.getStatusCode() != 200) {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "unblockUserWithID");
                        return;
                    }

                    Map<Object, Object> data = responseObject.getBody();
                    JSONObject obj = ((JSONObject)data.get("add_data")).optJSONObject("user");
                    UserProfile user = new UserProfile(getMapOfJSonObject(obj));

                    if (getCallback() != null)
                        getCallback().requestComplete(user, "unblockUserWithID");
                }
            }
        };

        blockUserWithIDHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(blockUserWithIDHandler);
        netRequest.execute(new SocialHttpClient[]{requestObject});
        return netRequest;
    }

    //Conversations of a user, paged by max date
    public static PerformNetworkRequest fetchConversationsForUserID(String userID, String maxDate,  SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        // Pages the conversations of a user with the same maxDate pattern as the feeds; the list
        // goes under "conversationsArray" and each element wraps its item under "conversation".
        String qParam = "?filter=1";
        if(maxDate!=null)
            qParam = String.format("%s&max_date=%s",qParam,maxDate);

        // Example: userID "9" and maxDate "abc" give hostServer +
        // "api/v2/users/9/conversations.json?filter=1&max_date=abc".
        String urlString = hostServer + String.format("api/v2/users/%s/conversations.json%s",userID,qParam);

        SocialWebServiceHandler fetchConversationsForUserIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                    return;
                } else {

                    SocialHttpResponse responseObject = (SocialHttpResponse) msg.obj;
                        if (responseObject == null || responseObject.getStatusCode() != 200) {
                            if (getCallback() != null) getCallback().requestFailed(null, "fetchConversationsForUserID");
                            return;
                        }

                        // Defaults used when parsing stops early: shouldLoadMore false and no
                        // lastDate.
                        ArrayList<SocialConversation> conversations = new ArrayList<SocialConversation>();
                        boolean shouldLoadMore = false;
                        String lastDate = null;
                        Map<Object, Object> data = responseObject.getBody();
                        // add_data is fetched outside the try, but a missing one only makes
                        // objData null; the first getInt inside the try then throws and is caught,
                        // so the result is shouldLoadMore false, no "lastDate" and a null array.
                        JSONObject objData = (JSONObject) data.get("add_data");
                        try {

                            // Only exactly 1 sets shouldLoadMore; every other value leaves it
                            // false.
                            if(objData.getInt("next")==1) {
                                shouldLoadMore = true;
                            }else {
                                shouldLoadMore = false;
                            }

                            lastDate = objData.getString("next_date");
                            JSONArray conversationsItems = objData.getJSONArray("conversations");
                            // The length is read once into size before the loop.
                            for (int i = 0, size = conversationsItems.length(); i < size; i++) {
                                JSONObject objInside = conversationsItems.getJSONObject(i);
                                Map<Object, Object> convoMap = getMapOfJSonObject(objInside.optJSONObject("conversation"));
                                SocialConversation convo = new SocialConversation(convoMap);
                                conversations.add(convo);
                            }
                        }catch (Exception e){
                            // Values read before the failure are kept; e.g. when "next" is 1 and
                            // "next_date" is present but "conversations" is missing, the result
                            // has shouldLoadMore true, a lastDate and a null "conversationsArray".
                            // requestComplete is called either way.
                            conversations = null;
                        }

                        Map<Object,Object> tempData = new HashMap<>();
                        tempData.put("shouldLoadMore",shouldLoadMore);
                        tempData.put("conversationsArray",conversations);
                        if(lastDate!=null)
                            tempData.put("lastDate",lastDate);

                        if (getCallback() != null) {
                            getCallback().requestComplete(tempData, "fetchConversationsForUserID");
                        }
                }
            }
        };

        fetchConversationsForUserIDHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchConversationsForUserIDHandler);
        netRequest.execute(new SocialHttpClient[]{new SocialHttpClient(urlString, null, "GET", "fetchConversationsForUserID")});
        return netRequest;

    }

    //Posts an abuse report to the given URL; success is a 201 response
    private static PerformNetworkRequest reportAbuse(String method, int abuseType, String message,SocialWebServiceManagerCallback callback,final String type) throws UnsupportedEncodingException {



        // The message is optional: null or empty leaves the report message out of the body
        // entirely.
        String abuseReportMessage = "";

        if(message!=null && message.length()>0)
            abuseReportMessage = "&abuse_report[message]="+ URLEncoder.encode(message,"UTF-8");

        // Example: abuseType 3 and message "spam here" give
        // "abuse_report[abuse_type]=3&abuse_report[message]=spam+here"; with no message only the
        // first field is sent.
        String params = "abuse_report[abuse_type]="+URLEncoder.encode(""+abuseType, "UTF-8")+abuseReportMessage;

        SocialWebServiceHandler reportAbuseForHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                    return;
                } else {

                    SocialHttpResponse responseObject = (SocialHttpResponse) msg.obj;

                    if (responseObject == null || responseObject.getStatusCode() != 201) {
                        // Unlike most failures here, the response object itself is passed to
                        // requestFailed, so the caller can read its status code; it is null only
                        // when no response came back.
                        if (getCallback() != null) getCallback().requestFailed(responseObject, type);
                        return;
                    }

                    // A successful report carries no data.
                    if (getCallback() != null) getCallback().requestComplete(null, type);

                }
            }
        };

        reportAbuseForHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(reportAbuseForHandler);
        // method holds the full URL built by the wrappers below, and type serves as both the
        // client tag and the callback request name.
        netRequest.execute(new SocialHttpClient[]{new SocialHttpClient(method, params , "POST", type)});
        return netRequest;

    }

    public static PerformNetworkRequest reportAbuseForConversationWithID(String conversationID, int abuseType, String message,SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
        // The four wrappers below differ only in the path segment and the request name; e.g.
        // conversationID "3" posts to hostServer + "api/v2/conversations/3/abuse_reports.json".
        return reportAbuse(hostServer + String.format("api/v2/conversations/%s/abuse_reports.json", conversationID), abuseType, message, callback,"reportAbuseForConversationWithID");
    }
    public static PerformNetworkRequest reportAbuseForPostWithID(String postID, int abuseType, String message,SocialWebServiceManagerCallback callback ) throws UnsupportedEncodingException {
        // Report on a post, tagged "reportAbuseForPostWithID".
        return reportAbuse(hostServer+String.format("api/v2/posts/%s/abuse_reports.json", postID), abuseType, message, callback,"reportAbuseForPostWithID");
    }
    public static PerformNetworkRequest reportAbuseForAnswerWithID(String answerID, int abuseType, String message,SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
        // Report on an answer, tagged "reportAbuseForAnswerWithID".
        return reportAbuse( hostServer+String.format("api/v2/answers/%s/abuse_reports.json", answerID), abuseType, message,callback,"reportAbuseForAnswerWithID");
    }
    public static PerformNetworkRequest reportAbuseForCommentWithID(String commentID, int abuseType, String message,SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
        // Report on a comment, tagged "reportAbuseForCommentWithID".
        return reportAbuse( hostServer+String.format("api/v2/comments/%s/abuse_reports.json", commentID), abuseType, message,callback,"reportAbuseForCommentWithID");
    }

    /**
     * Votes on a post: helpful picks up_vote, otherwise down_vote; e.g. postID "9" with helpful
     * false gives hostServer + "api/v2/posts/9/down_vote.json". Success is 201, and the payload is
     * a Map<String,Integer> holding the new "votes_count" and "helpful_votes_count" from
     * add_data.post.
     */
    public static PerformNetworkRequest addVoteForPostWithID(String postID, boolean helpful,SocialWebServiceManagerCallback callback){
        final String urlString = hostServer+String.format("api/v2/posts/%s/%s.json", postID,helpful?"up_vote":"down_vote");

        SocialWebServiceHandler addVoteForPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                    return;
                } else {

                    SocialHttpResponse responseObject = (SocialHttpResponse) msg.obj;

                    // Exactly 201 is required; anything else reports failure with a null payload.
                    if (responseObject == null || responseObject.getStatusCode() != 201) {
                        if (getCallback() != null) getCallback().requestFailed(null,"addVoteForPostWithID");
                        return;
                    }

                    Map<Object,Object> data = responseObject.getBody();
                    JSONObject obj = ((JSONObject)data.get("add_data")).optJSONObject("post");
                    try {
                        Map<String,Integer> result = new HashMap<>();
                        // The value is read with get, turned into text and parsed, so both a JSON
                        // number 12 and a string "12" become 12; a missing key throws
                        // JSONException and reports failure.
                        result.put("votes_count", Integer.valueOf(obj.get("votes_count").toString()));
                        result.put("helpful_votes_count",Integer.valueOf(obj.get("helpful_votes_count").toString()));
                        if (getCallback() != null) getCallback().requestComplete(result,"addVoteForPostWithID");
                    }catch (JSONException e){
                        if (getCallback() != null) getCallback().requestFailed(null,"addVoteForPostWithID");
                    }
                }
            }
        };

        addVoteForPostWithIDHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(addVoteForPostWithIDHandler);
        netRequest.execute(new SocialHttpClient[]{new SocialHttpClient(urlString, null, "POST", "addVoteForPostWithID")});
        return netRequest;

    }

    /**
     * Same vote contract for an answer; the counts come from add_data.answer.
     */
    public static PerformNetworkRequest addVoteForAnswerWithID(String answerID, boolean helpful,SocialWebServiceManagerCallback callback){
        final String urlString = hostServer + String.format("api/v2/answers/%s/%s.json", answerID,helpful?"up_vote":"down_vote");

        SocialWebServiceHandler addVoteForAnswerWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                    return;
                } else {

                    SocialHttpResponse responseObject = (SocialHttpResponse) msg.obj;

                    if (responseObject == null || responseObject.getStatusCode() != 201) {
                        if (getCallback() != null) getCallback().requestFailed(null,"addVoteForAnswerWithID");
                        return;
                    }

                    Map<Object,Object> data =  responseObject.getBody();
                    JSONObject obj = ((JSONObject)data.get("add_data")).optJSONObject("answer");
                    try {
                        Map<String,Integer> result = new HashMap<>();
                        // Each count is parsed from the text of its value in the same way as in
                        // the post vote.
                        result.put("votes_count", Integer.valueOf(obj.get("votes_count").toString()));
                        result.put("helpful_votes_count",Integer.valueOf(obj.get("helpful_votes_count").toString()));
                        if (getCallback() != null)
                            getCallback().requestComplete(result, "addVoteForAnswerWithID");
                    }catch (JSONException e){
                        if (getCallback() != null) getCallback().requestFailed(null,"addVoteForAnswerWithID");
                    }
                }
            }
        };

        addVoteForAnswerWithIDHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(addVoteForAnswerWithIDHandler);
        netRequest.execute(new SocialHttpClient[]{new SocialHttpClient(urlString, null, "POST", "addVoteForAnswerWithID")});
        return netRequest;

    }

    /**
     * Same vote contract for a comment; the counts come from add_data.comment.
     */
    public static PerformNetworkRequest addVoteForCommentWithID(String commentID, boolean helpful,SocialWebServiceManagerCallback callback){
        final String urlString = hostServer + String.format("api/v2/comments/%s/%s.json", commentID,helpful?"up_vote":"down_vote");

        SocialWebServiceHandler addVoteForCommentWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                    return;
                } else {

                    SocialHttpResponse responseObject = (SocialHttpResponse) msg.obj;

                    if (responseObject == null || responseObject.getStatusCode() != 201) {
                        if (getCallback() != null) getCallback().requestFailed(null,"addVoteForCommentWithID");
                        return;
                    }

                    Map<Object,Object> data = responseObject.getBody();
                    JSONObject obj = ((JSONObject)data.get("add_data")).optJSONObject("comment");
                    try {
                        Map<String,Integer> result = new HashMap<>();
                        result.put("votes_count", Integer.valueOf(obj.get("votes_count").toString()));
                        result.put("helpful_votes_count",Integer.valueOf(obj.get("helpful_votes_count").toString()));
                        if (getCallback() != null)
                            getCallback().requestComplete(result, "addVoteForCommentWithID");
                    }catch (JSONException e){
                        if (getCallback() != null) getCallback().requestFailed(null,"addVoteForCommentWithID");
                    }
                }
            }
        };

        addVoteForCommentWithIDHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(addVoteForCommentWithIDHandler);
        netRequest.execute(new SocialHttpClient[]{new SocialHttpClient(urlString, null, "POST", "addVoteForCommentWithID")});
        return netRequest;

    }

    /**
     * Same vote contract for a conversation; the counts come from add_data.conversation.
     */
    public static PerformNetworkRequest addVoteForConversationWithID(String conversationID, boolean helpful,SocialWebServiceManagerCallback callback){
        final String urlString = hostServer + String.format("api/v2/conversations/%s/%s.json", conversationID,helpful?"up_vote":"down_vote");

        SocialWebServiceHandler addVoteForConversationWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                    return;
                } else {

                    SocialHttpResponse responseObject = (SocialHttpResponse) msg.obj;

                    if (responseObject == null || responseObject.getStatusCode() != 201) {
                        if (getCallback() != null) getCallback().requestFailed(null,"addVoteForConversationWithID");
                        return;
                    }

                    Map<Object,Object> data = responseObject.getBody();
                    JSONObject obj = ((JSONObject)data.get("add_data")).optJSONObject("conversation");
                    try {
                        Map<String,Integer> result = new HashMap<>();
                        result.put("votes_count", Integer.valueOf(obj.get("votes_count").toString()));
                        result.put("helpful_votes_count",Integer.valueOf(obj.get("helpful_votes_count").toString()));
                        if (getCallback() != null)
                            getCallback().requestComplete(result, "addVoteForConversationWithID");
                    }catch (JSONException e){
                        if (getCallback() != null) getCallback().requestFailed(null,"addVoteForConversationWithID");
                    }
                }
            }
        };

        addVoteForConversationWithIDHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(addVoteForConversationWithIDHandler);
        netRequest.execute(new SocialHttpClient[]{new SocialHttpClient(urlString, null, "POST", "addVoteForConversationWithID")});
        return netRequest;

    }

    /**
     * Edits the text of a conversation under a comment with a PUT. conversationID comes first in
     * the arguments but is the last path segment; e.g. conversationID "3" and commentID "8" give
     * "api/v2/comments/8/conversations/3.json". Success is 200 and the updated conversation comes
     * from add_data.conversation.
     */
    public static PerformNetworkRequest editConversationForCommentWithID(String conversationID, String commentID, String content, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        String params = "conversation[content]=" + URLEncoder.encode(content, "UTF-8");
        String urlString = hostServer + String.format("api/v2/comments/%s/conversations/%s.json", commentID, conversationID);

        SocialWebServiceHandler editConversationForCommentWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A cancelled edit only writes a debug log line; no callback runs.
                if (msg.what == GeneralHttpClient.REQUEST_CANCELLED)
                {
                    Log.d("SocialWebServiceManager", "editConversationForCommentWithID..cancelled");
                }
                else
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        JSONObject obj = (JSONObject) resp.getBody().get("add_data");
                        obj = obj.optJSONObject("conversation");

                        // This conversion uses SocialUtility.getMapOfJSonObject rather than this
                        // class's method.
                        SocialConversation conv = new SocialConversation(SocialUtility.getMapOfJSonObject(obj));
                        if (getCallback() != null)
                            getCallback().requestComplete(conv, "editConversationForCommentWithID");
                    }else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "editConversationForCommentWithID");
                    }
                }
            }
        };
        editConversationForCommentWithIDHandler.setSocialWebServiceManagerCallback(callback);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(editConversationForCommentWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "PUT", "editConversationForCommentWithID"));

        return netRequest;
    }

    /**
     * Same edit for a conversation under an answer, via
     * answers/{answerID}/conversations/{conversationID}.json.
     */
    public static PerformNetworkRequest editConversationForAnswerWithID(String conversationID, String answerID, String content, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        String params = "conversation[content]=" + URLEncoder.encode(content, "UTF-8");
        String urlString = hostServer + String.format("api/v2/answers/%s/conversations/%s.json", answerID, conversationID);

        SocialWebServiceHandler editConversationForAnswerWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == GeneralHttpClient.REQUEST_CANCELLED)
                {
                    Log.d("SocialWebServiceManager", "editConversationForAnswerWithIDHandler..cancelled");
                }
                else
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    // Success here is 200, not the 201 used when the conversation was created.
                    if (resp != null && resp.getStatusCode() == 200) {
                        JSONObject obj = (JSONObject) resp.getBody().get("add_data");
                        obj = obj.optJSONObject("conversation");

                        SocialConversation conv = new SocialConversation(SocialUtility.getMapOfJSonObject(obj));
                        if (getCallback() != null)
                            getCallback().requestComplete(conv, "editConversationForAnswerWithID");
                    }else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "editConversationForAnswerWithID");
                    }
                }
            }
        };
        editConversationForAnswerWithIDHandler.setSocialWebServiceManagerCallback(callback);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(editConversationForAnswerWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "PUT", "editConversationForAnswerWithID"));

        return netRequest;
    }

    /**
     * Same edit for a conversation under a post, via
     * posts/{postID}/conversations/{conversationID}.json.
     */
    public static PerformNetworkRequest editConversationForPostWithID(String conversationID, String postID, String content, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        String params = "conversation[content]=" + URLEncoder.encode(content, "UTF-8");
        String urlString = hostServer + String.format("api/v2/posts/%s/conversations/%s.json", postID, conversationID);

        SocialWebServiceHandler editConversationForPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == GeneralHttpClient.REQUEST_CANCELLED)
                {
                    Log.d("SocialWebServiceManager", "editConversationForPostWithID..cancelled");
                }
                else
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        JSONObject obj = (JSONObject) resp.getBody().get("add_data");
                        obj = obj.optJSONObject("conversation");

                        SocialConversation conv = new SocialConversation(SocialUtility.getMapOfJSonObject(obj));
                        if (getCallback() != null)
                            getCallback().requestComplete(conv, "editConversationForPostWithID");
                    }else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "editConversationForPostWithID");
                    }
                }
            }
        };
        editConversationForPostWithIDHandler.setSocialWebServiceManagerCallback(callback);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(editConversationForPostWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "PUT", "editConversationForPostWithID"));

        return netRequest;
    }

    /**
     * Edits a post with a PUT. The content argument is sent as "post[title]" and type as
     * "post[post_type]", the field names addPostsForGroupID uses; the path is
     * groups/{groupID}/posts/{postID}.json although postID comes first in the arguments.
     */
    public static PerformNetworkRequest editPostsWithID (String postID, String groupID, int type, String content, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        // Example: content "New text" and type 1 give "post[title]=New+text&post[post_type]=1".
        String params = "post[title]=" + URLEncoder.encode(content, "UTF-8") + "&post[post_type]=" + URLEncoder.encode("" + type, "UTF-8");

        String urlString = hostServer + String.format("api/v2/groups/%s/posts/%s.json", groupID, postID);

        SocialWebServiceHandler editPostsWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED)
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        JSONObject obj = (JSONObject) resp.getBody().get("add_data");
                        // A missing "post" gives SocialPost a null map.
                        obj = obj.optJSONObject("post");

                        SocialPost post = new SocialPost(SocialUtility.getMapOfJSonObject(obj));
                        if (getCallback() != null)
                            getCallback().requestComplete(post, "editPostsWithID");
                    }else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "editPostsWithID");
                    }
                }
            }
        };
        editPostsWithIDHandler.setSocialWebServiceManagerCallback(callback);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(editPostsWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "PUT", "editPostsWithID"));

        return netRequest;
    }

    /**
     * Edits an answer's content with a PUT to posts/{postID}/answers/{answerID}.json; the updated
     * answer comes from add_data.answer.
     */
    public static PerformNetworkRequest editAnswerForPostWithID(String answerID, String postID, String content, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        String params = "answer[content]=" + URLEncoder.encode(content, "UTF-8");
        String urlString = hostServer + String.format("api/v2/posts/%s/answers/%s.json", postID, answerID);

        SocialWebServiceHandler editAnswerForPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED)
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        JSONObject obj = (JSONObject) resp.getBody().get("add_data");
                        obj = obj.optJSONObject("answer");

                        SocialAnswer answer = new SocialAnswer(SocialUtility.getMapOfJSonObject(obj));
                        if (getCallback() != null)
                            getCallback().requestComplete(answer, "editAnswerForPostWithID");
                    }else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "editAnswerForPostWithID");
                    }
                }
            }
        };
        editAnswerForPostWithIDHandler.setSocialWebServiceManagerCallback(callback);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(editAnswerForPostWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "PUT", "editAnswerForPostWithID"));

        return netRequest;
    }

    /**
     * Edits a comment's content with a PUT to posts/{postID}/comments/{commentID}.json; the
     * updated comment comes from add_data.comment.
     */
    public static PerformNetworkRequest editCommentForPostWithID (String commentID, String postID, String content, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        String params = "comment[content]=" + URLEncoder.encode(content, "UTF-8");
        String urlString = hostServer + String.format("api/v2/posts/%s/comments/%s.json", postID, commentID);

        SocialWebServiceHandler editCommentForPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED)
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        JSONObject obj = (JSONObject) resp.getBody().get("add_data");
                        obj = obj.optJSONObject("comment");

                        SocialComment comment = new SocialComment(SocialUtility.getMapOfJSonObject(obj));
                        if (getCallback() != null)
                            getCallback().requestComplete(comment, "editCommentForPostWithID");
                    }else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "editCommentForPostWithID");
                    }
                }
            }
        };
        editCommentForPostWithIDHandler.setSocialWebServiceManagerCallback(callback);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(editCommentForPostWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "PUT", "editCommentForPostWithID"));

        return netRequest;
    }

    /**
     * Deletes a conversation under a comment with a DELETE and no body. Success is 200 and carries
     * no data.
     */
    public static PerformNetworkRequest deleteConversationForCommentWithID(String conversationID, String commentID, String content, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        // The comment id fills the first id segment and the conversation id the second, in reverse
        // of the argument order.
        String urlString = hostServer + String.format("api/v2/comments/%s/conversations/%s.json", commentID, conversationID);

        SocialWebServiceHandler deleteConversationForCommentWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED)
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        if (getCallback() != null)
                            getCallback().requestComplete(null, "deleteConversationForCommentWithID");
                    }else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "deleteConversationForCommentWithID");
                    }
                }
            }
        };
        deleteConversationForCommentWithIDHandler.setSocialWebServiceManagerCallback(callback);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(deleteConversationForCommentWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, null, "DELETE", "deleteConversationForCommentWithID"));

        return netRequest;
    }

    /**
     * Same delete for a conversation under an answer.
     */
    public static PerformNetworkRequest deleteConversationForAnswerWithID(String conversationID, String answerID, String content, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        String urlString = hostServer + String.format("api/v2/answers/%s/conversations/%s.json", answerID, conversationID);

        SocialWebServiceHandler deleteConversationForAnswerWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED)
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        if (getCallback() != null)
                            getCallback().requestComplete(null, "deleteConversationForAnswerWithID");
                    }else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "deleteConversationForAnswerWithID");
                    }
                }
            }
        };
        deleteConversationForAnswerWithIDHandler.setSocialWebServiceManagerCallback(callback);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(deleteConversationForAnswerWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, null, "DELETE", "deleteConversationForAnswerWithID"));

        return netRequest;
    }

    /**
     * Same delete for a conversation under a post.
     */
    public static PerformNetworkRequest deleteConversationForPostWithID(String conversationID, String postID, String content, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        String urlString = hostServer + String.format("api/v2/posts/%s/conversations/%s.json", postID, conversationID);

        SocialWebServiceHandler deleteConversationForPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED)
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        if (getCallback() != null)
                            getCallback().requestComplete(null, "deleteConversationForPostWithID");
                    }else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "deleteConversationForPostWithID");
                    }
                }
            }
        };
        deleteConversationForPostWithIDHandler.setSocialWebServiceManagerCallback(callback);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(deleteConversationForPostWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, null, "DELETE", "deleteConversationForPostWithID"));

        return netRequest;
    }

    /**
     * Deletes a post from a group; the path is groups/{groupID}/posts/{postID}.json and success is
     * 200 with a null payload.
     */
    public static PerformNetworkRequest deletePostsWithID (String postID, String groupID, int type, String content, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        String urlString = hostServer + String.format("api/v2/groups/%s/posts/%s.json", groupID, postID);

        SocialWebServiceHandler deletePostsWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED)
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        if (getCallback() != null)
                            getCallback().requestComplete(null, "deletePostsWithID");
                    }else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "deletePostsWithID");
                    }
                }
            }
        };
        deletePostsWithIDHandler.setSocialWebServiceManagerCallback(callback);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(deletePostsWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, null, "DELETE", "deletePostsWithID"));

        return netRequest;
    }

    /**
     * Deletes an answer under a post via posts/{postID}/answers/{answerID}.json; success is 200
     * with a null payload.
     */
    public static PerformNetworkRequest deleteAnswerForPostWithID(String answerID, String postID, String content, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        String urlString = hostServer + String.format("api/v2/posts/%s/answers/%s.json", postID, answerID);

        SocialWebServiceHandler deleteAnswerForPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED)
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        if (getCallback() != null)
                            getCallback().requestComplete(null, "deleteAnswerForPostWithID");
                    }else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "deleteAnswerForPostWithID");
                    }
                }
            }
        };
        deleteAnswerForPostWithIDHandler.setSocialWebServiceManagerCallback(callback);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(deleteAnswerForPostWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, null, "DELETE", "deleteAnswerForPostWithID"));

        return netRequest;
    }

    /**
     * Deletes a comment under a post; the first argument, named answerID, fills the comment
     * segment of posts/{postID}/comments/{id}.json.
     */
    public static PerformNetworkRequest deleteCommentForPostWithID(String answerID, String postID, String content, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        String urlString = hostServer + String.format("api/v2/posts/%s/comments/%s.json", postID, answerID);

        SocialWebServiceHandler deleteCommentForPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED)
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        if (getCallback() != null)
                            getCallback().requestComplete(null, "deleteCommentForPostWithID");
                    }else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "deleteCommentForPostWithID");
                    }
                }
            }
        };
        deleteCommentForPostWithIDHandler.setSocialWebServiceManagerCallback(callback);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(deleteCommentForPostWithIDHandler);
        netRequest.execute(new SocialHttpClient(urlString, null, "DELETE", "deleteCommentForPostWithID"));
        
        return netRequest;
    }

    /**
     * Fetches the community guidelines text from add_data.guideline.body; the payload is a String.
     */
    public static PerformNetworkRequest getCommunityGuidelines(final SocialWebServiceManagerCallback callback) {

        String urlString = hostServer + "api/v2/posts/community_guidelines.json";

        SocialWebServiceHandler getCommunityGuidelinesHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED)
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        JSONObject obj = (JSONObject) resp.getBody().get("add_data");
                        // Starts empty so a guideline without "body" completes with "" rather than
                        // failing.
                        String guidelines = "";

                        obj = obj.optJSONObject("guideline");
                        try {
                            guidelines = obj.getString("body");
                        } catch (JSONException e) {
                        }

                        if (getCallback() != null)
                            getCallback().requestComplete(guidelines, "getCommunityGuidelines");
                    }else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "getCommunityGuidelines");
                    }
                }
            }
        };

        getCommunityGuidelinesHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(getCommunityGuidelinesHandler);
        netRequest.execute(new SocialHttpClient(urlString, null, "GET", "getCommunityGuidelines"));

        return netRequest;
    }

    /**
     * Searches only the given group: shorthand for the five-argument form with allGroups false.
     */
    public static PerformNetworkRequest getRelatedPostsWithText(String text, String groupID, int pageNum, final SocialWebServiceManagerCallback callback) {
        return getRelatedPostsWithText(text, groupID, false, pageNum, callback);
    }

	/**
	 * Searches for posts, answers and comments related to text. The result map has "items" (a
	 * mixed list of SocialPost, SocialAnswer and SocialComment), "totalResults", "finalContents"
	 * (the reply's next_page value) and "highlights" (the reply's highlights object as a map). A
	 * reply without a body map reports failure.
	 */
	public static PerformNetworkRequest getRelatedPostsWithText(String text,
																String groupID,
																boolean allGroups,
																int page,
																SocialWebServiceManagerCallback callback)
	{
		// Starts with '&' because it is appended after the query and page parameters already in
		// the URL.
		String qParams = "&max_answer_type=1&max_post_type=3";

		Log.d("SocialWebServiceManager", "getRelatedPostsWithText->" + text);
		// Example: groupID "7", page 2 and allGroups false give
		// "api/v2/groups/7/posts/related.json?query=<text>&page=2&max_answer_type=1&max_post_type=3";
		// with allGroups true, "&all_groups=1" goes in before the fixed parameters. The text
		// passes through TextManipulationUtil.replaceSpaceWithEscapes first.
		String urlString = hostServer+ String.format("api/v2/groups/%s/posts/related.json?query=%s&page=%d%s", groupID,TextManipulationUtil.replaceSpaceWithEscapes(text),page, qParams);
		// The single-group URL is built first and replaced whole when allGroups is true; groupID
		// stays in the path either way.
		if (allGroups)
			urlString = hostServer+ String.format("api/v2/groups/%s/posts/related.json?query=%s&page=%d&all_groups=1%s", groupID,TextManipulationUtil.replaceSpaceWithEscapes(text),page, qParams);

		SocialWebServiceHandler getRelatedPostsWithTextHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
					return;
				}
				SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

				if (resp != null && resp.getStatusCode() == 200) {
					Log.d("SocialWebServiceManager", "getRelatedPostsWithText");
					
					ArrayList<Object> itemsFound = new ArrayList<Object>();
					
					Map<Object, Object> body = resp.getBody();
					if (body != null)
					{
						JSONObject obj = (JSONObject) body.get("add_data");
				
						JSONArray response = obj.optJSONArray("items");
						for (int i = 0; i < response.length(); i++) {
							// A JSONException affects only the current item, which is skipped; the
							// rest of the list is still parsed.
							try {
								JSONObject responseObject = response.getJSONObject(i);
								
								// Each item is tested for "post", then "answer", then "comment",
								// and only the first kind present is used; an item with none of
								// the three is skipped.
								if (responseObject.optJSONObject("post") != null)
								{
									SocialPost post = new SocialPost(SocialUtility.getMapOfJSonObject(responseObject.optJSONObject("post")));
									itemsFound.add(post);
								}
								else if (responseObject.optJSONObject("answer") != null)
								{
									SocialAnswer answer = new SocialAnswer(SocialUtility.getMapOfJSonObject(responseObject.optJSONObject("answer")));
									itemsFound.add(answer);
								}
								else if (responseObject.optJSONObject("comment") != null)
								{
									SocialComment comment = new SocialComment(SocialUtility.getMapOfJSonObject(responseObject.optJSONObject("comment")));
									itemsFound.add(comment);
								}
							} catch (JSONException e) {

							}
						}

				
						// optInt yields 0 for a missing key, so a reply without totals reports 0
						// results and a next page of 0.
						int totalResults = obj.optInt("total_results");
						int next_page = obj.optInt("next_page");
						
						// A missing "highlights" object gives null under the "highlights" key.
						Map<Object, Object> termsForHighlight = SocialUtility.getMapOfJSonObject(obj.optJSONObject("highlights"));
						
						Map<String, Object> results = new HashMap<String, Object>();
						results.put("items", itemsFound);
						results.put("totalResults", totalResults);
						// The next_page value is stored under "finalContents"; callers must read
						// that key, not "next_page".
						results.put("finalContents", next_page);
						results.put("highlights", termsForHighlight);
						
						if (this.getCallback() != null) {
							Log.d("SocialWebServiceManager", "getRelatedPostsWithText->requestComplete");
							this.getCallback().requestComplete(results, "getRelatedPostsWithText");
						}
					}
					else
					{

						if (this.getCallback() != null)
							this.getCallback().requestFailed(null,"getRelatedPostsWithText");
					}
				}
				else
				{

					if (this.getCallback() != null)
						this.getCallback().requestFailed(null,"getRelatedPostsWithText");
				}
			}
		};
		
		getRelatedPostsWithTextHandler.setSocialWebServiceManagerCallback(callback);

		PerformNetworkRequest netRequest = new PerformNetworkRequest(getRelatedPostsWithTextHandler);
		netRequest.execute(new SocialHttpClient(urlString, null, "GET","getRelatedPostsWithText"));
		return netRequest;

	}
	
	/**
	 * Fetches the helpful feed and groups it twice: by the top-level keys of add_data, then by
	 * each feed's group name. Example: {"a":[f1 (group X), f2 (group X), f3 (group Y)]} gives
	 * {"a": {"X": [f1, f2], "Y": [f3]}}. Both levels are HashMaps, so neither key order is kept.
	 */
	public static PerformNetworkRequest getHelpfulPosts(SocialWebServiceManagerCallback callback)
	{
		String qParams = "?max_content_type=8";
		String urlString = hostServer+ "users/helpful_feed.json" + qParams;

		SocialWebServiceHandler getHelpfulPostsHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
					return;
				}

				SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

				if (resp != null && resp.getStatusCode() == 200) {
					
					JSONObject obj = (JSONObject) resp.getBody().get("add_data");
					
							
					Map<String, Map<String, ArrayList<SocialFeed>>> linkPost = null;
					
					// Feeds of each category, grouped by group name
					Iterator<String> keys = obj.keys();

					if (keys != null) 
					{
						// The outer map is created whenever an iterator exists, so an add_data
						// with no array values completes as an empty map.
						linkPost = new HashMap<String, Map<String,ArrayList<SocialFeed>>>();

						while (keys.hasNext()) {
							String categoryKey = keys.next();
							JSONArray value = obj.optJSONArray(categoryKey);
							
							// Values that are not arrays are skipped, so such a key never appears
							// in the result.
							if (value != null)
							{
								Map<String, ArrayList<SocialFeed>> groupMap = new HashMap<String, ArrayList<SocialFeed>>();
								
								for (int i = 0; i < value.length(); i++) {
									// A JSONException drops only that element; the rest of the
									// category is still grouped.
									try {
										JSONObject feedObj = value.getJSONObject(i);

										SocialFeed feed = new SocialFeed(SocialUtility.getMapOfJSonObject(feedObj));
					        			
										// HashMap accepts a null key, so feeds without a group
										// name are kept under the null key.
										String key = feed.getGroupName();
										ArrayList<SocialFeed> feedsArray = groupMap.get(key);
										if (feedsArray == null)
										{
											feedsArray = new ArrayList<SocialFeed>();
											groupMap.put(key, feedsArray);
										}
										feedsArray.add(feed);
										
									} catch (JSONException e) {

									}
								}
								
								// Each category's inner map is stored once all of its feeds have
								// been added.
								linkPost.put(categoryKey, groupMap);
							}
						}

					}
					
					if (this.getCallback() != null) 
						this.getCallback().requestComplete(linkPost, "getHelpfulPosts");
				}
				else
				{
					if (this.getCallback() != null)
						this.getCallback().requestFailed(null,"getHelpfulPosts");
				}
			}
		};
		
		getHelpfulPostsHandler.setSocialWebServiceManagerCallback(callback);

		PerformNetworkRequest netRequest = new PerformNetworkRequest(getHelpfulPostsHandler);
		netRequest.execute(new SocialHttpClient(urlString, null, "GET","getHelpfulPosts"));
		return netRequest;

	}
	
	/**
	 * Shared body of the three blocked-user fetches. type is the plural path segment, so "posts"
	 * with id "4" gives hostServer + "api/v2/posts/4/blocked_users.json". The add_data object is
	 * passed on raw under the given request name.
	 */
	private static PerformNetworkRequest fetchedBlockedUsersForTypeWithID(String type,
																			String userID,
																			SocialWebServiceManagerCallback callbackAssigned,
																			final String requestName)
	{
		String params = null;
		// Despite its name this holds the path, not a query string.
		String qParams = String.format("api/v2/%s/%s/blocked_users.json",type, userID);
		
		String urlString = hostServer+qParams;
		
	    SocialWebServiceHandler fetchedBlockedUsersTypeWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
	        @Override
	        public void handleMessage(Message msg) {
	            if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
	                return;
	            }

	            SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

	            if (resp != null && resp.getStatusCode() == 200) {

	                try {
	                    // The catch covers a ClassCastException when add_data is not an object; a
	                    // missing add_data is not an error and passes null to requestComplete.
	                    JSONObject object = (JSONObject) resp.getBody().get("add_data");


	                    if (this.getCallback() != null)
	                        this.getCallback().requestComplete(object, requestName);
	                }
	                catch (Exception ex)
	                {
	                    if (this.getCallback() != null)
	                        this.getCallback().requestFailed(null, requestName);

	                }


	            }
	            else
	            {
	                if (this.getCallback() != null)
	                    this.getCallback().requestFailed(null, requestName);
	            }
	        }
	    };

	fetchedBlockedUsersTypeWithIDHandler.setSocialWebServiceManagerCallback(callbackAssigned);

	PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchedBlockedUsersTypeWithIDHandler);
	netRequest.execute(new SocialHttpClient(urlString, params, "GET",requestName));
	return netRequest;
	}
	
	/**
	 * Blocked users of a post, reported as "fetchedBlockedUsersForPostWithID".
	 */
	public static PerformNetworkRequest fetchedBlockedUsersForPostWithID(String postID,
																			SocialWebServiceManagerCallback callbackAssigned)
	{
		
		return fetchedBlockedUsersForTypeWithID("posts", postID, callbackAssigned, "fetchedBlockedUsersForPostWithID");
		
	}
	
	public static PerformNetworkRequest fetchedBlockedUsersForAnswerWithID(String answerID,
            SocialWebServiceManagerCallback callbackAssigned)
	{
		
		
		// Blocked users of an answer, via the "answers" segment.
		return fetchedBlockedUsersForTypeWithID("answers", answerID, callbackAssigned, "fetchedBlockedUsersForAnswerWithID");
	}
	
	public static PerformNetworkRequest fetchedBlockedUsersForCommentWithID(String commentID,
            SocialWebServiceManagerCallback callbackAssigned)
	{
		
		
		// Blocked users of a comment, via the "comments" segment.
		return fetchedBlockedUsersForTypeWithID("comments", commentID, callbackAssigned, "fetchedBlockedUsersForCommentWithID");
	}
	
	/**
	 * Sends an empty POST to answers/{answerID}/join.json. Success is 200 (unlike the 201 of
	 * followChatsOfAnswerWithID) and carries no data.
	 */
	public static PerformNetworkRequest joinAnswerWithID(String answerID, SocialWebServiceManagerCallback callbackAssigned)
	{
		String params = null;
		String qParams = String.format("api/v2/answers/%s/join.json",answerID);

		
		
		String urlString = hostServer+qParams;
		
	    SocialWebServiceHandler joinAnswerWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
	        @Override
	        public void handleMessage(Message msg) {
	            if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
	                return;
	            }

	            SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

	            if (resp != null && resp.getStatusCode() == 200) {


	                if (this.getCallback() != null)
	                    this.getCallback().requestComplete(null, "joinAnswerWithID");


	            }
	            else
	            {
	                if (this.getCallback() != null)
	                    this.getCallback().requestFailed(null, "joinAnswerWithID");
	            }
	        }
	    };

	joinAnswerWithIDHandler.setSocialWebServiceManagerCallback(callbackAssigned);

	PerformNetworkRequest netRequest = new PerformNetworkRequest(joinAnswerWithIDHandler);
	netRequest.execute(new SocialHttpClient(urlString, params, "POST","joinAnswerWithID"));
	return netRequest;
	}
	
	/**
	 * Same join call for a comment, via comments/{commentID}/join.json, with 200 and a null
	 * payload on success.
	 */
	public static PerformNetworkRequest joinCommentWithID(String commentID, SocialWebServiceManagerCallback callbackAssigned)
	{
		String params = null;
		String qParams = String.format("api/v2/comments/%s/join.json",commentID);

		
		
		String urlString = hostServer+qParams;
		
	    SocialWebServiceHandler joinCommentWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
	        @Override
	        public void handleMessage(Message msg) {
	            if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
	                return;
	            }

	            SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

	            if (resp != null && resp.getStatusCode() == 200) {


	                if (this.getCallback() != null)
	                    this.getCallback().requestComplete(null, "joinCommentWithID");


	            }
	            else
	            {
	                if (this.getCallback() != null)
	                    this.getCallback().requestFailed(null, "joinCommentWithID");
	            }
	        }
	    };

	joinCommentWithIDHandler.setSocialWebServiceManagerCallback(callbackAssigned);

	PerformNetworkRequest netRequest = new PerformNetworkRequest(joinCommentWithIDHandler);
	netRequest.execute(new SocialHttpClient(urlString, params, "POST","joinCommentWithID"));
	return netRequest;
	}
	
	/**
	 * Same join call for a post, via posts/{postID}/join.json.
	 */
	public static PerformNetworkRequest joinPostWithID(String postID, SocialWebServiceManagerCallback callbackAssigned)
	{
		String params = null;
		String qParams = String.format("api/v2/posts/%s/join.json",postID);

		
		
		String urlString = hostServer+qParams;
		
	    SocialWebServiceHandler joinPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
	        @Override
	        public void handleMessage(Message msg) {
	            if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
	                return;
	            }

	            SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

	            if (resp != null && resp.getStatusCode() == 200) {


	                if (this.getCallback() != null)
	                    this.getCallback().requestComplete(null, "joinPostWithID");


	            }
	            else
	            {
	                if (this.getCallback() != null)
	                    this.getCallback().requestFailed(null, "joinPostWithID");
	            }
	        }
	    };

	joinPostWithIDHandler.setSocialWebServiceManagerCallback(callbackAssigned);

	PerformNetworkRequest netRequest = new PerformNetworkRequest(joinPostWithIDHandler);
	netRequest.execute(new SocialHttpClient(urlString, params, "POST","joinPostWithID"));
	return netRequest;
	}
	
	/**
	 * Sends an empty POST to answers/{answerID}/leave.json; success is 200 with a null payload.
	 */
	public static PerformNetworkRequest leaveAnswerWithID(String answerID, SocialWebServiceManagerCallback callbackAssigned)
	{
		String params = null;
		String qParams = String.format("api/v2/answers/%s/leave.json",answerID);

		
		
		String urlString = hostServer+qParams;
		
	    SocialWebServiceHandler leaveAnswerWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
	        @Override
	        public void handleMessage(Message msg) {
	            if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
	                return;
	            }

	            SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

	            if (resp != null && resp.getStatusCode() == 200) {


	                if (this.getCallback() != null)
	                    this.getCallback().requestComplete(null, "leaveAnswerWithID");


	            }
	            else
	            {
	                if (this.getCallback() != null)
	                    this.getCallback().requestFailed(null, "leaveAnswerWithID");
	            }
	        }
	    };

	leaveAnswerWithIDHandler.setSocialWebServiceManagerCallback(callbackAssigned);

	PerformNetworkRequest netRequest = new PerformNetworkRequest(leaveAnswerWithIDHandler);
	netRequest.execute(new SocialHttpClient(urlString, params, "POST","leaveAnswerWithID"));
	return netRequest;
	}
	
	/**
	 * Same leave call for a comment, via comments/{commentID}/leave.json.
	 */
	public static PerformNetworkRequest leaveCommentWithID(String commentID, SocialWebServiceManagerCallback callbackAssigned)
	{
		String params = null;
		String qParams = String.format("api/v2/comments/%s/leave.json",commentID);

		
		
		String urlString = hostServer+qParams;
		
	    SocialWebServiceHandler leaveCommentWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
	        @Override
	        public void handleMessage(Message msg) {
	            if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
	                return;
	            }

	            SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

	            if (resp != null && resp.getStatusCode() == 200) {


	                if (this.getCallback() != null)
	                    this.getCallback().requestComplete(null, "leaveCommentWithID");


	            }
	            else
	            {
	                if (this.getCallback() != null)
	                    this.getCallback().requestFailed(null, "leaveCommentWithID");
	            }
	        }
	    };

	leaveCommentWithIDHandler.setSocialWebServiceManagerCallback(callbackAssigned);

	PerformNetworkRequest netRequest = new PerformNetworkRequest(leaveCommentWithIDHandler);
	netRequest.execute(new SocialHttpClient(urlString, params, "POST","leaveCommentWithID"));
	return netRequest;
	}
	
	/**
	 * Same leave call for a post, via posts/{postID}/leave.json.
	 */
	public static PerformNetworkRequest leavePostWithID(String postID, SocialWebServiceManagerCallback callbackAssigned)
	{
		String params = null;
		String qParams = String.format("api/v2/posts/%s/leave.json",postID);

		
		
		String urlString = hostServer+qParams;
		
	    SocialWebServiceHandler leavePostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
	        @Override
	        public void handleMessage(Message msg) {
	            if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
	                return;
	            }

	            SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

	            if (resp != null && resp.getStatusCode() == 200) {


	                if (this.getCallback() != null)
	                    this.getCallback().requestComplete(null, "leavePostWithID");


	            }
	            else
	            {
	                if (this.getCallback() != null)
	                    this.getCallback().requestFailed(null, "leavePostWithID");
	            }
	        }
	    };

	leavePostWithIDHandler.setSocialWebServiceManagerCallback(callbackAssigned);

	PerformNetworkRequest netRequest = new PerformNetworkRequest(leavePostWithIDHandler);
	netRequest.execute(new SocialHttpClient(urlString, params, "POST","leavePostWithID"));
	return netRequest;
	}
	
	/**
	 * Lists the users returned by users/blocked_users.json as UserProfile objects. An element that
	 * throws JSONException is skipped with a printed stack trace, so one malformed element does
	 * not fail the list.
	 */
	public static PerformNetworkRequest getBlockedUsers(SocialWebServiceManagerCallback callbackAssigned)
	{
		String params = null;
		String qParams = String.format("users/blocked_users.json");

		String urlString = hostServer+qParams;
		
	    SocialWebServiceHandler getBlockedUsersHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
	        @Override
	        public void handleMessage(Message msg) {
	            if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
	                return;
	            }

	            SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

	            if (resp != null && resp.getStatusCode() == 200) {


					ArrayList<UserProfile> blockedUsers = new ArrayList<UserProfile>();
					
					JSONArray response = resp.getArrayResponse();
					
							
							for (int i = 0; i < response.length(); i++) {
								try {
									JSONObject object = response.getJSONObject(i);
									
									// optJSONObject yields null when an element has no "user", so
									// that profile is built from a null map rather than skipped.
									Map<Object, Object> map = SocialWebServiceManager.getMapOfJSonObject(object.optJSONObject("user"));
									UserProfile userProfile = new UserProfile(map);
									
						        	blockedUsers.add(userProfile);
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
	                if (this.getCallback() != null)
	                    this.getCallback().requestComplete(blockedUsers, "getBlockedUsers");


	            }
	            else
	            {
	                if (this.getCallback() != null)
	                    this.getCallback().requestFailed(null, "getBlockedUsers");
	            }
	        }
	    };

	getBlockedUsersHandler.setSocialWebServiceManagerCallback(callbackAssigned);

	PerformNetworkRequest netRequest = new PerformNetworkRequest(getBlockedUsersHandler);
	netRequest.execute(new SocialHttpClient(urlString, params, "GET","getBlockedUsers"));
	return netRequest;
	
	}
	
	/**
	 * Fetches unread conversation counts and returns a map with up to three entries, "posts",
	 * "answers" and "comments", each a string-keyed map from
	 * SocialUtility.getMapOfJSonInStringKeys. A sub-map is left out when that helper returns null
	 * for it, so callers must expect missing keys.
	 */
	public static PerformNetworkRequest fetchNotifications(SocialWebServiceManagerCallback callbackAssigned)
	{
		String params = null;
		String qParams = String.format("users/notifications.json");

		String urlString = hostServer+qParams;
		
	    SocialWebServiceHandler fetchNotificationsHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
	        @Override
	        public void handleMessage(Message msg) {
	            if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
	                return;
	            }

	            SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

	            if (resp != null && resp.getStatusCode() == 200) {


	            	JSONObject object = (JSONObject) resp.getBody().get("add_data");
	            	
	            	// The counts sit two levels down, at
	            	// add_data.notifications.unread_conversations.
	            	object = object.optJSONObject("notifications").optJSONObject("unread_conversations");
	            	
	            	Map<String,String> postsCount = SocialUtility.getMapOfJSonInStringKeys(object.optJSONObject("posts"));
	            	Map<String,String> answersCount = SocialUtility.getMapOfJSonInStringKeys(object.optJSONObject("answers"));
	            	Map<String,String> commentsCount = SocialUtility.getMapOfJSonInStringKeys(object.optJSONObject("comments"));
	            			            		
	                Map<String,Map<String,String>> data = new HashMap<String, Map<String,String>>();
	                // Each sub-map is added only when non-null, so an empty result map is possible
	                // on a 200 reply.
	                if (postsCount != null)
	                	data.put("posts", postsCount);
	                if (answersCount != null)
	                	data.put("answers", answersCount);
	                if (commentsCount != null)
	                	data.put("comments", commentsCount);

	            	if (this.getCallback() != null)
	            		this.getCallback().requestComplete(data, "fetchNotifications");


	            }
	            else
	            {
	                if (this.getCallback() != null)
	                    this.getCallback().requestFailed(null, "fetchNotifications");
	            }
	        }
	    };

	fetchNotificationsHandler.setSocialWebServiceManagerCallback(callbackAssigned);

	PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchNotificationsHandler);
	netRequest.execute(new SocialHttpClient(urlString, params, "GET","fetchNotifications"));
	return netRequest;
	
	}

	/**
	 * Fetches the service description for this app variant. The variant is "deluxe" when
	 * isDeluxe() is true, otherwise "lite" when isLite() is true, otherwise empty; e.g. bucket "b"
	 * and a deluxe build give host + "b-social-service/service_desc_for_android_deluxe.json", and
	 * neither flag gives "..._android_.json". The payload is the "social_service_description"
	 * object as a string-keyed map.
	 */
	public static PerformNetworkRequest checkLatestServiceVersion(SocialWebServiceManagerCallback callbackAssigned) {
		String params = null;

		String appPackage = "";
		if (ApplicationPeriodTrackerLite.isDeluxe()) {
			appPackage = "deluxe";
		} else {
			if (ApplicationPeriodTrackerLite.isLite()) {
				appPackage = "lite";
			}
		}
		// The host is fetched again here rather than taken from hostServer, and
		// CommonUtils.getBucket() supplies the first path part.
		String urlString = String.format(CommonUtils.getHostServer() + "%s-social-service/service_desc_for_android_%s.json",
				CommonUtils.getBucket(), appPackage);

		SocialWebServiceHandler checkLatestServiceVersionHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 200)) {
						Map<Object, Object> body = resp.getBody();
						// A null body map reports failure instead of being parsed.
						if (body != null) {
							JSONObject obj = ((JSONObject) body.get("add_data")).optJSONObject("social_service_description");


							DisplayLogger
									.instance().debugLog(true, "SocialWebServiceManager", "----checkLatestServiceVersion-> obj" + obj);

							// Converted with SocialUtility's string-keyed helper, so the callback
							// gets Map<String,String> rather than raw JSON values.
							Map<String, String> data = SocialUtility.getMapOfJSonInStringKeys(obj);
							if (this.getCallback() != null) {
								this.getCallback().requestComplete(data, "checkLatestServiceVersion");
							}
						} else {
							if (this.getCallback() != null) {
								this.getCallback().requestFailed(null,
										"checkLatestServiceVersion");
							}

						}
					} else {
						if (this.getCallback() != null) {
							this.getCallback().requestFailed(null, "checkLatestServiceVersion");
						}
					}
				}
			}

		};

		Log.d("SocialWebServiceManager", "checkLatestServiceVersion");
		checkLatestServiceVersionHandler.setSocialWebServiceManagerCallback(callbackAssigned);

		PerformNetworkRequest netRequest = new PerformNetworkRequest(checkLatestServiceVersionHandler);

		netRequest.execute(new SocialHttpClient(urlString, params, "GET",
				"checkLatestServiceVersion"));
		return netRequest;
	}

	/**
	 * Reads the service status document from its bucket and hands the
	 * "service_status" object to the callback as a map.
	 */
	public static PerformNetworkRequest checkServiceStatus(SocialWebServiceManagerCallback callbackAssigned) {
		// Like checkLatestServiceVersion it reads the host afresh; e.g. bucket "b" gives host +
		// "b-status/service_status.json".
		String params = null;
		String urlString = String.format(CommonUtils.getHostServer() + "%s-status/service_status.json",
				CommonUtils.getBucket());
		SocialWebServiceHandler checkLatestServiceStatusHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 200)) {
						JSONObject obj = ((JSONObject) resp.getBody().get("add_data"))
								.optJSONObject("service_status");

						// The status object is converted to a string-keyed map for the callback.
						Map<String, String> data = SocialUtility.getMapOfJSonInStringKeys(obj);
						if (this.getCallback() != null) {
							this.getCallback().requestComplete(data, "checkServiceStatus");
						}
					} else {
						if (this.getCallback() != null) {
							this.getCallback().requestFailed(null, "checkServiceStatus");
						}
					}
				}
			} // end of handle network reponse message

		}; // end of checkLatestServiceStatusHandler

		checkLatestServiceStatusHandler.setSocialWebServiceManagerCallback(callbackAssigned);

		PerformNetworkRequest netRequest = new PerformNetworkRequest(checkLatestServiceStatusHandler);

		netRequest.execute(new SocialHttpClient(urlString, params, "GET", "checkServiceStatus"));
		return netRequest;
	}

	/**
	 * Calls cancel(true) on each request in the list; a null list does nothing, and the list is
	 * not cleared, so callers drop their references themselves.
	 */
	public static void cancelNetworkRequest( ArrayList<PerformNetworkRequest> requests) {
		if (null != requests) {
			for (int i = 0; i < requests.size(); i++) {

				PerformNetworkRequest req = requests.get(i);
				Log.d("SocialWebServiceManager", "cancelNetworkRequest");
				req.cancel(true);
			}
		}
	}

	/**
	 * Removes an entry from the chats feed with a DELETE whose parameters go in the query string.
	 * Comment, answer and survey-style answer entries are identified by their target id, all
	 * others by their source id, and the content type is sent as its int value. Success is 200
	 * with no data.
	 */
	public static PerformNetworkRequest unsubscribeFromChatsFeedWithEntry(SocialFeed feed, SocialWebServiceManagerCallback callback) {
		String contentID = feed.getSourceId();
		if (feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE
				|| feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE
				|| feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE) {
			contentID = feed.getTargetId();
		}

		int contentTypeInInt = feed.getIntOfContentType(feed.getContentType());
		// Example: a content type int of 3 and a chosen id "17" give
		// "users/remove_chat_feed.json?content_type=3&content_id=17" after hostServer.
		String urlString = hostServer + String.format("users/remove_chat_feed.json?content_type=%d&content_id=%s",
				contentTypeInInt, contentID);

		SocialWebServiceHandler unsubscribeFromChatsFeedWithEntryHandler = new SocialWebServiceHandler(
				Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 200)) {
						if (this.getCallback() != null) {
							this.getCallback().requestComplete(null, "unsubscribeFromChatsFeedWithEntry");
						}
					} else {
						if (this.getCallback() != null) {
							this.getCallback().requestFailed(null, "unsubscribeFromChatsFeedWithEntry");
						}
					}
				}
			}

		}; // end of SocialWebServiceHandler

		unsubscribeFromChatsFeedWithEntryHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest = new PerformNetworkRequest(unsubscribeFromChatsFeedWithEntryHandler);

		netRequest.execute(new SocialHttpClient(urlString, null, "DELETE", "unsubscribeFromChatsFeedWithEntry"));
		return netRequest;
	}
	
	/**
	 * Fetches the closed-posts FAQ text from add_data.closed_posts_faq.body; a missing "body"
	 * completes with "".
	 */
	public static PerformNetworkRequest getClosedPostsFAQ(SocialWebServiceManagerCallback callbackAssigned) {
		String params = null;

		// The format call has no arguments, so the path is the constant "closed_posts_faq.json".
		String urlString = hostServer + String.format("closed_posts_faq.json");

		SocialWebServiceHandler getClosedPostsFAQHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 200)) {
						JSONObject obj = ((JSONObject) resp.getBody().get("add_data")).optJSONObject("closed_posts_faq");
						String faq = "";
						try {
							faq =  obj.getString("body");
						} catch (JSONException e) {
						}

						if (this.getCallback() != null) {
								this.getCallback().requestComplete(faq, "getClosedPostsFAQ");
						}
					} else {
						if (this.getCallback() != null) {
							this.getCallback().requestFailed(null, "getClosedPostsFAQ");
						}
					}
				}
			} // end of handleMessage

		};

		getClosedPostsFAQHandler.setSocialWebServiceManagerCallback(callbackAssigned);
		PerformNetworkRequest netRequest = new PerformNetworkRequest(getClosedPostsFAQHandler);

		netRequest.execute(new SocialHttpClient(urlString, params, "GET",
				"getClosedPostsFAQ"));
		return netRequest;
	}//end of getClosedPostsFAQ


	/**
	 * Marks a post as answered with an empty POST. Success is 201, and the payload is the
	 * "answered" flag from add_data.post, which optBoolean reports as false when missing.
	 */
	public static PerformNetworkRequest markPostAsAnswered(String postID, SocialWebServiceManagerCallback callbackAssigned) {
		String params = null;

		String urlString = hostServer + String.format("api/v2/posts/%s/mark_answered.json", postID);

		SocialWebServiceHandler markPostAsAnsweredHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 201)) {
						
						JSONObject obj = ((JSONObject) resp.getBody().get("add_data")).optJSONObject("post");
						Log.d("SocialWebServiceManager", "obj->" + obj);
						// optBoolean also accepts the strings "true" and "false"; any other value
						// gives false.
						boolean answered = obj.optBoolean("answered");
						
						if (this.getCallback() != null) {
							Log.d("SocialWebServiceManager", "markAsAnswered");
							this.getCallback().requestComplete(answered, "markPostAsAnswered");
							
						}
					} else {
						if (this.getCallback() != null) {
							this.getCallback().requestFailed(null, "markPostAsAnswered");
						}
					}
				}
			} // end of handleMessage

		};

		markPostAsAnsweredHandler.setSocialWebServiceManagerCallback(callbackAssigned);
		PerformNetworkRequest netRequest = new PerformNetworkRequest(markPostAsAnsweredHandler);

		netRequest.execute(new SocialHttpClient(urlString, params, "POST",
				"markPostAsAnswered"));
		return netRequest;
	}// end of markPostAsAnswered
	
	/**
	 * Same mark for an answer, reading add_data.answer; the parameter named postID holds the
	 * answer id.
	 */
	public static PerformNetworkRequest markAnswerAsAnswered(String postID, SocialWebServiceManagerCallback callbackAssigned) {
		String params = null;

		String urlString = hostServer + String.format("api/v2/answers/%s/mark_answered.json", postID);

		SocialWebServiceHandler markAnswerAsAnsweredHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 201)) {
						JSONObject obj = ((JSONObject) resp.getBody().get("add_data")).optJSONObject("answer");
						Log.d("SocialWebServiceManager", "obj->" + obj);
						boolean answered = obj.optBoolean("answered");

						if (this.getCallback() != null) {
							this.getCallback().requestComplete(answered, "markAnswerAsAnswered");
						}
					} else {
						if (this.getCallback() != null) {
							this.getCallback().requestFailed(null, "markAnswerAsAnswered");
						}
					}
				}
			} // end of handleMessage

		};

		markAnswerAsAnsweredHandler.setSocialWebServiceManagerCallback(callbackAssigned);
		PerformNetworkRequest netRequest = new PerformNetworkRequest(markAnswerAsAnsweredHandler);

		netRequest.execute(new SocialHttpClient(urlString, params, "POST",
				"markAnswerAsAnswered"));
		return netRequest;
	}//end of markAnswerAsAnswered


	/**
	 * Same mark for a comment, reading add_data.comment; the parameter named postID holds the
	 * comment id.
	 */
	public static PerformNetworkRequest markCommentAsAnswered(String postID, SocialWebServiceManagerCallback callbackAssigned) {
		String params = null;

		String urlString = hostServer + String.format("api/v2/comments/%s/mark_answered.json", postID);

		SocialWebServiceHandler markCommentAsAnsweredHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 201)) {
						JSONObject obj = ((JSONObject) resp.getBody().get("add_data")).optJSONObject("comment");
						Log.d("SocialWebServiceManager", "obj->" + obj);
						boolean answered = obj.optBoolean("answered");

						if (this.getCallback() != null) {
							this.getCallback().requestComplete(answered, "markCommentAsAnswered");
						}
					} else {
						if (this.getCallback() != null) {
							this.getCallback().requestFailed(null, "markCommentAsAnswered");
						}
					}
				}
			} // end of handleMessage

		};

		markCommentAsAnsweredHandler.setSocialWebServiceManagerCallback(callbackAssigned);
		PerformNetworkRequest netRequest = new PerformNetworkRequest(markCommentAsAnsweredHandler);

		netRequest.execute(new SocialHttpClient(urlString, params, "POST",
				"markCommentAsAnswered"));
		return netRequest;
	}//end of markCommentAsAnswered


	/**
	 * Reverse of markPostAsAnswered via mark_unanswered.json, with success at 201; the handler
	 * variable keeps the markPostAsAnswered name.
	 */
	public static PerformNetworkRequest markPostAsUnanswered(String postID, SocialWebServiceManagerCallback callbackAssigned) {
		String params = null;

		String urlString = hostServer + String.format("api/v2/posts/%s/mark_unanswered.json", postID);

		SocialWebServiceHandler markPostAsAnsweredHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 201)) {

						// the response body is not parsed; success is reported as true
						if (this.getCallback() != null) {
							Log.d("SocialWebServiceManager", "markPostAsUnanswered");
							this.getCallback().requestComplete(true, "markPostAsUnanswered");
						}
					} else {
						if (this.getCallback() != null) {
							this.getCallback().requestFailed(null, "markPostAsUnanswered");
						}
					}
				}
			} // end of handleMessage

		};

		markPostAsAnsweredHandler.setSocialWebServiceManagerCallback(callbackAssigned);
		PerformNetworkRequest netRequest = new PerformNetworkRequest(markPostAsAnsweredHandler);

		netRequest.execute(new SocialHttpClient(urlString, params, "POST",
				"markPostAsUnanswered"));
		return netRequest;
	}// end of markPostAsUnanswered
	
	/**
	 * Reverse of markAnswerAsAnswered via answers/{id}/mark_unanswered.json; success is 201.
	 */
	public static PerformNetworkRequest markAnswerAsUnanswered(String postID, SocialWebServiceManagerCallback callbackAssigned) {
		String params = null;

		String urlString = hostServer + String.format("api/v2/answers/%s/mark_unanswered.json", postID);

		SocialWebServiceHandler markAnswerAsAnsweredHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 201)) {

						// the response body is not parsed; success is reported as true
						if (this.getCallback() != null) {
							this.getCallback().requestComplete(true, "markAnswerAsUnanswered");
						}
					} else {
						if (this.getCallback() != null) {
							this.getCallback().requestFailed(null, "markAnswerAsUnanswered");
						}
					}
				}
			} // end of handleMessage

		};

		markAnswerAsAnsweredHandler.setSocialWebServiceManagerCallback(callbackAssigned);
		PerformNetworkRequest netRequest = new PerformNetworkRequest(markAnswerAsAnsweredHandler);

		netRequest.execute(new SocialHttpClient(urlString, params, "POST",
				"markAnswerAsUnanswered"));
		return netRequest;
	}// end of markAnswerAsUnanswered


	/**
	 * Reverse of markCommentAsAnswered; like the other two unanswered calls it reports true on 201
	 * without reading the body.
	 */
	public static PerformNetworkRequest markCommentAsUnanswered(String postID, SocialWebServiceManagerCallback callbackAssigned) {
		String params = null;

		String urlString = hostServer + String.format("api/v2/comments/%s/mark_unanswered.json", postID);

		SocialWebServiceHandler markCommentAsAnsweredHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 201)) {


						if (this.getCallback() != null) {
							this.getCallback().requestComplete(true, "markCommentAsUnanswered");
						}
					} else {
						if (this.getCallback() != null) {
							this.getCallback().requestFailed(null, "markCommentAsUnanswered");
						}
					}
				}
			} // end of handleMessage

		};

		markCommentAsAnsweredHandler.setSocialWebServiceManagerCallback(callbackAssigned);
		PerformNetworkRequest netRequest = new PerformNetworkRequest(markCommentAsAnsweredHandler);

		netRequest.execute(new SocialHttpClient(urlString, params, "POST",
				"markCommentAsUnanswered"));
		return netRequest;
	}//end of markCommentAsUnanswered


	/**
	 * Blocks a group. On 200 the group from add_data.group is broadcast with
	 * DID_BLOCK_GROUP_BROADCAST and the same "message"/"content" extras as the join broadcast,
	 * then returned to the callback. The handler variable keeps the name followGroupWithIDHandler.
	 */
	public static PerformNetworkRequest blockGroupWithID(String groupID, SocialWebServiceManagerCallback callback)
			throws UnsupportedEncodingException {
		String urlString = hostServer + String.format("api/v2/groups/%s/block.json", groupID);

		SocialWebServiceHandler followGroupWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 200)) {
						JSONObject obj = ((JSONObject) resp.getBody().get("add_data")).optJSONObject("group");
						SocialGroup group = new SocialGroup(getMapOfJSonObject(obj));

						// The broadcast goes out before requestComplete, as in the join and leave
						// calls.
						Intent intent = new Intent(DID_BLOCK_GROUP_BROADCAST);
						Bundle b = new Bundle();
						b.putString("message", DID_BLOCK_GROUP_BROADCAST);

						b.putParcelable("content", group);
						intent.putExtras(b);
						LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext())
								.sendBroadcast(intent);

						if (this.getCallback() != null) {
							this.getCallback().requestComplete(group, "blockGroupWithID");
						}
					} else {
						if (this.getCallback() != null) {
							this.getCallback().requestFailed(null, "blockGroupWithID");
						}
					}
				}
			} // end of handleMessage

		};

		followGroupWithIDHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest = new PerformNetworkRequest(followGroupWithIDHandler);

		netRequest.execute(new SocialHttpClient(urlString, null, "POST", "blockGroupWithID"));
		return netRequest;
	}

	/**
	 * Unblocks a group; the mirror of blockGroupWithID with unblock.json and
	 * DID_UNBLOCK_GROUP_BROADCAST. The handler variable keeps the name unfollowGroupWithIDHandler.
	 */
	public static PerformNetworkRequest unblockGroupWithID(String groupID, SocialWebServiceManagerCallback callback)
			throws UnsupportedEncodingException {
		String urlString = hostServer + String.format("api/v2/groups/%s/unblock.json", groupID);

		SocialWebServiceHandler unfollowGroupWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 200)) {
						JSONObject obj = ((JSONObject) resp.getBody().get("add_data")).optJSONObject("group");
						SocialGroup group = new SocialGroup(getMapOfJSonObject(obj));

						// Set up the intent to send broadcast
						Intent intent = new Intent(DID_UNBLOCK_GROUP_BROADCAST);
						Bundle b = new Bundle();
						b.putString("message", DID_UNBLOCK_GROUP_BROADCAST);

						b.putParcelable("content", group);
						intent.putExtras(b);
						LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext())
								.sendBroadcast(intent);

						if (this.getCallback() != null) {
							this.getCallback().requestComplete(group, "unblockGroupWithID");
						}
					} else {
						if (this.getCallback() != null) {
							this.getCallback().requestFailed(null, "unblockGroupWithID");
						}
					}
				}
			} // end of handleMessage

		};

		unfollowGroupWithIDHandler.setSocialWebServiceManagerCallback(callback);
		PerformNetworkRequest netRequest = new PerformNetworkRequest(unfollowGroupWithIDHandler);

		netRequest.execute(new SocialHttpClient(urlString, null, "POST", "unblockGroupWithID"));
		return netRequest;
	}

    /**
     * Converts one JSONObject into a HashMap of its top-level keys to raw values. Nested objects
     * and arrays stay as JSONObject and JSONArray, and a JSON null is kept as the JSONObject.NULL
     * sentinel that opt returns. A null argument returns null, not an empty map, while {} returns
     * an empty map; e.g. {"id":5,"tags":[1]} maps "id" to a number and "tags" to a JSONArray.
     */
    public static Map<Object, Object> getMapOfJSonObject(JSONObject obj) {
        Map<Object, Object> mapObject = null;
        if (obj != null) {
            Iterator<String> keys = obj.keys();
            if (keys != null) {
                mapObject = new HashMap<Object, Object>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // opt never throws for a key taken from keys(), so every key is copied.
                    Object value = obj.opt(key.toString());
                    mapObject.put(key, value);
                }
            }
        }
        return mapObject;
    }


    /**
     * Lists blocked groups from groups/blocked.json; element parsing matches fetchMyGroups, and
     * the callbacks report "fetchBlockedGroups".
     */
    public static PerformNetworkRequest fetchBlockedGroups(SocialWebServiceManagerCallback callbackAssigned) throws UnsupportedEncodingException {

        String params = null;

        final String qParams = String.format("?max_post_types_group=1");

        String urlString = hostServer + "api/v2/groups/blocked.json" + qParams;

        SocialWebServiceHandler fetchMyGroupsHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

                    if (resp != null && resp.getStatusCode() == 200) {
                        ArrayList<SocialGroup> myGroups = new ArrayList<>();

                        try {

                            JSONArray response = resp.getArrayResponse();

                            for (int i = 0; i < response.length(); i++){
                                // An element without a "group" object throws and the catch-all
                                // reports failure for the whole list.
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

        fetchMyGroupsHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchMyGroupsHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "GET", "fetchMyGroups"));

        return netRequest;
    }




    /**
     * Fetches the FAQ list for a language. A null systemLang still sends "?language=" with an
     * empty value; e.g. "en" gives "api/v2/faqs.json?language=en". Each element's "faq" object
     * must hold "question" and "answer", and the result is a list of two-key string maps in reply
     * order.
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

                        ArrayList<Map<String, String>> faqInfo = new ArrayList<>();
                        Log.d("getFAQInformation", "faqInfo->" + faqInfo);

                        try {
                            JSONArray response = resp.getArrayResponse();

                            // A null array completes with an empty list instead of failing.
                            if (response != null) {
                                for (int i = 0; i < response.length(); i++) {

                                    JSONObject obj = response.getJSONObject(i).getJSONObject("faq");

                                    // getString throws when either field is missing, which stops
                                    // the loop.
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
     * Fetches groups from ttc_category_groups.json and returns a map with "default_group" (a
     * SocialGroup from add_data.default_group.group) and "ttc_groups" (a list from
     * add_data.groups, each element wrapping its group under "group"). A missing add_data reports
     * failure.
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
                        JSONObject objData = (JSONObject) response.get("add_data");

                        if (objData != null) {
                            Map<Object, Object> map = getMapOfJSonObject(objData.optJSONObject("default_group").optJSONObject("group"));
                            SocialGroup defaultGroup = new SocialGroup(map);

                            JSONArray groups = objData.optJSONArray("groups");
                            ArrayList<SocialGroup> ttcCategoryGroups = new ArrayList<>();

                            // The null test in the loop condition makes a missing "groups" array
                            // give an empty list instead of an error.
                            for (int i = 0; groups != null && i < groups.length(); i++) {
                                // optJSONObject never throws, so an element without "group"
                                // becomes a SocialGroup built from a null map.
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
        netRequest.execute(new SocialHttpClient(urlString, params, "GET", "getTTCGroupID"));

        return netRequest;
    }

    //BEST ANSWER
    public static PerformNetworkRequest chooseAnswerAsBest(String answerID, SocialWebServiceManagerCallback callbackAssigned) {

        // Marks an answer as the best answer with an empty POST. Success is 201, and the payload
        // is the "chosen_best_answer" flag from add_data.answer, false when the flag is missing.
        String params = null;

        // Example: answerID "6" gives hostServer + "api/v2/answers/6/choose_as_best_answer.json".
        String urlString = hostServer + String.format("api/v2/answers/%s/choose_as_best_answer.json", answerID);

        SocialWebServiceHandler chooseAnswerAsBestHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {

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

        // Reverse of chooseAnswerAsBest via remove_as_best_answer.json; it returns the
        // "chosen_best_answer" flag as the reply reports it after the change, with success at 201.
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
     * Fetches the premium FAQ text. Unlike the other FAQ calls it re-parses the body's
     * "response_result" entry as JSON text and reads club_ttc_premium_faq.body. The payload is a
     * map with that text under "club_ttc_premium_faq", or "" when "body" is missing.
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
                                // toString followed by new JSONObject turns whatever
                                // response_result holds into a fresh object; text that is not a
                                // JSON object throws JSONException and reports failure.
                                obj = new JSONObject(response.get("response_result").toString()).optJSONObject("club_ttc_premium_faq");
                                Map<String, Object> data = new HashMap<>();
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
     * Same pattern as getTTCPremiumFAQ for posts_faq: response_result is re-parsed and
     * club_ttc_premium_posts_faq.body is returned under the key "club_ttc_premium_posts_faq".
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
                                // The same re-parse of "response_result" text; a parse failure
                                // reports failure.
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
     * Shared body of the allowed-user fetches; type "answers" and id "6" give hostServer +
     * "api/v2/answers/6/allowed_users.json". add_data goes to the callback as a raw JSONObject
     * under requestName.
     */
    private static PerformNetworkRequest fetchAllowedUsersForTypeWithID(String type, String itemID, SocialWebServiceManagerCallback callbackAssigned, final String requestName) {
        String params = null;

        String qParams = String.format("api/v2/%s/%s/allowed_users.json", type, itemID);

        String urlString = hostServer + qParams;

        SocialWebServiceHandler fetchAllowedUsersForTypeWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

                    if (resp != null && resp.getStatusCode() == 200) {
                        Map<Object, Object> response = resp.getBody();
                        // A missing add_data passes null to requestComplete rather than failing.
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

    /**
     * Allowed users of an answer, reported as "fetchAllowedUsersForAnswerWithID".
     */
    public static PerformNetworkRequest fetchAllowedUsersForAnswerWithID(String answerID, SocialWebServiceManagerCallback callbackAssigned) {
        return fetchAllowedUsersForTypeWithID("answers", answerID, callbackAssigned, "fetchAllowedUsersForAnswerWithID");
    }

    /**
     * Allowed users of a comment, via the "comments" segment.
     */
    public static PerformNetworkRequest fetchAllowedUsersForCommentWithID(String commentID, SocialWebServiceManagerCallback callbackAssigned) {
        return fetchAllowedUsersForTypeWithID("comments", commentID, callbackAssigned, "fetchAllowedUsersForCommentWithID");
    }

    /**
     * Fetches premium group categories from group_categories/premium.json. Each element wraps its
     * category under "group_category" as in fetchGroupCategories, and each raw element is logged
     * through DisplayLogger.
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

                            for (int i = 0; i < response.length(); i++){
                                JSONObject obj = response.getJSONObject(i);

                                DisplayLogger.instance().debugLog(true, "SocialWebServiceManager", "fetchPremiumGroupCategories->" + obj);
                                // getJSONObject throws when an element lacks "group_category",
                                // ending the loop.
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
     * Fetches the question FAQ text from add_data.question_faq.body; a missing "body" completes
     * with "".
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
                        obj = obj.optJSONObject("question_faq");

                        // Starts empty so a FAQ object without "body" still completes with "".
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
