package com.alrivel.doweing.fragment.group;

import android.content.Context;

import com.alrivel.doweing.widget.AutoScaler;

/**
 * The name the post map uses for the member card (MemberPopup).
 */
public class MemberInfoDialog extends MemberPopup {

    public MemberInfoDialog(Context context, AutoScaler scaler) {
        super(context, scaler);
    }
}
