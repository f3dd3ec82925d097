package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.SocialUtility;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for social web service calls; each builds a URL, attaches a main-looper
 * handler that turns the HTTP response into a callback, and returns the started request so the
 * caller can cancel it.
 */
public class SocialWebServiceManager {
	
	/**
	 * Read once when the class is initialised, so every URL built from it uses the host known at
	 * that moment; later changes to the host server are not picked up.
	 */
	private static String hostServer = CommonUtils .getHostServer();

	/**
	 * Used both as the intent action and as the "message" extra, so receivers can filter on
	 * either.
	 */
	public static String DID_BLOCK_GROUP_BROADCAST = "PTServiceManagerDidBlockGroupNotification";
	public static String DID_UNBLOCK_GROUP_BROADCAST = "PTServiceManagerDidUnblockGroupNotification";

	/**
	 * Fetches the service description for this app edition and hands it to the callback as a map
	 * of string keys.
	 */
	public static PerformNetworkRequest checkLatestServiceVersion(SocialWebServiceManagerCallback callbackAssigned) {
		String params = null;

		// Stays empty when the app is neither deluxe nor lite, which yields a file name ending in
		// "service_desc_for_android_.json".
		String appPackage = "";
		if (ApplicationPeriodTrackerLite.isDeluxe()) {
			appPackage = "deluxe";
		} else {
			if (ApplicationPeriodTrackerLite.isLite()) {
				appPackage = "lite";
			}
		}
		String urlString = String.format("https://s3.amazonaws.com/%s-social-service/service_desc_for_android_%s.json",
				CommonUtils.getBucket(), appPackage);

		// Built on the main looper so callbacks run on the UI thread, whichever thread calls this
		// method.
		SocialWebServiceHandler checkLatestServiceVersionHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A cancelled request reports nothing to the callback, neither success nor
				// failure.
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 200)) {
						Map<Object, Object> body = resp.getBody();
						// Only this handler checks the body for null; the others call getBody()
						// directly.
						if (body != null) {
							// Assumes "add_data" is present and is a JSONObject; if it is missing,
							// the cast result is null and the optJSONObject call throws.
							JSONObject obj = ((JSONObject) body.get("add_data")).optJSONObject("social_service_description");


							DisplayLogger
									.instance().debugLog(true, "SocialWebServiceManager", "----checkLatestServiceVersion-> obj" + obj);

							// obj may be null when "social_service_description" is absent; the map
							// helper receives it as is.
							Map<String, String> data = SocialUtility.getMapOfJSonInStringKeys(obj);
							// The callback is checked on every call because it is optional; with
							// no callback the response is dropped.
							if (this.getCallback() != null) {
								this.getCallback().requestComplete(data, "checkLatestServiceVersion");
							}
						} else {
							if (this.getCallback() != null) {
								// Failures always pass a null payload; the second argument names
								// the call so one callback can serve several requests.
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
		// The callback must be set before execute, since the response may arrive at any time after
		// that.
		checkLatestServiceVersionHandler.setSocialWebServiceManagerCallback(callbackAssigned);

		PerformNetworkRequest netRequest = new PerformNetworkRequest(checkLatestServiceVersionHandler);

		netRequest.execute(new SocialHttpClient(urlString, params, "GET",
				"checkLatestServiceVersion"));
		return netRequest;
	}

	/**
	 * Reads the service status document from a fixed regional bucket and hands the
	 * "service_status" object to the callback as a map.
	 */
	public static PerformNetworkRequest checkServiceStatus(SocialWebServiceManagerCallback callbackAssigned) {
		String params = null;
		String urlString = String.format("https://s3-us-west-2.amazonaws.com/%s-status/service_status.json",
				CommonUtils.getBucket());
		SocialWebServiceHandler checkLatestServiceStatusHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 200)) {
						// Unlike checkLatestServiceVersion, a 200 response with a null body is not
						// checked here before use.
						JSONObject obj = ((JSONObject) resp.getBody().get("add_data"))
								.optJSONObject("service_status");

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
	 * Cancels every request in the list, interrupting any that are running. A null list is
	 * ignored. Cancelled requests produce no callback.
	 */
	public static void cancelNetworkRequest( ArrayList<PerformNetworkRequest> requests) {
		if (null != requests) {
			for (int i = 0; i < requests.size(); i++) {

				PerformNetworkRequest req = (PerformNetworkRequest) requests.get(i);
				Log.d("SocialWebServiceManager", "cancelNetworkRequest");
				req.cancel(true);
			}
		}
	}

	/**
	 * Removes one entry from the user's chat feed. Comment, answer and survey-answer entries are
	 * removed by their target id; other types use their source id.
	 */
	public static PerformNetworkRequest unsubscribeFromChatsFeedWithEntry(SocialFeed feed, SocialWebServiceManagerCallback callback) {
		String contentID = feed.getSourceId();
		if (feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE
				|| feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE
				|| feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE) {
			contentID = feed.getTargetId();
		}

		int contentTypeInInt = feed.getIntOfContentType(feed.getContentType());
		// contentID is put into the query string as given, without URL encoding.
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

		// A DELETE with no body; success carries no payload, and any status other than 200 counts
		// as failure.
		netRequest.execute(new SocialHttpClient(urlString, null, "DELETE", "unsubscribeFromChatsFeedWithEntry"));
		return netRequest;
	}
	
	/**
	 * Fetches the closed-posts FAQ text and hands it to the callback as a string.
	 */
	public static PerformNetworkRequest getClosedPostsFAQ(SocialWebServiceManagerCallback callbackAssigned) {
		String params = null;

		String urlString = hostServer + String.format("closed_posts_faq.json");

		SocialWebServiceHandler getClosedPostsFAQHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 200)) {
						JSONObject obj = ((JSONObject) resp.getBody().get("add_data")).optJSONObject("closed_posts_faq");
						// Defaults to an empty string, so a response without "body" still
						// completes with "" rather than failing.
						String faq = "";
						try {
							// If "closed_posts_faq" is missing, obj is null and this throws
							// NullPointerException, which the JSONException catch does not handle.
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
	 * The mark-answered and mark-unanswered calls all succeed only on 201; a 200 is reported as a
	 * failure.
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
						// Reports the server's "answered" flag, which is false when the key is
						// absent, rather than assuming true.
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
	 * The postID argument is used here as an answer id in the URL.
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
	 * The postID argument is used here as a comment id in the URL.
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
	 * Mark-unanswered calls reply true on 201 without reading the body, so a caller cannot tell
	 * this result from a parsed flag.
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
	 * Blocks a group, then sends a local broadcast before calling back, so receivers are notified
	 * even when no callback is set.
	 */
	public static PerformNetworkRequest blockGroupWithID(String groupID, SocialWebServiceManagerCallback callback)
			throws UnsupportedEncodingException {
		// groupID goes into the path as given; the declared UnsupportedEncodingException is never
		// thrown by the code in this method.
		String urlString = hostServer + String.format("api/v2/groups/%s/block.json", groupID);

		SocialWebServiceHandler followGroupWithIDHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					SocialHttpResponse resp = (SocialHttpResponse) msg.obj;
					if ((resp != null) && (resp.getStatusCode() == 200)) {
						JSONObject obj = ((JSONObject) resp.getBody().get("add_data")).optJSONObject("group");
						// getMapOfJSonObject is inherited from SocialWebServiceHandler and
						// receives obj even when "group" is missing.
						SocialGroup group = new SocialGroup(getMapOfJSonObject(obj));

						Intent intent = new Intent(DID_BLOCK_GROUP_BROADCAST);
						Bundle b = new Bundle();
						b.putString("message", DID_BLOCK_GROUP_BROADCAST);

						// Listeners read the group under "content"; SocialGroup must stay
						// Parcelable for this.
						b.putParcelable("content", group);
						intent.putExtras(b);
						// A local broadcast stays inside this process, and uses the application
						// context so it does not depend on any activity.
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
	 * Mirror of blockGroupWithID; it posts to unblock and broadcasts DID_UNBLOCK_GROUP_BROADCAST
	 * with the same extras.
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

}
