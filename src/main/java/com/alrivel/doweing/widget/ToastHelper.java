/*
 * Each method returns a Toast from Toast.makeText built from the given context, text and duration,
 * with nothing shown. makeToast and showToast just call makeText, so the caller must call show()
 * on the result, even from showToast.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds the app's toasts; the caller shows them.
 */
public class ToastHelper {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast showToast(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }
}
