/*
 * Stand-in for the app's PHP API server (http://203.0.113.x/api/...), which can't be had here.
 * A small HTTP server on the JDK's com.sun.net.httpserver: state lives in memory as JSON, seeded
 * from seed.json beside this file; each endpoint does its work from the request's parameters.
 * Pictures it names are URLs on itself (/pic/NAME.png), served as small solid PNGs.
 * Run alone: java -cp <classpath> apiserver.ApiServer [port]
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ApiServer {
	/** One API endpoint: answers a request from its parameters; a String goes out as it is, anything else as JSON. */
	public interface Endpoint {
		Object handle(Map<String, String> params) throws Exception;
	}

	public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer http;
	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	/** The server's state: the seed data, changed by the requests. */
	public final JsonObject data;
	/** The paths requested so far, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The parameters of the latest request on each path. */
	public final Map<String, Map<String, String>> lastParams = new java.util.concurrent.ConcurrentHashMap<String, Map<String, String>>();

	public ApiServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::serve);
		String seed = new String(ApiServer.class.getResourceAsStream("seed.json").readAllBytes(), StandardCharsets.UTF_8);
		data = JsonParser.parseString(seed.replace("{base}", base())).getAsJsonObject();
		HomeApi.register(this);
		TabsApi.register(this);
		ShopApi.register(this);
		ReviewApi.register(this);
		CouponApi.register(this);
		UserApi.register(this);
		FriendsApi.register(this);
		MiscApi.register(this);
	}

	public static ApiServer start(int port) throws IOException {
		ApiServer server = new ApiServer(port);
		server.http.start();
		return server;
	}

	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public void on(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	/** The array named in the state. */
	public JsonArray list(String name) {
		return data.getAsJsonArray(name);
	}

	/** The first object of an array whose field has the value given, or null. */
	public JsonObject find(String name, String field, String value) {
		for (JsonElement e : list(name)) {
			JsonElement v = e.getAsJsonObject().get(field);
			if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) return e.getAsJsonObject();
		}
		return null;
	}

	/** A field's text: "" when the object or the field is missing or null. */
	public static String get(JsonObject o, String field) {
		JsonElement v = o == null ? null : o.get(field);
		return v == null || v.isJsonNull() ? "" : v.getAsString();
	}

	public static String str(String v) {
		return v == null ? "" : v;
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** A reply {"state": "true"|"false"}, to which more may be put. */
	public static Map<String, Object> state(boolean ok) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("state", String.valueOf(ok));
		return r;
	}

	/** A copy of the named fields, as text. */
	public static JsonObject pick(JsonObject from, String... fields) {
		JsonObject o = new JsonObject();
		for (String f : fields) o.addProperty(f, get(from, f));
		return o;
	}

	public static JsonObject result(JsonArray items) {
		JsonObject reply = new JsonObject();
		reply.add("result", items);
		return reply;
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			// from the request line as sent: a path like "//api/..." must not be read as a host
			String path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/+", "/");
			if (path.startsWith("/pic/")) {
				send(ex, 200, "image/png", png(path));
				return;
			}
			requests.add(path);
			Endpoint endpoint = endpoints.get(path);
			if (endpoint == null) {
				send(ex, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), params);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
				parse(new String(body, StandardCharsets.ISO_8859_1), params);
			} else if (type != null && type.startsWith("multipart/form-data")) {
				multipart(new String(body, StandardCharsets.ISO_8859_1), type.replaceAll(".*boundary=", ""), params);
			}
			lastParams.put(path, params);
			Object reply;
			synchronized (this) {
				reply = endpoint.handle(params);
			}
			String text = reply instanceof String ? (String) reply : GSON.toJson(reply);
			send(ex, 200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void parse(String raw, Map<String, String> into) {
		if (raw == null) return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** The parts of a multipart/form-data body: each by its name, texts as UTF-8, files as their bytes in ISO-8859-1. */
	private static void multipart(String body, String boundary, Map<String, String> into) {
		for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head < 0 || !name.find() || name.start() > head) continue;
			String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			boolean file = part.substring(0, head).contains("filename=");
			into.put(name.group(1), file ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A 64x48 PNG of one solid colour, taken from the picture's name. */
	static byte[] png(String name) throws IOException {
		int rgb = name.hashCode() | 0x404040;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < 48; y++) {
				z.write(0);
				for (int x = 0; x < 64; x++) {
					z.write(rgb >> 16);
					z.write(rgb >> 8);
					z.write(rgb);
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", new byte[] { 0, 0, 0, 64, 0, 0, 0, 48, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", raw.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
		byte[] head = type.getBytes(StandardCharsets.US_ASCII);
		png.write(new byte[] { (byte) (body.length >> 24), (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length });
		png.write(head);
		png.write(body);
		CRC32 crc = new CRC32();
		crc.update(head);
		crc.update(body);
		long c = crc.getValue();
		png.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	public static void main(String[] args) throws IOException {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("API stand-in at " + server.base() + " (start the app with -Dnorsarel.server=" + server.base() + ")");
	}
}
