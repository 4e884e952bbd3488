/*
 * show() keeps the viewer and calls bind(), which throws away the rows and rebuilds all three from
 * the current preference values, then rescales them. A click writes the chosen enum ordinal under
 * its row's key, rebuilds so the highlight moves, and asks the viewer to redraw. The preferences
 * hold ordinals, not names, so reordering an enum's constants changes what the stored values mean.
 * Every size here is in 1080 x 1920 design pixels and is turned into screen pixels by AutoScaler.
 */
package com.alrivel.doweing.vrimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrivel.doweing.AppPreferences;
import com.alrivel.doweing.AppPreferences.VRControlMode;
import com.alrivel.doweing.AppPreferences.VRDisplayMode;
import com.alrivel.doweing.AppPreferences.VRFisheyesMode;
import com.alrivel.doweing.R;
import com.alrivel.doweing.widget.AutoScaler;

import java.util.Locale;

/**
 * The VR image viewer's settings, over the bottom of the image: the display mode, the fisheye
 * mode and the control mode, one row of choices each. A choice is stored in the preferences the
 * viewer reads ("vr_display_mode", "vr_fisheyes_mode", "vr_settings") and the viewer redraws.
 */
public class ImageSettingLayout extends LinearLayout {

    private FNVRImageView target;

    public ImageSettingLayout(Context context) {
        super(context);
        init();
    }

    public ImageSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.dw_gray1_op50));
        // These are design pixels. AutoScaler remembers that this layout was scaled on the first
        // bind, so later binds do not shrink or grow the padding again.
        setPadding(30, 20, 30, 20);
        // A clickable view consumes the touches it gets, so taps on the panel's background do not
        // reach the image below.
        setClickable(true);
    }

    /**
     * Opens the settings for the viewer.
     */
    public void show(FNVRImageView view) {
        target = view;
        bind();
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    private void bind() {
        // The new rows and choices are fresh views, so the AutoScaler call below scales them even
        // though this layout itself was scaled on an earlier bind.
        removeAllViews();
        addRow("vr_display_mode", VRDisplayMode.values(), AppPreferences.getInt("vr_display_mode", 0));
        addRow("vr_fisheyes_mode", VRFisheyesMode.values(),
                AppPreferences.getInt("vr_fisheyes_mode", VRFisheyesMode.MODE_360_VR.ordinal()));
        addRow("vr_settings", VRControlMode.values(), AppPreferences.getInt("vr_settings", 0));
        // A reserved height of 0 lets the whole screen height count when picking the scale factor.
        new AutoScaler(getContext(), 1080, 1920, 0).scaleView(this);
    }

    private void addRow(final String key, Enum<?>[] modes, int selected) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        for (final Enum<?> mode : modes) {
            TextView choice = new TextView(getContext());
            choice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34);
            choice.setGravity(Gravity.CENTER);
            choice.setPadding(10, 20, 10, 20);
            // A stored value outside 0 to values().length - 1 matches no choice, so the row shows
            // nothing highlighted.
            choice.setTextColor(getResources().getColor(mode.ordinal() == selected ? R.color.dw_primary : R.color.dw_white));
            choice.setText(labelOf(mode));
            choice.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // bind() below removes this very choice from the layout while its click runs;
                    // the new rows then show the stored value.
                    AppPreferences.putInt(key, mode.ordinal());
                    bind();
                    if (target != null) target.refreshDisplay();
                }
            });
            // A width of 0 with weight 1 gives every choice an equal share of the row's width.
            row.addView(choice, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(row);
    }

    /**
     * The mode's name as words, e.g. MODE_HALF_DEWARP gives "Half dewarp".
     */
    private static String labelOf(Enum<?> mode) {
        // Only a leading MODE_ or CONTROL_ is dropped; MODE_360_VR becomes "360 vr". The root
        // locale keeps lowercasing the same on every device language.
        String words = mode.name().replaceFirst("^(MODE|CONTROL)_", "").replace('_', ' ').toLowerCase(Locale.ROOT);
        // A name that is just the prefix leaves an empty string, which is returned as it is so
        // charAt(0) never fails; for "360 vr" the digit does not change, giving "360 vr".
        return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
