/*
 * Downloads a JSON document in the background, checks its "version" field against the version the
 * caller already has, and writes it to a file only when the version differs. doInBackground starts
 * from a failure result map and calls getJsonString, which runs the retry loop. Each attempt uses
 * HttpURLConnection on Gingerbread and later and the Apache client before that, with a fresh
 * HttpRequestPreperationParams that the request method fills and the loop's finally block cleans
 * up. Requests send the stored ETag, and a 304 reply becomes a sentinel string meaning
 * "unchanged". The ETag of a successful download reaches doInBackground through mNewEtag.
 */
package com.teltevik.service.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.Installation;
import com.teltevik.service.helper.KeywordsHelper;
import com.teltevik.service.utils.FileUtils;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an AsyncTask, an instance can be executed once, so each download needs a new task. The
 * Context is kept for the whole run to build the user agent and check connectivity.
 */
public class DownloadJSONFileTask extends AsyncTask<Void, Void, Map<String, Object>> {

	private static final String TAG = "TeltevikDownloadJSONFileTask";
	
	/**
	 * Name of the field read from the downloaded JSON. VERSION_KEY has the same text but is a key
	 * of the result map, so the two are used for different things.
	 */
	private static final String JSON_VERSION_KEY = "version";
	/**
	 * Result map keys. STATUS_KEY is true when the check finished, whether or not anything
	 * changed. NEED_TO_UPDATE_KEY is true only when a new version was saved to disk.
	 */
	public static final String STATUS_KEY = "status";
	public static final String NEED_TO_UPDATE_KEY = "need_to_upadte";
	public static final String VERSION_KEY = "version";
	public static final String ETAG_KEY = "etag";

	public static final String ANDROID = "Android";
	
	private String mUrl;
	private String mDestFile;
	private String mCurrentVersion;
	private String mCurrentEtag;
	/**
	 * Written only by getJsonString after a non-empty 200 body, and read by doInBackground after
	 * it returns. It stays "" if no attempt succeeded or the server sent no ETag.
	 */
	private String mNewEtag = "";
	private Context mContext;
	
	/**
	 * The destination path is plain concatenation, so directory "a/b" with name "c.json" gives
	 * "a/b/c.json". currentEtag must not be null, because the request methods call length() on it;
	 * pass an empty string when there is no ETag.
	 */
	public DownloadJSONFileTask(Context context, String url, String destFileDir, String destFileName, String currentVersion, String currentEtag) throws IOException {
		mUrl = url;
		mDestFile = destFileDir+"/"+destFileName;
		mCurrentVersion = currentVersion;
		mCurrentEtag = currentEtag;
		mContext = context;
		
		// The directory is created up front so a failure shows up as an exception from the
		// constructor, before the task is executed.
		File destDirFile = new File(destFileDir);
		if (!destDirFile.exists()) {
			if (!destDirFile.mkdirs()) {
				throw new IOException("Could not create dest dir for Json file: " + destDirFile.getAbsolutePath());
			} else {
		        Log.i(TAG, "Created dest dir for json file: " + destDirFile.getAbsolutePath());
			}
		}
	}
	
	@Override
	protected Map<String, Object> doInBackground(Void... params) {
		
		// The defaults describe a failed check that keeps the caller's version and ETag. Every
		// early return below hands back this map, changed only where it says so.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put(STATUS_KEY, false);
		resultMap.put(NEED_TO_UPDATE_KEY, false);
		resultMap.put(VERSION_KEY, mCurrentVersion);
		resultMap.put(ETAG_KEY, mCurrentEtag);
		
		try {
			String jsonStr = null;
			
			// Download the file
			try {
				// Any exception that escapes getJsonString ends the task with STATUS false. This
				// includes runtime exceptions, which its catch blocks do not handle and do not
				// retry.
				jsonStr = getJsonString();
			} catch (Exception ex) {
				Log.e(true, TAG, "Error downloading Json " + mUrl, ex);
				return resultMap;
			}
			
			// Null means every attempt failed or the retry wait was interrupted.
			if (jsonStr == null) {
				Log.e(false, TAG, "Returning empty result map cause received a null Json string for Url: " + mUrl);
				return resultMap;
			}
			
			if (jsonStr.equals("")) {
				Log.e(true, TAG, "Returning empty result map cause received an empty Json string for Url: " + mUrl);
				return resultMap;
			}
			
			// Set by getJsonString on a 304 reply. The check succeeded, and the old version and
			// ETag stay in the map.
			if (jsonStr.equals(TeltevikServiceUtils.NO_CHANGE_JSON_RESPONSE_STRING)) {
				Log.v(TAG, "Received empty response from server, so has the same version. Returning result that doesn't need update");
				resultMap.put(STATUS_KEY, true);
				return resultMap;
			}
	
			String newVersion = mCurrentVersion;
			try {
				// getString throws JSONException when "version" is missing, so a body without it
				// is treated like malformed JSON and returns STATUS false.
				JSONObject json = new JSONObject(jsonStr);
				newVersion = json.getString(JSON_VERSION_KEY);
				Log.v(TAG, "Comparing Json versions. Existing: " + mCurrentVersion + ". New: " + newVersion);
				
				// An equal version skips the file write, and ETAG_KEY keeps the old value even if
				// the server sent a new one.
				if (newVersion.equals(mCurrentVersion)) {
					resultMap.put(STATUS_KEY, true);
					Log.i(TAG, "Downloaded Json with current version so returning result map saying no need to update.  Json Url: " + mUrl);
					return resultMap;
				} else {
					Log.v(TAG, "Versions not the same, so need to update");
				}
			} catch (JSONException e) {
				Log.e(true, TAG, "Bad Json string " + jsonStr, e);
				return resultMap;
			}
			
			// If the save fails, STATUS stays false and the map keeps the old version and ETag, so
			// the caller keeps the old state.
			if (FileUtils.saveDataToFile(new File(mDestFile), jsonStr)) {
				resultMap.put(STATUS_KEY, true);
				resultMap.put(NEED_TO_UPDATE_KEY, true);
				resultMap.put(VERSION_KEY, newVersion);
				resultMap.put(ETAG_KEY, mNewEtag);

				Log.i(TAG, "Saved Json from Url: " + mUrl + " to file: " + mDestFile);
			} else {
				Log.e(false, TAG, "Save Json failed from Url: " + mUrl + " to file: " + mDestFile);
			}
			
			return resultMap;
			
		} catch (Throwable ex) {
			Log.e(true, TAG, "Encountered and unexpected error while downloading a Json file: " + mUrl + " to location on device: " + mDestFile, ex);
			return resultMap;
		}
	}
	
	/**
	 * Per-attempt record shared by the request method, the cleanup in getJsonString's finally
	 * block, and createResponseParamsString. A new one is made for each attempt, so values from
	 * the previous response never leak into the next attempt. Only the gzip-error flag is copied
	 * forward.
	 */
	private class HttpRequestPreperationParams {
		public HttpClient httpClient = null;
		public String responseHeaders = null;
		/**
		 * -1 means the length is unknown or no response was read.
		 */
		public long responseContentLength = -1;
		public boolean isContentGziped = false;
		public String responseStatusLine = null;
		/**
		 * In the Apache path this is the raw entity stream. deflatedInputream is what gets read:
		 * the same stream, or a GZIPInputStream over it when the content is gzip. The
		 * HttpURLConnection path sets only deflatedInputream.
		 */
		public InputStream inputStream = null;
		public InputStream deflatedInputream = null;
		public HttpURLConnection urlConnection = null;
		
		public String contentType = null;
		public int responseCode = -1;
		public String contentEncoding = null;
		public String responseCharset = "UTF-8";
		public String requestCharset = "UTF-8";
		public String userAgent;
		public String responseError = null;
		/**
		 * Once true, the value is copied into every later attempt, and
		 * shouldRequestNonZippedContent uses it to decide whether to ask for plain content.
		 */
		public boolean encounteredErrorCreatingZipStream = false;
		public int retryNumber = 0;
		public String responseEtag = null;
		
		/**
		 * retryNumber is the 1-based attempt number inside the loop. The one instance made with 0
		 * only supplies a false gzip-error flag to the first attempt.
		 */
		public HttpRequestPreperationParams(String userAgent, int retryNumber, boolean encounteredErrorCreatingZipStream) {
			this.userAgent = userAgent;
			this.retryNumber = retryNumber;
			this.encounteredErrorCreatingZipStream = encounteredErrorCreatingZipStream;
		}
	}
	
	/**
	 * Returns the response body as a string, NO_CHANGE_JSON_RESPONSE_STRING on a 304, or null or
	 * "" when no attempt succeeded. IOExceptions, including non-200 codes and empty bodies, and
	 * IllegalArgumentException are logged and retried until the attempt count passes
	 * NUM_OF_DOWNLOAD_RETRIES.
	 */
	@SuppressLint("NewApi")
	private String getJsonString() {

		String jsonStr = null;
		// Attempt counter starting at 1. It is passed to each params record and decides when plain
		// content is requested.
		int numOfRetires = 1;
		
		// Built once and reused for every attempt.
		String userAgent = createUserAgentString();
		HttpRequestPreperationParams params = new HttpRequestPreperationParams(userAgent, 0, false);
		
        do {
        	try {
        		Log.i(TAG, "Downloading JSON file: " + mUrl + ". Retry number: " + numOfRetires + " out of possible " + TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES);
        		
        		long startTime = System.currentTimeMillis();
        		
        		// Carrying encounteredErrorCreatingZipStream forward lets a gzip failure in one
        		// attempt change what a later attempt asks for.
        		params = new HttpRequestPreperationParams(userAgent, numOfRetires, params.encounteredErrorCreatingZipStream);
        		if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
        			performHttpUrlRequest(params);
        		} else {
        			performHttpClientRequest(params);
        		}
        		
        		String responseParamsString = createResponseParamsString(params);
        		
        		Log.v(TAG, "Response: " + responseParamsString);
        		
        		// A 304 is only possible because If-None-Match was sent with the stored ETag. The
        		// sentinel tells doInBackground the check succeeded with nothing new.
        		if (params.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
        			Log.i(TAG, "Received 304 from server");
        			jsonStr = TeltevikServiceUtils.NO_CHANGE_JSON_RESPONSE_STRING;
        			return jsonStr;
        		}
        		
        		// A non-200 code is turned into an IOException so it follows the same retry and
        		// logging path as network errors, with the headers and error body in the message.
        		if (params.responseCode != HttpURLConnection.HTTP_OK) {
        			throw new IOException("Received response code which is not 200. params are: " + responseParamsString); 
        		}
        		
        		// The body is decoded with the charset taken from Content-Type, or UTF-8 if none
        		// is given. An unknown charset name throws an IOException and counts as a failed
        		// attempt.
        		jsonStr = getJsonString(params.deflatedInputream, params.responseCharset);
        		if (jsonStr.equals("")) {
        			throw new IOException("Received empty Json string: " + jsonStr + ". Response params: " + responseParamsString);
        		}

        		mNewEtag = params.responseEtag == null ? "" : params.responseEtag;
        		
            	AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, startTime, "Performance", 
            			"Download Json and Read Response Time", 
            			String.valueOf(jsonStr.length()), TAG, "number of chars");
        		
        		return jsonStr;
        		
        	} catch (MalformedURLException ex) {
        		// These two types extend IOException, so they must be caught before it. They are
        		// logged and retried like other IO errors. The first argument to Log is true only
        		// on the last attempt.
        		Log.e(numOfRetires==TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES, TAG, "Malformed URL: " + mUrl + " Retry number: " + numOfRetires + " out of: " + TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES, ex);
        	} catch (ProtocolException ex) {
        		Log.e(numOfRetires==TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES, TAG, "Protocol Exception for url: " + mUrl + " Retry number: " + numOfRetires + " out of: " + TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES, ex);
        	} catch (IOException ex)
            {
            	// Should retry
        		String networkInterface = Utils.isInternetAvailable(mContext);
            	if (networkInterface != null) {
            		String paramsString = createResponseParamsString(params);
 
            		Log.w(numOfRetires==TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES, TAG, "IO Exception on URL " + mUrl + " Retry number: " + numOfRetires + " out of: " + TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES + " Network interface: " + networkInterface + "Response params: " + paramsString, ex); 
            	} else {
            		// Most likely no internet, so don't report this error
            		Log.w(false, TAG, "IO Exception, but there is no internet connection, so that's expected. URL: " + mUrl + " Retry number: " + numOfRetires + " out of: " + TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES, ex);
            	}
            } catch (IllegalArgumentException ex) {
        		// Thrown by the Apache path when a 200 reply has no entity. It is logged and
        		// retried.
        		Log.e(true, TAG, "Illegal arg Exception on URL " + mUrl + " Retry number: " + numOfRetires + " out of: " + TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES, ex);
            } finally {
            	// Runs after every attempt, including the returning ones, so streams, clients and
            	// connections are released before a retry or a return.
            	if (params.deflatedInputream != null) {
            		try {
            			params.deflatedInputream.close();
            		} catch (IOException ex) {
            			Log.e(true, TAG, "Error while closing the deflated input string. is content zipped = " + params.isContentGziped, ex);
            		}
            	}
    	    	// Without gzip, inputStream and deflatedInputream are the same object, which was
    	    	// already closed above. The raw stream is closed separately only when a
    	    	// GZIPInputStream wraps it.
    	    	if (params.isContentGziped && params.inputStream != null) {
    	    		try {
    	    			params.inputStream.close();
    	    		} catch (IOException ex) {
    	    			Log.e(true, TAG, "Error while closing the input string. is content zipped = " + params.isContentGziped, ex);
    	    		}
    	    	}
    	    	// An AndroidHttpClient is closed; a DefaultHttpClient created on older APIs has its
    	    	// connection manager shut down.
    	    	if (params.httpClient != null && params.httpClient instanceof AndroidHttpClient) {
    	    		((AndroidHttpClient)params.httpClient).close();
    	    	} else if (params.httpClient != null) {
    	    		params.httpClient.getConnectionManager().shutdown();
    	    	}
    	    	if (params.urlConnection != null) {
    	    		try {
    	    			params.urlConnection.disconnect();
    	    		} catch (Throwable ex) {
    	    			Log.e(true, TAG, "Error while disconnection HttpUrlConnection", ex);
    	    		}
    	    	}
            }
            
            // The counter is incremented before the wait, so the loop condition checks the number
            // of the next attempt.
            numOfRetires++;
	        try {
	            // The 2.5 s wait also runs after the tenth failed attempt, so ten failures add 25
	            // s on top of the request timeouts. An interrupt (a cancelled task) ends the retries.
	            Thread.sleep(TeltevikServiceUtils.INTERVAL_BETWEEN_DOWNLOAD_RETRY_MILLIS);
	        } catch (InterruptedException e) {
	            Log.w(true, TAG, "Thread interrupted while waiting for next retry downloading Json: " + mUrl, e);
	            // Restores the interrupt flag, which catching InterruptedException clears, so
	            // AsyncTask's cancellation stays visible after the loop exits.
	            Thread.currentThread().interrupt();
	            break;
	        }
        } while (numOfRetires <= TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES);
		
		// This is reached only after all ten attempts fail, or after an interrupted wait. The value
		// is null, or an empty string if some attempt read an empty body and later attempts failed
		// before reading one. doInBackground treats both as a failed download.
		return jsonStr;
	}
	
	/**
	 * Fills preperationParams from one HttpURLConnection request. The body stream is opened only
	 * on 200. Headers, status line, charset, ETag and error body are collected in the finally
	 * block, even when connect or the stream throws.
	 */
	private void performHttpUrlRequest(HttpRequestPreperationParams preperationParams) throws IOException {
		
		// This is a process-wide system property that stops HttpURLConnection from reusing
		// connections. It is set before the connection is opened and again before connect.
		System.setProperty("http.keepAlive", "false");
        
        URL url = new URL(mUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        preperationParams.urlConnection = urlConnection;
        
    	urlConnection.setRequestProperty("Accept-Charset", preperationParams.requestCharset);
    	
    	// Once a gzip error has been seen, attempts 3, 6, 9 and so on send an empty
    	// Accept-Encoding so the server returns plain content.
    	if (shouldRequestNonZippedContent(preperationParams.retryNumber, preperationParams.encounteredErrorCreatingZipStream)) {
    		urlConnection.setRequestProperty("Accept-Encoding", "");
	    }

    	urlConnection.setRequestProperty("User-Agent", preperationParams.userAgent);
    	
    	// An empty stored ETag means no conditional request, so no 304 is possible.
    	if (mCurrentEtag.length() > 0) {
        	urlConnection.setRequestProperty("If-None-Match", mCurrentEtag);
    	}

    	urlConnection.setRequestProperty("Cache-Control", "max-age=0, no-cache, no-store");
    	urlConnection.setRequestProperty("Pragma", "no-cache");
    	
    	urlConnection.setReadTimeout(TeltevikServiceUtils.READ_TIMEOUT);
    	urlConnection.setConnectTimeout(TeltevikServiceUtils.CONNECTION_TIMEOUT);
    	
    	// setFollowRedirects is static and changes the default for every HttpURLConnection in the
    	// process.
    	HttpURLConnection.setFollowRedirects(true);
    	
    	System.setProperty("http.keepAlive", "false");

    	try {
    		long startTime = System.currentTimeMillis();
    		
    		urlConnection.connect();
    		// getResponseCode sends the request and reads the status line. A 304 or an error code
    		// leaves deflatedInputream null.
    		preperationParams.responseCode = urlConnection.getResponseCode();
    		
    		if (preperationParams.responseCode == HttpURLConnection.HTTP_OK) {
	    		try {
					preperationParams.deflatedInputream = urlConnection.getInputStream();
					
					String contentLength = "-1"; 
					try {
						contentLength = String.valueOf(urlConnection.getContentLength());
					} catch (Throwable ex) {
						Log.i(TAG, "Caught Exception while getting entity for logging: " + ex.getStackTrace());
					}
	
					AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, startTime, "Performance", 
							"Download Json Time", 
							contentLength, TAG, "number of chars");

	    		} catch (IOException ex) {
	    			// A failure opening the body stream is recorded as a gzip error so later
	    			// attempts can ask for plain content, and is then rethrown to fail this
	    			// attempt.
	    			preperationParams.encounteredErrorCreatingZipStream = true;
					throw ex;
				}
    		}
    	} finally {
	    	
	    	// Each read here is wrapped in catch Throwable, so a failure while gathering
	    	// diagnostics never replaces the exception already thrown by connect or
	    	// getInputStream.
	    	try {
	    		if (urlConnection.getHeaderFields() != null && urlConnection.getHeaderFields().entrySet() != null) {
	    			StringBuilder responseHeadersSb = new StringBuilder();
					for (Map.Entry<String, List<String>> header : urlConnection.getHeaderFields().entrySet()) {
			            responseHeadersSb.append("\n" + header.getKey() + ":" + header.getValue());
			        }
					preperationParams.responseHeaders = responseHeadersSb.toString();
	    		}
		        // HttpURLConnection reports the status line as the header field at index 0.
		        preperationParams.responseStatusLine = urlConnection.getHeaderField(0);
		        preperationParams.contentEncoding = urlConnection.getContentEncoding();
		        preperationParams.contentType = urlConnection.getContentType();
		        preperationParams.responseContentLength = urlConnection.getContentLength();
		
		        populateResponseCharset(preperationParams);
		        // This only records the encoding for logging and cleanup. The body read in this
		        // path is not wrapped in a GZIPInputStream.
		        populateIsContentGzipped(preperationParams);
		        
		        preperationParams.responseEtag = urlConnection.getHeaderField("ETag");
	        } catch (Throwable ex) {
	        	Log.e(true, TAG, "Error while getting response params", ex);
	        }
	
	    	InputStream httpErrorStream = null;
	    	
			try {
				// getErrorStream returns null when there is no error body; populateResponseError
				// handles that case.
				httpErrorStream = urlConnection.getErrorStream();
				populateResponseError(preperationParams, httpErrorStream);
			} catch (Throwable ex) {
				Log.e(true, TAG, "Error while getting response error", ex);
			}
    	}
	}

	/**
	 * Apache client path for API levels below Gingerbread. It fills preperationParams from the
	 * response headers, and on a 200 it sets the body stream, unzipping gzip content.
	 */
	@SuppressLint("NewApi")
	private void performHttpClientRequest(HttpRequestPreperationParams preperationParams) throws IllegalStateException, IOException {
		
		HttpClient httpClient = null;
		// AndroidHttpClient takes the user agent in newInstance. DefaultHttpClient gets it through
		// its protocol params.
		if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.FROYO)) {
			httpClient = AndroidHttpClient.newInstance(preperationParams.userAgent);
		} else {
			httpClient = new DefaultHttpClient();
		    HttpProtocolParams.setUserAgent(httpClient.getParams(), preperationParams.userAgent);
		}

		// Three limits apply: the wait for a pooled connection, the socket read timeout, and the
		// connect timeout.
		ConnManagerParams.setTimeout(httpClient.getParams(), TeltevikServiceUtils.CONNECTION_MANAGER_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), TeltevikServiceUtils.READ_TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TeltevikServiceUtils.CONNECTION_TIMEOUT);
		HttpClientParams.setRedirecting(httpClient.getParams(), true);

	    // The client is stored before any step that can throw, so getJsonString's finally block
	    // can close or shut it down.
	    preperationParams.httpClient = httpClient;
	    
    	System.setProperty("http.keepAlive", "false");
    	
	    HttpGet request = new HttpGet(mUrl);
    	
    	// Once a gzip error has been seen, no Accept-Encoding header is set every third attempt,
    	// so the server sends uncompressed content.
    	if (shouldRequestNonZippedContent(preperationParams.retryNumber, preperationParams.encounteredErrorCreatingZipStream)) {
    		// Remove gzip header
    		request.removeHeaders("Accept-Encoding");
    		
    		Log.w(true, TAG, "Requesting non zipped content. Retry number: " + preperationParams.retryNumber);
	    } else {
	    	if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.FROYO)) {
	    		// Adds an Accept-Encoding: gzip header to the request.
	    		AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
	    	} else {
	    		request.setHeader("Accept-Encoding", "gzip");
	    	}
	    }
	    
	    request.setHeader("Accept-Charset", preperationParams.requestCharset);
    	if (mCurrentEtag.length() > 0) {
    		request.setHeader("If-None-Match", mCurrentEtag);
    	}
	    
	    request.setHeader("Cache-Control", "max-age=0, no-cache, no-store");
        request.setHeader("Pragma", "no-cache");
        
        // Thrown before any request is sent. getJsonString treats it as an IOException and
        // retries.
        if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
        	throw new IOException("Using apache client for API version >= 9");
        }

        // Must run before execute, because it replaces the client's https scheme used to open the
        // connection.
        workAroundReverseDnsBugInHoneycombAndEarlier(httpClient);
        long startTime = System.currentTimeMillis();
        HttpResponse response = httpClient.execute(request);
        
        String contentLength = "-1"; 
        try {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
            	contentLength = String.valueOf(entity.getContentLength());
            }
        } catch (Throwable ex) {
        	Log.i(TAG, "Caught Exception while getting entity for logging: " + ex.getStackTrace());
        }
        
        AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, startTime, "Performance", 
        								"Download Json Time", 
        								contentLength, TAG, "number of chars");

        Header contentEncoding = response.getFirstHeader("Content-Encoding");
        if (contentEncoding != null) {
            preperationParams.contentEncoding = contentEncoding.getValue();
        }
        populateIsContentGzipped(preperationParams);
        StatusLine statusLine = response.getStatusLine();
        if (statusLine != null) {
        	preperationParams.responseStatusLine = String.format(Locale.US, "%s %d %s",  (statusLine.getProtocolVersion() == null ? "null" : statusLine.getProtocolVersion().getProtocol()), statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }
        // A missing status line gives -1, which getJsonString treats as a non-200 failure.
        preperationParams.responseCode = response.getStatusLine() == null ? -1 : response.getStatusLine().getStatusCode();
        
        Header contentType = response.getFirstHeader("Content-Type");
        if (contentType != null) {
        	preperationParams.contentType = contentType.getValue();
        }
        Header etag = response.getFirstHeader("ETag");
        if (etag != null) {
        	preperationParams.responseEtag = etag.getValue();
        }
        
        populateResponseCharset(preperationParams);
            	        
        Header[] headers = response.getAllHeaders();
        StringBuilder responseHeadersSb = new StringBuilder();
        if (headers != null && headers.length > 0) {
            for (Header header : headers) {
                responseHeadersSb.append("\n" + header.getName() + ":" + header.getValue());
            }
        }
        preperationParams.responseHeaders = responseHeadersSb.toString();
        
    	// Only a 200 reply opens the body. Other codes leave deflatedInputream null, so the loop's
    	// finally block has nothing to close.
    	if (preperationParams.responseCode == HttpURLConnection.HTTP_OK) {
	        HttpEntity entity = response.getEntity();
	        if (entity == null) {
	        	Log.w(false, TAG, "Null entity");
	        	// Thrown as IllegalArgumentException rather than IOException. getJsonString still
	        	// retries it, but skips the connectivity check.
	        	throw new IllegalArgumentException("Null entity");
	        }
	    	
	        preperationParams.responseContentLength = entity.getContentLength();
	        preperationParams.inputStream = entity.getContent();
	        preperationParams.deflatedInputream = preperationParams.inputStream;
	    	if (preperationParams.isContentGziped) {
	    		try {
	    	    	// The GZIPInputStream constructor reads the gzip header, so a body that is not
	    	    	// valid gzip fails here. The failure is recorded so a later attempt asks for
	    	    	// plain content.
	    	    	preperationParams.deflatedInputream = new GZIPInputStream(preperationParams.inputStream, 1024);
	    		} catch (IOException ex) {
	    			preperationParams.encounteredErrorCreatingZipStream = true;
	    			throw ex;
	    		}
		    }
        }
	}

	/**
	 * Returns true only when a gzip error was seen and the attempt number is a multiple of 3. If
	 * attempt 1 fails to unzip, attempt 2 still asks for gzip and attempt 3 asks for plain
	 * content.
	 */
	private boolean shouldRequestNonZippedContent(int retryNumber, boolean encounteredErrorCreatingZipStream) {
		if (encounteredErrorCreatingZipStream && retryNumber % 3 == 0) {
			return true;
		}
		return false;
	}

	/**
	 * This only ever sets the flag to true. Each attempt starts with a new record where it is
	 * false.
	 */
	private void populateIsContentGzipped(HttpRequestPreperationParams preperationParams) {
		if (preperationParams.contentEncoding != null && preperationParams.contentEncoding.equalsIgnoreCase("gzip")) {
    		preperationParams.isContentGziped = true;
    	}
	}

	/**
	 * Example: "application/json; charset=\"ISO-8859-1\"" loses its spaces and is split on ";".
	 * The "charset=..." part is split once on "=" and its quotes are removed, giving ISO-8859-1.
	 * The match is case-sensitive; when nothing matches, UTF-8 is kept.
	 */
	private void populateResponseCharset(HttpRequestPreperationParams preperationParams) {
        if (preperationParams.contentType != null) {
        	String[] params = preperationParams.contentType.replace(" ", "").split(";");
        	for (String param : params) {
        		if (param.startsWith("charset=")) {
        			preperationParams.responseCharset = param.split("=", 2)[1].replace("\"", "");
        			break;
        		}
        	}
        }
	}

	/**
	 * Reads the HTTP error body for diagnostics only. Any failure is logged and the stream is
	 * always closed, so it cannot break the attempt.
	 */
	private void populateResponseError(HttpRequestPreperationParams preperationParams, InputStream httpErrorStream) {
		try {
			if (httpErrorStream != null) {
				byte[] responseData = readFully(httpErrorStream);
				String responseError = new String(responseData, preperationParams.responseCharset == null ? "UTF-8" : preperationParams.responseCharset);
				preperationParams.responseError = responseError;
			}
		} catch (Throwable ex) {
			Log.e(true, TAG, "Error while reading response error stream", ex);
		} finally {
			try {
				if (httpErrorStream != null) {
					httpErrorStream.close();
				}
			} catch (Throwable ex) {
				Log.e(true, TAG, "Error while colsing response error stream", ex);
			}
		}
	}

	/**
	 * Builds the diagnostic text used in logs and in the non-200 exception message. Unset fields
	 * appear as "null" and an unknown length as -1.
	 */
	private String createResponseParamsString(HttpRequestPreperationParams params) {
		return String.format(Locale.US, "\nResponse statusLine: %s, is content Gzipped: %s, Response content length: %s, Response ETag: %s, Response error: %s, response headers: %s",
    			params.responseStatusLine, params.isContentGziped, params.responseContentLength, 
    			params.responseEtag, params.responseError, params.responseHeaders);
	}
	
	/**
	 * Builds a semicolon-separated key=value list ending in "end=end". It covers package name and
	 * version, config version, device model and OS, language, app id, keywords version, screen
	 * density, SDK version, installation id and ANDROID_ID.
	 */
	private String createUserAgentString() {
		Context context = mContext;
		
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(true, TAG, "Package name doesn't exist");
		}
		
		// Sent as "unknown" in every request.
		String userId = "unknown";
	
		String deviceInfo = "Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE + " (api level " + android.os.Build.VERSION.SDK_INT + ")";
		String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID); 
		
		return String.format(Locale.US, "appName=%s;appVersion=%d;appVersionName=%s;configVersion=%s;configVersionName=%s;" +
				"deviceName=%s;osName=%s;osVersion=%s;language=%s;" +
				"appId=%s;keywordsVersion=%s;screenRatio=%s;sdkVersion=%s;installationId=%s;deviceId=%s;userId=%s;end=end",
				
				pi == null ? "Unknown" : pi.packageName, pi == null ? 0 : pi.versionCode, pi == null ? "Unknown" : pi.versionName,
				TeltevikPrivateConfig.getInstance().version, TeltevikPrivateConfig.getInstance().versionName,
				deviceInfo, ANDROID, String.valueOf(android.os.Build.VERSION.SDK_INT),
				Locale.getDefault().getDisplayLanguage() +"-"+ Locale.getDefault().getLanguage(),
				
				TeltevikPrivateConfig.getInstance().appId, KeywordsHelper.getInstance().getKeywordsVersion(context), String.valueOf(context.getResources().getDisplayMetrics().densityDpi),
				TeltevikServiceUtils.SDK_VERSION, Installation.id(context), android_id == null ? "Unknown" : android_id,
				
				userId);
	}

	/**
	 * Reads the whole stream into memory and decodes it with the given charset name. The stream is
	 * left open for getJsonString's finally block to close.
	 */
	private String getJsonString(InputStream is, String chaeset) throws IOException
    {
        byte[] responseData = readFully(is);
        return new String(responseData, chaeset);
    }
	
    /**
     * Copies the stream in 1 KB chunks until read returns -1. There is no size limit, so memory
     * grows with the body.
     */
    private byte[] readFully(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count = -1;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }
    
	/**
	 * Replaces the client's https scheme on port 443 with a factory that delegates every call to
	 * the default SSL socket factory, except when layering SSL over a connected socket.
	 */
	private void workAroundReverseDnsBugInHoneycombAndEarlier(HttpClient client) {
	    // Registers an https factory that sets the host name on the socket's address before layering SSL over it
	    SocketFactory socketFactory = new LayeredSocketFactory() {
	        SSLSocketFactory delegate = SSLSocketFactory.getSocketFactory();
	        @Override
	        public Socket createSocket() throws IOException {
	            return delegate.createSocket();
	        }
	        @Override
	        public Socket connectSocket(Socket sock, String host, int port,
	                InetAddress localAddress, int localPort, HttpParams params)
	                throws IOException {
	            return delegate.connectSocket(sock, host, port, localAddress, localPort, params);
	        }
	        @Override
	        public boolean isSecure(Socket sock) throws IllegalArgumentException {
	            return delegate.isSecure(sock);
	        }
	        @Override
	        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
	                throws IOException {
	            // The host name is stored in the socket's InetAddress before the SSL socket is
	            // created over it.
	            injectHostname(socket, host);
	            return delegate.createSocket(socket, host, port, autoClose);
	        }
	        private void injectHostname(Socket socket, String host) {
	            try {
	                // Uses reflection to write the private hostName field. Any failure is ignored
	                // and the SSL socket is created anyway.
	                Field field = InetAddress.class.getDeclaredField("hostName");
	                field.setAccessible(true);
	                field.set(socket.getInetAddress(), host);
	            } catch (Exception ignored) {
	            }
	        }
	    };
	    client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", socketFactory, 443));
	}
}
