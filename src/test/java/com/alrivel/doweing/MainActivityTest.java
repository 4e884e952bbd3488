/*
 * Checks what MainActivity itself does around its fragments. Some tests open Home through
 * AppHost.openHome with a StubServer user; others build the activity directly. closeHome runs
 * after every test to end what was opened. The tests cover the connectivity broadcast, closing the
 * keyboard on an outside tap, the daily reset of concealed check-in prompts, and stopping the
 * guide services on destroy.
 */
package com.alrivel.doweing;

import static apphost.AppHost.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.notification.AudioGuideNotificationService;
import com.alrivel.doweing.notification.SpeedCamNotificationService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * What MainActivity does around its screens: the offline line, the keyboard, the day's put-away
 * check-in prompts, and what it stops when it goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest {

    private static StubServer server;
    private static long me;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        me = server.seedUser("demo", "Demo User");
        server.seedGroup("open", "Hiking club", me);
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

    @Test
    public void losingTheNetworkShowsTheOfflineLine() throws Exception {
        FragmentActivity main = openHome(me, server.token(me));
        String offline = main.getString(R.string.msg_no_network);
        // While the network is up, the offline line is not shown.
        assertNull(findText(main, offline));
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. The broadcast below makes the activity check
        // again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pause(300);
        assertNotNull(findText(main, offline));
    }

    @Test
    public void aTapOutsideTheFocusedFieldClosesTheKeyboard() throws Exception {
        FragmentActivity main = openHome(me, server.token(me));
        // The second tab holds the plus button. closeGuides dismisses overlays that would
        // otherwise catch the click.
        visibleTab(main).getTabAt(1).select();
        pause(500);
        closeGuides(main);
        click(findImage(main, R.drawable.btn_com_plus_more));
        pause(500);
        EditText keyword = null;
        // If there are several EditText views, the last one in the view tree is used.
        for (View v : views(main.getWindow().getDecorView())) if (v instanceof EditText) keyword = (EditText) v;
        assertTrue(keyword.requestFocus());
        shadowOf(main).setCurrentFocus(keyword); // the host does not follow focus by itself
        InputMethodManager keyboard = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(keyword, 0);
        long now = SystemClock.uptimeMillis();
        // A touch at pixel (500, 1500) on the 1080 by 1920 pixel screen that these qualifiers
        // give, a point the test expects to lie outside the field.
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 1500, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void putAwayCheckInPromptsLastTheDayAndAreBackTheNext() {
        // The prompts are kept in a singleton, so the concealed state outlives each activity built
        // below.
        GroupViewManager prompts = GroupViewManager.getInstance();
        prompts.conceal(7);
        // An activity started on the same day keeps prompt 7 concealed.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(prompts.isDismissed(7));

        // The stored date is moved back 24 hours, so the next activity start sees an earlier day
        // and brings the prompt back.
        AppPreferences.putLong("conceal_check_in_date", System.currentTimeMillis() - 24 * 3600 * 1000L);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(prompts.isDismissed(7));
    }

    @Test
    public void leavingTheAppStopsItsGuideServices() {
        // Destroying the activity runs the whole lifecycle. The loop below reads every service
        // stop it recorded.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        List<String> stopped = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.contains(SpeedCamNotificationService.class.getName()));
        assertTrue(stopped.contains(AudioGuideNotificationService.class.getName()));
    }
}
