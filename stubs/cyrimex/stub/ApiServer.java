/*
 * Stand-in for the app's API server, for tests and runs by hand: a small HTTP server that speaks
 * the protocol of cyrimex.util.ApiReq ({caller, sign, data} bodies, replies {code, data}) and keeps
 * users, sessions, follows, shares and uploads in memory, seeded from the files in stubs/data.
 */
package cyrimex.stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Start with {@link #start(int)} (0 picks a free port) and point the app at {@link #url()} through
 * the system property cyrimex.api. Seed files come from stubs/data, or the directory named by the
 * system property cyrimex.stub.data.
 */
public class ApiServer {
	public static final int SUCCESS = 2000000, NO_CONTENT = 2040000, PARAM_ERROR = 4000001, NOT_FOUND = 4040000,
			CONFLICT = 4090000;
	private static final String SECRET = "YOUR_API_SECRET";
	private static final long HOUR = 3600000L;

	static class User {
		long id;
		String name, email, passwd, avatar;
		Set<Long> follows = new LinkedHashSet<Long>();
	}

	/** One shared app (kind 1) or wallpaper (kind 2). */
	static class Share {
		long id, sharer, time;
		int kind, width, height, size;
		JSONObject app;
		String path, md5;
	}

	/** Ends a request early with an HTTP status or a reply code. */
	static class Halt extends RuntimeException {
		final int http, code;

		Halt(int http, int code) {
			super(null, null, false, false);
			this.http = http;
			this.code = code;
		}
	}

	/** One API call: parameters, the signed-in user or null, and the exchange. */
	static class Req {
		JSONObject p = new JSONObject();
		User user;
		HttpExchange ex;
		byte[] body;

		String str(String key) {
			return p.isNull(key) ? null : p.optString(key).trim();
		}

		long num(String key, long def) {
			return p.isNull(key) ? def : p.optLong(key, def);
		}
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final String base;
	private final File files;
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<String, Long> sessions = new HashMap<String, Long>();
	private final Map<String, Long> oauth = new HashMap<String, Long>();
	private final Map<String, JSONObject> reports = new HashMap<String, JSONObject>();
	private final List<JSONObject> apps = new ArrayList<JSONObject>();
	private final List<Share> shares = new ArrayList<Share>();
	private final List<JSONObject> news = new ArrayList<JSONObject>(), knowledge = new ArrayList<JSONObject>();
	private final Map<String, Halt> refused = new HashMap<String, Halt>();
	private JSONObject release;
	private long lastUserId, lastShareId;

	private ApiServer(int port, File data) throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		files = new File(data, "files");
		seed(data);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public static ApiServer start(int port) throws Exception {
		return new ApiServer(port, new File(System.getProperty("cyrimex.stub.data", "stubs/data")));
	}

	public String url() {
		return base;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/**
	 * Refuses each later call of an API path (e.g. "/recommend/geeks") with an HTTP status, or with
	 * 200 and a reply code; http 0 serves the path again.
	 */
	public synchronized void refuse(String path, int http, int code) {
		if (http == 0) {
			refused.remove(path);
		} else {
			refused.put(path, new Halt(http, code));
		}
	}

	public static void main(String[] args) throws Exception {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9981);
		System.out.println("API stand-in at " + server.url());
	}

	// ------------------------------------------------------------------ seed

	private void seed(File data) throws Exception {
		JSONArray seedApps = array(new File(data, "apps.json"));
		for (int i = 0; i < seedApps.length(); i++) {
			JSONObject app = seedApps.getJSONObject(i);
			app.put("icon", abs(app.getString("icon")));
			app.put("size", file(app.getString("link")).length);
			app.put("link", abs(app.getString("link")));
			JSONArray shots = app.getJSONArray("snapshots");
			for (int k = 0; k < shots.length(); k++) {
				shots.put(k, abs(shots.getString(k)));
			}
			apps.add(app);
		}
		long now = System.currentTimeMillis();
		List<Share> seeded = new ArrayList<Share>();
		JSONArray seedUsers = array(new File(data, "users.json"));
		for (int i = 0; i < seedUsers.length(); i++) {
			JSONObject j = seedUsers.getJSONObject(i);
			User u = addUser(j.getLong("id"), j.getString("name"), j.getString("email"), j.getString("passwd"));
			JSONArray follows = j.getJSONArray("follows"), list = j.getJSONArray("shares");
			for (int k = 0; k < follows.length(); k++) {
				u.follows.add(follows.getLong(k));
			}
			for (int k = 0; k < list.length(); k++) {
				JSONObject sj = list.getJSONObject(k);
				long time = now - sj.getLong("hoursAgo") * HOUR;
				if (sj.has("app")) {
					seeded.add(newShare(u, 1, time, app("packageName", sj.getString("app")), null, 0, 0));
				} else {
					byte[] img = file(sj.getString("wallpaper"));
					ByteBuffer png = ByteBuffer.wrap(img, 16, 8);
					seeded.add(newShare(u, 2, time, null, sj.getString("wallpaper"), png.getInt(), png.getInt()));
				}
			}
		}
		seeded.sort(Comparator.comparingLong(s -> s.time));
		for (Share s : seeded) {
			s.id = ++lastShareId;
			shares.add(s);
		}
		JSONObject reading = new JSONObject(read(new File(data, "reading.json")));
		for (String kind : new String[] { "news", "knowledge" }) {
			List<JSONObject> list = kind.equals("news") ? news : knowledge;
			JSONArray items = reading.getJSONArray(kind);
			for (int i = 0; i < items.length(); i++) {
				JSONObject n = items.getJSONObject(i);
				JSONArray blocks = n.getJSONArray("content");
				for (int k = 0; k < blocks.length(); k++) {
					JSONObject img = blocks.getJSONObject(k).optJSONObject("data");
					if (img != null) {
						img.put("url", abs(img.getString("url")));
					}
				}
				n.put("content", blocks.toString());
				n.put("coverUrl", abs(n.getString("coverUrl")));
				n.put("publishTime", now - n.getLong("hoursAgo") * HOUR);
				n.remove("hoursAgo");
				list.add(n);
			}
		}
		news.sort(Comparator.comparingLong((JSONObject n) -> n.optLong("publishTime")).reversed());
		knowledge.sort(Comparator.comparingLong((JSONObject n) -> n.optLong("id")));
		File rel = new File(data, "release.json");
		if (rel.exists()) {
			release = new JSONObject(read(rel));
			byte[] apk = file(release.getString("file"));
			release.put("size", apk.length).put("md5", md5(apk)).put("downloadUrl", abs((String) release.remove("file")));
		}
	}

	private static JSONArray array(File f) throws Exception {
		return new JSONArray(read(f));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private String abs(String path) {
		return path.startsWith("/") ? base + path : path;
	}

	/** The bytes the server serves at path (an upload or a seed file), or null. */
	private byte[] file(String path) throws IOException {
		if (path == null || !path.startsWith("/files/")) {
			return null;
		}
		byte[] b = uploads.get(path);
		File f = new File(files, path.substring(7));
		if (b == null && f.isFile() && f.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator)) {
			b = Files.readAllBytes(f.toPath());
		}
		return b;
	}

	// ------------------------------------------------------------------ protocol

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				serveFile(ex, path);
				return;
			}
			Req q = new Req();
			q.ex = ex;
			q.body = ex.getRequestBody().readAllBytes();
			String sign = null, caller = "";
			JSONObject env = null;
			if (q.body.length > 0 && !path.equals("/file/upload/image")) {
				try {
					env = new JSONObject(new String(q.body, StandardCharsets.UTF_8));
				} catch (JSONException e) {
					env = null;
				}
			}
			if (env != null && env.has("sign")) {
				Object data = env.opt("data");
				if (data instanceof JSONObject) {
					q.p = (JSONObject) data;
				}
				sign = env.optString("sign");
				caller = env.optString("caller");
			} else if (ex.getRequestURI().getRawQuery() != null) {
				for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
					int eq = pair.indexOf('=');
					String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
					if (k.equals("sign")) {
						sign = v;
					} else if (k.equals("caller")) {
						caller = v;
					} else if (!k.isEmpty()) {
						q.p.put(k, v);
					}
				}
			}
			boolean unsigned = path.startsWith("/reading/") || path.equals("/file/upload/image");
			if (!(unsigned && sign == null) && (sign == null || !sign.equals(sign(caller, q.p)))) {
				send(ex, 400, "application/json", reply(PARAM_ERROR, "bad sign").toString().getBytes(StandardCharsets.UTF_8), 0, -1);
				return;
			}
			Object out;
			synchronized (this) {
				q.user = session(ex);
				try {
					out = api(path, q);
				} catch (Halt h) {
					if (h.http != 200) {
						send(ex, h.http, "application/json", "{}".getBytes(), 0, -1);
						return;
					}
					out = reply(h.code, null);
				}
			}
			if (out == null) {
				send(ex, 404, "text/plain", "no such endpoint".getBytes(), 0, -1);
			} else {
				send(ex, 200, "application/json;charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8), 0, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), 0, -1);
		}
	}

	private static String decode(String v) {
		try {
			return URLDecoder.decode(v, "UTF-8");
		} catch (Exception e) {
			return v;
		}
	}

	/** ApiReq's sign: uppercase hex SHA-1 of caller, the sorted key+value pairs and the secret; "" without data. */
	static String sign(String caller, JSONObject data) throws Exception {
		if (data.length() == 0) {
			return "";
		}
		List<String> keys = new ArrayList<String>();
		data.keys().forEachRemaining(keys::add);
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder(caller);
		for (String k : keys) {
			sb.append(k).append(data.get(k));
		}
		sb.append(SECRET);
		return hex(MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(StandardCharsets.UTF_8))).toUpperCase();
	}

	private static String md5(byte[] b) throws Exception {
		return hex(MessageDigest.getInstance("MD5").digest(b));
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private User session(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String line : cookies) {
				for (String c : line.split(";")) {
					c = c.trim();
					if (c.startsWith("sid=") && sessions.containsKey(c.substring(4))) {
						return users.get(sessions.get(c.substring(4)));
					}
				}
			}
		}
		return null;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b, int from, int to) throws IOException {
		int end = to < 0 ? b.length : to;
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, end > from ? end - from : -1);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b, from, end - from);
		}
	}

	/** Serves a seed file or an upload; "Range: bytes=N-" (or N-M) answers 206 with that part. */
	private void serveFile(HttpExchange ex, String path) throws IOException {
		byte[] b;
		synchronized (this) {
			b = file(path);
		}
		if (b == null) {
			send(ex, 404, "text/plain", "not found".getBytes(), 0, -1);
			return;
		}
		String type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg"
				: path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.trim().startsWith("bytes=")) {
			send(ex, 200, type, b, 0, -1);
			return;
		}
		String[] r = range.trim().substring(6).split("-", 2);
		// Only the N- and N-M forms are read here. A suffix range such as bytes=-500, which HTTP
		// defines as the last 500 bytes, fails to parse in this stub and gets a 500.
		int from = Integer.parseInt(r[0].trim());
		int to = r.length > 1 && !r[1].trim().isEmpty() ? Math.min(Integer.parseInt(r[1].trim()) + 1, b.length) : b.length;
		if (from >= b.length || from >= to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
			send(ex, 416, "text/plain", new byte[0], 0, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + b.length);
		send(ex, 206, type, b, from, to);
	}

	static JSONObject reply(int code, Object data) throws JSONException {
		JSONObject o = new JSONObject().put("code", code);
		return data == null ? o : o.put("data", data);
	}

	static JSONObject ok(Object data) throws JSONException {
		return reply(SUCCESS, data);
	}

	/** A list reply: NO_CONTENT with [] when empty. */
	static JSONObject list(List<?> items) throws JSONException {
		return reply(items.isEmpty() ? NO_CONTENT : SUCCESS, new JSONArray(items));
	}

	static Halt code(int code) {
		return new Halt(200, code);
	}

	static User need(Req q) {
		if (q.user == null) {
			throw new Halt(401, 0);
		}
		return q.user;
	}

	/** The offset/size window of a list; both are optional. */
	static <T> List<T> page(List<T> all, Req q) {
		int from = (int) Math.min(Math.max(q.num("offset", 0), 0), all.size());
		int to = (int) Math.min(from + Math.max(q.num("size", all.size()), 0), all.size());
		return new ArrayList<T>(all.subList(from, to));
	}

	// ------------------------------------------------------------------ endpoints

	private Object api(String path, Req q) throws Exception {
		if (refused.containsKey(path)) {
			throw refused.get(path);
		}
		switch (path) {
		case "/gate/signup": {
			String name = q.str("name"), email = "", passwd;
			long type = q.num("type", 0);
			if (!legalName(name)) {
				throw code(PARAM_ERROR);
			}
			if (type == 1) {
				email = q.str("email");
				passwd = q.str("passwd");
				if (email == null || email.isEmpty() || passwd == null || passwd.isEmpty()) {
					throw code(PARAM_ERROR);
				}
				if (byEmail(email) != null) {
					throw code(CONFLICT);
				}
			} else if (type == 2) {
				passwd = md5(UUID.randomUUID().toString().getBytes());
			} else {
				throw code(PARAM_ERROR);
			}
			return signedIn(q, addUser(lastUserId + 1, name, email, passwd));
		}
		case "/gate/signin": {
			String account = q.str("account");
			User u = account == null ? null : account.matches("\\d+") ? users.get(Long.parseLong(account)) : byEmail(account);
			if (u == null) {
				throw code(NOT_FOUND);
			}
			if (!u.passwd.equals(q.str("passwd"))) {
				throw code(PARAM_ERROR);
			}
			return signedIn(q, u);
		}
		case "/gate/oauth/login": {
			String token = q.str("accessToken"), key = q.num("type", 0) + ":" + q.str("aid");
			if (token == null || token.isEmpty() || q.str("aid") == null) {
				throw code(PARAM_ERROR);
			}
			User u = users.get(oauth.get(key));
			if (u == null) {
				String passwd = q.str("password");
				u = addUser(lastUserId + 1, null, "", passwd == null ? md5(token.getBytes()) : passwd);
				u.name = "用户" + u.id;
				oauth.put(key, u.id);
			}
			return signedIn(q, u);
		}
		case "/gate/hola": {
			User me = need(q);
			JSONArray pkgs = new JSONArray();
			for (Share s : sharesOf(me.id, 1)) {
				pkgs.put(s.app.getString("packageName"));
			}
			return ok(new JSONObject().put("sharedApps", pkgs));
		}
		case "/gate/report": {
			reports.put(String.valueOf(q.str("deviceId")), q.p);
			return ok(release == null ? new JSONObject() : new JSONObject().put("upgrade", release));
		}
		case "/user/search": {
			User me = need(q);
			String key = q.str("keyword") == null ? "" : q.str("keyword").toLowerCase();
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (User u : users.values()) {
				if (u.name.toLowerCase().contains(key) || String.valueOf(u.id).equals(key)) {
					found.add(profile(u, me));
				}
			}
			return list(page(found, q));
		}
		case "/user/relationship": {
			User me = need(q);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (long id : me.follows) {
				found.add(profile(users.get(id), me));
			}
			return list(page(found, q));
		}
		case "/user/relationship/confirm": {
			User me = need(q), target = users.get(q.num("target", 0));
			long action = q.num("action", -1);
			if (target == null) {
				throw code(NOT_FOUND);
			}
			if (action == 1) {
				me.follows.add(target.id);
			} else if (action == 0) {
				me.follows.remove(target.id);
			} else {
				throw code(PARAM_ERROR);
			}
			return ok(profile(target, me));
		}
		case "/user/update": {
			User me = need(q);
			String name = q.str("name"), email = q.str("email"), passwd = q.str("passwd"), avatar = q.str("avatar");
			if (name != null && !legalName(name) || email != null && email.isEmpty()
					|| passwd != null && passwd.isEmpty()) {
				throw code(PARAM_ERROR);
			}
			if (email != null && byEmail(email) != null && byEmail(email) != me) {
				throw code(CONFLICT);
			}
			if (avatar != null && file(avatar) == null) {
				throw code(NOT_FOUND);
			}
			me.name = name == null ? me.name : name;
			me.email = email == null ? me.email : email;
			me.passwd = passwd == null ? me.passwd : passwd;
			me.avatar = avatar == null ? me.avatar : abs(avatar);
			return ok(account(me, null));
		}
		case "/file/upload/image": {
			need(q);
			if (q.body.length == 0) {
				throw code(PARAM_ERROR);
			}
			boolean png = q.body.length > 4 && q.body[1] == 'P' && q.body[2] == 'N' && q.body[3] == 'G';
			String stored = "/files/u/" + UUID.randomUUID().toString().replace("-", "") + (png ? ".png" : ".jpg");
			uploads.put(stored, q.body);
			return ok(new JSONObject().put("path", stored));
		}
		case "/app/list": {
			long type = q.num("type", 0);
			List<JSONObject> found = apps(a -> a.optInt("type") == type);
			found.sort(Comparator.comparingInt((JSONObject a) -> a.optInt("downloads")).reversed());
			return list(page(found, q));
		}
		case "/app/recommend": {
			String pkg = q.str("packageName");
			List<JSONObject> found = apps(a -> !a.optString("packageName").equals(pkg));
			found.sort(Comparator.comparingInt((JSONObject a) -> a.optInt("score") * 1000000 + a.optInt("downloads") / 100).reversed());
			return list(found.subList(0, (int) Math.min(Math.max(q.num("size", found.size()), 0), found.size())));
		}
		case "/app/similar": {
			JSONObject app = app("packageName", q.str("packageName"));
			if (app == null) {
				throw code(NOT_FOUND);
			}
			return list(apps(a -> a != app && a.optInt("type") == app.optInt("type")));
		}
		case "/app/detail": {
			JSONObject app = app("id", q.num("id", 0));
			if (app == null) {
				throw code(NOT_FOUND);
			}
			return ok(app);
		}
		case "/share/app": {
			User me = need(q);
			JSONObject app = app("packageName", q.str("packageName"));
			if (app == null) {
				throw code(NOT_FOUND);
			}
			for (Share s : sharesOf(me.id, 1)) {
				if (s.app == app) {
					return ok(sharedApp(s));
				}
			}
			return ok(sharedApp(add(newShare(me, 1, System.currentTimeMillis(), app, null, 0, 0))));
		}
		case "/share/wallpaper": {
			User me = need(q);
			String img = q.str("path");
			if (file(img) == null) {
				throw code(NOT_FOUND);
			}
			Share s = newShare(me, 2, System.currentTimeMillis(), null, img, (int) q.num("width", 0), (int) q.num("height", 0));
			return ok(wallpaper(add(s)));
		}
		case "/shared/apps":
		case "/shared/wallpapers": {
			User sharer = q.p.isNull("sharer") ? need(q) : users.get(q.num("sharer", 0));
			if (sharer == null) {
				throw code(NOT_FOUND);
			}
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (Share s : page(sharesOf(sharer.id, path.endsWith("apps") ? 1 : 2), q)) {
				found.add(s.kind == 1 ? sharedApp(s) : wallpaper(s));
			}
			return list(found);
		}
		case "/shared/wallpaper": {
			long id = q.num("id", 0), sharer = q.num("sharer", -1);
			for (Share s : shares) {
				if (s.id == id && s.kind == 2 && (sharer < 0 || s.sharer == sharer)) {
					return ok(wallpaper(s));
				}
			}
			throw code(NOT_FOUND);
		}
		case "/timeline/subscribed": {
			User me = need(q);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (Share s : page(newest(s -> me.follows.contains(s.sharer)), q)) {
				JSONObject event = s.kind == 1 ? sharedApp(s) : wallpaper(s);
				found.add(new JSONObject().put("id", s.id).put("eventType", s.kind).put("createTime", s.time)
						.put("author", profile(users.get(s.sharer), me)).put("event", event));
			}
			return list(found);
		}
		case "/reading/news/newest":
			return new JSONArray(news.subList(0, (int) Math.min(Math.max(q.num("count", 8), 0), news.size())));
		case "/reading/knowledge/list": {
			long after = q.num("offset", 0), count = q.num("count", 5);
			JSONArray out = new JSONArray();
			for (int round = 0; round < 2 && out.length() == 0; round++, after = 0) {
				for (JSONObject n : knowledge) {
					if (n.getLong("id") > after && out.length() < count) {
						out.put(n);
					}
				}
			}
			return out;
		}
		case "/recommend/shared": {
			JSONArray appList = new JSONArray(), wallList = new JSONArray();
			Set<Object> seen = new LinkedHashSet<Object>();
			for (Share s : newest(s -> true)) {
				if (s.kind == 1 && appList.length() < q.num("appsSize", 6) && seen.add(s.app)) {
					appList.put(sharedApp(s));
				} else if (s.kind == 2 && wallList.length() < q.num("wallpapersSize", 6)) {
					wallList.put(wallpaper(s));
				}
			}
			return ok(new JSONObject().put("apps", appList).put("wallpapers", wallList));
		}
		case "/recommend/geeks":
			return ok(new JSONObject().put("appGeeks", geeks(q, 1, q.num("appGeekSize", 1), q.num("apps", 6)))
					.put("wallpaperGeeks", geeks(q, 2, q.num("wallpaperGeekSize", 1), q.num("wallpapers", 6))));
		case "/recommend/novelty": {
			long type = q.num("type", 0);
			List<JSONObject> items = new ArrayList<JSONObject>(news);
			items.addAll(knowledge);
			items.sort(Comparator.comparingLong((JSONObject n) -> n.optLong("publishTime")).reversed());
			JSONArray titles = new JSONArray();
			for (JSONObject n : items) {
				if (n.optLong("type") == type && titles.length() < q.num("size", 5)) {
					titles.put(n.getString("title"));
				}
			}
			return ok(new JSONObject().put("type", type).put("content", titles));
		}
		default:
			return null;
		}
	}

	// ------------------------------------------------------------------ state and views

	private static boolean legalName(String name) {
		return name != null && !name.isEmpty() && name.length() <= 25 && !name.contains("管理员")
				&& !name.toLowerCase().contains("admin");
	}

	private User addUser(long id, String name, String email, String passwd) {
		User u = new User();
		u.id = id;
		lastUserId = Math.max(lastUserId, id);
		u.name = name;
		u.email = email;
		u.passwd = passwd;
		u.avatar = abs("/files/avatar.png");
		users.put(u.id, u);
		return u;
	}

	private User byEmail(String email) {
		for (User u : users.values()) {
			if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	private JSONObject signedIn(Req q, User u) throws Exception {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, u.id);
		q.ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
		return ok(account(u, sid));
	}

	private JSONObject account(User u, String sid) throws JSONException {
		return new JSONObject().put("sid", sid).put("id", u.id).put("name", u.name).put("email", u.email)
				.put("passwd", u.passwd).put("avatar", u.avatar).put("avatarThumbnail", u.avatar);
	}

	/** A user as the viewer (may be null) sees them. */
	private JSONObject profile(User u, User viewer) throws JSONException {
		return new JSONObject().put("id", u.id).put("name", u.name).put("avatar", u.avatar)
				.put("avatarThumbnail", u.avatar).put("sharedApps", sharesOf(u.id, 1).size())
				.put("sharedWallpapers", sharesOf(u.id, 2).size())
				.put("followed", viewer != null && viewer.follows.contains(u.id));
	}

	private JSONObject app(String key, Object value) {
		for (JSONObject a : apps) {
			if (String.valueOf(value).equals(a.optString(key))) {
				return a;
			}
		}
		return null;
	}

	private List<JSONObject> apps(Predicate<JSONObject> which) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject a : apps) {
			if (which.test(a)) {
				found.add(a);
			}
		}
		return found;
	}

	private Share newShare(User u, int kind, long time, JSONObject app, String path, int width, int height) throws Exception {
		Share s = new Share();
		s.sharer = u.id;
		s.kind = kind;
		s.time = time;
		s.app = app;
		if (path != null) {
			byte[] b = file(path);
			s.path = path;
			s.size = b.length;
			s.md5 = md5(b);
			s.width = width;
			s.height = height;
		}
		return s;
	}

	private Share add(Share s) {
		s.id = ++lastShareId;
		shares.add(s);
		return s;
	}

	/** Shares that match, newest first. */
	private List<Share> newest(Predicate<Share> which) {
		List<Share> found = new ArrayList<Share>();
		for (int i = shares.size() - 1; i >= 0; i--) {
			if (which.test(shares.get(i))) {
				found.add(shares.get(i));
			}
		}
		return found;
	}

	private List<Share> sharesOf(long user, int kind) {
		return newest(s -> s.sharer == user && s.kind == kind);
	}

	private JSONObject sharedApp(Share s) throws JSONException {
		JSONObject a = s.app;
		return new JSONObject().put("appId", a.getInt("id")).put("type", a.getInt("type")).put("name", a.getString("name"))
				.put("downloads", a.getInt("downloads")).put("size", a.getLong("size")).put("score", a.getInt("score"))
				.put("icon", a.getString("icon")).put("link", a.getString("link")).put("packageName", a.getString("packageName"));
	}

	private JSONObject wallpaper(Share s) throws JSONException {
		User u = users.get(s.sharer);
		String url = abs(s.path);
		return new JSONObject().put("sharer", s.sharer).put("id", s.id).put("md5", s.md5).put("original", url)
				.put("large", url).put("small", url).put("thumbnail", url).put("width", s.width).put("height", s.height)
				.put("size", s.size).put("sharerName", u.name).put("sharerAvatar", u.avatar);
	}

	/** The users with most shares of a kind, each with their newest items of it. */
	private JSONArray geeks(Req q, int kind, long howMany, long items) throws JSONException {
		List<User> ranked = new ArrayList<User>();
		for (User u : users.values()) {
			if (!sharesOf(u.id, kind).isEmpty()) {
				ranked.add(u);
			}
		}
		ranked.sort(Comparator.comparingInt((User u) -> sharesOf(u.id, kind).size()).reversed());
		JSONArray out = new JSONArray();
		for (User u : ranked.subList(0, (int) Math.min(Math.max(howMany, 0), ranked.size()))) {
			JSONArray stuff = new JSONArray();
			for (Share s : sharesOf(u.id, kind)) {
				if (stuff.length() < items) {
					stuff.put(kind == 1 ? sharedApp(s) : wallpaper(s));
				}
			}
			out.put(new JSONObject().put("user", profile(u, q.user)).put("type", kind).put("stuff", stuff));
		}
		return out;
	}
}
