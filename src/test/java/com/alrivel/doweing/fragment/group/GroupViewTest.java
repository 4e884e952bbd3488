/*
 * Robolectric tests of the group map's side drawer, run against a stub server seeded once per
 * class with five users and two closed groups. The first listed member of a group is its owner:
 * the test user owns the first group, and in the second group the owner makes another user
 * administrator. Each test reaches the drawer through openDrawer, whose slide() draws frames so
 * the drawer's animation runs. @After closes the home screen so that the next test starts fresh.
 * Helpers find a member's row and role dialog, texts on any window, and tool tiles, and the tests
 * check both the server's roles and the screen.
 */
package com.alrivel.doweing.fragment.group;

import static apphost.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.alrivel.doweing.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.client.core.api.ApiClient;
import stubserver.StubServer;

/**
 * The group drawer of the group map: its member list with the owner's role menu, and its
 * shortcuts for group admins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GroupViewTest {

    private static StubServer server;
    private static long me;
    private static long sam;
    private static long kim;
    /**
     * The test user's group, with the second and third users as plain members.
     */
    private static long group;
    /**
     * Outside the first group at the start, so the add-member test can add this user;
     * administrator of the second group.
     */
    private static long lee;
    private static long ann;
    /**
     * Second closed group, owned by its first listed member; the test user is not in it.
     */
    private static long birds;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        me = server.seedUser("demo", "Demo User");
        sam = server.seedUser("sam", "Sam Lee");
        kim = server.seedUser("kim", "Kim Park");
        lee = server.seedUser("lee", "Lee Ming");
        ann = server.seedUser("ann", "Ann Wu");
        group = server.seedGroup("closed", "Hiking club", me, sam, kim);
        birds = server.seedGroup("closed", "Bird watchers", sam, lee, ann);
        // The owner's token makes this user administrator before any test runs; the admin test
        // relies on that role.
        ApiClient.setGroupUserRole(server.token(sam), String.valueOf(birds), String.valueOf(lee), "administrator");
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

    /** The user's map of their first group, with its drawer open on the members tab. */
    private static FragmentActivity openDrawer(long user) throws Exception {
        // as on a device, unbinding a service does not report it disconnected
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        FragmentActivity main = openHome(user, server.token(user));
        openMap(main, 1, 0);
        // The vertical more button opens the drawer, which then only moves while frames are drawn.
        click(findImage(main, R.drawable.btn_nav_more_vertical));
        slide(main);
        closeGuides(main);
        // Members tab; the pause lets the member list load.
        click(main.findViewById(R.id.img_group_member));
        pause(500);
        return main;
    }

    /** The drawer slides in or out as frames are drawn, which this host does only when asked. */
    private static void slide(FragmentActivity main) throws InterruptedException {
        // 1080×1920 pixels matches the configured 360×640 dp at xxhdpi (3×); 30 draws 20 ms apart
        // give the drawer about 600 ms of frames.
        Canvas frame = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            main.getWindow().getDecorView().draw(frame);
            pause(20);
        }
    }

    /** In the open drawer, the Tools tab and its tile with this name; the drawer slides out. */
    private static void tool(FragmentActivity main, String name) throws InterruptedException {
        click(main.findViewById(R.id.img_group_function));
        pause(300);
        android.widget.GridView tools = main.findViewById(R.id.gridview_group_function);
        // The tile's position comes from its label's view; performItemClick is given that position
        // as both position and id.
        int tile = tools.getPositionForView(findText(main, name));
        tools.performItemClick(tools.getChildAt(tile), tile, tile);
        slide(main);
        // The tile's action must also close the end-side drawer, checked after frames are drawn.
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawerLayout)).isDrawerOpen(GravityCompat.END));
    }

    /** A shown text on any window: the screen, a dialog or a popup. */
    static View windowText(FragmentActivity main, String text) {
        // The shadow window manager lists the root view of every added window, so dialogs and
        // popups are searched as well as the activity.
        ShadowWindowManagerImpl windows = Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            for (View v : views(window)) {
                // contentEquals compares against the CharSequence text; the first shown match
                // wins, and null is returned when no window has it.
                if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
            }
        }
        return null;
    }

    /** Taps the "more" of the member's row, then the item of the role menu. */
    private static void memberMenu(FragmentActivity main, String name, int item) throws InterruptedException {
        // Members come from the server, so the name is waited for before the row is taken.
        waitFor(main, () -> findText(main, name) != null, 10000);
        // The row is taken two levels above the name's text, and its last child is tapped as the
        // more button.
        ViewGroup row = (ViewGroup) findText(main, name).getParent().getParent();
        click(row.getChildAt(row.getChildCount() - 1));
        // The menu shows only after the tap is handled, so the wait checks that the latest dialog
        // is showing and holds the item.
        waitFor(main, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(item) != null, 5000);
        click(ShadowDialog.getLatestDialog().findViewById(item));
        pause(300);
    }

    @Test
    public void theOwnerMakesAMemberAdminAndRemovesAnother() throws Exception {
        FragmentActivity main = openDrawer(me);
        // Making a member admin asks for confirmation, found below by its localized yes text on
        // any window.
        memberMenu(main, "Sam Lee", R.id.txt_assign_admin);
        click(windowText(main, main.getString(R.string.confirm_yes)));
        // The role change is checked on the server, polled for up to 10 s.
        waitFor(main, () -> "administrator".equals(server.roleOf(group, sam)), 10000);

        // Removal asks for confirmation with a different localized text.
        memberMenu(main, "Kim Park", R.id.txt_kick_out);
        click(windowText(main, main.getString(R.string.confirm_remove)));
        waitFor(main, () -> server.roleOf(group, kim) == null, 10000);
        // The removed member must leave both the server's roles and the drawer's list.
        waitFor(main, () -> findText(main, "Kim Park") == null, 10000);
    }

    @Test
    public void theShortcutsShareTheGroupsLinkAndAddAMember() throws Exception {
        FragmentActivity main = openDrawer(me);
        click(main.findViewById(R.id.ll_group_share_link));
        // Sharing starts a chooser; the share intent it wraps is under EXTRA_INTENT, and its text
        // must end with the group id.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://groupmap.example/groups/" + group, share.getStringExtra(Intent.EXTRA_TEXT));

        // Back on the members tab, the add-member shortcut lists users who can be added.
        click(main.findViewById(R.id.img_group_member));
        click(main.findViewById(R.id.ll_group_addmember));
        waitFor(main, () -> findText(main, "Lee Ming") != null, 10000);
        // Picking a user adds them with the member role, checked on the server.
        click(findText(main, "Lee Ming"));
        waitFor(main, () -> "member".equals(server.roleOf(group, lee)), 10000);
    }

    @Test
    public void anAdminMayRemoveButNotChangeRolesAndSeesTheClosedGroupsShortcuts() throws Exception {
        FragmentActivity main = openDrawer(lee);
        // An administrator of a closed group sees all three shortcut rows, including approving
        // members.
        for (int row : new int[]{R.id.ll_group_addmember, R.id.ll_group_approvemember, R.id.ll_group_share_link}) {
            assertTrue(main.findViewById(row).isShown());
        }
        // The assign-owner item can be tapped, but no confirmation follows, so no role changes.
        memberMenu(main, "Ann Wu", R.id.txt_assign_owner);
        assertNull(windowText(main, main.getString(R.string.confirm_yes)));
        memberMenu(main, "Ann Wu", R.id.txt_kick_out);
        // Removal is allowed for an administrator and goes through the same confirmation.
        click(windowText(main, main.getString(R.string.confirm_remove)));
        waitFor(main, () -> server.roleOf(birds, ann) == null, 10000);
        // The owner's role is untouched.
        assertEquals("owner", server.roleOf(birds, sam));
    }

    @Test
    public void theSettingsRenameTheGroup() throws Exception {
        FragmentActivity main = openDrawer(me);
        click(main.findViewById(R.id.group_setting));
        pause(500);
        EditText name = null;
        // The first EditText under the main container is taken as the name field.
        for (View v : views(main.findViewById(R.id.fl_main))) if (v instanceof EditText && name == null) name = (EditText) v;
        name.setText("Hiking club 2024");
        click(findText(main, main.getString(R.string.confirm_save)));
        // Saving sends the new name, polled on the server's groups record.
        waitFor(main, () -> "Hiking club 2024".equals(server.find("groups", group).get("name").getAsString()), 10000);
        // After saving, the screen returns to the map, waited for as the top fragment.
        waitFor(main, () -> top(main) instanceof GroupMapFragment, 10000);
    }

    @Test
    public void theToolsTabShowsItsThreeTiles() throws Exception {
        FragmentActivity main = openDrawer(me);
        click(main.findViewById(R.id.img_group_function));
        android.widget.GridView tools = main.findViewById(R.id.gridview_group_function);
        assertTrue(tools.isShown());
        // Exactly three tiles.
        assertEquals(3, tools.getAdapter().getCount());
        tools.performItemClick(tools.getChildAt(0), 0, 0); // the dashcam tile has no action: it stays open
        assertTrue(tools.isShown());
    }

    /** The Tools tab's "draw a route" starts drawing a route on the map, its "search a place" opens the place search. */
    @Test
    public void theToolsTilesStartDrawingARouteAndSearchingAPlace() throws Exception {
        FragmentActivity main = openDrawer(me);
        // The map fragment is kept to read its actionMode after the drawer closes.
        GroupMapFragment map = (GroupMapFragment) top(main);
        // The first tile used opens the place search view on the map.
        tool(main, "搜尋地點");
        assertTrue(main.findViewById(R.id.searchview_search_location).isShown());

        // The tool closed the drawer, so it is opened again with the same button and slid in.
        click(findImage(main, R.drawable.btn_nav_more_vertical));
        slide(main);
        tool(main, "畫路線");
        // The other tile sets the map's actionMode to 8 and shows the route-drawing view.
        assertEquals(8, map.actionMode);
        assertTrue(main.findViewById(R.id.create_route_view).isShown());
    }
}
