package com.solberix.tracker.social.activity;

import android.graphics.Bitmap;

import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* SocialHttpClient class is used for fetching data from internet or server.
 * It supports GET, POST, PUT, PUT_IMAGE and DELETE request operations to get data. */

public class SocialHttpClient {
    private HttpURLConnection conn;
    private String urlString;
    private String params;
    private String requestType;
    private Map<String, Object> imageParams;
    private Map<String, String> userParams;
    private String formatForRequest;

    /**
     * The URL is only parsed when executeRequest runs, so a malformed URL surfaces there as an
     * HTTP_INTERNAL_ERROR status rather than an exception here. imageParams and userParams start
     * null; setImageParams gives a PUT_IMAGE request its image.
     */
    public SocialHttpClient(String urlStr, String parameters, String reqType, String formatRequest) {
        params = parameters;
        requestType = reqType;
        urlString = urlStr;
        formatForRequest = formatRequest;
        imageParams = null;
        userParams = null;

    }

    public void setParameters(String parameters) {
        params = parameters;
    }

    public void setRequestType(String reqType) {
        requestType = reqType;
    }

    public void setImageParams(Map<String, Object> imageParams) {
        this.imageParams = imageParams;
    }

    /**
     * Runs connectToServer then processResponse on the same connection field, so the two steps
     * must stay in this order; one client holds one connection at a time.
     */
    public SocialHttpResponse executeRequest() {
        DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "executeRequest start->");
        int httpStatus = connectToServer();
        return processResponse(httpStatus);
    }

    private int connectToServer() {
        DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "connectToServer start->");

        // This default is what callers see when the URL is bad, the connection throws, or the
        // request type matches none of the branches, so an unknown type yields 500 without any
        // network traffic.
        int httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;

        URL url;
        try {
            url = new URL(urlString);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            // matches() takes a regular expression, but these literals contain no special
            // characters, so each test is an exact whole-string comparison; "PUT" does not match
            // "PUT_IMAGE".
            if (requestType.matches("GET")) {
                httpStatus = getRequest(conn);
            } else if (requestType.matches("POST")) {
                httpStatus = postRequest(conn);
            } else if (requestType.matches("DELETE")) {
                httpStatus = deleteRequest(conn);
            } else if (requestType.matches("PUT")) {
                httpStatus = putRequest(conn);
            } else if (requestType.matches("PUT_IMAGE")) {
                httpStatus = putRequestInMultipart(conn);
            }
        } catch (IOException e) {
            DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "connectToServer-> io " + e.getMessage());
            e.printStackTrace();
        }

        DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "connectToServer-> end :" + httpStatus);

        return httpStatus;
    }

    /**
     * No request method is set, so this relies on HttpURLConnection switching to POST once
     * setDoOutput(true) is followed by getOutputStream(). When params is null there is no body and
     * the method stays GET.
     */
    private int postRequest(HttpURLConnection conn) throws IOException {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        if (params != null) {
            // Content-Length counts bytes, not characters, and both it and the body use the
            // platform default charset, so the two agree for any text.
            conn.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));

            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(params.getBytes());

            // Closing the stream sends the body; getResponseCode below then waits for the server
            // reply.
            out.close();
        } else {
            conn.connect();
        }

        return conn.getResponseCode();
    }

    private int getRequest(HttpURLConnection conn) throws IOException {
        conn.setDoInput(true);
        conn.setRequestMethod("GET");

        conn.connect();

        return conn.getResponseCode();
    }

    private int deleteRequest(HttpURLConnection conn) throws IOException {
        // doOutput is enabled so that getOutputStream below can send a non-null params as the body.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestMethod("DELETE");

        if (params != null) {
            conn.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));

            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(params.getBytes());

            out.close();
        } else {
            conn.connect();
        }

        return conn.getResponseCode();
    }

    private int putRequest(HttpURLConnection conn) throws IOException {
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);

        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        if (params != null) {
            conn.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));

            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(params.getBytes());

            out.close();
        } else {
            conn.connect();
        }

        return conn.getResponseCode();
    }

    /**
     * The body is built as: one part per user parameter, then the image part, then the closing
     * delimiter "--*****--". The boundary must be identical in the header and in uploadText and
     * uploadImage, since each declares it separately.
     */
    private int putRequestInMultipart(HttpURLConnection conn) throws IOException {

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        conn.setUseCaches(false);
        conn.setDoOutput(true);

        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // Opening the output stream fixes the request headers, so every setRequestProperty call
        // has to come before this line.
        OutputStream output = conn.getOutputStream();

        DataOutputStream request = new DataOutputStream(output);

        uploadText(request);
        // uploadImage dereferences imageParams without a check, so setImageParams must fill it
        // before a PUT_IMAGE request.
        uploadImage(request);
            /*End of multipart/form-data.*/
        request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

        request.flush();

        request.close();

        return conn.getResponseCode();
    }

    private void uploadImage(DataOutputStream request) throws IOException {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        // The map values are cast without checks; a wrong type under "imageType", "imageFilename"
        // or "photoData" throws ClassCastException, and a missing bitmap throws
        // NullPointerException.
        String imageType = (String) imageParams.get("imageType");
        String fileUrl = (String) imageParams.get("imageFilename");
        Bitmap button_image = (Bitmap) imageParams.get("photoData");
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // Always encoded as JPEG at quality 90 of 100, whatever the filename's extension says.
        button_image.compress(Bitmap.CompressFormat.JPEG, 90, bao);
        byte[] byteArray = bao.toByteArray();

        request.writeBytes(twoHyphens + boundary + lineEnd);
        // writeBytes keeps only the low byte of each char, so the field name and filename come
        // through intact only when they are ASCII.
        request.writeBytes("Content-Disposition: form-data; name=\"" + imageType + "\"; filename=\"" + fileUrl + "\""
                + lineEnd);
        request.writeBytes(lineEnd);
            /*add image data here*/
        request.write(byteArray);
        request.writeBytes(lineEnd);
    }

    private void uploadText(DataOutputStream request) throws IOException {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        // A null map writes no text parts; the image part then becomes the first part of the body.
        if (userParams != null) {
            Set<String> keys = userParams.keySet();
            Iterator<String> it = keys.iterator();
            String key = "";
            String value = "";
            while (it.hasNext()) {
                    /*add text data here*/
                key = it.next();
                value = userParams.get(key);
                request.writeBytes(twoHyphens + boundary + lineEnd);
                request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
                request.writeBytes(lineEnd);
                // Values go out as UTF-8 through write() rather than writeBytes(), so non-ASCII
                // text keeps its encoding; a null value throws NullPointerException.
                request.write(value.getBytes("utf-8"));
                request.writeBytes(lineEnd);
            }
        }

    }

   private SocialHttpResponse processResponse(int httpStatus) {
       DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "processResponse start->");

       SocialHttpResponse resp;
       InputStream in = null;
       // Only 200 and 201 have their body read; every other status, including the 500 default,
       // returns a response with null token, body and array.
       if (httpStatus == 200 || httpStatus == 201 ) {
           try {
               in = conn.getInputStream();

               String convertedInputStream = CommonUtils.convertInputStreamToString(in);

               if (convertedInputStream.length() > 0) {
                   resp = formatResponse(convertedInputStream, httpStatus, formatForRequest);
               } else {
                   resp = new SocialHttpResponse(httpStatus, null, null, null);
               }
           } catch (final JSONException | IOException e) {
               resp = new SocialHttpResponse(httpStatus, null, null, null);
           } finally {
               if (in != null) {
                   try {
                       in.close();
                   } catch (IOException e) {
                       e.printStackTrace();
                   }
               }

               // The connection is released on every path through this method, so a client cannot
               // be reused without another executeRequest.
               conn.disconnect();
           }
       } else {
           resp = new SocialHttpResponse(httpStatus, null, null, null);

           conn.disconnect();
       }

       DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "processResponse end->");

       return resp;
   }

    /**
     * formatRequest is matched by substring, and the first branch that matches wins, so a name
     * holding another as a substring follows the earlier test.
     */
    private SocialHttpResponse formatResponse( String line, int responseStatusCode, String formatRequest) throws JSONException {
        DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "formatResponse start");
        String token = null;
        Map<Object, Object> body = null;
        JSONArray arrayResponse = null;
        // Here only the raw body is logged for these names; parsing is decided by the branches
        // below.
        if (formatRequest.contains("checkLatestServiceVersion") || formatRequest.contains("fetchAnswersForPostID") || formatRequest.contains("fetchPostsForGroupID") || formatRequest.contains("removeAnswerAsBest") || formatRequest.contains("chooseAnswerAsBest")) {
            DisplayLogger.instance().debugLog(true, "SocialHttpClient", "line->"+ line);
        }
        if (formatRequest.contains("fetchMyGroups") || formatRequest.contains("fetchGroupCategories") || formatRequest.contains("fetchGroupsWithCategoryID")
                || formatRequest.contains("getFollowingForUserWithID") || formatRequest.contains("getFollowersForUserWithID") || formatRequest.contains("getBlockedUsers")
                || formatRequest.contains("getFAQInformation") || formatRequest.contains("fetchPremiumGroupCategories")) {
            DisplayLogger.instance().debugLog(false, "SocialHttpClient", "formatRequest->"+ formatRequest);
            DisplayLogger.instance().debugLog(false, "SocialHttpClient", "formatResponse->line->" + line);
            try {
                // A JSON array is expected; if the text is an object instead, it is parsed as one
                // to look for an error.
                arrayResponse = new JSONArray(line);
            }
            catch (JSONException mainException) {
                JSONObject feedObj = new JSONObject(line);
                JSONObject response = feedObj.optJSONObject("response");
                // optString never returns null, so this test always passes and the status is
                // always set to 500 on this fallback, including when "response" is missing.
                String error =  (response != null) ? response.optString("error") : "";
                if (error != null) {
                    responseStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                }
                DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "formatResponse: json-> " + mainException.getMessage());
            }
        }
        else {

            if (formatRequest.contains("getPostWithID")) {
                JSONObject feedObj = new JSONObject(line);
                final JSONObject response = feedObj.optJSONObject("post");

                body = new HashMap<Object, Object>();

                body.put("post", response);
            } else if (formatRequest.contains("getAnswerWithID")) {
                JSONObject feedObj = new JSONObject(line);
                final JSONObject response = feedObj.optJSONObject("answer");

                body = new HashMap<Object, Object>();

                body.put("answer", response);
            } else if (formatRequest.contains("getCommentWithID")) {
                JSONObject feedObj = new JSONObject(line);
                final JSONObject response = feedObj.optJSONObject("comment");

                body = new HashMap<Object, Object>();

                body.put("comment", response);
            } else if (formatRequest.contains("addPostsForGroupID") || formatRequest.contains("addCommentForPostWithID") ||
                    formatRequest.contains("addAnswerForPostWithID") || formatRequest.contains("addConversationForPostID") ||
                    formatRequest.contains("addConversationForAnswerID") || formatRequest.contains("addConversationForCommentID") ||
                    formatRequest.contains("followGroupWithID") || formatRequest.contains("unfollowGroupWithID") || formatRequest.contains("followChatsOfAnswerWithID") || formatRequest.contains("followChatsOfPostWithID") || formatRequest.contains("followChatsOfCommentWithID")
                    || formatRequest.contains("followPostWithID") || formatRequest.contains("unfollowPostWithID") || formatRequest.contains("getFollowStatusForPostWithID")
                    || formatRequest.contains("updateUserWithInfo") || formatRequest.contains("unfollowUserWithID") || formatRequest.contains("fetchUserProfileWithID")
                    || formatRequest.contains("blockUserWithID") || formatRequest.contains("unblockUserWithID") || formatRequest.contains("getRelationshipWithID")
                    || formatRequest.contains("followUserWithID") || formatRequest.contains("editConversationForCommentWithID") || formatRequest.contains("editConversationForAnswerWithID")
                    || formatRequest.contains("editConversationForPostWithID") || formatRequest.contains("editPostsWithID")
                    || formatRequest.contains("editAnswerForPostWithID") || formatRequest.contains("editCommentForPostWithID") || formatRequest.contains("addVoteForPostWithID")
                    || formatRequest.contains("addVoteForAnswerWithID") || formatRequest.contains("addVoteForCommentWithID") || formatRequest.contains("addVoteForConversationWithID")
                    || formatRequest.contains("reportAbuseForConversationWithID") || formatRequest.contains("reportAbuseForPostWithID")
                    || formatRequest.contains("reportAbuseForAnswerWithID") || formatRequest.contains("reportAbuseForCommentWithID")
                    || formatRequest.contains("getCommunityGuidelines") || formatRequest.contains("getRelatedPostsWithText") || formatRequest.contains("getHelpfulPosts")
                    || formatRequest.contains("fetchedBlockedUsersForPostWithID") || formatRequest.contains("fetchedBlockedUsersForAnswerWithID") || formatRequest.contains("fetchedBlockedUsersForCommentWithID")
                    || formatRequest.contains("fetchNotifications") || formatRequest.contains("checkLatestServiceVersion")
                    || formatRequest.contains("checkServiceStatus") || formatRequest.contains("getClosedPostsFAQ") || formatRequest.contains("markPostAsAnswered") || formatRequest.contains("markAnswerAsAnswered")
                    || formatRequest.contains("markCommentAsAnswered")
                    || formatRequest.contains("fetchPostsForGroupID") || formatRequest.contains("fetchAnswersForPostID") || formatRequest.contains("fetchCommentsForPostWithID")
                    || formatRequest.contains("fetchConversationsForPostID") || formatRequest.contains("fetchConversationsForAnswerID") || formatRequest.contains("fetchConversationsForCommentID")
                    || formatRequest.contains("fetchFollowingFeedWithDate") || formatRequest.contains("fetchChatsFeedWithMaxDate")
                    || formatRequest.contains("fetchConversationsForUserID")  || formatRequest.contains("fetchAnswersFeedForUserID") || formatRequest.contains("fetchAllowedUsersForCommentWithID") || formatRequest.contains("fetchAllowedUsersForAnswerWithID") || formatRequest.contains("getTTCGroupID") || formatRequest.contains("getQuestionFAQ")
                    || formatRequest.contains("removeAnswerAsBest") || formatRequest.contains("chooseAnswerAsBest") || formatRequest.contains("blockGroupWithID") || formatRequest.contains("unblockGroupWithID")) {
                // The whole top-level object is kept under "add_data" without picking a nested
                // key.
                JSONObject feedObj = new JSONObject(line);

                body = new HashMap<Object, Object>();

                body.put("add_data", feedObj);
            } else if (formatRequest.contains("joinAnswerWithID") || formatRequest.contains("joinCommentWithID") || formatRequest.contains("joinPostWithID")
                    || formatRequest.contains("leaveAnswerWithID") || formatRequest.contains("leaveCommentWithID") || formatRequest.contains("leavePostWithID")
                    || formatRequest.contains("deleteConversationForCommentWithID") || formatRequest.contains("deleteConversationForAnswerWithID")
                    || formatRequest.contains("deleteConversationForPostWithID") || formatRequest.contains("deletePostsWithID")
                    || formatRequest.contains("deleteAnswerForPostWithID") || formatRequest.contains("deleteCommentForPostWithID")
                    || formatRequest.contains("unsubscribeFromChatsFeedWithEntry")) {
                // these requests return no body to parse
            } else if (formatRequest.contains("getTTCPremiumPostsFAQ") || formatRequest.contains("getTTCPremiumFAQ")) {
                JSONObject feedObj = new JSONObject(line);

                body = new HashMap<Object, Object>();

                body.put("response_result", feedObj);
            } else {
                // Default path: the "response" object is flattened into the body map, and its
                // "token" becomes an empty string when absent. If "response" is missing, this
                // throws JSONException, which the caller turns into an empty response.
                JSONObject feedObj = new JSONObject(line);
                final JSONObject response = feedObj.getJSONObject("response");

                token = response.optString("token");

                final Iterator<String> itr = response.keys();

                if (itr != null) {
                    body = new HashMap<Object, Object>();
                    String key = null;

                    if (itr.hasNext()) {
                        key = itr.next();
                    }

                    // Each key is copied once, so the body holds the same top-level keys as
                    // "response", including "token".
                    while (key != null) {
                        final Object item = response.opt(key.toString());

                        body.put(key, item);

                        if (itr.hasNext()) {
                            key = itr.next();
                        } else {
                            key = null;
                        }
                    }
                }
            }
        }
        DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "formatResponse end");
        // At most one of body and arrayResponse is set; the join and leave names leave both null.
        return new SocialHttpResponse(responseStatusCode, token, body, arrayResponse);

    }
}
