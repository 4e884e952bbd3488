/*
 * Runs the app's start with Robolectric. LaunchActivity is built from the package's launch intent,
 * the answer helper plays the user's reply to the permission prompt, and MainActivity is built by
 * hand from the intent the launcher started. StubServer seeds one user with an open group, and the
 * first test sets that user's token and id as system properties before launching. AppHost helpers
 * such as pause, click, findText, top, visibleTab and waitFor drive and inspect the screens.
 */
package com.alrivel.doweing;

import static apphost.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.alrivel.doweing.home.HomeFragment;
import com.alrivel.doweing.navigation.teach.TeachPageLauncher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.StubServer;

/**
 * The start: the launcher's LaunchActivity asks for its permissions, then MainActivity shows the
 * tutorial on a first start, the notice while nobody is signed in, and Home once both are done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LaunchActivityTest {

    private static StubServer server;
    private static long me;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        me = server.seedUser("demo", "Demo User");
        server.seedGroup("open", "Hiking club", me);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * setup runs create, start and resume, so the first permission prompt is already recorded when
     * this returns.
     */
    private static ActivityController<LaunchActivity> launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(LaunchActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** The user answers the permission prompt; returns what was asked. */
    private static String[] answer(LaunchActivity launch, boolean allow) {
        // A prompt must have been made before this is called, or request is null.
        ShadowActivity.PermissionsRequest request = shadowOf(launch).getLastRequestedPermission();
        // Granting updates the app's permission state, so later checks, and the next launch, see
        // the permissions as held; the result codes alone would not.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Calls the activity's callback directly, as the system would after the prompt.
        launch.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request.requestedPermissions;
    }

    private static FragmentActivity startMain(LaunchActivity launch) throws InterruptedException {
        // Waits 1700 ms so that the launcher has started MainActivity before the started intent is
        // read.
        pause(1700);
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
        // Robolectric does not start activities by itself, so MainActivity is built from the very
        // intent that LaunchActivity sent.
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        pause(500);
        return main;
    }

    @Test
    public void aFirstStartShowsTheTutorialThenHomeAndALaterStartGoesStraightHome() throws Exception {
        System.setProperty("signin.token", server.token(me));
        System.setProperty("signin.userId", String.valueOf(me));
        provideLocationService();
        LaunchActivity launch = launcher().get();
        // A first start asks for eight permissions at once, and all of them are granted.
        assertEquals(8, answer(launch, true).length);
        FragmentActivity main = startMain(launch);
        assertTrue(top(main) instanceof TeachPageLauncher);

        // Taps the largest clickable view up to three times, to page through the tutorial until
        // its start button appears.
        for (int i = 0; i < 3 && findText(main, main.getString(R.string.confirm_start)) == null; i++) {
            click(largestClickable(main));
            pause(300);
        }
        click(findText(main, main.getString(R.string.confirm_start)));
        pause(500);
        // Finishing the tutorial stores teach_page as false, so it is not shown again.
        assertFalse(AppPreferences.getBoolean("teach_page", true));
        // nobody is signed in yet: the notice, whose OK signs in
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        click(notice.getButton(DialogInterface.BUTTON_POSITIVE));
        // Home's tab strip may take a while to appear after signing in, so this waits for up to 20
        // seconds.
        waitFor(main, () -> visibleTab(main) != null, 20000);
        assertTrue(top(main) instanceof HomeFragment);
        assertEquals(3, visibleTab(main).getTabCount());

        // the next start: permissions are held, so no prompt, and Home comes at once
        main.finish();
        LaunchActivity again = launcher().get();
        // The permissions granted earlier in this test are still held, so no prompt is recorded.
        assertNull(shadowOf(again).getLastRequestedPermission());
        FragmentActivity next = startMain(again);
        waitFor(next, () -> visibleTab(next) != null, 20000);
        assertTrue(top(next) instanceof HomeFragment);
        assertEquals(3, visibleTab(next).getTabCount());
    }

    @Test
    public void aRefusalAsksAgainOnlyForWhatIsMissingAndExitLeavesWithoutStarting() throws Exception {
        LaunchActivity launch = launcher().get();
        ShadowActivity.PermissionsRequest first = shadowOf(launch).getLastRequestedPermission();
        // Only the first permission is granted before the refusal, so the second prompt should ask
        // for the other seven.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(first.requestedPermissions[0]);
        answer(launch, false);
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        click(denied.getButton(DialogInterface.BUTTON_POSITIVE));
        pause(100);
        String[] asked = shadowOf(launch).getLastRequestedPermission().requestedPermissions;
        // subList(1, 8) takes elements 1 to 7, the seven that were refused.
        assertEquals(Arrays.asList(first.requestedPermissions).subList(1, 8), Arrays.asList(asked));

        answer(launch, false);
        // The negative button of the second refusal dialog exits the app.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        pause(1700);
        assertTrue(launch.isFinishing());
        for (Intent started; (started = shadowOf(launch).getNextStartedActivity()) != null; ) {
            assertEquals(null, started.getComponent()); // only the permission prompts
        }
    }

    @Test
    public void backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() throws Exception {
        LaunchActivity launch = launcher().get();
        launch.onBackPressed();
        assertEquals(launch.getString(R.string.msg_back_again), ShadowToast.getTextOfLatestToast());
        // 2100 ms is past the two-second window, so the first press has expired. The next press
        // only shows the toast again, and the one after it finishes the activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        launch.onBackPressed();
        assertFalse(launch.isFinishing());
        launch.onBackPressed();
        assertTrue(launch.isFinishing());
    }
}
