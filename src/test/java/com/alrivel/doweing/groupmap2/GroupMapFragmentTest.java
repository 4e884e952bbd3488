/*
 * Checks that tapping a pin inside a post opens the post map on that pin. Once for the class, the
 * friend makes a pin, a route and a post whose blocks are a body text, that pin and that route;
 * the test opens the post as the user, checks that the blocks show, then taps the pin block and
 * waits first for the map fragment and then for its pin panel, which must hold the same pin.
 */
package com.alrivel.doweing.groupmap2;

import static apphost.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.alrivel.doweing.R;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanelTest;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.client.core.api.ApiClient;
import stubserver.StubServer;

/**
 * A post seen in the group map's post panel, and its post map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GroupMapFragmentTest {
    /**
     * One server for the class; its seeded rows serve the single test.
     */
    private static StubServer server;
    private static long me;
    /**
     * Id of the pin placed in the post; the pin panel must end up showing it.
     */
    private static long pin;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        me = server.seedUser("demo", "Demo User");
        long friend = server.seedUser("sam", "Sam Lee");
        long group = server.seedGroup("open", "Hiking club", me, friend);
        String token = server.token(friend);
        pin = new JSONObject(ApiClient.createPoint(token, String.valueOf(group), "normal", "", "Trail head",
                "Meet here at 9", 25.0330, 121.5654, null).data).getLong("id");
        long route = new JSONObject(ApiClient.createRoute(token, String.valueOf(group), "Ridge walk", "", 0, "#ff0000",
                "[{\"lat\":25.033,\"lng\":121.5654},{\"lat\":25.035,\"lng\":121.5674}]").data).getLong("id");
        // The blocks are listed in order: the text, the pin by id, the route by id.
        ApiClient.createPost(token, String.valueOf(group), "Sunday hike", "[{\"type\":\"body\",\"text\":\"Bring water\"},"
                + "{\"type\":\"point\",\"id\":" + pin + "},{\"type\":\"route\",\"id\":" + route + "}]", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aPinOfAPostOpensThePostMapOnThatPin() throws Exception {
        FragmentActivity main = GroupPostSlidingUpPanelTest.openPost(server, me, "Sunday hike");
        GroupPostSlidingUpPanel panel = GroupPostSlidingUpPanelTest.find(main, GroupPostSlidingUpPanel.class);
        // The panel holds the seeded post, and its text and route blocks show.
        assertEquals("Sunday hike", panel.getCurrentPost().getTitle());
        assertTrue(findText(main, "Bring water") != null);
        assertTrue(findText(main, "Ridge walk") != null);

        // The pin block is tapped by its view id.
        click(main.findViewById(R.id.fl_pin_bg));
        // The map fragment and then its pin panel appear asynchronously, so each is waited for in
        // turn.
        waitFor(main, () -> top(main) instanceof GroupMapFragment, 10000);
        waitFor(main, () -> GroupPostSlidingUpPanelTest.find(main, GroupPinSlidingUpPanel.class) != null, 10000);
        assertEquals(pin, GroupPostSlidingUpPanelTest.find(main, GroupPinSlidingUpPanel.class).getCurrentPin().getId());
        assertTrue(findText(main, "Trail head") != null);
    }
}
