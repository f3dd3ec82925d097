/*
 * Builds and sends one HTTP request from stored settings and hands back a map describing the
 * result. The constructor and setters fill in the URL, body parameters, method name, response
 * format, headers and multipart parts. executeRequest opens the connection and adds a User-agent
 * and any extra headers. It then dispatches on the method name to one helper, which sends the
 * request and returns the status code, and finally reads the body in a way chosen by the format
 * string. The map carries the body or file name under input_stream, a decoded image under
 * bitmap_downloaded, the status as text under http_status and the format under request_name.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.engines.UserAccountEngine;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class GeneralHttpClient {

	/**
	 * Only REQUEST_CANCELLED is used in the shown code, as the what of the message NetworkRequest
	 * sends on cancellation.
	 */
	public static int REQUEST_CANCELLED = 1;
	public static int REQUEST_FAILED = 2;

	public static int IMPORT_XML_DATABASE = 3;
	public static int S3_BACKUP_UPLOADER = 4;
	public static int S3_COMPANION_BACKUP_UPLOADER = 5;

	/**
	 * requestType picks the helper in executeRequest and params is the form-encoded body.
	 * formatForRequest picks how a successful body is read and is echoed back as request_name.
	 */
	private String urlString, params, requestType, formatForRequest;
	private Map<String, Object> imageParams;
	private Map<String, String> userParams;
	private boolean withRedirect;
	private Map<String, String> additionalRequestProperty;

	public GeneralHttpClient(String url, String parameters, String type, String format) {
		this.params = parameters;
		this.requestType = type;
		this.urlString = url;
		this.formatForRequest = format;
		this.imageParams = null;
		this.userParams = null;
		this.withRedirect = false;
		this.additionalRequestProperty = null;

		// The cookie manager becomes the process-wide default, so it applies to every later URL
		// connection, not just to this client's.
		if(ApplicationPeriodTrackerLite.isLite()) {
			CookieHandler.setDefault(UserAccountEngine.globalCookieManager);
		}
	}


	public void setRedirect(boolean flag){
		withRedirect = flag;
	}

	public void setImageParams(Map<String, Object> imageParams) {
		this.imageParams = imageParams;
	}

	public void setUserParams(Map<String, String> userParams){
		this.userParams = userParams;
	}

	public void setParameters(String parameters) {
		this.params = parameters;
	}

	public void setRequestType(String type) {
		this.requestType = type;
	}

	public void setUrlString(String url) {
		this.urlString = url;
	}

	public void setAdditionalRequestProperty(Map<String, String> requestProperty) {
		this.additionalRequestProperty = requestProperty;
	}

	public Map<String, Object> executeRequest() throws IOException {
		HttpURLConnection conn;

		int httpStatus = 500;
		Map<String, Object> resp = null;
		boolean hasDateString = false;

		// Redirect probe. The URL must be https, or the cast throws ClassCastException. Redirects
		// are not followed, the status and Location header are only logged, and the method returns
		// null instead of a map.
		if(withRedirect){

			URL myUrl = new URL(urlString);
			HttpsURLConnection connection = (HttpsURLConnection) myUrl.openConnection();

			connection.setInstanceFollowRedirects(false);
			connection.connect();

			int responsecode = connection.getResponseCode();
			String header = connection.getHeaderField(0);
			String location = connection.getHeaderField("Location");

			DisplayLogger.instance().debugLog(true, "ActivityTTCLearnMore", "response url->" + responsecode);
			DisplayLogger.instance().debugLog(true, "ActivityTTCLearnMore", "header url->" + header);
			DisplayLogger.instance().debugLog(true, "ActivityTTCLearnMore", "header url->" + location);
			connection.disconnect();
			resp = null;
		}
		else {
			URL url = new URL(urlString);

			if (urlString.contains("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}


			Pair<String, String> appNameVersionInfo = com.solberix.tracker.utils.CommonUtils.getAppSpecificAppNameVersion();
			if(appNameVersionInfo != null) {
				// A name containing D or d selects the shorter label, and spaces are sent
				// percent-encoded. Example: a version x.y gives P%20Tracker/x.y, then a space,
				// then the system http.agent value.
				String appNameNeededForUA = (appNameVersionInfo.first.contains("D") || appNameVersionInfo.first.contains("d")) ? "P%20Tracker" : "P%20Tracker%20Lite";
				String userAgentAppInfo = appNameNeededForUA + "/" + appNameVersionInfo.second+ " " ;
				conn.setRequestProperty("User-agent", userAgentAppInfo + System.getProperty("http.agent"));
			}

			// These are set after the User-agent, so an entry with the same key replaces it.
			if(this.additionalRequestProperty != null){
				Iterator<String> keys = this.additionalRequestProperty.keySet().iterator();
				while (keys != null && keys.hasNext()) {
					String key = keys.next();
					String value = this.additionalRequestProperty.get(key);
					conn.setRequestProperty(key, value);
				}
			}
			// Only the connect timeout is set; reads use the connection's default.
			conn.setConnectTimeout(30000);
			resp = new HashMap<String, Object>();

			try {
				// matches with these literal patterns acts as an exact comparison. An unmatched
				// name sends nothing and leaves httpStatus at 500, so the request takes the
				// failure branch below.
				if (this.requestType.matches("GET")) {
					httpStatus = getRequest(conn);
				} else if (this.requestType.matches("HEAD")) {
					httpStatus = headRequest(conn);
				}else if (this.requestType.matches("POST")) {
					httpStatus = postRequest(conn);
				} else if (this.requestType.matches("DELETE")) {
					httpStatus = deleteRequest(conn);
				} else if (this.requestType.matches("PUT")) {
					httpStatus = putRequest(conn);
				} else if (this.requestType.matches("PUT_IMAGE")) {
					httpStatus = putRequestInMultipart(conn);
				}

			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				httpStatus = 500;
			} catch (IOException e) {
				e.printStackTrace();
				httpStatus = 500;
			}

			DisplayLogger.instance().debugLog(true, "GeneralHttpClient", "executeRequest->" + urlString);
			DisplayLogger.instance().debugLog(true, "GeneralHttpClient", "executeRequest->" + httpStatus);

			// For HEAD only the Date header matters. Its values are joined with no separator into
			// input_stream, and the status is rewritten to 200 if the header is present and to 500
			// if not, whatever the server actually answered.
			if(this.requestType.matches("HEAD")) {
				Map<String, List<String>> map = conn.getHeaderFields();
				for (Map.Entry<String, List<String>> entry : map.entrySet()) {
					String headerName = entry.getKey();

					if (headerName != null && headerName.equalsIgnoreCase("Date")) {
						List<String> headerValues = entry.getValue();
						StringBuilder dateValues = new StringBuilder();
						for (String singleValue : headerValues) {
							dateValues.append(singleValue);
						}
						hasDateString = true;
						resp.put("input_stream", dateValues.toString());
						break;
					}
				}
				if (hasDateString) {
					httpStatus = 200;
				} else {
					httpStatus = 500;
				}

			}
			else if (httpStatus == 500) {
				conn.disconnect();
				resp.put("input_stream", null);
			}
			else if (httpStatus != 200 && httpStatus != 201) {
				InputStream in = conn.getErrorStream();
				String line = null;

				if (in != null) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder builder = new StringBuilder();

					line = reader.readLine();
					while (line != null) {
						builder.append(line);
						line = reader.readLine();
					}
					line = builder.toString();
					DisplayLogger.instance().debugLog(true, "GeneralHttpClient", "executeRequest: error stream=->" + line);
				}
				resp.put("input_stream", line);
			} else {
				try {
					InputStream in = conn.getInputStream();

					// The body is saved as temp.zip in the app's files directory, replacing any
					// earlier copy, and only the bare file name is returned. A write failure is
					// logged, but the name is still returned.
					if(formatForRequest.equalsIgnoreCase("GET_TTC_SCRIPT")) {
						FileOutputStream fos = null;

						String FILENAME = "temp.zip";
						File temp = new File(CommonUtils.getCommonContext().getFilesDir().getAbsolutePath() + "/" + FILENAME);


						if (temp.exists()) {
							//first, delete this file.
							temp.delete();
						}
						try {
							fos = CommonUtils.getCommonContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
							byte buf[] = new byte[1024];
							int len;
							while ((len = in.read(buf)) != -1) {
								fos.write(buf, 0, len);
							}
							fos.close();
							in.close();
						} catch (IOException e) {
							Log.e("Exception", "File write failed: " + e.toString());
						}
						resp.put("input_stream", FILENAME);

					}
					else if(formatForRequest.equalsIgnoreCase("downloadBitmap"))
					{
						// This path puts only bitmap_downloaded in the map, with no input_stream
						// entry. BitmapFactory returns null when it cannot decode the data.
						Bitmap bitmapOfile = BitmapFactory.decodeStream((InputStream) conn.getContent());
						resp.put("bitmap_downloaded", bitmapOfile);
					}else if(formatForRequest.equalsIgnoreCase("downloadURL") || formatForRequest.equalsIgnoreCase("getBackup") || formatForRequest.equalsIgnoreCase("getBackupDataForCompanionWithUrl") || formatForRequest.equalsIgnoreCase("getXmlFromCopycatFile")) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(in));
						StringBuilder builder = new StringBuilder();
						String line = reader.readLine();
						while (line != null) {
							builder.append(line);
							builder.append("\n");
							line = reader.readLine();
							DisplayLogger.instance().debugLog(false, "**** GeneralHttpClient", "formatForRequest:line=" + line);
						}
						line = builder.toString();
						resp.put("input_stream", line);
					}
					 else {


						// Any other format joins the lines with no separator, so a multi-line
						// response loses its line breaks.
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(in));

						DisplayLogger.instance().debugLog(true, "GeneralHttpClient", "executeRequest: in=->" + in);
						StringBuilder builder = new StringBuilder();

						String line = reader.readLine();
						DisplayLogger.instance().debugLog(true, "GeneralHttpClient", "executeRequest: line=->" + line);
						while (line != null) {
							builder.append(line);
							line = reader.readLine();
						}
						line = builder.toString();
						resp.put("input_stream", line);

						DisplayLogger.instance().debugLog(true, "GeneralHttpClient", "executeRequest: line=->" + line);
					}
				}
				catch (SocketTimeoutException e) {
					e.printStackTrace();
					resp.put("input_stream", null);
				}
				catch (IOException e) {
					e.printStackTrace();
					resp.put("input_stream", null);
				} finally {
					conn.disconnect();
				}
			}
			// The status is stored as a String, so 201 becomes "201".
			resp.put("http_status", httpStatus + "");
			resp.put("request_name", formatForRequest);
		}
		return resp;
	}

	/**
	 * No request method is set here. The body is written only when params is non-null.
	 * Content-Length is counted in bytes of the platform default charset, which the write also
	 * uses, so the two agree.
	 */
	private int postRequest(HttpURLConnection connection) throws IOException {
		OutputStream out = null;
		int httpStatus;
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		if (params != null) {
			connection.setRequestProperty("Content-Length",
					"" + Integer.toString(params.getBytes().length));
			out = new BufferedOutputStream(connection.getOutputStream());
			out.write(params.getBytes());
			out.close();
		} else {
			connection.connect();
		}

		// getResponseCode sends the request if it has not been sent yet and blocks until the
		// status line arrives.
		httpStatus = connection.getResponseCode();

		DisplayLogger.instance().debugLog(true, "GeneralHttpClient", "postRequest->" + httpStatus);

		return httpStatus;
	}
	private int getRequest(HttpURLConnection connection) throws IOException {
		int httpStatus;
		connection.setDoInput(true);
		connection.setRequestMethod("GET");
		connection.connect();
		httpStatus = connection.getResponseCode();
		return httpStatus;
	}
	private int headRequest(HttpURLConnection connection) throws IOException {
		int httpStatus;
		connection.setDoInput(true);
		connection.setRequestMethod("HEAD");
		connection.connect();
		httpStatus = connection.getResponseCode();
		return httpStatus;
	}

	private int deleteRequest(HttpURLConnection connection) throws IOException {
		int httpStatus;
		OutputStream out = null;
		// Output is enabled so that a DELETE with parameters sends them as the body.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestMethod("DELETE");
		if (params != null) {
			connection.setRequestProperty("Content-Length",
					"" + Integer.toString(params.getBytes().length));
			out = new BufferedOutputStream(connection.getOutputStream());
			out.write(params.getBytes());
			out.close();
		} else {
			connection.connect();
		}
		httpStatus = connection.getResponseCode();
		return httpStatus;
	}

	/**
	 * Same body handling as postRequest, but with the method set to PUT before output is enabled.
	 */
	private int putRequest(HttpURLConnection connection) throws IOException {
		int httpStatus;
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = null;
		if (params != null) {
			connection.setRequestProperty("Content-Length",
					"" + Integer.toString(params.getBytes().length));
			out = new BufferedOutputStream(connection.getOutputStream());
			out.write(params.getBytes());
			out.close();
		} else {
			connection.connect();
		}
		httpStatus = connection.getResponseCode();
		return httpStatus;
	}

	/**
	 * The body is the text parts, then the image part, then the closing delimiter --*****--. The
	 * boundary literal must match the ones in uploadText and uploadImage. imageParams must be set;
	 * userParams may be null.
	 */
	private int putRequestInMultipart(HttpURLConnection connection) throws IOException {
		int httpStatus;
		String crlf = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";

		connection.setUseCaches(false);
		connection.setDoOutput(true);

		connection.setRequestMethod("PUT");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Cache-Control", "no-cache");
		connection.setRequestProperty(
				"Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream os = connection.getOutputStream();
		DataOutputStream request = new DataOutputStream(os);

		uploadText(request);
		//upload image to server.
		uploadImage(request);

		request.writeBytes(twoHyphens + boundary +
				twoHyphens + crlf);

		request.flush();
		request.close();
		// The status is read only after the stream is closed, so the whole body has been written
		// first.
		httpStatus = connection.getResponseCode();
		return httpStatus;
	}

	private void uploadImage(DataOutputStream request) throws IOException {
		String crlf = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";

		// imageParams must hold the part name under imageType, the file name under imageFilename
		// and a Bitmap under photoData.
		String attachmentName = (String)imageParams.get("imageType");
		String attachmentFileName = (String)imageParams.get("imageFilename");
		Bitmap photoBitmap = (Bitmap)imageParams.get("photoData");
		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		// The image is re-encoded as JPEG at quality 90 whatever its source format, and the part
		// carries no Content-Type header of its own.
		photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bao);
		byte[] imageData  = bao.toByteArray();

		request.writeBytes(twoHyphens + boundary + crlf);
		request.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + attachmentFileName + "\"" + crlf);
		request.writeBytes(crlf);
		request.write(imageData);
		request.writeBytes(crlf);

	}

	private void uploadText(DataOutputStream request) throws IOException {

		String crlf = "\r\n";
		String twoHyphens = "--";
		String boundary =  "*****";


		// Each entry becomes one form-data part, in the map's iteration order. Values are sent as
		// UTF-8, while names and headers go through writeBytes, which keeps only the low byte of
		// each char.
		if(this.userParams != null){
			Iterator<String> keys= this.userParams.keySet().iterator();
			while( keys.hasNext() ){
				String key = keys.next();
				String value= this.userParams.get(key);

				//add text.
				request.writeBytes(twoHyphens + boundary + crlf);
				request.writeBytes("Content-Disposition: form-data; name=\"" + key  + "\"" + crlf);
				request.writeBytes(crlf);
				request.write(value.getBytes("utf-8"));
				request.writeBytes(crlf);
			}
		}
	}
}
