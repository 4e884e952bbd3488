/*
 * Receives progress and completion of the drawing file upload. Progress goes to the blocking
 * dialog; a successful upload passes the media URL and the three points to GroupApi.createDrawing,
 * while a failure closes the dialog and shows an error.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.callback.FileCallback;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHelper;

import java.io.File;

class DrawingFileCallback implements FileCallback {
    final DrawingFileRunnable runnable;

    DrawingFileCallback(DrawingFileRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onProgress(int overall) {
        // Both callbacks return early once the fragment is detached; progress is also skipped when
        // there is no blocking dialog.
        if (!runnable.task.fragment.isAdded()) {
            return;
        }

        if (runnable.task.fragment.blockingDialog != null) {
            runnable.task.fragment.blockingDialog.setProgress(overall);
        }
    }

    @Override
    public void onComplete(ApiError error, File file, GroupMedia media) {
        ThreadChecker.checkThread();

        if (!runnable.task.fragment.isAdded()) {
            return;
        }

        if (error == null) {
            // The blocking dialog stays open here; DrawingCreateCallback dismisses it when the
            // create call answers.
            GroupApi.createDrawing(runnable.task.fragment.currentGroup2, media.getUrl(), runnable.task.pointA, runnable.task.pointC, runnable.task.pointB, new DrawingCreateCallback(this));
        } else {
            runnable.task.fragment.dismissBlockingDialog();
            DialogHelper.showResolvedDialog(runnable.task.fragment.requireContext(), runnable.task.fragment.getString(R.string.msg_create_drawing_failed), error);
        }
    }
}
