package com.alrivel.doweing.fragment.group;

import android.content.Context;

import com.alrivel.doweing.widget.AutoScaler;

/**
 * The name the group map uses for the member card (MemberPopup).
 */
public class MemberDetailPopup extends MemberPopup {

    public MemberDetailPopup(Context context, AutoScaler scaler) {
        super(context, scaler);
    }
}
