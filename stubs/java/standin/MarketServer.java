/*
 * Stand-in for the app's market and engine server, for running the app on this machine.
 * Serves the effect catalogue, images and videos from a data folder, the update notes, and
 * the renderer engine zipped on the fly. Every request is a form-encoded POST.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketServer {

	private static final Set<String> ENGINE_TARGETS = Set.of("armv7/neon", "armv7/vfpv3", "x86intel/atom");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

	private final File dataDir;
	private final File engineLibrary;
	private final int port;
	private HttpServer server;
	private ExecutorService workers;

	public MarketServer(File dataDir, File engineLibrary, int port) {
		this.dataDir = dataDir;
		this.engineLibrary = engineLibrary;
		this.port = port;
	}

	/** Binds to the loopback address and starts answering requests. */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		workers = Executors.newCachedThreadPool();
		server.setExecutor(workers);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			workers.shutdownNow();
			server = null;
		}
	}

	/** The bound port, useful when the server was created with port 0. */
	public int getPort() {
		return server != null ? server.getAddress().getPort() : port;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			Map<String, String> form = readForm(exchange);
			switch (exchange.getRequestURI().getPath()) {
				case "/effects_list.php" -> effectsList(exchange);
				case "/downloadimage.php" -> sendCatalogueFile(exchange, "image_name", "images", form.get("imgname"), "image/png");
				case "/effect_detail.php" -> effectDetail(exchange, form.get("effectCode"));
				case "/downloadVideo.php" -> sendCatalogueFile(exchange, "vdo_name", "videos", form.get("vdoname"), "video/mp4");
				case "/exvfxrendererdownload.php" -> engine(exchange, form.get("arch") + "/" + form.get("feature"));
				case "/ffmpegupdateupd1.php" -> update(exchange);
				default -> notFound(exchange);
			}
		} catch (JSONException | NoSuchAlgorithmException e) {
			send(exchange, 500, "text/plain", ("Server error: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void effectsList(HttpExchange exchange) throws IOException, JSONException {
		JSONArray catalogue = readCatalogue();
		JSONArray list = new JSONArray();
		for (int i = 0; i < catalogue.length(); i++) {
			JSONObject effect = catalogue.getJSONObject(i);
			list.put(copy(effect, "effect_code", "effect_name", "image_name", "type")
					.put("price", effect.getDouble("price"))
					.put("loop_req", effect.getString("loop_req")));
		}
		sendJson(exchange, list.toString());
	}

	private void effectDetail(HttpExchange exchange, String code) throws IOException, JSONException, NoSuchAlgorithmException {
		JSONObject effect = findEffect("effect_code", code);
		File video = effect == null ? null : new File(dataDir, "videos/" + effect.getString("vdo_name"));
		if (video == null || !video.isFile()) {
			notFound(exchange);
			return;
		}
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(video.toPath()));
		String password = HexFormat.of().formatHex(digest);
		JSONObject detail = copy(effect, "effect_code", "effect_name", "image_name", "vdo_name", "loop_req", "vdo_duration", "type");
		sendJson(exchange, detail.put("price", effect.getDouble("price")).put("password", password).toString());
	}

	/** Sends an image or video named in the catalogue; a video honours "Range: bytes=N-". */
	private void sendCatalogueFile(HttpExchange exchange, String key, String folder, String name, String type) throws IOException, JSONException {
		boolean plainName = name != null && !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
		File file = new File(dataDir, folder + "/" + name);
		if (!plainName || findEffect(key, name) == null || !file.isFile()) {
			notFound(exchange);
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
		if (matcher != null && matcher.matches()) {
			long start = Long.parseLong(matcher.group(1));
			if (start > 0 && start < bytes.length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
				byte[] tail = new byte[bytes.length - (int) start];
				System.arraycopy(bytes, (int) start, tail, 0, tail.length);
				send(exchange, 206, type, tail);
				return;
			}
		}
		send(exchange, 200, type, bytes);
	}

	private void engine(HttpExchange exchange, String target) throws IOException {
		if (!ENGINE_TARGETS.contains(target)) {
			notFound(exchange);
			return;
		}
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
			zip.putNextEntry(new ZipEntry("libRenderer.so"));
			zip.write(Files.readAllBytes(engineLibrary.toPath()));
			zip.closeEntry();
		}
		send(exchange, 200, "application/zip", zipped.toByteArray());
	}

	private void update(HttpExchange exchange) throws IOException, JSONException {
		JSONObject notes = new JSONObject(Files.readString(new File(dataDir, "update.json").toPath()));
		JSONObject answer = new JSONObject()
				.put("version", notes.getString("version"))
				.put("feature", notes.getJSONArray("features").toString());
		sendJson(exchange, answer.toString());
	}

	private JSONArray readCatalogue() throws IOException, JSONException {
		return new JSONArray(Files.readString(new File(dataDir, "catalogue.json").toPath()));
	}

	private JSONObject findEffect(String key, String value) throws IOException, JSONException {
		JSONArray catalogue = readCatalogue();
		for (int i = 0; i < catalogue.length(); i++) {
			if (catalogue.getJSONObject(i).getString(key).equals(value)) {
				return catalogue.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
		JSONObject to = new JSONObject();
		for (String key : keys) {
			to.put(key, from.getString(key));
		}
		return to;
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void sendJson(HttpExchange exchange, String oneLine) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", oneLine.getBytes(StandardCharsets.UTF_8));
	}

	private static void notFound(HttpExchange exchange) throws IOException {
		send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
