package com.alrivel.doweing.fragment.group;

import android.content.Context;

import com.alrivel.doweing.widget.AutoScaler;

/**
 * The name the channel map uses for the member card (MemberPopup).
 */
public class MemberActionSheet extends MemberPopup {

    public MemberActionSheet(Context context, AutoScaler scaler) {
        super(context, scaler);
    }
}
