// Stands in for the push server (push.service.example:8443): HTTPS /subscribe and /unsubscribe that keep the subscriptions sent.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/** The push server on 127.0.0.1:8443; a subscription is the body's token and user, kept as "token/user". */
public class PushStandIn {
	public static final int PORT = 8443;

	private final Set<String> subscriptions = new TreeSet<>();
	private final HttpsServer server;

	/** Starts a new server with no subscriptions; stop() frees the port. */
	public static PushStandIn start() throws Exception {
		return new PushStandIn();
	}

	private PushStandIn() throws Exception {
		SSLContext ctx = RelayStandIn.serverTls();
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/subscribe", ex -> handle(ex, true));
		server.createContext("/unsubscribe", ex -> handle(ex, false));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The subscriptions held now, as "token/user". */
	public synchronized Set<String> subscriptions() {
		return new TreeSet<>(subscriptions);
	}

	private void handle(HttpExchange ex, boolean subscribe) throws IOException {
		int status;
		String answer;
		String path = ex.getRequestURI().getPath();
		if (!"POST".equals(ex.getRequestMethod())) {
			status = 405;
			answer = "{\"error\":\"method not allowed\"}";
		} else if (!path.equals("/subscribe") && !path.equals("/unsubscribe")) {
			status = 404;
			answer = "{\"error\":\"not found\"}";
		} else {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String user = field(body, "user"), type = field(body, "type"), token = field(body, "token");
			if (user == null || user.isEmpty() || type == null || type.isEmpty() || token == null || token.isEmpty()) {
				status = 400;
				answer = "{\"error\":\"user, type and token are required\"}";
			} else {
				boolean changed;
				synchronized (this) {
					changed = subscribe ? subscriptions.add(token + "/" + user) : subscriptions.remove(token + "/" + user);
				}
				status = 200;
				answer = "{\"user\":\"" + user + "\",\"" + (subscribe ? "subscribed" : "removed") + "\":" + changed + "}";
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The string value of a top-level JSON field, or null. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}
}
