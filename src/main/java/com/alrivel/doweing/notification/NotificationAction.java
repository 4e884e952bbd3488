package com.alrivel.doweing.notification;

import android.app.PendingIntent;

/**
 * A button on a notification: its label and what a tap sends.
 */
public class NotificationAction {

    public final String label;
    public final PendingIntent intent;

    public NotificationAction(String label, PendingIntent intent) {
        this.label = label;
        this.intent = intent;
    }
}
