/*
 * Builds small view trees on a 540 × 960 px screen, runs AutoScaler against a 1080 × 1920 design
 * size and reads the results back, so every px value in a layout is expected to halve. Trees are
 * scaled through scaleView and scale on one AutoScaler, and scaleDimension is checked alone. The
 * last constructor argument is a reserved height that shrinks the usable screen.
 */
package com.alrivel.doweing.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Layouts are written for a 1080 x 1920 px screen; this screen is 540 x 960 px. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w540dp-h960dp-mdpi")
public class AutoScalerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sizesMarginsPaddingAndTextHalveOnAHalfSizeScreen() {
        FrameLayout root = new FrameLayout(context);
        TextView text = new TextView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 100);
        params.leftMargin = 40;
        params.topMargin = 30;
        // leftMargin is set as well, but only the start and top margins are read back below.
        params.setMarginStart(40);
        root.addView(text, params);
        text.setPadding(20, 10, 20, 10);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);

        // 1080 → 540 and 1920 → 960 both give a ratio of 0.5, so 200 × 100 becomes 100 × 50,
        // margins 40/30 become 20/15, padding 20/10 becomes 10/5 and 60 px text becomes 30 px.
        new AutoScaler(context, 1080, 1920, 0).scaleView(root);

        assertEquals(100, text.getLayoutParams().width);
        assertEquals(50, text.getLayoutParams().height);
        assertEquals(20, ((ViewGroup.MarginLayoutParams) text.getLayoutParams()).getMarginStart());
        assertEquals(15, ((ViewGroup.MarginLayoutParams) text.getLayoutParams()).topMargin);
        assertEquals(10, text.getPaddingLeft());
        assertEquals(5, text.getPaddingTop());
        assertEquals(30f, text.getTextSize(), 0.01f);
    }

    @Test
    public void matchAndWrapStayAndAViewIsScaledOnce() {
        LinearLayout root = new LinearLayout(context);
        TextView first = new TextView(context);
        root.addView(first, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        AutoScaler scaler = new AutoScaler(context, 1080, 1920, 0);
        scaler.scaleView(root);

        TextView added = new TextView(context);
        root.addView(added, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 80));
        // A second pass over the same root must halve only the new child: had the first child been
        // scaled again, its 300 px height would read 75, not 150.
        scaler.scale(root);

        // MATCH_PARENT and WRAP_CONTENT are negative flag values, not sizes, and must come through
        // unchanged.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, first.getLayoutParams().width);
        assertEquals(150, first.getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, added.getLayoutParams().width);
        assertEquals(40, added.getLayoutParams().height);
    }

    @Test
    public void dimensionsScaleByTheSmallerRatio() {
        AutoScaler scaler = new AutoScaler(context, 1080, 1920, 0);
        // 306.3 × 0.5 = 153.15, which comes out as 153.
        assertEquals(153, scaler.scaleDimension(306.3f));
        // a reserved strip at the top leaves less height, so the height ratio decides
        AutoScaler reserved = new AutoScaler(context, 1080, 1920, 480);
        // 300 → 75 means a ratio of 0.25, below the width's 0.5, so the smaller of the two ratios
        // is the one applied.
        assertEquals(75, reserved.scaleDimension(300f));
    }
}
