/*
 * Replacement for the app's server. The real server cannot be had, so this small one answers the
 * endpoints the app calls (its R.string.ip_* URLs, http://127.0.0.1:8765/<name without ip_>),
 * written from the app's callers. This file is the HTTP side; Store holds the data and the work.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Listens on 127.0.0.1. A GET carries its parameters in the last path segment ("k=v&k=v",
 * URL-encoded) or in a query string, a POST in a JSON body. Answers are JSON with status 200,
 * except /img/<any name> (a PNG) and a user or club by id that is unknown (404).
 * Run: java -Dserver.port=8765 -Dserver.data=stubs/server/data.json server.Server
 */
public class Server {

	/** The server started last, whose data tests look at. */
	private static Server last;

	private final HttpServer http;
	private final String base;
	private volatile Store store;

	private Server(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		reset();
		http.createContext("/", this::handle);
		http.start();
		last = this;
	}

	/**
	 * Starts a server on the port with the data file (system property server.data) freshly loaded.
	 */
	public static Server start(int port) throws IOException {
		return new Server(port);
	}

	/** Drops every change made by requests and loads the data file again. */
	public void reset() throws IOException {
		store = new Store(System.getProperty("server.data", "stubs/server/data.json"), base);
	}

	/** Of the server started last: token -> the C2DM registration id its device sent (null: sent none). */
	public static Map<String, String> registrations() {
		return last.store.registros;
	}

	public void stop() {
		http.stop(0);
	}

	/** Starts on the port of the system property server.port (8765); the server thread keeps running. */
	public static void main(String[] args) throws IOException {
		start(Integer.getInteger("server.port", 8765));
		System.out.println("Server listening on 127.0.0.1:" + Integer.getInteger("server.port", 8765));
	}

	private void handle(HttpExchange ex) throws IOException {
		String[] seg = ex.getRequestURI().getRawPath().substring(1).split("/");
		boolean img = seg[0].equals("img");
		int code = 200;
		byte[] body;
		try {
			if (img) {
				body = store.image(seg[seg.length - 1]);
			} else {
				JsonObject p = new JsonObject();
				String text = new String(ex.getRequestBody().readAllBytes(), UTF_8);
				if (!text.isBlank()) p = JsonParser.parseString(text).getAsJsonObject();
				if (seg.length > 1) params(seg[seg.length - 1], p);
				params(ex.getRequestURI().getRawQuery(), p);
				JsonObject r = store.call(seg[0], p);
				if (r == null) {
					code = 404;
					r = Store.msg("NOT_FOUND");
				}
				body = r.toString().getBytes(UTF_8);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			img = false;
			code = 500;
			body = Store.msg("ERROR").toString().getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", img ? "image/png" : "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Adds the pairs of "k=v&k=v" (values URL-encoded) to p as strings. */
	private static void params(String pairs, JsonObject p) {
		if (pairs == null) return;
		for (String kv : pairs.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.addProperty(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}
}
