package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.Path;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;

/**
 * A member's map marker: the avatar in a circle on a white, shadowed ring. It is never shown
 * itself; it is measured and laid out at its fixed size when built, so it can be drawn into a
 * bitmap at any time. Put the avatar into getAvatarView() before drawing.
 */
public class AvatarMarkerView extends FrameLayout {

    /** Ring and avatar sizes in 1080-wide design pixels. */
    private static final int MARKER_SIZE = 120;
    private static final int AVATAR_SIZE = 96;

    private final FNCropImageView avatarView;

    public AvatarMarkerView(Context context) {
        super(context);
        AutoScaler scaler = new AutoScaler(context, 1080, 1920, 0);
        setBackgroundResource(R.drawable.ic_avatar_circel_white_shadow);

        avatarView = new FNCropImageView(context);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarView.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        avatarView.setImageResource(R.drawable.group_avatar_guest);
        int avatarSize = scaler.scaleDimension(AVATAR_SIZE);
        addView(avatarView, new LayoutParams(avatarSize, avatarSize, android.view.Gravity.CENTER));

        int size = scaler.scaleDimension(MARKER_SIZE);
        measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        layout(0, 0, size, size);
    }

    public ImageView getAvatarView() {
        return avatarView;
    }
}
