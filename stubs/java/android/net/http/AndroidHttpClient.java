// A stand-in for android.net.http.AndroidHttpClient, which the Android 35 jar no longer has: an
// org.apache.http HttpClient that hands every call to httpclient 4.5.14's DefaultHttpClient.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient implements HttpClient {

	private final DefaultHttpClient mDelegate = new DefaultHttpClient();

	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(mDelegate.getParams(), userAgent);
	}

	/**
	 * Only the user agent is set here, and DefaultHttpClient keeps its default parameters; the
	 * Android AndroidHttpClient.newInstance also sets connection and socket timeouts and turns off
	 * automatic redirects.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	public void close() {
		mDelegate.getConnectionManager().shutdown();
	}

	public HttpParams getParams() {
		return mDelegate.getParams();
	}

	public ClientConnectionManager getConnectionManager() {
		return mDelegate.getConnectionManager();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mDelegate.execute(request);
	}

	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
		return mDelegate.execute(request, context);
	}

	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
		return mDelegate.execute(target, request);
	}

	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
		return mDelegate.execute(target, request, context);
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException {
		return mDelegate.execute(request, handler);
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException {
		return mDelegate.execute(request, handler, context);
	}

	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler) throws IOException {
		return mDelegate.execute(target, request, handler);
	}

	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException {
		return mDelegate.execute(target, request, handler, context);
	}
}
