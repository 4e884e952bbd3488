/*
 * Runs after PlaybackTask stops the recorder. It shows the saved-video message, clears
 * MainActivity.projectionGranted so the next record click asks for capture again, and resets the
 * record icon.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.R;
import com.alrivel.doweing.widget.ToastHelper;

class ShowSaveToast implements Runnable {
    final PlaybackTask task;

    ShowSaveToast(PlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ToastHelper.makeText(task.owner.context, task.owner.context.getString(R.string.alert_save_record_video), 1).show();
        MainActivity.projectionGranted = false;
        task.owner.recordButton.setImageResource(R.drawable.ic_tp_record_route_normal);
    }
}
