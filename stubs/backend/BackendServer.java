// Stands in for the app's backend server: answers the app's requests from the small data set under backend/data/.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on 127.0.0.1. API answers are {"code":"0","msg":"","data":...}; pages, files and the
 * ad network's answer are sent as they are. Every instance keeps its own state (users, purchases, orders, marks).
 */
public class BackendServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    interface Route {
        Object handle(Req req) throws ApiError;
    }

    /** A failure answered in the envelope with its code and message. */
    static class ApiError extends Exception {
        final String code;

        ApiError(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** An answer sent as it is, without the envelope. */
    static class Raw {
        final int status;
        final String type;
        final byte[] body;

        Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Raw text(String type, String text) {
            return new Raw(200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Raw notFound() {
            return new Raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }

        /** A small HTML page; body is HTML already. */
        static Raw page(String title, String body) {
            return text("text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                    + "</title></head><body>" + body + "</body></html>");
        }

        static String esc(String s) {
            return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&#39;");
        }
    }

    /** One request: method, path without the leading '/', query and form parameters merged. */
    static class Req {
        final String method;
        final String path;
        final String body;
        final Map<String, String> params = new LinkedHashMap<>();
        final String host;
        final DataSet data;

        Req(HttpExchange ex, DataSet data) throws IOException {
            this.data = data;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            host = ex.getRequestHeaders().getFirst("Host");
            body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded") && !body.startsWith("{")) {
                parse(body);
            }
        }

        private void parse(String query) throws UnsupportedEncodingException {
            if (query == null) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) {
                    continue;
                }
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        String param(String key) {
            String value = params.get(key);
            return value == null || value.trim().isEmpty() ? null : value.trim();
        }

        String need(String key) throws ApiError {
            String value = param(key);
            if (value == null) {
                throw new ApiError("8001", "缺少参数 " + key);
            }
            return value;
        }

        long number(String key, long def) {
            try {
                return Long.parseLong(param(key));
            } catch (RuntimeException e) {
                return def;
            }
        }

        /** This server's address as the client reached it, e.g. http://127.0.0.1:8080/ */
        String base() {
            return "http://" + (host == null ? "127.0.0.1" : host) + "/";
        }

        /** A copy of the data with "{base}" replaced by this server's address (for absolute URLs). */
        JsonElement based(JsonElement e) {
            return JsonParser.parseString(GSON.toJson(e).replace("{base}", base()));
        }

        /** The account the request names (common parameter userId), or null. */
        JsonObject user() {
            String id = param("userId");
            return id == null ? null : data.users.get(id);
        }

        JsonObject needUser() throws ApiError {
            JsonObject user = user();
            if (user == null) {
                throw new ApiError("8100", "用户未登录");
            }
            return user;
        }
    }

    final DataSet data;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Route> prefixes = new LinkedHashMap<>();

    private BackendServer(int port) throws IOException {
        data = new DataSet();
        new BookHandlers(this);
        new UserHandlers(this);
        new AppHandlers(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0: a free port). */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend at " + server.url());
    }

    /** key: "GET api/x" for one method, "api/x" for any; a key ending in '/' matches every path below it. */
    void on(String key, Route route) {
        if (key.endsWith("/")) {
            prefixes.put(key, route);
        } else {
            routes.put(key, route);
        }
    }

    private Route find(Req req) {
        Route route = routes.get(req.method + " " + req.path);
        if (route == null) {
            route = routes.get(req.path);
        }
        for (Map.Entry<String, Route> e : prefixes.entrySet()) {
            if (route == null && req.path.startsWith(e.getKey())) {
                route = e.getValue();
            }
        }
        return route;
    }

    private void serve(HttpExchange ex) throws IOException {
        Raw raw;
        try {
            Req req = new Req(ex, data);
            Route route = find(req);
            if (route == null) {
                raw = Raw.notFound();
            } else {
                Object out;
                JsonObject envelope = new JsonObject();
                try {
                    synchronized (data) {
                        out = route.handle(req);
                    }
                    envelope.addProperty("code", "0");
                    envelope.addProperty("msg", "");
                } catch (ApiError e) {
                    out = null;
                    envelope.addProperty("code", e.code);
                    envelope.addProperty("msg", e.getMessage());
                }
                if (out instanceof Raw) {
                    raw = (Raw) out;
                } else {
                    envelope.add("data", out instanceof JsonElement ? (JsonElement) out : GSON.toJsonTree(out));
                    raw = Raw.text("application/json", GSON.toJson(envelope));
                }
            }
        } catch (Exception e) {
            raw = new Raw(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(raw.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
