package com.alrivel.doweing.notification;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.AudioGuidePin;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;

/**
 * Plays a group's audio guides while its map is not on screen: on entering a guide's range it
 * raises a notification that opens the pin and plays the guide through AppDataStore, its text
 * spoken for a "tts" guide, otherwise its audio. Guides dismissed on the map are skipped, as the
 * map skips them. MainActivity stops it.
 */
public class AudioGuideNotificationService extends PinRangeService {

    private static final int NOTIFICATION_ID = 9002;

    public static void start(Context context, long groupId) {
        ContextCompat.startForegroundService(context,
                createIntent(context, AudioGuideNotificationService.class, groupId));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppDataStore.getInstance().init(this);
    }

    @Override
    PinType getPinType() {
        return PinType.AUDIO_GUIDE;
    }

    @Override
    int getRange(Pin pin) {
        if (!(pin instanceof AudioGuidePin) || GroupViewManager.getInstance().isDismissed(pin.getId())) return -1;
        return ((AudioGuidePin) pin).getRadius();
    }

    @Override
    void onEnter(Pin pin, float distance) {
        AudioGuidePin guide = (AudioGuidePin) pin;
        NotificationManager notifications = NotificationManager.getInstance();
        notifications.show(notifications.nextId(), false, guide.getTitle(), getString(R.string.pin_type_audio_guide),
                null, NotificationManager.createPinIntent(this, groupId, guide.getId()));

        AppDataStore dataStore = AppDataStore.getInstance();
        if (AudioGuidePin.GUIDE_RESOURCE_TYPES[2].equals(guide.getResourceType())) {
            dataStore.add(AppDataStore.DownloadType.AUDIO_GUIDE, guide.getTtsText());
        } else {
            String url = guide.getAudioUrl();
            if (url != null) dataStore.play(AppDataStore.DownloadType.AUDIO_GUIDE, url);
        }
    }

    @Override
    int getNotificationId() {
        return NOTIFICATION_ID;
    }

    @Override
    String getNotificationText() {
        return getString(R.string.pin_type_audio_guide);
    }
}
