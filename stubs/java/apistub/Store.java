// Stand-in for the app's API server: the data file plus the in-memory state of one run.
package apistub;

import com.google.gson.*;

import java.io.*;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;

/** Products, family-tree entries, reasons, users, sessions, votes and flags. Methods touching state are synchronized. */
final class Store {

    static final class Reason {
        String entry, sa, ax, name, parent, kind, unit, spec, author;
        int votes;
        final Map<String, Integer> userVotes = new HashMap<>();

        int total() {
            return votes + userVotes.values().stream().mapToInt(Integer::intValue).sum();
        }
    }

    record User(String id, String name) {}

    final JsonObject data;
    final String base;
    final Map<String, JsonObject> products = new LinkedHashMap<>(); // by name_url, in data order
    final Map<String, JsonObject> entries = new LinkedHashMap<>(); // every family-tree entry by name_url: {name, name_url, category}
    final Map<String, List<Reason>> reasons = new HashMap<>(); // by entry name_url
    final Map<String, User> users = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>(); // token -> user id
    final List<JsonObject> flags = new ArrayList<>();
    final List<JsonObject> articles = new ArrayList<>(); // newest first
    private final SecureRandom random = new SecureRandom();

    Store(String base) throws IOException {
        this.base = base;
        try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
            if (in == null) throw new IOException("apistub/data.json is not on the class path");
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("products")) products.put(str(e, "name_url"), e.getAsJsonObject());
        for (String key : new String[] {"products", "entries"})
            for (JsonElement e : data.getAsJsonArray(key))
                entries.put(str(e, "name_url"), obj("name", str(e, "name"), "name_url", str(e, "name_url"), "category", str(e, "category")));
        for (JsonElement e : data.getAsJsonArray("users")) users.put(str(e, "id"), new User(str(e, "id"), str(e, "name")));
        for (Map.Entry<String, JsonElement> en : data.getAsJsonObject("reasons").entrySet())
            for (JsonElement e : en.getValue().getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Reason r = newReason(en.getKey(), str(o, "sa"), str(o, "ax"), str(o, "added_by"), o.has("votes") ? o.get("votes").getAsInt() : 0);
                if (o.has("name")) r.name = str(o, "name");
                r.parent = str(o, "parent");
                r.kind = o.has("kind") ? str(o, "kind") : "boolean";
                r.unit = str(o, "unit");
                r.spec = str(o, "spec");
            }
        for (JsonElement e : data.getAsJsonArray("articles")) articles.add(e.getAsJsonObject());
        articles.sort(Comparator.comparing((JsonObject a) -> str(a, "date")).reversed());
    }

    // ---- helpers

    static String str(JsonElement o, String key) {
        JsonElement e = o == null ? null : o.getAsJsonObject().get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A JSON object from key, value pairs (String, Number, Boolean, JsonElement or null). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement j ? j : v instanceof Number n ? new JsonPrimitive(n)
                    : v instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static String slug(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-+|-+$", "");
    }

    private List<Reason> reasonsOf(String entry) {
        return reasons.computeIfAbsent(entry, k -> new ArrayList<>());
    }

    /** A boolean reason appended to the entry, named by a slug of its title that is unique in the entry. */
    private Reason newReason(String entry, String title, String details, String author, int votes) {
        List<Reason> list = reasonsOf(entry);
        Reason r = new Reason();
        String s = slug(title).isEmpty() ? "reason" : slug(title);
        r.name = s;
        for (int n = 2; find(list, r.name) != null; n++) r.name = s + "-" + n;
        r.entry = entry;
        r.sa = title;
        r.ax = details == null ? "" : details;
        r.author = author;
        r.votes = votes;
        r.kind = "boolean";
        list.add(r);
        return r;
    }

    private static Reason find(List<Reason> list, String name) {
        return list.stream().filter(r -> r.name.equals(name)).findFirst().orElse(null);
    }

    /** The entry named by key: its name_url, or its display name ignoring case. */
    private String entryKey(String key) {
        if (key == null || entries.containsKey(key)) return key;
        for (JsonObject e : entries.values()) if (str(e, "name").equalsIgnoreCase(key)) return str(e, "name_url");
        return null;
    }

    /** A reason by name, looked for in the entries named by keys; a product's key also covers its family tree. */
    private Reason findReason(String name, String... keys) {
        for (String key : keys) {
            String k = entryKey(key);
            if (k == null || name == null) continue;
            List<String> tree = new ArrayList<>(List.of(k));
            if (products.containsKey(k)) products.get(k).getAsJsonArray("familyTree").forEach(t -> tree.add(t.getAsString()));
            for (String t : tree) if (find(reasonsOf(t), name) != null) return find(reasonsOf(t), name);
        }
        return null;
    }

    // ---- users and sessions

    private JsonObject author(String userId) {
        User user = users.get(userId);
        return obj("name", user == null ? userId : user.name(), "profileImage", base + "/media/users/" + userId + ".png", "provider", "facebook");
    }

    /** The signed-in user as the comparison shows it (karma: the votes on the reasons the user added), or {} for nobody. */
    synchronized JsonObject userJson(String userId) {
        if (userId == null) return new JsonObject();
        int karma = reasons.values().stream().flatMap(List::stream).filter(r -> userId.equals(r.author)).mapToInt(Reason::total).sum();
        int threshold = data.has("downvoteKarma") ? data.get("downvoteKarma").getAsInt() : 10;
        JsonObject u = author(userId);
        u.addProperty("karma", karma);
        u.addProperty("downvotePermission", karma >= threshold);
        return u;
    }

    synchronized User user(String id) {
        return users.get(id);
    }

    synchronized String userFor(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Signs in the user with this id (created on first sight) and returns a new session token. */
    synchronized String login(String id) {
        users.computeIfAbsent(id, k -> new User(k, "User " + k));
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 4; i++) token.append(String.format("%08x", random.nextInt()));
        sessions.put(token.toString(), id);
        return token.toString();
    }

    // ---- suggestions and comparisons

    /** Products whose name contains the text (or every word of it), best first, at most 10. */
    JsonArray suggestions(String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : q.isEmpty() ? List.<JsonObject>of() : products.values()) {
            String n = str(p, "name").toLowerCase(Locale.ROOT);
            boolean wordPrefix = false, allWords = true;
            for (String w : n.split("\\s+")) wordPrefix |= w.startsWith(q);
            for (String w : q.split("\\s+")) allWords &= n.contains(w);
            double score = n.equals(q) ? 1.0 : n.startsWith(q) ? 0.8 : wordPrefix ? 0.6 : n.contains(q) ? 0.4 : allWords ? 0.3 : -1;
            float relevance = (float) (Math.round((score + 0.2 * q.length() / n.length()) * 1000) / 1000.0);
            if (score >= 0) found.add(obj("name", str(p, "name"), "name_url", str(p, "name_url"), "hit", n.equals(q), "relevanceFactor", relevance));
        }
        found.sort(Comparator.comparingDouble((JsonObject s) -> -s.get("relevanceFactor").getAsFloat()).thenComparing(s -> str(s, "name")));
        JsonArray out = new JsonArray();
        found.stream().limit(10).forEach(out::add);
        return out;
    }

    synchronized JsonObject comparison(String lang, String a, String b, String userId) {
        JsonObject pa = products.get(a), pb = products.get(b);
        if (pa == null || pb == null) return null;
        JsonArray compareTo = new JsonArray(), rivals = new JsonArray();
        for (JsonObject p : products.values())
            if (str(p, "category").equals(str(pa, "category")) && p != pa && p != pb)
                compareTo.add(obj("name", str(p, "name"), "name_url", str(p, "name_url")));
        rivals.add(rival(pa, pb, userId));
        rivals.add(rival(pb, pa, userId));
        return obj("url", base + "/" + a + "-vs-" + b, "lang", lang, "countryCode", lang, "compareTo", compareTo,
                "labels", data.getAsJsonObject("labels").deepCopy(), "user", userJson(userId), "rivals", rivals);
    }

    private JsonObject rival(JsonObject p, JsonObject adversary, String userId) {
        String name = str(p, "name"), url = str(p, "name_url"), category = str(p, "category");
        JsonArray list = new JsonArray(), tree = new JsonArray();
        int pro = 0;
        for (JsonElement t : p.getAsJsonArray("familyTree")) {
            JsonObject entry = entries.get(t.getAsString());
            tree.add(entry.deepCopy());
            for (Reason r : reasonsOf(t.getAsString())) {
                JsonObject o = obj("sa", r.sa, "ax", r.ax, "name", r.name, "parent", r.parent, "kind", r.kind, "unit", r.unit);
                if (!"boolean".equals(r.kind)) {
                    JsonArray values = new JsonArray();
                    values.add(spec(p, r.spec));
                    values.add(spec(adversary, r.spec));
                    o.add("values", values);
                }
                o.addProperty("votes", r.total());
                o.addProperty("voteByUser", userId == null ? 0 : r.userVotes.getOrDefault(userId, 0));
                o.add("source", entry.deepCopy());
                if (r.author != null) o.add("added_by", author(r.author));
                list.add(o);
                if (r.parent == null) pro++;
            }
        }
        JsonObject pic = p.getAsJsonObject("picture");
        boolean fullscreen = pic.get("fullscreen").getAsBoolean();
        JsonObject set = obj("jpg", "/" + category + "/" + url + ".jpg");
        if (!fullscreen) set.addProperty("mask", "/" + category + "/" + url + "-mask.png");
        JsonObject picture = obj("set", set, "copyright", str(pic, "copyright"), "fullscreen", fullscreen,
                "proportional", pic.get("proportional"), "width", pic.get("width"), "height", pic.get("height"));
        return obj("name", name, "name_url", url, "model", str(p, "model"), "category", category, "proHead", "Why " + name + " is better",
                "proTitle", pro + " reasons why " + name + " is better than " + str(adversary, "name"), "pro", pro,
                "reasons", list, "familyTree", tree, "picture", picture);
    }

    private static String spec(JsonObject p, String key) {
        JsonElement v = key == null ? null : p.getAsJsonObject("specs").get(key);
        if (v == null || v.isJsonNull()) return "-";
        return v.getAsJsonPrimitive().isNumber() ? new BigDecimal(v.getAsString()).stripTrailingZeros().toPlainString() : v.getAsString();
    }

    // ---- reasons: add, vote, flag, remove, permission

    /** {"newReason":true,"name"} when added, {"error":"same title"} for a title the entry has; null for an unknown entry. */
    synchronized JsonObject addReason(String userId, String rival, String title, String details) {
        String key = entryKey(rival);
        if (key == null) return null;
        if (reasonsOf(key).stream().anyMatch(r -> r.sa.equalsIgnoreCase(title.trim()))) return obj("error", "same title");
        return obj("newReason", true, "name", newReason(key, title.trim(), details, userId, 1).name);
    }

    /** Moves the user's vote one step (kept in -1..1) and returns the reason's new total, or null for an unknown reason. */
    synchronized Integer vote(String userId, String sname, boolean up, String... keys) {
        Reason r = findReason(sname, keys);
        if (r == null) return null;
        r.userVotes.merge(userId, up ? 1 : -1, (a, b) -> Math.max(-1, Math.min(1, a + b)));
        return r.total();
    }

    synchronized int flag(String userId, String name, String countryCode, String... keys) {
        Reason r = findReason(name, keys);
        if (r != null) flags.add(obj("reason", r.name, "source", r.entry, "user", userId, "countryCode", countryCode));
        return r == null ? 404 : 200;
    }

    synchronized int remove(String userId, String name, String rival) {
        Reason r = findReason(name, rival);
        if (r == null) return 404;
        if (!userId.equals(r.author)) return 403;
        reasonsOf(r.entry).remove(r);
        return 200;
    }

    synchronized JsonObject permission(String userId, String name, String rival) {
        Reason r = findReason(name, rival);
        boolean added = r != null && r.author != null;
        return obj("deletable", added, "hasPermission", added && r.author.equals(userId));
    }

    // ---- articles and lookups for media

    JsonArray articlePage(int page) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, (page - 1) * 20); page >= 1 && i < Math.min(articles.size(), page * 20); i++) {
            JsonObject a = articles.get(i);
            out.add(obj("title", str(a, "title"), "description", str(a, "description"), "url", "blog/" + str(a, "slug"),
                    "pics", a.getAsJsonArray("pics").deepCopy()));
        }
        return out;
    }

    JsonObject article(String slug) {
        return articles.stream().filter(a -> str(a, "slug").equals(slug)).findFirst().orElse(null);
    }

    JsonObject articlePicture(String name) {
        for (JsonObject a : articles)
            for (JsonElement p : a.getAsJsonArray("pics")) if (str(p, "name").equals(name)) return p.getAsJsonObject();
        return null;
    }

    JsonObject productByModel(String model) {
        return products.values().stream().filter(p -> str(p, "model").equals(model)).findFirst().orElse(null);
    }
}
