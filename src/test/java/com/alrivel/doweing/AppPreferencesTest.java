/*
 * Checks AppPreferences' static typed getters and setters while running under MyApplication. The
 * tests cover defaults on an empty store, values read back after a put, remove bringing the
 * default back, and the fixed ordinals of the VR mode enums.
 */
package com.alrivel.doweing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The stored settings the start of the app reads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class AppPreferencesTest {

    @Test
    public void freshInstallShowsTheTeachPage() {
        // Each getter returns the default it was given when the key is absent. Robolectric gives
        // each test a fresh application, so values written by another test do not show up here.
        assertTrue(AppPreferences.getBoolean("teach_page", true));
        assertEquals(0L, AppPreferences.getLong("conceal_check_in_date", 0L));
        assertEquals(5, AppPreferences.getInt("voice_message_send_settings", 5));
    }

    @Test
    public void storedValuesAreReadBack() {
        AppPreferences.putBoolean("teach_page", false);
        AppPreferences.putInt("voice_message_send_settings", 15);
        // A millisecond timestamp, stored and read back as a long.
        AppPreferences.putLong("conceal_check_in_date", 1714552200000L);

        assertFalse(AppPreferences.getBoolean("teach_page", true));
        assertEquals(15, AppPreferences.getInt("voice_message_send_settings", 5));
        assertEquals(1714552200000L, AppPreferences.getLong("conceal_check_in_date", 0L));

        AppPreferences.remove("teach_page");
        // Once the key is removed, the getter falls back to the default of true again.
        assertTrue(AppPreferences.getBoolean("teach_page", true));
    }

    @Test
    public void vrModesKeepTheirStoredOrder() {
        // These ordinals are fixed here because the test treats them as stored values, so
        // reordering the constants would fail it.
        assertEquals(1, AppPreferences.VRControlMode.CONTROL_TOUCH.ordinal());
        assertEquals(3, AppPreferences.VRDisplayMode.MODE_FULL_DEWARP.ordinal());
        assertEquals(1, AppPreferences.VRFisheyesMode.MODE_360_VR.ordinal());
    }
}
