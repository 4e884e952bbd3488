/*
 * A process-wide singleton that must be given a context once through init before anything is
 * shown. init keeps the application context, creates the high-importance channel and registers
 * dismissReceiver. show builds each notification and posts it through the system service under the
 * caller's id, which nextId hands out. The static factories build the PendingIntents that go on
 * notifications: activity intents to LaunchActivity for a pin or a check-in, and broadcasts for
 * "later" that come back to dismissReceiver, which cancels the notification whose id they carry.
 * Until init has run, show and cancel return without doing anything.
 */
package com.alrivel.doweing.notification;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.alrivel.doweing.LaunchActivity;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Posts the app's own notifications (check-in results and prompts) on one channel. The intents
 * it makes open the app on a pin the way the "auto_check_in" push does, or close a notification
 * ("later"). init(Context) must run first (MainActivity does).
 */
public class NotificationManager {

    private static final String CHANNEL_ID = "doweing_notice";
    private static final String ACTION_DISMISS = "com.alrivel.doweing.notification.DISMISS";
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";
    private static final String ACTION_CHECK_IN = "com.alrivel.doweing.notification.CHECK_IN";
    private static final String ACTION_PIN = "com.alrivel.doweing.notification.PIN";

    private static NotificationManager instance;

    private final AtomicInteger lastId = new AtomicInteger();
    private Context context;

    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the extra is missing, and nextId never hands it out, so
            // nothing is cancelled then.
            int id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
            if (id != -1) cancel(id);
        }
    };

    public static synchronized NotificationManager getInstance() {
        if (instance == null) {
            instance = new NotificationManager();
        }
        return instance;
    }

    /**
     * Creates the channel and starts listening for "later" taps. Repeat calls do nothing.
     */
    public synchronized void init(Context context) {
        if (this.context != null) return;
        // The application context is kept so that the singleton outlives the service or activity
        // that first called init.
        this.context = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is named with the app's label as the package manager loads it.
            CharSequence name = this.context.getApplicationInfo().loadLabel(this.context.getPackageManager());
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name,
                    android.app.NotificationManager.IMPORTANCE_HIGH);
            system().createNotificationChannel(channel);
        }
        IntentFilter filter = new IntentFilter(ACTION_DISMISS);
        // From API 33 an export flag is passed; not exported, the receiver only gets broadcasts
        // from this app, like the package-bound ones createLaterIntent makes.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(dismissReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(dismissReceiver, filter);
        }
    }

    /**
     * A new notification id, unique while the app runs.
     */
    public int nextId() {
        // The counter starts at 0, so the first id is 1, and it restarts with each process; the
        // atomic increment gives distinct ids to callers on different threads, such as the push
        // service and the range services.
        return lastId.incrementAndGet();
    }

    public void show(int id, boolean ongoing, String title, String message, Bitmap largeIcon,
                     PendingIntent contentIntent) {
        show(id, ongoing, title, message, largeIcon, contentIntent, null);
    }

    /**
     * Posts (or replaces) notification id. contentIntent may be null; each action adds a button.
     * An ongoing notification cannot be swiped away; any other closes when tapped.
     */
    public void show(int id, boolean ongoing, String title, String message, Bitmap largeIcon,
                     PendingIntent contentIntent, NotificationAction[] actions) {
        // This covers a show that comes before init; the notification is dropped silently.
        if (context == null) return;
        // BigTextStyle lets a long message expand in full; the high priority matters below API 26,
        // where the channel's importance does not apply.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon())
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing);
        if (largeIcon != null) builder.setLargeIcon(largeIcon);
        if (contentIntent != null) builder.setContentIntent(contentIntent);
        if (actions != null) {
            for (NotificationAction action : actions) {
                // Null entries are skipped, and icon 0 gives a button with text only.
                if (action != null) builder.addAction(0, action.label, action.intent);
            }
        }
        // Posting again under an id that is already showing replaces that notification.
        system().notify(id, builder.build());
    }

    public void showWithActions(int id, boolean ongoing, String title, String message, Bitmap largeIcon,
                                PendingIntent contentIntent, NotificationAction[] actions) {
        show(id, ongoing, title, message, largeIcon, contentIntent, actions);
    }

    private void cancel(int id) {
        if (context == null) return;
        system().cancel(id);
    }

    /**
     * Opens the app on the pin, like the "auto_check_in" push.
     */
    public static PendingIntent createPinIntent(Context context, long groupId, long pinId) {
        Intent intent = launchIntent(context, groupId, pinId);
        // The action keeps this intent apart from a check-in intent that has the same request
        // code, so neither one overwrites the other's extras.
        intent.setAction(ACTION_PIN);
        // The request code is the pin id cast to int; a PendingIntent whose request code and
        // intent match an existing one is reused, and FLAG_UPDATE_CURRENT replaces its extras.
        return PendingIntent.getActivity(context, (int) pinId, intent, flags());
    }

    /**
     * The "check in" button of notification notificationId: opens the app on the pin.
     */
    public static PendingIntent createCheckInIntent(Context context, int notificationId, long pinId, long groupId) {
        Intent intent = launchIntent(context, groupId, pinId);
        intent.setAction(ACTION_CHECK_IN);
        return PendingIntent.getActivity(context, notificationId, intent, flags());
    }

    /**
     * The "later" button of notification notificationId: closes it.
     */
    public static PendingIntent createLaterIntent(Context context, int notificationId) {
        Intent intent = new Intent(ACTION_DISMISS);
        // Binding the broadcast to this package means only this app's receiver gets it, and that
        // receiver is not exported.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        // Each notification id is its own request code, so every "later" button keeps its own id
        // extra.
        return PendingIntent.getBroadcast(context, notificationId, intent, flags());
    }

    public static PendingIntent createDismissIntent(Context context, int notificationId) {
        return createLaterIntent(context, notificationId);
    }

    private static Intent launchIntent(Context context, long groupId, long pinId) {
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "auto_check_in");
        intent.putExtra("group_id", groupId);
        intent.putExtra("pin_id", pinId);
        return intent;
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents from API 31; FLAG_UPDATE_CURRENT refreshes the
     * extras of a reused one.
     */
    private static int flags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private int smallIcon() {
        int icon = context.getApplicationInfo().icon;
        // An application icon of 0 means none is set, so a system drawable stands in.
        return icon != 0 ? icon : android.R.drawable.stat_notify_chat;
    }

    /**
     * Callers check that context is set first, because this dereferences it.
     */
    private android.app.NotificationManager system() {
        return (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
