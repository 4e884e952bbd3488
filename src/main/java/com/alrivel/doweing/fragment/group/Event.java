package com.alrivel.doweing.fragment.group;

import android.content.Context;

import com.alrivel.doweing.widget.AutoScaler;

/**
 * The group map's name for the keyword search popup (LocationSearchPopup), with its listener.
 */
public class Event extends LocationSearchPopup {

    public interface MediaUploadListener extends com.alrivel.doweing.fragment.group.listener.MediaUploadListener {
    }

    public Event(Context context, AutoScaler scaler, MediaUploadListener listener) {
        super(context, scaler, listener);
    }
}
