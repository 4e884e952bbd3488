package com.alrivel.doweing.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.alrivel.doweing.AppPreferences;
import com.alrivel.doweing.LaunchActivity;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.ApiBase;
import com.alrivel.doweing.challenge.SettingsHelper;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.social.SocialKit;

/**
 * Receives the server's pushes. Each one is posted as a notification whose tap opens LaunchActivity
 * with the push's data as extras ("type", "group", "user" or "inviter", "message", "commentable",
 * ...; "group_id" and "pin_id" as numbers), which LaunchActivity and HomeFragment read. While the
 * app is in the foreground the push is also handed to the screen showing. The push token it is
 * given is kept ("fcm_token") and registered with the signed-in user's device.
 */
public class PushMessageService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        AppPreferences.putString("fcm_token", token);
        registerDevice();
    }

    /**
     * Registers this device for the signed-in user with the token kept (SocialKit sends only what
     * changed); with nobody signed in, sign-in does it.
     */
    public static void registerDevice() {
        Long userId = SettingsHelper.getInstance().getUserId();
        if (userId == null) return;
        SocialKit.getInstance().updateDevice(String.valueOf(userId), AppPreferences.getString("fcm_token", null),
                null, ApiBase.executor());
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        NotificationManager notifications = NotificationManager.getInstance();
        notifications.init(this);
        int id = notifications.nextId();
        notifications.show(id, false, getTitle(data), getText(data), null, createLaunchIntent(this, id, data));

        if (MainActivity.isForeground()) {
            MyApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Fragment fragment = FragmentNavigator.getInstance().getCurrentFragment();
                    if (fragment instanceof BaseFragment && fragment.isResumed()) {
                        ((BaseFragment) fragment).onPushMessage(remoteMessage);
                    }
                }
            });
        }
    }

    private static PendingIntent createLaunchIntent(Context context, int id, Map<String, String> data) {
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            if (key.equals("group_id") || key.equals("pin_id")) {
                try {
                    intent.putExtra(key, Long.parseLong(entry.getValue()));
                } catch (NumberFormatException e) {
                    // not an id: left out
                }
            } else {
                intent.putExtra(key, entry.getValue());
            }
        }
        return PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The group's name, else the app's.
     */
    private String getTitle(Map<String, String> data) {
        String name = readString(data.get("group"), "name");
        return name != null ? name : getString(R.string.app_name);
    }

    /**
     * Who did it (the inviter of an invitation, else the user) and, for a message, what it says.
     */
    private static String getText(Map<String, String> data) {
        String who = "user.invited".equals(data.get("type")) ? data.get("inviter") : data.get("user");
        String name = readString(who, "full_name");
        if (name == null) name = readString(who, "username");
        String content = readString(data.get("message"), "content");
        if (name == null) return content;
        return content != null ? name + ": " + content : name;
    }

    /**
     * The non-empty string under key in the JSON object text, or null.
     */
    private static String readString(String json, String key) {
        if (json == null) return null;
        try {
            JSONObject object = new JSONObject(json);
            if (object.isNull(key)) return null;
            String value = object.optString(key, "");
            return value.isEmpty() ? null : value;
        } catch (JSONException e) {
            return null;
        }
    }
}
