// Stand-in for the app's API server: the data file plus the in-memory state of one run.
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Products, family-tree entries, reasons, users, sessions, votes and flags. All methods are synchronized. */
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
    /** Products by name_url, in data order. */
    final Map<String, JsonObject> products = new LinkedHashMap<>();
    /** Every family-tree entry (products and the extra entries) by name_url: {name, name_url, category}. */
    final Map<String, JsonObject> entries = new LinkedHashMap<>();
    final Map<String, List<Reason>> reasons = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final List<JsonObject> flags = new ArrayList<>();
    final List<JsonObject> articles = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    Store(String base) throws IOException {
        this.base = base;
        try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
            if (in == null) throw new IOException("apistub/data.json is not on the class path");
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            products.put(str(p, "name_url"), p);
            entries.put(str(p, "name_url"), entryOf(p));
        }
        for (JsonElement e : data.getAsJsonArray("entries")) entries.put(str(e.getAsJsonObject(), "name_url"), entryOf(e.getAsJsonObject()));
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(str(u, "id"), new User(str(u, "id"), str(u, "name")));
        }
        for (Map.Entry<String, JsonElement> en : data.getAsJsonObject("reasons").entrySet()) {
            List<Reason> list = reasonsOf(en.getKey());
            for (JsonElement e : en.getValue().getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Reason r = new Reason();
                r.entry = en.getKey();
                r.sa = str(o, "sa");
                r.ax = str(o, "ax");
                r.name = o.has("name") ? str(o, "name") : uniqueSlug(list, r.sa);
                r.parent = str(o, "parent");
                r.kind = o.has("kind") ? str(o, "kind") : "boolean";
                r.unit = str(o, "unit");
                r.spec = str(o, "spec");
                r.author = str(o, "added_by");
                r.votes = o.has("votes") ? o.get("votes").getAsInt() : 0;
                list.add(r);
            }
        }
        for (JsonElement e : data.getAsJsonArray("articles")) articles.add(e.getAsJsonObject());
        articles.sort(Comparator.comparing((JsonObject a) -> str(a, "date")).reversed());
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String slug(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-+|-+$", "");
    }

    private static JsonObject entryOf(JsonObject o) {
        JsonObject e = new JsonObject();
        e.addProperty("name", str(o, "name"));
        e.addProperty("name_url", str(o, "name_url"));
        e.addProperty("category", str(o, "category"));
        return e;
    }

    private List<Reason> reasonsOf(String entry) {
        return reasons.computeIfAbsent(entry, k -> new ArrayList<>());
    }

    private static String uniqueSlug(List<Reason> list, String title) {
        String s = slug(title), name = s.isEmpty() ? "reason" : s;
        for (int n = 2; find(list, name) != null; n++) name = (s.isEmpty() ? "reason" : s) + "-" + n;
        return name;
    }

    private static Reason find(List<Reason> list, String name) {
        for (Reason r : list) if (r.name.equals(name)) return r;
        return null;
    }

    /** The entry named by key: its name_url, or its display name ignoring case. */
    private String entryKey(String key) {
        if (key == null) return null;
        if (entries.containsKey(key)) return key;
        for (JsonObject e : entries.values()) if (str(e, "name").equalsIgnoreCase(key)) return str(e, "name_url");
        return null;
    }

    /** A reason by name, looked for in the entries named by keys (a product key also covers its family tree). */
    private Reason findReason(String name, String... keys) {
        if (name == null) return null;
        for (String key : keys) {
            String k = entryKey(key);
            if (k == null) continue;
            Reason r = find(reasonsOf(k), name);
            if (r != null) return r;
            if (products.containsKey(k))
                for (JsonElement t : products.get(k).getAsJsonArray("familyTree"))
                    if ((r = find(reasonsOf(t.getAsString()), name)) != null) return r;
        }
        return null;
    }

    // ---- users and sessions

    String avatar(String userId) {
        return base + "/media/users/" + userId + ".png";
    }

    private JsonObject author(String userId) {
        JsonObject u = new JsonObject();
        User user = users.get(userId);
        u.addProperty("name", user == null ? userId : user.name());
        u.addProperty("profileImage", avatar(userId));
        u.addProperty("provider", "facebook");
        return u;
    }

    synchronized int karma(String userId) {
        int k = 0;
        for (List<Reason> list : reasons.values()) for (Reason r : list) if (userId.equals(r.author)) k += r.total();
        return k;
    }

    /** The signed-in user as the comparison shows it, or {} for nobody. */
    synchronized JsonObject userJson(String userId) {
        if (userId == null) return new JsonObject();
        JsonObject u = author(userId);
        int karma = karma(userId);
        u.addProperty("karma", karma);
        u.addProperty("downvotePermission", karma >= (data.has("downvoteKarma") ? data.get("downvoteKarma").getAsInt() : 10));
        return u;
    }

    synchronized String userFor(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Signs in the user with this id (created on first sight) and returns a new session token. */
    synchronized String login(String id) {
        users.computeIfAbsent(id, k -> new User(k, "User " + k));
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        sessions.put(token.toString(), id);
        return token.toString();
    }

    // ---- suggestions and comparisons

    synchronized JsonArray suggestions(String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        if (q.isEmpty()) return new JsonArray();
        for (JsonObject p : products.values()) {
            String n = str(p, "name").toLowerCase(Locale.ROOT);
            boolean wordPrefix = false, allWords = true;
            for (String w : n.split("\\s+")) wordPrefix |= w.startsWith(q);
            for (String w : q.split("\\s+")) allWords &= n.contains(w);
            double score = n.equals(q) ? 1.0 : n.startsWith(q) ? 0.8 : wordPrefix ? 0.6 : n.contains(q) ? 0.4 : allWords ? 0.3 : -1;
            if (score < 0) continue;
            JsonObject s = new JsonObject();
            s.addProperty("name", str(p, "name"));
            s.addProperty("name_url", str(p, "name_url"));
            s.addProperty("hit", n.equals(q));
            s.addProperty("relevanceFactor", (float) (Math.round((score + 0.2 * q.length() / n.length()) * 1000) / 1000.0));
            found.add(s);
        }
        found.sort(Comparator.comparingDouble((JsonObject s) -> -s.get("relevanceFactor").getAsFloat())
                .thenComparing(s -> str(s, "name")));
        JsonArray out = new JsonArray();
        found.stream().limit(10).forEach(out::add);
        return out;
    }

    synchronized JsonObject comparison(String lang, String a, String b, String userId) {
        JsonObject pa = products.get(a), pb = products.get(b);
        if (pa == null || pb == null) return null;
        JsonObject c = new JsonObject();
        c.addProperty("url", base + "/" + a + "-vs-" + b);
        c.addProperty("lang", lang);
        c.addProperty("countryCode", lang);
        JsonArray compareTo = new JsonArray();
        for (JsonObject p : products.values())
            if (str(p, "category").equals(str(pa, "category")) && !p.equals(pa) && !p.equals(pb)) {
                JsonObject s = new JsonObject();
                s.addProperty("name", str(p, "name"));
                s.addProperty("name_url", str(p, "name_url"));
                compareTo.add(s);
            }
        c.add("compareTo", compareTo);
        c.add("labels", data.getAsJsonObject("labels").deepCopy());
        c.add("user", userJson(userId));
        JsonArray rivals = new JsonArray();
        rivals.add(rival(pa, pb, userId));
        rivals.add(rival(pb, pa, userId));
        c.add("rivals", rivals);
        return c;
    }

    private JsonObject rival(JsonObject p, JsonObject adversary, String userId) {
        JsonObject r = new JsonObject();
        String name = str(p, "name"), url = str(p, "name_url"), category = str(p, "category");
        r.addProperty("name", name);
        r.addProperty("name_url", url);
        r.addProperty("model", str(p, "model"));
        r.addProperty("category", category);
        JsonArray list = new JsonArray(), tree = new JsonArray();
        int pro = 0;
        for (JsonElement t : p.getAsJsonArray("familyTree")) {
            JsonObject entry = entries.get(t.getAsString());
            tree.add(entry.deepCopy());
            for (Reason reason : reasonsOf(t.getAsString())) {
                list.add(reasonJson(reason, entry, p, adversary, userId));
                if (reason.parent == null) pro++;
            }
        }
        r.addProperty("proHead", "Why " + name + " is better");
        r.addProperty("proTitle", pro + " reasons why " + name + " is better than " + str(adversary, "name"));
        r.addProperty("pro", pro);
        r.add("reasons", list);
        r.add("familyTree", tree);
        JsonObject pic = p.getAsJsonObject("picture"), set = new JsonObject(), picture = new JsonObject();
        boolean fullscreen = pic.get("fullscreen").getAsBoolean();
        set.addProperty("jpg", "/" + category + "/" + url + ".jpg");
        if (!fullscreen) set.addProperty("mask", "/" + category + "/" + url + "-mask.png");
        picture.add("set", set);
        picture.addProperty("copyright", str(pic, "copyright"));
        picture.addProperty("fullscreen", fullscreen);
        picture.addProperty("proportional", pic.get("proportional").getAsBoolean());
        picture.add("width", pic.get("width"));
        picture.add("height", pic.get("height"));
        r.add("picture", picture);
        return r;
    }

    private JsonObject reasonJson(Reason reason, JsonObject entry, JsonObject p, JsonObject adversary, String userId) {
        JsonObject o = new JsonObject();
        o.addProperty("sa", reason.sa);
        o.addProperty("ax", reason.ax);
        o.addProperty("name", reason.name);
        o.addProperty("parent", reason.parent);
        o.addProperty("kind", reason.kind);
        o.addProperty("unit", reason.unit);
        if (!"boolean".equals(reason.kind)) {
            JsonArray values = new JsonArray();
            values.add(spec(p, reason.spec));
            values.add(spec(adversary, reason.spec));
            o.add("values", values);
        }
        o.addProperty("votes", reason.total());
        o.addProperty("voteByUser", userId == null ? 0 : reason.userVotes.getOrDefault(userId, 0));
        o.add("source", entry.deepCopy());
        if (reason.author != null) o.add("added_by", author(reason.author));
        return o;
    }

    private static String spec(JsonObject p, String key) {
        JsonElement v = key == null ? null : p.getAsJsonObject("specs").get(key);
        if (v == null || v.isJsonNull()) return "-";
        return v.getAsJsonPrimitive().isNumber() ? new BigDecimal(v.getAsString()).stripTrailingZeros().toPlainString() : v.getAsString();
    }

    // ---- reasons: add, vote, flag, remove, permission

    /** {"newReason":true,"name"} on success, {"error":...} otherwise; null for an unknown entry. */
    synchronized JsonObject addReason(String userId, String rival, String title, String details) {
        String key = entryKey(rival);
        if (key == null) return null;
        JsonObject answer = new JsonObject();
        List<Reason> list = reasonsOf(key);
        for (Reason r : list)
            if (r.sa.equalsIgnoreCase(title.trim())) {
                answer.addProperty("error", "same title");
                return answer;
            }
        Reason r = new Reason();
        r.entry = key;
        r.sa = title.trim();
        r.ax = details == null ? "" : details;
        r.name = uniqueSlug(list, r.sa);
        r.kind = "boolean";
        r.author = userId;
        r.votes = 1;
        list.add(r);
        answer.addProperty("newReason", true);
        answer.addProperty("name", r.name);
        return answer;
    }

    /** The reason's new total, or null for an unknown reason. */
    synchronized Integer vote(String userId, String sname, boolean up, String... keys) {
        Reason r = findReason(sname, keys);
        if (r == null) return null;
        int v = r.userVotes.getOrDefault(userId, 0);
        r.userVotes.put(userId, up ? Math.min(1, v + 1) : Math.max(-1, v - 1));
        return r.total();
    }

    synchronized int flag(String userId, String name, String countryCode, String... keys) {
        Reason r = findReason(name, keys);
        if (r == null) return 404;
        JsonObject f = new JsonObject();
        f.addProperty("reason", r.name);
        f.addProperty("source", r.entry);
        f.addProperty("user", userId);
        f.addProperty("countryCode", countryCode);
        flags.add(f);
        return 200;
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
        JsonObject o = new JsonObject();
        o.addProperty("deletable", r != null && r.author != null);
        o.addProperty("hasPermission", r != null && r.author != null && r.author.equals(userId));
        return o;
    }

    // ---- articles

    JsonArray articlePage(int page) {
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * 20; page >= 1 && i < Math.min(articles.size(), page * 20); i++) {
            JsonObject a = articles.get(i), o = new JsonObject();
            o.addProperty("title", str(a, "title"));
            o.addProperty("description", str(a, "description"));
            o.addProperty("url", "blog/" + str(a, "slug"));
            o.add("pics", a.getAsJsonArray("pics").deepCopy());
            out.add(o);
        }
        return out;
    }

    JsonObject article(String slug) {
        for (JsonObject a : articles) if (str(a, "slug").equals(slug)) return a;
        return null;
    }

    JsonObject articlePicture(String name) {
        for (JsonObject a : articles)
            for (JsonElement p : a.getAsJsonArray("pics")) if (str(p.getAsJsonObject(), "name").equals(name)) return p.getAsJsonObject();
        return null;
    }

    synchronized String userName(String id) {
        User u = users.get(id);
        return u == null ? null : u.name();
    }

    synchronized boolean hasUser(String id) {
        return users.containsKey(id);
    }

    JsonObject productByModel(String model) {
        for (JsonObject p : products.values()) if (str(p, "model").equals(model)) return p;
        return null;
    }

    /** The product's place in the data, used to give each product its own colour. */
    int indexOf(JsonObject p) {
        return new ArrayList<>(products.values()).indexOf(p);
    }
}
