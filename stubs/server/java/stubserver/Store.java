/*
 * Part of the stand-in for the app's server (in memory, for tests and the start command; see
 * StubServer). Holds the records (users, groups with members and roles, categories, pins with
 * their pictures/audios/videos, routes, drawings, posts, messages, comments, challenges with
 * missions and achievements, devices, locations, uploaded files) as JSON objects in the shape the
 * app parses, makes the changes the REST calls ask for, and pushes each change as its realtime
 * event on the group's channel "group.{id}".
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLConnection;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

final class Store {
    static final String FILES = "https://api.groupmap.example/files/";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /** A request that cannot be served; sent as {"error":{"code":code,"message":message}}. */
    static final class Failure extends RuntimeException {
        final int code;

        private static final long serialVersionUID = 1L;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * The fields of each kind besides id, created_at, updated_at and deleted_at, as the app's
     * parsers read them. A suffix gives the type: l long, d double, i int, b boolean, j JSON.
     */
    private static final Map<String, String[]> KINDS = new HashMap<>();
    /** Fields a create must bring. */
    private static final Map<String, String[]> REQUIRED = new HashMap<>();
    /** Fields only the server sets; on update also the ones that tie a record to its owner. */
    private static final Set<String> SERVER_SET = Set.of("user_id", "parent_id", "resource_type", "resource_id", "commentable_type", "commentable_id");
    private static final Set<String> FIXED = Set.of("group_id", "point_id", "challenge_id", "client_id");
    /** Kinds whose changes are pushed as realtime events. */
    private static final Set<String> EVENTS = Set.of("points", "routes", "drawings", "posts", "messages", "comments",
            "pictures", "audios", "videos", "locations", "challenges", "missions");
    private static final Map<String, String> ACTORS = Map.of("created", "creator", "updated", "updater", "deleted", "deleter", "shared", "sharer");
    private static final Set<String> PAGING = Set.of("page", "limit", "sort", "order");

    static {
        kind("users", "email", "phone", "username", "full_name", "gender", "birthday", "locale", "avatar");
        kind("groups", "category_id:l", "type", "name", "short_name", "description", "avatar");
        kind("categories", "emoji", "title");
        kind("points", "user_id:l", "group_id:l", "parent_id:l", "type", "title", "description", "emoji", "lat:d", "lng:d", "params");
        kind("routes", "user_id:l", "group_id:l", "parent_id:l", "title", "description", "tracking_duration:i", "color", "coordinates:j");
        kind("drawings", "user_id:l", "group_id:l", "parent_id:l", "filename", "tl_lat:d", "tl_lng:d", "tr_lat:d", "tr_lng:d", "bl_lat:d", "bl_lng:d");
        kind("posts", "user_id:l", "group_id:l", "title", "content", "cover");
        kind("messages", "user_id:l", "group_id:l", "is_announcement:b", "type", "content", "resource_type", "resource_id:l", "filename");
        kind("comments", "user_id:l", "commentable_type", "commentable_id:l", "content");
        kind("pictures", "point_id:l", "filename");
        kind("audios", "point_id:l", "filename");
        kind("videos", "point_id:l", "filename");
        kind("challenges", "user_id:l", "group_id:l", "title", "content", "cover", "expired_at");
        kind("missions", "challenge_id:l", "title", "content", "icon", "lat:d", "lng:d", "params");
        kind("achievements", "challenge_id:l", "title", "content", "cover");
        kind("devices", "user_id:l", "client_id", "manufacturer", "model", "platform", "platformVer", "fcmToken");
        kind("locations", "group_id:l", "user_id:l", "lat:d", "lng:d", "params");
        REQUIRED.put("groups", new String[]{"type", "name"});
        REQUIRED.put("points", new String[]{"group_id", "lat", "lng"});
        REQUIRED.put("routes", new String[]{"group_id"});
        REQUIRED.put("drawings", new String[]{"group_id", "filename"});
        REQUIRED.put("posts", new String[]{"group_id"});
        REQUIRED.put("messages", new String[]{"group_id", "type"});
        REQUIRED.put("comments", new String[]{"content"});
        REQUIRED.put("pictures", new String[]{"point_id", "filename"});
        REQUIRED.put("audios", new String[]{"point_id", "filename"});
        REQUIRED.put("videos", new String[]{"point_id", "filename"});
        REQUIRED.put("locations", new String[]{"group_id", "lat", "lng"});
        REQUIRED.put("missions", new String[]{"challenge_id"});
        REQUIRED.put("achievements", new String[]{"challenge_id"});
    }

    private static void kind(String name, String... fields) {
        KINDS.put(name, fields);
    }

    private final Map<String, TreeMap<Long, JsonObject>> tables = new HashMap<>();
    /** group id → user id → {role, muted}, in joining order. */
    private final Map<Long, Map<Long, JsonObject>> members = new HashMap<>();
    /** "missions:{id}:{user}" → {started_at, completed_at}; "achievements:{id}:{user}" → {received_at, redeemed_at}. */
    private final Map<String, JsonObject> progress = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Form.Upload> files = new HashMap<>();
    private final Map<String, Set<Long>> clients = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Where events go; null while the realtime side is not running. */
    volatile Realtime realtime;

    static String now() {
        return TIME.format(Instant.now());
    }

    private TreeMap<Long, JsonObject> table(String kind) {
        return tables.computeIfAbsent(kind, k -> new TreeMap<>());
    }

    // ---- reading ------------------------------------------------------------------------------

    /** The record, deleted or not; 404 when there is none. */
    synchronized JsonObject get(String kind, long id) {
        JsonObject o = KINDS.containsKey(kind) ? table(kind).get(id) : null;
        if (o == null) throw new Failure(404, "No " + singular(kind) + " " + id + ".");
        return o;
    }

    /** The record unless deleted; 404 otherwise. */
    synchronized JsonObject live(String kind, long id) {
        JsonObject o = get(kind, id);
        if (!o.get("deleted_at").isJsonNull()) throw new Failure(404, "No " + singular(kind) + " " + id + ".");
        return o;
    }

    synchronized List<JsonObject> rows(String kind, Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : table(kind).values()) {
            if (o.get("deleted_at").isJsonNull() && filter.test(o)) out.add(o);
        }
        return out;
    }

    synchronized List<JsonObject> all(String kind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : table(kind).values()) out.add(o.deepCopy());
        return out;
    }

    synchronized Long userOf(String token) {
        return tokens.get(token);
    }

    synchronized String token(long user) {
        live("users", user);
        for (Map.Entry<String, Long> e : tokens.entrySet()) {
            if (e.getValue() == user) return e.getKey();
        }
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), user);
        return token.toString();
    }

    synchronized JsonObject membership(long group, long user) {
        Map<Long, JsonObject> m = members.get(group);
        return m == null ? null : m.get(user);
    }

    synchronized void requireMember(long group, long user) {
        live("groups", group);
        if (membership(group, user) == null) throw new Failure(403, "Not a member of group " + group + ".");
    }

    synchronized Form.Upload file(String name) {
        return files.get(name);
    }

    synchronized Set<Long> memberIds(long group) {
        Map<Long, JsonObject> m = members.get(group);
        return m == null ? Collections.emptySet() : new LinkedHashSet<>(m.keySet());
    }

    /** What the presence channel tells others about a user. */
    synchronized JsonObject userInfo(long user) {
        JsonObject u = live("users", user), info = new JsonObject();
        for (String k : new String[]{"username", "full_name", "avatar_url"}) info.add(k, u.get(k));
        return info;
    }

    // ---- rendering ----------------------------------------------------------------------------

    /**
     * A copy of the record as the viewer sees it: a group with the viewer's role, a mission or
     * achievement with the viewer's progress, a pin with its pictures, audios and videos.
     */
    synchronized JsonObject view(String kind, JsonObject o, long viewer) {
        JsonObject v = o.deepCopy();
        long id = o.get("id").getAsLong();
        if (kind.equals("points")) {
            for (String media : new String[]{"pictures", "audios", "videos"}) {
                v.add(media, page(rows(media, r -> r.get("point_id").getAsLong() == id), Map.of()));
            }
        } else if (kind.equals("groups")) {
            JsonObject m = membership(id, viewer);
            v.add("role", m == null ? JsonNull.INSTANCE : m.get("role"));
            v.addProperty("muted", m != null && m.get("muted").getAsBoolean());
            v.add("status", JsonNull.INSTANCE);
        } else if (kind.equals("missions") || kind.equals("achievements")) {
            JsonObject p = progress.get(kind + ":" + id + ":" + viewer);
            for (String k : stamps(kind)) v.add(k, p == null ? JsonNull.INSTANCE : p.get(k));
        }
        return v;
    }

    /** One record with the lists the app reads along with it. */
    synchronized JsonObject detail(String kind, long id, Map<String, String> query, long viewer) {
        JsonObject o = get(kind, id), v = view(kind, o, viewer);
        switch (kind) {
            case "points":
                v.add("comments", page(comments("point", id), Map.of()));
                break;
            case "posts":
                v.add("comments", page(comments("post", id), Map.of()));
                break;
            case "challenges":
                v.add("missions", page(views("missions", rows("missions", r -> r.get("challenge_id").getAsLong() == id), viewer), Map.of()));
                v.add("achievements", page(views("achievements", rows("achievements", r -> r.get("challenge_id").getAsLong() == id), viewer), Map.of()));
                v.add("comments", page(comments("challenge", id), Map.of()));
                break;
            case "groups":
                // The group's lists come along only when the query names them (users, users[limit]=.., with=users,points).
                if (wants(query, "users")) v.add("users", page(groupUsers(id), Map.of()));
                for (String list : new String[]{"messages", "points", "routes", "drawings", "posts", "challenges"}) {
                    if (wants(query, list)) v.add(list, page(views(list, rows(list, r -> r.get("group_id").getAsLong() == id), viewer), Map.of()));
                }
                break;
            default:
        }
        return v;
    }

    private static boolean wants(Map<String, String> query, String name) {
        for (Map.Entry<String, String> e : query.entrySet()) {
            String k = e.getKey();
            if (k.equals(name) || k.startsWith(name + "[") || k.startsWith(name + ".")) return true;
            if (Arrays.asList(e.getValue().split(",")).contains(name)) return true;
        }
        return false;
    }

    private List<JsonObject> comments(String type, long id) {
        return rows("comments", r -> r.get("commentable_type").getAsString().equals(type) && r.get("commentable_id").getAsLong() == id);
    }

    synchronized List<JsonObject> views(String kind, List<JsonObject> rows, long viewer) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : rows) out.add(view(kind, o, viewer));
        return out;
    }

    synchronized List<JsonObject> groupUsers(long group) {
        live("groups", group);
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<Long, JsonObject> e : members.getOrDefault(group, Map.of()).entrySet()) {
            JsonObject u = live("users", e.getKey()).deepCopy();
            u.add("role", e.getValue().get("role"));
            out.add(u);
        }
        return out;
    }

    synchronized List<JsonObject> userGroups(long user) {
        live("users", user);
        return views("groups", rows("groups", g -> membership(g.get("id").getAsLong(), user) != null), user);
    }

    /** The missions a user has started, or the achievements a user has received, with the user's progress. */
    synchronized List<JsonObject> userProgress(String kind, long user) {
        live("users", user);
        String first = stamps(kind)[0];
        return views(kind, rows(kind, r -> {
            JsonObject p = progress.get(kind + ":" + r.get("id").getAsLong() + ":" + user);
            return p != null && !p.get(first).isJsonNull();
        }), user);
    }

    synchronized List<JsonObject> clientGroups(String client, long viewer) {
        Set<Long> ids = clients.getOrDefault(client, Set.of());
        return views("groups", rows("groups", g -> ids.contains(g.get("id").getAsLong())), viewer);
    }

    /**
     * One page in the shape PageList reads: {items, count, total, limit, sort, order, page}. The
     * query's page (from 1) and limit (default 20) pick the page, sort names a field and order is
     * asc or desc; any other key that names a field of the items keeps only the items whose field
     * has that value. Without page or limit (the lists inside a record) every item is on the page.
     */
    static JsonObject page(List<JsonObject> items, Map<String, String> query) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : items) {
            if (matches(o, query)) rows.add(o);
        }
        String sort = query.get("sort"), order = query.get("order");
        if (sort != null) rows.sort((a, b) -> compare(a.get(sort), b.get(sort)));
        if ("desc".equalsIgnoreCase(order)) Collections.reverse(rows);
        boolean paged = query.containsKey("page") || query.containsKey("limit");
        int limit = paged ? number(query.get("limit"), 20) : Math.max(rows.size(), 1);
        int page = paged ? number(query.get("page"), 1) : 1;
        int from = Math.min((page - 1) * limit, rows.size()), to = Math.min(from + limit, rows.size());
        JsonObject out = new JsonObject();
        JsonArray array = new JsonArray();
        rows.subList(from, to).forEach(array::add);
        out.add("items", array);
        out.addProperty("count", to - from);
        out.addProperty("total", rows.size());
        out.addProperty("limit", limit);
        out.add("sort", sort == null ? JsonNull.INSTANCE : new JsonPrimitive(sort));
        out.add("order", order == null ? JsonNull.INSTANCE : new JsonPrimitive(order));
        out.addProperty("page", page);
        return out;
    }

    private static int number(String text, int fallback) {
        try {
            int n = Integer.parseInt(text.trim());
            return n > 0 ? n : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean matches(JsonObject o, Map<String, String> query) {
        for (Map.Entry<String, String> e : query.entrySet()) {
            JsonElement v = PAGING.contains(e.getKey()) ? null : o.get(e.getKey());
            if (v == null || v.isJsonObject() || v.isJsonArray()) continue;
            if (!same(v, e.getValue())) return false;
        }
        return true;
    }

    private static boolean same(JsonElement v, String s) {
        if (v.isJsonNull()) return s.isEmpty() || s.equals("null");
        JsonPrimitive p = v.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean() == (s.equals("1") || s.equalsIgnoreCase("true"));
        if (p.isNumber()) {
            try {
                return p.getAsDouble() == Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return p.getAsString().equals(s);
    }

    private static int compare(JsonElement a, JsonElement b) {
        boolean noA = a == null || a.isJsonNull(), noB = b == null || b.isJsonNull();
        if (noA || noB) return Boolean.compare(!noA, !noB);
        JsonPrimitive x = a.getAsJsonPrimitive(), y = b.getAsJsonPrimitive();
        if (x.isNumber() && y.isNumber()) return Double.compare(x.getAsDouble(), y.getAsDouble());
        return x.getAsString().compareTo(y.getAsString());
    }

    // ---- changes ------------------------------------------------------------------------------

    /**
     * Creates a record from the fields sent. The server sets id, user_id (the caller), the
     * timestamps and, for a comment, what it is on (point_id, post_id or challenge_id). With
     * check, the caller must be a member of the group the record belongs to.
     */
    synchronized JsonObject create(String kind, Map<String, String> sent, long user, boolean check) {
        Map<String, String> values = renamed(kind, sent);
        for (String field : REQUIRED.getOrDefault(kind, new String[0])) {
            String v = values.get(field);
            if (v == null || v.isEmpty()) throw new Failure(422, "The " + field + " field is required.");
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", table(kind).isEmpty() ? 1 : table(kind).lastKey() + 1);
        for (String spec : KINDS.get(kind)) o.add(spec.split(":")[0], JsonNull.INSTANCE);
        assign(kind, o, values, SERVER_SET);
        if (o.has("user_id")) o.addProperty("user_id", user);
        if (kind.equals("comments")) {
            for (String type : new String[]{"point", "post", "challenge"}) {
                String target = values.get(type + "_id");
                if (target == null || target.isEmpty()) continue;
                o.addProperty("commentable_type", type);
                o.add("commentable_id", convert(type + "_id", "l", target));
                live(type + "s", o.get("commentable_id").getAsLong());
                break;
            }
            if (o.get("commentable_type").isJsonNull()) throw new Failure(422, "The point_id, post_id or challenge_id field is required.");
        }
        for (String parent : new String[]{"point", "challenge"}) {
            if (o.has(parent + "_id")) live(parent + "s", o.get(parent + "_id").getAsLong());
        }
        Long group = kind.equals("groups") ? null : scope(kind, o);
        if (group != null && check) requireMember(group, user);
        if (group != null) live("groups", group);
        String now = now();
        o.addProperty("created_at", now);
        o.addProperty("updated_at", now);
        o.add("deleted_at", JsonNull.INSTANCE);
        derive(o);
        table(kind).put(o.get("id").getAsLong(), o);
        publish(kind, "created", o, user);
        return o;
    }

    /** Changes the fields sent (a record keeps its owner and group), the caller being a member of its group. */
    synchronized JsonObject update(String kind, long id, Map<String, String> sent, long user) {
        JsonObject o = live(kind, id);
        Long group = scope(kind, o);
        if (group != null) requireMember(group, user);
        Set<String> fixed = new HashSet<>(SERVER_SET);
        fixed.addAll(FIXED);
        assign(kind, o, renamed(kind, sent), fixed);
        o.addProperty("updated_at", now());
        derive(o);
        publish(kind, "updated", o, user);
        return kind.equals("groups") ? view(kind, o, user) : o;
    }

    /** Soft delete: the record gets deleted_at, drops out of lists, and is returned. */
    synchronized JsonObject delete(String kind, long id, long user) {
        JsonObject o = live(kind, id);
        Long group = scope(kind, o);
        if (group != null) requireMember(group, user);
        o.addProperty("deleted_at", now());
        publish(kind, "deleted", o, user);
        return o;
    }

    /** Copies a pin, route or drawing into another group (the copy's parent_id is the original). */
    synchronized JsonObject share(String kind, long id, String groupId, long user) {
        JsonObject source = live(kind, id);
        if (groupId == null || groupId.isEmpty()) throw new Failure(422, "The group_id field is required.");
        long group = convert("group_id", "l", groupId).getAsLong();
        requireMember(group, user);
        JsonObject copy = source.deepCopy();
        String now = now();
        copy.addProperty("id", table(kind).lastKey() + 1);
        copy.addProperty("parent_id", id);
        copy.addProperty("group_id", group);
        copy.addProperty("user_id", user);
        copy.addProperty("created_at", now);
        copy.addProperty("updated_at", now);
        table(kind).put(copy.get("id").getAsLong(), copy);
        publish(kind, "shared", copy, user);
        return copy;
    }

    /** A new group; its creator is its owner. */
    synchronized JsonObject createGroup(Map<String, String> sent, long owner, long... others) {
        JsonObject g = create("groups", sent, owner, false);
        long id = g.get("id").getAsLong();
        members.put(id, new LinkedHashMap<>());
        enroll(id, owner, "owner");
        for (long other : others) enroll(id, other, "member");
        return view("groups", g, owner);
    }

    private void enroll(long group, long user, String role) {
        live("users", user);
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("muted", false);
        members.get(group).putIfAbsent(user, m);
    }

    private JsonObject member(long group, long user) {
        JsonObject u = live("users", user).deepCopy();
        JsonObject m = membership(group, user);
        u.add("role", m == null ? JsonNull.INSTANCE : m.get("role"));
        return u;
    }

    /** Adds a member: a user joins, or a member adds another user; a member already in is refused. */
    synchronized JsonObject join(long group, long user, long caller) {
        if (user != caller) requireMember(group, caller);
        live("groups", group);
        if (membership(group, user) != null) throw new Failure(409, "User " + user + " is already a member of group " + group + ".");
        enroll(group, user, "member");
        return member(group, user);
    }

    synchronized JsonObject setRole(long group, long user, String role, long caller) {
        requireMember(group, caller);
        if (role == null || role.isEmpty()) throw new Failure(422, "The role field is required.");
        JsonObject m = membership(group, user);
        if (m == null) throw new Failure(404, "User " + user + " is not a member of group " + group + ".");
        m.addProperty("role", role);
        return member(group, user);
    }

    /** Removes a member: a user leaves, or a member removes another user. Returns the user with the role they had. */
    synchronized JsonObject leave(long group, long user, long caller) {
        if (user != caller) requireMember(group, caller);
        JsonObject u = member(group, user);
        if (membership(group, user) == null) throw new Failure(404, "User " + user + " is not a member of group " + group + ".");
        members.get(group).remove(user);
        return u;
    }

    synchronized JsonObject mute(long group, String muted, long caller) {
        requireMember(group, caller);
        if (muted != null) membership(group, caller).addProperty("muted", muted.equals("1") || muted.equalsIgnoreCase("true"));
        return view("groups", live("groups", group), caller);
    }

    /**
     * Records the caller's progress on a mission (started_at, then completed_at) or an
     * achievement (received_at, then redeemed_at); the second needs the first. A stamp once set
     * stays. Returns the mission or achievement with the caller's progress.
     */
    synchronized JsonObject mark(String kind, long id, boolean second, long user) {
        JsonObject o = live(kind, id);
        requireMember(scope(kind, o), user);
        String[] stamps = stamps(kind);
        String key = kind + ":" + id + ":" + user;
        JsonObject p = progress.get(key);
        if (second && (p == null || p.get(stamps[0]).isJsonNull())) {
            throw new Failure(422, "The " + singular(kind) + " must be " + (kind.equals("missions") ? "started" : "received") + " first.");
        }
        if (p == null) {
            p = new JsonObject();
            for (String k : stamps) p.add(k, JsonNull.INSTANCE);
            progress.put(key, p);
        }
        String stamp = stamps[second ? 1 : 0];
        if (p.get(stamp).isJsonNull()) p.addProperty(stamp, now());
        return view(kind, o, user);
    }

    /** Keeps uploaded files under a new name each; returns {field: {mime, filename, url}} per file field. */
    synchronized JsonObject upload(Map<String, Form.Upload> uploads) {
        if (uploads.isEmpty()) throw new Failure(422, "No file was sent.");
        JsonObject out = new JsonObject();
        for (Map.Entry<String, Form.Upload> e : uploads.entrySet()) {
            Form.Upload u = e.getValue();
            String type = u.type != null ? u.type : URLConnection.guessContentTypeFromName(u.name);
            String name = (files.size() + 1) + "-" + u.name.replaceAll("[^A-Za-z0-9._-]", "_");
            files.put(name, new Form.Upload(name, type == null ? "application/octet-stream" : type, u.bytes));
            JsonObject f = new JsonObject();
            f.addProperty("mime", files.get(name).type);
            f.addProperty("filename", name);
            f.addProperty("url", FILES + name);
            out.add(e.getKey(), f);
        }
        return out;
    }

    synchronized void addClientGroup(String client, long group) {
        live("groups", group);
        clients.computeIfAbsent(client, k -> new LinkedHashSet<>()).add(group);
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** The device form names platform_ver and fcm_token; the app reads the device back as platformVer and fcmToken. */
    private static Map<String, String> renamed(String kind, Map<String, String> sent) {
        Map<String, String> values = new HashMap<>(sent);
        if (kind.equals("devices")) {
            if (values.containsKey("platform_ver")) values.put("platformVer", values.remove("platform_ver"));
            if (values.containsKey("fcm_token")) values.put("fcmToken", values.remove("fcm_token"));
        }
        return values;
    }

    private static void assign(String kind, JsonObject o, Map<String, String> values, Set<String> skip) {
        for (String spec : KINDS.get(kind)) {
            String[] f = spec.split(":");
            if (skip.contains(f[0]) || !values.containsKey(f[0])) continue;
            o.add(f[0], convert(f[0], f.length > 1 ? f[1] : "s", values.get(f[0])));
        }
    }

    private static JsonElement convert(String name, String type, String text) {
        if (type.equals("s")) return new JsonPrimitive(text);
        if (text.trim().isEmpty()) return JsonNull.INSTANCE;
        try {
            switch (type) {
                case "l": return new JsonPrimitive(Long.parseLong(text.trim()));
                case "i": return new JsonPrimitive(Integer.parseInt(text.trim()));
                case "d": return new JsonPrimitive(Double.parseDouble(text.trim()));
                case "b": return new JsonPrimitive(text.trim().equals("1") || text.trim().equalsIgnoreCase("true"));
                default:
                    JsonElement json = JsonParser.parseString(text);
                    if (!json.isJsonArray()) throw new IllegalArgumentException();
                    return json;
            }
        } catch (RuntimeException e) {
            throw new Failure(422, "The " + name + " field is invalid.");
        }
    }

    /** File names become links: filename → url, avatar → avatar_url, cover → cover_url, icon → icon_url. */
    private static void derive(JsonObject o) {
        String[][] links = {{"filename", "url"}, {"avatar", "avatar_url"}, {"cover", "cover_url"}, {"icon", "icon_url"}};
        for (String[] link : links) {
            if (!o.has(link[0])) continue;
            JsonElement v = o.get(link[0]);
            String name = v.isJsonNull() ? null : v.getAsString();
            o.add(link[1], name == null || name.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(name.startsWith("http") ? name : FILES + name));
        }
        if (o.has("cover") || o.has("icon")) o.addProperty("url_prefix", FILES);
    }

    private static String[] stamps(String kind) {
        return kind.equals("missions") ? new String[]{"started_at", "completed_at"} : new String[]{"received_at", "redeemed_at"};
    }

    private static String singular(String kind) {
        return kind.substring(0, kind.length() - 1);
    }

    /** The group a record belongs to (a picture through its pin, a comment through what it is on), or null. */
    private Long scope(String kind, JsonObject o) {
        if (kind.equals("groups")) return o.get("id").getAsLong();
        if (o.has("group_id")) return o.get("group_id").getAsLong();
        if (o.has("point_id")) return scope("points", get("points", o.get("point_id").getAsLong()));
        if (o.has("challenge_id")) return scope("challenges", get("challenges", o.get("challenge_id").getAsLong()));
        if (o.has("commentable_type")) {
            String target = o.get("commentable_type").getAsString() + "s";
            return scope(target, get(target, o.get("commentable_id").getAsLong()));
        }
        return null;
    }

    /**
     * Pushes "{kind}.{verb}" on group.{id}: {kind: record, creator|updater|deleter|sharer: user,
     * group: group} (plus point for a pin's picture, audio or video); a mission goes flat.
     */
    private void publish(String kind, String verb, JsonObject o, long actor) {
        Realtime channel = realtime;
        if (channel == null || !EVENTS.contains(kind)) return;
        JsonObject data;
        if (kind.equals("missions")) {
            data = o.deepCopy();
        } else {
            data = new JsonObject();
            data.add(singular(kind), o.deepCopy());
            data.add(ACTORS.get(verb), live("users", actor).deepCopy());
            if (o.has("point_id")) data.add("point", get("points", o.get("point_id").getAsLong()).deepCopy());
        }
        long group = scope(kind, o);
        if (!kind.equals("missions")) data.add("group", get("groups", group).deepCopy());
        channel.broadcast("group." + group, singular(kind) + "." + verb, data.toString());
    }
}
