package io.renrador.bacmeter.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's web service (the real one is not here), on 127.0.0.1. Sign-in is a plain
 * stand-in over the accounts it is given: login hands out a bearer token, forgot-password records
 * a reset token (printed to standard output and readable with resetToken) and reset-password
 * checks it. Test results are kept for real per account: an upload URL on this server, the PUT of
 * the video to it, saving, listing and getting results. Every test-results call needs a valid
 * bearer token, or it gets 401. JSON keys are those of the app's data/model classes.
 */
public final class WebServiceStub {

    private static final class Account {
        final int id;
        final String email;
        final String name;
        String password;

        Account(int id, String email, String password, String name) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.name = name;
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> resetTokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> results = new ArrayList<>();

    public WebServiceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, error("Server error: " + e));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** The base URL the app takes through the bacmeter.baseUrl system property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public WebServiceStub addAccount(String email, String password, String name) {
        accounts.put(email, new Account(accounts.size() + 1, email, password, name));
        return this;
    }

    public String resetToken(String email) {
        return resetTokens.get(email);
    }

    public byte[] upload(String videoPath) {
        return uploads.get(videoPath);
    }

    public synchronized List<Map<String, Object>> results() {
        return new ArrayList<>(results);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("PUT") && path.startsWith("/uploads/")) {
            uploads.put("videos/" + path.substring("/uploads/".length()), exchange.getRequestBody().readAllBytes());
            send(exchange, 200, null);
            return;
        }
        JsonObject body = method.equals("POST") ? readJson(exchange) : new JsonObject();
        switch (method + " " + path) {
            case "POST /api/login":
                login(exchange, body);
                return;
            case "POST /api/forgot-password":
                forgotPassword(exchange, body);
                return;
            case "POST /api/reset-password":
                resetPassword(exchange, body);
                return;
            default:
                break;
        }
        if (!path.startsWith("/api/test-results")) {
            send(exchange, 404, error("Not found"));
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
        if (account == null) {
            send(exchange, 401, error("Unauthenticated."));
            return;
        }
        if (method.equals("POST") && path.equals("/api/test-results/upload-url")) {
            uploadUrl(exchange, body);
        } else if (method.equals("POST") && path.equals("/api/test-results")) {
            saveResult(exchange, body, account);
        } else if (method.equals("GET") && path.equals("/api/test-results")) {
            listResults(exchange, account);
        } else if (method.equals("GET") && path.startsWith("/api/test-results/")) {
            getResult(exchange, path.substring("/api/test-results/".length()), account);
        } else {
            send(exchange, 404, error("Not found"));
        }
    }

    private void login(HttpExchange exchange, JsonObject body) throws IOException {
        Account account = accounts.get(text(body, "email"));
        if (account == null || !account.password.equals(text(body, "password"))) {
            Map<String, Object> refused = error("These credentials do not match our records.");
            refused.put("errors", Map.of("email", List.of("These credentials do not match our records.")));
            send(exchange, 422, refused);
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", account.id);
        user.put("email", account.email);
        user.put("name", account.name);
        user.put("subscription_active", true);
        Map<String, Object> response = ok("Logged in.");
        response.put("token", token);
        response.put("user", user);
        send(exchange, 200, response);
    }

    private void forgotPassword(HttpExchange exchange, JsonObject body) throws IOException {
        String email = text(body, "email");
        if (!accounts.containsKey(email)) {
            send(exchange, 404, error("We can't find a user with that email address."));
            return;
        }
        String token = UUID.randomUUID().toString().substring(0, 8);
        resetTokens.put(email, token);
        System.out.println("[web service stand-in] reset token for " + email + ": " + token);
        send(exchange, 200, ok("We have emailed your password reset token."));
    }

    private void resetPassword(HttpExchange exchange, JsonObject body) throws IOException {
        String email = text(body, "email");
        String password = text(body, "password");
        Account account = accounts.get(email);
        if (account == null || !text(body, "token").equals(resetTokens.get(email))) {
            send(exchange, 422, error("This password reset token is invalid."));
        } else if (password.isEmpty() || !password.equals(text(body, "password_confirmation"))) {
            send(exchange, 422, error("The password confirmation does not match."));
        } else {
            account.password = password;
            resetTokens.remove(email);
            send(exchange, 200, ok("Your password has been reset."));
        }
    }

    private void uploadUrl(HttpExchange exchange, JsonObject body) throws IOException {
        String extension = text(body, "file_extension");
        String file = UUID.randomUUID() + "." + extension;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("upload_url", baseUrl() + "uploads/" + file);
        data.put("method", "PUT");
        data.put("expires_at", Instant.now().plus(15, ChronoUnit.MINUTES).toString());
        data.put("file_path", "videos/" + file);
        data.put("video_path", "videos/" + file);
        data.put("headers", Map.of("Content-Type", "video/" + extension));
        Map<String, Object> response = ok("Upload URL created.");
        response.put("data", data);
        send(exchange, 200, response);
    }

    private synchronized void saveResult(HttpExchange exchange, JsonObject body, Account account) throws IOException {
        String now = Instant.now().toString();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", results.size() + 1);
        result.put("app_user_id", account.id);
        result.put("bac_reading", body.get("bac_reading").getAsFloat());
        result.put("test_datetime", text(body, "test_datetime"));
        result.put("location", nullable(body, "location"));
        result.put("notes", nullable(body, "notes"));
        result.put("video_path", nullable(body, "video_path"));
        result.put("serial_number", nullable(body, "serial_number"));
        result.put("status", uploads.containsKey(text(body, "video_path")) ? "complete" : "pending");
        result.put("created_at", now);
        result.put("updated_at", now);
        results.add(result);
        Map<String, Object> response = ok("Test result saved.");
        response.put("data", result);
        send(exchange, 201, response);
    }

    private synchronized void listResults(HttpExchange exchange, Account account) throws IOException {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> result : results) {
            if (result.get("app_user_id").equals(account.id)) {
                mine.add(0, result);
            }
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("current_page", 1);
        meta.put("from", mine.isEmpty() ? null : 1);
        meta.put("last_page", 1);
        meta.put("per_page", mine.size());
        meta.put("to", mine.size());
        meta.put("total", mine.size());
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("data", mine);
        page.put("meta", meta);
        Map<String, Object> response = ok(null);
        response.put("data", page);
        send(exchange, 200, response);
    }

    private synchronized void getResult(HttpExchange exchange, String id, Account account) throws IOException {
        for (Map<String, Object> result : results) {
            if (String.valueOf(result.get("id")).equals(id) && result.get("app_user_id").equals(account.id)) {
                Map<String, Object> response = ok(null);
                response.put("data", result);
                send(exchange, 200, response);
                return;
            }
        }
        send(exchange, 404, error("Test result not found."));
    }

    private static Map<String, Object> ok(String message) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("success", true);
        response.put("message", message);
        return response;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> response = new HashMap<>();
        response.put("success", false);
        response.put("message", message);
        return response;
    }

    private JsonObject readJson(HttpExchange exchange) {
        JsonObject json = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        return json == null ? new JsonObject() : json;
    }

    private static String text(JsonObject body, String key) {
        String value = nullable(body, key);
        return value == null ? "" : value;
    }

    private static String nullable(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }

    private void send(HttpExchange exchange, int code, Map<String, Object> json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
