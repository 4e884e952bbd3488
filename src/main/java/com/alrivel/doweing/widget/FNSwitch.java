/*
 * Subclasses SwitchCompat unchanged, with the three standard constructors for code and for layouts
 * with or without a default style attribute.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The app's on/off switch.
 */
public class FNSwitch extends SwitchCompat {

    public FNSwitch(Context context) {
        super(context);
    }

    public FNSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
