/*
 * Robolectric tests that drive the group map's drawing and route editors with clicks and synthetic
 * touch events, then check what the stub server stored and what the map controller holds. The
 * server starts once for the class, while each test resets two singletons and seeds a fresh user
 * and group before opening the map through GroupMapScreenTest.openMap. records narrows the
 * server's records to this test's group, and count reads MapController's private lists by
 * reflection. tapRoute turns a tap on the route editor into a map place, so saved coordinates can
 * be compared with where the finger landed.
 */
package com.alrivel.doweing.fragment.group;

import static apphost.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.gps.GpsManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.client.core.api.ApiClient;
import apphost.AppHost;
import stubserver.StubServer;

/** Drawing on the group map and drawing routes by hand, on the screen as a member of a group. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GroupMapDrawTest {

    /**
     * Shared by every test in the class; seeded anew in seed but never emptied between tests,
     * which is why lookups go through records and the group id.
     */
    private static StubServer server;
    private long me;
    /**
     * Id of the group seeded for the current test; records keeps only rows whose group_id equals
     * it.
     */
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

    /** Each test: a fresh device, and a user with a friend in their group. */
    @Before
    public void seed() throws Exception {
        // Nulls the static instance field of each singleton by reflection, so the next test's code
        // builds them again instead of reusing one made in an earlier test.
        for (Class<?> singleton : new Class<?>[]{GpsManager.class, AccountManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        me = server.seedUser("demo", "Demo User");
        // The group holds the current user and a second seeded user, so the title hint and
        // member-dependent screens have real members.
        group = server.seedGroup("open", "Hiking club", me, server.seedUser("sam", "Sam Lee"));
    }

    private List<JsonObject> records(String kind) {
        // GroupMapScreenTest.id yields -1 for a record without a group_id, so such a record
        // matches only if group is -1.
        return server.all(kind).stream().filter(r -> GroupMapScreenTest.id(r, "group_id") == group).collect(Collectors.toList());
    }

    /**
     * The one-element array hands the opened activity back to the caller alongside the returned
     * fragment, since a method has a single return value.
     */
    private GroupMapFragment openGroupMap(FragmentActivity[] main) throws Exception {
        // Keeps Robolectric from calling onServiceDisconnected when a service is unbound.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Location permissions are granted before Home opens, so the map starts without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        main[0] = AppHost.openHome(me, server.token(me));
        return GroupMapScreenTest.openMap(main[0], "Hiking club");
    }

    /** How many of a kind ("overlays", "polylines") the map holds. */
    @SuppressWarnings("unchecked")
    private static int count(MapController map, String kind) {
        try {
            // kind must be the exact name of a private List field of MapController; a wrong name
            // throws NoSuchFieldException, which is rethrown as AssertionError so the test fails.
            Field list = MapController.class.getDeclaredField(kind);
            list.setAccessible(true);
            return ((List<Object>) list.get(map)).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger drawn across a view. */
    private static void stroke(View view, float fromX, float fromY, float toX, float toY) {
        // All three events share one down time; event times are 0, 50 and 100 ms after it, and the
        // move lands on the midpoint, e.g. 200,600 to 800,900 moves through 500,750.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** A tap on the route editor laid over the map; returns the place under the finger. */
    private static GeoPoint tapRoute(FragmentActivity main, GroupMapFragment map, int x, int y) throws InterruptedException {
        View editor = main.findViewById(R.id.create_route_view);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot 50 ms apart, which the editor sees as a tap rather
        // than a drag.
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Gives the editor time to handle the tap before the place is computed.
        pause(600);
        int[] from = new int[2];
        int[] to = new int[2];
        editor.getLocationInWindow(from);
        map.getView().findViewById(R.id.map_group).getLocationInWindow(to);
        // The tap is in editor coordinates; adding the editor's window offset and subtracting the
        // map view's gives map-view pixels, e.g. editor at window y 200 and map at y 100 turns a
        // tap at y 500 into map y 600.
        return map.map.getProjection().fromScreenLocation(new Point(x + from[0] - to[0], y + from[1] - to[1]));
    }

    /** The "more" button of the media panel's row that shows a view. */
    private static View moreOf(View shown) {
        // Searches the subtree of the shown view, then of each parent in turn, so the innermost
        // ancestor holding the icon wins and the returned button belongs to that row.
        for (View row = shown; ; row = (View) row.getParent()) {
            for (View v : views(row)) {
                // Icons are matched by the drawable resource they were created from, read through
                // Robolectric's drawable shadow.
                if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && shadowOf(((ImageView) v)
                        .getDrawable()).getCreatedFromResId() == R.drawable.ic_basic_more_dk_normal) return v;
            }
        }
    }

    private static void assertPoint(GeoPoint expected, JsonObject actual) {
        // 1e-6 degrees is roughly a tenth of a metre, tight enough to prove the saved point is the
        // tapped one.
        assertEquals(expected.latitude, actual.get("lat").getAsDouble(), 1e-6);
        assertEquals(expected.longitude, actual.get("lng").getAsDouble(), 1e-6);
    }

    /** "Drawing", "Start", a stroke, "Finish": the picture is uploaded, saved with the map's corners and laid on the map. */
    @Test
    public void drawOnTheMapAndSaveIt() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);

        click(main[0].findViewById(R.id.fl_create));
        click(main[0].findViewById(R.id.ll_drawing));
        click(findText(main[0], main[0].getString(R.string.confirm_start)));
        stroke(main[0].findViewById(R.id.drawer_view), 200, 600, 800, 900);
        click(findText(main[0], main[0].getString(R.string.confirm_finish)));
        // Upload and save go through the network, hence the long 20 s wait for exactly one drawing
        // row.
        waitFor(main[0], () -> records("drawings").size() == 1, 20000);

        JsonObject drawing = records("drawings").get(0);
        assertNotNull(server.file(drawing.get("filename").getAsString()));
        // The saved top corners lie north of the bottom-left one and the right edge east of the
        // left, so the corners describe a box aligned with the map.
        assertTrue(drawing.get("tl_lat").getAsDouble() > drawing.get("bl_lat").getAsDouble());
        assertTrue(drawing.get("tr_lng").getAsDouble() > drawing.get("tl_lng").getAsDouble());
        // The drawing must also come back onto the map as exactly one overlay while actionMode is
        // 1.
        waitFor(main[0], () -> map.actionMode == 1 && count(map.map, "overlays") == 1, 10000);
    }

    /** "Route", two taps on the map, a title, "Confirm": the route is saved through those places. */
    @Test
    public void drawARouteByHand() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);

        click(main[0].findViewById(R.id.fl_create));
        click(main[0].findViewById(R.id.ll_route));
        GeoPoint first = tapRoute(main[0], map, 300, 500);
        GeoPoint second = tapRoute(main[0], map, 700, 900);
        // The title field is found by its hint, which is the string resource with its ${MEMBER}
        // placeholder replaced by the user's display name.
        String hint = main[0].getString(R.string.title_member_route).replace("${MEMBER}", "Demo User");
        GroupMapScreenTest.field(main[0], hint).setText("Morning walk");
        click(findText(main[0], main[0].getString(R.string.confirm_confirm)));
        waitFor(main[0], () -> records("routes").size() == 1, 10000);

        JsonObject route = records("routes").get(0);
        assertEquals("Morning walk", route.get("title").getAsString());
        JsonArray points = route.get("coordinates").getAsJsonArray();
        // Two taps give exactly two coordinates, stored in tap order.
        assertEquals(2, points.size());
        assertPoint(first, points.get(0).getAsJsonObject());
        assertPoint(second, points.get(1).getAsJsonObject());
        waitFor(main[0], () -> map.actionMode == 1, 5000);
    }

    /** "Confirm" saves no route with one point, nor with the server out of reach (which it tells). */
    @Test
    public void aRouteNeedsTwoPointsAndTheServer() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        click(main[0].findViewById(R.id.fl_create));
        click(main[0].findViewById(R.id.ll_route));

        // With only one point placed, Confirm must leave the server without a route after a
        // one-second pause.
        tapRoute(main[0], map, 300, 500);
        click(findText(main[0], main[0].getString(R.string.confirm_confirm)));
        pause(1000);
        assertEquals(0, records("routes").size());

        tapRoute(main[0], map, 700, 900);
        // The server is stopped so the save fails; finally restarts it even if the click throws,
        // because later tests and stopServer need it running.
        server.stop();
        try {
            click(findText(main[0], main[0].getString(R.string.confirm_confirm)));
            pause(1000);
        } finally {
            server.start();
        }
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // textIn throws when the text is missing, so both the failure message and the no-network
        // message must be in the latest dialog.
        GroupMapScreenTest.textIn(dialog, main[0].getString(R.string.msg_create_route_failed));
        GroupMapScreenTest.textIn(dialog, main[0].getString(R.string.msg_no_network));
        assertEquals(0, records("routes").size());
        // After the failed save actionMode is 8, not the 1 that the successful tests wait for.
        assertEquals(8, map.actionMode);
    }

    /** The media panel's "Edit" on a route loads it into the editor; a third tap and "Confirm" update it. */
    @Test
    public void editARouteFromTheMediaPanel() throws Exception {
        // The route is created through the API before the map opens, so it is loaded with the map
        // and listed in the media panel.
        ApiClient.createRoute(server.token(me), String.valueOf(group), "Ridge", null, null, "#ff0000",
                "[{\"lat\":25.03,\"lng\":121.56},{\"lat\":25.04,\"lng\":121.57}]");
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);

        click(main[0].findViewById(R.id.fl_more));
        pause(500);
        click(findText(main[0], main[0].getString(R.string.point_route_title)));
        waitFor(main[0], () -> findText(main[0], "Ridge") != null, 5000);
        // The "Ridge" title text leads to its row's more button, which opens the dialog holding
        // Edit.
        click(moreOf(findText(main[0], "Ridge")));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.txt_edit));
        pause(500);

        GeoPoint third = tapRoute(main[0], map, 500, 700);
        click(findText(main[0], main[0].getString(R.string.confirm_confirm)));
        JsonObject route = records("routes").get(0);
        // The update is done once the stored route has three points: the two seeded and the tapped
        // one.
        waitFor(main[0], () -> server.find("routes", route.get("id").getAsLong()).get("coordinates").getAsJsonArray().size() == 3, 10000);

        JsonObject saved = server.find("routes", route.get("id").getAsLong());
        assertEquals("Ridge", saved.get("title").getAsString());
        assertEquals("#ff0000", saved.get("color").getAsString());
        // The first seeded point keeps its exact latitude, showing the edit extends the route
        // rather than replacing it.
        assertEquals(25.03, saved.get("coordinates").getAsJsonArray().get(0).getAsJsonObject().get("lat").getAsDouble(), 1e-9);
        // The new tap is appended at index 2, after the seeded points.
        assertPoint(third, saved.get("coordinates").getAsJsonArray().get(2).getAsJsonObject());
        waitFor(main[0], () -> map.actionMode == 1, 5000);
    }

    /** The media panel's list of the tab with that title, once it shows rows. */
    private static RecyclerView mediaList(FragmentActivity main, GroupMapFragment map, int tab) throws InterruptedException {
        click(main.findViewById(R.id.fl_more));
        pause(500);
        click(GroupMapScreenTest.textIn(map.mediaPanel, main.getString(tab)));
        RecyclerView list = map.mediaPanel.findViewById(R.id.rv_main);
        // Both callers seed two items, so two child rows mean the tab's list has loaded.
        waitFor(main, () -> list.getChildCount() == 2, 5000);
        return list;
    }

    /** Three taps on the list's first row: its item is laid on the map (one of a kind), taken off, laid again. */
    private static void tapThrice(FragmentActivity main, RecyclerView list, MapController map, String kind) throws InterruptedException {
        // Expected count of the kind on the map after each of the three taps: shown, hidden, shown
        // again.
        for (int shown : new int[]{1, 0, 1}) {
            click(list.getChildAt(0));
            // shown is a fresh variable per loop pass, so the lambda captures the value for that
            // tap.
            waitFor(main, () -> count(map, kind) == shown, 5000);
        }
    }

    /** A tap on a route's row in the media panel draws it on the map, the next takes it off, the next draws it again. */
    @Test
    public void showAndHideARouteFromTheMediaPanel() throws Exception {
        // Two routes are seeded so the route tab shows two rows, matching the row count mediaList
        // waits for.
        ApiClient.createRoute(server.token(me), String.valueOf(group), "Ridge", null, null, "#ff0000",
                "[{\"lat\":25.03,\"lng\":121.56},{\"lat\":25.04,\"lng\":121.57}]");
        ApiClient.createRoute(server.token(me), String.valueOf(group), "Creek", null, null, "#00ff00",
                "[{\"lat\":25.05,\"lng\":121.58},{\"lat\":25.06,\"lng\":121.59}]");
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        RecyclerView list = mediaList(main[0], map, R.string.point_route_title);

        // Only the first row is tapped, so a single polyline toggles on and off.
        tapThrice(main[0], list, map.map, "polylines");
    }

    /** A tap on a drawing's row in the media panel lays it on the map, the next takes it off, the next lays it again. */
    @Test
    public void showAndHideADrawingFromTheMediaPanel() throws Exception {
        // Two drawings whose coordinates differ only by their base latitude, 25.03 and 25.05, so
        // the drawing tab lists two rows.
        for (double lat : new double[]{25.03, 25.05}) {
            ApiClient.createDrawing(server.token(me), String.valueOf(group), "sketch.png",
                    lat + 0.01, 121.56, lat + 0.01, 121.57, lat, 121.56);
        }
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        RecyclerView list = mediaList(main[0], map, R.string.group_filter_show_drawing);

        // Drawings are tracked as image overlays, so the overlays list is counted instead of
        // polylines.
        tapThrice(main[0], list, map.map, "overlays");
    }
}
