/*
 * Feeds SocialKit2 events straight into the handler held by SessionManager, without a network, and
 * checks the models the group listeners are given. Each listener method appends its model to
 * received. next waits for that list to grow and returns the new element, so each event in a test
 * is followed by one next call. Event JSON comes from helpers sharing the TIMES fields and the
 * envelope of user 8 in group 3, and updates reuse an id with new content.
 */
package com.alrivel.doweing.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.api.model.Audio;
import app.api.model.MapImage;
import app.api.model.Message2;
import app.api.model.Point2;
import app.api.model.Post2;
import app.social.SocialKit2;

import com.alrivel.doweing.challenge.listener.GroupListener;
import com.alrivel.doweing.challenge.type.ContentType;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Realtime events of a group become cached models, and later events change them: SessionManager
 * stores what the server sends on a background task and then tells the group's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    /**
     * Format for the shared timestamp fields; %s fills updated_at, so a later value marks a newer
     * version of a record.
     */
    private static final String TIMES = "\"created_at\":\"2024-05-01 08:30:00\",\"updated_at\":\"%s\",\"deleted_at\":null";
    /** The envelope of an event by user 8 in group 3. */
    private static final String BY_USER_8 = ",\"creator\":{\"id\":8},\"group\":{\"id\":3}}";

    /**
     * Models in the order the listener got them; next reads the one appended after it was called.
     */
    private final ArrayList<Object> received = new ArrayList<>();
    private final GroupListener listener = new GroupListener() {
        @Override
        public void onPinAdded(long groupId, Pin pin) {
            received.add(pin);
        }

        @Override
        public void onPinUpdated(long groupId, Pin pin) {
            received.add(pin);
        }

        @Override
        public void onChatAdded(long groupId, Chat chat) {
            received.add(chat);
        }

        @Override
        public void onDrawingAdded(long groupId, Drawing drawing) {
            received.add(drawing);
        }

        @Override
        public void onRouteAdded(long groupId, Route route) {
            received.add(route);
        }

        @Override
        public void onRouteChanged(long groupId, Route route) {
            received.add(route);
        }

        @Override
        public void onPostAdded(long groupId, GroupPost post) {
            received.add(post);
        }

        @Override
        public void onPostChanged(long groupId, GroupPost post) {
            received.add(post);
        }

        @Override
        public void onAudioCreated(long groupId, AudioCache audio) {
            received.add(audio);
        }

        @Override
        public void onAudioDeleted(long groupId, AudioCache audio) {
            received.add(audio);
        }
    };
    /**
     * The handler is taken by reflection in setUp, not built here.
     */
    private SocialKit2.Listener events;

    @Before
    public void setUp() throws Exception {
        SessionManager.getInstance().addListener(listener);
        // The handler SessionManager gives the realtime client once the user's groups are loaded
        Field field = SessionManager.class.getDeclaredField("listener");
        // The private field named listener is read reflectively, so renaming it in SessionManager
        // breaks setUp.
        field.setAccessible(true);
        events = (SocialKit2.Listener) field.get(SessionManager.getInstance());
    }

    @After
    public void tearDown() {
        // SessionManager is a singleton, so without this the listener would stay registered across
        // tests.
        SessionManager.getInstance().removeListener(listener);
    }

    /** Waits until the listeners are told of the next stored model. */
    @SuppressWarnings("unchecked")
    private <T> T next() throws InterruptedException {
        // Size before waiting; the element at this index is the next model told.
        int count = received.size();
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to 5 s, idling the main looper so listener calls posted there
        // run; if none arrives, get(count) throws IndexOutOfBoundsException.
        while (received.size() == count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // T is picked by the caller's variable type; a model of another kind fails with
        // ClassCastException at that assignment.
        return (T) received.get(count);
    }

    /**
     * params is a pin's buildLabel string quoted as a JSON string, or JSON null.
     */
    private static Point2 point(long id, String type, String title, String params) throws Exception {
        return new Point2("{\"point\":{\"id\":" + id + ",\"parent_id\":null,\"type\":\"" + type + "\",\"title\":\"" + title
                + "\",\"description\":null,\"emoji\":null,\"lat\":25.0,\"lng\":121.5,"
                + "\"params\":" + (params != null ? JSONObject.quote(params) : "null") + ","
                + String.format(TIMES, "2024-05-01 08:30:00") + "}" + BY_USER_8);
    }

    @Test
    public void pinsAreMadeAsTheirKindWithItsSettings() throws Exception {
        // speed_cam is stored as a SectorPin, its radius, direction and limit read back from the
        // label buildLabel made.
        events.onPointCreatedEvent("3", point(911, "speed_cam", "Cam", SectorPin.buildLabel("forward", 300, "fixed", "90", 60)));
        SectorPin camera = next();
        assertEquals(300, camera.getRadius());
        assertEquals("90", camera.getDirection());
        assertEquals(60, camera.getSpeedLimit());
        // The group id comes from the event's envelope, 3.
        assertEquals(Long.valueOf(3), camera.getGroupId());

        // Same id with a new title and limit, so pin 911 is updated both in the model told and in
        // the store.
        events.onPointUpdatedEvent("3", point(911, "speed_cam", "Cam 2", SectorPin.buildLabel("forward", 300, "fixed", "90", 80)));
        SectorPin changed = next();
        assertEquals(80, changed.getSpeedLimit());
        assertEquals("Cam 2", Pin.findById(911).getTitle());

        events.onPointCreatedEvent("3", point(912, "check_in", "Gate", CheckInPin.buildLabel(50, "2024-05-01 08:00:00", "")));
        CheckInPin gate = next();
        assertEquals(50, gate.getRadius());
        // An empty end time comes back as an empty string.
        assertEquals("", gate.getEndTime());

        events.onPointCreatedEvent("3", point(913, "audio_guide", "Guide", AudioGuidePin.buildLabel(20, "tts", "Hello")));
        AudioGuidePin guide = next();
        assertEquals(20, guide.getRadius());
        assertEquals("Hello", guide.getTtsText());
    }

    @Test
    public void aChatWrittenHereKeepsItsSendStateAndTheServersArrivesSent() throws Exception {
        final Chat[] local = new Chat[1];
        ChallengeTest.runInBackground(new BackgroundTask() {
            @Override
            public void run() {
                // Created in one task and changed in another, so the second write goes through the
                // cache kept from the first.
                local[0] = Chat.create(7, 3, false, "hello", ChatSendResult.SUCCESS, null, null);
            }
        });
        ChallengeTest.runInBackground(new BackgroundTask() {
            @Override
            public void run() {
                local[0].setSendResult(ChatSendResult.FAIL);
            }
        });
        // A chat made on the device has a negative id, and the stored send result follows the
        // later change to FAIL.
        assertTrue(local[0].getId() < 0);
        assertEquals(ChatSendResult.FAIL, Chat.findById(local[0].getId()).getSendResult());

        // A server message of type picture pointing at resource 911.
        events.onMessageCreatedEvent("3", new Message2("{\"message\":{\"id\":940,\"is_announcement\":false,\"type\":\"picture\","
                + "\"content\":\"look\",\"resource_type\":\"point\",\"resource_id\":911,\"filename\":\"f.jpg\",\"url\":\"http://h/f.jpg\","
                + String.format(TIMES, "2024-05-01 08:30:00") + "}" + BY_USER_8));
        Chat chat = next();
        // A message from the server arrives with SUCCESS, type picture maps to PICTURE_SEND, and
        // the url lands in a Certificate as its media.
        assertEquals(ChatSendResult.SUCCESS, chat.getSendResult());
        assertEquals(ChatSendType.PICTURE_SEND, chat.getSendType());
        assertEquals("http://h/f.jpg", ((Certificate) chat.getMedia()).getUrl());
        assertEquals(Long.valueOf(911), chat.getTargetId());
    }

    private static app.api.model.Route route(String coordinates) throws Exception {
        return new app.api.model.Route("{\"route\":{\"id\":960,\"parent_id\":null,\"title\":\"Loop\",\"description\":null,"
                + "\"tracking_duration\":60,\"color\":\"ff0000\",\"coordinates\":" + coordinates + ","
                + String.format(TIMES, "2024-05-01 08:30:00") + "}" + BY_USER_8);
    }

    @Test
    public void aDrawingGetsItsFourthCornerAndARouteItsPath() throws Exception {
        // Only three corners are sent: top-left (1,1), top-right (1,2) and bottom-left (0,1).
        events.onDrawingCreatedEvent("3", new MapImage("{\"drawing\":{\"id\":970,\"parent_id\":null,\"filename\":\"d.png\","
                + "\"url\":\"http://h/d.png\",\"tl_lat\":1,\"tl_lng\":1,\"tr_lat\":1,\"tr_lng\":2,\"bl_lat\":0,\"bl_lng\":1,"
                + String.format(TIMES, "2024-05-01 08:30:00") + "}" + BY_USER_8));
        Drawing drawing = next();
        // For this axis-aligned drawing the fourth corner is (0, 2), bottom-left's latitude with
        // top-right's longitude.
        assertEquals(0.0, drawing.getRightBottom().latitude, 0);
        assertEquals(2.0, drawing.getRightBottom().longitude, 0);

        events.onRouteCreatedEvent("3", route("[{\"lat\":1,\"lng\":2},{\"lat\":3,\"lng\":4}]"));
        Route loop = next();
        // The color is sent as ff0000 and comes back with a leading #.
        assertEquals("#ff0000", loop.getColor());
        assertEquals(2, loop.getPoints().size());
        assertEquals(4.0, loop.getPoints().get(1).longitude, 0);

        // An update of route 960 with a third point; the model told then has all three.
        events.onRouteUpdatedEvent("3", route("[{\"lat\":1,\"lng\":2},{\"lat\":3,\"lng\":4},{\"lat\":5,\"lng\":6}]"));
        Route changed = next();
        assertEquals(3, changed.getPoints().size());
    }

    private static Post2 post(String content, String updatedAt) throws Exception {
        return new Post2("{\"post\":{\"id\":950,\"title\":\"Trip\",\"content\":" + JSONObject.quote(content)
                + ",\"cover\":null,\"url_prefix\":\"http://h/\"," + String.format(TIMES, updatedAt) + "}" + BY_USER_8);
    }

    @Test
    public void aPostsBlocksPointAtStoredModelsAndChangeWithIt() throws Exception {
        // The cafe pin is stored first so the post's point block can find it.
        events.onPointCreatedEvent("3", point(914, "normal", "Cafe", null));
        Pin cafe = next();

        // Blocks: a title, a point referring to 914, and an array holding route 999, which was
        // never stored.
        events.onPostCreatedEvent("3", post("[{\"type\":\"title\",\"text\":\"Day 1\"},{\"type\":\"point\",\"id\":914},"
                + "{\"type\":\"array\",\"items\":[{\"type\":\"route\",\"id\":999}]}]", "2024-05-01 08:30:00"));
        GroupPost trip = next();
        ArrayList<ContentItem> blocks = trip.getItems();
        assertEquals(ContentType.TITLE, blocks.get(0).getType());
        assertEquals("Day 1", blocks.get(0).getValue());
        // The point block's value is the stored Pin, looked up by its id.
        assertEquals(cafe.getId(), blocks.get(1).<Pin>getValue().getId());
        // A route this device does not have stands as an error block
        ArrayList<ContentItem> inner = blocks.get(2).getValue();
        assertEquals(ContentType.ERROR, inner.get(0).getType());
        assertEquals(1, trip.getPinCount());

        // A later updated_at with a single body block, so the pin count drops from 1 to 0 with it.
        events.onPostUpdatedEvent("3", post("[{\"type\":\"body\",\"text\":\"Rained\"}]", "2024-05-02 08:30:00"));
        GroupPost changed = next();
        assertEquals(ContentType.BODY, changed.getItems().get(0).getType());
        assertEquals(0, changed.getPinCount());
    }

    @Test
    public void anAudioDeletedElsewhereLeavesTheStore() throws Exception {
        // The same Audio serves both events, so both refer to id 980.
        Audio audio = new Audio("{\"id\":980,\"point_id\":911,\"filename\":\"a.m4a\",\"url\":\"http://h/a.m4a\","
                + String.format(TIMES, "2024-05-01 08:30:00") + "}");
        events.onAudioCreatedEvent("3", audio);
        // The returned model is not needed; waiting for it makes sure the store was written before
        // the lookup.
        next();
        assertNotNull(AudioCache.findById(980));

        events.onAudioDeletedEvent("3", audio);
        next();
        assertNull(AudioCache.findById(980));
    }
}
