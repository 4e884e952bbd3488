/*
 * Subclass of PinRangeService that watches speed-camera pins. Each camera's range is its SectorPin
 * radius. On each entry it posts a new notification through NotificationManager that links to the
 * pin. start and stop run it as a foreground service for one group.
 */
package com.alrivel.doweing.notification;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.challenge.SectorPin;

/**
 * Warns of a group's speed cameras while its map is not on screen: on entering a camera's range it
 * raises a notification with the camera's type and speed limit that opens the pin. MainActivity
 * stops it.
 */
public class SpeedCamNotificationService extends PinRangeService {

    /**
     * This differs from the audio guide's 9002, so both ongoing notifications can show at once.
     */
    private static final int NOTIFICATION_ID = 9003;

    public static void start(Context context, long groupId) {
        ContextCompat.startForegroundService(context,
                createIntent(context, SpeedCamNotificationService.class, groupId));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, SpeedCamNotificationService.class));
    }

    @Override
    PinType getPinType() {
        return PinType.SPEED_CAM;
    }

    @Override
    int getRange(Pin pin) {
        // Any pin that is not a SectorPin gets -1, which PinRangeService skips.
        return pin instanceof SectorPin ? ((SectorPin) pin).getRadius() : -1;
    }

    @Override
    void onEnter(Pin pin, float distance) {
        SectorPin camera = (SectorPin) pin;
        // The ${TYPE} placeholder in the title takes the name of the camera's speed type.
        String title = getString(R.string.point_speed_cam_card_title)
                .replace("${TYPE}", SectorPin.typeName(this, camera.getSpeedType()));
        String message = camera.getTitle() != null ? camera.getTitle() : "";
        // The limit line is only added for a limit above 0; a camera titled "A" with limit 60
        // gives "A", a newline, the limit label, a space and the unit string with ${NUM} replaced
        // by 60.
        if (camera.getSpeedLimit() > 0) {
            message = message + "\n" + getString(R.string.point_speed_cam_speed_limit_title) + " "
                    + getString(R.string.unit_speed).replace("${NUM}", String.valueOf(camera.getSpeedLimit()));
        }
        NotificationManager notifications = NotificationManager.getInstance();
        // A fresh id each time, so earlier warnings stay in the shade.
        notifications.show(notifications.nextId(), false, title, message,
                null, NotificationManager.createPinIntent(this, groupId, camera.getId()));
    }

    @Override
    int getNotificationId() {
        return NOTIFICATION_ID;
    }

    @Override
    String getNotificationText() {
        return getString(R.string.pin_type_speed_cam);
    }
}
