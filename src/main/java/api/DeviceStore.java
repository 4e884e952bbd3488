package api;

import android.content.Context;
import android.content.SharedPreferences;

import app.api.model.DeviceInfo;

/**
 * The device record kept on the phone, in its own preferences file. There is no server behind
 * it: SocialKit loads it before talking to the devices endpoints and saves what they answered.
 * init must run before getInstance.
 */
public class DeviceStore {

    private static final String NAME = "device_store";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_MANUFACTURER = "manufacturer";
    private static final String KEY_MODEL = "model";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_OS_VERSION = "os_version";
    private static final String KEY_PUSH_TOKEN = "push_token";

    private static DeviceStore instance;

    private final SharedPreferences preferences;

    private DeviceStore(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Repeated calls keep the first store.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DeviceStore(context.getApplicationContext());
        }
    }

    public static synchronized DeviceStore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DeviceStore.init() has not been called.");
        }
        return instance;
    }

    /**
     * Fills info with the stored record. With nothing stored, info is left as it is (new).
     */
    public synchronized void load(DeviceInfo info) {
        if (!preferences.contains(KEY_DEVICE_ID)) return;
        info.set(preferences.getString(KEY_USER_ID, null),
                preferences.getString(KEY_DEVICE_ID, null),
                preferences.getString(KEY_MANUFACTURER, null),
                preferences.getString(KEY_MODEL, null),
                preferences.getString(KEY_PLATFORM, null),
                preferences.getString(KEY_OS_VERSION, null),
                preferences.getString(KEY_PUSH_TOKEN, null));
    }

    /**
     * Stores info, or erases the stored record when info is new (cleared). Returns whether the
     * write succeeded.
     */
    public synchronized boolean save(DeviceInfo info) {
        SharedPreferences.Editor editor = preferences.edit();
        if (info.isNew()) {
            editor.clear();
        } else {
            editor.putString(KEY_USER_ID, info.getUserId());
            editor.putString(KEY_DEVICE_ID, info.getDeviceId());
            editor.putString(KEY_MANUFACTURER, info.getManufacturer());
            editor.putString(KEY_MODEL, info.getModel());
            editor.putString(KEY_PLATFORM, info.getPlatform());
            editor.putString(KEY_OS_VERSION, info.getOsVersion());
            editor.putString(KEY_PUSH_TOKEN, info.getPushToken());
        }
        return editor.commit();
    }
}
