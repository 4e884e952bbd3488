/*
 * Part of the stand-in for the app's server (in memory, for tests and the start command; see
 * StubServer). A websocket server speaking the Pusher protocol (version 7) over TLS:
 * pusher:connection_established on connect, pusher:ping → pusher:pong, pusher:subscribe (the auth
 * of presence- and private- channels checked against the app secret) →
 * pusher_internal:subscription_succeeded (with the members on a presence channel),
 * pusher:unsubscribe, and pusher_internal:member_added / member_removed as a user's first socket
 * joins or last socket leaves a presence channel. Events are pushed with broadcast().
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.SSLParametersWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

final class Realtime extends WebSocketServer {
    private final String appKey;
    private final String appSecret;
    /** channel → socket → its member data {user_id, user_info} (empty on a public channel), in joining order. */
    private final Map<String, Map<WebSocket, JsonObject>> channels = new LinkedHashMap<>();
    private final AtomicLong sockets = new AtomicLong();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    Realtime(InetSocketAddress address, SSLContext ssl, String appKey, String appSecret) {
        super(address);
        this.appKey = appKey;
        this.appSecret = appSecret;
        // TLS 1.2: the library's non-blocking TLS channel now and then stalls a TLS 1.3 handshake.
        SSLParameters parameters = ssl.getDefaultSSLParameters();
        parameters.setProtocols(new String[]{"TLSv1.2"});
        setWebSocketFactory(new SSLParametersWebSocketServerFactory(ssl, parameters));
        setReuseAddr(true);
    }

    /** Starts listening; returns once bound, or throws when binding failed. */
    void open() throws IOException {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) throw new IOException("websocket server did not start");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (failure != null) throw new IOException("websocket server did not start: " + failure, failure);
    }

    static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        if (conn == null) {
            failure = e;
            started.countDown();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // The handshake's path, which carries the app key and the protocol version, is never read
        // here, so a client with any key connects; Pusher instead refuses an unknown app key with
        // a 4000-range error.
        String socketId = sockets.incrementAndGet() + "." + (System.nanoTime() % 1000000);
        conn.setAttachment(socketId);
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", socketId);
        data.addProperty("activity_timeout", 120);
        send(conn, "pusher:connection_established", null, data.toString());
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (String channel : new ArrayList<>(channels.keySet())) leave(conn, channel);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        String event, channel;
        JsonObject data;
        try {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            JsonElement raw = message.get("data");
            data = raw == null || raw.isJsonNull() ? new JsonObject()
                    : raw.isJsonObject() ? raw.getAsJsonObject() : JsonParser.parseString(raw.getAsString()).getAsJsonObject();
            event = message.has("event") ? message.get("event").getAsString() : "";
            channel = data.has("channel") ? data.get("channel").getAsString() : null;
        } catch (RuntimeException e) {
            return; // not a Pusher frame
        }
        switch (event) {
            case "pusher:ping":
                send(conn, "pusher:pong", null, "{}");
                break;
            case "pusher:subscribe":
                if (channel != null) subscribe(conn, channel, data);
                break;
            case "pusher:unsubscribe":
                if (channel != null) leave(conn, channel);
                break;
            default:
        }
    }

    private void subscribe(WebSocket conn, String channel, JsonObject data) {
        boolean presence = channel.startsWith("presence-");
        JsonObject member = new JsonObject();
        if (presence || channel.startsWith("private-")) {
            String channelData = data.has("channel_data") ? data.get("channel_data").getAsString() : null;
            String signed = conn.<String>getAttachment() + ":" + channel + (channelData == null ? "" : ":" + channelData);
            String auth = data.has("auth") ? data.get("auth").getAsString() : "";
            if (!auth.equals(appKey + ":" + sign(appSecret, signed)) || (presence && channelData == null)) {
                JsonObject error = new JsonObject();
                error.add("code", null);
                error.addProperty("message", "Invalid signature for " + channel + ".");
                send(conn, "pusher:error", null, error.toString());
                return;
            }
            if (presence) {
                JsonObject given = JsonParser.parseString(channelData).getAsJsonObject();
                member.addProperty("user_id", given.get("user_id").getAsString());
                member.add("user_info", given.has("user_info") ? given.get("user_info") : new JsonObject());
            }
        }
        Map<WebSocket, JsonObject> subscribers = channels.computeIfAbsent(channel, k -> new LinkedHashMap<>());
        boolean newcomer = presence && !userIds(channel).contains(member.get("user_id").getAsString());
        subscribers.put(conn, member);
        String succeeded = "{}";
        if (presence) {
            JsonObject hash = new JsonObject(), body = new JsonObject(), wrapper = new JsonObject();
            JsonArray ids = new JsonArray();
            for (JsonObject m : subscribers.values()) {
                String id = m.get("user_id").getAsString();
                if (!hash.has(id)) ids.add(id);
                hash.add(id, m.get("user_info"));
            }
            body.add("ids", ids);
            body.add("hash", hash);
            body.addProperty("count", ids.size());
            wrapper.add("presence", body);
            succeeded = wrapper.toString();
        }
        send(conn, "pusher_internal:subscription_succeeded", channel, succeeded);
        if (newcomer) {
            for (WebSocket other : subscribers.keySet()) {
                if (other != conn) send(other, "pusher_internal:member_added", channel, member.toString());
            }
        }
    }

    private void leave(WebSocket conn, String channel) {
        Map<WebSocket, JsonObject> subscribers = channels.get(channel);
        JsonObject member = subscribers == null ? null : subscribers.remove(conn);
        if (member == null) return;
        if (subscribers.isEmpty()) channels.remove(channel);
        if (member.has("user_id") && !userIds(channel).contains(member.get("user_id").getAsString())) {
            JsonObject gone = new JsonObject();
            gone.add("user_id", member.get("user_id"));
            for (WebSocket other : subscribers.keySet()) send(other, "pusher_internal:member_removed", channel, gone.toString());
        }
    }

    /** The ids of the users subscribed to a presence channel, each once. */
    synchronized Set<String> userIds(String channel) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject m : channels.getOrDefault(channel, Map.of()).values()) {
            if (m.has("user_id")) ids.add(m.get("user_id").getAsString());
        }
        return ids;
    }

    /** Sends an event to every socket subscribed to the channel; data is JSON text. */
    synchronized void broadcast(String channel, String event, String data) {
        List<WebSocket> to = new ArrayList<>(channels.getOrDefault(channel, Map.of()).keySet());
        for (WebSocket conn : to) send(conn, event, channel, data);
    }

    private static void send(WebSocket conn, String event, String channel, String data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        if (channel != null) frame.addProperty("channel", channel);
        frame.addProperty("data", data);
        try {
            conn.send(frame.toString());
        } catch (WebsocketNotConnectedException e) {
            // closing; onClose drops the socket from its channels
        }
    }
}
