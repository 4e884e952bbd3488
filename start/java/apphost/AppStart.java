package apphost;

import static apphost.AppHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.alrivel.doweing.LaunchActivity;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.client.core.api.ApiClient;
import stubserver.StubServer;

/**
 * The app's start on this machine (README, "Start the app"). Robolectric is the host: it starts
 * the server stand-in with a user and a group with pins, launches the manifest's launcher
 * activity, answers its permission prompt as a user tapping "allow" would, lets the app go on
 * (the tutorial on a first start, the sign-in notice, Home, the group's map and its pin list)
 * and writes a PNG of each screen it reaches into target/screens/. Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer().start();
        try {
            long me = server.seedUser("demo", "Demo User");
            long friend = server.seedUser("sam", "Sam Lee");
            long group = server.seedGroup("open", "Hiking club", me, friend);
            String friendToken = server.token(friend);
            ApiClient.createPoint(friendToken, String.valueOf(group), "normal", "", "Trail head",
                    "Meet here at 9", 25.0330, 121.5654, null);
            ApiClient.createPoint(friendToken, String.valueOf(group), "normal", "", "Lookout",
                    "Best view of the valley", 25.0380, 121.5700, null);
            // The sign-in stand-in hands the app this account (stubs/java/signin).
            System.setProperty("signin.token", server.token(me));
            System.setProperty("signin.userId", String.valueOf(me));
            run();
        } finally {
            server.stop();
        }
    }

    private void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        provideLocationService();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        snap(launch, "1-launch");

        // The permission prompt: the user taps "allow".
        ShadowActivity.PermissionsRequest request = shadowOf(launch).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            launch.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        pause(2000);

        Intent next = shadowOf(app).getNextStartedActivity();
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        pause(1000);
        snap(main, "2-tutorial");

        // Through the tutorial pages to its start button.
        for (int i = 0; i < 10 && findText(main, main.getString(R.string.confirm_start)) == null; i++) {
            click(largestClickable(main));
            pause(300);
        }
        click(findText(main, main.getString(R.string.confirm_start)));
        pause(1000);

        // No account on the device yet: the notice; OK signs in through the sign-in stand-in.
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice instanceof AlertDialog && notice.isShowing()) {
            snapDialog(main, notice, "3-notice");
            click(((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE));
        }
        waitFor(main, () -> visibleTab(main) != null, 20000);
        pause(2000);
        snap(main, "4-home");
        closeGuides(main);

        // The "my groups" tab, the seeded group, then the map.
        openMap(main, 1, 0);
        snap(main, "5-group-map");

        // The media panel's pin list: the seeded group's pins.
        click(findText(main, main.getString(R.string.title_chat_tool_box_pin)));
        pause(1000);
        snap(main, "6-group-pins");
        System.out.println("Screens written to " + SCREENS.getAbsolutePath());
    }
}
