package com.alrivel.doweing.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.alrivel.doweing.LaunchActivity;
import com.alrivel.doweing.R;

/**
 * The ongoing notification of a service that runs in the foreground (location, audio guide and
 * speed camera watch, screen recording), on a quiet channel of its own. The launch intent carries
 * "foreground_service", which makes LaunchActivity open the app without its delay.
 */
public class ForegroundNotification {

    private static final String CHANNEL_ID = "doweing_service";

    /**
     * The app's name as title; text may be null.
     */
    public static Notification build(Context context, String text, PendingIntent contentIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
                    android.app.NotificationManager.IMPORTANCE_LOW);
            ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        int icon = context.getApplicationInfo().icon;
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Opens the app at once.
     */
    public static PendingIntent createLaunchIntent(Context context) {
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("foreground_service", true);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
