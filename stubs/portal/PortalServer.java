/*
 * Stand-in for the school portal's server (the real one can't be had here); not the real portal.
 * It answers only what the app calls: any page path with a small HTML page and a session cookie,
 * and the signed POSTs of DeviceTokenApi to api/device_token/register, logout and delete.
 *
 * Run: java stubs/portal/PortalServer.java PORT SIGNING_SECRET
 * It listens on 127.0.0.1:PORT; SIGNING_SECRET is the value the app is built with
 * (DeviceTokenApi.SIGNING_SECRET).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PortalServer {
    private static final String API = "/api/device_token/";
    private static final String[] FIELDS = {"user_id", "role", "token", "ts", "sig"};

    /** token -> "user_id|role|logged_in" */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static int port;
    private static byte[] secret;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/portal/PortalServer.java PORT SIGNING_SECRET");
            System.exit(2);
        }
        port = Integer.parseInt(args[0]);
        secret = args[1].getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PortalServer::handle);
        server.start();
        System.out.println("portal stand-in on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod()) && path.startsWith(API)) {
                deviceToken(exchange, path.substring(API.length()));
            } else {
                page(exchange, path);
            }
        } catch (Exception e) {
            reply(exchange, 500, "application/json", "{\"ok\":false,\"error\":\"" + e + "\"}");
        }
    }

    private static void page(HttpExchange exchange, String path) throws IOException {
        String html = "<!DOCTYPE html><html><head><title>Portal " + path + "</title></head><body>"
                + "<h1>Portal page " + path + "</h1><ul>"
                + "<li><a href=\"/app/app/logintype\">Login type</a></li>"
                + "<li><a href=\"/parent/parents/dashboard/1\">Parent dashboard</a></li>"
                + "<li><a href=\"/admin/admin/dashboard/1\">Staff dashboard</a></li>"
                + "<li><a href=\"/user/user/dashboard/1\">Student dashboard</a></li>"
                + "<li><a href=\"/user/notification\">Notifications</a></li>"
                + "<li><a href=\"http://localhost:" + port + "/user/user/profile\">Profile (localhost)</a></li>"
                + "</ul></body></html>";
        if (!exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()).toString().contains("portal_session=")) {
            exchange.getResponseHeaders().add("Set-Cookie", "portal_session=" + UUID.randomUUID() + "; Path=/");
        }
        reply(exchange, 200, "text/html; charset=utf-8", html);
    }

    private static void deviceToken(HttpExchange exchange, String action) throws Exception {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("POST " + API + action + " " + form);
        for (String field : FIELDS) {
            if (form.getOrDefault(field, "").isEmpty()) {
                reply(exchange, 400, "application/json", "{\"ok\":false,\"error\":\"missing " + field + "\"}");
                return;
            }
        }
        String expected = sign(form.get("user_id") + "|" + form.get("role") + "|" + form.get("token") + "|" + form.get("ts"));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), form.get("sig").getBytes(StandardCharsets.UTF_8))) {
            reply(exchange, 403, "application/json", "{\"ok\":false,\"error\":\"bad signature\"}");
            return;
        }
        String token = form.get("token");
        String account = form.get("user_id") + "|" + form.get("role");
        switch (action) {
            case "register": TOKENS.put(token, account + "|logged_in"); break;
            case "logout": TOKENS.computeIfPresent(token, (t, v) -> v.replace("|logged_in", "|logged_out")); break;
            case "delete": TOKENS.remove(token); break;
            default:
                reply(exchange, 404, "application/json", "{\"ok\":false,\"error\":\"unknown action\"}");
                return;
        }
        System.out.println("tokens: " + TOKENS);
        reply(exchange, 200, "application/json", "{\"ok\":true,\"action\":\"" + action + "\"}");
    }

    private static String sign(String payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
