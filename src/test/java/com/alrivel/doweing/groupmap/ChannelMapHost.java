package com.alrivel.doweing.groupmap;

import static apphost.AppHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.gps.GpsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * The channel map as a user reaches it (Home, channels tab, the channel, the map button), and the
 * microphone, which this machine lacks.
 */
public final class ChannelMapHost {
    private ChannelMapHost() {
    }

    static GroupMapFragment open(long userId, String token) throws Exception {
        return (GroupMapFragment) openMap(home(userId, token), 0, 0);
    }

    /** Home, as a user starting the app reaches it. */
    static FragmentActivity home(long userId, String token) throws Exception {
        // Each test is a new start of the app, but the process-wide location managers of an
        // earlier test would still read that test's location services.
        for (Class<?> manager : new Class<?>[]{GpsManager.class, AccountManager.class}) {
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // As on a device, unbinding the location service does not report a lost connection.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return openHome(userId, token);
    }

    /** The device's GPS reports a fix. */
    static void locate(Context context, double lat, double lng) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        pause(300);
    }

    /** The media panel (the "more" button), then the row of the item with this title. */
    static void openFromMediaPanel(Activity main, String title) throws InterruptedException {
        click(main.findViewById(R.id.fl_more));
        pause(500);
        View media = main.findViewById(R.id.media_sliding_up_panel);
        RecyclerView list = media.findViewById(R.id.rv_main);
        View row = text(media, title);
        for (int i = 0; row == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            pause(100);
            row = text(media, title);
        }
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        click(row);
        pause(2000);
    }

    /** The shown text view under root with this text, or null. */
    static TextView text(View root, String text) {
        for (View v : views(root)) {
            if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        }
        return null;
    }

    /** The first view under root of this type, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        for (View v : views(root)) {
            if (type.isInstance(v)) return type.cast(v);
        }
        return null;
    }

    /** The microphone, which this machine lacks: a stopped recording leaves a few bytes in its file. */
    @Implements(MediaRecorder.class)
    public static class ShadowMic extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), new byte[]{0, 1, 2, 3});
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
