/*
 * Handles the last step, the reply to the createDrawing request. If the fragment is no longer
 * attached the reply is ignored. Otherwise success passes the new drawing's id to
 * showCreateSuccess, and an error goes to showCreateFailure.
 */
package com.alrivel.doweing.drawing;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.callback.ResultCallback;
import com.alrivel.doweing.util.ThreadChecker;

class UploadResultHandler implements ResultCallback<Group3> {
    final UploadProgressListener listener;

    UploadResultHandler(UploadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(ApiError err, Group3 group, Drawing drawing) {
        ThreadChecker.check();
        if (!listener.fileReadyRunnable.saveTask.fragment.isAdded())
            return;

        if (err == null) {
            listener.fileReadyRunnable.saveTask.fragment.showCreateSuccess(drawing.getId());
        } else {
            listener.fileReadyRunnable.saveTask.fragment.showCreateFailure(err);
        }
    }
}
