// A stand-in for the Teltevik backend and analytics server, which this project cannot have. It
// serves GET /configuration and GET /keywords from configuration.json and keywords.json in its
// data folder (with an ETag, and 304 on a matching If-None-Match), any other file of the data
// folder by its path (the icon images), and appends every POST (analytics batches, errors) to
// posted.log in the data folder, answering 200.
// Run: java stubs/server/TeltevikStandInServer.java [port, default 8765] [data folder, default stubs/server/data]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

public class TeltevikStandInServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data").toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, data);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", new byte[0], null);
			}
		});
		server.start();
		System.out.println("Teltevik stand-in server on http://127.0.0.1:" + port + "/ serving " + data);
	}

	private static void handle(HttpExchange exchange, Path data) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if ("POST".equals(exchange.getRequestMethod())) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String line = System.currentTimeMillis() + " POST " + path + " " + new String(body, StandardCharsets.UTF_8).replace('\n', ' ') + "\n";
			synchronized (TeltevikStandInServer.class) {
				Files.write(data.resolve("posted.log"), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			send(exchange, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8), null);
			return;
		}
		String name = path.equals("/configuration") ? "configuration.json" : path.equals("/keywords") ? "keywords.json" : path.substring(1);
		Path file = data.resolve(name).normalize();
		if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(data) || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", new byte[0], null);
			return;
		}
		byte[] content = Files.readAllBytes(file);
		if (name.endsWith(".json")) {
			StringBuilder etag = new StringBuilder("\"");
			for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
				etag.append(String.format("%02x", b));
			}
			String tag = etag.append('"').toString();
			if (tag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
				send(exchange, 304, null, null, tag);
			} else {
				send(exchange, 200, "application/json; charset=UTF-8", content, tag);
			}
		} else {
			send(exchange, 200, name.endsWith(".png") ? "image/png" : "application/octet-stream", content, null);
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body, String etag) throws IOException {
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		if (etag != null) {
			exchange.getResponseHeaders().set("ETag", etag);
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
		exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}
}
