/*
 * Drives Home's three tabs (channels, the user's groups, the account), its search and join flows,
 * and the app started or resumed by links and pushes, against one stub server seeded for the
 * class. Tests that need a plain start use openHome; those that start from an intent use launch,
 * which signs in and builds MainActivity with that intent. Rows are read from the adapter of the
 * list behind the selected tab, and taps go through the views and windows a user would see. After
 * each test its screens are closed.
 */
package com.alrivel.doweing.home;

import static apphost.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alrivel.doweing.R;
import com.alrivel.doweing.fragment.group.GroupMapFragment;
import com.alrivel.doweing.notification.PushMessageService;
import com.alrivel.doweing.ui.ChannelMenu;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.client.core.api.ApiClient;
import stubserver.StubServer;

/**
 * Home: the channels, the user's groups and the account on its three tabs, and a group's or a
 * channel's map opened from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HomeFragmentTest {

    /**
     * One server for all tests; groups and users seeded by one test stay for the rest.
     */
    private static StubServer server;
    private static long me;
    /**
     * A channel of the friend alone, so the user is not subscribed to it.
     */
    private static long news;
    /**
     * The open group both users belong to; the links and pushes point into it.
     */
    private static long hikers;
    private static long pin;
    /**
     * A closed group of the friend alone, found by search and offered to join by its link.
     */
    private static long birds;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        me = server.seedUser("demo", "Demo User");
        long friend = server.seedUser("sam", "Sam Lee");
        hikers = server.seedGroup("open", "Hiking club", me, friend);
        news = server.seedGroup("channel", "Trail news", friend);
        birds = server.seedGroup("closed", "Bird watchers", friend);
        pin = new org.json.JSONObject(ApiClient.createPoint(server.token(friend), String.valueOf(hikers), "normal", "",
                "Trail head", "", 25.03, 121.56, null).data).getLong("id");
        // The user's own channel; with news it makes the two rows of the channels tab.
        server.seedGroup("channel", "My channel", me);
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

    /** The list on the Home tab showing. */
    static ListView list(FragmentActivity main) {
        // The selected tab's index picks the child fragment at the same index, whose view is taken
        // to be the list.
        HomeFragment home = (HomeFragment) top(main);
        int tab = visibleTab(main).getSelectedTabPosition();
        return (ListView) home.getChildFragmentManager().getFragments().get(tab).getView();
    }

    static List<String> rows(FragmentActivity main) {
        ListView list = list(main);
        List<String> names = new ArrayList<>();
        // A null list gives no rows, so a waitFor can keep polling while the tab's fragment has no
        // view yet.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a Group2; a null name shows as the string "null".
            names.add(String.valueOf(((com.alrivel.doweing.challenge.Group2) list.getAdapter().getItem(i)).getName()));
        }
        return names;
    }

    static void showTab(FragmentActivity main, int tab) throws InterruptedException {
        visibleTab(main).getTabAt(tab).select();
        pause(1000);
        closeGuides(main);
    }

    /** On the tab, taps the row of that name, then the start button. */
    static Fragment openMap(FragmentActivity main, int tab, String name) throws InterruptedException {
        showTab(main, tab);
        // The list loads from the server, so the row is waited for before its index is used.
        waitFor(main, () -> rows(main).contains(name), 10000);
        int row = rows(main).indexOf(name);
        ListView list = list(main);
        // getChildAt counts from the first row on screen, so the index holds only while the row is
        // among the rows shown from the top.
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
        pause(300);
        // The fragment before the start button is kept, so the wait ends when another fragment
        // replaces it.
        Fragment home = top(main);
        // The start button is found by its back-arrow drawable.
        click(findImage(main, R.drawable.btn_nav_arrow_left_back));
        waitFor(main, () -> top(main) != home, 10000);
        // Time for the map to load before its guides are closed.
        pause(2000);
        closeGuides(main);
        return top(main);
    }

    /** A signed-in user's MainActivity started by the intent (as AppHost.openHome does with a plain one). */
    static FragmentActivity launch(Intent intent) throws InterruptedException {
        System.setProperty("signin.token", server.token(me));
        System.setProperty("signin.userId", String.valueOf(me));
        provideLocationService();
        com.alrivel.doweing.AppPreferences.putBoolean("teach_page", false);
        // signIn reports through a callback; the loop polls up to 200 times with 100 ms pauses,
        // about 20 seconds, and goes on even if the callback never fires.
        boolean[] done = new boolean[1];
        signin.SignIn.signIn(RuntimeEnvironment.getApplication(), user -> done[0] = true);
        for (int i = 0; i < 200 && !done[0]; i++) pause(100);
        // setup runs the activity through create, start and resume, so the intent is handled as at
        // a launch.
        return Robolectric.buildActivity(com.alrivel.doweing.MainActivity.class, intent).setup().get();
    }

    static Intent link(String path) {
        // The path sits under the link host with ?from=share appended; for example groups/5
        // becomes .../groups/5?from=share.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://groupmap.example/" + path + "?from=share"));
        // Aimed at MainActivity, so launch can build that activity with it.
        return link.setClass(RuntimeEnvironment.getApplication(), com.alrivel.doweing.MainActivity.class);
    }

    /** A shown text on any window of the app: the screen, a dialog or a popup. */
    public static View windowText(FragmentActivity main, String text) {
        // Every view the window manager holds is searched, not just the activity's, so text in
        // dialogs and popups is found; the first shown match is returned.
        ShadowWindowManagerImpl windows = Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            for (View v : views(window)) {
                if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
            }
        }
        return null;
    }

    @Test
    public void theTabsListTheChannelsMyGroupsAndMyAccount() throws Exception {
        FragmentActivity main = openHome(me, server.token(me));
        // The channels tab lists the friend's channel and then the user's own, but neither group.
        waitFor(main, () -> rows(main).size() == 2, 10000);
        assertEquals(List.of("Trail news", "My channel"), rows(main));
        showTab(main, 1);
        // The groups tab has the user's group but not the user's channel.
        assertTrue(rows(main).contains("Hiking club"));
        assertFalse(rows(main).contains("My channel"));
        showTab(main, 2);
        // The account tab shows the user's full name and login name.
        assertNotNull(findText(main, "Demo User"));
        assertNotNull(findText(main, "demo"));
    }

    @Test
    public void theStartButtonOpensTheSelectedGroupsMap() throws Exception {
        FragmentActivity main = openHome(me, server.token(me));
        assertTrue(openMap(main, 1, "Hiking club") instanceof GroupMapFragment);
        // The static currentGroup names the group whose map was opened.
        assertEquals("Hiking club", GroupMapFragment.currentGroup.getName());
    }

    @Test
    public void theStartButtonOpensTheSelectedChannelsMap() throws Exception {
        FragmentActivity main = openHome(me, server.token(me));
        // A channel opens the groupmap package's map fragment, not fragment.group's.
        assertTrue(openMap(main, 0, "My channel") instanceof com.alrivel.doweing.groupmap.GroupMapFragment);
    }

    @Test
    public void aChannelNotSubscribedIsSubscribedFromItsOptionsAndItsMapOpens() throws Exception {
        FragmentActivity main = openHome(me, server.token(me));
        waitFor(main, () -> rows(main).contains("Trail news"), 10000);
        int row = rows(main).indexOf("Trail news");
        // The user is not subscribed to this channel; the item id passed is the channel's id.
        list(main).performItemClick(list(main).getChildAt(row), row, news);
        pause(300);
        // Tapping the channel offers to add it; confirming, then OK, subscribes and opens its map.
        click(windowText(main, main.getString(R.string.confirm_add)));
        pause(300);
        click(windowText(main, main.getString(R.string.dialog_ok)));
        waitFor(main, () -> top(main) instanceof GroupMapFragment, 10000);
        // The server now lists the user as a member of the channel.
        assertEquals("member", server.roleOf(news, me));
        assertNotNull(windowText(main, main.getString(R.string.dialog_channel_subscribed)));
    }

    @Test
    public void thePlusFindsGroupsByKeywordAndJoinsThePickedOne() throws Exception {
        FragmentActivity main = openHome(me, server.token(me));
        showTab(main, 1);
        click(findImage(main, R.drawable.btn_com_plus_more));
        pause(1000);
        assertTrue(top(main) instanceof ChannelMenu);
        // The search field is the first EditText among the menu's views.
        TextView keyword = (TextView) views(top(main).getView()).stream().filter(v -> v instanceof android.widget.EditText)
                .findFirst().get();
        keyword.setText("nothing like it");
        pause(1000);
        // A keyword matching no group shows the no-match message.
        assertNotNull(findText(main, main.getString(R.string.label_no_matching_groups)));
        keyword.setText("bird");
        pause(1000);
        ListView found = firstRow(main);
        // The keyword bird matches exactly one group.
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(found.getChildAt(0), 0, found.getAdapter().getItemId(0));
        pause(300);
        click(windowText(main, main.getString(R.string.confirm_add)));
        // The join is checked on the server, taking the found row's item id as the group id; a
        // role there means the user joined.
        waitFor(main, () -> server.roleOf(found.getAdapter().getItemId(0), me) != null, 10000);
    }

    @Test
    public void aLinkToAGroupsPinOpensThatGroupsMap() throws Exception {
        // A pin link opens the group's map from a cold start; 20 seconds allow for sign-in and
        // loading.
        FragmentActivity main = launch(link("groups/" + hikers + "/points/" + pin));
        waitFor(main, () -> top(main) instanceof GroupMapFragment, 20000);
        assertEquals("Hiking club", GroupMapFragment.currentGroup.getName());
    }

    @Test
    public void aLinkToAGroupOffersToJoinItAndALinkToNoGroupSaysItDoesNotExist() throws Exception {
        // The user is not in this closed group, so its link shows the group and offers to join it.
        FragmentActivity main = launch(link("groups/" + birds));
        waitFor(main, () -> windowText(main, "Bird watchers") != null, 10000);
        assertNotNull(windowText(main, main.getString(R.string.confirm_add)));

        // A second launch with a link whose group id gives the not-exist alert.
        FragmentActivity other = launch(link("groups/9999"));
        waitFor(other, () -> windowText(other, other.getString(R.string.alert_group_not_exist)) != null, 10000);
    }

    @Test
    public void aLinkFromABrowserWithItsExtrasOpensThatGroupsMap() throws Exception {
        // A link carrying the browser's application id extra must still open the map.
        Intent fromBrowser = link("groups/" + hikers + "/points/" + pin).putExtra("com.android.browser.application_id", "browser");
        FragmentActivity main = launch(fromBrowser);
        waitFor(main, () -> top(main) instanceof GroupMapFragment, 20000);
        assertEquals("Hiking club", GroupMapFragment.currentGroup.getName());
    }

    @Test
    public void aLinkWithAnIdThatIsNoNumberLeavesHomeShowing() throws Exception {
        // The pin part is not a number, so no target opens and Home stays on top.
        FragmentActivity main = launch(link("groups/" + hikers + "/points/summit"));
        pause(1000);
        assertTrue(top(main) instanceof HomeFragment);
    }

    @Test
    public void aPushWhileHomeShowsReloadsTheShownList() throws Exception {
        FragmentActivity main = openHome(me, server.token(me));
        showTab(main, 1);
        // A new group with the user is seeded after the list loaded, so it shows only if the list
        // is fetched again.
        long friend = server.seedUser("ann", "Ann Wu");
        server.seedGroup("open", "Runners", friend, me);
        android.os.Bundle push = new android.os.Bundle();
        push.putString("type", "user.invited");
        // The push's group and inviter arrive as JSON strings inside the data bundle.
        push.putString("group", "{\"id\":99,\"name\":\"Runners\"}");
        push.putString("inviter", "{\"id\":" + friend + ",\"full_name\":\"Ann Wu\"}");
        // The service is built and created by Robolectric and handed the message directly, as a
        // delivered push.
        Robolectric.buildService(PushMessageService.class).create().get().onMessageReceived(new RemoteMessage(push));
        waitFor(main, () -> rows(main).contains("Runners"), 10000);
    }

    @Test
    public void aLinkArrivingWhileTheAppRunsOpensItsTarget() throws Exception {
        FragmentActivity main = openHome(me, server.token(me));
        // onNewIntent is called by reflection on the running activity, as when a link arrives
        // while the app runs.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, link("groups/" + hikers + "/routes/5")));
        waitFor(main, () -> top(main) instanceof GroupMapFragment, 20000);
        assertEquals("Hiking club", GroupMapFragment.currentGroup.getName());
    }

    /**
     * A push (its notification tapped) and a link to a new pin, route and post of a group each
     * open the group's map with the pin's or the post's panel open, or the route in view; the items
     * reach the map after it is set up. A push of a drawing opens the map on the drawing.
     */
    @Test
    public void aPushAndALinkToAPinARouteOrAPostOpenThatItemOnTheGroupsMap() throws Exception {
        String token = server.token(me), group = String.valueOf(hikers);
        // All four items are made by the user in the group, each later named by kind and id in a
        // push and a link.
        long summit = new org.json.JSONObject(ApiClient.createPoint(token, group, "normal", "", "Summit", "", 24.12, 120.62, null).data).getLong("id");
        long ridge = new org.json.JSONObject(ApiClient.createRoute(token, group, "Ridge walk", "", 0, "#ff0000",
                "[{\"lat\":24.10,\"lng\":120.60},{\"lat\":24.20,\"lng\":120.70}]").data).getLong("id");
        long hike = new org.json.JSONObject(ApiClient.createPost(token, group, "Sunday hike",
                "[{\"type\":\"body\",\"text\":\"Bring water\"}]", null).data).getLong("id");
        long sketch = new org.json.JSONObject(ApiClient.createDrawing(token, group, "sketch.png",
                24.31, 120.64, 24.31, 120.66, 24.29, 120.64).data).getLong("id");
        for (String kind : new String[]{"point", "route", "post", "drawing"}) {
            // The id of the item of this kind.
            long id = kind.equals("point") ? summit : kind.equals("route") ? ridge : kind.equals("post") ? hike : sketch;
            android.os.Bundle push = new android.os.Bundle();
            push.putString("type", "message.created");
            push.putString("group", "{\"id\":" + hikers + ",\"name\":\"Hiking club\"}");
            push.putString("user", "{\"id\":" + me + ",\"full_name\":\"Demo User\"}");
            // A message push that names the item by resource_type and resource_id.
            push.putString("message", "{\"content\":\"Look\",\"resource_type\":\"" + kind + "\",\"resource_id\":" + id + "}");
            Robolectric.buildService(PushMessageService.class).create().get().onMessageReceived(new RemoteMessage(push));
            // The newest posted notification is this push's; its content intent's saved intent is
            // what tapping it would start.
            List<android.app.Notification> posted = org.robolectric.Shadows.shadowOf((android.app.NotificationManager)
                    RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            Intent tapped = org.robolectric.Shadows.shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
            // Aimed at MainActivity, so launch builds that activity with it.
            tapped.setClass(RuntimeEnvironment.getApplication(), com.alrivel.doweing.MainActivity.class);
            // A drawing is opened only by the push; the other kinds also by a link whose path adds
            // an s to the kind, such as points/ with the pin id.
            for (Intent opened : kind.equals("drawing") ? new Intent[]{tapped} : new Intent[]{tapped, link("groups/" + hikers + "/" + kind + "s/" + id)}) {
                FragmentActivity main = launch(opened);
                waitFor(main, () -> top(main) instanceof GroupMapFragment, 20000);
                if (kind.equals("route") || kind.equals("drawing")) {
                    // The camera must reach the item's middle: the route runs from 24.10,120.60 to
                    // 24.20,120.70, middle 24.15,120.65; the drawing spans 24.29 to 24.31 and
                    // 120.64 to 120.66, middle 24.30,120.65.
                    double lat = kind.equals("route") ? 24.15 : 24.30;
                    com.zenlavik.fnmapkit.MapController[] map = new com.zenlavik.fnmapkit.MapController[1];
                    ((com.zenlavik.fnmapkit.FNMapView) main.findViewById(R.id.map_group)).getMapAsync(c -> map[0] = c);
                    waitFor(main, () -> map[0] != null && Math.abs(map[0].getCameraPosition().target.latitude - lat) < 0.01
                            && Math.abs(map[0].getCameraPosition().target.longitude - 120.65) < 0.01, 10000);
                } else {
                    // A pin opens the pin panel and a post the post panel; the panel must leave
                    // HIDDEN and show the item's title.
                    SlidingUpPanelLayout panel = main.findViewById(kind.equals("point") ? R.id.pin_sliding_up_panel : R.id.post_sliding_up_panel);
                    String title = kind.equals("point") ? "Summit" : "Sunday hike";
                    waitFor(main, () -> panel.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN && views(panel).stream().anyMatch(v ->
                            v instanceof TextView && v.isShown() && title.contentEquals(((TextView) v).getText())), 10000);
                }
            }
        }
    }

    @Test
    public void joiningAGroupImAlreadyInSaysSoAndOpensItsMap() throws Exception {
        FragmentActivity main = openHome(me, server.token(me));
        showTab(main, 1);
        waitFor(main, () -> rows(main).contains("Hiking club"), 10000);
        // A long press on the group's row offers to join it.
        ListView list = list(main);
        // getChildAt counts from the first shown row, so this holds while the group's row is on
        // screen.
        View row = list.getChildAt(rows(main).indexOf("Hiking club"));
        // x is the row's horizontal middle; y is its vertical middle in list coordinates, as
        // getTop is relative to the list.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down, a one-second hold, then up at the same point: a long press, held longer than the
        // usual long-press timeout.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        pause(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        click(windowText(main, main.getString(R.string.confirm_add)));
        pause(300);
        click(windowText(main, main.getString(R.string.dialog_ok)));
        // The user already belongs to Hiking club, so joining opens its map with the
        // already-a-member message.
        waitFor(main, () -> top(main) instanceof GroupMapFragment, 10000);
        assertNotNull(windowText(main, main.getString(R.string.alert_already_a_member_message)));
    }
}
