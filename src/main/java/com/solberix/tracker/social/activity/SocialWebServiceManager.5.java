package com.solberix.tracker.social.activity;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.SocialUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for the social edit, delete and guideline calls. Each one builds a URL,
 * wraps the caller's callback in a handler bound to the main looper, starts the request and
 * returns it. Callbacks therefore always run on the main thread.
 */
public class SocialWebServiceManager
{
    /**
     * This is read once, when the class loads. A later change to the host in CommonUtils is not
     * seen here. Paths are appended with no separator, so the value must end with "/" to form a
     * valid URL.
     */
    private static String   hostServer = CommonUtils.getHostServer();

    /**
     * Sends a PUT with the new content and reports the edited conversation. The ID arguments reach
     * the URL in reverse order: commentID comes first in the path, then conversationID.
     */
    public static PerformNetworkRequest editConversationForCommentWithID(String conversationID, String commentID, String content, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        // The content is form-encoded as UTF-8, so spaces become "+" and reserved characters are
        // escaped. For example, "a b&c" is sent as "a+b%26c". A null content throws before any
        // request starts.
        String params = "conversation[content]=" + URLEncoder.encode(content, "UTF-8");
        // With conversationID "7" and commentID "3", this gives
        // "api/v2/comments/3/conversations/7.json" after the host.
        String urlString = hostServer + String.format("api/v2/comments/%s/conversations/%s.json", commentID, conversationID);

        SocialWebServiceHandler editConversationForCommentWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A cancelled request only logs. Neither requestComplete nor requestFailed is
                // called, so the caller gets no notice through the callback.
                if (msg.what == GeneralHttpClient.REQUEST_CANCELLED)
                {
                    Log.d("SocialWebServiceManager", "editConversationForCommentWithID..cancelled");
                }
                else
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    // Only exactly 200 counts as success. Any other status, including other 2xx
                    // codes, and a null response both go to requestFailed with a null first
                    // argument.
                    if (resp != null && resp.getStatusCode() == 200) {
                        // The payload is expected under "add_data", with the edited item nested
                        // one level deeper under a type-specific key.
                        JSONObject obj = (JSONObject) resp.getBody().get("add_data");
                        obj = obj.optJSONObject("conversation");

                        SocialConversation conv = new SocialConversation(SocialUtility.getMapOfJSonObject(obj));
                        // The callback is checked at delivery time, not when the request is made,
                        // so a handler with no callback simply drops the result.
                        if (getCallback() != null)
                            getCallback().requestComplete(conv, "editConversationForCommentWithID");
                    }else {
                        if (getCallback() != null)
                            getCallback().requestFailed(null, "editConversationForCommentWithID");
                    }
                }
            }
        };
        // The callback must be attached before execute runs. This ensures a fast response cannot
        // reach the handler while it has no callback.
        editConversationForCommentWithIDHandler.setSocialWebServiceManagerCallback(callback);

        PerformNetworkRequest netRequest = new PerformNetworkRequest(editConversationForCommentWithIDHandler);
        // The last argument is a tag carrying the method name. The same name is passed back to the
        // callback, so one callback can tell which call finished.
        netRequest.execute(new SocialHttpClient(urlString, params, "PUT", "editConversationForCommentWithID"));

        // The request is returned so the caller can keep a reference to the work in flight.
        return netRequest;
    }

    /**
     * This is the same flow as the comment variant, but under answers. answerID leads the path and
     * conversationID follows it.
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
                    // The log text here names the handler rather than the method. Only this
                    // diagnostic string differs from the other edit calls.
                    Log.d("SocialWebServiceManager", "editConversationForAnswerWithIDHandler..cancelled");
                }
                else
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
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
     * This is the same flow as the comment variant, but under posts. postID leads the path and
     * conversationID follows it.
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
     * Sends content as the post title together with the numeric post type. It reports a SocialPost
     * built from "add_data.post".
     */
    public static PerformNetworkRequest editPostsWithID (String postID, String groupID, int type, String content, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        // The int type is turned into its decimal text before encoding. For example, type 2 is
        // sent as "post[post_type]=2".
        String params = "post[title]=" + URLEncoder.encode(content, "UTF-8") + "&post[post_type]=" + URLEncoder.encode("" + type, "UTF-8");

        // groupID leads the path and postID follows it, which is the reverse of the argument
        // order.
        String urlString = hostServer + String.format("api/v2/groups/%s/posts/%s.json", groupID, postID);

        SocialWebServiceHandler editPostsWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // From here on, a cancelled request is dropped silently, with no log and no
                // callback.
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED)
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    if (resp != null && resp.getStatusCode() == 200) {
                        JSONObject obj = (JSONObject) resp.getBody().get("add_data");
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
     * Edits an answer under a post. postID leads the path, and the result is a SocialAnswer built
     * from "add_data.answer".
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
     * Edits a comment under a post. postID leads the path, and the result is a SocialComment built
     * from "add_data.comment".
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
     * Sends a DELETE with no body. The content argument is not read.
     */
    public static PerformNetworkRequest deleteConversationForCommentWithID(String conversationID, String commentID, String content, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {

        String urlString = hostServer + String.format("api/v2/comments/%s/conversations/%s.json", commentID, conversationID);

        SocialWebServiceHandler deleteConversationForCommentWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED)
                {
                    SocialHttpResponse resp = (SocialHttpResponse)msg.obj;
                    // A delete reports success with a null result, so callers can only rely on the
                    // tag to know what finished.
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
        // A null params value means no form body is attached to the DELETE.
        netRequest.execute(new SocialHttpClient(urlString, null, "DELETE", "deleteConversationForCommentWithID"));

        return netRequest;
    }

    /**
     * The path is the same as the answer-conversation edit, sent as DELETE, with answerID first.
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
     * The path is the same as the post-conversation edit, sent as DELETE, with postID first.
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
     * The path is the same as the post edit, with groupID first. The type and content arguments
     * are not read.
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
     * The path is the same as the answer edit, with postID first.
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
     * The path goes under comments, and the first argument fills the comment slot. postID leads
     * the path.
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
     * Fetches the guideline text with a GET and passes it to the callback as a String.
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
                        // This starts as empty, so a response missing "body" still completes with
                        // "" rather than failing.
                        String guidelines = "";

                        obj = obj.optJSONObject("guideline");
                        // A missing or non-string "body" is swallowed here. The callback then
                        // receives the empty default.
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
     * Convenience overload that passes false for the boolean flag of the fuller overload and
     * forwards everything else unchanged.
     */
    public static PerformNetworkRequest getRelatedPostsWithText(String text, String groupID, int pageNum, final SocialWebServiceManagerCallback callback) {
        return getRelatedPostsWithText(text, groupID, false, pageNum, callback);
    }
}
