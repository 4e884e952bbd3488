/*
 * Measures a FrameLayout with the width spec passed as both specs, so the parent's height
 * constraint is ignored.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout as tall as it is wide (a grid cell).
 */
public class FNSquareFrameLayout extends FrameLayout {

    public FNSquareFrameLayout(Context context) {
        super(context);
    }

    public FNSquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNSquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // E.g. an exact 300 px width also becomes an exact 300 px height, and children are
        // measured against it.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
