package com.solberix.tracker.social.activity;

import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.TextManipulationUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialWebServiceManager 
{
	private static String hostServer = CommonUtils.getHostServer();
	
	public static PerformNetworkRequest getRelatedPostsWithText(String text,
																String groupID,
																boolean allGroups,
																int page,
																SocialWebServiceManagerCallback callback)
	{
		String qParams = "&max_answer_type=1&max_post_type=3";

		Log.d("SocialWebServiceManager", "getRelatedPostsWithText->" + text);
		// Only spaces in the search text are escaped; other reserved URL characters pass into the
		// query string unchanged. The query is a String.format pattern, so groupID and text are
		// inserted as arguments and a "%" in them cannot break the format.
		String urlString = hostServer+ String.format("api/v2/groups/%s/posts/related.json?query=%s&page=%d%s", groupID,TextManipulationUtil.replaceSpaceWithEscapes(text),page, qParams);
		// The all-groups variant rebuilds the whole URL rather than appending, so all_groups=1
		// sits before qParams; both forms still send the same page and max type limits.
		if (allGroups)
			urlString = hostServer+ String.format("api/v2/groups/%s/posts/related.json?query=%s&page=%d&all_groups=1%s", groupID,TextManipulationUtil.replaceSpaceWithEscapes(text),page, qParams);

		// The handler is bound to the main looper so callbacks run on the UI thread whatever
		// thread the request finished on.
		SocialWebServiceHandler getRelatedPostsWithTextHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A cancelled request reports neither success nor failure; callers that cancel
				// must not wait for a callback.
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
						// body is checked for null, but "add_data" is not; a 200 response without
						// that key fails on the next line with a NullPointerException instead of
						// calling requestFailed.
						JSONObject obj = (JSONObject) body.get("add_data");
				
						// If "items" is missing, optJSONArray returns null and the loop throws, so
						// the server must always send the array, even when empty.
						JSONArray response = obj.optJSONArray("items");
						for (int i = 0; i < response.length(); i++) {
							try {
								JSONObject responseObject = response.getJSONObject(i);
								
								// Each item is tested as post, then answer, then comment; an item
								// carrying more than one is kept only as the first match, and an
								// item carrying none is dropped.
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

				
						// optInt returns 0 when the key is missing or not numeric, so absent
						// totals read as zero results and no next page.
						int totalResults = obj.optInt("total_results");
						int next_page = obj.optInt("next_page");
						
						Map<Object, Object> termsForHighlight = SocialUtility.getMapOfJSonObject(obj.optJSONObject("highlights"));
						
						Map<String, Object> results = new HashMap<String, Object>();
						results.put("items", itemsFound);
						results.put("totalResults", totalResults);
						// The next page number is stored under "finalContents", and callers must
						// read it with that key.
						results.put("finalContents", next_page);
						results.put("highlights", termsForHighlight);
						
						// The callback is read when the response arrives, not when the request
						// starts, so a callback cleared in the meantime gets nothing.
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
					
					// getBody() and "add_data" are not checked here, unlike in
					// getRelatedPostsWithText; a null body or missing key throws on the UI thread.
					JSONObject obj = (JSONObject) resp.getBody().get("add_data");
					
							
					Map<String, Map<String, ArrayList<SocialFeed>>> linkPost = null;
					
					// Feeds of each category, grouped by group name
					Iterator<String> keys = obj.keys();

					// JSONObject.keys() does not return null, so linkPost is always a map here,
					// possibly empty, never null.
					if (keys != null) 
					{
						linkPost = new HashMap<String, Map<String,ArrayList<SocialFeed>>>();

						while (keys.hasNext()) {
							String categoryKey = keys.next();
							// Keys whose value is not an array are skipped, so only array-valued
							// categories appear in the result.
							JSONArray value = obj.optJSONArray(categoryKey);
							
							if (value != null)
							{
								Map<String, ArrayList<SocialFeed>> groupMap = new HashMap<String, ArrayList<SocialFeed>>();
								
								for (int i = 0; i < value.length(); i++) {
									try {
										JSONObject feedObj = value.getJSONObject(i);

										SocialFeed feed = new SocialFeed(SocialUtility.getMapOfJSonObject(feedObj));
					        			
										// Feeds are grouped by group name within each category; a
										// null group name is a valid HashMap key and collects
										// every feed without one.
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
								
								// Each category maps group name to its feeds in server order;
								// order across groups is lost because HashMap has no order.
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
	 * Shared by the post, answer and comment variants; type must be the plural path segment the
	 * API expects, and requestName is passed back so one callback can tell the three apart.
	 */
	private static PerformNetworkRequest fetchedBlockedUsersForTypeWithID(String type,
																			String userID,
																			SocialWebServiceManagerCallback callbackAssigned,
																			final String requestName)
	{
		String params = null;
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

	                // Any exception, including a cast failure or missing body, is reported as
	                // requestFailed rather than crashing the handler.
	                try {
	                    // The raw "add_data" object is handed on unparsed, so the caller owns
	                    // reading its fields.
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
	
	public static PerformNetworkRequest fetchedBlockedUsersForPostWithID(String postID,
																			SocialWebServiceManagerCallback callbackAssigned)
	{
		
		// The path segment and request name must match in each wrapper, or the callback will
		// identify the wrong request.
		return fetchedBlockedUsersForTypeWithID("posts", postID, callbackAssigned, "fetchedBlockedUsersForPostWithID");
		
	}
	
	public static PerformNetworkRequest fetchedBlockedUsersForAnswerWithID(String answerID,
            SocialWebServiceManagerCallback callbackAssigned)
	{
		
		
		return fetchedBlockedUsersForTypeWithID("answers", answerID, callbackAssigned, "fetchedBlockedUsersForAnswerWithID");
	}
	
	public static PerformNetworkRequest fetchedBlockedUsersForCommentWithID(String commentID,
            SocialWebServiceManagerCallback callbackAssigned)
	{
		
		
		return fetchedBlockedUsersForTypeWithID("comments", commentID, callbackAssigned, "fetchedBlockedUsersForCommentWithID");
	}
	
	/**
	 * Join and leave calls send POST with no body; success carries no data, only the request name.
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

	            // Only status 200 counts as success; any other 2xx code is reported as a failure.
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
					
					// Blocked users come as a top-level JSON array, not inside "add_data"; a null
					// array would throw in the loop.
					JSONArray response = resp.getArrayResponse();
					
							
							for (int i = 0; i < response.length(); i++) {
								try {
									JSONObject object = response.getJSONObject(i);
									
									// An item without a "user" object passes null to the map
									// helper; how that is handled is up to getMapOfJSonObject and
									// UserProfile.
									Map<Object, Object> map = SocialWebServiceManager.getMapOfJSonObject(object.optJSONObject("user"));
									UserProfile userProfile = new UserProfile(map);
									
						        	blockedUsers.add(userProfile);
									
								} catch (JSONException e) {
									// A malformed entry is logged and skipped, so the list may
									// hold fewer users than the server returned.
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


	            	// The chain add_data, notifications, unread_conversations is not null-checked;
	            	// any missing level throws before the callback runs.
	            	JSONObject object = (JSONObject) resp.getBody().get("add_data");
	            	
	            	object = object.optJSONObject("notifications").optJSONObject("unread_conversations");
	            	
	            	// Each count map may be null when its section is absent, and those sections
	            	// are then left out of the result rather than stored as null.
	            	Map<String,String> postsCount = SocialUtility.getMapOfJSonInStringKeys(object.optJSONObject("posts"));
	            	Map<String,String> answersCount = SocialUtility.getMapOfJSonInStringKeys(object.optJSONObject("answers"));
	            	Map<String,String> commentsCount = SocialUtility.getMapOfJSonInStringKeys(object.optJSONObject("comments"));
	            			            		
	                // The result holds up to three keys, "posts", "answers" and "comments"; it is
	                // empty, not null, when none are present.
	                Map<String,Map<String,String>> data = new HashMap<String, Map<String,String>>();
	                if (postsCount != null)
	                	data.put("posts", postsCount);
	                if (answersCount != null)
	                	data.put("answers", answersCount);
	                if (commentsCount != null)
	                	data.put("comments", commentsCount);

	            	// requestComplete gets the data map even when it is empty, so callers cannot
	            	// tell "no unread" from "sections missing".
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

}
