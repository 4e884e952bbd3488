/*
 * Drives the realtime flow end to end against a StubServer. Sign-in uses system properties,
 * GroupRepository.sync follows, and then come presence on the server and a message from another
 * member. Both seeded groups hold the friend and the signed-in user. await polls while idling the
 * main looper, because sign-in callbacks and listener calls arrive there. Finally the user is
 * removed from the closed group and init is called again, and the test waits for the user to leave
 * that channel.
 */
package com.alrivel.doweing.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrivel.doweing.challenge.listener.GroupListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.client.core.api.ApiClient;
import signin.SignIn;
import stubserver.StubServer;

/**
 * The realtime side as Home starts it (GroupRepository.sync): SessionManager subscribes the signed-in user to the
 * groups they belong to, connects, and hands what others do there to the group listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerLiveTest {

    private static StubServer server;
    /**
     * Server ids of the two users and two groups, set once in startServer for every test of the
     * class.
     */
    private static long me;
    private static long friend;
    private static long closed;
    private static long open;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        me = server.seedUser("demo", "Demo User");
        friend = server.seedUser("sam", "Sam Lee");
        closed = server.seedGroup("closed", "Family", friend, me);
        open = server.seedGroup("open", "Hiking club", friend, me);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each pass, and throws
     * AssertionError on timeout so the test fails with a message.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not within 10 s");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theUsersGroupsAreSubscribedAndAnotherMembersMessageArrives() throws Exception {
        // The token and user id are set as system properties before signIn is called.
        System.setProperty("signin.token", server.token(me));
        System.setProperty("signin.userId", String.valueOf(me));
        boolean[] signedIn = new boolean[1];
        SignIn.signIn(RuntimeEnvironment.getApplication(), user -> signedIn[0] = true);
        // signIn reports through a callback; wait for it so sync runs with the user signed in.
        await(() -> signedIn[0]);

        // what Home does when it shows
        GroupRepository.sync();
        List<Chat> chats = new CopyOnWriteArrayList<>();
        SessionManager.getInstance().addListener(new GroupListener() {
            @Override
            public void onChatAdded(long groupId, Chat chat) {
                chats.add(chat);
            }
        });
        // Presence in the closed group shows the subscription is live; the message is sent only
        // after this, so it cannot arrive before anyone listens.
        await(() -> Arrays.asList(server.presence(closed)).contains(String.valueOf(me)));

        // Posted by the friend in the open group, so it reaches the user as another member's
        // message.
        ApiClient.createMessage(server.token(friend), String.valueOf(open), "text", "On my way", null, 0);
        await(() -> !chats.isEmpty());
        assertEquals("On my way", chats.get(0).getContent());
        assertEquals(Long.valueOf(open), chats.get(0).getGroupId());

        // once the user has left a group, the next reconcile drops its channel
        ApiClient.removeGroupUser(server.token(friend), String.valueOf(closed), String.valueOf(me));
        // init reconciles the subscriptions with the groups the user now belongs to.
        SessionManager.getInstance().init();
        await(() -> !Arrays.asList(server.presence(closed)).contains(String.valueOf(me)));
    }
}
