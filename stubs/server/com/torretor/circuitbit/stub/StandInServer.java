// Stand-in for the app's backend, which cannot be had here: a small HTTP server on 127.0.0.1 that
// answers every link the app reads, from the data files in stubs/server/data and the request.
// Users are kept in memory. Every account it registers is answered as not active; only a test's
// own call of activate() makes one active.
package com.torretor.circuitbit.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private static final Path DIR = Paths.get("stubs", "server");
    private static final Path DATA = DIR.resolve("data");
    private static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Properties settings = new Properties();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final String base;
    private HttpServer server;
    private ExecutorService executor;

    private static class User {
        String name, mobile, country, code;
        LocalDateTime expiry = LocalDateTime.now();
        boolean active;
    }

    public StandInServer() throws IOException {
        try (InputStream in = new FileInputStream(DIR.resolve("server.properties").toFile())) {
            settings.load(in);
        }
        base = "http://127.0.0.1:" + settings.getProperty("port");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(settings.getProperty("port"))), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Changes a setting of server.properties while the server runs. */
    public void set(String name, String value) {
        settings.setProperty(name, value);
    }

    /** Test-only: marks a registered number active until the given time. */
    public void activate(String mobile, LocalDateTime expiry) {
        User user = users.get(mobile);
        user.active = true;
        user.expiry = expiry;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (Pattern.compile(settings.getProperty("slow")).matcher(exchange.getRequestURI().toString()).find()) {
                Thread.sleep(Long.parseLong(settings.getProperty("slow_ms")));
            }
            if (path.equals(settings.getProperty("links_path"))) {
                links(exchange);
            } else if (path.startsWith("/api/brands/")) {
                String file = path.substring("/api/brands/".length());
                if (!file.matches("[a-z]+\\.json")) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    sendJson(exchange, 200, new JSONObject(read("brands/" + file)));
                }
            } else if (path.equals("/api/recent_model")) {
                sendJson(exchange, 200, new JSONObject(read("recent_model.json")));
            } else if (path.equals("/api/status")) {
                status(exchange, query.getOrDefault("mobile", ""));
            } else if (path.equals("/api/login")) {
                login(exchange);
            } else if (path.equals("/api/profile")) {
                profile(exchange);
            } else if (path.equals("/api/find_ic")) {
                page(exchange, query, "ics.csv", new String[]{"ic_no", "ic_type", "brand", "model"}, false);
            } else if (path.equals("/api/test_point_isp")) {
                testPoints(exchange, query.getOrDefault("search", ""));
            } else if (path.equals("/api/uni_battery")) {
                JSONObject reply = new JSONObject().put("success", true).put("results", new JSONArray(
                        rows("batteries.csv", new String[]{"battery_model", "compatible_phones", "phone_count"}, query.getOrDefault("q", ""))));
                sendJson(exchange, 200, reply);
            } else if (path.equals("/api/uni_display")) {
                page(exchange, query, "displays.csv", new String[]{"display_model", "compatible_phones", "model_count"}, true);
            } else if (path.startsWith("/images/") && !path.contains("..")) {
                Path file = DATA.resolve(path.substring(1));
                if (Files.isRegularFile(file)) {
                    send(exchange, 200, "image/png", Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException | InterruptedException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void links(HttpExchange exchange) throws IOException, JSONException {
        String timestamp = exchange.getRequestHeaders().getFirst("X-Timestamp");
        String signature = exchange.getRequestHeaders().getFirst("X-Signature");
        String error = null;
        if (timestamp == null || signature == null || !signature.equals(hmac(timestamp))) {
            error = "Invalid signature";
        } else if (!timestamp.matches("\\d{1,12}")
                || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(timestamp)) > 300) {
            error = "Request expired";
        }
        if (error != null) {
            sendJson(exchange, 200, new JSONObject().put("error", error));
            return;
        }
        JSONObject links = new JSONObject()
                .put("recent_model", base + "/api/recent_model")
                .put("checkUserStatuso", base + "/api/status?mobile=")
                .put("Profile", base + "/api/profile")
                .put("login", base + "/api/login")
                .put("find_ic", base + "/api/find_ic")
                .put("test_point_isp", base + "/api/test_point_isp")
                .put("uni_battery", base + "/api/uni_battery")
                .put("uni_display", base + "/api/uni_display");
        for (String brand : new String[]{"infinix", "oppo", "samsung", "tecno", "vivo", "xiaomi"}) {
            links.put(brand, base + "/api/brands/" + brand + ".json");
        }
        sendJson(exchange, 200, links);
    }

    private String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(settings.getProperty("hmac_secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void status(HttpExchange exchange, String mobile) throws IOException, JSONException {
        User user = users.get(mobile);
        if (user == null) {
            sendJson(exchange, 200, new JSONObject().put("status", "error").put("message", "User not found"));
            return;
        }
        boolean active = user.active && user.expiry.isAfter(LocalDateTime.now());
        sendJson(exchange, 200, new JSONObject()
                .put("status", "success")
                .put("user_status", active ? "active" : "deactivated")
                .put("expiry_date", user.expiry.format(EXPIRY))
                .put("message", active ? "Your account is active" : "Your subscription is not active. Contact support to activate it."));
    }

    private void login(HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String message = null;
        if (!settings.getProperty("app_key").equals(body.optString("key"))) {
            message = "Invalid key";
        } else if (body.optString("name").trim().isEmpty() || body.optString("mobile").trim().isEmpty()) {
            message = "Name and mobile are required";
        }
        if (message != null) {
            sendJson(exchange, 200, new JSONObject().put("status", "error").put("message", message));
            return;
        }
        User user = users.computeIfAbsent(body.getString("mobile").trim(), m -> new User());
        user.mobile = body.getString("mobile").trim();
        user.name = body.getString("name").trim();
        user.country = body.optString("country");
        user.code = body.optString("code");
        sendJson(exchange, 200, new JSONObject().put("status", "success"));
    }

    private void profile(HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        User user = users.get(body.optString("mobile"));
        if (!settings.getProperty("app_key").equals(body.optString("key"))) {
            sendJson(exchange, 403, new JSONObject().put("message", "Invalid key"));
        } else if (user == null) {
            sendJson(exchange, 404, new JSONObject().put("message", "User not found"));
        } else {
            sendJson(exchange, 200, new JSONObject()
                    .put("result", user.name)
                    .put("mobilenum", "+" + user.code + " " + user.mobile)
                    .put("countrynm", user.country)
                    .put("image", base + "/images/profile.png"));
        }
    }

    private void testPoints(HttpExchange exchange, String search) throws IOException, JSONException {
        JSONArray images = new JSONArray();
        for (String line : read("test_points.csv").split("\n")) {
            String[] cells = line.split("\\|");
            if (cells[1].toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) {
                images.put(new JSONObject().put("image_url", cells[0]).put("image_title", cells[1]));
            }
        }
        sendJson(exchange, 200, new JSONObject().put("success", true).put("images", images));
    }

    /** Rows of a data file whose cells contain q, case-insensitively, as objects with the given fields. */
    private List<JSONObject> rows(String file, String[] fields, String q) throws IOException, JSONException {
        List<JSONObject> rows = new ArrayList<>();
        String needle = q.toLowerCase(Locale.ROOT);
        for (String line : read(file).split("\n")) {
            String[] cells = line.split("\\|");
            JSONObject row = new JSONObject();
            boolean match = false;
            for (int i = 0; i < fields.length; i++) {
                row.put(fields[i], cells[i]);
                match |= cells[i].toLowerCase(Locale.ROOT).contains(needle);
            }
            if (match) rows.add(row);
        }
        return rows;
    }

    private void page(HttpExchange exchange, Map<String, String> query, String file, String[] fields,
                      boolean withSuccess) throws IOException, JSONException {
        List<JSONObject> rows = rows(file, fields, query.getOrDefault("q", ""));
        int limit = Math.max(1, Integer.parseInt(query.getOrDefault("limit", "20")));
        int from = Math.min(rows.size(), (Math.max(1, Integer.parseInt(query.getOrDefault("page", "1"))) - 1) * limit);
        int to = Math.min(rows.size(), from + limit);
        JSONObject reply = new JSONObject()
                .put("results", new JSONArray(rows.subList(from, to)))
                .put("has_more", to < rows.size());
        if (withSuccess) reply.put("success", true);
        sendJson(exchange, 200, reply);
    }

    private String read(String file) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(file)), StandardCharsets.UTF_8).replace("{base}", base);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject body) throws IOException {
        send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
