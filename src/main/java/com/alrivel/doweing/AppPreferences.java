package com.alrivel.doweing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's stored settings, one SharedPreferences file. Every getter takes the value to return
 * when the key was never stored, e.g. getBoolean("teach_page", true) is true on a fresh install.
 */
public class AppPreferences {

    private static final String NAME = "app_preferences";

    /**
     * Ordinals are stored under "vr_display_mode", so the order must not change.
     */
    public enum VRDisplayMode {
        MODE_NORMAL, MODE_SINGLE_FISHEYES, MODE_HALF_DEWARP, MODE_FULL_DEWARP
    }

    /**
     * Ordinals are stored under "vr_fisheyes_mode".
     */
    public enum VRFisheyesMode {
        MODE_NORMAL, MODE_360_VR, MODE_SEGMENTATION_4IN1, MODE_BALL, MODE_ASTEROID
    }

    /**
     * Ordinals are stored under "vr_control"; 1 is touch only, the mode used without a motion
     * sensor.
     */
    public enum VRControlMode {
        CONTROL_MOTION_WITH_TOUCH, CONTROL_TOUCH, CONTROL_MOTION
    }

    private static SharedPreferences preferences() {
        return MyApplication.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    /**
     * Returns a copy, so the caller may change it.
     */
    public static Set<String> getStringSet(String key) {
        return new HashSet<>(preferences().getStringSet(key, new HashSet<String>()));
    }

    public static void putStringSet(String key, Set<String> values) {
        preferences().edit().putStringSet(key, new HashSet<>(values)).apply();
    }

    public static boolean contains(String key) {
        return preferences().contains(key);
    }

    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }
}
