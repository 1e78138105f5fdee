package backend;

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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own backend (the real one can't be had here): a small local HTTP server
 * on loopback. It takes the forms LogService, SendCommentActivity and DeviceUtil post:
 * POST /board (comments) and POST /log (logs and crash reports) are stored and printed, and
 * GET /board and GET /log list them; POST /version answers with the content of the version file
 * the server was started with; POST /promotion accepts a key listed in the keys file (one key a
 * line) and answers 404 for any other. A form whose securityKey does not match its request id,
 * app id, app version and OS version is refused with 403.
 *
 * Run: java backend.BackendServer VERSION_FILE [PORT [KEYS_FILE]]
 */
public class BackendServer implements HttpHandler {
    public final File versionFile;
    public final File keysFile;
    public final List<Map<String, String>> comments = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public HttpServer server;

    public BackendServer(File versionFile, File keysFile) {
        this.versionFile = versionFile;
        this.keysFile = keysFile;
    }

    /**
     * Port 0 takes a free one. Returns the base URL to put in the app's backend_url setting.
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                if ("/board".equals(path)) {
                    answer(exchange, 200, list(comments));
                } else if ("/log".equals(path)) {
                    answer(exchange, 200, list(logs));
                } else {
                    answer(exchange, 404, "Not found");
                }
                return;
            }
            Map<String, String> form = readForm(exchange.getRequestBody());
            if (!"POST".equals(exchange.getRequestMethod()) || !form.containsKey("securityKey")) {
                answer(exchange, 400, "A POSTed form is expected");
            } else if (!form.get("securityKey").equals(securityKey(form))) {
                answer(exchange, 403, "Bad security key");
            } else if ("/board".equals(path)) {
                store("comment", comments, form);
                answer(exchange, 200, "OK");
            } else if ("/log".equals(path)) {
                store("log", logs, form);
                answer(exchange, 200, "OK");
            } else if ("/version".equals(path)) {
                answer(exchange, 200, new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8));
            } else if ("/promotion".equals(path)) {
                boolean known = keysFile != null && keysFile.exists()
                        && Files.readAllLines(keysFile.toPath(), StandardCharsets.UTF_8).contains(form.get("key"));
                answer(exchange, known ? 200 : 404, known ? "Promotion key accepted" : "Unknown promotion key");
            } else {
                answer(exchange, 404, "Not found");
            }
        } catch (IOException | RuntimeException e) {
            answer(exchange, 500, String.valueOf(e));
        }
    }

    public void store(String kind, List<Map<String, String>> list, Map<String, String> form) {
        list.add(form);
        System.out.println("backend: " + kind + " " + form);
    }

    public static String list(List<Map<String, String>> list) {
        StringBuilder sb = new StringBuilder();
        synchronized (list) {
            for (Map<String, String> form : list) {
                sb.append(form).append('\n');
            }
        }
        return sb.toString();
    }

    public static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /**
     * The key the app makes: SHA-256, in hex, of "requestId:appId:appVersion:osVersion".
     */
    public static String securityKey(Map<String, String> form) {
        String text = form.get("requestId") + ":" + form.get("appId") + ":" + form.get("appVersion") + ":" + form.get("osVersion");
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        // -1: no body at all (0 would mean a chunked one).
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(new File(args[0]), args.length > 2 ? new File(args[2]) : null);
        System.out.println("backend: " + backend.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
    }
}
