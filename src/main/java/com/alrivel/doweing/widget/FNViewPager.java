/*
 * Subclasses ViewPager unchanged, with the code and layout-inflation constructors but no
 * style-attribute one.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The app's view pager (the preview pages).
 */
public class FNViewPager extends ViewPager {

    public FNViewPager(Context context) {
        super(context);
    }

    public FNViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
