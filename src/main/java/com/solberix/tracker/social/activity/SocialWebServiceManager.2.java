package com.solberix.tracker.social.activity;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialWebServiceManager {
    /**
     * Read once when the class loads, so a later change to the host server is not seen by this
     * class. Every URL below is this value followed directly by "api/v2/...", so it must end with
     * a slash.
     */
    private static String hostServer = CommonUtils.getHostServer();


    /**
     * Fetches one page of answers for a post. The callback receives a map with "shouldLoadMore"
     * (Boolean), "answersArray" (ArrayList of SocialAnswer), "nextHelpfulVotesCount" (Integer) and
     * "lastDate" (String). To get the next page, pass lastDate and nextHelpfulVotesCount back in
     * as maxDate and maxHelpfulVotes.
     */
    public static PerformNetworkRequest fetchAnswersForPostID(String questionID, String maxDate, int maxHelpfulVotes , SocialWebServiceManagerCallback callbackAssigned){
        //GET /api/v2/posts/:post_id/answers.json
        String qParams = "?filter=1";
        // Paging parameters are sent only when maxDate is non-null, so the first page asks with
        // "?filter=1" alone. For a later page, with maxDate "X" and maxHelpfulVotes 5, the query
        // becomes "?filter=1&max_date=X&max_helpful_votes_count=5". maxHelpfulVotes is ignored
        // whenever maxDate is null.
        if (maxDate != null){
            qParams = String.format("%s&max_date=%s&max_helpful_votes_count=%s",qParams,maxDate,maxHelpfulVotes);
        }
        String urlString = hostServer + String.format("api/v2/posts/%s/answers.json%s",questionID,qParams);
        // The handler is bound to the main looper, so every requestComplete and requestFailed
        // callback in this class runs on the UI thread and may touch views.
        SocialWebServiceHandler fetchAnswersForPostIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                // A cancelled request produces no callback at all, neither success nor failure.
                // Callers that cancel must not wait for one.
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    // For these GET calls only status 200 counts as success. Any other status, or
                    // a null response, is reported through requestFailed with a null payload.
                    if ((null != resp) && (resp.getStatusCode() == 200)) {

                        ArrayList<SocialAnswer> answersArray = new ArrayList<SocialAnswer>();
                        try {
                            JSONObject objData = (JSONObject) resp.getBody().get("add_data");
                            Log.d("SocialHttpClient","obj->"+objData.getString("next_date"));
                            // The server signals another page with next == 1. Any other value
                            // means this is the last page.
                            Boolean shouldLoadMore = objData.getInt("next") == 1;

                            String lastDate = objData.getString("next_date");
                            JSONArray answers = objData.getJSONArray("answers");
                            int nextHelpfulVotesCount = objData.getInt("next_helpful_votes_count");

                            for (int i=0; i< answers.length(); i++) {
                                // Each array element wraps the answer fields under an "answer"
                                // key. The bare element is not the answer itself.
                                Map<Object,Object> map = SocialWebServiceManager.getMapOfJSonObject(answers.getJSONObject(i).getJSONObject("answer"));
                                SocialAnswer answer = new SocialAnswer(map);
                                answersArray.add(answer);
                            }

                            Map<Object, Object> data = new HashMap<Object, Object>();
                            data.put("shouldLoadMore",shouldLoadMore.booleanValue());
                            data.put("answersArray", answersArray);
                            data.put("nextHelpfulVotesCount", nextHelpfulVotesCount);
                            if (lastDate != null) {
                                data.put("lastDate",lastDate);
                            }
                            // The callback fires only after every answer has parsed. A
                            // JSONException part way through means the callback gets neither
                            // requestComplete nor requestFailed.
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
        // The callback is attached before execute. This way a response that arrives early still
        // finds a callback to report to.
        fetchAnswersForPostIDHandler.setSocialWebServiceManagerCallback(callbackAssigned);
        PerformNetworkRequest netRequest = new PerformNetworkRequest(fetchAnswersForPostIDHandler);
        // The request title passed to the client is the same string the callback receives. Callers
        // that share one callback across calls use it to tell the responses apart.
        netRequest.execute(new SocialHttpClient(urlString,null,"GET", "fetchAnswersForPostID"));

        // The running request is returned so the caller can cancel it. That leads to the
        // REQUEST_CANCELLED branch, which stays silent.
        return netRequest;

    }

    /**
     * The post, answer and comment variants all go through fetchConversationsForPostType. They
     * differ only in path segment and request name, so their callbacks receive the same map shape.
     */
    public static PerformNetworkRequest fetchConversationsForPostID(String questionID , SocialWebServiceManagerCallback callback){
        //GET /api/v2/posts/:post_id/conversations.json
        return fetchConversationsForPostType(questionID,callback,"posts","fetchConversationsForPostID");

    }
    public static PerformNetworkRequest fetchConversationsForAnswerID(String answerID , SocialWebServiceManagerCallback callback) {
        //GET /api/v2/answers/:answer_id/conversations.json
        return fetchConversationsForPostType(answerID,callback,"answers","fetchConversationsForAnswerID");

    }

    public static PerformNetworkRequest fetchConversationsForCommentID(String commentID , SocialWebServiceManagerCallback callback) {
        //GET /api/v2/comments/:comment_id/conversations.json
        return fetchConversationsForPostType(commentID,callback,"comments","fetchConversationsForCommentID");


    }

    /**
     * Shared by the posts, answers and comments conversation fetches. type is the path segment,
     * for example "answers" gives "api/v2/answers/<id>/conversations.json?filter=1". requestTitle
     * is the name reported back to the callback.
     */
    private static PerformNetworkRequest fetchConversationsForPostType(String uniqueID ,
                                                                       SocialWebServiceManagerCallback callback,
                                                                       String type,
                                                                       String requestTitle){


        // Copied into a final local so the anonymous handler can capture it.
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
                            // The whole "add_data" object is handed over unparsed under
                            // "conversationsArray". Callers must read the conversation list out of
                            // it themselves.
                            data.put("conversationsArray", objData);
                            if (getCallback() != null)
                                getCallback().requestComplete(data, requestName);
                        }
                        catch (Exception e){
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
     * Looks up a single post by ID. On success the callback receives a SocialPost built from the
     * top-level "post" object.
     */
    public static PerformNetworkRequest getPostWithID(String pID, SocialWebServiceManagerCallback callback){
        //GET /api/v2/posts/:post_id.json
        Log.d("SocialHttpClient","getPostWithID");

        String urlString = hostServer + String.format("api/v2/posts/%s.json",pID);
        SocialWebServiceHandler getPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if ((null != resp) && (resp.getStatusCode() == 200)) {
                        Map<Object,Object> body = resp.getBody();
                        // A 200 response with no parsed body is treated as a failure rather than
                        // producing an empty post.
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
     * Looks up a single answer by ID. On success the callback receives a SocialAnswer built from
     * the top-level "answer" object.
     */
    public static PerformNetworkRequest getAnswerWithID(String sID, SocialWebServiceManagerCallback callback){
        //GET /api/v2/answers/:answer_id.json
        String qParams = "?max_answer_type=1";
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
     * Looks up a single comment by ID. On success the callback receives a SocialComment.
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
                        // The single comment is read from the top-level "comment" key. This
                        // differs from the create calls, which nest their result under "add_data".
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
     * The body is form-encoded, and every value is URL-encoded as UTF-8. The group, post and
     * answer IDs go into the path as given, without encoding. The declared
     * UnsupportedEncodingException is not expected in practice, because UTF-8 is always available
     * on Java.
     */
    public static PerformNetworkRequest addPostsForGroupID(String groupID, String title, int type, Map<String,String> mediaInfo, SocialWebServiceManagerCallback callback ) throws UnsupportedEncodingException{
        //POST /api/v2/groups/:group_id/posts.json
        String params = "post[title]=" + URLEncoder.encode(title,"UTF-8") +"&post[post_type]="+URLEncoder.encode(Integer.toString(type),"UTF-8");
        // When mediaInfo is given, it must contain both "name" and "file_size". URLEncoder.encode
        // throws a NullPointerException on a null value, and that would happen before any request
        // is sent. With a null mediaInfo, only the text fields are posted.
        if ( mediaInfo != null) {
            String imageFileName = mediaInfo.get("name");
            String imageSize = mediaInfo.get("file_size");
            params += "&media_item[name]=" + URLEncoder.encode(imageFileName,"UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(imageSize,"UTF-8");
        }

        String urlString = hostServer + String.format("api/v2/groups/%s/posts.json",groupID);
        SocialWebServiceHandler addPostsForGroupIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    // For the create calls, only 201 Created counts as success. A 200 here would
                    // be reported as a failure.
                    if ((null != resp) && (resp.getStatusCode() == 201)) {
                        // The created object sits under "add_data". optJSONObject returns null
                        // instead of throwing when the "post" key is missing or holds no object.
                        JSONObject obj = (JSONObject) ((JSONObject) resp.getBody().get("add_data")).optJSONObject("post");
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
     * Same form layout as the post creation, with the text sent as comment[content]. Media fields
     * are appended with the same rule for mediaInfo.
     */
    public static PerformNetworkRequest addCommentForPostWithID(String postID, String content, Map<String,String> mediaInfo, SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
        //POST /api/v2/posts/:post_id/comments.json
        String params = "comment[content]=" + URLEncoder.encode(content,"UTF-8");
        if ( mediaInfo != null) {
            String imageFileName = mediaInfo.get("name");
            String imageSize = mediaInfo.get("file_size");
            params += "&media_item[name]=" + URLEncoder.encode(imageFileName,"UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(imageSize,"UTF-8");
        }

        String urlString = hostServer + String.format("api/v2/posts/%s/comments.json",postID);
        SocialWebServiceHandler addCommentForPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if ((null != resp) && (resp.getStatusCode() == 201)) {
                        JSONObject obj = (JSONObject) ((JSONObject) resp.getBody().get("add_data")).optJSONObject("comment");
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
     * The text is sent as answer[content]. The response handling matches the comment call, except
     * the raw "add_data" object is logged before the answer is pulled out of it.
     */
    public static PerformNetworkRequest addAnswerForPostWithID(String postID, String content, Map<String,String> mediaInfo, SocialWebServiceManagerCallback assignedCallback) throws UnsupportedEncodingException {

        DisplayLogger.instance().debugLog(true, "PerformNetworkRequest", "addAnswerForPostWithID");
        //POST /api/v2/posts/:post_id/answers.json
        String params = "answer[content]=" + URLEncoder.encode(content,"UTF-8");
        if ( mediaInfo != null) {
            String imageFileName = mediaInfo.get("name");
            String imageSize = mediaInfo.get("file_size");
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

                        DisplayLogger.instance().debugLog(true, "SocialWebServiceManager", "addAnswerForPostWithID response->" + obj);
                            obj = (JSONObject) obj.optJSONObject("answer");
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
     * Posts a conversation on a post. The body uses the same conversation[content] key as
     * addConversationForAnswerID. The two calls differ only in the path segment and in the name
     * reported to the callback.
     */
    public static PerformNetworkRequest addConversationForPostID(String postID, String content, Map<String,String> mediaInfo, SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
        //POST  /api/v2/posts/:post_id/conversations.json
        String params = "conversation[content]=" + URLEncoder.encode(content,"UTF-8");
        if ( mediaInfo != null) {
            String imageFileName = mediaInfo.get("name");
            String imageSize = mediaInfo.get("file_size");
            params += "&media_item[name]=" + URLEncoder.encode(imageFileName,"UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(imageSize,"UTF-8");
        }

        String urlString = hostServer + String.format("api/v2/posts/%s/conversations.json",postID);
        SocialWebServiceHandler addConversationForPostIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if ((null != resp) && (resp.getStatusCode() == 201)) {
                        JSONObject obj = (JSONObject) ((JSONObject) resp.getBody().get("add_data")).optJSONObject("conversation");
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
     * Posts a conversation on an answer instead of a post. The result is read from "add_data"
     * under the "conversation" key, as in addConversationForPostID.
     */
    public static PerformNetworkRequest addConversationForAnswerID(String answerID, String content, Map<String,String> mediaInfo, SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
        //POST /api/v2/answers/:answer_id/conversations.json
        String params = "conversation[content]=" + URLEncoder.encode(content,"UTF-8");
        if ( mediaInfo != null) {
            String imageFileName = mediaInfo.get("name");
            String imageSize = mediaInfo.get("file_size");
            params += "&media_item[name]=" + URLEncoder.encode(imageFileName,"UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(imageSize,"UTF-8");
        }

        String urlString = hostServer + String.format("api/v2/answers/%s/conversations.json",answerID);
        SocialWebServiceHandler addConversationForAnswerIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
                    if ((null != resp) && (resp.getStatusCode() == 201)) {
                        JSONObject obj = (JSONObject) ((JSONObject) resp.getBody().get("add_data")).optJSONObject("conversation");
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


}
