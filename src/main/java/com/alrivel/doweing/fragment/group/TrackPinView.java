package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.widget.AutoScaler;

/**
 * A pin's map marker: the pin shape (pinBackground, whose background is the normal or focused
 * shape) with the pin's emoji (pinLabel) on it. Like AvatarMarkerView it is never shown itself;
 * it is measured and laid out at its fixed size when built, so it can be drawn into a bitmap at
 * any time after its background and label are set.
 */
public class TrackPinView extends FrameLayout {

    /** Marker size and label text size in 1080-wide design pixels. */
    private static final int MARKER_WIDTH = 100;
    private static final int MARKER_HEIGHT = 120;
    private static final int LABEL_SIZE = 44;

    public final FrameLayout pinBackground;
    public final TextView pinLabel;

    public TrackPinView(Context context) {
        this(context, null);
    }

    public TrackPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AutoScaler scaler = new AutoScaler(context, 1080, 1920, 0);
        int width = scaler.scaleDimension(MARKER_WIDTH);
        int height = scaler.scaleDimension(MARKER_HEIGHT);

        pinBackground = new FrameLayout(context);
        pinBackground.setBackgroundResource(R.drawable.icon_pin_30_unread_s);
        addView(pinBackground, new LayoutParams(width, height));

        pinLabel = new TextView(context);
        pinLabel.setGravity(Gravity.CENTER);
        pinLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleDimension(LABEL_SIZE));
        // The label sits in the round head of the pin, above its point.
        pinBackground.addView(pinLabel, new LayoutParams(width, width, Gravity.TOP));

        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        layout(0, 0, width, height);
    }
}
