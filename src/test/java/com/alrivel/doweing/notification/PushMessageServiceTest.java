/*
 * Tests the push message service and what follows from its notice. One test hands a
 * message.created push to onMessageReceived and checks the notice's title and text, which are
 * built from the group, user and message JSON. It then opens the notice's intent in LaunchActivity
 * and checks that MainActivity receives those three JSON strings unchanged. The other test runs
 * against a stub server: a token received before sign-in is sent with the device once the user
 * signs in through MainActivity's notice. A later token then updates that same device record.
 */
package com.alrivel.doweing.notification;

import static apphost.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.alrivel.doweing.AppPreferences;
import com.alrivel.doweing.LaunchActivity;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.MyApplication;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class PushMessageServiceTest {

    @Test
    public void aPushNotificationOpensLaunchActivityWhichGoesOnAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle push = new Bundle();
        push.putString("type", "message.created");
        push.putString("group", "{\"id\":12,\"name\":\"Hikers\"}");
        push.putString("user", "{\"id\":3,\"full_name\":\"Amy\"}");
        push.putString("message", "{\"id\":5,\"content\":\"See you\",\"resource_type\":\"point\",\"resource_id\":41}");

        Robolectric.buildService(PushMessageService.class).create().get().onMessageReceived(new RemoteMessage(push));

        List<Notification> posted = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // A single push must yield a single notice.
        assertEquals(1, posted.size());
        assertEquals("Hikers", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The text joins the user's full_name and the message content with ": ".
        assertEquals("Amy: See you", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        // getSavedIntent returns the Intent wrapped in the notice's PendingIntent.
        Intent opened = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), opened.getComponent().getClassName());

        // with every permission it asks for, LaunchActivity starts MainActivity with no 1500 ms wait
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
        // The notice's own intent is used as the launch intent, so its extras are what
        // LaunchActivity has to pass on.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, opened).setup().get();
        // Idling runs anything LaunchActivity posted to the main looper before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("{\"id\":12,\"name\":\"Hikers\"}", main.getStringExtra("group"));
        assertEquals("{\"id\":3,\"full_name\":\"Amy\"}", main.getStringExtra("user"));
        // The message string is compared whole, so its resource_type and resource_id fields must
        // also pass through unchanged.
        assertEquals(push.getString("message"), main.getStringExtra("message"));
    }

    /** The token FCM gave goes to the server with the device once the user signs in; a new token updates that device. */
    @Test
    public void signingInRegistersTheDeviceWithItsPushTokenAndANewTokenUpdatesIt() throws Exception {
        StubServer server = new StubServer().start();
        try {
            long me = server.seedUser("demo", "Demo User");
            // The stub server's token for the seeded user, and that user's id, are placed in
            // system properties before any activity is built.
            System.setProperty("signin.token", server.token(me));
            System.setProperty("signin.userId", String.valueOf(me));
            PushMessageService push = Robolectric.buildService(PushMessageService.class).create().get();
            // This token arrives while nobody is signed in. It is only expected on the server
            // after sign-in.
            push.onNewToken("token-1");

            // nobody signed in yet: the notice, whose OK signs in
            provideLocationService();
            AppPreferences.putBoolean("teach_page", false);
            FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The pause gives the notice time to appear before the latest dialog is read.
            pause(500);
            click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            // The 20 s limit allows for the sign-in and device requests to complete against the
            // stub server.
            waitFor(main, () -> server.all("devices").size() == 1, 20000);
            JsonObject device = server.all("devices").get(0);
            assertEquals(me, device.get("user_id").getAsLong());
            assertEquals("token-1", device.get("fcmToken").getAsString());
            assertEquals("doweing-android", device.get("client_id").getAsString());

            push.onNewToken("token-2");
            waitFor(main, () -> "token-2".equals(server.all("devices").get(0).get("fcmToken").getAsString()), 10000);
            // There is still only one record, so the new token updated the device instead of
            // adding a second one.
            assertEquals(1, server.all("devices").size());
        } finally {
            // Stopping the server sits in finally, so it runs even when an assertion or a wait
            // fails.
            server.stop();
        }
    }
}
