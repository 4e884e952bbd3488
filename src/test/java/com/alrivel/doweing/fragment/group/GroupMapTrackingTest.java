package com.alrivel.doweing.fragment.group;

import static apphost.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.gps.GpsManager;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.client.core.api.ApiClient;
import apphost.AppHost;
import stubserver.StubServer;

/** On the group map: recording a track as a route, and viewing and replaying a member's route. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GroupMapTrackingTest {

    private static StubServer server;
    private long me;
    private long friend;
    private long group;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
    }

    /** The test's screens end with it. */
    @After
    public void closeApp() {
        closeHome();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test: a fresh device (the location singletons), and a user, a friend and their group. */
    @Before
    public void seed() throws Exception {
        for (Class<?> singleton : new Class<?>[]{GpsManager.class, AccountManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        me = server.seedUser("demo", "Demo User");
        friend = server.seedUser("sam", "Sam Lee");
        group = server.seedGroup("open", "Hiking club", me, friend);
    }

    private GroupMapFragment openGroupMap(FragmentActivity[] main, String name) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        main[0] = AppHost.openHome(me, server.token(me));
        return GroupMapScreenTest.openMap(main[0], name);
    }

    /** Opens the group's map, starts recording a track there and walks it to two places. */
    private GroupMapFragment startRecording(FragmentActivity[] main) throws Exception {
        GroupMapFragment map = openGroupMap(main, "Hiking club");
        GroupMapScreenTest.deviceAt(25.0300, 121.5600);
        click(main[0].findViewById(R.id.fl_create));
        click(main[0].findViewById(R.id.ll_tracking));
        click(findText(main[0], main[0].getString(R.string.confirm_start)));
        pause(1000);
        GroupMapScreenTest.deviceAt(25.0310, 121.5600);
        GroupMapScreenTest.deviceAt(25.0320, 121.5610);
        return map;
    }

    /** Whether a line drawn on the map ends at the latitude. */
    @SuppressWarnings("unchecked")
    private static boolean lineEndsAt(MapController map, double lat) {
        List<MapPolyline> lines;
        try {
            Field field = MapController.class.getDeclaredField("polylines");
            field.setAccessible(true);
            lines = new ArrayList<>((List<MapPolyline>) field.get(map));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (MapPolyline line : lines) {
            List<GeoPoint> points = line.getPoints();
            if (points.size() > 1 && Math.abs(points.get(points.size() - 1).latitude - lat) < 1e-6) return true;
        }
        return false;
    }

    /**
     * Create menu, "tracking", start, walk (the track is drawn as it grows), pause (a fix then
     * is left out), resume, finish: the walked track is saved as a route with its time in ms.
     */
    @Test
    public void recordATrackAndSaveItAsARoute() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        GroupMapFragment map = startRecording(main);
        assertTrue(lineEndsAt(map.map, 25.0320));
        click(findImage(main[0], R.drawable.btn_com_paulse_black));
        GroupMapScreenTest.deviceAt(25.0500, 121.5800);
        click(findImage(main[0], R.drawable.ic_basic_media_play_dk_normal));
        GroupMapScreenTest.deviceAt(25.0330, 121.5620);
        click(findText(main[0], main[0].getString(R.string.confirm_finish)));
        waitFor(main[0], () -> !server.all("routes").isEmpty(), 10000);

        JsonObject route = server.all("routes").get(0);
        assertEquals(group, route.get("group_id").getAsLong());
        assertEquals("Route of Demo User", route.get("title").getAsString());
        assertEquals("[{\"lat\":25.031,\"lng\":121.56},{\"lat\":25.032,\"lng\":121.561},{\"lat\":25.033,\"lng\":121.562}]",
                route.get("coordinates").toString());
        long duration = route.get("tracking_duration").getAsLong();
        assertTrue(String.valueOf(duration), duration >= 6000 && duration < 20000);
    }

    /** While one group records a track, another group's map refuses to start one, naming it. */
    @Test
    public void trackingRefusedWhileAnotherGroupTracks() throws Exception {
        server.seedGroup("open", "Ski club", me);
        FragmentActivity[] main = new FragmentActivity[1];
        openGroupMap(main, "Hiking club");
        click(main[0].findViewById(R.id.fl_create));
        click(main[0].findViewById(R.id.ll_tracking));
        click(findText(main[0], main[0].getString(R.string.confirm_start)));
        pause(1000);
        main[0].onBackPressed();
        pause(1000);
        main[0].onBackPressed();
        pause(1000);

        GroupMapScreenTest.openMap(main[0], "Ski club");
        click(main[0].findViewById(R.id.fl_create));
        click(main[0].findViewById(R.id.ll_tracking));
        assertEquals("You are already tracking a route in Hiking club. Stop it first.", ShadowToast.getTextOfLatestToast());
        assertFalse(main[0].findViewById(R.id.create_tracking_view).isShown());
    }

    /**
     * In the media panel's routes, the member under a tracked route opens its card (time,
     * distance, the route on a small map); tapping that map replays it full screen.
     */
    @Test
    public void viewAMembersTrackAndReplayIt() throws Exception {
        ApiClient.createRoute(server.token(friend), String.valueOf(group), "Ridge walk", "Morning loop", 1800000, "#ff0000",
                "[{\"lat\":25.033,\"lng\":121.5654},{\"lat\":25.043,\"lng\":121.5654}]");
        FragmentActivity[] main = new FragmentActivity[1];
        openGroupMap(main, "Hiking club");
        click(main[0].findViewById(R.id.fl_more));
        pause(500);
        click(findText(main[0], main[0].getString(R.string.point_route_title)));
        waitFor(main[0], () -> findText(main[0], "Ridge walk") != null, 5000);
        for (View v : views(main[0].getWindow().getDecorView())) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith("Sam Lee ·")) {
                click(v);
                break;
            }
        }
        pause(1000);
        View card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Sam Lee", ((TextView) card.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("1.11", ((TextView) card.findViewById(R.id.txt_distance_value)).getText().toString());
        assertEquals("2.22", ((TextView) card.findViewById(R.id.txt_speed_value)).getText().toString());
        assertTrue(lineEndsAt(GroupMapScreenTest.mapOf(card.findViewById(R.id.map)), 25.043));

        View small = card.findViewById(R.id.map);
        long now = SystemClock.uptimeMillis();
        small.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 540, 300, 0));
        small.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 540, 300, 0));
        pause(500);
        View screen = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ProgressBar progress = screen.findViewById(R.id.sb_progress);
        MapController replay = GroupMapScreenTest.mapOf(screen.findViewById(R.id.map));
        // The camera follows the replay up the route to its end, where the bar is full.
        waitFor(main[0], () -> replay.getCameraPosition().target.latitude > 25.041, 30000);
        waitFor(main[0], () -> progress.getProgress() == 100, 30000);
    }

    /** The routes the server holds for this test's group (earlier tests' routes stay in the server). */
    private List<JsonObject> routesOfGroup() {
        List<JsonObject> routes = new ArrayList<>(server.all("routes"));
        routes.removeIf(route -> route.get("group_id").getAsLong() != group);
        return routes;
    }

    /** Leaves the map by back (out of the recorder, its panels, then the map) and opens it again from Home. */
    private GroupMapFragment reopen(FragmentActivity main, String name) throws Exception {
        for (int i = 0; i < 5 && top(main) instanceof GroupMapFragment; i++) {
            main.onBackPressed();
            pause(1000);
        }
        return GroupMapScreenTest.openMap(main, name);
    }

    /**
     * Across visits: the map left while recording, and again while paused, shows the recorder
     * in that state when opened again (its floating button, its track), and Finish saves the
     * whole track as one route.
     */
    @Test
    public void aTrackBeingRecordedSurvivesReopeningTheMap() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        startRecording(main);

        GroupMapFragment map = reopen(main[0], "Hiking club");
        assertTrue(main[0].findViewById(R.id.fl_auto_tracking).isShown());
        click(main[0].findViewById(R.id.fl_auto_tracking));
        click(findImage(main[0], R.drawable.btn_com_paulse_black));
        assertTrue(lineEndsAt(map.map, 25.0320));

        reopen(main[0], "Hiking club");
        GroupMapScreenTest.deviceAt(25.0500, 121.5800);
        assertTrue(main[0].findViewById(R.id.fl_auto_tracking).isShown());
        click(main[0].findViewById(R.id.fl_auto_tracking));
        click(findImage(main[0], R.drawable.ic_basic_media_play_dk_normal));
        GroupMapScreenTest.deviceAt(25.0330, 121.5620);
        click(findText(main[0], main[0].getString(R.string.confirm_finish)));
        waitFor(main[0], () -> !routesOfGroup().isEmpty(), 10000);

        assertEquals(1, routesOfGroup().size());
        assertEquals("[{\"lat\":25.031,\"lng\":121.56},{\"lat\":25.032,\"lng\":121.561},{\"lat\":25.033,\"lng\":121.562}]",
                routesOfGroup().get(0).get("coordinates").toString());
    }
}
