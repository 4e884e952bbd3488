package com.alrivel.doweing.fragment.group;

import static apphost.AppHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.AppPreferences;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.challenge.AudioGuidePin;
import com.alrivel.doweing.challenge.CheckInComment;
import com.alrivel.doweing.challenge.CheckInPin;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.gallery.GalleryFragment;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.groupmap.ChannelMapHost;
import com.alrivel.doweing.notification.AudioGuideNotificationService;
import com.alrivel.doweing.notification.SpeedCamNotificationService;
import com.alrivel.doweing.pin.create.CreatePinFragment;
import com.alrivel.doweing.ui.BaseFragment;
import com.google.gson.JsonObject;
import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.model.GeoPoint;

import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.Marker;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import app.client.core.api.ApiClient;
import apphost.AppHost;
import stubserver.StubServer;

/** The group map's jobs, driven on the screen as a member of a group with two pins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = ChannelMapHost.ShadowMic.class)
public class GroupMapScreenTest {

    private static StubServer server;
    private long me;
    private long friend;
    private long group;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
    }

    /**
     * Each test: a fresh device (the location singletons hold the application of the test that made
     * them), and a user, a friend and their group with the friend's two pins.
     */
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
        ApiClient.createPoint(server.token(friend), String.valueOf(group), "normal", "", "Trail head",
                "Meet here at 9", 25.0330, 121.5654, null);
        ApiClient.createPoint(server.token(friend), String.valueOf(group), "normal", "", "Lookout",
                "Best view of the valley", 25.0380, 121.5700, null);
    }

    /** A record's id field, or -1 when it has none. */
    static long id(JsonObject record, String field) {
        return record.has(field) && !record.get(field).isJsonNull() ? record.get(field).getAsLong() : -1;
    }

    static boolean deleted(JsonObject record) {
        return record.has("deleted_at") && !record.get("deleted_at").isJsonNull();
    }

    /** The group's records of a kind, as the server holds them. */
    private List<JsonObject> records(String kind) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject each : server.all(kind)) {
            if (each.has("group_id") && each.get("group_id").getAsLong() == group) found.add(each);
        }
        return found;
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

    private GroupMapFragment openGroupMap(FragmentActivity[] main) throws Exception {
        // As on a device, unbinding a service does not report it as disconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // A returning user granted the location permissions at the first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        main[0] = AppHost.openHome(me, server.token(me));
        return openMap(main[0], "Hiking club");
    }

    /**
     * On Home, "my groups", the group's row, then its map button (AppHost.openMap, with the row
     * found by name in the list that shows it).
     */
    static GroupMapFragment openMap(FragmentActivity main, String name) throws Exception {
        visibleTab(main).getTabAt(1).select();
        final ListView[] list = new ListView[1];
        final int[] row = {-1};
        waitFor(main, () -> {
            for (View each : views(main.getWindow().getDecorView())) {
                if (!(each instanceof ListView) || !each.isShown()) continue;
                ListView rows = (ListView) each;
                for (int i = 0; i < rows.getChildCount(); i++) {
                    for (View v : views(rows.getChildAt(i))) {
                        if (v instanceof TextView && name.contentEquals(((TextView) v).getText())) {
                            list[0] = rows;
                            row[0] = i;
                        }
                    }
                }
            }
            return row[0] >= 0;
        }, 20000);
        pause(500);
        closeGuides(main);
        list[0].performItemClick(list[0].getChildAt(row[0]), row[0], list[0].getAdapter().getItemId(row[0]));
        pause(300);
        final androidx.fragment.app.Fragment home = top(main);
        click(findImage(main, R.drawable.btn_nav_arrow_left_back));
        waitFor(main, () -> top(main) != home, 20000);
        pause(3000);
        closeGuides(main);
        return (GroupMapFragment) top(main);
    }

    /** The screen's frames for a while: sliding views (the drawer) move as frames are drawn. */
    static void frames(FragmentActivity main) throws InterruptedException {
        Canvas frame = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            main.getWindow().getDecorView().draw(frame);
            pause(20);
        }
    }

    /** Whether the map shows a marker at the place. */
    static boolean markerAt(GroupMapFragment fragment, double lat, double lng) {
        for (Marker each : markers(fragment.map)) {
            if (Math.abs(each.getPosition().latitude - lat) < 1e-6 && Math.abs(each.getPosition().longitude - lng) < 1e-6) return true;
        }
        return false;
    }

    /** The map view's pixel of a place. */
    static Point pixelOf(GroupMapFragment fragment, double lat, double lng) {
        return fragment.map.getProjection().toScreenLocation(new GeoPoint(lat, lng));
    }

    /** A finger held on the map for a second at a place. */
    static void longPress(GroupMapFragment fragment, double lat, double lng) throws InterruptedException {
        View map = fragment.getView().findViewById(R.id.map_group);
        Point at = pixelOf(fragment, lat, lng);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        pause(1000);
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, at.x, at.y, 0));
        pause(300);
    }

    /** The map controller of a map view, as the screens get it. */
    static MapController mapOf(View view) throws InterruptedException {
        final MapController[] controller = new MapController[1];
        ((FNMapView) view).getMapAsync(c -> controller[0] = c);
        pause(100);
        return controller[0];
    }

    /** A tap on the map at a place, where a pin marker's icon stands. */
    static void tapMarker(GroupMapFragment fragment, double lat, double lng) throws InterruptedException {
        View map = fragment.getView().findViewById(R.id.map_group);
        Point at = pixelOf(fragment, lat, lng);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 20, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 20, 0));
        pause(500);
    }

    /** The device is at a place, as its GPS reports it (a fix every 2 s at most, as asked). */
    static void deviceAt(double lat, double lng) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        pause(300);
    }

    /** The EditText showing the hint, on the screen. */
    static EditText field(FragmentActivity main, String hint) {
        for (View v : views(main.getWindow().getDecorView())) {
            if (v instanceof EditText && v.isShown() && ((EditText) v).getHint() != null
                    && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        }
        throw new IllegalStateException("no field " + hint);
    }

    @SuppressWarnings("unchecked")
    static List<Marker> markers(MapController map) {
        try {
            Field field = MapController.class.getDeclaredField("markers");
            field.setAccessible(true);
            return new ArrayList<>((List<Marker>) field.get(map));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The group's pins are markers on the map, and a pin another member adds appears live. */
    @Test
    public void pinsBecomeMarkersAndNewOnesAppear() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markerAt(map, 25.0330, 121.5654) && markerAt(map, 25.0380, 121.5700), 10000);

        ApiClient.createPoint(server.token(friend), String.valueOf(group), "normal", "", "Bridge",
                "", 25.0360, 121.5620, null);
        waitFor(main[0], () -> markerAt(map, 25.0360, 121.5620), 10000);
    }

    /** A long press on the map drops a marker there and opens the create menu for that place. */
    @Test
    public void longPressOpensTheCreateMenuForThatPlace() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() >= 2, 10000);

        int before = markers(map.map).size();
        longPress(map, 24.9000, 121.4000);
        assertEquals(before + 1, markers(map.map).size());
        click(main[0].findViewById(R.id.ll_normal_point));
        pause(1000);
        CreatePinFragment create = (CreatePinFragment) top(main[0]);
        GeoPoint target = mapOf(create.getView().findViewById(R.id.map)).getCameraPosition().target;
        assertEquals(24.9000, target.latitude, 1e-2);
        assertEquals(121.4000, target.longitude, 1e-2);
    }

    /** The create button, "check-in", a title, then create: the pin is saved at the map's place and shown. */
    @Test
    public void createACheckInPin() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() >= 2, 10000);
        GeoPoint camera = map.map.getCameraPosition().target;

        click(main[0].findViewById(R.id.fl_create));
        click(main[0].findViewById(R.id.ll_check_in_point));
        pause(1000);
        field(main[0], main[0].getString(R.string.basic_title)).setText("Summit");
        click(findText(main[0], main[0].getString(R.string.confirm_create)));
        waitFor(main[0], () -> records("points").size() == 3, 10000);
        JsonObject point = records("points").get(2);
        assertEquals("Summit", point.get("title").getAsString());
        assertEquals("check_in", point.get("type").getAsString());
        assertEquals(camera.latitude, point.get("lat").getAsDouble(), 1e-6);

        pause(1000);
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(main[0], () -> top(main[0]) instanceof GroupMapFragment, 5000);
        final GroupMapFragment back = (GroupMapFragment) top(main[0]);
        waitFor(main[0], () -> markers(back.map).size() == 3, 10000);
    }

    /** Tapping a pin's marker shows it in the pin panel; its direction icon offers navigation there. */
    @Test
    public void tapAPinAndNavigateToIt() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() >= 2, 10000);
        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new GeoPoint(25.0330, 121.5654), 16));
        pause(500);

        tapMarker(map, 25.0330, 121.5654);
        waitFor(main[0], () -> findText(main[0], "Trail head") != null, 5000);

        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(main[0].getPackageManager()).installPackage(maps);
        deviceAt(25.0400, 121.5600);
        click(main[0].findViewById(R.id.img_direction2));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        Intent navigation = shadowOf(main[0]).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", navigation.getComponent().getPackageName());
        assertTrue(navigation.getDataString().contains("daddr=25.033,121.5654"));
    }

    /** Shows the pin panel of the pin at a place, as a tap on its marker does, and expands it. */
    private void openPin(FragmentActivity main, GroupMapFragment map, double lat, double lng, String title) throws Exception {
        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new GeoPoint(lat, lng), 16));
        pause(500);
        tapMarker(map, lat, lng);
        waitFor(main, () -> findText(main, title) != null, 5000);
    }

    /** A comment typed in the pin panel is sent and announced in the chat; its more menu deletes it. */
    @Test
    public void commentOnAPinAndDeleteIt() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() >= 2, 10000);
        openPin(main[0], map, 25.0330, 121.5654, "Trail head");

        EditText comment = (EditText) main[0].findViewById(R.id.et_comment);
        comment.setText("See you there");
        click(main[0].findViewById(R.id.img_send));
        waitFor(main[0], () -> server.all("comments").stream().anyMatch(c -> "See you there".equals(c.get("content").getAsString())), 10000);
        waitFor(main[0], () -> records("messages").stream().anyMatch(m -> m.get("content").getAsString().endsWith("創建一個新的評論 [" + records("points").get(0).get("id").getAsLong() + "]")), 10000);

        waitFor(main[0], () -> findText(main[0], "See you there") != null, 5000);
        View row = findText(main[0], "See you there");
        while (row.findViewById(R.id.img_more) == null) row = (View) row.getParent();
        click(row.findViewById(R.id.img_more));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete));
        waitFor(main[0], () -> server.all("comments").stream().anyMatch(c -> "See you there".equals(c.get("content").getAsString())
                && deleted(c)), 10000);
    }

    /** "more" opens the media panel, whose point tab lists the group's pins with their authors and times; the map switch shows the satellite map. */
    @Test
    public void browseThePinsAndSwitchTheMapType() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() >= 2, 10000);

        click(main[0].findViewById(R.id.fl_more));
        pause(500);
        click(findText(main[0], main[0].getString(R.string.title_chat_tool_box_pin)));
        waitFor(main[0], () -> findText(main[0], "Trail head") != null && findText(main[0], "Lookout") != null, 5000);
        // A fresh pin's row tells its time.
        assertTrue(findText(main[0], "Sam Lee · " + main[0].getString(R.string.unit_just_now)) != null);

        click(main[0].findViewById(R.id.fl_map_switch));
        assertEquals(2, map.map.getMapType());
        click(main[0].findViewById(R.id.fl_map_switch));
        assertEquals(1, map.map.getMapType());
    }

    /** The text view showing the text under a view. */
    static View textIn(View root, String text) {
        for (View v : views(root)) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        }
        throw new IllegalStateException("no " + text);
    }

    /** The pin panel's more menu shares the pin into another of my groups. */
    @Test
    public void shareAPinToAnotherGroup() throws Exception {
        long ski = server.seedGroup("open", "Ski club", me);
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() >= 2, 10000);
        openPin(main[0], map, 25.0330, 121.5654, "Trail head");

        click(main[0].findViewById(R.id.img_more));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.txt_share));
        pause(2000);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View row = textIn(popup, "Ski club");
        while (row.findViewById(R.id.img_avatar) == null) row = (View) row.getParent();
        click(row.findViewById(R.id.img_avatar));
        click(popup.findViewById(R.id.txt_share));
        long pin = records("points").get(0).get("id").getAsLong();
        waitFor(main[0], () -> server.all("points").stream().anyMatch(p -> id(p, "group_id") == ski && id(p, "parent_id") == pin), 10000);
    }

    /** The pin panel's more menu deletes the pin after the user confirms; its marker goes. */
    @Test
    public void deleteAPin() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() >= 2, 10000);
        openPin(main[0], map, 25.0330, 121.5654, "Trail head");

        click(main[0].findViewById(R.id.img_more));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete));
        View confirm = textIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main[0].getString(R.string.confirm_delete));
        click(confirm);
        JsonObject pin = records("points").get(0);
        waitFor(main[0], () -> deleted(server.find("points", pin.get("id").getAsLong())), 10000);
        waitFor(main[0], () -> !markerAt(map, 25.0330, 121.5654), 5000);
    }

    /** A followed channel's pins show on the group map; its switch in the drawer takes them off. */
    @Test
    public void showAndHideALinkedChannel() throws Exception {
        long channel = server.seedGroup("channel", "Trail news", friend, me);
        ApiClient.createPoint(server.token(friend), String.valueOf(channel), "normal", "", "Bridge out",
                "", 25.0350, 121.5600, null);
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() == 3, 10000);

        click(findImage(main[0], R.drawable.btn_nav_more_vertical));
        frames(main[0]);
        closeGuides(main[0]);
        click(main[0].findViewById(R.id.img_group_channel));
        pause(500);
        click(main[0].findViewById(R.id.sw_channel));
        click(findImage(main[0], R.drawable.btn_nav_more_vertical));
        frames(main[0]);
        waitFor(main[0], () -> markers(map.map).size() == 2, 10000);
    }

    /** The signal button shares my position with the group: the next fix goes to the server. */
    @Test
    public void shareMyLiveLocation() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() >= 2, 10000);
        deviceAt(25.0400, 121.5600);

        click(findImage(main[0], R.drawable.btn_nav_position_signal_off));
        pause(1000);
        deviceAt(25.0410, 121.5610);
        waitFor(main[0], () -> records("locations").stream().anyMatch(l -> Math.abs(l.get("lat").getAsDouble() - 25.0410) < 1e-6), 10000);
        waitFor(main[0], () -> findImage(main[0], R.drawable.btn_nav_position_signal_on) != null, 5000);
    }

    /** A member's shared position shows as their marker; tapping it opens their card. */
    @Test
    public void seeAMemberLiveAndOpenTheirCard() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() >= 2, 10000);
        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new GeoPoint(25.0200, 121.5500), 16));
        pause(500);

        ApiClient.updateLocation(server.token(friend), (int) group, 25.0200, 121.5500, "{\"speed\":1.5}");
        waitFor(main[0], () -> markerAt(map, 25.0200, 121.5500), 10000);
        tapMarker(map, 25.0200, 121.5500);
        View card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        textIn(card, "Sam Lee");
    }

    /** The title's member list: picking a member on the map closes the list and opens their card. */
    @Test
    public void pickAMemberFromTheTitle() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        ApiClient.updateLocation(server.token(friend), (int) group, 25.0200, 121.5500, "{\"speed\":1.5}");
        waitFor(main[0], () -> markerAt(map, 25.0200, 121.5500), 10000);

        click((View) findText(main[0], "Hiking club (2)").getParent().getParent());
        PopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = list.getContentView().findViewById(R.id.gridview_member);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (views(grid.getChildAt(i)).stream().anyMatch(v -> v instanceof TextView && "Sam Lee".contentEquals(((TextView) v).getText()))) {
                grid.performItemClick(grid.getChildAt(i), i, grid.getAdapter().getItemId(i));
            }
        }
        pause(300);
        assertFalse(list.isShowing());
        textIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Sam Lee");
    }

    /** A check-in pin of the friend's, 100 m range, open now; returns its id. */
    private long seedCheckInPin(String title, double lat, double lng) {
        String params = CheckInPin.buildLabel(100, "", "");
        ApiClient.createPoint(server.token(friend), String.valueOf(group), "check_in", "", title, "", lat, lng, params);
        List<JsonObject> points = records("points");
        return points.get(points.size() - 1).get("id").getAsLong();
    }

    /** At a check-in pin, its panel's check-in button checks me in and tells the chat. */
    @Test
    public void checkInByHand() throws Exception {
        long pin = seedCheckInPin("Summit", 25.0300, 121.5600);
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() == 3, 10000);
        deviceAt(25.0300, 121.5600);
        openPin(main[0], map, 25.0300, 121.5600, "Summit");

        click(main[0].findViewById(R.id.pin_sliding_up_panel).findViewById(R.id.fl_check_in));
        waitFor(main[0], () -> server.all("comments").stream().anyMatch(c -> id(c, "commentable_id") == pin), 10000);
        waitFor(main[0], () -> records("messages").stream().anyMatch(m -> m.get("content").getAsString()
                .equals("Demo User 在「Summit」手動簽到 [" + pin + "]")), 10000);
    }

    /** With my position shared, walking into a check-in pin's range checks me in by itself. */
    @Test
    public void checkInOnEnteringTheRange() throws Exception {
        long pin = seedCheckInPin("Summit", 25.0300, 121.5600);
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() == 3, 10000);
        deviceAt(25.0400, 121.5600);
        click(findImage(main[0], R.drawable.btn_nav_position_signal_off));
        pause(1000);

        deviceAt(25.0302, 121.5600);
        waitFor(main[0], () -> server.all("comments").stream().anyMatch(c -> id(c, "commentable_id") == pin
                && c.get("content").getAsString().contains("auto")), 10000);
        waitFor(main[0], () -> records("messages").stream().anyMatch(m -> m.get("content").getAsString()
                .equals("Demo User 在「Summit」自動簽到 [" + pin + "]")), 10000);
    }

    /** Without sharing, walking into a check-in pin's range prompts me; "check in" there checks me in. */
    @Test
    public void checkInFromThePrompt() throws Exception {
        long pin = seedCheckInPin("Summit", 25.0300, 121.5600);
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() == 3, 10000);
        deviceAt(25.0400, 121.5600);

        deviceAt(25.0302, 121.5600);
        View prompt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        textIn(prompt, "Summit");
        click(textIn(prompt, main[0].getString(R.string.label_check_in)));
        waitFor(main[0], () -> server.all("comments").stream().anyMatch(c -> id(c, "commentable_id") == pin
                && c.get("content").getAsString().contains("manual")), 10000);
        waitFor(main[0], () -> records("messages").stream().anyMatch(m -> m.get("content").getAsString()
                .equals("Demo User 在「Summit」手動簽到 [" + pin + "]")), 10000);
    }

    /** The names the check-in list shows. */
    static List<String> names(Dialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.rv_check_in);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (View v : views(list.getChildAt(i))) {
                if (v instanceof TextView) {
                    names.add(((TextView) v).getText().toString());
                    break;
                }
            }
        }
        names.sort(null);
        return names;
    }

    /**
     * The pin panel's check-in row lists who has checked in (one by hand, one on entering the
     * range) and, on its other tab, who has not.
     */
    @Test
    public void seeWhoHasCheckedIn() throws Exception {
        long kim = server.seedUser("kim", "Kim Park");
        ApiClient.addGroupUser(server.token(me), String.valueOf(group), String.valueOf(kim));
        long pin = seedCheckInPin("Summit", 25.0300, 121.5600);
        ApiClient.createComment(server.token(friend), String.valueOf(pin), null, null, CheckInComment.toKey("manual"));
        ApiClient.createComment(server.token(kim), String.valueOf(pin), null, null, CheckInComment.toKey("auto"));
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() == 3, 10000);
        openPin(main[0], map, 25.0300, 121.5600, "Summit");
        String checkedIn = main[0].getString(R.string.title_checked_in_number).replace("${NUM}", "2");
        String notCheckedIn = "．" + main[0].getString(R.string.title_no_check_in_number).replace("${NUM}", "1");
        waitFor(main[0], () -> findText(main[0], checkedIn) != null, 5000);

        click(main[0].findViewById(R.id.pin_sliding_up_panel).findViewById(R.id.rl_check_in_members));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View list = dialog.getWindow().getDecorView();
        textIn(list, checkedIn);
        textIn(list, notCheckedIn);
        pause(300);
        assertEquals(List.of("Kim Park", "Sam Lee"), names(dialog));
        click(dialog.findViewById(R.id.tv_no_check_in));
        pause(300);
        assertEquals(List.of("Demo User"), names(dialog));
    }

    /**
     * Walking into an audio guide's range lists it over the map, and the list opens its pin;
     * when the map leaves the screen, the audio guide and speed camera services take over.
     */
    @Test
    public void audioGuideInRange() throws Exception {
        ApiClient.createPoint(server.token(friend), String.valueOf(group), "audio_guide", "", "Old harbour", "",
                25.0300, 121.5600, AudioGuidePin.buildLabel(50, "tts", "Welcome"));
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() == 3, 10000);
        deviceAt(25.0400, 121.5600);

        deviceAt(25.0302, 121.5600);
        View guides = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View row = textIn(guides, "Old harbour");
        click((View) row.getParent());
        waitFor(main[0], () -> findText(main[0], "Old harbour") != null
                && !((GroupPinSlidingUpPanel) main[0].findViewById(R.id.pin_sliding_up_panel)).isHidden(), 5000);

        // Another screen over the map (the create menu's point screen), then back.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        click(main[0].findViewById(R.id.fl_create));
        click(main[0].findViewById(R.id.ll_normal_point));
        pause(1000);
        assertEquals(AudioGuideNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(SpeedCamNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        click(findImage(main[0], R.drawable.btn_nav_x_close_black));
        waitFor(main[0], () -> top(main[0]) instanceof GroupMapFragment, 5000);
        assertEquals(AudioGuideNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** My messages of a type in the group, as the server has them. */
    private List<JsonObject> mine(String type) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject each : records("messages")) {
            if (id(each, "user_id") == me && type.equals(each.get("type").getAsString())) found.add(each);
        }
        return found;
    }

    /** The chat's sent messages of a type. */
    static int chatsOf(GroupMapFragment map, ChatSendType type) {
        ListView list = (ListView) views(map.chatPanel).stream().filter(v -> v instanceof ListView).findFirst().get();
        int count = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Chat chat = (Chat) list.getAdapter().getItem(i);
            if (chat.getSendType() == type && chat.getSendResult() != null) count++;
        }
        return count;
    }

    /**
     * In the chat, opened and used by taps on the screen, a text, a voice take stopped by hand,
     * two that stop at their length limit and two photos from the gallery are sent as text, audio
     * and picture messages and shown in the chat.
     */
    @Test
    public void sendVoiceAndPhotosInTheChat() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        tap((View) textIn(map.chatPanel, main[0].getString(R.string.label_chat)).getParent());
        pause(300);
        assertFalse(main[0].findViewById(R.id.media_sliding_up_panel).isShown());
        views(map.chatPanel).stream().filter(v -> v instanceof EditText).map(v -> (EditText) v).findFirst().get().setText("Here");
        tap(findImage(main[0], R.drawable.lbl_send));
        waitFor(main[0], () -> mine("text").stream().anyMatch(m -> "Here".equals(m.get("content").getAsString())), 10000);

        View record = findImage(main[0], R.drawable.ic_gen_audio_file_normal);
        tap(record);
        pause(1500);
        tap(record);
        waitFor(main[0], () -> mine("audio").size() == 1, 10000);
        assertArrayEquals(new byte[]{0, 1, 2, 3}, server.file(mine("audio").get(0).get("filename").getAsString()));
        AppPreferences.putInt("voice_message_send_settings", 1);
        try {
            tap(record);
            waitFor(main[0], () -> mine("audio").size() == 2, 10000);
            // The button is off again: one tap starts the next take.
            tap(record);
            waitFor(main[0], () -> mine("audio").size() == 3, 10000);
        } finally {
            AppPreferences.remove("voice_message_send_settings");
        }
        waitFor(main[0], () -> chatsOf(map, ChatSendType.AUDIO_SEND) == 3, 5000);

        click(findImage(main[0], R.drawable.icon_img_cam_photo_2));
        pause(1000);
        Fragment gallery = top(main[0]);
        assertTrue(gallery instanceof GalleryFragment);
        File lake = new File(main[0].getCacheDir(), "lake.jpg");
        Files.write(lake.toPath(), new byte[]{4, 5, 6});
        File ridge = new File(main[0].getCacheDir(), "ridge.jpg");
        Files.write(ridge.toPath(), new byte[]{7, 8});
        Intent picked = new Intent().putExtra("EXTRA_MULTI_MEDIA_PATH", new String[]{lake.getAbsolutePath(), ridge.getAbsolutePath()});
        ((BaseFragment) gallery.getTargetFragment()).deliverResult(gallery.getTargetRequestCode(), Activity.RESULT_OK, picked);
        main[0].onBackPressed();
        waitFor(main[0], () -> mine("picture").size() == 2, 10000);
        assertArrayEquals(new byte[]{4, 5, 6}, server.file(mine("picture").get(0).get("filename").getAsString()));
        assertArrayEquals(new byte[]{7, 8}, server.file(mine("picture").get(1).get("filename").getAsString()));
        waitFor(main[0], () -> chatsOf(map, ChatSendType.PICTURE_SEND) == 2, 5000);
    }

    /** A pin that another member moves moves its marker on the map. */
    @Test
    public void aMovedPinMovesItsMarker() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markerAt(map, 25.0330, 121.5654) && markerAt(map, 25.0380, 121.5700), 10000);

        String pin = records("points").get(0).get("id").getAsString();
        ApiClient.updatePoint(server.token(friend), pin, null, null, null, null, 25.0350, 121.5680, null);
        waitFor(main[0], () -> markerAt(map, 25.0350, 121.5680) && !markerAt(map, 25.0330, 121.5654), 10000);
    }

    /**
     * The media panel's search keeps the pins whose titles hold the keyword, whatever the case;
     * the keyword's chip shows in the filter bar, and a tap on it lifts the filter.
     */
    @Test
    public void searchPinsByAKeyword() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markerAt(map, 25.0330, 121.5654) && markerAt(map, 25.0380, 121.5700), 10000);

        click(main[0].findViewById(R.id.fl_more));
        pause(500);
        click(map.mediaPanel.findViewById(R.id.img_search));
        View search = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (View v : views(search)) {
            if (v instanceof EditText) ((EditText) v).setText("LOOK");
        }
        for (View v : views(search)) {
            if (v instanceof ImageView && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.lbl_search) click(v);
        }
        waitFor(main[0], () -> markerAt(map, 25.0380, 121.5700) && !markerAt(map, 25.0330, 121.5654), 10000);

        View chip = textIn(map.mediaPanel.findViewById(R.id.rv_search), "LOOK");
        assertTrue(chip.isShown());
        click(chip);
        waitFor(main[0], () -> markerAt(map, 25.0330, 121.5654) && markerAt(map, 25.0380, 121.5700), 10000);
    }

    /** Back on the create menu of a long press closes the menu and its marker, and the map stays. */
    @Test
    public void backClosesTheCreateMenuOfALongPress() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> markers(map.map).size() >= 2, 10000);

        int before = markers(map.map).size();
        longPress(map, 24.9000, 121.4000);
        main[0].onBackPressed();
        pause(300);
        assertTrue(top(main[0]) == map);
        assertTrue(main[0].findViewById(R.id.ll_normal_point) == null);
        assertEquals(before, markers(map.map).size());
    }

    /** Left for another app and opened again, the map shows my location again. */
    @Test
    public void myLocationShowsAgainWhenTheAppComesBack() throws Exception {
        FragmentActivity[] main = new FragmentActivity[1];
        final GroupMapFragment map = openGroupMap(main);
        waitFor(main[0], () -> map.map != null && map.map.isMyLocationEnabled(), 10000);

        AppHost.leaveAndComeBack();
        pause(300);
        assertTrue(map.map.isMyLocationEnabled());
    }
}
