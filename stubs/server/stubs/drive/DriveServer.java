// Stand-in for the Google Drive v3 server: a small working HTTP server on this machine that
// serves the calls the app's Drive client makes (files.list with q "name = '...'", spaces and
// fields; files.create and files.update with a resumable media upload; files.get, with alt=media
// for the content). Files live in the folder given at start: <id> holds the content, <id>.json
// the metadata; every answer is computed from them.
//
// Start: DriveServer server = DriveServer.start(folder); point AppConfig.driveRootUrl at
// server.url() ("http://127.0.0.1:PORT/"); server.stop() at the end.
// From a shell: java stubs.drive.DriveServer FOLDER [PORT] (prints the URL).
package stubs.drive;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer implements HttpHandler {

	public static final String FILES = "/drive/v3/files";
	public static final String UPLOAD = "/upload/drive/v3/files";
	// One clause of q: name = 'value', with \' and \\ escapes inside the quotes.
	public static final Pattern NAME_CLAUSE =
			Pattern.compile("\\s*name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'\\s*");

	public final File folder;
	public HttpServer http;
	// Resumable upload sessions by upload_id.
	public final Map<String, Upload> uploads = new HashMap<>();

	/**
	 * A resumable upload: the metadata sent first, the file it updates (null for create) and the
	 * bytes received so far.
	 */
	public static class Upload {
		public JsonObject metadata;
		public String fileId;
		public String contentType;
		public String fields;
		public ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	/**
	 * An error answer in Drive's shape; the client turns it into GoogleJsonResponseException.
	 */
	public static class DriveError extends Exception {
		public final int code;

		public DriveError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public DriveServer(File folder) {
		this.folder = folder;
	}

	/**
	 * Starts a server on loopback (port 0: any free port) storing its files in folder.
	 */
	public static DriveServer start(File folder) throws IOException {
		return start(folder, 0);
	}

	public static DriveServer start(File folder, int port) throws IOException {
		folder.mkdirs();
		DriveServer server = new DriveServer(folder);
		server.http = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.http.createContext("/", server);
		server.http.start();
		return server;
	}

	/**
	 * The root URL to give Drive.Builder.setRootUrl (the setting AppConfig.driveRootUrl).
	 */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		DriveServer server = start(new File(args[0]),
				args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println(server.url());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			synchronized (this) {
				route(exchange);
			}
		} catch (DriveError e) {
			send(exchange, e.code, errorBody(e.code, e.getMessage()));
		} catch (RuntimeException e) {
			send(exchange, 400, errorBody(400, String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}

	public static JsonObject errorBody(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("error", error);
		return body;
	}

	public void route(HttpExchange exchange) throws IOException, DriveError {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
			throw new DriveError(401, "Request is missing required authentication credential.");
		}
		// The client sends PATCH as POST with this header (HttpURLConnection has no PATCH).
		String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		if (method == null) {
			method = exchange.getRequestMethod();
		}
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		// The client gzips request bodies, metadata and media chunks alike.
		InputStream in = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		byte[] body = readAll(in);

		if (path.equals(FILES) && method.equals("GET")) {
			send(exchange, 200, select(list(query), query.get("fields"),
					"kind,incompleteSearch,nextPageToken,files(kind,id,name,mimeType)"));
		} else if (path.startsWith(FILES + "/") && method.equals("GET")) {
			String id = path.substring(FILES.length() + 1);
			if ("media".equals(query.get("alt"))) {
				sendMedia(exchange, id);
			} else {
				send(exchange, 200, select(metadata(id), query.get("fields"),
						"kind,id,name,mimeType"));
			}
		} else if ((path.equals(UPLOAD) && method.equals("POST")
				|| path.startsWith(UPLOAD + "/") && method.equals("PATCH"))
				&& "resumable".equals(query.get("uploadType"))) {
			startUpload(exchange, path, query, body);
		} else if (path.startsWith(UPLOAD) && method.equals("PUT")
				&& query.containsKey("upload_id")) {
			continueUpload(exchange, query.get("upload_id"), body);
		} else {
			throw new DriveError(404, "Not found: " + method + " " + path);
		}
	}

	// files.list: the files of the asked space whose names match q, by creation time.
	public JsonObject list(Map<String, String> query) throws IOException, DriveError {
		List<String> names = new ArrayList<>();
		String q = query.get("q");
		if (q != null && !q.trim().isEmpty()) {
			for (String clause : q.split("(?i)\\s+and\\s+")) {
				Matcher m = NAME_CLAUSE.matcher(clause);
				if (!m.matches()) {
					throw new DriveError(400, "Invalid Value: q");
				}
				names.add(m.group(1).replace("\\'", "'").replace("\\\\", "\\"));
			}
		}
		List<String> spaces = Arrays.asList(
				(query.containsKey("spaces") ? query.get("spaces") : "drive").split("\\s*,\\s*"));
		List<JsonObject> found = new ArrayList<>();
		File[] stored = folder.listFiles();
		Arrays.sort(stored);
		for (File f : stored) {
			if (!f.getName().endsWith(".json")) {
				continue;
			}
			JsonObject file = JsonParser.parseString(
					new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
					.getAsJsonObject();
			boolean inAppData = file.getAsJsonArray("parents")
					.contains(new JsonPrimitive("appDataFolder"));
			boolean spaceOk = spaces.contains(inAppData ? "appDataFolder" : "drive");
			boolean nameOk = true;
			for (String name : names) {
				nameOk &= name.equals(file.get("name").getAsString());
			}
			if (spaceOk && nameOk) {
				found.add(file);
			}
		}
		Collections.sort(found, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return a.get("createdTime").getAsString()
						.compareTo(b.get("createdTime").getAsString());
			}
		});

		// pageToken is the index of the page's first file.
		int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
		int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
		JsonArray files = new JsonArray();
		for (int i = from; i < Math.min(found.size(), from + size); i++) {
			files.add(found.get(i));
		}
		JsonObject result = new JsonObject();
		result.addProperty("kind", "drive#fileList");
		result.addProperty("incompleteSearch", false);
		if (from + size < found.size()) {
			result.addProperty("nextPageToken", String.valueOf(from + size));
		}
		result.add("files", files);
		return result;
	}

	public JsonObject metadata(String id) throws IOException, DriveError {
		File f = new File(folder, id + ".json");
		if (id.contains("/") || id.contains(".") || !f.isFile()) {
			throw new DriveError(404, "File not found: " + id + ".");
		}
		return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
	}

	// files.get with alt=media: the content, or the asked byte range of it.
	public void sendMedia(HttpExchange exchange, String id) throws IOException, DriveError {
		metadata(id);
		byte[] content = Files.readAllBytes(new File(folder, id).toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
		if (m != null && m.matches() && content.length > 0) {
			int first = Integer.parseInt(m.group(1));
			int last = m.group(2).isEmpty() ? content.length - 1
					: (int) Math.min(Long.parseLong(m.group(2)), content.length - 1);
			if (first > last) {
				throw new DriveError(416, "Requested range not satisfiable");
			}
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + first + "-" + last + "/" + content.length);
			sendBytes(exchange, 206, "application/octet-stream",
					Arrays.copyOfRange(content, first, last + 1));
		} else {
			sendBytes(exchange, 200, "application/octet-stream", content);
		}
	}

	// The first request of a resumable upload: metadata in, session URL out (Location).
	public void startUpload(HttpExchange exchange, String path, Map<String, String> query,
							byte[] body) throws DriveError, IOException {
		Upload upload = new Upload();
		upload.metadata = body.length == 0 ? new JsonObject()
				: JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
				.getAsJsonObject();
		if (path.startsWith(UPLOAD + "/")) {
			upload.fileId = path.substring(UPLOAD.length() + 1);
			metadata(upload.fileId);
		}
		upload.contentType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
		upload.fields = query.get("fields");
		String uploadId = UUID.randomUUID().toString().replace("-", "");
		uploads.put(uploadId, upload);
		exchange.getResponseHeaders().set("Location", "http://"
				+ exchange.getRequestHeaders().getFirst("Host") + UPLOAD
				+ "?uploadType=resumable&upload_id=" + uploadId);
		sendBytes(exchange, 200, "text/plain", new byte[0]);
	}

	// A chunk of a resumable upload ("Content-Range: bytes a-b/total" or "bytes */total"):
	// 308 with the range received so far, or, with the last byte, the stored file.
	public void continueUpload(HttpExchange exchange, String uploadId, byte[] body)
			throws DriveError, IOException {
		Upload upload = uploads.get(uploadId);
		if (upload == null) {
			throw new DriveError(404, "No upload session: " + uploadId);
		}
		String range = exchange.getRequestHeaders().getFirst("Content-Range");
		long total = -1;
		if (range != null) {
			Matcher m = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)").matcher(range);
			if (!m.matches() || m.group(1) != null
					&& Long.parseLong(m.group(1)) != upload.data.size()) {
				throw new DriveError(400, "Bad Content-Range: " + range);
			}
			total = m.group(3).equals("*") ? -1 : Long.parseLong(m.group(3));
		}
		upload.data.write(body);
		if (range != null && (total < 0 || upload.data.size() < total)) {
			if (upload.data.size() > 0) {
				exchange.getResponseHeaders().set("Range",
						"bytes=0-" + (upload.data.size() - 1));
			}
			sendBytes(exchange, 308, "text/plain", new byte[0]);
			return;
		}
		uploads.remove(uploadId);
		JsonObject file = store(upload);
		send(exchange, 200, select(file, upload.fields, "kind,id,name,mimeType"));
	}

	// Creates or updates the file of a finished upload. Update keeps what the metadata leaves
	// out and merges appProperties key by key (a null value removes the key).
	public JsonObject store(Upload upload) throws IOException, DriveError {
		JsonObject m = upload.metadata;
		String now = Instant.now().toString();
		JsonObject file;
		if (upload.fileId == null) {
			file = new JsonObject();
			file.addProperty("kind", "drive#file");
			file.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
			file.addProperty("name", m.has("name") ? m.get("name").getAsString() : "Untitled");
			file.add("parents", m.has("parents") ? m.get("parents")
					: new Gson().toJsonTree(Arrays.asList("root")));
			file.addProperty("createdTime", now);
			file.add("appProperties", new JsonObject());
		} else {
			file = metadata(upload.fileId);
			if (m.has("name")) {
				file.add("name", m.get("name"));
			}
		}
		String mimeType = m.has("mimeType") ? m.get("mimeType").getAsString()
				: upload.contentType != null ? upload.contentType : "application/octet-stream";
		file.addProperty("mimeType", mimeType);
		if (m.has("appProperties")) {
			JsonObject properties = file.getAsJsonObject("appProperties");
			for (Map.Entry<String, JsonElement> e : m.getAsJsonObject("appProperties").entrySet()) {
				if (e.getValue().isJsonNull()) {
					properties.remove(e.getKey());
				} else {
					properties.add(e.getKey(), e.getValue());
				}
			}
		}
		// A modifiedTime the client sets is kept (in UTC), else it is the time of this upload.
		file.addProperty("modifiedTime", m.has("modifiedTime")
				? OffsetDateTime.parse(m.get("modifiedTime").getAsString()).toInstant().toString()
				: now);
		byte[] content = upload.data.toByteArray();
		file.addProperty("size", String.valueOf(content.length));

		String id = file.get("id").getAsString();
		Files.write(new File(folder, id).toPath(), content);
		Files.write(new File(folder, id + ".json").toPath(),
				file.toString().getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		return file;
	}

	/**
	 * Keeps only the asked fields ("id", "files(id, name)", "*"); a nested selection applies to
	 * each element of an array.
	 */
	public static JsonElement select(JsonElement value, String fields, String defaultFields) {
		if (fields == null) {
			fields = defaultFields;
		}
		fields = fields.trim();
		if (fields.equals("*") || !(value.isJsonObject() || value.isJsonArray())) {
			return value;
		}
		if (value.isJsonArray()) {
			JsonArray array = new JsonArray();
			for (JsonElement e : value.getAsJsonArray()) {
				array.add(select(e, fields, null));
			}
			return array;
		}
		JsonObject object = value.getAsJsonObject();
		JsonObject result = new JsonObject();
		int depth = 0;
		int start = 0;
		for (int i = 0; i <= fields.length(); i++) {
			char c = i < fields.length() ? fields.charAt(i) : ',';
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				String field = fields.substring(start, i).trim();
				start = i + 1;
				int paren = field.indexOf('(');
				String name = paren < 0 ? field : field.substring(0, paren).trim();
				if (object.has(name)) {
					result.add(name, paren < 0 ? object.get(name) : select(object.get(name),
							field.substring(paren + 1, field.length() - 1), null));
				}
			}
		}
		return result;
	}

	public static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
						URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
		sendBytes(exchange, code, "application/json; charset=UTF-8",
				body.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static void sendBytes(HttpExchange exchange, int code, String contentType, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
