/*
 * Part of the stand-in for the app's server (in memory, for tests and the start command; see
 * StubServer). Serves HTTPS for three host names on one address:
 *   api.groupmap.example  /v1/... (the REST API, bearer token required) and /files/{name}
 *                         (uploaded files, as UIL fetches them: no token);
 *   api.app.example       /broadcasting/auth (signs realtime channel subscriptions);
 *   groupmap.example      /groups/{id}[/{kind}/{id}] (the web links the app shares).
 * Replies are JSON; a failure is {"error":{"code":c,"message":m}} with c as the HTTP status.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Rest implements HttpHandler {
    private static final Pattern CHANNEL = Pattern.compile("(presence|private)-group\\.(\\d+)");
    private final Store store;
    private final String appKey;
    private final String appSecret;

    Rest(Store store, String appKey, String appSecret) {
        this.store = store;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = (method != null ? method : ex.getRequestMethod()).toUpperCase();
            if (method.equals("PATCH")) method = "PUT";
            Map<String, String> query = new LinkedHashMap<>();
            Form.readQuery(ex.getRequestURI().getRawQuery(), query);
            int code = 200;
            String reply;
            try {
                if (host.equals("api.groupmap.example") && method.equals("GET") && path.startsWith("/files/")) {
                    Form.Upload file = store.file(path.substring("/files/".length()));
                    if (file == null) throw new Store.Failure(404, "No file " + path + ".");
                    send(ex, 200, file.type, file.bytes);
                    return;
                }
                Form form = Form.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
                synchronized (store) {
                    JsonElement out;
                    if (host.equals("api.app.example")) {
                        if (!method.equals("POST") || !path.equals("/broadcasting/auth")) throw new Store.Failure(404, "No route for " + method + " " + path + ".");
                        out = channelAuth(user(ex), form);
                    } else if (host.equals("groupmap.example")) {
                        out = webLink(method, path);
                    } else if (path.startsWith("/v1/")) {
                        out = api(ex, method, path.substring(4), query, form);
                    } else {
                        throw new Store.Failure(404, "No route for " + method + " " + path + ".");
                    }
                    reply = out.toString();
                }
            } catch (Store.Failure f) {
                code = f.code;
                reply = error(f.code, f.getMessage());
            } catch (RuntimeException e) {
                code = 500;
                reply = error(500, String.valueOf(e));
            }
            send(ex, code, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String error(int code, String message) {
        JsonObject e = new JsonObject(), o = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        o.add("error", e);
        return o.toString();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** The user whose token the request carries ("Authorization: Bearer <token>"). */
    private long user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Long user = auth != null && auth.startsWith("Bearer ") ? store.userOf(auth.substring(7).trim()) : null;
        if (user == null) throw new Store.Failure(401, "Unauthenticated.");
        return user;
    }

    private static long id(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new Store.Failure(404, "No record " + text + ".");
        }
    }

    /** A pair sent in the body, or (as DELETE sends its pairs) as a request header. */
    private static String field(HttpExchange ex, Form form, String name) {
        String value = form.get(name);
        return value != null ? value : ex.getRequestHeaders().getFirst(name);
    }

    private static long userId(HttpExchange ex, Form form) {
        String value = field(ex, form, "user_id");
        if (value == null || value.isEmpty()) throw new Store.Failure(422, "The user_id field is required.");
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new Store.Failure(422, "The user_id field is invalid.");
        }
    }

    private JsonElement api(HttpExchange ex, String method, String path, Map<String, String> query, Form form) {
        long me = user(ex);
        String[] s = path.split("/");
        if (s.length > 3) throw new Store.Failure(404, "No route for " + method + " /v1/" + path + ".");
        String kind = s[0];
        String shape = kind + (s.length > 1 ? "/{}" : "") + (s.length > 2 ? "/" + s[2] : "");
        long id = s.length > 1 && !kind.equals("clients") ? id(s[1]) : 0;
        switch (method + " " + shape) {
            case "GET categories":
            case "GET users":
            case "GET groups":
                return Store.page(store.views(kind, store.rows(kind, o -> true), me), query);
            case "GET users/{}/groups":
                return Store.page(store.userGroups(id), query);
            case "GET users/{}/missions":
            case "GET users/{}/achievements":
                return Store.page(store.userProgress(s[2], id), query);
            case "GET groups/{}/users":
                return Store.page(store.groupUsers(id), query);
            case "GET groups/{}/points":
            case "GET groups/{}/routes":
            case "GET groups/{}/drawings":
            case "GET groups/{}/posts":
            case "GET groups/{}/messages":
            case "GET groups/{}/challenges":
                store.live("groups", id);
                return Store.page(store.views(s[2], store.rows(s[2], o -> o.get("group_id").getAsLong() == id), me), query);
            case "GET clients/{}/groups":
                return Store.page(store.clientGroups(s[1], me), query);
            case "GET users/{}":
            case "GET groups/{}":
            case "GET points/{}":
            case "GET routes/{}":
            case "GET drawings/{}":
            case "GET posts/{}":
            case "GET challenges/{}":
                return store.detail(kind, id, query, me);
            case "POST groups":
                return store.createGroup(form.fields, me);
            case "PUT users/{}":
                if (id != me) throw new Store.Failure(403, "A user can only change themselves.");
                return store.update(kind, id, form.fields, me);
            case "PUT groups/{}":
            case "PUT points/{}":
            case "PUT routes/{}":
            case "PUT posts/{}":
            case "PUT messages/{}":
            case "PUT devices/{}":
                return store.update(kind, id, form.fields, me);
            case "PUT groups/{}/settings":
                return store.mute(id, form.get("muted"), me);
            case "POST groups/{}/users":
                return store.join(id, userId(ex, form), me);
            case "PUT groups/{}/users":
                return store.setRole(id, userId(ex, form), form.get("role"), me);
            case "DELETE groups/{}/users":
                return store.leave(id, userId(ex, form), me);
            case "POST missions/{}/users":
            case "POST achievements/{}/users":
                return store.mark(kind, id, false, me);
            case "PUT missions/{}/users":
            case "PUT achievements/{}/users":
                return store.mark(kind, id, true, me);
            case "POST points/{}/children":
            case "POST routes/{}/children":
            case "POST drawings/{}/children":
                return store.share(kind, id, form.get("group_id"), me);
            case "POST files":
                return store.upload(form.files);
            case "POST points":
            case "POST routes":
            case "POST drawings":
            case "POST posts":
            case "POST messages":
            case "POST comments":
            case "POST pictures":
            case "POST audios":
            case "POST videos":
            case "POST devices":
            case "POST locations":
                return store.create(kind, form.fields, me, true);
            case "DELETE points/{}":
            case "DELETE routes/{}":
            case "DELETE drawings/{}":
            case "DELETE posts/{}":
            case "DELETE messages/{}":
            case "DELETE comments/{}":
            case "DELETE pictures/{}":
            case "DELETE audios/{}":
            case "DELETE videos/{}":
            case "DELETE devices/{}":
                return store.delete(kind, id, me);
            default:
                throw new Store.Failure(404, "No route for " + method + " /v1/" + path + ".");
        }
    }

    /**
     * Pusher channel auth: {"auth":"<key>:<HMAC-SHA256 hex of socket_id:channel[:channel_data]>"}
     * and, for a presence channel, channel_data {"user_id","user_info"}. Only members of the
     * group get presence-group.{id} (or private-group.{id}).
     */
    private JsonElement channelAuth(long me, Form form) {
        String socket = form.get("socket_id"), channel = form.get("channel_name");
        if (socket == null || channel == null) throw new Store.Failure(422, "The socket_id and channel_name fields are required.");
        Matcher m = CHANNEL.matcher(channel);
        if (!m.matches()) throw new Store.Failure(403, "No access to " + channel + ".");
        store.requireMember(Long.parseLong(m.group(2)), me);
        JsonObject out = new JsonObject();
        String signed = socket + ":" + channel;
        if (m.group(1).equals("presence")) {
            JsonObject data = new JsonObject();
            data.addProperty("user_id", String.valueOf(me));
            data.add("user_info", store.userInfo(me));
            out.addProperty("channel_data", data.toString());
            signed += ":" + data;
        }
        out.addProperty("auth", appKey + ":" + Realtime.sign(appSecret, signed));
        return out;
    }

    /** The record behind a shared web link, as JSON. */
    private JsonElement webLink(String method, String path) {
        String[] s = path.split("/");
        if (!method.equals("GET") || !(s.length == 3 || s.length == 5) || !s[1].equals("groups")) {
            throw new Store.Failure(404, "No page " + path + ".");
        }
        long group = id(s[2]);
        if (s.length == 3) return store.detail("groups", store.live("groups", group).get("id").getAsLong(), Map.of(), 0);
        String kind = s[3];
        if (!kind.matches("points|routes|drawings|posts|challenges")) throw new Store.Failure(404, "No page " + path + ".");
        JsonObject o = store.live(kind, id(s[4]));
        if (o.get("group_id").getAsLong() != group) throw new Store.Failure(404, "No page " + path + ".");
        return store.detail(kind, o.get("id").getAsLong(), Map.of(), 0);
    }
}
