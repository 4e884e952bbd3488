package com.alrivel.doweing.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image button of an unread-able board (the bulletin button on the map screens).
 */
public class FNUnreadImageView extends AppCompatImageView {

    public FNUnreadImageView(Context context) {
        super(context);
    }

    public FNUnreadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNUnreadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
