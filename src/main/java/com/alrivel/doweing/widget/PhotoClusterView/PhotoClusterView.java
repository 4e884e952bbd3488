package com.alrivel.doweing.widget.PhotoClusterView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;

import java.util.ArrayList;

/**
 * A block of up to four photos: a large first photo and up to three small ones. With a landscape
 * first photo it spans the width and the small ones form a row below it; otherwise it takes the
 * left half and the small ones stack on the right. When there are more photos than places, the
 * last place shows how many more there are. A tap on a photo reports the pin, every photo and
 * the tapped one.
 */
public class PhotoClusterView extends FrameLayout {

    public interface OnClusterClickListener {
        void onClusterClick(Pin pin, ArrayList<GroupMedia> members, PhotoClusterItem initialItem);
    }

    private static final int MAX_SHOWN = 4;
    /** Gap between photos in 1080-wide design pixels. */
    private static final int GAP = 9;

    private Pin pin;
    private OnClusterClickListener listener;
    private final ArrayList<PhotoClusterItem> items = new ArrayList<>();
    private final int gap;

    public PhotoClusterView(Context context) {
        this(context, null);
    }

    public PhotoClusterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoClusterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gap = new AutoScaler(context, 1080, 1920, 0).scaleDimension(GAP);
    }

    /**
     * The pin the photos belong to, reported with a tap; null for photos without a pin.
     */
    public void setPin(Pin pin) {
        this.pin = pin;
    }

    public void setListener(OnClusterClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the shown photos.
     *
     * @param landscapeFirst whether the first photo is wider than high
     * @param width          the width to lay the photos out in, in pixels
     */
    public void showPhotos(ArrayList<PhotoClusterItem> photos, boolean landscapeFirst, int width) {
        removeAllViews();
        items.clear();
        items.addAll(photos);
        if (items.isEmpty() || width <= 0) {
            requestLayout();
            return;
        }
        int shown = Math.min(MAX_SHOWN, items.size());
        int smallCount = shown - 1;
        int height;
        if (landscapeFirst) {
            int bigHeight = width * 2 / 3;
            int smallSize = smallCount > 0 ? (width - gap * (smallCount - 1)) / smallCount : 0;
            addPhoto(0, 0, 0, width, bigHeight);
            for (int i = 1; i < shown; i++) {
                addPhoto(i, (i - 1) * (smallSize + gap), bigHeight + gap, smallSize, smallSize);
            }
            height = bigHeight + (smallCount > 0 ? gap + smallSize : 0);
        } else {
            int bigWidth = smallCount > 0 ? (width - gap) / 2 : width;
            height = bigWidth * 4 / 3;
            addPhoto(0, 0, 0, bigWidth, height);
            if (smallCount > 0) {
                int smallHeight = (height - gap * (smallCount - 1)) / smallCount;
                for (int i = 1; i < shown; i++) {
                    addPhoto(i, bigWidth + gap, (i - 1) * (smallHeight + gap), width - bigWidth - gap, smallHeight);
                }
            }
        }
        int more = items.size() - shown;
        if (more > 0) {
            View last = getChildAt(getChildCount() - 1);
            TextView moreText = new TextView(getContext());
            moreText.setGravity(Gravity.CENTER);
            moreText.setTextColor(getResources().getColor(R.color.dw_white));
            moreText.setBackgroundColor(getResources().getColor(R.color.dw_gray1_op50));
            moreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, last.getLayoutParams().height / 4f);
            moreText.setText("+" + more);
            moreText.setLayoutParams(new LayoutParams((MarginLayoutParams) last.getLayoutParams()));
            moreText.setClickable(false);
            addView(moreText);
        }
        if (getLayoutParams() != null) {
            getLayoutParams().height = height;
        }
        requestLayout();
    }

    private void addPhoto(final int index, int left, int top, int width, int height) {
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        image.setLayoutParams(params);
        Certificate media = items.get(index).media;
        if (media == null || !ImageLoaderManager.getInstance().displayItem(media, image)) {
            image.setImageResource(R.drawable.default_image_background);
        }
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                ArrayList<GroupMedia> medias = new ArrayList<>();
                for (PhotoClusterItem item : items) {
                    medias.add(item.media);
                }
                listener.onClusterClick(pin, medias, items.get(index));
            }
        });
        addView(image);
    }
}
