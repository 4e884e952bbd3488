/*
 * Stops ScreenRecordService whenever any broadcast reaches this receiver, without looking at the
 * intent's action or extras.
 */
package com.alrivel.doweing.fragment.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenRecordStopReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, ScreenRecordService.class);
        context.stopService(i);
    }
}
