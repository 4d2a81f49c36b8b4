/*
 * Stand-in for the game platform's server (and its push server), which no machine here has: a
 * small HTTP server on 127.0.0.1 at a free port that keeps its state in memory and works its
 * answers out from the requests. PlatformServer.start() starts it in-process; point the app at
 * "http://" + getHost() and call stop() when done.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {

	/** Product catalogue: productId -> {price in USD, description}. */
	private static final Map<String, String[]> PRODUCTS = Map.of(
			"gems_100", new String[] {"0.99", "100 Gems"},
			"gems_550", new String[] {"4.99", "550 Gems"},
			"gems_1200", new String[] {"9.99", "1200 Gems"});

	/** The keys LanguageUtil.setLanguageJson reads, with their English texts. */
	private static final String[][] TEXTS = {
			{"login_success", "Login success"}, {"login_fail", "Login failed"},
			{"network_error", "Network error. Please try again."}, {"pay_success", "Pay success"},
			{"pay_fail", "Pay failed. Please try again."}, {"pull_refresh", "Pull to refresh"},
			{"loading", "Loading..."}, {"release_refresh", "Release to refresh"},
			{"dialog_message", "Please wait..."},
			{"processing_order", "Please wait a moment, we are processing your order."},
			{"billing_unavailable", "Billing unavailable"}, {"refresh", "Refresh"}, {"close", "Close"},
			{"item_unavailable", "Item unavailable"}, {"network_invalid", "Network is invalid"},
			{"web_error", "Error, pull down to refresh..."}, {"sys_try_again", "Try again"},
			{"sys_cancel", "Cancel"},
			{"sys_failed_to_init_order", "Failed to initiate the order, do you want to try again?"},
			{"sys_check_internet", "Please check your Internet connection and refresh"},
			{"sys_cannot_open_web", "Cannot open web page"}, {"sys_filed_share", "Failed to share"},
			{"sys_ok", "OK"}, {"sys_do_not_support_sms", "SMS is not supported"},
			{"sys_do_not_support_email", "Email is not supported"}};

	private static final int PNG_SIZE = 16;

	private final HttpServer server;
	private final ExecutorService executor;
	private volatile boolean available = true;
	private final Map<String, List<Map<String, String>>> log = new HashMap<String, List<Map<String, String>>>();
	/** device_id -> uid of its device account */
	private final Map<String, String> uids = new ConcurrentHashMap<String, String>();
	private final Set<String> orders = ConcurrentHashMap.newKeySet();
	private final AtomicInteger counter = new AtomicInteger(10000);

	private PlatformServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "PlatformServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	/**
	 * Starts a server on 127.0.0.1 at a free port.
	 */
	public static PlatformServer start() {
		try {
			PlatformServer platformServer = new PlatformServer();
			platformServer.server.start();
			return platformServer;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * "127.0.0.1:PORT"
	 */
	public String getHost() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
	}

	/**
	 * While false every request gets HTTP 503 with an empty body and is not recorded.
	 */
	public void setAvailable(boolean available) {
		this.available = available;
	}

	/**
	 * The parameters of each request answered on the path, in order: query string and form body
	 * merged (the body wins on a name in both), values URL-decoded.
	 */
	public List<Map<String, String>> requests(String path) {
		synchronized (log) {
			List<Map<String, String>> list = log.get(path);
			return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!available) {
				send(exchange, 503, null, new byte[0]);
				return;
			}
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			synchronized (log) {
				log.computeIfAbsent(path, k -> new ArrayList<Map<String, String>>())
						.add(Collections.unmodifiableMap(params));
			}

			if (path.startsWith("/img/")) {
				if (path.endsWith(".png")) {
					send(exchange, 200, "image/png", png(path.substring("/img/".length())));
				} else {
					send(exchange, 404, null, new byte[0]);
				}
				return;
			}
			JSONObject answer = answer(path, params);
			if (answer == null) {
				send(exchange, 404, null, new byte[0]);
			} else {
				send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			exchange.close();
		}
	}

	/**
	 * The JSON answer for a path, or null for an unknown path.
	 */
	private JSONObject answer(String path, Map<String, String> p) throws JSONException {
		String base = "http://" + getHost();
		switch (path) {
		case "/api/user/autologin":
		case "/api/login":
			if (!has(p, "md5", "device_id")) {
				return fail("md5 and device_id are required");
			}
			String device = p.get("device_id");
			return ok(account(uids.computeIfAbsent(device, d -> String.valueOf(counter.incrementAndGet())), device));
		case "/api/user/newLogin":
			String uid = p.get("username") == null ? null : uids.get(p.get("username"));
			if (uid == null || !"".equals(p.getOrDefault("password", ""))) {
				return fail("Wrong username or password");
			}
			return ok(account(uid, p.get("username")));
		case "/api/navigation/getNew":
			return ok(navigation());
		case "/api/navigation/language":
			JSONObject pay = new JSONObject();
			for (String[] text : TEXTS) {
				pay.put(text[0], text[1] + " [" + p.getOrDefault("language", "") + "]");
			}
			return ok(new JSONObject().put("pay", pay));
		case "/api/push/getpushData":
			JSONArray content = new JSONArray();
			for (int i = 1; i <= 2; i++) {
				content.put(new JSONObject().put("url", base + "/notice/" + i)
						.put("html", "<html><body><h1>Notice " + i + "</h1><p>News for player "
								+ p.getOrDefault("uid", "") + ".</p></body></html>"));
			}
			return ok(new JSONObject().put("close_url", base + "/img/close.png")
					.put("msg", "Don't show again today").put("content", content));
		case "/api/payment/initOrder":
			if (!has(p, "pay_id")) {
				return fail("pay_id is required");
			}
			String orderId = "GP" + counter.incrementAndGet();
			orders.add(orderId);
			return ok(new JSONObject().put("orderId", orderId));
		case "/api/payment/newAndroid":
			return payment(p);
		case "/api/pay/reporterror":
			return ok(new JSONObject().put("use_3rd", "1"));
		case "/api/game/init":
			return has(p, "server_id", "role_id") ? ok(null) : fail("server_id and role_id are required");
		case "/api/pay/reportconsume":
			return has(p, "amount", "server_id", "uid") ? ok(null) : fail("amount, server_id and uid are required");
		case "/event/log":
			return has(p, "event_code") ? ok(null) : fail("event_code is required");
		case "/api/push/index":
			return push(p, base);
		default:
			return null;
		}
	}

	/**
	 * The login data of a device account; every login gets a fresh token.
	 */
	private JSONObject account(String uid, String deviceId) throws JSONException {
		return new JSONObject().put("uid", uid)
				.put("token", UUID.randomUUID().toString().replace("-", ""))
				.put("type", 2).put("device_id", deviceId).put("password", "").put("use_3rd", "0");
	}

	private JSONObject navigation() throws JSONException {
		JSONObject frame = new JSONObject().put("title", "Cytalor").put("font_color", "#FFFFFF")
				.put("bg", "/img/frame_bg.png").put("back", "/img/frame_back.png").put("icon", "/img/frame_icon.png");
		JSONArray buttons = new JSONArray()
				.put(new JSONObject().put("button_title", "Cancel").put("button_url", "").put("type", "0"))
				.put(new JSONObject().put("button_title", "Open").put("button_url", "/support").put("type", "0"));
		JSONArray items = new JSONArray()
				.put(item(0, "Cytalor", "/", "/img/nav_home.png", "0"))
				.put(item(1, "Account", "/info", "/img/nav_account.png", "0"))
				.put(item(2, "Payments", "/info/paymentLog", "/img/nav_payment.png", "2"))
				.put(item(3, "Logout", "/info/newLogout", "/img/nav_logout.png", "1"))
				.put(item(4, "Support", "/support", "/img/nav_support.png", "0").put("dialog",
						new JSONObject().put("title", "Support").put("message", "Open the support page?")
								.put("buttons", buttons)));
		JSONObject nav = new JSONObject().put("version_code", "1").put("font_color", "#FFFFFF")
				.put("navigation_icon", new JSONObject().put("pic_url", "/img/nav_icon.png"))
				.put("navigation_bg", new JSONObject().put("pic_url", "/img/nav_bg.png"))
				.put("navigation", items);
		return new JSONObject().put("web_frame_color", "#3366CC").put("frame", frame).put("navigation", nav);
	}

	private static JSONObject item(int position, String name, String webUrl, String picUrl, String type)
			throws JSONException {
		return new JSONObject().put("position", position).put("name", name).put("web_url", webUrl)
				.put("pic_url", picUrl).put("type", type);
	}

	/**
	 * Checks a Google Play purchase: PurchaseInfo must name a known product and order_id must be an
	 * order this server gave.
	 */
	private JSONObject payment(Map<String, String> p) throws JSONException {
		String productId;
		try {
			productId = new JSONObject(p.getOrDefault("PurchaseInfo", "")).optString("productId");
		} catch (JSONException e) {
			return fail("PurchaseInfo is not valid");
		}
		String[] product = PRODUCTS.get(productId);
		if (product == null) {
			return fail("Unknown product: " + productId);
		}
		if (!orders.contains(p.getOrDefault("order_id", ""))) {
			return fail("Unknown order");
		}
		return ok(new JSONObject().put("price", product[0]).put("price_currency_code", "USD")
				.put("desc", product[1]));
	}

	/**
	 * The push server's answer: one notification push (type 2) and one icon push (type 1).
	 */
	private JSONObject push(Map<String, String> p, String base) throws JSONException {
		String track = base + "/track?uid=" + p.getOrDefault("uid", "");
		JSONObject notification = new JSONObject().put("type", 2).put("title", "Daily reward")
				.put("landingpage", base + "/promo/daily").put("creative", base + "/img/push_notify.png")
				.put("trackingpiexl", track).put("title1", "Your daily reward is waiting")
				.put("title2", "Come back and claim it").put("is_ad", true).put("can_clean", true);
		JSONObject icon = new JSONObject().put("type", 1).put("title", "New event")
				.put("landingpage", base + "/promo/event").put("creative", base + "/img/push_icon.png")
				.put("trackingpiexl", track);
		return new JSONObject().put("status", 200).put("push_interval", 3600000).put("push_trigger", true)
				.put("data", new JSONArray().put(notification).put(icon));
	}

	private static JSONObject ok(JSONObject data) throws JSONException {
		JSONObject json = new JSONObject().put("status", 200);
		return data == null ? json : json.put("data", data);
	}

	private static JSONObject fail(String messages) throws JSONException {
		return new JSONObject().put("status", 500).put("messages", messages);
	}

	/** True when every name has a non-empty value. */
	private static boolean has(Map<String, String> p, String... names) {
		for (String name : names) {
			String value = p.get(name);
			if (value == null || value.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			if (!name.isEmpty()) {
				into.put(decode(name), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	/** URL-decodes, keeping text that is not validly encoded as it is. */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
	}

	/**
	 * A PNG_SIZE square PNG of one colour, worked out from the image's name.
	 */
	private static byte[] png(String name) throws IOException {
		int rgb = name.hashCode() & 0xFFFFFF;
		int rowLength = 1 + 3 * PNG_SIZE; // filter byte, then RGB per pixel
		byte[] raw = new byte[PNG_SIZE * rowLength];
		for (int y = 0; y < PNG_SIZE; y++) {
			for (int x = 0; x < PNG_SIZE; x++) {
				int i = y * rowLength + 1 + 3 * x;
				raw[i] = (byte) (rgb >> 16);
				raw[i + 1] = (byte) (rgb >> 8);
				raw[i + 2] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while (!deflater.finished()) {
			zipped.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		// width, height, bit depth 8, colour type 2 (RGB), compression, filter, interlace
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(PNG_SIZE).putInt(PNG_SIZE)
				.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
		chunk(out, "IDAT", zipped.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
