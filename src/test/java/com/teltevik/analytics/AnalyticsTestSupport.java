package com.teltevik.analytics;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;
import com.teltevik.Teltevik;
import com.teltevik.analytics.db.PayloadDatabase;
import com.teltevik.analytics.service.TeltevikAnalyticsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts the SDK, hands the intents it sends to its analytics service, and serves the analytics URL. */
public final class AnalyticsTestSupport {

	static Application startSdk() {
		Application app = RuntimeEnvironment.getApplication();
		Teltevik.init(app);
		// The bundled config is parsed from a posted job; later changes to it then stay.
		ShadowLooper.idleMainLooper();
		return app;
	}

	/** Serialized payloads of the "Enqueue" intents sent so far, in order; every intent is kept in {@code sent}. */
	public static List<String> takeEnqueued(Application app, List<Intent> sent) {
		List<String> events = new ArrayList<String>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			sent.add(intent);
		}
		for (Intent intent : sent) {
			if ("Enqueue".equals(intent.getAction())) {
				events.add(intent.getStringExtra("event"));
			}
		}
		return events;
	}

	/** Hands every intent the SDK sent to the service until the condition holds. */
	static void deliverUntil(Application app, ServiceController<TeltevikAnalyticsService> service, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				service.withIntent(intent).startCommand(0, 1);
			} else if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			} else {
				Thread.sleep(50);
			}
		}
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			Thread.sleep(50);
		}
	}

	/** The payloads stored in the SQLite database, oldest first (under the database's own lock). */
	static String stored(Application app) {
		PayloadDatabase database = PayloadDatabase.getInstance(app);
		StringBuilder payloads = new StringBuilder();
		synchronized (database) {
			SQLiteDatabase db = database.getReadableDatabase();
			try (Cursor cursor = db.rawQuery("SELECT payload FROM payload_table ORDER BY id", null)) {
				while (cursor.moveToNext()) {
					payloads.append(cursor.getString(0)).append('\n');
				}
			} finally {
				db.close();
			}
		}
		return payloads.toString();
	}

	/** An analytics server on a free port of 127.0.0.1 that answers with {@code status} and keeps each request as "status method path body". */
	static final class Server implements AutoCloseable {
		final List<String> bodies = new CopyOnWriteArrayList<String>();
		volatile int status = 200;
		private final HttpServer server;

		Server() throws Exception {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				int answer = status;
				try (InputStream in = exchange.getRequestBody()) {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					in.transferTo(body);
					bodies.add(answer + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString(StandardCharsets.UTF_8));
				}
				exchange.sendResponseHeaders(answer, -1);
				exchange.close();
			});
			server.start();
		}

		String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		@Override
		public void close() {
			server.stop(0);
		}
	}
}
