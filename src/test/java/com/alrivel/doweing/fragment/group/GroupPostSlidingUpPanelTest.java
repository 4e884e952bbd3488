/*
 * Robolectric tests drive the app against a stub server that is seeded once per class and stopped
 * after the last test. The seed is two users, an open group holding both, and one post by the
 * second user. The public static helpers open the home screen, then the group's map, then its
 * list, then a post's panel, in that order, and TrackingMapPlayerTest reuses them. One test sends
 * a comment and then deletes it through the panel's menu, checking the server's comments and
 * messages records. The other edits a shown post on the server and waits for the panel's pin count
 * to follow.
 */
package com.alrivel.doweing.fragment.group;

import static apphost.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.client.core.api.ApiClient;
import stubserver.StubServer;

/**
 * Commenting on a post in the group map's post panel, and deleting the comment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GroupPostSlidingUpPanelTest {
    /**
     * Shared by every test in the class and never reset between them, so records one test adds are
     * still there for the next.
     */
    private static StubServer server;
    /**
     * Ids returned by the seeding calls; the API calls below take the group id as a string.
     */
    private static long me, friend, group;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        me = server.seedUser("demo", "Demo User");
        friend = server.seedUser("sam", "Sam Lee");
        group = server.seedGroup("open", "Hiking club", me, friend);
        // Created with the second user's token; the body is a JSON array of typed items, here a
        // single text body.
        ApiClient.createPost(server.token(friend), String.valueOf(group), "Sunday hike",
                "[{\"type\":\"body\",\"text\":\"Bring water\"}]", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Home, then the group's map. */
    public static FragmentActivity openGroupMap(StubServer server, long userId) throws Exception {
        // As on a device, unbinding the location service reports no lost connection.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // openHome signs the user in with the token the stub server issued for that user id.
        FragmentActivity main = openHome(userId, server.token(userId));
        openMap(main, 1, 0);
        return main;
    }

    /** On the group map: its list ("more"), then the post's row: the post panel. */
    public static void showPost(FragmentActivity main, String title) throws Exception {
        click(main.findViewById(R.id.fl_more));
        // The fixed pause gives the list time to load from the stub server before the title is
        // searched.
        pause(1000);
        // findText gives the title's own text view; the loop below climbs its parents to the
        // nearest one with a click listener, taken as the row.
        View row = findText(main, title);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        click(row);
        pause(1500);
    }

    public static FragmentActivity openPost(StubServer server, long userId, String title) throws Exception {
        FragmentActivity main = openGroupMap(server, userId);
        showPost(main, title);
        return main;
    }

    /**
     * Walks the window's views in the order views() yields them and returns the first shown
     * instance of the type, or null; hidden instances are skipped, so a view of that class that is
     * off screen is passed over.
     */
    public static <T extends View> T find(FragmentActivity main, Class<T> type) {
        for (View v : views(main.getWindow().getDecorView())) {
            if (type.isInstance(v) && v.isShown()) return type.cast(v);
        }
        return null;
    }

    @Test
    public void aCommentIsSentShownAndDeleted() throws Exception {
        FragmentActivity main = openPost(server, me, "Sunday hike");
        // Opens the comment box; the pause lets its input appear before text is set.
        click(main.findViewById(R.id.fl_comment));
        pause(500);
        ((EditText) main.findViewById(R.id.et_comment)).setText("Count me in");
        click(main.findViewById(R.id.img_send));
        // Sending is asynchronous, so the stub server's comments table is polled for up to 10 s
        // before its first record is read.
        waitFor(main, () -> !server.all("comments").isEmpty(), 10000);
        assertEquals("Count me in", server.all("comments").get(0).get("content").getAsString());
        // Sending also yields a message record whose content starts with the sender's display name
        // and a space.
        waitFor(main, () -> !server.all("messages").isEmpty(), 10000);
        assertTrue(server.all("messages").get(0).get("content").getAsString().startsWith("Demo User "));

        // The panel lists the new comment under the comment box.
        View list = main.findViewById(R.id.et_comment);
        while (!(list instanceof RecyclerView)) list = (View) list.getParent();
        ((RecyclerView) list).scrollToPosition(((RecyclerView) list).getAdapter().getItemCount() - 1);
        pause(500);
        // The comment list is the nearest RecyclerView above the comment box; it is scrolled to
        // its last item first so the new row is laid out and findText can reach it.
        assertTrue(findText(main, "Count me in") != null);

        // Every shown more button inside the list is clicked; the delete item is then taken from
        // whichever dialog opened last.
        for (View v : views(list)) {
            if (v.getId() == R.id.img_more && v.isShown()) click(v);
        }
        pause(300);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete));
        // Deleting keeps the record: the poll waits for its deleted_at to change from JSON null to
        // a value.
        waitFor(main, () -> !server.all("comments").get(0).get("deleted_at").isJsonNull(), 10000);
        pause(500);
        // The row is gone from the panel once the deletion is reflected.
        assertNull(findText(main, "Count me in"));
    }

    @Test
    public void aPostChangedWhileShownShowsItsNewCounts() throws Exception {
        String token = server.token(friend);
        // The create call's data is JSON carrying the new post's id, needed for the update below.
        String post = new JSONObject(ApiClient.createPost(token, String.valueOf(group), "Picnic",
                "[{\"type\":\"body\",\"text\":\"Bring food\"}]", null).data).getString("id");
        FragmentActivity main = openPost(server, me, "Picnic");
        // find picks the shown panel, so the count is read from that panel's view and not from
        // another view with the same id.
        TextView pins = find(main, GroupPostSlidingUpPanel.class).findViewById(R.id.tv_pin_count);
        // No pins yet, since the post's body holds only text.
        assertEquals("0", pins.getText().toString());

        // A pin added to the post meanwhile reaches the open panel live.
        String pin = new JSONObject(ApiClient.createPoint(token, String.valueOf(group), "normal", "", "Lawn",
                "", 25.0340, 121.5664, null).data).getString("id");
        // The change is a point item pointing at the new pin, appended to the post's body;
        // creating the pin alone does not attach it.
        ApiClient.updatePost(token, post, "Picnic", "[{\"type\":\"body\",\"text\":\"Bring food\"},"
                + "{\"type\":\"point\",\"id\":" + pin + "}]", null);
        // The test triggers no refresh, so the new count must reach the open panel by a live
        // update; the poll allows 10 s.
        waitFor(main, () -> "1".equals(pins.getText().toString()), 10000);
    }
}
