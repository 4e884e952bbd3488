/*
 * Stand-in for the app's server, in memory, for tests and the start command on this machine
 * (the real servers cannot be reached here). It does the REST API the app calls
 * (https://api.groupmap.example/v1/..., through ApiClient), the web links
 * (https://groupmap.example/groups/...), the realtime channel auth
 * (https://api.app.example/broadcasting/auth) and the realtime server (Pusher protocol over
 * wss://ws.app.example:443). Nothing is stored on disk; data is seeded through the methods below.
 *
 * The app's host names stay in its code. The JVM is pointed here by settings:
 *   -Djdk.net.hosts.file=stubs/server/hosts   (the REST names → 127.0.0.1, ws.app.example → 127.0.0.2;
 *                                              two addresses because both sides use port 443)
 *   -Djavax.net.ssl.trustStore=target/stub-net/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *   -Djavax.net.ssl.trustStoreType=PKCS12
 * The certificate (stub.p12, read by this server) and the trust store are made by
 * stubs/server/make-certs.sh. Binding port 443 needs root.
 *
 * Run on its own: java -cp <class path> stubserver.StubServer [--seed]
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** The realtime app key, as the app passes it to the Pusher client (ConnectTask). */
    public static final String APP_KEY = "YOUR_PUSHER_APP_KEY";
    /** The secret channel auth signs with. */
    public static final String APP_SECRET = "stub-app-secret";
    private static final String PASSWORD = "changeit";

    private final String keystore;
    private final String restAddress;
    private final String wsAddress;
    private final int port;
    private final Store store = new Store();
    private HttpsServer https;
    private ExecutorService executor;
    private Realtime realtime;

    /**
     * REST and realtime on port 443 of the addresses the app's host names resolve to (the hosts
     * file points them at this machine), with the key store named by the system property
     * stubserver.keystore (default target/stub-net/stub.p12).
     */
    public StubServer() throws IOException {
        this(System.getProperty("stubserver.keystore", "target/stub-net/stub.p12"),
                InetAddress.getByName("api.groupmap.example").getHostAddress(),
                InetAddress.getByName("ws.app.example").getHostAddress(), 443);
    }

    public StubServer(String keystore, String restAddress, String wsAddress, int port) {
        this.keystore = keystore;
        this.restAddress = restAddress;
        this.wsAddress = wsAddress;
        this.port = port;
    }

    public synchronized StubServer start() throws IOException, GeneralSecurityException {
        if (https != null) return this;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Realtime ws = new Realtime(new InetSocketAddress(InetAddress.getByName(wsAddress), port), ssl, APP_KEY, APP_SECRET);
        ws.open();
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(restAddress), port), 0);
        } catch (IOException e) {
            stopQuietly(ws);
            throw e;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new Rest(store, APP_KEY, APP_SECRET));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-https");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        https = server;
        realtime = ws;
        store.realtime = ws;
        return this;
    }

    public synchronized void stop() {
        if (https == null) return;
        store.realtime = null;
        https.stop(0);
        executor.shutdownNow();
        stopQuietly(realtime);
        https = null;
        realtime = null;
    }

    private static void stopQuietly(Realtime ws) {
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- seeding ------------------------------------------------------------------------------

    /** A user; returns its id. */
    public long seedUser(String username, String fullName) {
        return store.create("users", Map.of("username", username, "full_name", fullName), 0, false).get("id").getAsLong();
    }

    /** The bearer token of a user (issued on the first call, the same one after). */
    public String token(long userId) {
        return store.token(userId);
    }

    /** A group (type: personal, secret, closed, open or channel) owned by ownerId, with the others as members; returns its id. */
    public long seedGroup(String type, String name, long ownerId, long... memberIds) {
        return store.createGroup(Map.of("type", type, "name", name), ownerId, memberIds).get("id").getAsLong();
    }

    /** Lists a group under GET /clients/{clientId}/groups. */
    public void seedClientGroup(String clientId, long groupId) {
        store.addClientGroup(clientId, groupId);
    }

    /** A category; returns its id. */
    public long seedCategory(String emoji, String title) {
        return store.create("categories", Map.of("emoji", emoji, "title", title), 0, false).get("id").getAsLong();
    }

    /** A challenge in a group, made by userId (pushes challenge.created); returns its id. */
    public long seedChallenge(long groupId, long userId, String title, String content) {
        Map<String, String> values = Map.of("group_id", String.valueOf(groupId), "title", title, "content", content);
        return store.create("challenges", values, userId, false).get("id").getAsLong();
    }

    /** A mission of a challenge at a place (pushes mission.created); returns its id. */
    public long seedMission(long challengeId, String title, double lat, double lng) {
        Map<String, String> values = Map.of("challenge_id", String.valueOf(challengeId), "title", title,
                "lat", String.valueOf(lat), "lng", String.valueOf(lng));
        return store.create("missions", values, 0, false).get("id").getAsLong();
    }

    /** An achievement of a challenge; returns its id. */
    public long seedAchievement(long challengeId, String title) {
        Map<String, String> values = Map.of("challenge_id", String.valueOf(challengeId), "title", title);
        return store.create("achievements", values, 0, false).get("id").getAsLong();
    }

    // ---- reading ------------------------------------------------------------------------------

    /**
     * A copy of one record as stored (deleted ones too, with deleted_at), or null. Kinds: users,
     * groups, categories, points, pictures, audios, videos, comments, routes, drawings, posts,
     * messages, challenges, missions, achievements, devices, locations.
     */
    public JsonObject find(String kind, long id) {
        try {
            return store.get(kind, id).deepCopy();
        } catch (Store.Failure e) {
            return null;
        }
    }

    /** Copies of all records of a kind in id order, deleted ones included. */
    public List<JsonObject> all(String kind) {
        return store.all(kind);
    }

    /** The member's role in the group (owner, administrator, member, ...), or null when not a member. */
    public String roleOf(long groupId, long userId) {
        JsonObject m = store.membership(groupId, userId);
        return m == null ? null : m.get("role").getAsString();
    }

    /** The user ids subscribed to presence-group.{groupId} right now. */
    public String[] presence(long groupId) {
        Realtime ws = realtime;
        return ws == null ? new String[0] : ws.userIds("presence-group." + groupId).toArray(new String[0]);
    }

    /** The bytes of an uploaded file by the filename POST /files gave it, or null. */
    public byte[] file(String filename) {
        Form.Upload upload = store.file(filename);
        return upload == null ? null : upload.bytes;
    }

    /**
     * Runs the server until the process ends. With --seed it first makes two users, a group with
     * both as members and a category, and prints the users' tokens.
     */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("REST https://api.groupmap.example (" + server.restAddress + ":" + server.port
                + "), realtime wss://ws.app.example (" + server.wsAddress + ":" + server.port + ")");
        if (List.of(args).contains("--seed")) {
            long first = server.seedUser("alice", "Alice Example");
            long second = server.seedUser("bob", "Bob Example");
            long group = server.seedGroup("closed", "Example group", first, second);
            server.seedCategory("\uD83D\uDCCD", "Places");
            System.out.println("group " + group + " with users " + first + " and " + second);
            System.out.println("user " + first + " token " + server.token(first));
            System.out.println("user " + second + " token " + server.token(second));
        }
        Thread.currentThread().join();
    }
}
