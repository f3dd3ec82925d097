/*
 * Static string and URL helpers for notification handling in a web page.
 * isCurrentLocationShowingNotification compares a notification's data map with the current page
 * URL. getQueryParametersForNotificationVisit turns such a map into a query string, and
 * urlStringByAddingQueryString appends a query string to a URL. No state is kept between calls.
 */
package com.solberix.tracker.social.activity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class TurbolinksSocialHelper {
	

	/**
	 * Returns a javascript: URL that, when loaded, calls the page's disconnectPusher function.
	 */
	public static String getDisconnectPusherJSString () {
		return "javascript: disconnectPusher()";
	}

	/**
	 * Returns true only for a parseable URL whose query contains the matching id pair: user_id on
	 * profile.php pages for type "profile", otherwise post_id on post, comment, answer or
	 * open_page URLs. A malformed URL or null input gives false, and socialData must hold a "type"
	 * entry.
	 */
	public static boolean isCurrentLocationShowingNotification(Map<String, String> socialData, String currentLocation) {

		boolean isShowingNotification = false;

		if (currentLocation != null && socialData != null) {
			try {
				URL urlRedirect = new URL(currentLocation);

				String queryString = urlRedirect.getQuery();

				if (socialData.get("type").equalsIgnoreCase("profile")) {

					if (currentLocation.contains("profile.php")) {
						// check queryParameter for user_id

						String dataQueryString = "user_id=" + socialData.get("user_id");

						if (queryString != null && queryString.contains(dataQueryString)) {
							isShowingNotification = true;
						}
					}
				}

				else { // post detail

					if (currentLocation.contains("post.php") || currentLocation.contains("comment.php") || currentLocation.contains("answer.php") || currentLocation.contains("open_page")) {

						// check queryParameter for post_id
						String dataQueryString = "post_id=" + socialData.get("post_id");

						if (queryString != null && queryString.contains(dataQueryString)) {
							isShowingNotification = true;
						}
					}

				}

			}
			catch (MalformedURLException error) {
				error.printStackTrace();
			}
		}

		return isShowingNotification;
	}

	/**
	 * {type=post, post_id=9} gives "type=post&post_id=9", in the map's iteration order; values are
	 * not URL-encoded, and a null or empty map gives "".
	 */
	public static String getQueryParametersForNotificationVisit(Map<String, String> socialData) {

		StringBuilder queryParameters = new StringBuilder();

		if (socialData!=null) {
			Iterator keyIterator = socialData.keySet().iterator();

			while (keyIterator.hasNext()) {
				String key = (String)keyIterator.next();
				String value = socialData.get(key);

				queryParameters.append(key);
				queryParameters.append("=");
				queryParameters.append(value);
				queryParameters.append("&");
			}

			if (queryParameters.toString().length() > 0) {
				queryParameters.deleteCharAt(queryParameters.length() - 1); // remove trailing '&'
			}
		}

		return queryParameters.toString();
	}

	/**
	 * "a.php?x=1" with "y=2" gives "a.php?x=1&y=2"; "a.php" with "y=2" gives "a.php?y=2".
	 */
	public static String urlStringByAddingQueryString(String urlString, String queryString) {

		if (urlString.contains("?")) {
			return urlString + "&" + queryString;
		}
		else {
			return urlString + "?" + queryString;
		}

	}

}
