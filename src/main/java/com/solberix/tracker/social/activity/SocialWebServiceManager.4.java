package com.solberix.tracker.social.activity;
import android.os.Looper;
import android.os.Message;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that start network requests for social features such as
 * followers, profiles, blocking, conversations, abuse reports and votes, and
 * hand the results to a callback.
 */
public class SocialWebServiceManager {

    /**
     * Read once when the class loads, so a later change to the host server is not seen by these
     * requests. Each path below is appended directly, so the value must end with a slash.
     */
    private static String hostServer = CommonUtils.getHostServer() ;

    //Followers of a user
    public static PerformNetworkRequest getFollowersForUserWithID(String userID, SocialWebServiceManagerCallback callback) {

        String urlString = hostServer+ String.format("users/%s/followers.json",userID);

        String body = null;
        SocialHttpClient requestObject = new SocialHttpClient(urlString ,body,"GET","getFollowersForUserWithID");

        // The handler is bound to the main looper so the callback always runs on the UI thread,
        // whichever thread started the request.
        SocialWebServiceHandler getFollowersForUserWithIDHandler  = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg) {

                // A cancelled request ends silently: neither requestComplete nor requestFailed is
                // called, so a caller waiting on the callback must track cancellation itself.
                if(msg.what==GeneralHttpClient.REQUEST_CANCELLED ){
                    return ;
                } else {

                    SocialHttpResponse responseObject = (SocialHttpResponse)msg.obj;
                    // Any status other than 200, or no response at all, reports failure with a
                    // null payload, so the caller cannot see the status code.
                    if(responseObject==null || responseObject.getStatusCode()!=200) {
                        if(getCallback()!=null)getCallback().requestFailed(null,"getFollowersForUserWithID");
                        return;
                    }
                    ArrayList<UserProfile> followingList =new ArrayList<UserProfile>();
                    JSONArray response = responseObject.getArrayResponse();
                    for(int counter=0;counter<response.length();counter++){
                        try {
                            JSONObject obj = response.getJSONObject(counter);
                            // optJSONObject returns null when an element has no "user" object, and
                            // that null goes to getMapOfJSonObject and the UserProfile
                            // constructor.
                            Map <Object,Object> profileMap = getMapOfJSonObject(obj.optJSONObject("user"));
                            UserProfile profile = new UserProfile(profileMap);
                            followingList.add(profile);
                        }catch(JSONException e){
                            // A parse error on any element sets the list to null, but the loop
                            // keeps going, so a later element would hit add() on null and throw;
                            // callers receiving a result may get null instead of a partial list.
                            followingList=null;
                        }
                    }



                    if(getCallback()!=null)
                        getCallback().requestComplete(followingList,"getFollowersForUserWithID");
                }
            }
        };

        // The callback must be attached before execute() starts the request, or a fast response
        // could arrive with no callback set and be dropped.
        getFollowersForUserWithIDHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(getFollowersForUserWithIDHandler);
        // The returned request lets the caller cancel it; a cancel shows up in the handler as
        // REQUEST_CANCELLED.
        netRequest.execute(new SocialHttpClient[]{requestObject});
        return netRequest;
    }

    //Profile info of a user
    public static PerformNetworkRequest fetchUserProfileWithID(String userID, SocialWebServiceManagerCallback callback) {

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
                    // The cast and chained lookup assume "add_data" is present and is a
                    // JSONObject; if it is missing, a NullPointerException is thrown on the main
                    // thread and no callback runs.
                    JSONObject obj = ((JSONObject)data.get("add_data")).optJSONObject("user");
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

                    // If "add_data" is absent, obj is null and is passed straight into
                    // getMapOfJSonObject; what comes back then depends on that helper.
                    JSONObject obj = (JSONObject)data.get("add_data");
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

        String urlString = hostServer+String.format("users/%s/block.json",userID);

        // Block and unblock send POST with no body and expect 200, and both hand back the updated
        // user profile taken from "add_data".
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

        String urlString = hostServer + String.format("users/%s/unblock.json", userID);

        SocialHttpClient requestObject = new SocialHttpClient(urlString, null, "POST", "unblockUserWithID");

        // The handler name repeats the block handler's, but this one reports under
        // "unblockUserWithID".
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

        String qParam = "?filter=1";
        // maxDate is appended without URL encoding, unlike the abuse report parameters, so it must
        // already be safe for a query string. Example: maxDate "X" gives "?filter=1&max_date=X".
        if(maxDate!=null)
            qParam = String.format("%s&max_date=%s",qParam,maxDate);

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

                        ArrayList<SocialConversation> conversations = new ArrayList<SocialConversation>();
                        boolean shouldLoadMore = false;
                        String lastDate = null;
                        Map<Object, Object> data = responseObject.getBody();
                        JSONObject objData = (JSONObject) data.get("add_data");
                        try {

                            // getInt throws if "next" is missing, which lands in the catch below:
                            // conversations becomes null but shouldLoadMore stays false and the
                            // callback still receives requestComplete, not requestFailed.
                            if(objData.getInt("next")==1) {
                                shouldLoadMore = true;
                            }else {
                                shouldLoadMore = false;
                            }

                            // If "next" parsed but "next_date" is missing, shouldLoadMore may
                            // already be true while lastDate stays null, so the result map can say
                            // to load more without giving a "lastDate" key.
                            lastDate = objData.getString("next_date");
                            JSONArray conversationsItems = objData.getJSONArray("conversations");
                            for (int i = 0, size = conversationsItems.length(); i < size; i++) {
                                JSONObject objInside = conversationsItems.getJSONObject(i);
                                Map<Object, Object> convoMap = getMapOfJSonObject(objInside.optJSONObject("conversation"));
                                SocialConversation convo = new SocialConversation(convoMap);
                                conversations.add(convo);
                            }
                        }catch (Exception e){
                            conversations = null;
                        }

                        // The result map always has "shouldLoadMore" and "conversationsArray";
                        // "lastDate" is present only when the server sent it, so callers paging by
                        // date must handle its absence.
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



        // Starts empty so that a null or empty message sends only the abuse type parameter, with
        // no message key at all.
        String abuseReportMessage = "";

        if(message!=null && message.length()>0)
            abuseReportMessage = "&abuse_report[message]="+ URLEncoder.encode(message,"UTF-8");

        // The body is form encoded by hand. Example: abuseType 3 and message "a b" give
        // "abuse_report[abuse_type]=3&abuse_report[message]=a+b".
        String params = "abuse_report[abuse_type]="+URLEncoder.encode(""+abuseType, "UTF-8")+abuseReportMessage;

        SocialWebServiceHandler reportAbuseForHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                    return;
                } else {

                    SocialHttpResponse responseObject = (SocialHttpResponse) msg.obj;

                    // Abuse reports count as successful only on 201; a 200 from the server is
                    // reported as a failure. Unlike the other requests, the failure callback gets
                    // the response object so the caller can inspect it.
                    if (responseObject == null || responseObject.getStatusCode() != 201) {
                        if (getCallback() != null) getCallback().requestFailed(responseObject, type);
                        return;
                    }

                    // A successful report carries no data, so requestComplete always receives null
                    // here.
                    if (getCallback() != null) getCallback().requestComplete(null, type);

                }
            }
        };

        reportAbuseForHandler.setSocialWebServiceManagerCallback(callback);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(reportAbuseForHandler);
        netRequest.execute(new SocialHttpClient[]{new SocialHttpClient(method, params , "POST", type)});
        return netRequest;

    }

    /**
     * Each report helper only builds the abuse_reports URL and the callback name; sending,
     * encoding and status checks are shared in reportAbuse.
     */
    public static PerformNetworkRequest reportAbuseForConversationWithID(String conversationID, int abuseType, String message,SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
        return reportAbuse(hostServer + String.format("api/v2/conversations/%s/abuse_reports.json", conversationID), abuseType, message, callback,"reportAbuseForConversationWithID");
    }
    public static PerformNetworkRequest reportAbuseForPostWithID(String postID, int abuseType, String message,SocialWebServiceManagerCallback callback ) throws UnsupportedEncodingException {
        return reportAbuse(hostServer+String.format("api/v2/posts/%s/abuse_reports.json", postID), abuseType, message, callback,"reportAbuseForPostWithID");
    }
    public static PerformNetworkRequest reportAbuseForAnswerWithID(String answerID, int abuseType, String message,SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
        return reportAbuse( hostServer+String.format("api/v2/answers/%s/abuse_reports.json", answerID), abuseType, message,callback,"reportAbuseForAnswerWithID");
    }
    public static PerformNetworkRequest reportAbuseForCommentWithID(String commentID, int abuseType, String message,SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
        return reportAbuse( hostServer+String.format("api/v2/comments/%s/abuse_reports.json", commentID), abuseType, message,callback,"reportAbuseForCommentWithID");
    }

    public static PerformNetworkRequest addVoteForPostWithID(String postID, boolean helpful,SocialWebServiceManagerCallback callback){
        // helpful picks the endpoint. Example: postID "7" and helpful true give
        // "api/v2/posts/7/up_vote.json"; false gives ".../down_vote.json".
        final String urlString = hostServer+String.format("api/v2/posts/%s/%s.json", postID,helpful?"up_vote":"down_vote");

        SocialWebServiceHandler addVoteForPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                    return;
                } else {

                    SocialHttpResponse responseObject = (SocialHttpResponse) msg.obj;

                    // Votes expect 201, not the 200 used by the GET and block requests; changing
                    // the server status would route every vote to requestFailed.
                    if (responseObject == null || responseObject.getStatusCode() != 201) {
                        if (getCallback() != null) getCallback().requestFailed(null,"addVoteForPostWithID");
                        return;
                    }

                    Map<Object,Object> data = responseObject.getBody();
                    JSONObject obj = ((JSONObject)data.get("add_data")).optJSONObject("post");
                    try {
                        // Success yields a map of exactly two integers, "votes_count" and
                        // "helpful_votes_count", taken from the post the server returns.
                        Map<String,Integer> result = new HashMap<>();
                        // obj comes from optJSONObject and may be null, which would throw a
                        // NullPointerException here rather than the JSONException caught below. A
                        // non-numeric count would throw NumberFormatException, also uncaught.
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
                    // The same vote parsing as for posts, read from the "answer" object.
                    JSONObject obj = ((JSONObject)data.get("add_data")).optJSONObject("answer");
                    try {
                        Map<String,Integer> result = new HashMap<>();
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
                    // The same vote parsing as for posts, read from the "comment" object.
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
                    // The same vote parsing as for posts, read from the "conversation" object.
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

}
