/*
 * Runs form-style HTTP calls. request hands a Request to a shared cached thread pool. send builds
 * the URL or body from the params, opens an HttpURLConnection and gathers status, headers and
 * body. The handler then turns the body bytes into a String or byte array before the finished
 * Response is posted back. read is package-private, so handlers written outside this package must
 * extend StringResponseHandler or ByteResponseHandler. The debug flag and the executor are static,
 * so setDebug on any instance affects every request.
 */
package co.zenletor.libraries;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP requests run off the main thread; the handler's onFinish runs on the main thread. A
 * connection that fails still finishes, with code 0 and the failure as value.
 */
public class Http {
	/**
	 * Indexed by Request.method, so the method must be 0 to 3; any other value throws from this
	 * lookup in send.
	 */
	final private static String[] METHODS = {"GET", "POST", "PUT", "DELETE"};
	private static Http instance = new Http();
	private static boolean debug = false;
	/**
	 * Starts a thread for each request that finds no idle one, with no cap on how many run at
	 * once.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();

	public static Http getInstance() {
		return instance;
	}

	public void setDebug(boolean debug) {
		Http.debug = debug;
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Returns false when there is no active network at all; the call needs the network-state
		// permission.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static class Param {
		public String key;
		public String value;

		public Param(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public static class Request {
		public String url;
		// 0 GET, 1 POST, 2 PUT, 3 DELETE
		public int method = 0;
		/**
		 * Applied in order with setRequestProperty, so a later header with the same key replaces
		 * an earlier one.
		 */
		public List<Param> headers = new ArrayList<Param>();
		public List<Param> params = new ArrayList<Param>();
	}

	public static class Response {
		public Integer code;
		public Object value;
		/**
		 * Case-insensitive, and holds only the first value given for each header name.
		 */
		public Map<String, String> headers;
	}

	public static abstract class ResponseHandler {
		public abstract void onFinish(Response response);

		abstract Object read(byte[] body);
	}

	public static abstract class StringResponseHandler extends ResponseHandler {
		Object read(byte[] body) {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	public static abstract class ByteResponseHandler extends ResponseHandler {
		Object read(byte[] body) {
			return body;
		}
	}

	public static void request(final Request request, final ResponseHandler handler) {
		// Bound to the main looper, not the caller's, so request may be called from any thread.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			public void run() {
				final Response response = send(request, handler);
				mainHandler.post(new Runnable() {
					public void run() {
						handler.onFinish(response);
					}
				});
			}
		});
	}

	private static Response send(Request request, ResponseHandler handler) {
		Response response = new Response();
		response.headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		try {
			StringBuilder query = new StringBuilder();
			for(Param param : request.params) {
				// Keys and values are form-encoded and joined with &, so params a = "x y" and b =
				// "1" give a=x+y&b=1.
				query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(param.key, "UTF-8")).append('=').append(URLEncoder.encode(param.value, "UTF-8"));
			}
			String url = request.url;
			boolean hasBody = request.method == 1 || request.method == 2;
			if(!hasBody && query.length() > 0) {
				// GET and DELETE carry the query on the URL, joined with & when a ? is already
				// there, so /p?x=1 plus a=2 becomes /p?x=1&a=2.
				url += (url.contains("?") ? "&" : "?") + query;
			}
			if(debug) {
				Log.d("Http", METHODS[request.method] + " " + url + (hasBody ? " " + query : ""));
			}

			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setRequestMethod(METHODS[request.method]);
			for(Param header : request.headers) {
				connection.setRequestProperty(header.key, header.value);
			}
			if(hasBody) {
				connection.setDoOutput(true);
				// Set after the caller's headers, so it replaces any Content-Type they gave for
				// POST and PUT.
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			}

			response.code = connection.getResponseCode();
			for(Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if(header.getKey() != null) {
					response.headers.put(header.getKey(), header.getValue().get(0));
				}
			}
			// For codes of 400 and above getInputStream throws, so the error stream is read
			// instead; when that stream is null the body stays empty, giving "" or a zero-length
			// array.
			InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if(in != null) {
				byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			response.value = handler.read(body.toByteArray());
		} catch (IOException e) {
			// Any IOException ends here, from a malformed URL to a refused connection or a broken
			// read; headers read before the failure stay in the map.
			response.code = 0;
			response.value = e.toString();
		}
		return response;
	}
}
