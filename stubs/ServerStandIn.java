// Stand-in for the SDK's servers (metadata, image host, results) on loopback: serves the files of its folder and keeps uploads.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's servers, on 127.0.0.1 only:
 * - the metadata server: GET /metadata/{appKey} serves the metadata document in {folder}/metadata/{appKey}
 *   (ETag = SHA-1 of the file; a matching If-None-Match gets 304);
 * - the image host: GET of any other path serves the file under {folder} (content type from the extension);
 * - the results server: a POST to any path is kept as {folder}/uploads/{n}.json, printed, and answered
 *   with {"received": n, "bytes": size}.
 * Start: java stubs/ServerStandIn.java <port (0 = any free one)> <folder>
 */
public class ServerStandIn implements AutoCloseable {
    public final File folder;
    public final List<String> uploads = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final PrintStream log;

    public ServerStandIn(int port, File folder, PrintStream log) throws IOException {
        this.folder = folder;
        this.log = log;
        new File(folder, "uploads").mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, http://127.0.0.1:{port}, to give the SDK. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Places a metadata document for an app key, as the server would publish it. */
    public void putMetadata(String appKey, String json) throws IOException {
        File file = new File(folder, "metadata/" + appKey);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            // Every method other than POST, HEAD and PUT included, is answered as a GET.
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] body = readAll(exchange.getRequestBody());
                String text = new String(body, StandardCharsets.UTF_8);
                int n;
                synchronized (uploads) {
                    uploads.add(text);
                    n = uploads.size();
                    Files.write(new File(folder, "uploads/" + n + ".json").toPath(), body);
                }
                log.println("upload " + n + " to " + path + " (" + body.length + " bytes): " + text);
                send(exchange, 200, "application/json", ("{\"received\":" + n + ",\"bytes\":" + body.length + "}")
                        .getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            File file = new File(folder, path).getCanonicalFile();
            if (!file.getPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
                log.println("GET " + path + " -> 404");
                send(exchange, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            String etag = "\"" + sha1(data) + "\"";
            // Only an exact match with a single tag counts. HTTP also allows a list of tags or *
            // in If-None-Match, and those get 200 here.
            boolean same = etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
            log.println("GET " + path + " -> " + (same ? 304 : 200) + " (" + data.length + " bytes)");
            send(exchange, same ? 304 : 200, contentType(file.getName()), same ? null : data, etag);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body, String etag) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (etag != null) {
            exchange.getResponseHeaders().set("ETag", etag);
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": case "gif": case "webp": case "bmp": return "image/" + ext;
            case "jpg": case "jpeg": return "image/jpeg";
            default: return name.contains(".") ? "application/octet-stream" : "application/json";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/ServerStandIn.java <port> <folder>");
            System.exit(2);
        }
        ServerStandIn s = new ServerStandIn(Integer.parseInt(args[0]), new File(args[1]).getAbsoluteFile(), System.out);
        System.out.println("serving " + s.folder + " at " + s.url());
    }
}
