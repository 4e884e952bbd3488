/*
 * Drives SocialKit2 with a real Pusher client against StubServer. A dynamic proxy records every
 * Listener call into a list that can be iterated while other threads add to it. The await helper
 * polls that list while idling the main looper, so callbacks posted there get run. One test
 * subscribes before connecting, then has a second user post a message through ApiClient and join
 * and leave the presence channel with a separate Pusher client. The other test checks that the
 * connection is still CONNECTED after 30 seconds of main-looper time.
 */
package app.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.User;
import com.pusher.client.util.HttpAuthorizer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.api.model.Message2;
import app.client.core.api.ApiClient;
import stubserver.StubServer;

/**
 * SocialKit2 through the real Pusher client against the server stand-in: what a second user
 * creates in the group reaches the listener as its event, and presence tells who comes and goes.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialKit2Test {

    private static StubServer server;
    private static long alice;
    private static long bob;
    private static String group;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        alice = server.seedUser("alice", "Alice Example");
        bob = server.seedUser("bob", "Bob Example");
        // Both seeded users belong to this group, so either one can post to it and join its
        // presence channel.
        group = String.valueOf(server.seedGroup("closed", "Walkers", alice, bob));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each listener call as {method name, its arguments...}. */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();

    /** Waits for the count-th call of the method whose first arguments are the given ones, and returns it. */
    private Object[] await(int count, String method, Object... leading) throws InterruptedException {
        // Polls for up to 10 seconds, sleeping 20 ms between rounds and running queued main-looper
        // work at the start of each round.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for (Object[] call : calls) {
                // Compares the call's first leading.length arguments with leading. For example,
                // await(2, "onSubscriptionSucceeded", group) returns the second such call whose
                // first argument equals group. leading must not be longer than the method's
                // argument list, or subList throws.
                if (call[0].equals(method) && Arrays.asList(call).subList(1, 1 + leading.length).equals(Arrays.asList(leading))
                        && ++seen == count) {
                    return call;
                }
            }
        }
        // fail throws, so the return below is never reached.
        fail("no " + method + Arrays.toString(leading) + " in " + Arrays.deepToString(calls.toArray()));
        return null;
    }

    private Object[] await(String method, Object... leading) throws InterruptedException {
        return await(1, method, leading);
    }

    @Test
    public void aSecondClientsCreateAndPresenceReachTheListener() throws Exception {
        SocialKit2.init();
        SocialKit2 kit = SocialKit2.getInstance();
        kit.setListener((SocialKit2.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SocialKit2.Listener.class}, (proxy, method, args) -> {
                    // args is null for a method that takes no arguments, and then the record holds
                    // only the method name.
                    Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                    call[0] = method.getName();
                    if (args != null) System.arraycopy(args, 0, call, 1, args.length);
                    calls.add(call);
                    return null;
                }));
        // saved before there is a client, bound when it reports CONNECTED
        kit.subscribeGroup(group);
        kit.subscribePresence(group);
        String aliceToken = server.token(alice);
        kit.connect(false, () -> aliceToken);
        // Waits for a state change whose first two arguments are CONNECTING and CONNECTED.
        await("onConnectionStateChanged", ConnectionState.CONNECTING, ConnectionState.CONNECTED);
        // Element 2 is the second argument, the member ids. Only the first user is in the presence
        // channel at this point.
        assertEquals(Arrays.asList(String.valueOf(alice)),
                Arrays.asList((String[]) await("onUsersInformationReceived", group)[2]));
        await(2, "onSubscriptionSucceeded", group); // group.N and presence-group.N

        String bobToken = server.token(bob);
        // The second user posts through the REST API, and the kit's listener must receive it over
        // the group channel.
        assertTrue(ApiClient.createMessage(bobToken, group, "text", "On my way", null, 0).success);
        // Element 2 is the second argument, here the created message.
        Message2 message = (Message2) await("onMessageCreatedEvent", group)[2];
        assertEquals("On my way", message.content);
        assertEquals(bob, message.userId);

        // A separate client that authenticates its presence subscription with the second user's
        // bearer token.
        HttpAuthorizer authorizer = new HttpAuthorizer("https://api.app.example/broadcasting/auth");
        authorizer.setHeaders(Collections.singletonMap("Authorization", "Bearer " + bobToken));
        PusherOptions options = new PusherOptions().setHost("ws.app.example").setWssPort(443).setAuthorizer(authorizer);
        Pusher other = new Pusher(StubServer.APP_KEY, options);
        other.connect();
        // The listener's methods do nothing: this client only needs to be a member of the channel.
        other.subscribePresence("presence-group." + group, new PresenceChannelEventListener() {
            public void onUsersInformationReceived(String channel, Set<User> users) { }
            public void userSubscribed(String channel, User user) { }
            public void userUnsubscribed(String channel, User user) { }
            public void onAuthenticationFailure(String message, Exception e) { }
            public void onSubscriptionSucceeded(String channel) { }
            public void onEvent(PusherEvent event) { }
        });
        // The second user's arrival is reported with their id as a string.
        await("onUserSubscribed", group, String.valueOf(bob));
        List<String> members = Arrays.asList(kit.getPresenceMembers(group));
        assertTrue(members.contains(String.valueOf(alice)) && members.contains(String.valueOf(bob)));

        // Leaving the channel must reach the kit as onUserUnsubscribed for the same id.
        other.unsubscribe("presence-group." + group);
        await("onUserUnsubscribed", group, String.valueOf(bob));
        other.disconnect();
        kit.disconnect();
    }

    @Test
    public void aWorkingConnectionIsKeptPastTheRetryTime() throws Exception {
        SocialKit2.init();
        SocialKit2 kit = SocialKit2.getInstance();
        String aliceToken = server.token(alice);
        kit.connect(true, () -> aliceToken);
        // Waits for up to 10 seconds for the first CONNECTED state, idling the main looper as it
        // goes.
        for (long end = System.currentTimeMillis() + 10000; kit.getConnectionState() != ConnectionState.CONNECTED
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Moves the main looper's clock ahead by 30 seconds, which runs any work delayed within
        // that time; the state must still be CONNECTED afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(ConnectionState.CONNECTED, kit.getConnectionState());
        kit.disconnect();
    }
}
