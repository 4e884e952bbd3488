package com.alrivel.doweing.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Scales views laid out in design pixels (for example 1080 x 1920) to the screen. One factor is
 * used for both axes: the smaller of screen width / design width and usable screen height / design
 * height, so a design never runs off the screen and squares stay square. The last constructor
 * argument is the number of screen pixels at the top that the layouts cannot use (a status bar,
 * 0 for full screen); it is taken off the screen height.
 * <p>
 * Scaling a view changes its layout params (width, height, margins), its padding and, for a
 * TextView, its text size, then does the same for every child. A view is scaled once: its
 * padding and text size are remembered per view and its sizes per layout params object, so
 * scaling a parent again after adding children only scales the new children, and layout params
 * set after scaling are scaled on the next call.
 */
public class AutoScaler {

    private static final Map<View, Boolean> scaledViews =
            Collections.synchronizedMap(new WeakHashMap<View, Boolean>());
    private static final Map<ViewGroup.LayoutParams, Boolean> scaledParams =
            Collections.synchronizedMap(new WeakHashMap<ViewGroup.LayoutParams, Boolean>());

    private final float factor;

    public AutoScaler(Context context, int designWidth, int designHeight, int reservedHeight) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float byWidth = metrics.widthPixels / (float) designWidth;
        float byHeight = (metrics.heightPixels - reservedHeight) / (float) designHeight;
        factor = Math.min(byWidth, byHeight);
    }

    /**
     * Scales a size given in design pixels. A non-zero size never scales to 0.
     */
    public int scaleDimension(float designPixels) {
        return scaleSize(designPixels);
    }

    /**
     * Scales the view and all its descendants.
     */
    public void scaleView(View view) {
        if (view == null) {
            return;
        }
        scaleParams(view.getLayoutParams());
        if (!scaledViews.containsKey(view)) {
            scaledViews.put(view, Boolean.TRUE);
            view.setPaddingRelative(scaleSize(view.getPaddingStart()), scaleSize(view.getPaddingTop()),
                    scaleSize(view.getPaddingEnd()), scaleSize(view.getPaddingBottom()));
            if (view.getMinimumWidth() > 0) {
                view.setMinimumWidth(scaleSize(view.getMinimumWidth()));
            }
            if (view.getMinimumHeight() > 0) {
                view.setMinimumHeight(scaleSize(view.getMinimumHeight()));
            }
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * factor);
                textView.setCompoundDrawablePadding(scaleSize(textView.getCompoundDrawablePadding()));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scaleView(group.getChildAt(i));
            }
        }
        view.requestLayout();
    }

    public void scale(View view) {
        scaleView(view);
    }

    public void apply(View view) {
        scaleView(view);
    }

    public void attach(View view) {
        scaleView(view);
    }

    private void scaleParams(ViewGroup.LayoutParams params) {
        if (params == null || scaledParams.containsKey(params)) {
            return;
        }
        scaledParams.put(params, Boolean.TRUE);
        if (params.width > 0) {
            params.width = scaleSize(params.width);
        }
        if (params.height > 0) {
            params.height = scaleSize(params.height);
        }
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            boolean relative = margins.isMarginRelative();
            int start = margins.getMarginStart();
            int end = margins.getMarginEnd();
            margins.leftMargin = scaleSize(margins.leftMargin);
            margins.topMargin = scaleSize(margins.topMargin);
            margins.rightMargin = scaleSize(margins.rightMargin);
            margins.bottomMargin = scaleSize(margins.bottomMargin);
            if (relative) {
                margins.setMarginStart(scaleSize(start));
                margins.setMarginEnd(scaleSize(end));
            }
        }
    }

    private int scaleSize(float size) {
        if (size == 0) {
            return 0;
        }
        int scaled = Math.round(size * factor);
        if (scaled == 0) {
            return size > 0 ? 1 : -1;
        }
        return scaled;
    }
}
