/*
 * Wraps the app's HTTP calls on Apache HttpClient: each public static method builds its own
 * client, sends one request to a URL formed from CommonUtils.getHostServer() plus a fixed path,
 * and reads the reply. Clients come from getThreadSafeClient, which registers a custom https
 * socket factory. They can also come from generateHttpClient, which on API level 8 and below with
 * a Production server type swaps in a client backed by a bundled BKS trust store. Most readers
 * join the whole body into one string, parse it with org.json and unwrap a top-level "response"
 * object. Checked I/O and JSON exceptions are caught inside each method and turn into a null
 * return, an untouched result object or a map entry. The static URL strings are the only state
 * shared between calls.
 */
package com.solberix.tracker.utils;

import android.os.Build;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.BackupInfo;
import com.solberix.tracker.social.activity.SocialHttpResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and there is no instance state; each call creates a fresh
 * DefaultHttpClient, so connections are not reused from one call to the next.
 */
public class HttpClient {
	/**
	 * These URLs are built once when the class is initialised, so the host returned by
	 * CommonUtils.getHostServer() at that moment is used by all later calls; the fields are not
	 * reassigned anywhere in this class.
	 */
	private static String URL_CREATE_ACCOUNT = CommonUtils.getHostServer()
			+ "users.json";
	private static String URL_LOGOUT = CommonUtils.getHostServer()
			+ "logout.json";
	private static String URL_RESET_PASSWORD = CommonUtils.getHostServer()
			+ "password_resets.json";
	private static String URL_RESET_EMAIL = CommonUtils.getHostServer()
			+ "email_changes.json";
	private static String URL_DELETE = CommonUtils.getHostServer()
			+ "users/remove.json";
	private static String URL_XML_FROM_BACKUP = CommonUtils.getHostServer()
			+ "export";
	private static String URL_COPYCAT_RESTORE = CommonUtils.getHostServer()
			+ "export/android_export";
	/**
	 * Ends in "token=" so callers append the token directly; URL_UPLOAD_BACKUP follows the same
	 * pattern.
	 */
	private static String URL_LIST_ALL_BACKUPS = CommonUtils.getHostServer()
			+ "backups.json?count15=1&token=";
	/**
	 * Completed by getBackupUrl as backups/<id>.json?token=<token>.
	 */
	private static String URL_RESTORE_BACKUP = CommonUtils.getHostServer()
			+ "backups/";
	private static String URL_UPLOAD_BACKUP = CommonUtils.getHostServer()
			+ "backups.json?token=";
	private static String URL_RESEND_ACTIVATION_MAIL = CommonUtils
			.getHostServer() + "users/send_activation.json";
	private static String URL_LOGIN_TOKEN = CommonUtils.getHostServer()
			+ "sessions/login_token.json";
	/**
	 * Used only by getServerTime, which reads the Date header from this fixed host rather than
	 * from the app server.
	 */
	private static final String URL_GET_SERVER_TIME = "http://s3.amazonaws.com/";

	/**
	 * Creates a default client only to borrow its parameters and scheme registry. It then builds a
	 * second client on a ThreadSafeClientConnManager over them, so the returned instance can be
	 * shared by several threads. The first client is dropped, and the second gets the https
	 * factory from the reverse-DNS workaround.
	 */
	public static DefaultHttpClient getThreadSafeClient() {
		Log.d("DefaultHttpClient", "getThreadSafeClient");
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		DefaultHttpClient client1 = new DefaultHttpClient(
				new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()),
				params);
		workAroundReverseDnsBugInHoneycombAndEarlier(client1);
		return client1;
	}

	/**
	 * Registers an https factory for port 443 on the given client's scheme registry, replacing the
	 * https scheme already there. The factory delegates every call to the library's default
	 * SSLSocketFactory, but first writes the target host into the socket's InetAddress.
	 */
	private static void workAroundReverseDnsBugInHoneycombAndEarlier(
			org.apache.http.client.HttpClient client) {
		// Sets the host name on the socket's address up front so that the
		// HTTPS layer does not perform a reverse DNS lookup
		SocketFactory socketFactory = new LayeredSocketFactory() {
			// Host verification and certificate trust stay with this default factory; the wrapper
			// only adds the host name injection.
			SSLSocketFactory delegate = SSLSocketFactory.getSocketFactory();

			@Override
			public Socket createSocket() throws IOException {
				return delegate.createSocket();
			}

			@Override
			public Socket connectSocket(Socket sock, String host, int port,
					InetAddress localAddress, int localPort, HttpParams params)
					throws IOException {
				return delegate.connectSocket(sock, host, port, localAddress,
						localPort, params);
			}

			@Override
			public boolean isSecure(Socket sock) throws IllegalArgumentException {
				return delegate.isSecure(sock);
			}

			// This layered overload wraps TLS over an already connected plain socket, so the host
			// name is injected just before the delegate starts the handshake.
			@Override
			public Socket createSocket(Socket socket, String host, int port,
					boolean autoClose) throws IOException {
				injectHostname(socket, host);
				return delegate.createSocket(socket, host, port, autoClose);
			}

			// Sets the private hostName field of java.net.InetAddress by reflection, so later
			// host-name queries on that address return host without a lookup. Any failure, such as
			// a runtime without that field, is swallowed and the connection goes on unchanged.
			private void injectHostname(Socket socket, String host) {
				try {
					Field field = InetAddress.class
							.getDeclaredField("hostName");
					field.setAccessible(true);
					field.set(socket.getInetAddress(), host);
				} catch (Exception ignored) {
				}
			}
		};

		client.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https", socketFactory, 443));
	}

	/**
	 * Returns getThreadSafeClient() unless the device runs API level 8 or lower and serverType
	 * equals "Production" ignoring case. Only then is a new client built whose https trust comes
	 * from the bundled raw keystore. For example, SDK 7 with "production" takes the keystore path,
	 * while SDK 9, or any other server type, returns the default client.
	 */
	public static DefaultHttpClient generateHttpClient() {
		DefaultHttpClient httpClient = getThreadSafeClient();
		if (Build.VERSION.SDK_INT <= 8
				&& ApplicationPeriodTrackerLite.serverType
						.equalsIgnoreCase("Production")) {
			Log.d("DefaultHttpClient", "generateHttpClient");
			KeyStore localTrustStore = null;
			try {
				localTrustStore = KeyStore.getInstance("BKS");
			} catch (KeyStoreException e1) {
				e1.printStackTrace();
			}

			// bundled trust store
			InputStream in = ApplicationPeriodTrackerLite.getInstance()
					.getResources().openRawResource(R.raw.mykeystore);
			// Load failures are only printed, and the method goes on to build the socket factory
			// from whatever state the store is in.
			try {
				localTrustStore.load(in, "ptracker".toCharArray());
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			} catch (CertificateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			SSLSocketFactory sslSocketFactory = null;
			try {
				// Builds an SSL factory that trusts the certificates in the loaded store and
				// applies strict host name checking, so a wildcard certificate name matches only a
				// single label.
				sslSocketFactory = new SSLSocketFactory(localTrustStore);
				sslSocketFactory
						.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}

			// A fresh registry with plain http on 80 and the keystore-backed https on 443. The
			// registry from getThreadSafeClient is not reused, so the reflection-based https
			// factory is absent on this path.
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

			// New empty parameters, so any settings held by the client from getThreadSafeClient
			// are dropped along with that client.
			HttpParams params = new BasicHttpParams();
			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);

			httpClient = new DefaultHttpClient(cm, params);
		}
		return httpClient;
	}

	/**
	 * Posts the credentials plus device details as a form, parses the JSON reply and fills a
	 * SocialHttpResponse. On a caught network or JSON failure the caller gets the freshly
	 * constructed object with nothing set by this method, so callers must not assume a token is
	 * present.
	 */
	public static SocialHttpResponse loginUser(String email, String password) {
		SocialHttpResponse retVal = new SocialHttpResponse();
		Log.d("PeriodTrackerLite", "URL_LOGIN_TOKEN->" + URL_LOGIN_TOKEN);

		DefaultHttpClient myClient = generateHttpClient();
		// Forces HTTP/1.1 on this client's parameters; loginUser is the only method here that sets
		// the protocol version explicitly.
		myClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		HttpPost myPost = new HttpPost(URL_LOGIN_TOKEN);
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(2);
		valuePairs.add(new BasicNameValuePair("email", email));
		valuePairs.add(new BasicNameValuePair("password", password));

		// device_id is sent only when an Android ID is available; model and OS are always sent,
		// the OS built from the release string, e.g. "Android 4.4".
		String deviceID = ApplicationPeriodTrackerLite.getAndroidId();
		if (deviceID != null) {
			valuePairs.add(new BasicNameValuePair("device_id", deviceID));
		}
		valuePairs.add(new BasicNameValuePair("device_model", CommonUtils
				.getDeviceModel()));
		String deviceOS = String.format("Android %s", Build.VERSION.RELEASE);
		valuePairs.add(new BasicNameValuePair("device_os", deviceOS));

		try {
			myPost.setEntity(new UrlEncodedFormEntity(valuePairs));
			HttpResponse response = myClient.execute(myPost);
			HttpEntity ent = response.getEntity();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					ent.getContent()));
			StringBuilder builder = new StringBuilder();
			// Reads the body line by line and joins the lines without separators. That is enough
			// for JSON, because line breaks between tokens carry no meaning there. The other
			// readers below use the same pattern.
			String line = reader.readLine();
			while (line != null) {
				builder.append(line);
				line = reader.readLine();
			}
			line = builder.toString();
			Log.d("PeriodTrackerLite", "login response length: " + line.length());
			JSONObject object = new JSONObject(line);
			// The JSONObject constructor either returns an object or throws JSONException, so this
			// test always passes and parse errors go to the catch below.
			if (null != object) {
				// The fields used below live under the top-level "response" object. If that key is
				// missing, retVal is returned with no body, status or token set.
				object = object.optJSONObject("response");
				if (null == object) {
					return retVal;
				}

				DisplayLogger.instance().debugLog(true, "HttpClient",
						"after login result->" + object);

				// optString and optInt return "" and 0 when token or status is missing, so a
				// status code of 0 means the field was absent or really zero.
				String token = object.optString("token");

				int responseStatusCode = object.optInt("status");
				// Copies every key of the response object into the map, keeping values as org.json
				// types such as nested JSONObject, JSONArray, strings and numbers. The body
				// therefore also repeats status and token.
				Map<Object, Object> body = new HashMap();
				Iterator keys = object.keys();
				while (null != keys && keys.hasNext()) {
					Object key = keys.next();

					DisplayLogger.instance().debugLog(true, "HttpClient",
							"after login result key->" + key);

					Object value = object.opt(key.toString());
					body.put(key, value);
				}

				DisplayLogger.instance().debugLog(true, "HttpClient",
						"after login result body->" + body);

				retVal.setBody(body);
				retVal.setStatusCode(responseStatusCode);
				retVal.setToken(token);
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		DisplayLogger.instance().debugLog(true, "HttpClient",
				"after login result retVal->" + retVal);

		return retVal;
	}

	/**
	 * Sends a GET with the token appended as is to the query string. The response stream is
	 * obtained but never read, and failures are ignored, so the caller gets no sign of success or
	 * failure.
	 */
	public static void logout(String token) {
		Log.d("PeriodTrackerLite", "URL_LOGOUT->" + URL_LOGOUT);

		DefaultHttpClient myClient = generateHttpClient();
		HttpGet myGet = new HttpGet(URL_LOGOUT + "?token=" + token);
		try {
			HttpResponse myResponse = myClient.execute(myGet);
			HttpEntity ent = myResponse.getEntity();
			InputStream instream = ent.getContent();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {

		}
	}

	/**
	 * Posts the email to the activation endpoint and logs only the first line of the reply;
	 * nothing is returned and exceptions are swallowed.
	 */
	public static void resendActMail(String email) {
		DefaultHttpClient myClient = generateHttpClient();
		HttpPost myPost = new HttpPost(URL_RESEND_ACTIVATION_MAIL);
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(1);
		valuePairs.add(new BasicNameValuePair("email", email));
		try {
			myPost.setEntity(new UrlEncodedFormEntity(valuePairs));
			HttpResponse response = myClient.execute(myPost);
			HttpEntity ent = response.getEntity();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					ent.getContent()));
			String line = reader.readLine();
			Log.d("PeriodTrackerLite", "resend: " + line);
		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Returns the whole reply body as one string, or null if encoding, sending or reading throws.
	 * The HTTP status is not checked, so an error body is returned the same way as a success body.
	 */
	public static String resetPassword(String email) {
		DefaultHttpClient myClient = generateHttpClient();
		HttpPost myPost = new HttpPost(URL_RESET_PASSWORD);
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(2);
		valuePairs.add(new BasicNameValuePair("email", email));
		try {
			myPost.setEntity(new UrlEncodedFormEntity(valuePairs));
			HttpResponse response = myClient.execute(myPost);
			HttpEntity ent = response.getEntity();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					ent.getContent()));
			StringBuilder builder = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				builder.append(line);
				line = reader.readLine();
			}
			String s = builder.toString();
			Log.d("PeriodTrackerLite", "reset pass: " + s);
			return s;
		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Same flow as resetPassword, but the POST has no form body; the token travels only in the
	 * query string.
	 */
	public static String resetEmail(String token) {
		DefaultHttpClient myClient = generateHttpClient();
		HttpPost myPost = new HttpPost(URL_RESET_EMAIL + "?token=" + token);
		try {
			HttpResponse response = myClient.execute(myPost);
			HttpEntity ent = response.getEntity();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					ent.getContent()));
			StringBuilder builder = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				builder.append(line);
				line = reader.readLine();
			}
			String s = builder.toString();
			Log.d("PeriodTrackerLite", "reset email: " + s);
			return s;
		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Sends an HTTP DELETE for the account named by the token; the response entity is not read and
	 * nothing is reported back to the caller.
	 */
	public static void delete(String token) {
		HttpDelete myDelete = new HttpDelete(URL_DELETE + "?token=" + token);
		try {
			DefaultHttpClient client = generateHttpClient();
			HttpResponse response = client.execute(myDelete);
			HttpEntity ent = response.getEntity();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the backup list and maps each items[i].backup object to a BackupInfo built from id,
	 * created_at, device_name and item_file_size. Returns null for an Unauthorized reply, a reply
	 * without response, or a caught failure; an empty list means the server sent no items.
	 */
	public static ArrayList<BackupInfo> listBackups(String token) {
		DefaultHttpClient myClient = generateHttpClient();
		HttpGet myGet = new HttpGet(URL_LIST_ALL_BACKUPS + token);
		// Turns off Expect: 100-continue for this request only.
		myGet.getParams().setBooleanParameter(
				CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		Log.d("PeriodTrackerLite",
				"List backup URL: " + URL_LIST_ALL_BACKUPS);
		try {
			HttpResponse myResponse = myClient.execute(myGet);
			InputStream instream = myResponse.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					instream));
			String line = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (line != null) {
				builder.append(line);
				line = reader.readLine();
			}
			line = builder.toString();
			Log.d("PeriodTrackerLite", line);
			// Any reply that contains the text Unauthorized anywhere, even inside a device name,
			// is treated as a rejected token.
			if (line.contains("Unauthorized")) // bad token
				return null;
			JSONObject jsonObject = new JSONObject(line);
			if (jsonObject.has("response")) {
				ArrayList<BackupInfo> list = new ArrayList<BackupInfo>();
				jsonObject = jsonObject.optJSONObject("response");
				JSONArray itemsArray = jsonObject.optJSONArray("items");
				// Expects response.items to be an array whose entries each hold a backup object.
				for (int i = 0; i < itemsArray.length(); i++) {
					JSONObject object = itemsArray.optJSONObject(i);
					object = object.optJSONObject("backup");
					String id = object.optString("id");
					String date = object.optString("created_at");
					String device = object.optString("device_name");
					// optLong yields 0 when item_file_size is missing, so a size of 0 can mean the
					// size is unknown.
					Long size = object.optLong("item_file_size");
					list.add(new BackupInfo(id, date, device, size));
				}
				return list;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses the reply the same way as listBackups, but fetches it through java.net.URLConnection.
	 * That path bypasses both Apache client builders and their https socket factories.
	 */
	public static ArrayList<BackupInfo> listBackupsTEST(String token) {
		String myHttpsUrl = URL_LIST_ALL_BACKUPS + token;
		try {
			URLConnection urlConnection = new URL(myHttpsUrl).openConnection();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));
			StringBuilder htmlContent = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				htmlContent.append(line);
			}
			line = htmlContent.toString();
			Log.d("PeriodTrackerLite", line);
			if (line.contains("Unauthorized")) // bad token
				return null;
			JSONObject jsonObject = new JSONObject(line);
			if (jsonObject.has("response")) {
				ArrayList<BackupInfo> tempList = new ArrayList<BackupInfo>();
				jsonObject = jsonObject.optJSONObject("response");
				JSONArray itemsArray = jsonObject.optJSONArray("items");
				for (int i = 0; i < itemsArray.length(); i++) {
					JSONObject object = itemsArray.optJSONObject(i);
					object = object.optJSONObject("backup");
					String id = object.optString("id");
					String date = object.optString("created_at");
					String device = object.optString("device_name");
					Long size = object.optLong("item_file_size");
					tempList.add(new BackupInfo(id, date, device, size));
				}
				return tempList;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Takes a full URL rather than a path on the host server, and uses getThreadSafeClient
	 * directly, so the keystore branch of generateHttpClient never applies. Returns a reader over
	 * the live response stream, which the caller must read and close; null means the request
	 * threw.
	 */
	public static BufferedReader getBackup(String url) {
		DefaultHttpClient myClient = getThreadSafeClient();
		HttpGet myGet = new HttpGet(url);
		try {
			HttpResponse myResponse = myClient.execute(myGet);
			HttpEntity ent = myResponse.getEntity();
			InputStream instream = ent.getContent();
			return new BufferedReader(new InputStreamReader(instream));
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Asks the server for the download location of backup id. Returns response.url, or "" if that
	 * key is missing; returns null for a reply without response or after a caught failure.
	 */
	public static String getBackupUrl(String token, String id) {
		DefaultHttpClient myClient = generateHttpClient();
		HttpGet myGet = new HttpGet(URL_RESTORE_BACKUP + id + ".json?token="
				+ token);
		try {
			HttpResponse myResponse = myClient.execute(myGet);
			HttpEntity ent = myResponse.getEntity();
			InputStream instream = ent.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					instream));
			String line = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (line != null) {
				builder.append(line);
				line = reader.readLine();
			}
			line = builder.toString();
			Log.d("PeriodTrackerLite", line);
			JSONObject jsonObject = new JSONObject(line);
			if (jsonObject.has("response")) {
				jsonObject = jsonObject.optJSONObject("response");
				return jsonObject.optString("url");
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uploads the file at the given path as multipart part "file" to the export endpoint and
	 * returns a reader over the reply stream, which the caller owns and must close; null after a
	 * caught failure.
	 */
	public static BufferedReader getXmlFromIOSFile(String currentBackupPath) {
		DefaultHttpClient myClient = generateHttpClient();
		HttpPost myPost = new HttpPost(URL_XML_FROM_BACKUP);
		MultipartEntity multipartEntity = new MultipartEntity();
		FileBody bin = new FileBody(new File(currentBackupPath));
		multipartEntity.addPart("file", bin);
		try {
			myPost.setEntity(multipartEntity);
			HttpResponse response = myClient.execute(myPost);
			HttpEntity ent = response.getEntity();
			return new BufferedReader(new InputStreamReader(ent.getContent()));
		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Same flow as getXmlFromIOSFile, aimed at export/android_export. Both use the default
	 * multipart mode, unlike UploadBackup.
	 */
	public static BufferedReader getXmlFromCopycatFile(String currentBackupPath) {
		DefaultHttpClient myClient = generateHttpClient();
		HttpPost myPost = new HttpPost(URL_COPYCAT_RESTORE);
		MultipartEntity multipartEntity = new MultipartEntity();
		FileBody bin = new FileBody(new File(currentBackupPath));
		multipartEntity.addPart("file", bin);
		try {
			myPost.setEntity(multipartEntity);
			HttpResponse response = myClient.execute(myPost);
			HttpEntity ent = response.getEntity();
			return new BufferedReader(new InputStreamReader(ent.getContent()));
		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Uploads the backup file and the device label as multipart fields backup[item] and
	 * backup[device_name] in browser-compatible mode. Returns response.item.backup.created_at from
	 * the reply. If any level of that path is missing, optJSONObject yields null and the next call
	 * throws NullPointerException. That exception is caught, so the method returns null, as it
	 * does for network and JSON failures.
	 */
	public static String UploadBackup(String token, String currentBackupPath) {
		DefaultHttpClient myClient = generateHttpClient();
		HttpPost myPost = new HttpPost(URL_UPLOAD_BACKUP + token);
		// Manufacturer and model joined by one space, the same label that postBackupInfo sends.
		String device = Build.MANUFACTURER + " " + Build.MODEL;
		Log.d("PeriodTrackerLite", device);
		MultipartEntity multipartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		FileBody bin = new FileBody(new File(currentBackupPath));
		multipartEntity.addPart("backup[item]", bin);
		try {
			multipartEntity.addPart("backup[device_name]", new StringBody(
					device));
			myPost.setEntity(multipartEntity);
			HttpResponse response = myClient.execute(myPost);
			HttpEntity ent = response.getEntity();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					ent.getContent()));
			String line = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (line != null) {
				builder.append(line);
				line = reader.readLine();
			}
			line = builder.toString();
			JSONObject object = new JSONObject(line);
			if (null != object) {
				return object.optJSONObject("response").optJSONObject("item")
						.optJSONObject("backup").optString("created_at");
			}
		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException | JSONException | NullPointerException e) {
		}
		return null;
	}

	/**
	 * Posts only metadata about the backup as a form to the same upload endpoint: the local file
	 * size, the given unique name and the device label, without the file content. On success the
	 * map holds backup_date from response.item.backup.created_at. On any failure it holds
	 * error_message instead.
	 */
	public static Map<String, String> postBackupInfo(String token,
			String uniqueName, String currentBackupPath) {
		Map<String, String> result = new HashMap<String, String>();
		DefaultHttpClient myClient = generateHttpClient();
		HttpPost myPost = new HttpPost(URL_UPLOAD_BACKUP + token);
		String device = Build.MANUFACTURER + " " + Build.MODEL;
		Log.d("PeriodTrackerLite", device);
		try {
			File item = new File(currentBackupPath);
			List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(3);
			// File.length() returns 0 for a missing file, so a wrong path still posts a size of 0
			// instead of failing.
			valuePairs.add(new BasicNameValuePair("backup[item_file_size]",
					Long.toString(item.length())));
			valuePairs.add(new BasicNameValuePair("backup[name]", uniqueName));
			valuePairs.add(new BasicNameValuePair("backup[device_name]", device));
			myPost.setEntity(new UrlEncodedFormEntity(valuePairs));

			HttpResponse response = myClient.execute(myPost);
			HttpEntity ent = response.getEntity();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					ent.getContent()));
			String line = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (line != null) {
				builder.append(line);
				line = reader.readLine();
			}
			line = builder.toString();
			JSONObject object = new JSONObject(line);
			if (null != object) {
				object = object.optJSONObject("response").optJSONObject("item")
						.optJSONObject("backup");
				String date = object.optString("created_at");
				result.put("backup_date", date);
			}
		} catch (UnsupportedEncodingException e) {
			// Every catch stores the class text, a newline and the message, e.g. "class
			// org.json.JSONException\n" followed by the parse error. The final Exception catch
			// also covers runtime errors not listed before it.
			result.put("error_message", e.getClass().toString() + "\n"
					+ e.getMessage());
		} catch (ClientProtocolException e) {
			result.put("error_message", e.getClass().toString() + "\n"
					+ e.getMessage());
		} catch (IOException e) {
			result.put("error_message", e.getClass().toString() + "\n"
					+ e.getMessage());
		} catch (JSONException e) {
			result.put("error_message", e.getClass().toString() + "\n"
					+ e.getMessage());
		} catch (NullPointerException e) {
			result.put("error_message", e.getClass().toString() + "\n"
					+ e.getMessage());
		} catch (Exception e) {
			result.put("error_message", e.getClass().toString() + "\n"
					+ e.getMessage());
		}
		return result;
	}

	/**
	 * Sends a HEAD request and returns the unparsed value of the first header whose name is
	 * exactly "Date", a case-sensitive match. Returns null if the request throws or no such header
	 * is present; turning the value into a time is left to the caller.
	 */
	public static String getServerTime() {
		String headerDate = null;
		DefaultHttpClient myClient = getThreadSafeClient();
		HttpHead myHead = new HttpHead(URL_GET_SERVER_TIME);
		try {
			HttpResponse myResponse = myClient.execute(myHead);
			Header[] headers = myResponse.getAllHeaders();
			for (int i = 0; i < headers.length; i++) {
				Header h = headers[i];
				if (h.getName().equals("Date")) {
					headerDate = h.getValue();
					break;
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return headerDate;
	}

	/**
	 * systemLang is appended directly to the host address, so it must be the full path of the FAQ
	 * resource. Expects a top-level JSON array whose elements each hold a faq object with question
	 * and answer; each element becomes a map with those two keys.
	 */
	public static ArrayList<Map<String, String>> getFAQInfo(String systemLang) {
		DefaultHttpClient myClient = generateHttpClient();
		HttpGet myGet = new HttpGet(CommonUtils.getHostServer() + systemLang);
		try {
			HttpResponse myResponse = myClient.execute(myGet);
			HttpEntity ent = myResponse.getEntity();
			InputStream instream = ent.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					instream));
			String line = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (line != null) {
				builder.append(line);
				line = reader.readLine();
			}
			line = builder.toString();
			Log.d("PeriodTrackerLite", line);
			JSONArray objectArray = new JSONArray(line);
			// A parsed JSONArray is never null, so this branch runs whenever parsing succeeds.
			if (null != objectArray) {
				ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
				for (int i = 0; i < objectArray.length(); i++) {
					// Unlike the opt calls elsewhere, getJSONObject and getString throw
					// JSONException on a missing key. One malformed entry therefore makes the
					// whole method return null rather than a partial list.
					JSONObject obj = objectArray.getJSONObject(i);
					obj = obj.getJSONObject("faq");
					String question = obj.getString("question");
					String answer = obj.getString("answer");
					Log.d("SocialWebServiceManager",
							"getFAQInformation->question->" + question);
					Log.d("SocialWebServiceManager",
							"getFAQInformation->answer->" + answer);
					Map<String, String> map = new HashMap<String, String>();
					map.put("question", question);
					map.put("answer", answer);
					list.add(map);
				}
				return list;
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
