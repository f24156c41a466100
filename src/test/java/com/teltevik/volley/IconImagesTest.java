/*
 * Tests that icons inside decoded messages come from a local HTTP server, then from Volley's
 * memory cache, or from pre-installed images, and also checks NetworkImageView and image span
 * bounds. setUp initialises the SDK, resets Volley and the network checker, and starts a loopback
 * server. The server records each request path and answers 404 for paths containing "missing", or
 * a 64 px PNG otherwise. setUp then points config.iconBaseUrl at that server. Each test decodes a
 * message in a TeltevikTextView and drives the Robolectric main looper until the loading spans are
 * replaced. tearDown stops the server and restores the config fields the tests change.
 */
package com.teltevik.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.teltevik.IconData;
import com.teltevik.Teltevik;
import com.teltevik.TeltevikImageSpan;
import com.teltevik.TeltevikLoadingImageSpan;
import com.teltevik.TeltevikTextView;
import com.teltevik.data.TeltevikBackendSyncChecker;
import com.teltevik.data.TeltevikNetworkStateChecker;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.volley.toolbox.IResponseListener;
import com.teltevik.volley.toolbox.NetworkImageView;
import com.teltevik.volley.toolbox.Volley;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

/** Job 16: icon images are downloaded, cached, or taken from the app's pre-installed icons. */
@RunWith(RobolectricTestRunner.class)
public class IconImagesTest {
	private static final int BANANA = 2; // not shipped as raw teltevik_ic_id_2
	private static final int APPLE = 1; // shipped as raw teltevik_ic_id_1

	private Application app;
	private TeltevikPrivateConfig config;
	private int popupWidth;
	private HttpServer server;
	/**
	 * Synchronized because the server's handler thread adds paths while the test thread reads
	 * them.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Index 0 is set by onSuccess and index 1 by onError; an array lets the anonymous listener
	 * write them, and JUnit gives each test a fresh instance, so both start false.
	 */
	private final boolean[] outcome = new boolean[2];
	private final IResponseListener listener = new IResponseListener() {
		@Override
		public void onSuccess() {
			outcome[0] = true;
		}

		@Override
		public void onError() {
			outcome[1] = true;
		}
	};

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		Teltevik.init(app);
		TeltevikBackendSyncChecker.parseConfingAndKeywordsIfNecessary(app, false, false);
		// Runs the tasks that init and parsing posted to the main looper, so the config and icon
		// data exist before the tests read them.
		shadowOf(Looper.getMainLooper()).idle();
		// Each test starts with an empty memory cache and the network state of its own application.
		Volley.forceInit(app);
		TeltevikNetworkStateChecker.forceInit(app);
		config = TeltevikPrivateConfig.getInstance();
		popupWidth = config.iconInSuggestionPopupWidth;

		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		// One blank 64 by 64 image is encoded once, and the handler writes these same bytes on
		// every successful request.
		ImageIO.write(image, "png", png);
		// Port 0 lets the system choose a free port; the URL is built from the bound port below.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/icons/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests.add(exchange.getRequestURI().getPath());
				if (exchange.getRequestURI().getPath().contains("missing")) {
					// The length of 2 matches the two bytes of "no" written next.
					exchange.sendResponseHeaders(404, 2);
					exchange.getResponseBody().write("no".getBytes());
					exchange.close();
					return;
				}
				exchange.sendResponseHeaders(200, png.size());
				OutputStream body = exchange.getResponseBody();
				png.writeTo(body);
				body.close();
			}
		});
		server.start();
		setIconServerPort(server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		server.stop(0);
		// The config is a singleton from getInstance, so a change left here would reach later
		// tests; usePreInstalledIcons goes back to true, which the pre-installed icon test needs
		// at its start.
		config.usePreInstalledIcons = true;
		config.iconInSuggestionPopupWidth = popupWidth;
	}

	private void setIconServerPort(int port) {
		// The trailing slash makes icon paths of the form "/icons/<id>.png", as the tests expect
		// in requests.
		config.iconBaseUrl = "http://127.0.0.1:" + port + "/icons/";
	}

	/** A received message: "I like " and the icon, encoded as the sender's SDK sends it. */
	private String message(int iconId) {
		IconData icon = TeltevikPhraseReplacementData.getDataParser().getIconById(iconId);
		SpannableStringBuilder text = new SpannableStringBuilder("I like ");
		text.append(icon.getUnicodeToReplaceText());
		text.setSpan(new TeltevikImageSpan(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), icon.primaryPhrase, icon, false, false, app, 1, 1),
				7, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return Teltevik.encodeMessage(text);
	}

	/** The text a TeltevikTextView shows for the message: it decodes it on setText. */
	private Spanned show(String message) {
		TeltevikTextView view = new TeltevikTextView(app);
		view.setText(message);
		return view.getText();
	}

	private static int count(Spanned text, Class<?> kind) {
		return text.getSpans(0, text.length(), kind).length;
	}

	/** Runs the main looper (and its clock, for Volley's batched delivery) until done, at most 10 s. */
	private static boolean await(Spanned text, Class<?> gone) throws InterruptedException {
		// Up to 200 rounds of 50 ms sleep give about 10 s of real time for the server thread. Each
		// round also advances the looper clock 200 ms, so delayed deliveries run. The loop stops
		// early once no span of the given kind remains.
		for (int i = 0; i < 200 && count(text, gone) > 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		return count(text, gone) == 0;
	}

	@Test
	public void aMissingIconIsFetchedSwappedIntoTheTextAndThenTakenFromTheCache() throws Exception {
		Spanned text = show(message(BANANA));
		// Right after setText, an icon that is neither pre-installed nor cached is shown by a
		// loading span while it downloads.
		assertEquals(1, count(text, TeltevikLoadingImageSpan.class));
		assertEquals(0, count(text, TeltevikImageSpan.class));

		assertTrue(await(text, TeltevikLoadingImageSpan.class));
		assertEquals(1, count(text, TeltevikImageSpan.class));
		// (Volley may retry a slow request)
		assertEquals(Collections.singleton("/icons/" + BANANA + ".png"), new HashSet<String>(requests));
		// Retries can make the list longer than one, so the count is kept to prove the second show
		// adds no request.
		int made = requests.size();

		Spanned again = show(message(BANANA));
		assertEquals(1, count(again, TeltevikImageSpan.class));
		assertEquals(0, count(again, TeltevikLoadingImageSpan.class));
		assertEquals(made, requests.size());
	}

	@Test
	public void aPreInstalledIconIsUsedWithoutARequestUnlessTheConfigSaysNo() throws Exception {
		Spanned text = show(message(APPLE));
		assertEquals(1, count(text, TeltevikImageSpan.class));
		assertEquals(0, count(text, TeltevikLoadingImageSpan.class));
		IconData apple = TeltevikPhraseReplacementData.getDataParser().getIconById(APPLE);
		// Showing the pre-installed icon already put it in the memory cache under this key,
		// without any request reaching the server.
		assertEquals(16, Volley.getImageLoader().getCached(config.getIconUrl(apple), 80, 80, apple.getFileName()).getWidth());

		config.usePreInstalledIcons = false;
		// With a new size the entry cached by the first show does not answer this lookup, so only
		// the server can supply the image.
		config.iconInSuggestionPopupWidth = 81; // a cache size not used yet
		Spanned fetched = show(message(APPLE));
		assertTrue(await(fetched, TeltevikLoadingImageSpan.class));
		// Only the apple path appears, which shows that the first show, with pre-installed icons
		// on, made no request.
		assertEquals(Collections.singleton("/icons/" + APPLE + ".png"), new HashSet<String>(requests));
	}

	@Test
	public void withTheServerUnreachableAndNoNetworkTheLoadingSpanStays() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		setIconServerPort(closed.getLocalPort());
		// The port was bound and then closed, so nothing listens on it and connections to the icon
		// URL are refused.
		closed.close();
		// A null active network makes the device look offline to the network state checker.
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		Spanned text = show(message(BANANA));
		// Waits for the error callback of the one loading span rather than for the span to go,
		// since it is expected to stay.
		text.getSpans(0, text.length(), TeltevikLoadingImageSpan.class)[0].registerResponseListener(this, listener);
		for (int i = 0; i < 200 && !outcome[1]; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		assertTrue(outcome[1]);
		assertEquals(1, count(text, TeltevikLoadingImageSpan.class));
		// After the failure the loading span remains and no image span replaces it.
		assertEquals(0, count(text, TeltevikImageSpan.class));
		final boolean[] available = { true };
		TeltevikNetworkStateChecker.checkInternet(new TeltevikNetworkStateChecker.TeltevikNetworkSateCheckCallback() {
			@Override
			public void run(boolean isAvailable) {
				available[0] = isAvailable;
			}
		});
		// The check follows the call at once, so the callback must have run with false before it
		// returned; the initial true also fails the test if it never ran.
		assertFalse(available[0]);
	}

	@Test
	public void aNetworkImageViewShowsOnlyItsLatestUrlAndTellsItsListener() throws Exception {
		NetworkImageView view = new NetworkImageView(app);
		view.registerResponseListener(listener);
		String base = config.iconBaseUrl;
		view.setImageUrl(base + "missing/" + BANANA + ".png", Volley.getImageLoader(), 30, 30, false);
		// The second call replaces the first URL at once. The first URL's 404 must not reach the
		// listener, which outcome[1] staying false confirms.
		view.setImageUrl(base + BANANA + ".png", Volley.getImageLoader(), 30, 30, false);
		// Until the image is shown, and a second more for what the first url might still bring
		for (int i = 0, after = 0; i < 200 && after < 20; i++, after += outcome[0] ? 1 : 0) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		// The loop counts 20 more rounds after success, about 1 s of sleep and 4 s of looper time,
		// so a late answer for the first URL would have arrived by now.
		assertTrue(outcome[0]);
		assertFalse(outcome[1]);
		// Decoded by the SDK's decoder: the 64 px icon sampled by 2 for a 30 px maximum.
		assertEquals(32, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void anIconShownAtItsIntrinsicSizeKeepsItsWidthAndHeight() {
		IconData apple = TeltevikPhraseReplacementData.getDataParser().getIconById(APPLE);
		TeltevikImageSpan span = new TeltevikImageSpan(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), apple.primaryPhrase, apple, false, false, app, 0, 0);
		// With the last two arguments 0, the drawable bounds are expected to equal the 200 by 100
		// bitmap rather than a scaled size.
		assertEquals(new Rect(0, 0, 200, 100), span.getDrawable().getBounds());
	}
}
