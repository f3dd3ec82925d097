package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialWebServiceManager {

	/**
	 * Read once when the class loads, so a later change to the host is not seen here. Each path
	 * below is appended with no separator, so this value must already end with one.
	 */
	private static String hostServer = CommonUtils.getHostServer();
	
	/**
	 * Each string serves both as the broadcast action and as the "message" extra, so receivers can
	 * match on either. Changing it breaks any receiver registered for the old value.
	 */
	public static String DID_JOIN_GROUP_BROADCAST   = "PTServiceManagerDidJoinGroupNotification";
	public static String DID_LEAVE_GROUP_BROADCAST  = "PTServiceManagerDidLeaveGroupNotification";
	
	/**
	 * Posts a new conversation under a comment. The text always goes in conversation[content].
	 * media_item[name] and media_item[file_size] are added only when imageData is given, and then
	 * both keys must be present, since URLEncoder.encode rejects a null string. The returned
	 * request is the caller's handle to the running call.
	 */
	public static PerformNetworkRequest addConversationForCommentID(String commentId, String content, Map<String, String> imageData, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
		String params = "conversation[content]=" + URLEncoder.encode(content, "UTF-8");
		if (imageData!=null)
		{
			String imageFileName = imageData.get("name");
			String imageSize = imageData.get("file_size");
			params = params + "&media_item[name]=" + URLEncoder.encode(imageFileName, "UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(imageSize, "UTF-8");
		}
		// commentId is inserted into the path as given, without URL encoding, unlike the body
		// parameters above.
		String urlString = hostServer + String.format("api/v2/comments/%s/conversations.json",commentId);
		// The handler is bound to the main looper, so every callback in this class runs on the UI
		// thread.
		SocialWebServiceHandler addConversationForCommentIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				
				// A cancelled request ends here silently: neither requestComplete nor
				// requestFailed is called, so a caller waiting for one of them must handle
				// cancellation itself.
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					SocialConversation conversation = null;
					// Only 201 counts as success for this call. Any other status, or no response
					// at all, goes to requestFailed with a null payload.
					if (resp != null && resp.getStatusCode() == 201) { 
						// The created conversation is read from add_data.conversation;
						// optJSONObject yields null when that key is missing.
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
		// Each call gets its own handler and request object. The callback is attached before
		// execute, so a fast response cannot reach a handler that has no callback yet.
		PerformNetworkRequest netRequest =  new PerformNetworkRequest(addConversationForCommentIDHandler);
		SocialHttpClient client = new SocialHttpClient(urlString,params,"POST",
				"addConversationForCommentID");
		// execute starts the request asynchronously, so this method returns before any callback
		// runs.
		netRequest.execute(client);
		return netRequest;
	}
	
	// follow group 
	public static PerformNetworkRequest followGroupWithID(String groupId, final SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
		// The group id goes straight into the path, and the POST carries no body.
		String urlString = hostServer + String.format("api/v2/groups/%s/join.json",groupId);
		SocialWebServiceHandler followGroupWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					SocialGroup group = null;
					// Group join and leave treat 200 as success, while the follow endpoints for
					// chats and posts expect 201.
					if (resp != null && resp.getStatusCode() == 200) { 
						JSONObject objData = (JSONObject)resp.getBody().get("add_data"); 
						JSONObject obj = objData.optJSONObject("group");
						group = new SocialGroup(getMapOfJSonObject(obj));
						// send notification
						Intent intent = new Intent(DID_JOIN_GROUP_BROADCAST);
						Bundle b = new Bundle();
						b.putString("message", DID_JOIN_GROUP_BROADCAST);
						b.putParcelable("content", group);
						intent.putExtras(b);
						LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
						
						if (getCallback() != null) {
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
		String urlString = hostServer + String.format("api/v2/answers/%s/follow.json",answerId);
		SocialWebServiceHandler followChatsOfAnswerWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					// No body is parsed here; a successful call completes with a null result, so
					// callers can only tell outcomes apart by whether requestComplete or
					// requestFailed was called.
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
	
		// follow_post.json is a different endpoint from follow.json above: one follows the post
		// itself, the other follows its chats.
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
		
		String urlString = hostServer + String.format("api/v2/posts/%s/unfollow_post.json",postId);
		SocialWebServiceHandler unfollowPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					
					// Unfollowing a post also expects 201, the same as following it.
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
		
		String urlString = hostServer + String.format("api/v2/posts/%s/follow_status.json",postId);
		SocialWebServiceHandler getFollowStatusForPostWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					boolean val = false;
					if (resp != null && resp.getStatusCode() == 200) { 
						JSONObject objData = (JSONObject)resp.getBody().get("add_data"); 
						// optInt returns 0 when follow_status is absent, so a missing field reads
						// as not following. Only exactly 1 gives true; for example, 2 gives false.
						int status = objData.optInt("follow_status");
						if (status == 1) val = true;
						if (getCallback() != null) {
							// The result is a boxed Boolean, not a domain object.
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
		
		// The query string is attached to the path before formatting, and no params are sent
		// separately. Here, for example, userIdString "42" yields
		// ".../users/42/all_answers.json?filter=1&max_content_type=8".
		String filterParams = "?filter=1&max_content_type=8";
		String urlString = hostServer + String.format("users/%s/all_answers.json%s",userIdString, filterParams);
		
		String params = null;
		// Here the client is built before the handler, unlike in the other methods. The order does
		// not matter, because nothing runs until execute.
		SocialHttpClient client = new SocialHttpClient(urlString, params, "GET",
				"fetchAnswersFeedForUserID");
		
		SocialWebServiceHandler fetchAnswersFeedForUserIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if (resp != null && resp.getStatusCode() == 200) { 
						ArrayList<SocialFeed> myFeeds = new ArrayList<SocialFeed>();
						JSONObject objData = (JSONObject)resp.getBody().get("add_data"); 
						try {
							// paging fields are read but not used; a missing one fails the whole feed
							objData.getInt("next");
							objData.getString("next_date");
							JSONArray arrFeedItems = objData.getJSONArray("feed_items");
							for (int k=0; k<arrFeedItems.length(); k++) {
								JSONObject obj = arrFeedItems.getJSONObject(k);
								Map<Object, Object> feedMap = getMapOfJSonObject(obj);
								SocialFeed feed = new SocialFeed(feedMap);
								// Only feeds whose content type maps to a value below 6 are kept,
								// so types 6 and up are dropped on the client even though the
								// query allows up to 8.
								if (feed!=null && feed.getIntOfContentType(feed.getContentType())<6) {
									myFeeds.add(feed);
								}
							}
						}
						catch (Exception e){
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
						// This endpoint returns a top-level JSON array rather than an add_data
						// object. Each element wraps the profile under "user".
						JSONArray response = resp.getArrayResponse();
						try {
							for (int i = 0; i<response.length(); i++) {
								Map<Object, Object> profileMap = getMapOfJSonObject(response.getJSONObject(i).optJSONObject("user"));
								profile = new UserProfile(profileMap);
								followingList.add(profile);
							}
						} catch (JSONException e) {
							// As with the feed, a JSONException completes with a null list instead
							// of calling requestFailed, and profiles parsed before the error are
							// discarded.
							followingList = null;
						}
						
						if (getCallback() != null) {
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
		String urlString = hostServer + String.format("users/%s/unfollow.json",userId);
		SocialWebServiceHandler unfollowUserWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					// Following and unfollowing a user both treat 200 as success and return the
					// profile from add_data.user.
					if (resp != null && resp.getStatusCode() == 200) { 
						JSONObject objData = (JSONObject)resp.getBody().get("add_data");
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
	
}
