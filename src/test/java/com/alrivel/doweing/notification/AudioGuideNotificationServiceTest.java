/*
 * Drives the audio-guide location service under Robolectric. Each test stores a guide pin in
 * Realm, starts the service for that pin's group through its start helper, feeds GPS positions
 * through the shadow LocationManager, and then inspects the notices posted. The first test checks
 * that walking into a guide's range raises one notice that opens LaunchActivity for the pin, and
 * that the guide text is spoken once TextToSpeech reports ready. The second checks that a guide
 * notice and a push notice sharing one number both survive and keep their own intents. moveTo and
 * titled are the shared helpers for sending positions and finding notices.
 */
package com.alrivel.doweing.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import com.alrivel.doweing.LaunchActivity;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.challenge.AppCleaner;
import com.alrivel.doweing.challenge.AudioGuidePin;
import com.alrivel.doweing.db.PinRecord;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class AudioGuideNotificationServiceTest {

    @Test
    public void enteringAGuidesRangeNotifiesOnceAndSpeaksIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the service is created, because the
        // positions sent later are expected to reach it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // a 50 m text guide of group 7, about 110 m north of the first fix
        final PinRecord guide = new PinRecord(41, 3, 7, null, "audio_guide", "Old harbour", null, null,
                25.0010, 121.5000, AudioGuidePin.buildLabel(50, "tts", "Welcome"), 0, 0, null);
        AppCleaner.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // copyToRealmOrUpdate overwrites any stored record with the same primary key
                // rather than failing, so the guide is in place before the service starts.
                realm.copyToRealmOrUpdate(guide);
            }
        });
        AudioGuideNotificationService.start(app, 7);
        // In Robolectric, start() only records the intent. It is read back here and handed to
        // buildService, so onStartCommand sees the same extras, with group 7.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioGuideNotificationService.class, start).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow leaves onInit to the test. Reporting SUCCESS marks the engine ready before
        // any position arrives.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // This first position is 0.0010° of latitude south of the guide, about 111 m away. That is
        // outside its 50 m radius, so no notice is raised.
        moveTo(25.0000);
        assertEquals(0, titled("Old harbour").size());
        // 25.0008 is about 22 m from the guide and 25.0009 about 11 m, both inside 50 m. Two
        // positions in range must still give exactly one notice.
        moveTo(25.0008);
        moveTo(25.0009);
        ArrayList<Notification> raised = titled("Old harbour");
        assertEquals(1, raised.size());
        Intent opened = shadowOf(raised.get(0).contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), opened.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the assertion instead of passing silently.
        assertEquals(7L, opened.getLongExtra("group_id", -1));
        assertEquals(41L, opened.getLongExtra("pin_id", -1));
        // "Welcome" is the text passed to buildLabel with the "tts" kind.
        assertEquals("Welcome", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void aPushAndAGuideWhosePinHasThePushsNumberEachOpenTheirOwnTarget() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        android.os.Bundle push = new android.os.Bundle();
        push.putString("type", "message.created");
        push.putString("group", "{\"id\":12,\"name\":\"Hikers\"}");
        push.putString("user", "{\"id\":3,\"full_name\":\"Amy\"}");
        push.putString("message", "{\"id\":5,\"content\":\"See you\"}");
        Robolectric.buildService(PushMessageService.class).create().get().onMessageReceived(new com.google.firebase.messaging.RemoteMessage(push));
        // Only the push notice has been posted at this point, so index 0 gives the number it was
        // posted under.
        int pushed = ((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()[0].getId();
        // a guide of group 8 whose pin id is the push notice's number
        final PinRecord guide = new PinRecord(pushed, 3, 8, null, "audio_guide", "Fish market", null, null,
                25.0010, 121.5000, AudioGuidePin.buildLabel(50, "tts", "Welcome"), 0, 0, null);
        AppCleaner.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(guide);
            }
        });
        AudioGuideNotificationService.start(app, 8);
        // onInit is never fired here, so this test covers notices only, not speech.
        Robolectric.buildService(AudioGuideNotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The positions follow the same path as the first test: out of range first, then twice
        // inside 50 m.
        moveTo(25.0000);
        moveTo(25.0008);
        moveTo(25.0009);
        assertEquals(1, titled("Fish market").size());

        // If the guide notice had replaced the push notice under the shared number,
        // titled("Hikers") would be empty and get(0) would throw. The type extra also shows the
        // push intent is intact.
        assertEquals("message.created", shadowOf(titled("Hikers").get(0).contentIntent).getSavedIntent().getStringExtra("type"));
        assertEquals((long) pushed, shadowOf(titled("Fish market").get(0).contentIntent).getSavedIntent().getLongExtra("pin_id", -1));
    }

    /**
     * The longitude stays at 121.5000, the guide's own, so the distance to the guide depends on
     * latitude alone.
     */
    private static void moveTo(double latitude) {
        // a fix every 2 s, as the service asks for one a second at most
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(121.5000);
        // Both timestamps are read after the advance, so each position is stamped 2 s later than
        // the one before.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper delivers the simulated position to listeners before moveTo
        // returns. Assertions made right after can then see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<Notification> titled(String title) {
        ArrayList<Notification> found = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        // getAllNotifications lists every notice posted, not just the notices under one number.
        for (Notification each : shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            // String.valueOf turns a missing title into "null" instead of throwing, so such a
            // notice is simply not matched.
            if (title.equals(String.valueOf(each.extras.getCharSequence(Notification.EXTRA_TITLE)))) found.add(each);
        }
        return found;
    }
}
