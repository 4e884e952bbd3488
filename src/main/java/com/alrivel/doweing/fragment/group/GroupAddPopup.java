package com.alrivel.doweing.fragment.group;

import android.content.Context;

import com.alrivel.doweing.fragment.group.listener.MediaUploadListener;
import com.alrivel.doweing.widget.AutoScaler;

/**
 * The post map's name for the keyword search popup (LocationSearchPopup).
 */
public class GroupAddPopup extends LocationSearchPopup {

    public GroupAddPopup(Context context, AutoScaler scaler, MediaUploadListener listener) {
        super(context, scaler, listener);
    }
}
