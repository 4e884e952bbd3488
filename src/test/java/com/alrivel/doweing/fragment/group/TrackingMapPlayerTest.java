/*
 * Robolectric tests of TrackingMapPlayer, the replay opened by the play button on a post panel's
 * cover. They run against a class-wide stub server seeded with a pin, a three-point route and a
 * post holding both. play() taps that button and returns the player MainActivity keeps in a static
 * field. screen() returns the newest popup window's content, where the replay's controls are. The
 * tests reach the post with GroupPostSlidingUpPanelTest's helpers, then watch the route overlay's
 * point count, the progress bar and the info popup that holds the replay at a pin. The recording
 * test follows the permission request and the screen-capture request up to a returned result.
 */
package com.alrivel.doweing.fragment.group;

import static apphost.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.client.core.api.ApiClient;
import stubserver.StubServer;

/**
 * The replay of a post's routes and pins, from the play button on the post panel's cover;
 * Recording that replay, up to the screen-capture prompt the system shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TrackingMapPlayerTest {
    private static StubServer server;
    /**
     * The pin id is kept as a long so a later test can add a photo to it.
     */
    private static long me, friend, pin;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        me = server.seedUser("demo", "Demo User");
        friend = server.seedUser("sam", "Sam Lee");
        long group = server.seedGroup("open", "Hiking club", me, friend);
        String token = server.token(friend);
        // The pin sits at the route's middle point.
        pin = new JSONObject(ApiClient.createPoint(token, String.valueOf(group), "normal", "", "Trail head",
                "Meet here at 9", 25.0340, 121.5664, null).data).getLong("id");
        // A red route of three points, passed as a JSON array of lat/lng pairs.
        long route = new JSONObject(ApiClient.createRoute(token, String.valueOf(group), "Ridge walk", "", 0, "#ff0000",
                "[{\"lat\":25.033,\"lng\":121.5654},{\"lat\":25.034,\"lng\":121.5664},{\"lat\":25.035,\"lng\":121.5674}]").data).getLong("id");
        // The post's body lists the pin, then the route, as typed items.
        ApiClient.createPost(token, String.valueOf(group), "Sunday hike", "[{\"type\":\"point\",\"id\":" + pin + "},"
                + "{\"type\":\"route\",\"id\":" + route + "}]", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The play button on the post panel's cover; returns the player. */
    private static TrackingMapPlayer play(FragmentActivity main) throws Exception {
        // The play image's parent is the view that takes the click.
        click((View) findImage(main, R.drawable.ic_basic_media_play_dk_normal).getParent());
        pause(500);
        // The player is read from MainActivity's static fragmentHost once the pause has let it
        // show.
        return MainActivity.fragmentHost;
    }

    private static View screen() {
        // The replay's controls live in the latest popup window the app opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void playReplaysThePostsRouteAndStopsAtItsPin() throws Exception {
        // Only the map is opened here, so the photo created next reaches the app while it is
        // running.
        FragmentActivity main = GroupPostSlidingUpPanelTest.openGroupMap(server, me);
        // A photo added to the pin meanwhile reaches the app live.
        ApiClient.createPicture(server.token(friend), String.valueOf(pin), "view.jpg");
        pause(2000);
        GroupPostSlidingUpPanelTest.showPost(main, "Sunday hike");
        TrackingMapPlayer player = play(main);
        View screen = screen();
        // The popup is captured before the waits, so later checks use this same view.
        assertTrue(player.isShowing());

        // The line grows to the pin (the route filled in about every 10 m), where the replay
        // holds with the pin's photos shown.
        waitFor(main, () -> player.infoPopup != null && player.infoPopup.isShowing(), 30000);
        assertEquals(16, player.routeOverlay.getPoints().size());
        // Progress stays at zero while the replay holds at the pin.
        assertEquals(0, player.progressBar.getProgress());
        // Four seconds later the line is unchanged, so the replay waits at the pin until its popup
        // is closed.
        pause(4000);
        assertEquals(16, player.routeOverlay.getPoints().size());

        // Closing the photo popup lets the replay run to the end.
        click(findImageIn(screen(), R.drawable.btn_nav_x_close_black));
        // At the end the record control is hidden, the line has all 31 points, and progress is
        // 100.
        waitFor(main, () -> screen.findViewById(R.id.fl_record).getVisibility() == View.GONE, 30000);
        assertEquals(31, player.routeOverlay.getPoints().size());
        assertEquals(100, player.progressBar.getProgress());
    }

    @Test
    public void recordAsksForPermissionsThenForTheScreenCapture() throws Exception {
        FragmentActivity main = GroupPostSlidingUpPanelTest.openPost(server, me, "Sunday hike");
        TrackingMapPlayer player = play(main);

        // Without the microphone permission it is asked for and the player closes.
        click(screen().findViewById(R.id.fl_record));
        // Permissions are requested with code 200, and the player closes.
        assertEquals(200, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(player.isShowing());

        // Both permissions are granted app-wide before the player is opened again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Played again, the replay runs; its record button asks for the screen capture.
        TrackingMapPlayer again = play(main);
        View screen = screen();
        // A route overlay means the replay has started, which the record button needs.
        waitFor(main, () -> again.routeOverlay != null, 30000);
        click(screen.findViewById(R.id.fl_record));
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The capture request uses code 777 and the very intent object MainActivity holds in a
        // static field.
        assertEquals(777, asked.requestCode);
        assertSame(MainActivity.screenCaptureIntent, asked.intent);

        // The system's prompt is where this machine stops; the user's "start now" comes back.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        ImageView button = screen.findViewById(R.id.img_record);
        // Recording has started once the record image changes to the stop drawable.
        waitFor(main, () -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.btn_square_media_stop_normal, 5000);

        // A second tap stops and keeps the recording.
        click(screen.findViewById(R.id.fl_record));
        pause(300);
        // Stopping shows the save toast and restores the record image.
        assertEquals(main.getString(R.string.alert_save_record_video), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_tp_record_route_normal, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    /**
     * Returns the first ImageView under root whose drawable was created from the given resource
     * id, or null; images with no drawable are skipped.
     */
    private static View findImageIn(View root, int drawable) {
        for (View v : views(root)) {
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) return v;
        }
        return null;
    }

    @Test
    public void playStopsAtEachPinWhosePhotosCameBeforeTheMapOpened() throws Exception {
        // A new user and group, so every record of this post exists before the map opens.
        long ann = server.seedUser("ann", "Ann Wu");
        String group = String.valueOf(server.seedGroup("open", "Coast club", ann)), token = server.token(ann);
        StringBuilder items = new StringBuilder("[");
        // Two pins at the route's second and third points: latitude 25.034 takes longitude
        // 121.5664 and 25.035 takes 121.5674.
        for (double lat : new double[]{25.034, 25.035}) {
            String pin = new JSONObject(ApiClient.createPoint(token, group, "normal", "", "Stop " + lat, "", lat,
                    lat == 25.034 ? 121.5664 : 121.5674, null).data).getString("id");
            // Each pin's photo exists before the map opens, unlike the live photo in the first
            // test.
            ApiClient.createPicture(token, pin, "view.jpg");
            // The trailing comma is followed by the route item added when the post is created.
            items.append("{\"type\":\"point\",\"id\":").append(pin).append("},");
        }
        long route = new JSONObject(ApiClient.createRoute(token, group, "Coast walk", "", 0, "#ff0000",
                "[{\"lat\":25.033,\"lng\":121.5654},{\"lat\":25.034,\"lng\":121.5664},{\"lat\":25.035,\"lng\":121.5674},"
                        + "{\"lat\":25.036,\"lng\":121.5684}]").data).getLong("id");
        ApiClient.createPost(token, group, "Coast day", items + "{\"type\":\"route\",\"id\":" + route + "}]", null);

        FragmentActivity main = GroupPostSlidingUpPanelTest.openPost(server, ann, "Coast day");
        TrackingMapPlayer player = play(main);
        View screen = screen();
        // The replay holds at each pin with its photos shown until they are closed.
        for (int stop = 0; stop < 2; stop++) {
            // Each stop must show a new popup, so the previous one is kept and the wait needs a
            // different instance that is showing.
            TrackInfoPopup before = player.infoPopup;
            waitFor(main, () -> player.infoPopup != before && player.infoPopup.isShowing(), 30000);
            click(findImageIn(screen(), R.drawable.btn_nav_x_close_black));
        }
        // Once both stops are closed, the replay finishes and hides the record control.
        waitFor(main, () -> screen.findViewById(R.id.fl_record).getVisibility() == View.GONE, 30000);
    }
}
