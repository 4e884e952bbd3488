/*
 * Runs PointShareApi.fetch against a local StubServer seeded with one user and one group. The
 * access token is put where ApiBase reads it, a point is created through ApiClient directly, and
 * fetch is then checked for that point and for an id that does not exist. The fetch helper polls
 * while idling the main looper, because the callback is delivered there.
 */
package com.alrivel.doweing.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.api.ApiError;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.client.core.api.ApiClient;
import stubserver.StubServer;

/**
 * The pin facade as a realtime point.created joins it (SessionManager): the pin is read from the
 * server, stored as the kind of pin it is, and handed to the callback on the main thread; a
 * server error reaches the callback as the app's ApiError.
 */
@RunWith(RobolectricTestRunner.class)
public class PointShareApiTest {

    /**
     * Shared by the class: started once before the tests and stopped after them.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Slots for the callback's error, pin and the thread it ran on; the thread slot also serves as
     * the done flag.
     */
    private final Object[] result = new Object[3];

    private void fetch(long pointId) throws InterruptedException {
        // Only the thread slot is reset, to wait for a fresh callback; the callback overwrites the
        // other two.
        result[2] = null;
        PointShareApi.fetch(pointId, (ApiError error, Pin pin) -> {
            result[0] = error;
            result[1] = pin;
            result[2] = Thread.currentThread();
        });
        // Polls every 20 ms for up to 10 s, idling the main looper on each pass so a callback
        // posted there can run.
        for (long end = System.currentTimeMillis() + 10000; result[2] == null; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("no callback");
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Looper.getMainLooper().getThread(), result[2]);
    }

    @Test
    public void aFetchedPinIsStoredAndHandedToTheMainThread() throws Exception {
        long user = server.seedUser("alice", "Alice Example");
        String token = server.token(user);
        String group = String.valueOf(server.seedGroup("closed", "Walkers", user));
        // commit() writes synchronously, so the token is in the preferences before fetch reads
        // them.
        MyApplication.getContext().getSharedPreferences(ApiBase.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(ApiBase.KEY_ACCESS_TOKEN, token).commit();
        // createPoint answers with the new point in data, whose id is what fetch is asked for.
        long id = new JSONObject(ApiClient.createPoint(token, group, "check_in", "x", "Well", "Fresh water",
                35.5, 139.25, "{}").data).getLong("id");

        fetch(id);
        assertNull(result[0]);
        assertEquals("Well", ((Pin) result[1]).getTitle());
        Pin stored = Pin.findById(id);
        // The point was created with type check_in, so it is stored as a CheckInPin.
        assertEquals(CheckInPin.class, stored.getClass());
        assertEquals("Fresh water", stored.getDescription());
        assertEquals(Long.valueOf(group), stored.getGroupId());

        // The server has no point id + 1, so fetch gets a 404 and hands over no pin.
        fetch(id + 1);
        assertEquals(404, ((ApiError) result[0]).code);
        assertNull(result[1]);
    }
}
