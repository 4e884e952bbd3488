/*
 * A FrameLayout with no behaviour of its own; each constructor only passes its arguments to
 * FrameLayout's, so children are laid out exactly as a FrameLayout would.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A plain container of the post map screen.
 */
public class ScalableLayout extends FrameLayout {

    public ScalableLayout(Context context) {
        super(context);
    }

    public ScalableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
