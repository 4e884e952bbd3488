package com.alrivel.doweing.fragment.group;

import android.content.Context;

import com.alrivel.doweing.widget.AutoScaler;

/**
 * The name GroupView's member list uses for the member card (MemberPopup).
 */
public class MemberDialog extends MemberPopup {

    public MemberDialog(Context context, AutoScaler scaler) {
        super(context, scaler);
    }
}
