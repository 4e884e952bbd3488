/*
 * Hosts an 800 × 600 px FNMapView in a Robolectric activity and drives its MapController: the
 * projection between screen points and GeoPoints, marker and map taps, fitting bounds, and the
 * order of camera events. setUp runs the view's onCreate and onResume, then idles the main looper
 * so the getMapAsync callback fills the map field before any test uses it. The tap helper and the
 * bounds test also idle the looper, since clicks and camera animation finish on it.
 */
package com.zenlavik.fnmapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.LatLngBounds;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.Marker;
import com.zenlavik.fnmapkit.model.MarkerOptions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map rules the map screens rest on: projection, marker taps and fitting the camera. */
@RunWith(RobolectricTestRunner.class)
public class MapControllerTest {

    private FNMapView view;
    private MapController map;

    @Before
    public void setUp() {
        // setup() takes the activity to the resumed state, so the map view has a window to live
        // in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new FNMapView(activity);
        activity.setContentView(view, new FrameLayout.LayoutParams(800, 600));
        // Laying out by hand fixes the size at 800 × 600, which puts the screen centre used below
        // at (400, 300).
        view.layout(0, 0, 800, 600);
        view.onCreate(null);
        view.onResume();
        view.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapController controller) {
                map = controller;
            }
        });
        // The controller is handed over through the main looper; without this idle, map would
        // still be null.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenAndGeoPositionsConvertBothWays() {
        for (float zoom : new float[]{2, 8.5f, 15, 20}) {
            for (float bearing : new float[]{0, 37}) {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition(new GeoPoint(25.04, 121.56), zoom, 0, bearing)));
                AbstractProjection projection = map.getProjection();
                // Whatever the zoom or bearing, the screen centre must map to the camera target.
                GeoPoint center = projection.fromScreenLocation(new Point(400, 300));
                assertEquals(25.04, center.latitude, 1e-6);
                assertEquals(121.56, center.longitude, 1e-6);
                for (Point point : new Point[]{new Point(0, 0), new Point(800, 600), new Point(123, 456)}) {
                    // Screen to geo and back must return the same integer pixel, at both corners
                    // and at an inner point, with bearing 0 and 37°.
                    Point back = projection.toScreenLocation(projection.fromScreenLocation(point));
                    assertEquals(point.x, back.x);
                    assertEquals(point.y, back.y);
                }
            }
        }
        // At zoom 3 the world is 2048 px wide, so a quarter turn east is 512 px right
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new GeoPoint(0, 0), 3, 0, 0)));
        Point east = map.getProjection().toScreenLocation(new GeoPoint(0, 90));
        assertEquals(400 + 512, east.x);
        // On the equator with bearing 0, y stays on the centre row.
        assertEquals(300, east.y);
    }

    @Test
    public void tappingAMarkerFindsIt() {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new GeoPoint(25, 121), 15));
        // A 40 × 60 px icon; the tap positions below are measured from its bottom-centre anchor.
        BitmapDescriptor icon = BitmapDescriptor.fromBitmap(Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888));
        MapMarker first = map.addMarker(new MarkerOptions().position(new GeoPoint(25, 121)).icon(icon));
        MapMarker second = map.addMarker(new MarkerOptions().position(new GeoPoint(25.001, 121.001)).icon(icon));
        final ArrayList<Marker> tapped = new ArrayList<>();
        final ArrayList<GeoPoint> mapTaps = new ArrayList<>();
        map.setOnMarkerClickListener(new MapController.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // add returns true, so the listener reports each marker tap as handled.
                return tapped.add(marker);
            }
        });
        map.setOnMapClickListener(new MapController.OnMapClickListener() {
            @Override
            public void onMapClick(GeoPoint point) {
                mapTaps.add(point);
            }
        });

        // The icon stands on its position (anchored bottom centre)
        tap(400, 300 - 30);
        Point secondAt = map.getProjection().toScreenLocation(second.getPosition());
        // A point 5 px right of and 5 px above the second marker's anchor lies inside its icon,
        // which reaches 20 px to each side and 60 px up.
        tap(secondAt.x + 5, secondAt.y - 5);
        assertEquals(Arrays.asList(first, second), tapped);

        // 10 px below the first marker's anchor is off its icon, so the tap goes to the map click
        // listener and yields a point near latitude 25.
        tap(400, 310);
        assertEquals(2, tapped.size());
        assertEquals(1, mapTaps.size());
        assertEquals(25, mapTaps.get(0).latitude, 0.001);

        first.remove();
        // 30 px above the removed marker's anchor would have hit its icon; after remove, no marker
        // is tapped.
        tap(400, 270);
        assertEquals(2, tapped.size());
    }

    private void tap(float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // One second of looper time lets any delayed click handling run before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void fittingTheCameraToBoundsShowsThemAll() {
        GeoPoint[] points = {new GeoPoint(25.0, 121.5), new GeoPoint(25.2, 121.3), new GeoPoint(24.9, 121.7)};
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (GeoPoint each : points) builder.include(each);
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
        // animateCamera moves over time; idling the looper lets it reach its end.
        shadowOf(Looper.getMainLooper()).idle();

        for (GeoPoint each : points) {
            Point shown = map.getProjection().toScreenLocation(each);
            // A padding of 50 keeps every point at least 50 px inside the 800 × 600 screen.
            assertTrue(shown.x >= 50 && shown.x <= 750 && shown.y >= 50 && shown.y <= 550);
        }
        // One zoom level closer they no longer fit
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target,
                map.getCameraPosition().zoom + 1));
        boolean allShown = true;
        // One level closer doubles the scale, so the visible region is expected to leave at least
        // one point out.
        for (GeoPoint each : points) allShown &= map.getProjection().getVisibleRegion().latLngBounds.contains(each);
        assertFalse(allShown);
    }

    @Test
    public void twoMovesInARowEndInOneIdle() {
        final ArrayList<String> events = new ArrayList<>();
        map.setOnCameraMoveStartedListener(reason -> events.add("started"));
        map.setOnCameraIdleListener(() -> events.add("idle"));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new GeoPoint(25, 121), 12));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new GeoPoint(25.1, 121.1), 14));
        shadowOf(Looper.getMainLooper()).idle();
        // Each move reports its own start, but the idle event comes once, after the looper runs.
        assertEquals(Arrays.asList("started", "started", "idle"), events);
    }
}
