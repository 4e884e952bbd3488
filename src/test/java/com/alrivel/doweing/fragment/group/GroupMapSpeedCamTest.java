package com.alrivel.doweing.fragment.group;

import static apphost.AppHost.*;
import static com.alrivel.doweing.fragment.group.GroupMapScreenTest.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;

import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.challenge.SectorPin;
import com.alrivel.doweing.fragment.group.view.ClosableDetailView;
import com.alrivel.doweing.gps.GpsManager;
import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.model.GeoPoint;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import app.client.core.api.ApiClient;
import stubserver.StubServer;

/** The speed-camera warning on the group map, as the device moves past a camera of the group. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GroupMapSpeedCamTest {

    private static StubServer server;
    private FragmentActivity main;
    private GroupMapFragment map;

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

    /** A fresh device; a member of a group whose friend set a 50 km/h camera watching 100 m round it. */
    @Before
    public void openMapWithACamera() throws Exception {
        for (Class<?> singleton : new Class<?>[]{GpsManager.class, AccountManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        long me = server.seedUser("demo", "Demo User");
        long friend = server.seedUser("sam", "Sam Lee");
        long group = server.seedGroup("open", "Hiking club", me, friend);
        ApiClient.createPoint(server.token(friend), String.valueOf(group), "speed_cam", "", "Bridge camera", "",
                25.0300, 121.5600, SectorPin.buildLabel("two_way", 100, "fixed", "none", 50));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        main = openHome(me, server.token(me));
        map = openMap(main, "Hiking club");
        waitFor(main, () -> markers(map.map).size() == 1, 10000);
        driveAt(25.0400);
    }

    /** The device is on the road south at 50 km/h (13.9 m/s), at this latitude. */
    private static void driveAt(double lat) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(121.5600);
        location.setSpeed(13.9f);
        location.setBearing(180f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        pause(300);
    }

    /** The speed-camera card over the map, or null when none is open. */
    private static ClosableDetailView card() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() && popup.getContentView() instanceof ClosableDetailView
                ? (ClosableDetailView) popup.getContentView() : null;
    }

    /** The card's distance line, e.g. "Distance 89m". */
    private String distance() {
        return main.getString(R.string.label_distance) + " ";
    }

    /**
     * Entering the camera's range opens its card with the satellite map and my distance; moving
     * closer updates it; passing the camera closes it. The card's title opens the pin, with my speed.
     */
    @Test
    public void warnsOfACameraUntilItIsPassed() throws Exception {
        driveAt(25.0308);
        ClosableDetailView card = card();
        textIn(card, "Bridge camera");
        textIn(card, distance() + "89m");
        assertTrue(views(card).stream().anyMatch(v -> v instanceof FNMapView));

        driveAt(25.0305);
        textIn(card(), distance() + "55m");
        click((View) textIn(card(), "Bridge camera").getParent());
        waitFor(main, () -> findText(main, main.getString(R.string.point_speed_cam_card_current_speed_title)
                .replace("${SPEED}", "51")) != null, 5000);

        driveAt(25.0298);
        driveAt(25.0294);
        assertNull(card());
    }

    /** Closing the card ignores the camera while I stay in its range; leaving the range re-arms it and closes an open card. */
    @Test
    public void aClosedWarningStaysClosedUntilTheRangeIsLeft() throws Exception {
        driveAt(25.0308);
        click(views(card()).stream().filter(v -> v instanceof ImageView).findFirst().get());
        driveAt(25.0305);
        assertNull(card());

        driveAt(25.0400);
        driveAt(25.0308);
        textIn(card(), "Bridge camera");
        driveAt(25.0320);
        assertNull(card());
    }

    /** Tapping the camera's marker shows it in the pin panel, its type and direction in words. */
    @Test
    public void theCamerasPanelNamesItsTypeAndDirection() throws Exception {
        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new GeoPoint(25.0300, 121.5600), 16));
        pause(500);
        tapMarker(map, 25.0300, 121.5600);
        waitFor(main, () -> findText(main, "Speed camera: Fixed") != null, 5000);
        assertNotNull(findText(main, "All directions\uff0eTwo-way"));
    }
}
