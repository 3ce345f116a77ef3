// Stand-in backend, on the JDK's com.sun.net.httpserver.HttpServer (127.0.0.1 only), for the
// app's servers https://push-backend.example/ (app-version.json, api/push/register, APK files),
// https://changelog-host.example/ (changelog.json) and the web app https://webapp.example/, plus
// the voice-upload URL the page gives (POST /api/upload, multipart). Files come from dataDir.
// Run alone: java stubs/java/com/normevex/stubs/Backend.java [port] [dataDir]
package com.normevex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final byte[] NOT_FOUND = "not found".getBytes(UTF_8);

    private final HttpServer server;
    private final ExecutorService pool;
    private final Path dataDir;
    private final Path uploadDir;
    private final List<String> registrations = new CopyOnWriteArrayList<>();
    private final List<String> uploads = new CopyOnWriteArrayList<>();

    private Backend(HttpServer server, ExecutorService pool, Path dataDir, Path uploadDir) {
        this.server = server; this.pool = pool; this.dataDir = dataDir; this.uploadDir = uploadDir;
    }

    /** Starts on 127.0.0.1:port (0 = a free port), serving files from dataDir. */
    public static Backend start(int port, Path dataDir) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true); // the server's own dispatcher thread keeps a lone run alive
            return t;
        });
        Backend b = new Backend(s, pool, dataDir.toAbsolutePath().normalize(),
                Files.createTempDirectory("backend-uploads"));
        s.createContext("/", b::handle);
        s.setExecutor(pool);
        s.start();
        return b;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    /** Raw JSON bodies accepted at POST /api/push/register, in order. */
    public List<String> registrations() { return registrations; }
    /** Names of stored uploads, in order; the files are in uploadDir(). */
    public List<String> uploads() { return uploads; }
    public Path uploadDir() { return uploadDir; }

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int code;
        try {
            code = route(ex, method, path);
        } catch (Exception e) {
            code = 500;
            try { send(ex, 500, "text/plain", ("error: " + e).getBytes(UTF_8)); }
            catch (Exception ignored) { } // headers may already be out
        } finally {
            ex.close();
        }
        System.out.println(method + " " + path + " " + code);
    }

    private int route(HttpExchange ex, String method, String path) throws IOException {
        if (method.equals("GET") || method.equals("HEAD")) return serveFile(ex, path);
        if (!method.equals("POST")) return send(ex, 405, "text/plain", new byte[0]);
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/api/push/register")) return register(ex, new String(body, UTF_8));
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = type != null && type.toLowerCase().startsWith("multipart/form-data");
        if (multipart || path.equals("/api/upload")) return upload(ex, type, body);
        return send(ex, 404, "text/plain", NOT_FOUND);
    }

    private int serveFile(HttpExchange ex, String path) throws IOException {
        String rel = path.replaceFirst("^/+", "");
        if (rel.isEmpty() || rel.endsWith("/")) rel += "index.html";
        Path f = dataDir.resolve(rel).normalize();
        if (!f.startsWith(dataDir) || !Files.isRegularFile(f)) return send(ex, 404, "text/plain", NOT_FOUND);
        String n = f.getFileName().toString().toLowerCase();
        String type = n.endsWith(".html") ? "text/html; charset=utf-8"
                : n.endsWith(".json") ? "application/json"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        return send(ex, 200, type, Files.readAllBytes(f));
    }

    private int register(HttpExchange ex, String json) throws IOException {
        Matcher m = TOKEN.matcher(json);
        if (!m.find() || m.group(1).isEmpty()) return sendJson(ex, 400, "{\"ok\":false,\"error\":\"token\"}");
        registrations.add(json);
        return sendJson(ex, 200, "{\"ok\":true}");
    }

    /** Stores the first part that has a filename; 400 when there is none. */
    private int upload(HttpExchange ex, String type, byte[] body) throws IOException {
        Matcher b = BOUNDARY.matcher(type == null ? "" : type);
        // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets.
        String s = new String(body, ISO_8859_1);
        String delim = b.find() ? "--" + (b.group(1) != null ? b.group(1) : b.group(2)) : null;
        int at = delim == null ? -1 : s.indexOf(delim);
        while (at >= 0) {
            int hEnd = s.indexOf("\r\n\r\n", at); // part = delimiter line, headers, CRLF CRLF, bytes
            int next = hEnd < 0 ? -1 : s.indexOf("\r\n" + delim, hEnd + 4);
            if (next < 0) break;
            Matcher fn = FILENAME.matcher(new String(s.substring(at, hEnd).getBytes(ISO_8859_1), UTF_8));
            if (fn.find()) {
                String name = fn.group(1).replaceAll(".*[/\\\\]", ""); // last segment: no / \ or "
                if (name.isEmpty() || name.matches("\\.+")) break;
                byte[] data = Arrays.copyOfRange(body, hEnd + 4, next);
                Files.write(uploadDir.resolve(name), data);
                uploads.add(name);
                return sendJson(ex, 200, "{\"name\":\"" + name + "\",\"size\":" + data.length + "}");
            }
            at = next + 2;
        }
        return sendJson(ex, 400, "{\"ok\":false,\"error\":\"file\"}");
    }

    private static int sendJson(HttpExchange ex, int code, String json) throws IOException {
        return send(ex, code, "application/json", json.getBytes(UTF_8));
    }

    /** Sends code and body; HEAD gets the headers (with Content-Length) only. */
    private static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) ex.getResponseBody().write(body);
        return code;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        Backend b = start(port, Path.of(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Backend listening on http://127.0.0.1:" + b.port() + "/ data " + b.dataDir);
    }
}
