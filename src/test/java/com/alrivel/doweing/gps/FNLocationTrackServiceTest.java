/*
 * Checks that a location fix travels from the system LocationManager through
 * FNLocationTrackService to GpsManager's listener. The test grants location permissions and builds
 * the service once, registering its binder as the answer to binding that intent, so
 * GpsManager.startService connects to this instance. It idles the main looper so the bind
 * completes, simulates one GPS fix, and idles again. It then asserts exactly one location change
 * and one route update whose first point matches the fix, and that GpsManager keeps the fix as its
 * last known location.
 */
package com.alrivel.doweing.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alrivel.doweing.MyApplication;
import com.zenlavik.fnmapkit.model.GeoPoint;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class FNLocationTrackServiceTest {

    @Test
    public void aFixReachesTheGpsManagerListenerAndGrowsTheTrack() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any binding, so permission checks made while the service starts see them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // GpsManager's bind is answered with the service's own binder
        Intent intent = new Intent(app, FNLocationTrackService.class);
        // Any bindService call with an intent matching this one receives this already-created
        // service's binder, so the listener and the simulated fix meet in the same instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, FNLocationTrackService.class),
                Robolectric.buildService(FNLocationTrackService.class, intent).create().get().onBind(intent));

        // Callbacks are collected in lists so the asserts can count them; onTick and onLocationFix
        // are left empty because nothing checks them.
        final ArrayList<Location> changed = new ArrayList<>();
        final ArrayList<ArrayList<GeoPoint>> routes = new ArrayList<>();
        GpsManager gps = GpsManager.getInstance();
        gps.setListener(new GpsListener() {
            @Override
            public void onTick(long elapsedTime) {
            }

            @Override
            public void onLocationChanged(Location location, float avgSpeed, long startTime) {
                changed.add(location);
            }

            @Override
            public void onLocationFix(Location location, boolean onLocation) {
            }

            @Override
            public void onRouteUpdated(ArrayList<GeoPoint> route, double distance, float avgSpeed, long startTime) {
                routes.add(route);
            }
        });
        gps.startService();
        // Runs the queued bind callback and whatever startService posted, so the listener is
        // connected before the fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0330);
        fix.setLongitude(121.5654);
        fix.setTime(System.currentTimeMillis());
        // The shadow delivers the fix to listeners registered for its provider, here the GPS
        // provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, changed.size());
        assertEquals(25.0330, changed.get(0).getLatitude(), 1e-9);
        assertEquals(1, routes.size());
        // The comparison relies on GeoPoint.equals, so the route's first point must carry the
        // fix's exact coordinates.
        assertEquals(new GeoPoint(25.0330, 121.5654), routes.get(0).get(0));
        assertEquals(25.0330, gps.getLastKnownLocation().getLatitude(), 1e-9);
    }
}
