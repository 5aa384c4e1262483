// Stand-in for the web hosts the app names: the app store market.example (list, search, icons, APKs)
// and the feedback hosts guest.feedback.example and guest.feedback-service.example. Reached as an HTTP proxy.
// Usage: java stubs/server/HttpServer.java <port> <dataDir>  (dataDir holds apps.json and feedback_replies.json)

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class HttpServer {
	static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
	// The Andashi app itself, served for the app's self update; not in the store list.
	static final String ANDASHI_PKG = "com.mo8.andashi";
	// APK bodies go out in chunks with a pause, so progress and pausing can be seen.
	static final int CHUNK = 4096;
	static final int CHUNK_DELAY_MS = 20;

	static List<Map<String, Object>> apps;
	static List<Map<String, Object>> replies;
	static final Map<String, byte[]> apks = new HashMap<>();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		File dataDir = new File(args[1]);
		apps = list(Json.parse(read(new File(dataDir, "apps.json"))));
		replies = list(Json.parse(read(new File(dataDir, "feedback_replies.json"))));

		Path tmp = Files.createTempDirectory("store-apks");
		for (Map<String, Object> app : apps) {
			String pkg = (String) app.get("pkg_name");
			byte[] apk = buildApk(tmp, pkg, (String) app.get("app_name"), num(app.get("version_code")),
					(String) app.get("version"));
			apks.put(pkg, apk);
			app.put("size", String.valueOf(apk.length));
		}
		apks.put(ANDASHI_PKG, buildApk(tmp, ANDASHI_PKG, "Andashi", 1, "1.0"));
		try (Stream<Path> files = Files.walk(tmp)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}

		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer
				.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", HttpServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("HttpServer listening on 127.0.0.1:" + port);
	}

	/** A real small APK made by aapt: the manifest and an asset of seeded filler bytes. */
	static byte[] buildApk(Path tmp, String pkg, String label, long versionCode, String versionName)
			throws Exception {
		Path dir = Files.createDirectories(tmp.resolve(pkg));
		Path assets = Files.createDirectories(dir.resolve("assets"));
		Files.writeString(dir.resolve("AndroidManifest.xml"),
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
						+ "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
						+ "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName + "\">\n"
						+ "  <application android:label=\"" + label + "\"/>\n</manifest>\n");
		Random random = new Random(pkg.hashCode());
		byte[] filler = new byte[32 * 1024 + random.nextInt(64) * 1024];
		random.nextBytes(filler);
		Files.write(assets.resolve("data.bin"), filler);
		Path out = dir.resolve("app.apk");
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir.resolve("AndroidManifest.xml").toString(),
				"-A", assets.toString(), "-I", FRAMEWORK_RES, "-F", out.toString()).inheritIO().start();
		if (aapt.waitFor() != 0) {
			throw new IOException("aapt failed for " + pkg);
		}
		return Files.readAllBytes(out);
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = ex.getRequestHeaders().getFirst("Host");
				host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			}
			String path = uri.getPath();
			Map<String, String> query = form(uri.getRawQuery());
			if (host.equals("market.example")) {
				market(ex, path, query);
			} else if (host.equals("guest.feedback.example") && path.equals("/feedback/add/")
					&& ex.getRequestMethod().equals("POST")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				send(ex, 200, "text/plain", String.valueOf(completeFeedback(form(body))));
			} else if (host.equals("guest.feedback-service.example") && path.equals("/feedback/list")) {
				send(ex, 200, "application/json", newReplies(query));
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (IOException e) {
			// The client went away (e.g. a paused download).
		} finally {
			ex.close();
		}
	}

	static void market(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		if (path.equals("/app") && query.containsKey("s")) {
			String keyword = query.get("s").toLowerCase();
			List<Object> found = new ArrayList<>();
			for (Map<String, Object> app : apps) {
				if (((String) app.get("app_name")).toLowerCase().contains(keyword)
						|| ((String) app.get("pkg_name")).toLowerCase().contains(keyword)) {
					found.add(app);
				}
			}
			sendList(ex, found);
		} else if (path.equals("/app") && query.containsKey("start")) {
			// start is the 1-based position of the first entry.
			int start = Integer.parseInt(query.get("start"));
			int count = Integer.parseInt(query.getOrDefault("count", "10"));
			List<Object> page = new ArrayList<>();
			for (int i = start - 1; i >= 0 && i < apps.size() && page.size() < count; i++) {
				page.add(apps.get(i));
			}
			sendList(ex, page);
		} else if (path.startsWith("/icon/") && path.endsWith(".png")) {
			String id = path.substring(6, path.length() - 4);
			for (Map<String, Object> app : apps) {
				if (id.equals(String.valueOf(app.get("id")))) {
					send(ex, 200, "image/png", icon(id));
					return;
				}
			}
			send(ex, 404, "text/plain", "not found");
		} else if (path.startsWith("/apk/") && path.endsWith(".apk")
				&& apks.containsKey(path.substring(5, path.length() - 4))) {
			sendApk(ex, apks.get(path.substring(5, path.length() - 4)));
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	/** The entries as a JSON array; none gives a body that is not an array ("no more" / "nothing found"). */
	static void sendList(HttpExchange ex, List<Object> entries) throws IOException {
		send(ex, 200, "application/json", entries.isEmpty() ? "{\"result\":\"none\"}" : Json.write(entries));
	}

	/** The whole APK, or its tail from "Range: bytes=N-", a chunk at a time. */
	static void sendApk(HttpExchange ex, byte[] apk) throws IOException {
		int from = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from >= apk.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
		}
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.sendResponseHeaders(range != null && from > 0 ? 206 : 200, apk.length - from);
		OutputStream out = ex.getResponseBody();
		for (int i = from; i < apk.length; i += CHUNK) {
			out.write(apk, i, Math.min(CHUNK, apk.length - i));
			out.flush();
			try {
				Thread.sleep(CHUNK_DELAY_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static byte[] icon(String id) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((Integer.parseInt(id) * 0.13f) % 1f, 0.6f, 0.85f);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** FeedBackActivity's form: every field but the optional qq must be filled in. */
	static boolean completeFeedback(Map<String, String> form) {
		for (String field : new String[] { "user_id", "app_id", "ver_id", "channel_id", "token", "content" }) {
			if (form.getOrDefault(field, "").isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** The user's replies with a ctime (seconds) after the asked one, as [{"content", "ctime"}]. */
	static String newReplies(Map<String, String> query) {
		long since = Long.parseLong(query.getOrDefault("ctime", "0"));
		List<Object> result = new ArrayList<>();
		for (Map<String, Object> reply : replies) {
			if (String.valueOf(reply.get("user_id")).equals(query.get("user_id"))
					&& Long.parseLong(String.valueOf(reply.get("ctime"))) > since) {
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("content", reply.get("content"));
				entry.put("ctime", String.valueOf(reply.get("ctime")));
				result.add(entry);
			}
		}
		return Json.write(result);
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	/** a=1&b=2 (URL-encoded) as a map. */
	static Map<String, String> form(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** A data file without its "//" comment lines. */
	static String read(File file) throws IOException {
		return Files.readString(file.toPath()).replaceAll("(?m)^//.*$", "");
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Object json) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Object o : (List<Object>) json) {
			result.add((Map<String, Object>) o);
		}
		return result;
	}

	static long num(Object o) {
		return ((Number) o).longValue();
	}

	/** Just enough JSON for the data files and the answers. */
	static class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			return new Json(text).value();
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				while (skip() != '}') {
					String key = string();
					skip();
					i++; // ':'
					map.put(key, value());
					if (skip() == ',') {
						i++;
					}
				}
				i++;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				while (skip() != ']') {
					list.add(value());
					if (skip() == ',') {
						i++;
					}
				}
				i++;
				return list;
			}
			if (c == '"') {
				return string();
			}
			int start = i;
			while (i < s.length() && "+-.0123456789eEtruefalsn".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String word = s.substring(start, i);
			if (word.equals("true") || word.equals("false")) {
				return Boolean.valueOf(word);
			}
			if (word.equals("null")) {
				return null;
			}
			return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		}

		String string() {
			StringBuilder sb = new StringBuilder();
			i++;
			for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
				if (c == '\\') {
					c = s.charAt(i++);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
						i += 4;
					} else if (c == 'n') {
						c = '\n';
					} else if (c == 't') {
						c = '\t';
					}
				}
				sb.append(c);
			}
			return sb.toString();
		}

		char skip() {
			while (Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			return s.charAt(i);
		}

		@SuppressWarnings("unchecked")
		static String write(Object o) {
			if (o instanceof Map) {
				StringBuilder sb = new StringBuilder("{");
				for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
					sb.append(sb.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
				}
				return sb.append('}').toString();
			}
			if (o instanceof List) {
				StringBuilder sb = new StringBuilder("[");
				for (Object item : (List<Object>) o) {
					sb.append(sb.length() > 1 ? "," : "").append(write(item));
				}
				return sb.append(']').toString();
			}
			if (o instanceof String) {
				return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
			}
			return String.valueOf(o);
		}
	}
}
