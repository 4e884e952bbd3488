package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;

import java.util.ArrayList;

/**
 * The photos and videos of the pin a story playback stopped at, in a row over the map. It stays
 * until the user closes it (the close button or a tap outside); the playback waits meanwhile.
 */
public class TrackInfoPopup {

    private final Context context;
    private final AutoScaler scaler;
    private final ArrayList<GroupMedia> items;
    private PopupWindow popup;

    public TrackInfoPopup(Context context, AutoScaler scaler, ArrayList<GroupMedia> items) {
        this.context = context;
        this.scaler = scaler;
        this.items = items;
    }

    public void show(View anchor) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(context.getResources().getColor(R.color.dw_white));
        layout.setPadding(20, 20, 20, 20);

        ImageView close = new ImageView(context);
        close.setImageResource(R.drawable.btn_nav_x_close_black);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(100, 100);
        closeParams.gravity = Gravity.END;
        layout.addView(close, closeParams);

        HorizontalScrollView scroll = new HorizontalScrollView(context);
        LinearLayout strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        for (GroupMedia media : items) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageResource(R.drawable.place_holder_pic2);
            ImageLoaderManager.getInstance().displayObject(media, image);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(600, 600);
            params.rightMargin = 20;
            strip.addView(image, params);
        }
        scroll.addView(strip);
        layout.addView(scroll);
        scaler.scaleView(layout);

        popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.fade_in_fade_out_animation);
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (popup != null) popup.dismiss();
    }
}
