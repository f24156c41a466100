/*
 * Each send opens a new HttpURLConnection, writes the body as UTF-8 with a fixed length, reads the
 * status, and disconnects in finally, so no connection is kept between calls. I/O failures are
 * logged as warnings and become false.
 */
package com.teltevik.analytics.request;

import android.content.Context;

import com.teltevik.Log;
import com.teltevik.data.TeltevikPrivateConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs JSON to the analytics server: batches to the URL of the chosen analytics cloud, errors to
 * the error handler URL. A send succeeds when the server answers 2xx.
 */
public class BasicRequester implements IRequester {

	private static final String TAG = "TeltevikBasicRequester";

	public BasicRequester(Context context) {
	}

	@Override
	public boolean sendAnalytics(String batchJson, TeltevikPrivateConfig.AnalyticsCloud analyticsCloud) {
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		// Backup picks analyticsBackupUrl. Any other cloud value, null included, picks
		// analyticsUrl.
		return post(analyticsCloud == TeltevikPrivateConfig.AnalyticsCloud.Backup ? config.analyticsBackupUrl : config.analyticsUrl, batchJson);
	}

	@Override
	public boolean sendToErrorHandler(String payload) {
		return post(TeltevikPrivateConfig.getInstance().errorHandlerUrl, payload);
	}

	private boolean post(String url, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// The connect and each read give up after 30 seconds.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			byte[] bytes = body.getBytes("UTF-8");
			// The length is counted in encoded bytes rather than chars, so a body with non-ASCII
			// text is announced with its true size.
			connection.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = connection.getOutputStream();
			out.write(bytes);
			out.close();
			int status = connection.getResponseCode();
			// Below 400 the response body is on the input stream; from 400 up it is on the error
			// stream, which may be null. Either stream is closed without being read.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				in.close();
			}
			// Only a 2xx status counts as accepted, so for example both a 304 and a 404 return
			// false.
			if (status < 200 || status >= 300) {
				Log.w(false, TAG, "Server at " + url + " refused the request. Status: " + status);
				return false;
			}
			return true;
		} catch (IOException e) {
			Log.w(false, TAG, "Could not send to " + url, e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
