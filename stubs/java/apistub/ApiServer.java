// Stand-in for the app's API server: a small local HTTP server that answers the app's requests from data.json.
package apistub;

import static apistub.Store.obj;
import static apistub.Store.str;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private record Resp(int code, String type, byte[] body, String cookie) {}

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;
    private final String url;
    private final Store store;

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            store = new Store(url);
        } catch (IOException | RuntimeException e) {
            server.stop(0);
            throw e;
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Binds 127.0.0.1 on the port (0 = a free one) and starts serving. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    // ---- plumbing

    private void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            r = route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            r = text(500, "server error: " + e);
        }
        try (ex; OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", r.type());
            if (r.cookie() != null) ex.getResponseHeaders().set("Set-Cookie", r.cookie());
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            out.write(r.body());
        }
    }

    private static Resp json(int code, JsonElement body) {
        // Non-ASCII characters are sent as \\u escapes so that no reader depends on a charset.
        StringBuilder sb = new StringBuilder();
        for (char c : body.toString().toCharArray()) sb.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return new Resp(code, "application/json", sb.toString().getBytes(StandardCharsets.US_ASCII), null);
    }

    private static Resp error(int code, String message) {
        return json(code, obj("error", message));
    }

    private static Resp code(int code) {
        return json(code, obj("code", code));
    }

    private static Resp text(int code, String body) {
        return new Resp(code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), null);
    }

    private static Resp bytes(String type, byte[] body) {
        return new Resp(200, type, body, null);
    }

    private static final Resp NOT_FOUND = text(404, "not found");

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (!part.isEmpty()) q.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
            }
        return q;
    }

    /** The session token from the Cookie header, read tolerantly ("session=abc; Path=/" works). */
    private static String sessionToken(Headers headers) {
        List<String> cookies = headers.get("Cookie");
        if (cookies != null)
            for (String cookie : cookies)
                for (String part : cookie.split(";")) {
                    String[] kv = part.split("=", 2);
                    if (kv.length == 2 && kv[0].trim().equals("session")) return kv[1].trim();
                }
        return null;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return JsonParser.parseString(s).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- routes

    private Resp route(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath();
        String[] s = (raw.startsWith("/") ? raw.substring(1) : raw).split("/", -1);
        for (int i = 0; i < s.length; i++) s[i] = decode(s[i]);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String user = store.userFor(sessionToken(ex.getRequestHeaders()));
        String route = ex.getRequestMethod() + " " + String.join("/", s);
        switch (ex.getRequestMethod() + " " + s[0]) {
            case "GET object": return route.equals("GET object") ? json(200, store.suggestions(q.get("q"))) : NOT_FOUND;
            case "GET permission": return route.equals("GET permission") ? json(200, store.permission(user, q.get("sname"), q.get("rival"))) : NOT_FOUND;
            case "GET api": return api(s, user);
            case "GET blog": return s.length == 2 ? blog(s[1]) : NOT_FOUND;
            case "GET media": return media(s);
            case "GET models": return models(s);
            default:
        }
        if (!List.of("POST auth", "POST reason", "POST reason/vote", "POST flag", "POST remove").contains(route)) return NOT_FOUND;
        JsonObject b = body(ex);
        if (b == null) return error(400, "expected a JSON object");
        String id = str(b, "id"), title = str(b, "a"), way = str(b, "way");
        switch (route) {
            case "POST auth":
                if (id == null || id.isBlank()) return error(400, "id missing");
                String token = store.login(id);
                Resp r = json(200, obj("userID", id, "name", store.user(id).name()));
                return new Resp(200, r.type(), r.body(), "session=" + token + "; Path=/");
            case "POST reason":
                if (user == null) return error(401, "not signed in");
                if (title == null || title.isBlank()) return error(400, "empty title");
                JsonObject answer = store.addReason(user, str(b, "rival"), title, str(b, "x"));
                return answer == null ? error(404, "unknown rival") : json(200, answer);
            case "POST reason/vote":
                if (user == null) return text(401, "not signed in");
                if (!"up".equals(way) && !"down".equals(way)) return text(400, "way must be up or down");
                Integer total = store.vote(user, str(b, "sname"), way.equals("up"), str(b, "source"), str(b, "rival"));
                return total == null ? text(404, "unknown reason") : text(200, String.valueOf(total));
            case "POST flag":
                return code(store.flag(user, str(b, "reasonName"), str(b, "country-code"), str(b, "rival"), str(b, "sourceName")));
            default: // POST remove
                return code(user == null ? 401 : store.remove(user, str(b, "prop"), str(b, "rival")));
        }
    }

    /** /api/landing/<lang>/<page> and /api/<lang>/<a>-vs-<b>. */
    private Resp api(String[] s, String user) {
        if (s.length == 4 && s[1].equals("landing"))
            return s[3].matches("\\d{1,6}") ? json(200, store.articlePage(Integer.parseInt(s[3]))) : NOT_FOUND;
        int vs = s.length == 3 ? s[2].indexOf("-vs-") : -1;
        if (vs < 0) return NOT_FOUND;
        JsonObject c = store.comparison(s[1], s[2].substring(0, vs), s[2].substring(vs + 4), user);
        return c == null ? NOT_FOUND : json(200, c);
    }

    private Resp blog(String slug) {
        JsonObject a = store.article(slug);
        if (a == null) return NOT_FOUND;
        String title = html(str(a, "title"));
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body><h1>"
                + title + "</h1>\n<p>" + html(str(a, "description")) + "</p></body></html>\n";
        return new Resp(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** /media/<category>/<name_url>.jpg|-mask.png, /media/00-blog-pics/00-post_width/<name>, /media/users/<id>.png. */
    private Resp media(String[] s) throws IOException {
        if (s.length == 4 && s[1].equals("00-blog-pics") && s[2].equals("00-post_width")) {
            JsonObject pic = store.articlePicture(s[3]);
            return pic == null ? NOT_FOUND
                    : bytes("image/jpeg", Media.solid(pic.get("w").getAsInt(), pic.get("h").getAsInt(), Media.colorOf(s[3]), "jpg"));
        }
        if (s.length != 3) return NOT_FOUND;
        if (s[1].equals("users") && s[2].endsWith(".png")) {
            String id = s[2].substring(0, s[2].length() - 4);
            return store.user(id) != null ? bytes("image/png", Media.avatar(id)) : NOT_FOUND;
        }
        boolean mask = s[2].endsWith("-mask.png");
        if (!mask && !s[2].endsWith(".jpg")) return NOT_FOUND;
        JsonObject p = store.products.get(s[2].substring(0, s[2].length() - (mask ? 9 : 4)));
        if (p == null || !s[1].equals(str(p, "category"))) return NOT_FOUND;
        JsonObject pic = p.getAsJsonObject("picture");
        int w = pic.get("width").getAsInt(), h = pic.get("height").getAsInt();
        if (!mask) return bytes("image/jpeg", Media.solid(w, h, Media.productColor(store, p), "jpg"));
        return pic.get("fullscreen").getAsBoolean() ? NOT_FOUND : bytes("image/png", Media.mask(w, h));
    }

    /** /models/<model>, /models/<model>/<model>.vasc, /models/<model>/materials, /models/<model>/<model>_diffuse.png. */
    private Resp models(String[] s) throws IOException {
        JsonObject p = s.length >= 2 ? store.productByModel(s[1]) : null;
        if (p == null || s.length > 3) return NOT_FOUND;
        String model = s[1];
        Color color = Media.productColor(store, p);
        if (s.length == 2) return json(200, Media.baseFile(model, color));
        if (s[2].equals("materials")) return json(200, Media.materials(model, color));
        if (s[2].equals(model + "_diffuse.png")) return bytes("image/png", Media.texture(color));
        if (!s[2].equals(model + ".vasc")) return NOT_FOUND;
        var box = p.getAsJsonArray("box");
        return text(200, Media.vasc(box.get(0).getAsFloat(), box.get(1).getAsFloat(), box.get(2).getAsFloat()));
    }
}
