/*
 * Stand-in for the stamp server, which can't be had here: a small working replacement on the JDK's
 * HTTP server, answering only the calls that StampKit makes. Its contents come from stamps.json
 * beside it and its stamp images from the PNG files there; tokens and each uid's histories are
 * kept in memory. Start: mvn test-compile exec:java@server (port 8650).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampServer {
	private final HttpServer server;
	private final File dir;
	private final JSONObject data;
	private final Map<String, String> uidsByToken = new HashMap<String, String>();
	private final Map<String, List<JSONObject>> histories = new HashMap<String, List<JSONObject>>();

	public StampServer(int port, File dir) throws IOException, JSONException {
		this.dir = dir;
		this.data = new JSONObject(new String(Files.readAllBytes(new File(dir, "stamps.json").toPath()), StandardCharsets.UTF_8));
		this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		this.server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
	}

	public static void main(String[] args) throws Exception {
		StampServer server = new StampServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server"));
		server.start();
		System.out.println("stamp server stand-in on localhost:" + server.getPort());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/images/")) {
			File file = new File(dir, path.substring("/images/".length()));
			if (!file.getName().endsWith(".png") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] bytes = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			send(exchange, bytes);
			return;
		}
		// /api/{version}/{call}
		String[] parts = path.split("/", 4);
		String call = parts.length == 4 && parts[1].equals("api") ? parts[3] : "";
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		if (exchange.getRequestMethod().equals("POST")) {
			params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		String host = exchange.getRequestHeaders().getFirst("Host");

		JSONObject answer;
		if (call.equals("auth")) {
			answer = auth(params);
		} else {
			String uid = uidsByToken.get(exchange.getRequestHeaders().getFirst("Authentication-Token"));
			if (uid == null) {
				answer = status(310, "unknown token");
			} else if (call.equals("stamps") && params.containsKey("content")) {
				answer = groups(Integer.parseInt(params.get("content")), host);
			} else if (call.equals("stamps")) {
				answer = content(params);
			} else if (call.equals("stamp_histories") && exchange.getRequestMethod().equals("GET")) {
				answer = histories(uid, Integer.parseInt(params.get("content")));
			} else if (call.equals("stamp_histories")) {
				answer = addHistories(uid, new JSONArray(params.get("stamp_histories")), host);
			} else if (call.equals("stamp_history/destroy")) {
				answer = destroy(uid, params);
			} else {
				answer = status(404, "no such call");
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> parse(String text) {
		Map<String, String> params = new HashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int equals = pair.indexOf('=');
				String key = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static JSONObject status(int code, String message) throws JSONException {
		return new JSONObject().put("status", new JSONObject().put("code", code).put("message", message));
	}

	private JSONObject auth(Map<String, String> params) throws JSONException {
		String uid = params.get("uid");
		if (!data.getString("application_key").equals(params.get("application_key"))) {
			return status(300, "wrong application key");
		}
		if (uid == null) {
			return status(400, "no uid");
		}
		String token = UUID.randomUUID().toString();
		uidsByToken.put(token, uid);
		return status(0, "OK").put("token", token);
	}

	private JSONObject findContent(int id) throws JSONException {
		JSONArray contents = data.getJSONArray("contents");
		for (int i = 0; i < contents.length(); i++) {
			if (contents.getJSONObject(i).getInt("id") == id) {
				return contents.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject content(Map<String, String> params) throws JSONException {
		JSONArray contents = data.getJSONArray("contents");
		for (int i = 0; i < contents.length() && !params.isEmpty(); i++) {
			JSONObject extid = contents.getJSONObject(i).getJSONObject("extid");
			boolean matches = true;
			for (Map.Entry<String, String> param : params.entrySet()) {
				String key = param.getKey().replaceFirst("^extid\\[(.*)\\]$", "$1");
				matches &= !key.equals(param.getKey()) && param.getValue().equals(extid.optString(key, null));
			}
			if (matches) {
				return status(0, "OK").put("content", new JSONObject().put("id", contents.getJSONObject(i).getInt("id")));
			}
		}
		return status(404, "no content with those external ids");
	}

	private JSONObject image(JSONObject image, String host) throws JSONException {
		String url = "http://" + host + "/images/" + image.getString("file");
		return new JSONObject().put("id", image.getInt("id")).put("original", new JSONObject().put("url", url));
	}

	private JSONObject groups(int contentId, String host) throws JSONException {
		JSONObject content = findContent(contentId);
		if (content == null || content.getJSONArray("stamp_groups").length() == 0) {
			return status(100, "no stamp groups");
		}
		JSONArray groups = new JSONArray(content.getJSONArray("stamp_groups").toString());
		for (int i = 0; i < groups.length(); i++) {
			JSONArray stamps = groups.getJSONObject(i).getJSONArray("stamps");
			for (int j = 0; j < stamps.length(); j++) {
				stamps.getJSONObject(j).put("image", image(stamps.getJSONObject(j).getJSONObject("image"), host));
			}
		}
		return status(0, "OK").put("stamp_groups", groups);
	}

	private JSONObject findStamp(int contentId, int groupId, int stampId) throws JSONException {
		JSONObject content = findContent(contentId);
		JSONArray groups = content == null ? new JSONArray() : content.getJSONArray("stamp_groups");
		for (int i = 0; i < groups.length(); i++) {
			if (groups.getJSONObject(i).getInt("id") != groupId) {
				continue;
			}
			JSONArray stamps = groups.getJSONObject(i).getJSONArray("stamps");
			for (int j = 0; j < stamps.length(); j++) {
				if (stamps.getJSONObject(j).getInt("id") == stampId) {
					return stamps.getJSONObject(j);
				}
			}
		}
		return null;
	}

	private List<JSONObject> historiesOf(String uid, int contentId) {
		return histories.computeIfAbsent(uid + "/" + contentId, key -> new ArrayList<JSONObject>());
	}

	private JSONObject histories(String uid, int contentId) throws JSONException {
		List<JSONObject> list = historiesOf(uid, contentId);
		if (list.isEmpty()) {
			return status(100, "no stamp histories");
		}
		JSONArray newestFirst = new JSONArray();
		for (int i = list.size() - 1; i >= 0; i--) {
			newestFirst.put(list.get(i));
		}
		return status(0, "OK").put("stamp_histories", newestFirst);
	}

	private JSONObject addHistories(String uid, JSONArray uploads, String host) throws JSONException {
		List<JSONObject> stored = new ArrayList<JSONObject>();
		for (int i = 0; i < uploads.length(); i++) {
			JSONObject upload = uploads.getJSONObject(i);
			JSONObject stamp = findStamp(upload.getInt("content_id"), upload.getInt("group_id"), upload.getInt("stamp_id"));
			if (stamp == null) {
				return status(404, "no such stamp");
			}
			JSONObject history = new JSONObject();
			for (String key : new String[] {"content_id", "group_id", "stamp_id", "x", "y", "width", "height", "angle", "stamped_at"}) {
				history.put(key, upload.get(key));
			}
			stored.add(history.put("image", image(stamp.getJSONObject("image"), host)));
		}
		for (JSONObject history : stored) {
			historiesOf(uid, history.getInt("content_id")).add(history);
		}
		return status(0, "OK");
	}

	private JSONObject destroy(String uid, Map<String, String> params) throws JSONException {
		List<JSONObject> list = historiesOf(uid, Integer.parseInt(params.get("content_id")));
		for (int i = list.size() - 1; i >= 0; i--) {
			JSONObject history = list.get(i);
			if (history.getString("group_id").equals(params.get("group_id")) && history.getString("stamp_id").equals(params.get("stamp_id"))
					&& history.getString("stamped_at").equals(params.get("stamped_at"))) {
				list.remove(i);
				return status(0, "OK");
			}
		}
		return status(100, "no such stamp history");
	}
}
