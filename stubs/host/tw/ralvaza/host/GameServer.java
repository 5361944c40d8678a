/*
 * Stand-in for the game server's deposit API (a game's server is not rebuilt here): a small HTTP
 * server on this machine, at the address of the app's game_server_host setting. Prepare answers the
 * item id and a fresh payload, which it remembers; a post grants only a remembered payload for its
 * item, answers "already" for an order it has granted, and an error status for anything else.
 * Answers are JSON: status 0 granted or ready, 1 already, 2 refused.
 */
package tw.ralvaza.host;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tw.ralvaza.aga.R;

public final class GameServer {

	private static HttpServer server;
	/** Payloads handed out and not yet used, with the item each is for. */
	private static final Map<String, String> payloads = new HashMap<String, String>();
	private static final Set<String> grantedOrders = new HashSet<String>();
	private static int postsToFail;

	/** Starts the server once for this process. */
	public static synchronized void start(Context context) throws IOException {
		if (server != null) {
			return;
		}
		Uri host = Uri.parse(context.getString(R.string.game_server_host));
		server = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
		server.createContext("/deposit/prepare", GameServer::prepare);
		server.createContext("/deposit/post", GameServer::post);
		server.start();
	}

	/** For tests: the next n posts fail with HTTP 500, as a server that is down would. */
	public static synchronized void failPosts(int n) {
		postsToFail = n;
	}

	private static void prepare(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		String item = form.get("product_id");
		JSONObject answer = new JSONObject();
		try {
			if (item == null || item.isEmpty()) {
				answer.put("status", 2).put("message", "no product");
			} else {
				String payload = UUID.randomUUID().toString();
				synchronized (GameServer.class) {
					payloads.put(payload, item);
				}
				answer.put("status", 0).put("item_id", item).put("payload", payload);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		send(exchange, 200, answer.toString());
	}

	private static void post(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		String item = form.get("item_id");
		String order = form.get("order_id");
		JSONObject answer = new JSONObject();
		synchronized (GameServer.class) {
			if (postsToFail > 0) {
				postsToFail--;
				send(exchange, 500, "");
				return;
			}
			try {
				if (order != null && grantedOrders.contains(order)) {
					answer.put("status", 1).put("order_id", order);
				} else if (item != null && order != null && item.equals(payloads.get(form.get("payload")))) {
					payloads.remove(form.get("payload"));
					grantedOrders.add(order);
					answer.put("status", 0).put("order_id", order).put("item_id", item);
				} else {
					answer.put("status", 2).put("message", "unknown payload");
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		send(exchange, 200, answer.toString());
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
