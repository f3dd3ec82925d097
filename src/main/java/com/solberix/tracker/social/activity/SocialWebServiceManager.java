package com.solberix.tracker.social.activity;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Static entry points for the social service: each method starts a network request
 * (email lookup, feeds, groups, categories, posts and comments), parses the reply and
 * reports the result to the given callback.
 */
public class SocialWebServiceManager {

    /**
     * Public action names for status and group-membership broadcasts. Receivers match them as
     * exact strings, so a rename here must be matched by every receiver.
     */
    public static String VERSION_STATUS_BROADCAST = "VersionStatusFetched";
    public static String SERVICE_STATUS_BROADCAST = "ServiceStatusFetched";

    public static String DID_JOIN_GROUP_BROADCAST = "PTServiceManagerDidJoinGroupNotification";
    public static String DID_LEAVE_GROUP_BROADCAST = "PTServiceManagerDidLeaveGroupNotification";
    public static String DID_BLOCK_GROUP_BROADCAST = "PTServiceManagerDidBlockGroupNotification";
    public static String DID_UNBLOCK_GROUP_BROADCAST = "PTServiceManagerDidUnblockGroupNotification";

    /**
     * The host is read once, when the class loads. Every URL below is this value followed by a
     * relative path, so it must end with a slash.
     */
    private static String hostServer = CommonUtils.getHostServer();

    /**
     * Posts the email to the lookup endpoint and hands the whole response to the callback on
     * status 200. The body is not parsed here. The returned request object can be used to cancel
     * the call.
     */
    public static PerformNetworkRequest lookupEmail(String email, SocialWebServiceManagerCallback callbackAssigned) throws UnsupportedEncodingException {
        String urlString = hostServer + "users/email_lookup.json";
        // The email is URL-encoded as UTF-8 before it goes into the POST body. A "+" or "&" in the
        // address therefore cannot split or alter the form field.
        String params = "email=" + URLEncoder.encode(email, "UTF-8");

        // The handler is bound to the main looper, so the callback methods always run on the UI
        // thread, whichever thread finishes the request.
        SocialWebServiceHandler lookupEmailHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // A cancelled request ends here without calling either requestComplete or
                // requestFailed. A caller that cancels must not wait for a callback.
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    // Only status 200 counts as success. Any other status, or no response at all,
                    // reaches requestFailed with the raw response, which may be null. The other
                    // methods below pass null instead.
                    if (resp != null && resp.getStatusCode() == 200) {
                        if (getCallback() != null) {
                            // The second argument names the request, so one callback object can
                            // serve several calls and tell their replies apart.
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
        lookupEmailHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(lookupEmailHandler);
        netRequest.execute(new SocialHttpClient(urlString, params, "POST", "EMAILLOOKUP"));
        return netRequest;
    }

    /**
     * Fetches one page of the followed-users feed. A null maxDate requests the newest page. A
     * non-null maxDate is appended as-is, for example "?filter=1&max_content_type=8&max_date=X".
     * On success the callback gets a map holding "shouldLoadMore", "feedsArray" and "lastDate".
     */
    public static PerformNetworkRequest fetchFollowingFeedWithDate(String maxDate, SocialWebServiceManagerCallback callbackAssigned) throws UnsupportedEncodingException {
        String qParams = "?filter=1&max_content_type=8";
        if (maxDate != null) {
            qParams = String.format("%s&max_date=%s", qParams, maxDate);
        }
        String urlString = hostServer + String.format("users/my_feed.json%s", qParams);
        SocialWebServiceHandler fetchFollowingFeedWithDateHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;

                    if (resp != null && resp.getStatusCode() == 200) {
                        ArrayList<SocialFeed> myFeeds = new ArrayList<>();
                        Boolean shouldLoadMore = false;

                        try {
                            // The cast fails with ClassCastException if "add_data" is not an
                            // object. Because this catch takes any Exception, that case is also
                            // reported through requestFailed.
                            org.json.JSONObject objData = (org.json.JSONObject) resp.getBody().get("add_data");
                            // A page counts as having more items only when "next" is exactly 1.
                            // Any other number stops paging, and a missing key throws into the
                            // catch below.
                            shouldLoadMore = (objData.getInt("next") == 1);

                            // getString throws when "next_date" is absent. The whole reply then
                            // goes to the catch and is reported as a failure, not as a partial
                            // page. The value is handed back as "lastDate" so the caller can send
                            // it as maxDate for the next page.
                            String lastDate = objData.getString("next_date");

                            org.json.JSONArray feedItems = objData.getJSONArray("feed_items");
                            for (int i = 0; i < feedItems.length(); i++) {
                                org.json.JSONObject obj = feedItems.getJSONObject(i);
                                Map<Object, Object> feedMap = getMapOfJSonObject(obj);

                                SocialFeed feed = new SocialFeed(feedMap);

                                if (feed != null) {
                                    // Feed items whose type is undefined or follow-user are
                                    // dropped. The list the callback receives can therefore be
                                    // shorter than "feed_items", or empty, even when "next" says
                                    // more pages exist.
                                    if ((feed.getContentType() != SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_UNDEFINED_TYPE)
                                            && (feed.getContentType() != SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_FOLLOWUSER_TYPE)) {
                                        myFeeds.add(feed);
                                    }
                                }
                            }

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
                            ex.printStackTrace();
                            if (getCallback() != null) {
                                getCallback().requestFailed(null, "fetchFollowingFeedWithDate");
                            }
                        }
                    } else {
                        if (getCallback() != null) {
                            getCallback().requestFailed(null, "fetchFollowingFeedWithDate");
                        }
                    }
                }
            }
        };

        // These lines only log the handler's thread name. They do not affect the request.
        android.os.Looper handlerLooper = fetchFollowingFeedWithDateHandler.getLooper();
        Thread thread = handlerLooper.getThread();
        Log.d("login", "fetchFollowingFeedWithDate");
        Log.d("login", "thread->" + thread.getName());

        // The callback must be set before execute, since the reply can arrive as soon as the
        // request starts.
        fetchFollowingFeedWithDateHandler.setSocialWebServiceManagerCallback(callbackAssigned);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchFollowingFeedWithDateHandler);
        netRequest.execute(new SocialHttpClient(urlString, null, "GET", "fetchFollowingFeedWithDate"));
        return netRequest;
    }

    /**
     * Fetches the groups the user belongs to. Each array element must wrap its data under "group".
     * An element without that key fails the whole call rather than being skipped.
     */
    public static PerformNetworkRequest fetchMyGroups(SocialWebServiceManagerCallback callbackAssigned) throws UnsupportedEncodingException {
        String params = null;
        String qParams = "?max_post_types_group=1";
        String urlString = hostServer + String.format("api/v2/groups/mine.json%s", qParams);

        SocialWebServiceHandler fetchMyGroupsHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        ArrayList<SocialGroup> myGroups = new ArrayList<>();
                        try {
                            // There is no null check on the array here. A null array throws inside
                            // the try, and the catch for any Exception turns that into
                            // requestFailed.
                            org.json.JSONArray response = resp.getArrayResponse();
                            for (int i = 0; i < response.length(); i++) {
                                Map<Object, Object> groupMap = getMapOfJSonObject(response.getJSONObject(i).getJSONObject("group"));
                                myGroups.add(new SocialGroup(groupMap));
                            }

                            if (getCallback() != null) {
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
     * Fetches group categories, premium ones included. Each element must wrap its data under
     * "group_category".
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
                            // A missing or non-array body is reported as a failure, not as an
                            // empty list. An empty array still succeeds with an empty list.
                            if (response != null) {
                                for (int i = 0; i < response.length(); i++) {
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
     * Same paging scheme and same type filter as the following feed, but against the chat feed.
     * The list is returned under "chatsArray" instead of "feedsArray".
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
                            org.json.JSONObject objData = (org.json.JSONObject) resp.getBody().get("add_data");

                            shouldLoadMore = (objData.getInt("next") == 1);

                            String lastDate = objData.getString("next_date");

                                JSONArray chatItems = objData.getJSONArray("feed_items");
                                for (int i = 0; i < chatItems.length(); i++) {
                                    org.json.JSONObject obj = chatItems.getJSONObject(i);

                                    Map<Object, Object> map = getMapOfJSonObject(obj);

                                    // Unlike the following feed, there is no null check on the
                                    // feed before its content type is read.
                                    SocialFeed feed = new SocialFeed(map);

                                    if ((feed.getContentType() != SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_UNDEFINED_TYPE)
                                            && (feed.getContentType() != SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_FOLLOWUSER_TYPE)) {
                                        chatFeeds.add(feed);
                                    }
                                }

                            Map<Object, Object> data = new HashMap<Object, Object>();
                            data.put("shouldLoadMore", shouldLoadMore);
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
     * Fetches the groups in one category. sID is placed in the URL path unencoded, so it must
     * already be path-safe, such as a numeric id.
     */
    public static PerformNetworkRequest fetchGroupsWithCategoryID(String sID, SocialWebServiceManagerCallback callbackAssigned) throws UnsupportedEncodingException {
        String params = null;

        String qParams = String.format("?max_post_types_group=1");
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
     * Fetches one page of posts for a group. Only "filter" and an optional "max_date" are sent;
     * there is no content-type limit. Each element must wrap its post under "post". The result map
     * uses the key "postsArray".
     */
    public static PerformNetworkRequest fetchPostsForGroupID(String groupID, String maxDate, SocialWebServiceManagerCallback callbackAssigned) {
        String qParams = "?filter=1";
        if (maxDate != null) {
            qParams = String.format("%s&max_date=%s", qParams, maxDate);
        }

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
                            // Logs the paging date before it is parsed. A missing "next_date"
                            // throws here already, which leads to requestFailed.
                            Log.d("SocialHttpClient", "obj->" + obj.getString("next_date"));

                            shouldLoadMore = (obj.getInt("next") == 1);

                            String lastDate = obj.getString("next_date");

                            org.json.JSONArray posts = obj.getJSONArray("posts");
                            for (int i = 0; i < posts.length(); i++) {
                                Map<Object, Object> map = getMapOfJSonObject(posts.getJSONObject(i).getJSONObject("post"));

                                SocialPost post = new SocialPost(map);
                                postsArray.add(post);
                            }

                            Map<Object, Object> data = new HashMap<Object, Object>();
                            data.put("shouldLoadMore", shouldLoadMore);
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
     * Fetches one page of comments for a post, with the same paging keys as posts. Each element
     * must wrap its data under "comment". The result map uses the key "commentsArray".
     */
    public static PerformNetworkRequest fetchCommentsForPostWithID(String postID, String maxDate, SocialWebServiceManagerCallback callbackAssigned) {
        String qParams = "?filter=1";
        if (maxDate != null) {
            qParams = String.format("%s&max_date=%s", qParams, maxDate);
        }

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
                            Log.d("SocialHttpClient", "obj->" + objData.getString("next_date"));
                            shouldLoadMore = (objData.getInt("next") == 1);

                            String lastDate = objData.getString("next_date");

                            org.json.JSONArray comments = objData.getJSONArray("comments");
                            for (int i = 0; i < comments.length(); i++) {
                                Map<Object, Object> map = getMapOfJSonObject(comments.getJSONObject(i).getJSONObject("comment"));

                                SocialComment comment = new SocialComment(map);
                                commentsArray.add(comment);
                            }

                            Map<Object, Object> data = new HashMap<Object, Object>();
                            data.put("shouldLoadMore", shouldLoadMore);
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

}
